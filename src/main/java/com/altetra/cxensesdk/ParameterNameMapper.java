/*
 * Reads a parameter name or validates a string through apply, picked by kind, and hands a Context
 * to FirebaseCommonRegistrar.installerName through extract, which ignores kind.
 */
package com.altetra.cxensesdk;

import android.content.Context;

import com.altetra.cxensesdk.model.CustomParameter;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public final class ParameterNameMapper implements Function, LibraryVersionComponent.VersionExtractor {
    public static final ParameterNameMapper PARAMETER_NAME_GETTER = new ParameterNameMapper(0);
    public static final ParameterNameMapper STRING_VALIDATOR = new ParameterNameMapper(1);
    public static final ParameterNameMapper STRING_VALIDATOR_DEFAULT = new ParameterNameMapper(2);
    public final int kind;

    public ParameterNameMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        // Only kind 0 reads the name. Kinds 1, 2 and any other value share the string check, so
        // STRING_VALIDATOR and STRING_VALIDATOR_DEFAULT act alike here.
        switch (kind){
            // mappers
            case 0: return ((CustomParameter) value).getName();
            // validations
            default: return Preconditions.checkString((String) value);
        }
    }

    @Override
    public String extract(Object context) {
        return FirebaseCommonRegistrar.installerName((Context) context);
    }
}
