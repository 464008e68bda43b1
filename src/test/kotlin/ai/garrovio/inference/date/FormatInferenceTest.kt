/*
 * Exercises date, time and date-time format inference: guessing which templates fit a value,
 * checking a value against all templates or one named template, and sketching it through
 * PrimitiveType.sketchValue into text such as 2008-03-14T09:05:00. The tests pin how these meet:
 * every guessed template must pass the named check and must sketch the value to one text.
 */
package ai.garrovio.inference.date

import ai.garrovio.types.graph.expression.PrimitiveType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FormatInferenceTest {

    // Every format a guess returns must sketch the value to the one expected text.
    private fun assertSketches(type: PrimitiveType, guesses: Set<String>, value: String, expected: String) {
        // Checked first, so a value with no guess fails with its own message, not as a bare set
        // mismatch.
        assertTrue(guesses.isNotEmpty(), "no format guessed for $value")
        // Several templates may match as long as all sketch alike, and one null or different
        // sketch makes the set differ.
        assertEquals(setOf(expected), guesses.map { type.sketchValue(value, it) }.toSet(), value)
    }

    @Test
    fun guessesAndSketchesDates() {
        assertTrue("yyyy-MM-dd" in guessDateFormat("2008-03-14"))
        // Each value must sketch to one text under every guess, so reading 14/03/2008 as
        // MM/dd/yyyy would fail here. 31/12/99 expects the two-digit year as 1999.
        mapOf(
            "2008-03-14" to "2008-03-14",
            "Mar 14th, 2008" to "2008-03-14",
            "Apr 15th, 2009" to "2009-04-15",
            "September 10, 1991" to "1991-09-10",
            "14/03/2008" to "2008-03-14",
            "31/12/99" to "1999-12-31"
        ).forEach { (value, sketch) -> assertSketches(PrimitiveType.Date, guessDateFormat(value), value, sketch) }
        listOf("hello", "2008-13-14", "").forEach { assertEquals(emptySet(), guessDateFormat(it), it) }
    }

    @Test
    fun guessesAndSketchesTimes() {
        // Sketches drop milliseconds and pad to HH:mm:ss. They map am or pm in either case onto
        // the 24-hour clock, so 2:15 PM becomes 14:15:00.
        mapOf(
            "19:59:59.111" to "19:59:59",
            "9:05" to "09:05:00",
            "9:30 am" to "09:30:00",
            "2:15 PM" to "14:15:00"
        ).forEach { (value, sketch) -> assertSketches(PrimitiveType.Time, guessTimeFormat(value), value, sketch) }
        assertEquals(emptySet(), guessTimeFormat("25:00"))
    }

    @Test
    fun guessesAndSketchesDateTimes() {
        // T and space both separate date from time, the +05:30 offset is dropped from the sketch,
        // and an ordinal date may come before the time after a comma.
        mapOf(
            "2008-03-14T09:05:00" to "2008-03-14T09:05:00",
            "2008-03-14 9:05:07" to "2008-03-14T09:05:07",
            "2008-03-14 09:05:00+05:30" to "2008-03-14T09:05:00",
            "Sep 10th, 1991, 23:59" to "1991-09-10T23:59:00",
            "03/14/2008 2:15 PM" to "2008-03-14T14:15:00"
        ).forEach { (value, sketch) -> assertSketches(PrimitiveType.DateTime, guessDateTimeFormat(value), value, sketch) }
    }

    @Test
    fun checksValues() {
        // Unnamed checks reject day 32, second 61 and hour 24, though each value has a known
        // shape.
        assertTrue(checkDateFormat("2008-03-14"))
        assertFalse(checkDateFormat("2008-02-32"))
        assertTrue(checkTimeFormat("23:59:59"))
        assertFalse(checkTimeFormat("12:30:61"))
        assertTrue(checkDateTimeFormat("2008-03-14T09:05:00"))
        assertFalse(checkDateTimeFormat("2008-03-14T24:05:00"))
    }

    @Test
    fun checksAgainstOneNamedFormat() {
        assertTrue(guessDateFormat("14/03/2008").all { checkDateFormat("14/03/2008", it) })
        assertTrue(guessTimeFormat("9:30 am").all { checkTimeFormat("9:30 am", it) })
        assertTrue(guessDateTimeFormat("2008-03-14T09:05:00").all { checkDateTimeFormat("2008-03-14T09:05:00", it) })
        assertFalse(checkDateFormat("2008-03-14", "yyyy.MM"))
        assertFalse(checkTimeFormat("23:59", "HH.mm"))
        assertFalse(checkDateTimeFormat("2008-03-14T09:05:00", "yyyy HH"))
    }

    @Test
    fun sketchesByFieldType() {
        // String and Integer values sketch unchanged whatever the template. An unknown template
        // name gives null for a Date.
        assertEquals("x 1", PrimitiveType.String.sketchValue("x 1", "yyyy-MM-dd"))
        assertEquals("12", PrimitiveType.Integer.sketchValue("12", "HH:mm"))
        assertNull(PrimitiveType.Date.sketchValue("2008-03-14", "unknown"))
    }

    @Test
    fun guessesAmongCallersTemplates() {
        // Only the caller's templates are tried, and "*" lets both the dot and the slash
        // separators match.
        val guesser = DateTimeGuessMap(setOf("dd*MM*yyyy", "yyyy*MM"))
        assertEquals(setOf("dd*MM*yyyy"), guesser.guessFormatOf("14.03.2008"))
        assertEquals(setOf("yyyy*MM"), guesser.guessFormatOf("2008/03"))
        assertFalse(guesser.checkFormatOf("Foo 2008"))
    }

    @Test
    fun rejectsComponentsOutOfRange() {
        fun accepts(template: String, value: String): Boolean {
            val regex = FormatValidator(template).regexWithGroups
            // matchEntire must succeed for every case below, or the !! throws, so only component
            // ranges decide the result.
            return checkMatchedDateTime(regex, regex.matchEntire(value)!!)
        }
        // Years run from 1800 to 2100 inclusive, and a month or day of 00 fails.
        assertTrue(accepts("yyyy-MM-dd", "1800-01-01"))
        assertTrue(accepts("yyyy-MM-dd", "2100-12-31"))
        assertFalse(accepts("yyyy-MM-dd", "1799-01-01"))
        assertFalse(accepts("yyyy-MM-dd", "2101-01-01"))
        assertFalse(accepts("yyyy-MM-dd", "2008-00-01"))
        assertFalse(accepts("yyyy-MM-dd", "2008-01-00"))
        assertTrue(accepts("HH:mm", "0:00"))
        assertFalse(accepts("hh:mm a", "13:00 pm"))
        // TZ takes a signed offset up to 23:59 or a name such as UTC. An offset hour of 24 or a
        // minute of 60 fails.
        assertTrue(accepts("HH:mmTZ", "10:00-23:59"))
        assertTrue(accepts("HH:mmTZ", "10:00UTC"))
        assertFalse(accepts("HH:mmTZ", "10:00+24"))
        assertFalse(accepts("HH:mmTZ", "10:00+05:60"))
    }

    @Test
    fun keepsToLengthBounds() {
        // 19 characters is past a date's bound, even for a named check; 3 is below a time's, but
        // a named check has no lower bound.
        assertEquals(emptySet(), guessDateFormat("September 10,  1991"))
        assertFalse(checkDateFormat("September 10,  1991"))
        assertFalse(checkDateFormat("September 10,  1991", "month dd*yyyy"))
        assertEquals(emptySet(), guessTimeFormat("9:9"))
        assertFalse(checkTimeFormat("9:9"))
        assertTrue(checkTimeFormat("9:9", "HH:mm"))
    }

    @Test
    fun offersOnlyYearAndMonthTemplatesForDates() {
        // dd/MM and shortMonth are listed in Formats, yet no guess, named check or Date sketch
        // accepts them.
        assertEquals(emptySet(), guessDateFormat("14/03"))
        assertFalse(checkDateFormat("14/03", "dd/MM"))
        assertNull(PrimitiveType.Date.sketchValue("Apr", "shortMonth"))
    }
}
