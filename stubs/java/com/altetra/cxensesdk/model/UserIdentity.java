// Stand-in for com.altetra.cxensesdk.model.UserIdentity of the Altetra analytics SDK (not served by
// any registry): a user id and the kind of id it is (e.g. "cx").
package com.altetra.cxensesdk.model;

public final class UserIdentity {
    private final String id;
    public final String type;

    public UserIdentity(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }
}
