/*
 * Three-part version that is packed into one Int, which is then used for ordering, equality and
 * hashing.
 */
package app.util

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {

    /**
     * Each component takes 8 bits; for example, 1.7.21 packs to 65536 + 1792 + 21 = 67349.
     */
    val packed = (major shl 16) + (minor shl 8) + patch

    override fun compareTo(other: Version) = packed - other.packed

    override fun equals(other: Any?) = this === other || other is Version && packed == other.packed

    override fun hashCode() = packed

    override fun toString() = "$major.$minor.$patch"

    /**
     * The 0..255 limit keeps each component inside its own 8 bits of packed, so the components
     * never overlap.
     */
    init {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
    }

    companion object {
        val DEFAULT = Version(1, 7, 21)
    }
}
