/*
 * Tests JSON structure inference and merging: text is parsed with Json.parseToJsonElement and then
 * inferred, and fieldTypes flattens an ObjectType into a name-to-type map so assertions ignore
 * field order. Merges are checked in both modes, over sequences, across differing formats and
 * between empty objects and arrays.
 */
package ai.garrovio.inference.json

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldElement
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

class StructureInferenceTest {

    private fun infer(json: String) = inferStructureFromValue(Json.parseToJsonElement(json))

    /**
     * assertIs also fails on a null type, so a merge that dropped the whole object fails here.
     */
    private fun FieldType?.fieldTypes() = assertIs<ObjectType>(this).fields.associate { it.name to it.type }

    @Test
    fun infersStructureOfJsonValue() {
        // gone is null and is left out, and nested objects and arrays are inferred recursively.
        val fields = infer("""{"id": 7, "price": 2.5, "tags": ["a"], "gone": null, "meta": {"ok": true}}""").fieldTypes()
        assertEquals(setOf("id", "price", "tags", "meta"), fields.keys)
        assertEquals(PrimitiveType.Integer, fields["id"])
        assertEquals(PrimitiveType.Float, fields["price"])
        assertEquals(PrimitiveType.String, assertIs<ArrayType>(fields["tags"]).elementType)
        assertEquals(mapOf<String, FieldType>("ok" to PrimitiveType.Boolean), fields["meta"].fieldTypes())
    }

    @Test
    fun mergesTwoStructures() {
        val left = infer("""{"id": 1, "v": 1}""")
        val right = infer("""{"id": 2, "v": "x", "extra": true}""")
        // v clashes as Integer against String, so strict drops it and lenient widens it to String.
        // extra, present on one side only, survives both.
        assertEquals(
            mapOf("id" to PrimitiveType.Integer, "extra" to PrimitiveType.Boolean),
            intersectTypes(left, right, strictMode = true).fieldTypes()
        )
        assertEquals(
            mapOf("id" to PrimitiveType.Integer, "v" to PrimitiveType.String, "extra" to PrimitiveType.Boolean),
            intersectTypes(left, right, strictMode = false).fieldTypes()
        )
    }

    @Test
    fun mergesSequenceOfTypes() {
        assertEquals(PrimitiveType.Integer, intersectTypes(sequenceOf(null, PrimitiveType.Integer, PrimitiveType.Integer)))
        // The strict element merge fails on the string and gives an array of unknown elements, not
        // null.
        assertNull(assertIs<ArrayType>(infer("""[1, "a", 2]""")).elementType)
    }

    @Test
    fun dropsFieldWhoseFormatDiffersOnlyInStrictMode() {
        val left = ObjectType(arrayOf(FieldElement("d", PrimitiveType.Date, "yyyy-MM-dd")))
        val right = ObjectType(arrayOf(FieldElement("d", PrimitiveType.Date, "dd/MM/yyyy")))
        assertEquals(emptyMap(), intersectTypes(left, right, strictMode = true).fieldTypes())
        // Only the format differs, so lenient mode keeps d as Date.
        assertEquals(mapOf("d" to PrimitiveType.Date), intersectTypes(left, right, strictMode = false).fieldTypes())
    }

    @Test
    fun emptyObjectGivesWayToArray() {
        val array = infer("""[1, 2]""")
        // assertSame shows the array instance itself comes back, whichever side it is on.
        assertSame(array, intersectTypes(infer("{}"), array, strictMode = true))
        assertSame(array, intersectTypes(array, infer("{}"), strictMode = true))
        // A non-empty object does not give way, so it clashes and is widened here to String.
        assertEquals(PrimitiveType.String, intersectTypes(infer("""{"a": 1}"""), array, strictMode = false))
    }
}
