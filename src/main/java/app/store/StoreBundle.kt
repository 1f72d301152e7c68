/*
 * Holds an optional primary and an optional secondary entry together; either may be null.
 */
package app.store

import app.core.PrimaryEntry
import app.core.SecondaryEntry

class StoreBundle(
    val primary: PrimaryEntry?,
    val secondary: SecondaryEntry?
)
