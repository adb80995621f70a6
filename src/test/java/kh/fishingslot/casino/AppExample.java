/*
 * Drives the built app end to end. It builds MainActivity under Robolectric, gets the bridge
 * secret through the web view's prompt handler as cordova.js does, then sends ToastGame and
 * DatabasePlugin calls through the _cordovaNative interface and prints each answer. All bridge
 * calls go through one single-thread executor, so they run in the written order and off the main
 * looper. Afterwards a SocketClient connects to the configured host and port; its listeners put
 * events on a queue that the test thread takes from before it sends one framed message and prints
 * the reply.
 */
package kh.fishingslot.casino;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kh.fishingslot.casino.socket.SocketClient;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with the web page's part played through Cordova's own bridge, and the socket
 * client against the game server stand-in (stubs/GameServer.java at game.host, game.port).
 * Run: mvn -B -q test -Dtest=AppExample -Dgame.port=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Plays the web view's bridge thread: exec runs off the main thread, and each page call waits
     * on get(), so the calls stay in order.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private ExposedJsApi cordovaNative;
    /**
     * Bridge secret from the gap_init prompt; Cordova refuses exec and retrieveJsMessages calls
     * that do not pass it.
     */
    private int secret;
    /**
     * One counter across all services keeps callback ids unique, e.g. "ToastGame1", then
     * "DatabasePlugin2".
     */
    private int callbackId;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        WebView webView = activity.findViewById(100);

        // As cordova.js does: ask for the bridge secret, then call the _cordovaNative interface.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // A prompt whose default value starts with gap_init: makes Cordova's bridge answer with a
        // fresh secret, which arrives as the prompt's string result.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // The shadow returns the object Cordova added under this name, so the cast holds.
        cordovaNative = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        page("ToastGame", "show", "[\"Welcome to Fishing Slot\", 2, 2, 0]");
        // The call ran on the bridge thread; idling the main looper runs any work it queued there
        // before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shows: " + ShadowToast.getTextOfLatestToast());

        // Arguments in the order the plug-in reads them: userId, nickName, avatar, userName,
        // password, dateSave.
        page("DatabasePlugin", "insert", "[1, \"Lucky\", \"a.png\", \"lucky\", \"pw\", \"2026-12-16\"]");
        page("DatabasePlugin", "insert", "[2, \"Shark\", \"b.png\", \"shark\", \"pw\", \"2026-12-16\"]");
        page("DatabasePlugin", "getAllUsers", "[]");
        page("DatabasePlugin", "updateAvatar", "[1, \"gold.png\"]");
        page("DatabasePlugin", "getUser", "[1]");
        page("DatabasePlugin", "deleteUser", "[2]");
        // User 2 was just deleted, so this answer is the error result.
        page("DatabasePlugin", "getUser", "[2]");
        // No more bridge calls follow; the executor's thread ends once its queue is empty.
        bridgeThread.shutdown();

        String host = System.getProperty("game.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("game.port", "7411"));
        // Carries events from the client's listener threads to the test thread.
        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        SocketClient client = new SocketClient(new CordovaInterfaceImpl(activity));
        client.setConnectListener(nothing -> events.add("connected to " + host + ":" + port));
        client.setConnectErrorListener(message -> events.add("connect error: " + message));
        client.setJsonListener(json -> events.add("game server answers: " + json));
        // true selects string frames and false leaves fixed frames off, so replies are decoded to
        // JSON for the json listener.
        client.connect(host, port, true, false);
        // Blocks until the connect or the connect-error listener fires; a refused connection fires
        // only the error one, so the if below skips the send.
        String connected = (String) events.take();
        System.out.println(connected);
        if (connected.startsWith("connected")) {
            // Sends a string frame with controller 1, request 2 and the ten-character text
            // {"bet":10}, so its length field is 12.
            client.sendMessage(1, 2, new JSONObject().put("bet", 10).toString());
            // Prints null if no reply arrives within five seconds.
            System.out.println(events.poll(5, TimeUnit.SECONDS));
            client.close();
        }
    }

    /** One cordova.exec of the page, on the bridge's own thread; prints Cordova's answers. */
    private void page(String service, String action, String args) throws Exception {
        String id = service + (++callbackId);
        // exec and retrieveJsMessages each return the results Cordova has queued for the page so
        // far; either may be null, which prints as empty.
        String answer = bridgeThread.submit(() ->
                Objects.toString(cordovaNative.exec(secret, service, action, id, args), "")
                        + Objects.toString(cordovaNative.retrieveJsMessages(secret, false), "")).get();
        System.out.println(service + "." + action + " " + args + " -> " + answer);
    }
}
