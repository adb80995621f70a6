/*
 * Plain record for one UsersTable row, with converters between it, JSON and Cordova call
 * arguments. Plugin calls reach a User by building JSON from positional arguments with argsToJson
 * or fieldArgsToJson and then reading it back through fromJson; toJson goes the other way for
 * replies. The Fields names are the JSON keys used by all of these, and they match the table's
 * column names.
 */
package kh.fishingslot.casino.database.users;

import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * Boxed Long, so a row read with a NULL key keeps null instead of becoming 0.
     */
    public Long userId;

    public String nickName;

    public String avatar;

    public String userName;

    public String password;

    public String dateSave;

    /**
     * Package-private, so instances are built from inside this package, as the DAO and fromJson
     * do. Each argument goes through its setter.
     */
    User(Long userId, String nickName, String avatar, String userName, String password, String dateSave) {
        this.setUserId(userId);
        this.setNickName(nickName);
        this.setAvatar(avatar);
        this.setUserName(userName);
        this.setPassword(password);
        this.setDateSave(dateSave);
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDateSave() {
        return dateSave;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setDateSave(String dateSave) {
        this.dateSave = dateSave;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAvatar(String urlAvatar) {
        this.avatar = urlAvatar;
    }

    /**
     * A JSONException is printed and swallowed, so the caller may get a partly filled object. A
     * null field passed to JSONObject.put removes that key instead of storing null.
     */
    public static JSONObject toJson(User user) {
        JSONObject json = new JSONObject();
        try {
            json.put(Fields.userId, user.getUserId());
            json.put(Fields.nickName, user.getNickName());
            json.put(Fields.avatar, user.getAvatar());
            json.put(Fields.userName, user.getUserName());
            json.put(Fields.password, user.getPassword());
            json.put(Fields.dateSave, user.getDateSave());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every key is required. A missing key, or a userId that cannot be read as a long, throws
     * JSONException to the caller.
     */
    public static User fromJson(JSONObject json) throws JSONException {
        return new User(json.getLong(Fields.userId),
                json.getString(Fields.nickName),
                json.getString(Fields.avatar),
                json.getString(Fields.userName),
                json.getString(Fields.password),
                json.getString(Fields.dateSave));
    }

    /**
     * Reads the positional arguments in a fixed order: 0 userId, 1 nickName, 2 avatar, 3 userName,
     * 4 password, 5 dateSave. A missing or bad argument stops filling at that point and the
     * exception is swallowed, so fromJson then fails on the first absent key.
     */
    public static JSONObject argsToJson(CordovaArgs args) {
        JSONObject json = new JSONObject();
        try {
            json.put(Fields.userId, args.getLong(0));
            json.put(Fields.nickName, args.getString(1));
            json.put(Fields.avatar, args.getString(2));
            json.put(Fields.userName, args.getString(3));
            json.put(Fields.password, args.getString(4));
            json.put(Fields.dateSave, args.getString(5));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the two-key object for a single-field update. Argument 0 is the userId and argument 1
     * is the new value, stored under the given field name. For example, args [5, "pic.png"] with
     * avatar give {userId:5, avatar:"pic.png"}.
     */
    public static JSONObject fieldArgsToJson(CordovaArgs args, String field) {
        JSONObject json = new JSONObject();
        try {
            json.put(Fields.userId, args.getLong(0));
            json.put(field, args.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Key names shared by the JSON converters and the plugin's updateField switch. They are
     * compile-time constants, which is what lets that switch use them as case labels.
     */
    static class Fields {
        public static final String userId = "userId";
        public static final String nickName = "nickName";
        public static final String avatar = "avatar";
        public static final String userName = "userName";
        public static final String password = "password";
        public static final String dateSave = "dateSave";
    }
}
