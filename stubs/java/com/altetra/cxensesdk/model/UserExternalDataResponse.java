// Stand-in for com.altetra.cxensesdk.model.UserExternalDataResponse of the Altetra analytics SDK
// (not served by any registry): the external data held for a user, as name/value items. Only
// com.altetra.cxensesdk.AltetraValueMapper uses it (AltetraSdk.mapUserExternalData).
package com.altetra.cxensesdk.model;

import java.util.List;

public final class UserExternalDataResponse {
    public final List<CustomParameter> data;

    public UserExternalDataResponse(List<CustomParameter> data) {
        this.data = data;
    }
}
