/*
 * Builds one UserPlugin over the users.db database when Cordova initializes this plug-in, then
 * passes every action, its arguments and its callback to it unchanged, returning its boolean
 * answer to Cordova. The database actions therefore live entirely in UserPlugin, and this class
 * only ties them to the plug-in name the page calls.
 */
package kh.fishingslot.casino.database;

import kh.fishingslot.casino.database.users.UserPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Cordova plug-in that hands the users database actions to UserPlugin. The web view's bridge
 * calls execute on its own background thread, as Room requires.
 */
public class DatabasePlugin extends CordovaPlugin {

    private UserPlugin userPlugin;

    @Override
    protected void pluginInitialize() {
        userPlugin = new UserPlugin(cordova.getActivity().getApplicationContext(), "users.db");
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        // Cordova calls pluginInitialize when it creates the plug-in, before any execute, so
        // userPlugin is set by the time this line runs.
        return userPlugin.execute(action, args, callbackContext);
    }
}
