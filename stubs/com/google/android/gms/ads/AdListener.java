/*
 * Stand-in for the mobile ads SDK's AdListener. The stand-in loads no ad, so it is never told.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the SDK class has more callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
