// Stand-in for com.altetra.cxensesdk.model.CustomParameter of the Altetra analytics SDK (not
// served by any registry): a named value sent with an event.
package com.altetra.cxensesdk.model;

public final class CustomParameter {
    private final String name;
    private final String item;

    public CustomParameter(String name, String item) {
        this.name = name;
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public String getItem() {
        return item;
    }
}
