// Stand-in for com.altetra.cxensesdk.model.WidgetResponse of the Altetra analytics SDK (not served
// by any registry): the items (URLs) a content widget returned. Only
// com.altetra.cxensesdk.WidgetIdentityMapper uses it (AltetraSdk.mapWidgetResponse).
package com.altetra.cxensesdk.model;

import java.util.List;

public final class WidgetResponse {
    public final List<String> items;

    public WidgetResponse(List<String> items) {
        this.items = items;
    }
}
