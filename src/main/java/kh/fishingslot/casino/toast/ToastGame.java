/*
 * Shows a native Android toast when JavaScript calls the "show" action with text, position,
 * duration and offset arguments. The work is posted to the UI thread. One Toast instance is
 * created on first use and then reused, with its text, duration and gravity reset on each call.
 */
package kh.fishingslot.casino.toast;

import android.view.Gravity;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class ToastGame extends CordovaPlugin {

    /**
     * Created lazily inside the UI-thread task and kept across calls.
     */
    private Toast toast = null;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext){
        // While the activity is finishing, every action returns true and nothing is shown.
        if (this.cordova.getActivity().isFinishing()) return true;
        if(action.equals("show")){
            this.cordova.getActivity().runOnUiThread(()->{
                try {
                    String text         = args.getString(0);
                    int position        = args.getInt(1);
                    int duration        = args.getInt(2);
                    int offset          = args.getInt(3);

                    // Duration code 2 selects the long toast, and any other value, such as 0 or 1,
                    // selects the short one.
                    int duration_toast = (duration == 2) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    if(toast == null) {
                        toast = Toast.makeText(cordova.getActivity().getApplicationContext(), text, duration_toast);
                    }
                    int grav = Gravity.BOTTOM;
                    switch (position) {
                        case 1: {
                            grav = Gravity.TOP;
                        }
                        break;
                        case 2: {
                            grav = Gravity.CENTER;
                            // A centered toast drops the caller's offset.
                            offset = 0;
                        }
                        break;
                        default: {
                            grav = Gravity.BOTTOM;
                        }break;
                    }
                    toast.setText(text);
                    toast.setDuration(duration_toast);
                    // The offset is applied vertically only, and the horizontal offset stays 0.
                    toast.setGravity(grav, 0, offset);
                    toast.show();
                } catch (JSONException e) {
                    // If an argument is missing or has the wrong type, only a stack trace is
                    // printed, and callbackContext is never called.
                    e.printStackTrace();
                }
            });
            return true;
        }
        // Any action other than "show" returns false.
        return false;
    }

}
