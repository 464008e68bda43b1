/*
 * Pairs a format template with its regex, built by formatToRegexpWithGroups when only the template
 * is given.
 */
package ai.garrovio.inference.date

data class FormatValidator(val format: String, val regexWithGroups: Regex) {
    
    constructor(format: String) : this(format, formatToRegexpWithGroups(format))
}
