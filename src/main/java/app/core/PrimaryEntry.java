package app.core;

/**
 * Type of StoreBundle's primary entry.
 */
public interface PrimaryEntry {
}
