/*
 * Checks the users database actions on the DatabasePlugin instance held by MainActivity's
 * PluginManager. Each action runs on a single background thread, and an overridden CallbackContext
 * catches its one PluginResult instead of sending it to the page. Every test starts a fresh
 * activity and inserts its own users, then checks the status and message: OK with a JSON user or
 * list, or ERROR with a message naming the id.
 */
package kh.fishingslot.casino.database;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kh.fishingslot.casino.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The users database actions as the page calls them: MainActivity, PluginManager, DatabasePlugin. */
@RunWith(RobolectricTestRunner.class)
public class DatabasePluginTest {
    /**
     * getStatus returns the status as an int ordinal, so the expected values are ordinals too.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Stands in for the bridge thread, so execute never runs on the main thread; stopBridge ends
     * it after each test.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view with id 100 is Cordova's engine view, which leads back to its CordovaWebView.
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        // PluginManager creates the plug-in on first request and runs its pluginInitialize then.
        plugin = webView.getPluginManager().getPlugin("DatabasePlugin");
    }

    @After
    public void stopBridge() {
        bridgeThread.shutdownNow();
    }

    /** Runs an action off the main thread, as the web view's bridge does, and returns its result. */
    private PluginResult exec(String action, Object... args) throws Exception {
        // A one-element array lets the anonymous callback store the result; the get() below makes
        // that write visible to the test thread.
        PluginResult[] sent = new PluginResult[1];
        CallbackContext callback = new CallbackContext("DatabasePlugin1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                sent[0] = pluginResult;
            }
        };
        // Varargs become a JSON array, e.g. exec("getUser", 7) sends "[7]".
        String rawArgs = new JSONArray(args).toString();
        // The string overload parses rawArgs and reaches the CordovaArgs execute; get() waits for
        // it and rethrows its failure as an ExecutionException.
        bridgeThread.submit(() -> plugin.execute(action, rawArgs, callback)).get();
        // Null if the action sent no result.
        return sent[0];
    }

    private void insert(long userId, String nickName) throws Exception {
        PluginResult result = exec("insert", userId, nickName, "a.png", "user" + userId, "pw", "2026-12-01");
        assertEquals("Insert is successful", result.getStrMessage());
    }

    @Test
    public void insertedUsersAreListedByGetAllUsers() throws Exception {
        insert(1, "Lucky");
        insert(2, "Shark");

        PluginResult result = exec("getAllUsers");
        // A list result's message is the text of a JSON array of user objects.
        JSONArray users = new JSONArray(result.getMessage());
        assertEquals(OK, result.getStatus());
        // Users come back in insertion order, each with all six stored fields.
        assertEquals(2, users.length());
        JSONObject first = users.getJSONObject(0);
        assertEquals(1, first.getLong("userId"));
        assertEquals("Lucky", first.getString("nickName"));
        assertEquals("a.png", first.getString("avatar"));
        assertEquals("user1", first.getString("userName"));
        assertEquals("pw", first.getString("password"));
        assertEquals("2026-12-01", first.getString("dateSave"));
        assertEquals("Shark", users.getJSONObject(1).getString("nickName"));
    }

    @Test
    public void getUserFindsAStoredIdAndFailsForAMissingOne() throws Exception {
        insert(7, "Lucky");

        PluginResult found = exec("getUser", 7);
        assertEquals(OK, found.getStatus());
        assertEquals("Lucky", new JSONObject(found.getMessage()).getString("nickName"));

        PluginResult missing = exec("getUser", 8);
        assertEquals(ERROR, missing.getStatus());
        assertEquals("Error get user 8", missing.getStrMessage());
    }

    @Test
    public void deleteUserRemovesAStoredIdAndFailsForAMissingOne() throws Exception {
        insert(3, "Lucky");

        PluginResult deleted = exec("deleteUser", 3);
        assertEquals(OK, deleted.getStatus());
        assertEquals("delete user 3 SUCCESS", deleted.getStrMessage());
        // A deleted id is no longer found.
        assertEquals(ERROR, exec("getUser", 3).getStatus());

        // Deleting the same id twice fails the second time.
        PluginResult missing = exec("deleteUser", 3);
        assertEquals(ERROR, missing.getStatus());
        assertEquals("delete user 3 Error", missing.getStrMessage());
    }

    @Test
    public void eachUpdateChangesItsOwnFieldAndAMissingIdIsReportedAsAnError() throws Exception {
        insert(5, "Lucky");

        assertEquals("SUCCESS update avatar user 5", exec("updateAvatar", 5, "b.png").getStrMessage());
        // These results go unchecked; the fields are checked by reading the user back below.
        exec("updateUserName", 5, "winner");
        exec("updatePass", 5, "secret");
        exec("updateTimeSave", 5, "2026-12-16");

        JSONObject user = new JSONObject(exec("getUser", 5).getMessage());
        // Updates leave nickName as inserted.
        assertEquals("Lucky", user.getString("nickName"));
        assertEquals("b.png", user.getString("avatar"));
        assertEquals("winner", user.getString("userName"));
        assertEquals("secret", user.getString("password"));
        assertEquals("2026-12-16", user.getString("dateSave"));

        // An update to an id that was never inserted is an error.
        PluginResult missing = exec("updatePass", 6, "secret");
        assertEquals(ERROR, missing.getStatus());
        assertEquals("ERROR update password user 6", missing.getStrMessage());
    }
}
