/*
 * Stand-in for Google Play services (an ad service, not rebuilt here). This stand-in never throws
 * it; AdIdUtils catches it.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
