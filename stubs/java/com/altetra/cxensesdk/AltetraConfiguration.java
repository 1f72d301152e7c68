// Stand-in for com.altetra.cxensesdk.AltetraConfiguration, the settings of the Altetra analytics
// SDK (not served by any registry): the credentials the SDK would send events with.
package com.altetra.cxensesdk;

public final class AltetraConfiguration {
    private volatile CredentialsProvider credentialsProvider;

    AltetraConfiguration() {
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public interface DispatchPeriodListener {
        void onDispatchPeriodChanged(long period);
    }
}
