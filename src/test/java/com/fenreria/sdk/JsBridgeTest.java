/*
 * Robolectric tests of the JavaScript bridge that page script calls, and of the URL level rules it
 * relies on. Each test starts with the custom-tab and URL-level singletons cleared, a fresh
 * activity, and a WebView with the bridge installed and a page loaded, so no state carries over
 * between tests. The call helper invokes the bridge object the way page script would, then runs
 * the main looper so the queued answer is evaluated. It returns the last evaluated script, and the
 * tests search that script for result codes and messages.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.fenreria.sdk.core.webview.jsbridge.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Both singletons are nulled by reflection so that levels or sessions set in an earlier
        // test cannot leak into this one.
        TestSupport.reset(CustomTabsManager.class, "instance");
        TestSupport.reset(UrlLevelManager.class, "instance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        JsBridgeInstaller.install(activity, webView);
        webView.loadUrl("https://page.example.com/index.html");
        // With checkActivities(true), Robolectric's startActivity throws for any intent that no
        // registered activity resolves; a test that expects a launch with no registered handler
        // turns it off.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Calls the bridge as page script does and returns the script that answered the page. */
    private String call(String method, String params) {
        // The interface is taken from the shadow because Robolectric's WebView runs no JavaScript.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.NAME);
        bridge.call(method, params, "cb1");
        // Idling the main looper runs any answer the bridge posted there; without it the last
        // evaluated script could be stale or null.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Every answer must invoke the callback with the id "cb1" passed above; the script is the
        // assertion message, so a failure shows it.
        assertTrue(script, script.contains(JsBridge.CALLBACK + "(\"cb1\","));
        return script;
    }

    @Test
    public void getSupportJsbListsEveryMethod() {
        String script = call("getSupportJsb", "{}");

        // The getSupportJsb answer must name all five methods listed here.
        for (String name : new String[]{"getSupportJsb", "openChromeTab", "openDeeplink", "openMarket", "openUrlOutSide"}) {
            assertTrue(name, script.contains(name));
        }
        assertTrue(script.contains("\"code\":0"));
        // An unknown method name still gets a callback, carrying code -1.
        assertTrue(call("noSuchMethod", "{}").contains("\"code\":-1"));
    }

    @Test
    public void openChromeTabLaunchesACustomTab() {
        // Resolution checks are off because no browser activity is registered in the test package
        // manager.
        shadowOf(activity.getApplication()).checkActivities(false);

        assertTrue(call("openChromeTab", "{\"url\":\"https://example.com/a\"}").contains("\"code\":0"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        // The session extra is what marks this VIEW intent as a custom tab rather than a plain
        // browser intent.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));

        // An empty URL and an ftp URL each get their own error message, and neither starts an
        // activity, as the null check below confirms.
        assertTrue(call("openChromeTab", "{\"url\":\"\"}").contains("url is empty."));
        assertTrue(call("openChromeTab", "{\"url\":\"ftp://example.com/a\"}").contains("open error."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openDeeplinkStartsAResolvableLinkOnly() {
        // A VIEW filter for the hostapp scheme with the DEFAULT category is registered to one
        // handler activity, so hostapp links resolve and other schemes do not.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("hostapp");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName handler = new ComponentName("com.example.host", "com.example.host.LinkActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);

        assertTrue(call("openDeeplink", "{\"url\":\"hostapp://open/1\"}").contains("\"code\":0"));
        assertEquals("hostapp://open/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // With resolution checks on, a link that nothing resolves ends in "open error." and starts
        // no activity.
        assertTrue(call("openDeeplink", "{\"url\":\"nobody://open\"}").contains("open error."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void levelOnAParentDomainReachesItsSubdomains() {
        UrlLevelManager levels = UrlLevelManager.getInstance();
        // Level 3 is set on a URL at example.com; the assertions expect it to reach deeper
        // subdomains, to allow levels up to 3 and refuse 4, to give 0 for another domain, and to
        // allow level 1 but not level 4 on the xblocal scheme.
        levels.addUrlLevel("https://example.com/home", 3);

        assertEquals(3, levels.getWebLevel("https://a.b.example.com/page"));
        assertTrue(levels.hasVisitPermission("https://a.example.com/", 2));
        assertFalse(levels.hasVisitPermission("https://a.example.com/", 4));
        assertEquals(0, levels.getWebLevel("https://example.org/"));
        assertTrue(levels.isPermitted(1, "xblocal://page"));
        assertFalse(levels.isPermitted(4, "xblocal://page"));
    }
}
