// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: an ad
// error.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdError, which carries a code, message and domain, this one carries nothing.
 */
public class AdError {
}
