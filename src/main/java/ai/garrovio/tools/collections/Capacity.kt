package ai.garrovio.tools.collections

import kotlin.math.ceil

/**
 * Initial capacity at which a HashMap or HashSet with the default load factor (0.75) holds [size]
 * elements without being resized.
 */
fun fixedInitialCapacity(size: Int): Int = ceil(size / 0.75).toInt()
