/*
 * Infers a structure type from a parsed JSON value and merges two or more such types into one.
 * inferStructureFromValue walks the value recursively, and arrays pass their element types through
 * the sequence merge, which applies the pairwise intersectTypes in strict mode. intersectTypes and
 * intersectElements call each other to merge objects field by field. strictMode decides whether a
 * clash is dropped as null or widened to String. A null type acts as identity on either side, so
 * JsonNull values never constrain a merge.
 */
package ai.garrovio.inference.json

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldElement
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.IGarrovioField
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

private val logger: KLogger = KotlinLogging.logger { }

/**
 * Merges two fields of one name, and the copy keeps left's name and format. A null side yields the
 * other, and a failed type merge yields null, so the object merge drops the field.
 */
private fun intersectElements(
    left: IGarrovioField?,
    right: IGarrovioField?,
    strictMode: Boolean
): IGarrovioField? {
    if (left == null) {
        return right
    }
    if (right == null) {
        return left
    }
    // Callers pair fields by name, so differing names throw IllegalStateException.
    check(left.name == right.name)
    // In strict mode a format mismatch drops the field.
    if (strictMode && left.format != right.format) {
        return null
    }
    return intersectTypes(left.type, right.type, strictMode)?.let { left.makeCopy(type = it) }
}

fun intersectTypes(
    left: FieldType?,
    right: FieldType?,
    strictMode: Boolean
): FieldType? {
    if (left == null) {
        return right
    }
    if (right == null) {
        return left
    }
    // Lenient mode widens any mismatch to String.
    val onWrongType = if (strictMode) {
        null
    } else {
        PrimitiveType.String
    }
    return when (left) {
        is PrimitiveType -> {
            // Integer against Float is a mismatch too: strict gives null and lenient gives String,
            // with no numeric widening.
            if (left == right) {
                left
            } else {
                onWrongType
            }
        }

        is ArrayType -> {
            if (right is ObjectType && right.isEmpty()) {
                left
            } else if (right !is ArrayType) {
                onWrongType
            } else {
                // An empty array's null element type takes the other side's type. A strict element
                // clash gives an array of unknown elements, not null.
                ArrayType.create(intersectTypes(left.elementType, right.elementType, strictMode))
            }
        }

        is ObjectType -> {
            // Only an empty object on the left gives way to an array. With the array on the left,
            // the array branch handles it instead.
            if (left.isEmpty() && right is ArrayType) {
                return right
            }
            if (right !is ObjectType) {
                onWrongType
            } else {
                // associateBy keeps the last field of a repeated name, and the union lists left's
                // names first, then right's new ones.
                val leftFields = left.fields.associateBy { it.name }
                val rightFields = right.fields.associateBy { it.name }
                ObjectType.fromGarrovioFields(
                    leftFields.keys.union(rightFields.keys).mapNotNull { fieldName ->
                        val leftElement = leftFields[fieldName]
                        val rightElement = rightFields[fieldName]
                        // A field present on one side only is kept unchanged. A field whose merge
                        // fails is dropped by mapNotNull.
                        intersectElements(leftElement, rightElement, strictMode)
                    }.toTypedArray()
                )
            }
        }

        else -> error("Unsupported type: $left")
    }
}

fun intersectTypes(seq: Sequence<FieldType?>): FieldType? {
    // Null entries such as JsonNull values are skipped and the first non-null type seeds the
    // result. Strict mode turns mismatches into null, not String, and a mismatch stays null.
    return seq.filterNotNull()
        .reduceOrNull<FieldType?, FieldType> { l, r -> l?.let { intersectTypes(it, r, strictMode = true) } }
}

fun inferStructureFromValue(json: JsonElement): FieldType? = when (json) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        // Checked first so quoted "true" or "12" stay String. Integer is tried before Float, so 3
        // is Integer and 3.5 is Float.
        json.isString -> PrimitiveType.String
        json.booleanOrNull != null -> PrimitiveType.Boolean
        // 2.0 fails longOrNull and lands on Float, so it is typed apart from 2.
        json.longOrNull != null -> PrimitiveType.Integer
        json.doubleOrNull != null -> PrimitiveType.Float
        else -> {
            // Reached by a non-string primitive that is neither boolean nor number.
            logger.debug { "Invalid json primitive: $json, infer as PrimitiveType.String" }
            PrimitiveType.String
        }
    }

    is JsonArray -> ArrayType.create(intersectTypes(json.asSequence().map(::inferStructureFromValue)))
    is JsonObject -> ObjectType(
        json.entries.mapNotNull { (k, v) ->
            inferStructureFromValue(v)?.let { FieldElement(k, it) }
        }.toTypedArray()
    )
}
