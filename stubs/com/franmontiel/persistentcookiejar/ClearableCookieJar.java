/*
 * Stand-in for the cookie-persistence library's ClearableCookieJar (not served by the
 * registries): the cookie jar type that MyApplication keeps.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * Declares nothing of its own, unlike the library's interface, which adds clear and clearSession.
 */
public interface ClearableCookieJar extends CookieJar {
}
