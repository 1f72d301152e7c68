// Stand-in for com.altetra.cxensesdk.model.PageViewEvent of the Altetra analytics SDK (not served
// by any registry): a page view of a location with custom parameters. build() gives each event a
// random id, rnd, which later performance events name as their prnd.
package com.altetra.cxensesdk.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PageViewEvent extends Event {
    public final String siteId;
    public final String location;
    public final Map<String, String> customParameters;
    public final String rnd;

    private PageViewEvent(Builder builder) {
        this.siteId = builder.siteId;
        this.location = builder.location;
        this.customParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customParameters));
        this.rnd = UUID.randomUUID().toString().replace("-", "");
    }

    public static final class Builder {
        private final String siteId;
        private String location;
        private final Map<String, String> customParameters = new LinkedHashMap<>();

        public Builder(String siteId) {
            this.siteId = siteId;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder addCustomParameter(String name, String value) {
            customParameters.put(name, value);
            return this;
        }

        public PageViewEvent build() {
            return new PageViewEvent(this);
        }
    }
}
