/*
 * Holds an object's fields in array order. fromGarrovioFields rebuilds any IGarrovioField array as
 * FieldElements with the same name, type and format.
 */
package ai.garrovio.types.graph.expression

import ai.garrovio.types.graph.field.IGarrovioField

class ObjectType(val fields: Array<FieldElement>) : FieldType {
    fun isEmpty() = fields.isEmpty()

    companion object {
        fun fromGarrovioFields(fields: Array<IGarrovioField>) =
            ObjectType(fields.map { FieldElement(it.name, it.type, it.format) }.toTypedArray())
    }
}
