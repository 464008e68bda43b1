/*
 * Holds the date, time and date-time templates as three fixed sets, one per kind of value.
 */
package ai.garrovio.tools.datetime

/**
 * Format templates, written in the placeholders of dateTimePartToRegexPartMap: yyyy, yy, MM, dd,
 * month, shortMonth, HH, hh, mm, ss, SSS, a (am or pm), TZ; "*" is any run of separators and a
 * space is one space, T or _. Every other character is regex text.
 */
object Formats {
    /**
     * "Mar 14th, 2008" fits the ordinal template: the parentheses match the suffix as regex text,
     * and "*" takes the comma and space.
     */
    val dateFormatTemplates: Set<String> = setOf(
        "yyyy-MM-dd",
        "yyyy/MM/dd",
        "dd/MM/yyyy",
        "MM/dd/yyyy",
        "dd/MM/yy",
        "MM/dd/yy",
        "yyyy-MM",
        "month dd*yyyy",
        "dd month yyyy",
        "shortMonth dd*yyyy",
        "shortMonth dd(st|nd|rd|th)*yyyy",
        // no year: kept out of date guesses
        "dd/MM",
        "shortMonth"
    )

    val timeFormatTemplates: Set<String> = setOf(
        "HH:mm",
        "HH:mm:ss",
        "HH:mm:ss.SSS",
        "hh:mm a",
        "hh:mm:ss a"
    )

    /**
     * The space also admits T, so 2008-03-14T09:05 fits the first template. TZ follows the seconds
     * with nothing between, as in 09:05:00+05:30.
     */
    val dateTimeFormatTemplates: Set<String> = setOf(
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ssTZ",
        "yyyy-MM-dd HH:mm:ss.SSSTZ",
        "dd/MM/yyyy HH:mm",
        "MM/dd/yyyy hh:mm a",
        "shortMonth dd(st|nd|rd|th)*yyyy*HH:mm"
    )
}
