/*
 * Maps a widget response, reads a user identity id or tests a string for emptiness through apply,
 * chosen by kind, and passes a Context to FirebaseCommonRegistrar.minSdkVersion through extract,
 * which ignores kind.
 */
package com.altetra.cxensesdk;

import android.content.Context;
import android.text.TextUtils;

import com.altetra.cxensesdk.model.UserIdentity;
import com.altetra.cxensesdk.model.WidgetResponse;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public final class WidgetIdentityMapper implements Function, LibraryVersionComponent.VersionExtractor {
    public static final WidgetIdentityMapper WIDGET_MAPPER = new WidgetIdentityMapper(0);
    public static final WidgetIdentityMapper IDENTITY_ID_GETTER = new WidgetIdentityMapper(1);
    public static final WidgetIdentityMapper EMPTY_TEXT_CHECK = new WidgetIdentityMapper(2);
    public static final WidgetIdentityMapper EMPTY_TEXT_CHECK_DEFAULT = new WidgetIdentityMapper(3);
    public final int kind;

    public WidgetIdentityMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        // Kinds 2, 3 and any other value outside 0 and 1 reach the emptiness test, which returns a
        // Boolean rather than a string: null or "" give true, and "a" gives false.
        switch (kind){
            // mappers
            case 0: return AltetraSdk.mapWidgetResponse((WidgetResponse) value);
            case 1: return ((UserIdentity) value).getId();
            // checks
            default: return TextUtils.isEmpty((String) value);
        }
    }

    @Override
    public String extract(Object context) {
        return FirebaseCommonRegistrar.minSdkVersion((Context) context);
    }
}
