/*
 * Wraps one element type behind a private constructor, so every instance comes through create.
 */
package ai.garrovio.types.graph.expression

/**
 * An array whose elements are of [elementType]; null when it is unknown, as for an empty array.
 */
class ArrayType private constructor(val elementType: FieldType?) : FieldType {
    companion object {
        fun create(elementType: FieldType?) = ArrayType(elementType)
    }
}
