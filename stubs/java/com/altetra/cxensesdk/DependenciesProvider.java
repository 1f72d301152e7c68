// Stand-in for com.altetra.cxensesdk.DependenciesProvider of the Altetra analytics SDK (not served
// by any registry). Only the member com.altetra.cxensesdk.ReportEventMapper calls: sent events are
// handed to the SDK, which keeps them in sentEvents.
package com.altetra.cxensesdk;

import com.altetra.cxensesdk.model.Event;

import java.util.List;

final class DependenciesProvider {
    private DependenciesProvider() {
    }

    static void handleSentEvents(List<Event> events) {
        AltetraSdk.getInstance().sentEvents.addAll(events);
    }
}
