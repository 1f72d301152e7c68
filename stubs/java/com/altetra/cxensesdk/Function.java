// Stand-in for com.altetra.cxensesdk.Function of the Altetra analytics SDK (not served by any
// registry): the one-argument function the SDK's mappers and checks implement.
package com.altetra.cxensesdk;

public interface Function {
    Object apply(Object value);
}
