// Stand-in for the event base type of the Altetra analytics SDK (not served by any registry): what
// AltetraSdk.pushEvents takes (PageViewEvent, PerformanceEvent).
package com.altetra.cxensesdk.model;

public abstract class Event {
    Event() {
    }
}
