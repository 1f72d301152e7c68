// Stand-in for com.altetra.cxensesdk.AltetraSdk, the entry point of the Altetra analytics SDK (not
// served by any registry). The SDK's event servers are not rebuilt: events pushed are kept, in
// order, in the public list events, where a test can read them; events reported back as sent
// (DispatchEventsCallback -> DependenciesProvider) are kept in sentEvents. getInstance() works
// without any set-up.
package com.altetra.cxensesdk;

import com.altetra.cxensesdk.model.Event;
import com.altetra.cxensesdk.model.UserExternalDataResponse;
import com.altetra.cxensesdk.model.WidgetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class AltetraSdk {
    private static AltetraSdk instance;

    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    public final List<Event> sentEvents = Collections.synchronizedList(new ArrayList<Event>());
    /** Milliseconds between dispatches, as last applied from the configuration. */
    public volatile long dispatchPeriod;

    private final AltetraConfiguration configuration = new AltetraConfiguration();
    private final String defaultUserId = UUID.randomUUID().toString().replace("-", "");

    private AltetraSdk() {
    }

    public static synchronized AltetraSdk getInstance() {
        if (instance == null) {
            instance = new AltetraSdk();
        }
        return instance;
    }

    public AltetraConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The id this installation is known by, made when the SDK starts.
     */
    public String getDefaultUserId() {
        return defaultUserId;
    }

    public void pushEvents(Event... events) {
        this.events.addAll(Arrays.asList(events));
    }

    static List<?> mapUserExternalData(UserExternalDataResponse response) {
        return response.data == null ? Collections.emptyList() : response.data;
    }

    static List<?> mapWidgetResponse(WidgetResponse response) {
        return response.items == null ? Collections.emptyList() : response.items;
    }

    static void applyDispatchPeriod(AltetraSdk sdk, long period) {
        sdk.dispatchPeriod = period;
    }
}
