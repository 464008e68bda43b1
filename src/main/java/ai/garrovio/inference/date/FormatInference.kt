package ai.garrovio.inference.date

import ai.garrovio.tools.collections.fixedInitialCapacity
import ai.garrovio.tools.datetime.Formats
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType

private const val MAX_DATE_LENGTH = 19 // Sep 10th, 1991, 23:59
private const val MIN_DATE_LENGTH = 3 // Apr
private const val MAX_TIME_LENGTH = 16 // 19:59:59.111
private const val MIN_TIME_LENGTH = 3 // 9:9
private const val MAX_DATE_TIME_LENGTH = 36 // Jan 7th, 1919, 09:59:59.000, +0120
private const val MIN_DATE_TIME_LENGTH = 5 // 2:2:2

/**
 * "month" is case-sensitive and does not match "shortMonth", hence the separate check. "yy" also
 * matches "yyyy".
 */
private val availableDateFormatTemplates: Set<String> by lazy {
    Formats.dateFormatTemplates
        .filterTo(HashSet(fixedInitialCapacity(Formats.dateFormatTemplates.size))) {
            // keep only templates that contain both a year and a month
            it.contains("yy") && (it.contains("month") || it.contains("shortMonth") || it.contains("MM"))
        }
}
private val availableDateTimeFormatTemplates: Set<String> by lazy {
    Formats.dateTimeFormatTemplates
        .filterTo(HashSet(fixedInitialCapacity(Formats.dateTimeFormatTemplates.size))) {
            // keep only templates that contain both a year and a month
            it.contains("yy") && (it.contains("month") || it.contains("shortMonth") || it.contains("MM"))
        }
}
/**
 * Built once on first use. Date and datetime guesses only offer year-and-month templates, while
 * time uses every template.
 */
private val dateGuesser: DateTimeGuessMap by lazy { DateTimeGuessMap(availableDateFormatTemplates) }
private val timeGuesser: DateTimeGuessMap by lazy { DateTimeGuessMap(Formats.timeFormatTemplates) }
private val dateTimeGuesser: DateTimeGuessMap by lazy { DateTimeGuessMap(availableDateTimeFormatTemplates) }

private const val TIME_SEPARATOR_SYMBOL: Char = ':'

// // Guess Format // //

fun guessDateFormat(data: String): Set<String> {
    // Both bounds are strict, so only dates of 4 to 18 characters reach the guesser. Anything
    // shorter or longer returns an empty set.
    if (data.length < MAX_DATE_LENGTH && data.length > MIN_DATE_LENGTH) {
        return dateGuesser.guessFormatOf(data)
    }
    return emptySet()
}

/**
 * Uses the same bounds as guessDateFormat, so a check and a guess agree on which lengths are
 * considered.
 */
fun checkDateFormat(data: String): Boolean = data.length < MAX_DATE_LENGTH &&
        data.length > MIN_DATE_LENGTH &&
        dateGuesser.checkFormatOf(data)

fun guessTimeFormat(data: String): Set<String> {
    // Times must be 4 to 15 characters and contain ':'.
    if (data.length < MAX_TIME_LENGTH && data.length > MIN_TIME_LENGTH && data.contains(TIME_SEPARATOR_SYMBOL)) {
        return timeGuesser.guessFormatOf(data)
    }
    return emptySet()
}

fun checkTimeFormat(data: String): Boolean = data.length < MAX_TIME_LENGTH &&
        data.length > MIN_TIME_LENGTH &&
        data.contains(TIME_SEPARATOR_SYMBOL) &&
        timeGuesser.checkFormatOf(data)

fun guessDateTimeFormat(data: String): Set<String> {
    // Datetimes must be 6 to 35 characters and contain ':'.
    if (data.length < MAX_DATE_TIME_LENGTH && data.length > MIN_DATE_TIME_LENGTH && data.contains(TIME_SEPARATOR_SYMBOL)) {
        return dateTimeGuesser.guessFormatOf(data)
    }
    return emptySet()
}

