/*
 * Runs one of two string checks on a value, each given the stored index: kind 0 picks the limited
 * check, and any other kind picks the indexed one.
 */
package com.altetra.cxensesdk;

public final class IndexedStringPrecondition implements Function {
    public final int kind;
    public final int index;

    /**
     * Arguments come index first and kind second, the reverse of the field order.
     */
    public IndexedStringPrecondition(int index, int kind) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind){
            case 0: return Preconditions.checkLimitedString(index, (String) value);
            default: return Preconditions.checkIndexedString(index, (String) value);
        }
    }
}
