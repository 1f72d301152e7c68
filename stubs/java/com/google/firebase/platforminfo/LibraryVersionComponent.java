// Stand-in for com.google.firebase.platforminfo.LibraryVersionComponent (Firebase common). Only
// the nested VersionExtractor, which the mappers of com.altetra.cxensesdk implement: it reads a
// version string from a context.
package com.google.firebase.platforminfo;

public final class LibraryVersionComponent {
    private LibraryVersionComponent() {
    }

    public interface VersionExtractor<T> {
        String extract(T context);
    }
}
