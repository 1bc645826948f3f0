/*
 * Each test uses one CookieManagerModule from ModulesTestHost, and get turns the module's get call
 * for a URL into a map of cookie names to values. Cookies are set from maps or from a Set-Cookie
 * header string, read back by URL and cleared. Only clearAll is awaited; set and get are read
 * right after the call.
 */
package com.obdetro.react.modules.cookiemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXCookieManagerAndroid writes cookies to the WebView cookie store and reads them back by URL. */
@RunWith(RobolectricTestRunner.class)
public class CookieManagerModuleTest {
    private final CookieManagerModule module = new ModulesTestHost().module(CookieManagerModule.class);

    /**
     * Reads value at once, relying on the module's get settling its Result before returning.
     */
    private ReadableMap get(String url) throws Exception {
        Result cookies = new Result();
        module.get(url, cookies);
        return (ReadableMap) cookies.value;
    }

    @Test
    public void setCookiesAreReadBackAndClearedAll() throws Exception {
        Result set = new Result();
        // The domain is what lets the https URL below match this cookie.
        module.set(JavaOnlyArray.of(JavaOnlyMap.of("name", "sid", "value", "42", "domain", "school.example")), set);
        assertEquals("succ", set.value);
        assertEquals("42", get("https://school.example/").getString("sid"));

        Result clear = new Result();
        module.clearAll(clear);
        // Awaited before reading back, so the check sees the store after clearing has finished.
        clear.await();
        assertFalse(get("https://school.example/").hasKey("sid"));
    }

    @Test
    public void aSetCookieHeaderKeepsTheCommaOfItsExpiresDate() throws Exception {
        Result set = new Result();
        // Two cookies in one header. The comma inside the Expires date must not split it, while
        // the comma before b=2 must. Splitting on every comma would create a cookie named after
        // the date fragment, which the last assertion rules out.
        module.setFromResponse("https://school.example/",
                "a=1; Expires=Wed, 21 Oct 2099 07:28:00 GMT; Path=/, b=2", set);
        assertEquals("succ", set.value);
        ReadableMap cookies = get("https://school.example/");
        assertEquals("1", cookies.getString("a"));
        assertEquals("2", cookies.getString("b"));
        assertFalse(cookies.hasKey(" 21 Oct 2099 07:28:00 GMT"));
    }

    @Test
    public void aCookieWithoutDomainOrOriginIsRefused() throws Exception {
        Result set = new Result();
        // With neither a domain nor an origin URL, the module rejects with code 1001 instead of
        // resolving.
        module.set(JavaOnlyArray.of(JavaOnlyMap.of("name", "sid", "value", "42")), set);
        assertEquals("1001", set.code);
    }
}
