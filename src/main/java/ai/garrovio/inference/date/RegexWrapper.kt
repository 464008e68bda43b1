/*
 * Gives Regex value equality by pattern text, so it can key sets and maps.
 */
package ai.garrovio.inference.date

class RegexWrapper(val regex: Regex) {
    override fun equals(other: Any?) =
        other is RegexWrapper && this.regex.pattern == other.regex.pattern

    override fun hashCode() = regex.pattern.hashCode()
    override fun toString() = regex.toString()
}