fun checkDateTimeFormat(data: String): Boolean = data.length < MAX_DATE_TIME_LENGTH &&
        data.length > MIN_DATE_TIME_LENGTH &&
        data.contains(TIME_SEPARATOR_SYMBOL) &&
        dateTimeGuesser.checkFormatOf(data)

// // Check Format // //

private val dateCheckMap: Map<String, FormatValidator> by lazy {
    // Maps are keyed by format name. Names dropped by the year-and-month filter are absent, so
    // checks and sketches for them return false or null.
    availableDateFormatTemplates.associateWith { FormatValidator(it) }
}
private val timeCheckMap: Map<String, FormatValidator> by lazy {
    Formats.timeFormatTemplates.associateWith { FormatValidator(it) }
}
private val datetimeCheckMap: Map<String, FormatValidator> by lazy {
    availableDateTimeFormatTemplates.associateWith { FormatValidator(it) }
}

private fun checkFormat(data: String, validator: FormatValidator?): Boolean {
    // A null validator means the format name is not in the map, which gives false. A full match is
    // then passed to checkMatchedDateTime.
    return validator?.regexWithGroups?.matchEntire(data)
        ?.let { checkMatchedDateTime(validator.regexWithGroups, it) } ?: false
}

/**
 * @param data - non empty data string
 * @param format - any format name from Formats.kt file (including custom defined)
 * @return true if data validated to be in a specific format
 */
fun checkDateFormat(data: String, format: String): Boolean {
    // Only the upper length bound applies here, unlike the single-argument overload, which also
    // needs more than 3 characters.
    if (data.length < MAX_DATE_LENGTH) {
        return checkFormat(data, dateCheckMap[format])
    }
    return false
}

/**
 * @param data - non empty data string
 * @param format - any format name from Formats.kt file (including custom defined)
 * @return true if data validated to be in a specific format
 */
fun checkTimeFormat(data: String, format: String): Boolean {
    if (data.length < MAX_TIME_LENGTH && data.contains(TIME_SEPARATOR_SYMBOL)) {
        return checkFormat(data, timeCheckMap[format])
    }
    return false
}

/**
 * @param data - non empty data string
 * @param format - any format name from Formats.kt file
 * @return true if data validated to be in a specific format
 */
fun checkDateTimeFormat(data: String, format: String): Boolean {
    if (data.length < MAX_DATE_TIME_LENGTH && data.contains(TIME_SEPARATOR_SYMBOL)) {
        return checkFormat(data, datetimeCheckMap[format])
    }
    return false
}


// // Value Sketch // //

// utils
private fun MatchResult.extractPart(regex: Regex, part: String) =
    if (regex.pattern.contains("<$part>")) {
        // The pattern is checked for the named group before lookup, so a format without that part
        // yields null instead of a group lookup.
        groups.getOrNull(part)?.value
    } else {
        null
    }

private fun extractSketchDate(regex: Regex, matchRes: MatchResult): String {
    // two-digit years above 50 map to the 1900s, the rest to the 2000s
    val year = matchRes.extractPart(regex, "yyyy") ?: matchRes.extractPart(regex, "yy")?.let { if (it.toInt() > 50) "19$it" else "20$it" } ?: "1970"
    // A month name becomes its position in the list plus one, so the third entry gives 3. With no
    // month part the month becomes 1.
    val month = (matchRes.extractPart(regex, "MM") ?: matchRes.extractPart(regex, "month")?.let { months.indexOf(it) + 1 }
    ?: matchRes.extractPart(regex, "shortMonth")?.let { shortMonths.indexOf(it) + 1 } ?: 1).toString()

    // "3" becomes "03", while "12" stays as is.
    val monthAligned = if (month.length == 1) "0" + month else month
    val day = matchRes.extractPart(regex, "dd") ?: 1
    // The day may be the Int default, so it is turned into text before padding. A missing day
    // gives "01".
    val dayAligned = day.toString().let { if (it.length == 1) "0$it" else it }
    return "$year-$monthAligned-$dayAligned"
}

