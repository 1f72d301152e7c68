// Stand-in for com.altetra.cxensesdk.CredentialsProvider of the Altetra analytics SDK (not served
// by any registry): supplies the account the SDK sends events as.
package com.altetra.cxensesdk;

public interface CredentialsProvider {
    String getUsername();

    String getApiKey();
}
