/*
 * Calls the ToastGame plug-in through the PluginManager on the main thread, so ShadowToast sees
 * the toast at once, and checks how its numeric arguments set gravity, vertical offset and
 * duration. An action other than show is refused without showing a toast.
 */
package kh.fishingslot.casino.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Gravity;
import android.widget.Toast;

import kh.fishingslot.casino.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastGameTest {
    private CordovaWebView webView;
    private PluginManager pluginManager;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        pluginManager = webView.getPluginManager();
    }

    @Test
    public void showPlacesTheToastAtTheTopWithItsOffsetAndLongDuration() {
        // Arguments are text, position, duration and offset: position 1 gives a top toast at
        // offset 40, and duration 2 gives a long one.
        pluginManager.exec("ToastGame", "show", "ToastGame1", "[\"Big win\", 1, 2, 40]");

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Big win", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(40, toast.getYOffset());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }

    @Test
    public void centeredToastDropsTheOffsetAndOtherDurationsAreShort() {
        // Position 2 centers the toast and drops the offset to 0; duration 5 gives a short toast.
        pluginManager.exec("ToastGame", "show", "ToastGame1", "[\"Spin\", 2, 5, 40]");

        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(0, toast.getYOffset());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }

    @Test
    public void anyOtherActionIsRefused() throws Exception {
        CallbackContext callback = new CallbackContext("ToastGame2", webView);
        // execute answers false for an action it does not know, and no toast appears.
        assertFalse(pluginManager.getPlugin("ToastGame").execute("hide", "[]", callback));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
