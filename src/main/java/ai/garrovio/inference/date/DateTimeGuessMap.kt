/*
 * Guesses which of the given date-time format strings fit a text value, or only checks whether any
 * fit. Each format becomes a case-insensitive regex, and formats with the same regex share one
 * RegexWrapper key. Lookups try the recently matched groups first, then the full map. Values
 * starting with a letter that is not a short month name are rejected at once.
 */
package ai.garrovio.inference.date

class DateTimeGuessMap(formats: Set<String>) {

    /**
     * Built on the first call to guessFormatOf or checkFormatOf, not in the constructor.
     */
    private val guessMap by lazy { buildGuessMap(formats) }
    /**
     * Only guess fills this cache, and checkFormatOf merely reads it; once it holds more than 30
     * keys, the next call empties it.
     */
    private val lastSuggested = hashMapOf<RegexWrapper, Collection<FormatValidator>>()
    private val LAST_SUGGESTED_LIMIT = 30

    fun guessFormatOf(data: String): Set<String> {
        if (checkIfNonMonthName(data)) {
            return emptySet()
        }
        if (lastSuggested.size > LAST_SUGGESTED_LIMIT) {
            this.lastSuggested.clear()
        }
        // The full map is scanned only when no cached group yields a passing format.
        var suggested = guess(data, lastSuggested)
        if (suggested.isEmpty()) {
            suggested = guess(data, guessMap)
        }
        return suggested
    }


    // True when the value starts with a letter but not with a short month name.
    private fun checkIfNonMonthName(data: String): Boolean {
        if (data.first().isLetter()) {
            // For example, "Jan 5" gives "jan", which is compared with shortMonthsLower.
            val dataStarts = data.take(3).lowercase()
            return shortMonthsLower.none {
                it == dataStarts
            }
        }
        return false
    }

    fun checkFormatOf(data: String): Boolean {
        if (checkIfNonMonthName(data)) {
            return false
        }
        if (lastSuggested.size > LAST_SUGGESTED_LIMIT) {
            lastSuggested.clear()
        }
        // The || stops early, so a cache hit skips the full map.
        return (lastSuggested.isNotEmpty() && check(data, lastSuggested)) ||
                check(data, guessMap)
    }

    private fun check(data: String, guessMap: Map<RegexWrapper, Collection<FormatValidator>>): Boolean {
        return guessMap.asSequence()
            .filter { (regex, _) ->
                regex.regex matches data
            }
            .any { (_, validators) ->
                validators.any { validator ->
                    val match = validator.regexWithGroups.matchEntire(data)
                    // The key regex only pre-filters; checkMatchedDateTime must also accept the
                    // captured groups.
                    match != null && checkMatchedDateTime(validator.regexWithGroups, match)
                }
            }
    }

    private fun guess(data: String, guessMap: Map<RegexWrapper, Collection<FormatValidator>>): Set<String> {
        val matching = guessMap.filter { (regex, _) ->
            regex.regex matches data
        }
        val result = hashSetOf<String>()
        for ((regex, validators) in matching) {
            val formats = validators.filter { validator ->
                val match = validator.regexWithGroups.matchEntire(data)
                match != null && checkMatchedDateTime(validator.regexWithGroups, match)
            }.map {
                // Runs only for validators that passed, so the whole group is cached under its
                // regex once one format fits.
                lastSuggested[regex] = validators
                it.format
            }
            result.addAll(formats)
        }
        return result
    }

    private fun formatToRegexp(format: String): Regex =
        dateTimePartToRegexPartMap.fold(format) { acc, p ->
            acc.replace(p.first, "(" + p.second + ")")
        }.toRegex(RegexOption.IGNORE_CASE)

    private fun buildGuessMap(formats: Collection<String>): Map<RegexWrapper, Collection<FormatValidator>> {
        return formats.fold(
            HashMap<RegexWrapper, MutableSet<FormatValidator>>(formats.size)
        ) { acc, format ->
            val regex = RegexWrapper(formatToRegexp(format))
            // Formats that produce the same regex are collected into one set.
            acc.getOrPut(regex) { hashSetOf() }
                .add(FormatValidator(format))
            acc
        }
    }

}
