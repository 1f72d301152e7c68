// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services).
// The project only declares a field of this type and never connects one.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
