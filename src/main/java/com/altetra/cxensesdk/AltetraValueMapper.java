/*
 * Turns one input into another through apply, with kind choosing the cast and call, and separately
 * reports a string from a Context through extract. The four shared constants cover kinds 0 to 3,
 * and extract ignores kind.
 */
package com.altetra.cxensesdk;

import android.content.Context;

import com.altetra.cxensesdk.model.CustomParameter;
import com.altetra.cxensesdk.model.UserExternalDataResponse;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public final class AltetraValueMapper implements Function, LibraryVersionComponent.VersionExtractor {
    public static final AltetraValueMapper RESPONSE_MAPPER = new AltetraValueMapper(0);
    public static final AltetraValueMapper PARAMETER_ITEM_GETTER = new AltetraValueMapper(1);
    public static final AltetraValueMapper INTEGER_CHECK = new AltetraValueMapper(2);
    public static final AltetraValueMapper INTEGER_CHECK_DEFAULT = new AltetraValueMapper(3);
    public final int kind;

    public AltetraValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        // Kinds 0 and 1 map; every other kind, so both 2 and 3, reaches the same integer check. A
        // value of the wrong type fails its cast with ClassCastException.
        switch (kind){
            // mappers
            case 0: return AltetraSdk.mapUserExternalData((UserExternalDataResponse) value);
            case 1: return ((CustomParameter) value).getItem();
            // checks
            default: return Preconditions.checkInteger((Integer) value);
        }
    }

    @Override
    public String extract(Object context) {
        return FirebaseCommonRegistrar.targetSdkVersion((Context) context);
    }
}
