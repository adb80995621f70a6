/*
 * Dispatches Cordova action names to operations on the users table and reports each outcome
 * through the callback. The constructor builds the Room database into a static field, so every
 * instance uses the most recently built database, and getDao reads from it. Single-field updates
 * go through updateField, which reads the current row, changes one field and writes the whole row
 * back.
 */
package kh.fishingslot.casino.database.users;

import android.content.Context;

import androidx.room.Room;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPlugin {
    private static DataAccessUser dataAccess;

    /**
     * Must run before execute, because getDao uses the database built here. Each construction
     * builds the database again.
     */
    public UserPlugin(Context applicationContext, String dbName) {
        dataAccess = buildDatabase(applicationContext, dbName);
    }

    private UserDao getDao() {
        return dataAccess.getUserDao();
    }

    /**
     * Returns true only when the action was handled successfully. Unknown actions fall through to
     * false with no callback, and failed lookups report through callbackContext.error and also
     * return false. JSON errors from reading the arguments propagate to the caller.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case "insert":
                // The arguments are packed into JSON and read back, so a missing argument surfaces
                // as a JSONException from fromJson. If the userId already exists, the stored row
                // is kept unchanged, yet success is still reported.
                User user = User.fromJson(User.argsToJson(args));
                getDao().insert(user);
                callbackContext.success("Insert is successful");
                return true;
            case "getAllUsers":
                JSONArray usersArray = usersToJson(getAllUsers());
                callbackContext.success(usersArray);
                return true;
            case "getUser":
                // args.getLong throws JSONException for a missing or non-numeric first argument
                // before any lookup.
                Long userId = args.getLong(0);
                User u = findUser(userId);
                if (u != null) {
                    callbackContext.success(userToJson(u));
                    return true;
                } else {
                    callbackContext.error("Error get user " + userId);
                    return false;
                }
            case "deleteUser":
                Long id = args.getLong(0);
                // The user is looked up first so a missing id is reported as an error, since the
                // DAO delete alone gives no signal when nothing matches.
                User deletingUser = findUser(id);
                if (deletingUser != null) {
                    deleteUser(deletingUser);
                    callbackContext.success("delete user " + id + " SUCCESS");
                    return true;
                } else {
                    callbackContext.error("delete user " + id + " Error");
                    return false;
                }
            case "updateAvatar":
                return updateField(args, User.Fields.avatar, callbackContext);
            case "updateUserName":
                return updateField(args, User.Fields.userName, callbackContext);
            case "updatePass":
                return updateField(args, User.Fields.password, callbackContext);
            case "updateTimeSave":
                return updateField(args, User.Fields.dateSave, callbackContext);
        }
        return false;
    }

    private JSONObject userToJson(User user) {
        // Null-safe wrapper; its callers here check for null before calling it.
        return user != null ? User.toJson(user) : null;
    }

    private boolean updateField(
            CordovaArgs args, String fieldName, CallbackContext callbackContext) throws JSONException {
        // For example, updatePass with args [3, "x"] gives {userId:3, password:"x"}. The user is
        // then read, that one field is replaced, and the whole row is rewritten through update.
        JSONObject json = User.fieldArgsToJson(args, fieldName);
        User updatingUser = findUser(json.getLong(User.Fields.userId));
        if (updatingUser != null) {
            // fieldName comes from execute's four update actions, each matched by one label here.
            // nickName has no case.
            switch (fieldName) {
                case User.Fields.avatar:    updatingUser.setAvatar(json.getString(fieldName));         break;
                case User.Fields.userName:  updatingUser.setUserName(json.getString(fieldName));       break;
                case User.Fields.password:  updatingUser.setPassword(json.getString(fieldName));       break;
                case User.Fields.dateSave:  updatingUser.setDateSave(json.getString(fieldName));       break;
            }
            getDao().update(updatingUser);
            // Success is reported once update returns without throwing. The id is read again from
            // the same JSON.
            callbackContext.success("SUCCESS update " + fieldName + " user " + json.getLong(User.Fields.userId));
            return true;
        } else {
            callbackContext.error("ERROR update " + fieldName + " user " + json.getLong(User.Fields.userId));
            return false;
        }
    }

    private List<User> getAllUsers() {
        return getDao().getAll();
    }

    private void deleteUser(User user) {
        getDao().delete(user);
    }

    private User findUser(Long userId) {
        return getDao().findById(userId);
    }

    private JSONArray usersToJson(List<User> users) {
        JSONArray usersJson = new JSONArray();
        // Null elements and null conversions are skipped, so the array can hold fewer entries than
        // the list.
        for (User userElement : users) {
            if (userElement != null) {
                JSONObject userJsonElement = userToJson(userElement);
                if(userJsonElement != null) {
                    usersJson.put(userJsonElement);
                }
            }
        }
        return usersJson;
    }

    /**
     * Default builder with no migrations. The schema version and identity checks happen when the
     * database is first opened, not here.
     */
    private DataAccessUser buildDatabase(Context applicationContext, String dbName) {
        return Room.databaseBuilder(applicationContext,
                DataAccessUser.class, dbName).build();
    }
}
