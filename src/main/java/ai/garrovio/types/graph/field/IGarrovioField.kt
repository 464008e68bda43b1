/*
 * Declares what a structure field exposes. makeCopy lets callers give a field a new type without
 * knowing its concrete class.
 */
package ai.garrovio.types.graph.field

import ai.garrovio.types.graph.expression.FieldType

/**
 * A named field of a structure type. [format] is the field's format name, such as a date template,
 * or null where none is given.
 */
interface IGarrovioField {
    val name: String
    val type: FieldType
    val format: String?

    /** A copy of this field with another type. */
    fun makeCopy(type: FieldType): IGarrovioField
}
