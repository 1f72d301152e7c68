// Stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK). The project
// builds it with no settings.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
