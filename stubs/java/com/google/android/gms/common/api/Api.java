/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api), the type of
 * LocationServices.API that the app adds to its GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
}
