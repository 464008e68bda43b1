/*
 * A data-class IGarrovioField whose makeCopy swaps the type and keeps name and format.
 */
package ai.garrovio.types.graph.expression

import ai.garrovio.types.graph.field.IGarrovioField

data class FieldElement(
    override val name: String,
    override val type: FieldType,
    override val format: String? = null
) : IGarrovioField {
    override fun makeCopy(type: FieldType) = copy(type = type)
}
