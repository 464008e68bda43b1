package ai.garrovio.types.graph.expression

/**
 * The structure type of a value: a [PrimitiveType], an [ArrayType] or an [ObjectType].
 */
interface FieldType
