package app.core;

/**
 * Type of StoreBundle's secondary entry.
 */
public interface SecondaryEntry {
}
