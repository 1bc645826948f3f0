/*
 * Drives Bridge with a real PluginManager and a Robolectric WebView. Messages from the page enter
 * through receive as JSON text. Answers and native requests leave as javascript: URLs loaded into
 * the web view, which sentToPage waits for and decodes. EchoPlugin counts instances and destroys
 * in static fields, so the registry test resets them before counting. The main looper must be
 * idled before anything the bridge sends can be seen.
 */
package com.obdetro.react.views.hywebview.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.HyPlugin;
import com.obdetro.react.views.hywebview.plugin.INativeResponse;
import com.obdetro.react.views.hywebview.plugin.JSResponse;
import com.obdetro.react.views.hywebview.plugin.PluginAnnotation;
import com.obdetro.react.views.hywebview.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** Answers each call with its handler name and the "n" it got. */
    public static class EchoPlugin implements HyPlugin {
        /**
         * Static counters are shared by every test in the class and reset by the one that checks
         * them.
         */
        static int created;
        static int destroyed;

        public EchoPlugin() {
            created++;
        }

        /**
         * One annotation gives two handler names. The page reaches the plugin as "repeat", and
         * registering the class by name clashes with an explicit "echo".
         */
        @PluginAnnotation(name = "echo | repeat")
        public void echo() {
        }

        @Override
        public void receiveJsMsg(JSResponse response, String handlerName) {
            try {
                JsonNode data = response.getContextParam().data;
                // A message without data answers n 0. With data present but no "n" field, the get
                // returns null and the call throws.
                response.success(new JSONObject().put("handler", handlerName).put("n", data == null ? 0 : data.get("n").asInt()));
            } catch (Exception e) {
                // The JSONException from put is checked, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
            destroyed++;
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own WebView.
     */
    private final WebView web = new WebView(RuntimeEnvironment.getApplication());

    @Test
    public void pageMessagesReachTheirPluginAndAnswersGoBack() throws Exception {
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(EchoPlugin.class.getName());
        Bridge bridge = new Bridge(plugins);

        // A call to "repeat" with n 7 is expected to come back as responseId c1, ret true and data
        // {handler: repeat, n: 7}.
        bridge.receive(web, "{\"handlerName\":\"repeat\",\"callbackId\":\"c1\",\"data\":{\"n\":7},\"sentAt\":1}");
        JSONObject answer = sentToPage();
        assertEquals("c1", answer.getString("responseId"));
        assertTrue(answer.getJSONObject("responseData").getBoolean("ret"));
        assertEquals("repeat", answer.getJSONObject("responseData").getJSONObject("data").getString("handler"));
        assertEquals(7, answer.getJSONObject("responseData").getJSONObject("data").getInt("n"));

        // An unknown handler name still gets an answer to its callback, with ret false, errcode -1
        // and "api not exist!".
        bridge.receive(web, "{\"handlerName\":\"nothing\",\"callbackId\":\"c2\"}");
        answer = sentToPage();
        assertEquals("c2", answer.getString("responseId"));
        assertEquals(false, answer.getJSONObject("responseData").getBoolean("ret"));
        assertEquals(-1, answer.getJSONObject("responseData").getInt("errcode"));
        assertEquals("api not exist!", answer.getJSONObject("responseData").getString("errmsg"));

        // What is not JSON is dropped.
        bridge.receive(web, "share('x')");
        // The check never succeeds, so the looper runs all 200 frames; afterwards the last URL is
        // still the c2 answer, so the input that is not JSON got none.
        ViewsTestHost.idleUntil(() -> false);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"c2\""));

        // The page's answer to a native request goes to that request's listener, once.
        List<String> heard = new ArrayList<>();
        INativeResponse listener = new INativeResponse() {
            @Override
            public void start() {
                heard.add("start");
            }

            @Override
            public void receive(JsonNode data) {
                heard.add(data.toString());
            }
        };
        // The outgoing request names handler "ask" and carries a callbackId, which the page's
        // reply must return as responseId.
        bridge.requestTo("ask", web, listener, null);
        JSONObject request = sentToPage();
        assertEquals("ask", request.getString("handlerName"));
        String reply = "{\"responseId\":\"" + request.getString("callbackId") + "\",\"responseData\":{\"x\":2}}";
        bridge.receive(web, reply);
        // The same reply is received twice, but the listener is expected to hear start and the
        // data once only.
        bridge.receive(web, reply);
        ViewsTestHost.idleUntil(() -> false);
        assertEquals(List.of("start", "{\"x\":2}"), heard);
    }

    @Test
    public void registryKeepsOnePluginPerNameAndRefusesATakenName() throws Exception {
        EchoPlugin.created = 0;
        EchoPlugin.destroyed = 0;
        PluginManager plugins = new PluginManager();
        // The explicit name and the class name are each refused once "echo" is taken.
        plugins.addPlugin("echo", EchoPlugin.class);
        assertThrows(DuplicatedHandlerNameException.class, () -> plugins.addPlugin("echo", EchoPlugin.class));
        assertThrows(DuplicatedHandlerNameException.class, () -> plugins.addPlugin(EchoPlugin.class.getName()));
        Bridge bridge = new Bridge(plugins);

        bridge.receive(web, "{\"handlerName\":\"echo\",\"callbackId\":\"a\"}");
        bridge.receive(web, "{\"handlerName\":\"echo\",\"callbackId\":\"b\"}");
        // Waits for b's answer to load, so both calls have run before counting instances.
        ViewsTestHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("\"b\""));
        // One instance serves both calls.
        assertEquals(1, EchoPlugin.created);

        // onDestroy runs once; the next call makes a second instance and is still answered.
        plugins.pluginDestroy();
        assertEquals(1, EchoPlugin.destroyed);
        bridge.receive(web, "{\"handlerName\":\"echo\",\"callbackId\":\"c\"}");
        assertEquals("c", sentToPage().getString("responseId"));
        assertEquals(2, EchoPlugin.created);

        // After removal by class name, "echo" gets "api not exist!".
        plugins.removePlugin(EchoPlugin.class.getName());
        bridge.receive(web, "{\"handlerName\":\"echo\",\"callbackId\":\"d\"}");
        assertEquals("api not exist!", sentToPage().getJSONObject("responseData").getString("errmsg"));
    }

    /** The message the bridge last sent to the page, once the main looper has run. */
    private JSONObject sentToPage() throws Exception {
        String before = shadowOf(web).getLastLoadedUrl();
        // The wait ends when a different URL is loaded, or after about three seconds.
        ViewsTestHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != before);
        String url = shadowOf(web).getLastLoadedUrl();
        String prefix = "javascript:WebViewJavascriptBridge._android2js('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        // The JSON sits between the prefix and the closing "')"; escaped quotes and then escaped
        // backslashes are undone, so \' becomes '.
        return new JSONObject(url.substring(prefix.length(), url.length() - 2).replace("\\'", "'").replace("\\\\", "\\"));
    }
}
