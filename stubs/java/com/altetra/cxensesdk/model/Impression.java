// Stand-in for com.altetra.cxensesdk.model.Impression of the Altetra analytics SDK (not served by
// any registry): the impression of a widget item, by its position. Only
// com.altetra.cxensesdk.ReportEventMapper uses it (fromInteger).
package com.altetra.cxensesdk.model;

public final class Impression {
    public final int position;

    private Impression(int position) {
        this.position = position;
    }

    public static Impression fromInteger(Integer position) {
        return new Impression(position);
    }
}
