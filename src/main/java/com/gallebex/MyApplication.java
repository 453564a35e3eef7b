/*
 * Sets up process-wide state at application start: a static block loads the native library, the
 * instance exposes native strings, and onCreate records the singleton, loads the shared typeface,
 * constructs Api, builds an OkHttp client with a persistent cookie jar and initialises OneSignal
 * notifications.
 */
package com.gallebex;

import android.app.Application;
import android.graphics.Typeface;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;

import vv.ddcc.Api;
import vv.ddcc.AppFonts;

public class MyApplication extends Application {

    private static MyApplication instance;
    public static String tag = "likePosts";

    static {
        System.loadLibrary("ffmpeg-convert");
        // Replaces the "likePosts" initial value with the simple class name.
        tag = MyApplication.class.getSimpleName();
    }

    /**
     * Filled at construction, which is safe because the static block has already loaded the
     * library that backs stringFromJNI.
     */
    public List<String> nativeStrings = new LinkedList<>(Arrays.asList(stringFromJNI()));
    ClearableCookieJar cookieJar;
    OkHttpClient httpClient;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public native String[] stringFromJNI();

    /**
     * Repeats the client setup from onCreate, replacing both the cookie jar and the client held by
     * this instance.
     */
    public void initHttpClient() {
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        AppFonts.typeface = Typeface.createFromAsset(this.getAssets(), "tf.ttf");

        new Api();

        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();

        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();
    }

}
