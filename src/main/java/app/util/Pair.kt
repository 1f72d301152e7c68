/*
 * Immutable, serializable two-value holder. Equality and hashing compare both components by value,
 * and two null components count as equal.
 */
package app.util

import java.io.Serializable

class Pair<A, B>(val first: A, val second: B) : Serializable {
    /**
     * Returns string representation of the [Pair] including its [first] and  [second] values.
     */
    public override fun toString(): String = "($first, $second)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Pair<*, *>) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        var result = first?.hashCode() ?: 0
        // Standard 31-multiplier mix: if first hashes to 2 and second to 5, the result is 31*2+5 =
        // 67. A null component contributes 0.
        result = 31 * result + (second?.hashCode() ?: 0)
        return result
    }
}
