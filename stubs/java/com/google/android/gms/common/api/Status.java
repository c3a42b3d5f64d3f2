/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status). The app
 * uses it only as the type of ResultCallback<Status>.
 */
package com.google.android.gms.common.api;

public final class Status {
}
