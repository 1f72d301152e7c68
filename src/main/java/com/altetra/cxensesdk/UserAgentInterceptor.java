/*
 * Rebuilds each outgoing request with a User-Agent header taken from the provider and passes it
 * down the chain, returning the response untouched.
 */
package com.altetra.cxensesdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * To add User-Agent header to all network calls
 */
class UserAgentInterceptor implements Interceptor {
    private final UserAgentProvider userAgentProvider;

    public UserAgentInterceptor(UserAgentProvider userAgentProvider) {
        this.userAgentProvider = userAgentProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The provider is queried on every call, so a changed user agent takes effect on the next
        // request. OkHttp requests are immutable, hence the rebuild.
        Request originalRequest = chain.request();
        // Replaces any existing User-Agent header
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", userAgentProvider.getUserAgent())
                .build();
        return chain.proceed(requestWithUserAgent);
    }
}
