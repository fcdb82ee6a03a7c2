// Stand-in for Google Play services (its device services can't run here): a service that a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
}
