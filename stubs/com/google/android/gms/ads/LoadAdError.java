// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: the
// error a failed ad load reports.
package com.google.android.gms.ads;

/**
 * Carries no response info, unlike the SDK's LoadAdError.
 */
public class LoadAdError extends AdError {
}
