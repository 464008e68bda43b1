/*
 * Enumerates the scalar value kinds a FieldType can take.
 */
package ai.garrovio.types.graph.expression

enum class PrimitiveType : FieldType {
    String,
    Boolean,
    Integer,
    Float,
    Date,
    Time,
    DateTime
}
