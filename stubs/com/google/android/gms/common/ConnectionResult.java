// Stand-in for Google Play services: the outcome of a failed connection, which this stand-in never reports.
package com.google.android.gms.common;

/**
 * Empty, where the library class carries an error code and a way to resolve it.
 */
public class ConnectionResult {
}
