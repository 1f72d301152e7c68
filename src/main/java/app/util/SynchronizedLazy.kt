/*
 * Lazy value that stores its initializer's result once, using a volatile field and a private
 * sentinel. Reads after initialization return without locking; the first reads go through a
 * double-checked block under the instance's own monitor.
 */
package app.util

import java.io.Serializable

class SynchronizedLazy<out T>(private var initializer: (() -> T)?) : Lazy<T>, Serializable {

    /**
     * Volatile so that a value written inside the lock is visible to the unlocked first check in
     * other threads.
     */
    @Volatile
    private var _value: Any? = UninitializedValue
    private val lock = this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // Re-read under the lock, because another thread may have initialized the value
                // while this one waited.
                val _v2 = _value
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Dropping the initializer releases whatever it captured, since it is not
                    // needed once the value is stored.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== UninitializedValue

    override fun toString(): String = if (isInitialized() ) value.toString() else "Lazy value not initialized yet."
}

/** Sentinel marking a value not yet computed. */
private object UninitializedValue
