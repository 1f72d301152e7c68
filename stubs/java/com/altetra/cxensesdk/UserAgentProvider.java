// Stand-in for com.altetra.cxensesdk.UserAgentProvider of the Altetra analytics SDK (not served by
// any registry): gives the User-Agent header com.altetra.cxensesdk.UserAgentInterceptor sets.
package com.altetra.cxensesdk;

public interface UserAgentProvider {
    String getUserAgent();
}
