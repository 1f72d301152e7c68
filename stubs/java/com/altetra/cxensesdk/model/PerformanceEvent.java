// Stand-in for com.altetra.cxensesdk.model.PerformanceEvent of the Altetra analytics SDK (not
// served by any registry): a DMP event of a type, sent for user identities, with custom parameters
// and the rnd of the page view it belongs to (prnd).
package com.altetra.cxensesdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PerformanceEvent extends Event {
    public final List<UserIdentity> identities;
    public final String siteId;
    public final String origin;
    public final String type;
    public final String prnd;
    public final List<CustomParameter> customParameters;

    private PerformanceEvent(Builder builder) {
        this.identities = Collections.unmodifiableList(new ArrayList<>(builder.identities));
        this.siteId = builder.siteId;
        this.origin = builder.origin;
        this.type = builder.type;
        this.prnd = builder.prnd;
        this.customParameters = Collections.unmodifiableList(new ArrayList<>(builder.customParameters));
    }

    public static final class Builder {
        private final List<UserIdentity> identities;
        private final String siteId;
        private String origin;
        private final String type;
        private String prnd;
        private final List<CustomParameter> customParameters = new ArrayList<>();

        public Builder(List<UserIdentity> identities, String siteId, String origin, String type) {
            this.identities = identities;
            this.siteId = siteId;
            this.origin = origin;
            this.type = type;
        }

        public Builder setPrnd(String prnd) {
            this.prnd = prnd;
            return this;
        }

        public Builder addCustomParameters(List<CustomParameter> parameters) {
            customParameters.addAll(parameters);
            return this;
        }

        public Builder setOrigin(String origin) {
            this.origin = origin;
            return this;
        }

        public PerformanceEvent build() {
            return new PerformanceEvent(this);
        }
    }
}
