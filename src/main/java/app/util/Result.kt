/*
 * Result carries no value of its own here. A failure is represented by a Failure object that wraps
 * an exception, and the companion pulls that exception out of any value that is one.
 */
package app.util

import java.io.Serializable

class Result<out T> : Serializable {

    /** Wraps the exception of a failed outcome. */
    class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }

    companion object {
        /**
         * Returns null for every value that is not a Failure, including null itself.
         */
        public fun exceptionOrNull(value: Any?): Throwable? =
            when (value) {
                is Failure -> value.exception
                else -> null
            }
    }
}