/**
 * Makes sketch value out of date in date format: yyyy-MM-dd
 * @param data - non empty data string
 * @param format - any format name from Formats.kt file (including custom defined)
 * @return value's simplified sketch in a format:
 * four digits of a year, two digits of a month, two digits of day, no groups other than required for columned data extraction purposes
 * E.g. for values ["Mar 14th, 2008", "Apr 15th, 2009", "May 16th, 2008"] sketches would be ["2008-03-14", "2009-04-15", "2008-05-16"]
 */
private fun sketchDate(data: String, format: String): String? {
    // An unknown format returns null. The throw below is not reached for a missing key.
    if (!dateCheckMap.containsKey(format)) {
        return null
    }

    val (_, regex) = dateCheckMap[format] ?: throw IllegalArgumentException("Format $format has to be present in dateCheckMap")
    val matchRes = regex.matchEntire(data) ?: return null

    return extractSketchDate(regex, matchRes)
}

// utils
private fun MatchResult.extractHoursPart(regex: Regex): String? {
    val hours24PartOrNull = this.extractPart(regex, "HH")
    val hours12PartOrNull = this.extractPart(regex, "hh")
    val amPartOrNull = this.extractPart(regex, "a")

    // A 24-hour group takes priority over a 12-hour group when a pattern has both.
    if (hours24PartOrNull != null) {
        return hours24PartOrNull
    } else if (hours12PartOrNull != null) {
        // A missing marker, or "am" or "AM", keeps the 12-hour value as written.
        if (amPartOrNull == null || amPartOrNull == "am" || amPartOrNull == "AM") {
            return hours12PartOrNull
        } else {
            return (hours12PartOrNull.toInt() + 12).toString()
        }
    } else {
        return null
    }
}

private fun extractSketchTime(regex: Regex, matchRes: MatchResult): String {
    // Missing parts become "00". For example, "9:5" with hour and minute groups gives "09:05:00".
    val hoursAligned = alignTimePart(matchRes.extractHoursPart(regex))
    val minutesAligned = alignTimePart(matchRes.extractPart(regex, "mm"))
    val secondsAligned = alignTimePart(matchRes.extractPart(regex, "ss"))
    return "$hoursAligned:$minutesAligned:$secondsAligned"
}

private fun alignTimePart(part: String?) = if (part == null) {
    "00"
} else {
    if (part.length == 1) {
        "0$part"
    } else {
        part
    }
}

/**
 * Makes sketch value out of time in time format: HH:mm:ss
 * @param time - non empty data string
 * @param format - any format name from Formats.kt file (including custom defined)
 * @return value's simplified sketch in a format:
 * two digits of a hour, two digits of minute, two digits of second; missing parts become "00"
 */
private fun sketchTime(time: String, format: String): String? {
    if (!timeCheckMap.containsKey(format)) {
        return null
    }

    val (_, regex) = timeCheckMap[format] ?: throw IllegalArgumentException("Format $format has to be present in timeCheckMap")
    val matchRes = regex.matchEntire(time) ?: return null

    return extractSketchTime(regex, matchRes)
}

/**
 * Makes sketch value out of date in datetime (date+time) format: yyyy-MM-ddTHH:mm:ss
 * @param data - non empty data string
 * @param format - any format name from Formats.kt file
 * @return value's simplified sketch in a format:
 * four digits of a year, two digits of month, two digits of day, two digits of hour, two digits of minute,
 * two digits of second
 */
private fun sketchDateTime(data: String, format: String): String? {
    if (!datetimeCheckMap.containsKey(format)) {
        return null
    }

    val (_, regex) = datetimeCheckMap[format] ?: throw IllegalArgumentException("Format $format has to be present in datetimeCheckMap")
    val matchRes = regex.matchEntire(data) ?: return null

    // For example, "2008-03-14T09:05:00".
    return extractSketchDate(regex, matchRes) + "T" + extractSketchTime(regex, matchRes)
}

fun FieldType.sketchValue(value: String, format: String): String? {
    return when {
        // Non-temporal field types return the value unchanged.
        this == PrimitiveType.Date -> sketchDate(value, format)
        this == PrimitiveType.Time -> sketchTime(value, format)
        this == PrimitiveType.DateTime -> sketchDateTime(value, format)
        else -> value
    }
}
