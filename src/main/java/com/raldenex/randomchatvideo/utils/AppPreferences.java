/*
 * Stores app settings and session data in the default SharedPreferences through a process-wide
 * singleton. The current user and target chat are stored as JSON strings and also cached in
 * fields, so each getter parses its stored JSON only on first read, and each setter updates the
 * cache and storage together. The block list and the more-apps list are rewritten whole on every
 * change. Every setter commits synchronously through one shared editor.
 */
package com.raldenex.randomchatvideo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldenex.randomchatvideo.object.BlockUser;
import com.raldenex.randomchatvideo.object.MoreApp;
import com.raldenex.randomchatvideo.object.TargetChat;
import com.raldenex.randomchatvideo.object.XUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {

    private static AppPreferences instance;

    private Context context;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private XUser currentUser;
    private TargetChat currentTargetChat;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * Created on the first call; later calls return the same object and ignore the Context they
     * pass.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void saveDeviceId(String deviceId) {
        editor.putString("device_id", deviceId);
        // commit writes to disk before returning, so the value is stored once this method ends.
        editor.commit();
    }

    public String getDeviceId() {
        return prefs.getString("device_id", null);
    }

    public void savePassword(String password) {
        editor.putString("password", password);
        editor.commit();
    }

    /** The install's own password, or defaultPassword when none was saved. */
    public String getPassword(String defaultPassword) {
        return prefs.getString("password", defaultPassword);
    }


    public void setCurrentUser(XUser user) {
        this.currentUser = user;
        if (user == null) {
            // Putting null removes the key, so after setCurrentUser(null) a later getCurrentUser
            // finds nothing and returns null.
            editor.putString("CURRENT_USER_v3", null);
        } else {
            String userJson = user.toJson();
            editor.putString("CURRENT_USER_v3", userJson);
        }
        editor.commit();
    }

    /**
     * Returns the cached object itself, so changes a caller makes to it show up in later getters
     * but reach storage only through setCurrentUser.
     */
    public XUser getCurrentUser() {
        if (currentUser == null) {
            String userJson = prefs.getString("CURRENT_USER_v3", null);

            if (userJson == null) {
                return null;
            }

            this.currentUser = XUser.fromJsonToUser(userJson);
        }
        return currentUser;
    }

    public boolean isLogout() {
        // Defaults to true, so an install with nothing stored counts as logged out.
        return prefs.getBoolean("is_logout", true);
    }

    public void setLogout(boolean isLogout) {
        editor.putBoolean("is_logout", isLogout);
        editor.commit();
    }

    public boolean isAppPaused() {
        // Also defaults to true until setAppPaused stores a value.
        return prefs.getBoolean("IS_APP_PAUSE", true);
    }

    public void setAppPaused(boolean isPause) {
        editor.putBoolean("IS_APP_PAUSE", isPause);
        editor.commit();
    }

    public TargetChat getCurrentTargetChat() {
        if (currentTargetChat == null) {
            String targetChatJson = prefs.getString("CURRENT_TARGET_CHAT_V3", null);

            if (targetChatJson == null) {
                return null;
            }

            this.currentTargetChat = TargetChat.fromJsonToTargetChat(targetChatJson);
        }

        return currentTargetChat;
    }

    public void setCurrentTargetChat(TargetChat targetChat) {
        this.currentTargetChat = targetChat;

        if (targetChat == null) {
            editor.putString("CURRENT_TARGET_CHAT_V3", null);
        } else {
            String targetChatJson = targetChat.toJson();
            editor.putString("CURRENT_TARGET_CHAT_V3", targetChatJson);
        }
        editor.commit();
    }

    public boolean isNotificationEnabled() {
        // Notification, sound and vibration all default to enabled when no value is stored.
        return prefs.getBoolean("NOTIFICATION_SETTING", true);
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("SOUND_SETTING", true);
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("VIBRATION_SETTING", true);
    }

    public boolean isRated() {
        return prefs.getBoolean("IS_RATED", false);
    }

    public void setRated(boolean isRated) {
        editor.putBoolean("IS_RATED", isRated);
        editor.commit();
    }

    public Set<String> getBlockedUsers() {
        // Blocked ids are stored as one JSON BlockUser object; when it is absent an empty mutable
        // set is returned.
        String blockUserJson = prefs.getString("BLOCK_USER", null);
        if (blockUserJson != null) {
            return BlockUser.fromJsonToBlockUser(blockUserJson).getBlockUsers();
        }
        return new HashSet<String>();
    }

    public void blockUser(String userId) {
        if (userId == null) {
            return;
        }

        // A read-modify-write of the whole set; adding an id already present leaves the set
        // unchanged, so duplicates never pile up.
        Set<String> blockUsers = getBlockedUsers();
        blockUsers.add(userId);

        BlockUser blockUserObj = new BlockUser();
        blockUserObj.setBlockUsers(blockUsers);
        editor.putString("BLOCK_USER", blockUserObj.toJson());
        editor.commit();
    }

    public List<MoreApp> getMoreApps() {
        String jsonArray = prefs.getString("MORE_APP_DATA_v2", null);

        if (jsonArray != null) {
            // Copied into a new ArrayList so the caller gets a list it can change freely.
            return new ArrayList<>(MoreApp.fromJsonArrayToMoreApps(jsonArray));
        }

        return new ArrayList<>();
    }

    public void setMoreApps(List<MoreApp> moreApps) {
        editor.putString("MORE_APP_DATA_v2", MoreApp.toJsonArray(moreApps));
        editor.commit();
    }

    public boolean isValidAge() {
        // Defaults to false until setValidAge(true) is called.
        return prefs.getBoolean("IS_VALID_AGE", false);
    }

    public void setValidAge(boolean valid) {
        editor.putBoolean("IS_VALID_AGE", valid);
        editor.commit();
    }
}
