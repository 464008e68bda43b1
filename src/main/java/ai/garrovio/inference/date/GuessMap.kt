/*
 * Builds a regex with named capture groups from a date-format template, then checks that the
 * fields it captured fall in plausible ranges. formatToRegexpWithGroups swaps each token in
 * dateTimePartToRegexPartMap for its regex fragment. checkMatchedDateTime reads fields back
 * through getComponentOrNull and the getOrNull extension.
 */
package ai.garrovio.inference.date

/**
 * Two passes stop regex text inserted for one token from being rescanned as a later token. For
 * example "dd*MM" first becomes "(*4*)(*0*)(*3*)", then "(?<dd>\d\d?)(sep)(?<MM>\d\d?)". Keys
 * containing non-alphanumeric characters ("*" and " ") get unnamed groups, because group names
 * must be alphanumeric.
 */
internal fun formatToRegexpWithGroups(format: String) =
    dateTimePartToRegexPartMap
        .foldIndexed(format) { i, acc, (key, _) -> acc.replace(key, "(*$i*)") }
        .let { dft ->
            dateTimePartToRegexPartMap.foldIndexed(dft) { i, acc, (key, value) ->
                when {
                    key.any { !it.isLetterOrDigit() } -> acc.replace("(*$i*)", "($value)")
                    else -> acc.replace("(*$i*)", "(?<$key>$value)")
                }
            }
        }
        .let(::Regex)

val months by lazy {
    arrayOf(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    )
}

/**
 * Three-letter forms such as "Sep", used for the "shortMonth" alternation.
 */
val shortMonths by lazy { months.map { it.take(3) } }
internal val shortMonthsLower by lazy { shortMonths.map { it.lowercase() } }
private val monthRegex by lazy {
    months.joinToString(separator = "|")
}
private val shortMonthRegex by lazy {
    shortMonths.joinToString(separator = "|")
}

/**
 * Order matters: the first pass replaces keys in list order and uses each key's position as its
 * placeholder index. "yyyy" must come before "yy", or a four-digit year token would split into two
 * "yy" groups.
 */
internal val dateTimePartToRegexPartMap by lazy {
    listOf(
        "*" to "[.,\\\\|/\\-:;_\\s\\u00A0]*",
        " " to "[\\s\\u00A0T_]",
        "a" to "pm|am|PM|AM",
        "MM" to "\\d\\d?",
        "dd" to "\\d\\d?",
        "yyyy" to "\\d\\d\\d\\d",
        "yy" to "\\d\\d",
        "month" to monthRegex,
        "shortMonth" to shortMonthRegex,
        "HH" to "\\d\\d?",
        "hh" to "\\d\\d?",
        "mm" to "\\d\\d?",
        "ss" to "\\d\\d?",
        "SSS" to "\\d\\d?\\d?",
        "TZ" to "Z|UTC|[+-]\\d\\d?(:\\d\\d)?"
    )
}

/**
 * Returns false at the first out-of-range field; tokens absent from the pattern are skipped. For
 * example, year 2100 passes but 2101 fails, and "hh" allows 0 to 12.
 */
fun checkMatchedDateTime(originalRegex: Regex, matchResult: MatchResult): Boolean =
    matchResult.groups.let { groups ->
        getComponentOrNull(originalRegex, groups, "yyyy")?.toInt()?.takeIf { it < 1800 || it >= 2101 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "MM")?.toInt()?.takeIf { it < 1 || it >= 13 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "dd")?.toInt()?.takeIf { it < 1 || it >= 32 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "HH")?.toInt()?.takeIf { it < 0 || it >= 24 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "hh")?.toInt()?.takeIf { it < 0 || it >= 13 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "mm")?.toInt()?.takeIf { it < 0 || it >= 60 }
            ?.let { return false }
        getComponentOrNull(originalRegex, groups, "ss")?.toInt()?.takeIf { it < 0 || it >= 60 }
            ?.let { return false }
        // An offset like "+05:30" splits into "+05" and "30"; "+05" parses to 5, within -23..23,
        // and 30 is a valid minute count.
        getComponentOrNull(originalRegex, groups, "TZ")
            ?.takeUnless { it == "Z" || it == "UTC" }
            ?.let { tz ->
                val parts = tz.split(':')
                if (parts.size > 2) return false
                val hours = parts.getOrNull(0)?.toIntOrNull()
                if (hours == null || hours < -23 || hours >= 24) return false
                parts.getOrNull(1)?.toIntOrNull()?.takeIf { it < 0 || it >= 60 }
                    ?.let { return false }
            }
        true
    }

/**
 * Yields null when the collection lacks named-group lookup or the name is not a group of the
 * regex.
 */
fun MatchGroupCollection.getOrNull(name: String) =
    try {
        (this as? MatchNamedGroupCollection)?.get(name)
    } catch (_: IllegalArgumentException) {
        null // name is not there
    } catch (_: UnsupportedOperationException) {
        null // named groups not supported
    }

private fun getComponentOrNull(
    originalRegex: Regex,
    groups: MatchGroupCollection,
    name: String
) = when {
    // Checking the pattern text first means a token missing from the template is treated as absent
    // instead of reaching the group lookup.
    !originalRegex.pattern.contains("?<$name>") -> null
    else -> groups.getOrNull(name)?.value
}
