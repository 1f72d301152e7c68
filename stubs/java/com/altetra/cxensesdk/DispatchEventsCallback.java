// Stand-in for com.altetra.cxensesdk.DispatchEventsCallback of the Altetra analytics SDK (not
// served by any registry): told which events were sent.
package com.altetra.cxensesdk;

import com.altetra.cxensesdk.model.Event;

import java.util.List;

public interface DispatchEventsCallback {
    void onSend(List<Event> events);
}
