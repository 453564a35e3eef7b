/*
 * Stand-in for the push-notification SDK (OneSignal): the start-up calls that MyApplication
 * makes, under their public names. Nothing is registered and nothing is sent.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        /**
         * Registers nothing, where the SDK starts its push service here.
         */
        public void init() {
        }
    }
}
