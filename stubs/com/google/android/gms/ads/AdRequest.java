/*
 * Stand-in for the mobile ads SDK's AdRequest: built and handed on, never sent.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Returns an empty request that is never sent.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
