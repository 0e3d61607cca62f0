/*
 * Stand-in for the Lollipin PIN pad library (not served here): keeps the passcode, as a SHA-256
 * digest in the app's private preferences, and checks it.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppLock {
    public static final int ENABLE_PINLOCK = 0;
    public static final int CONFIRM_PIN = 3;
    private static final String PREFERENCES = "lollipin_app_lock";
    private static final String KEY_PASSCODE = "passcode";
    private final SharedPreferences preferences;
    private boolean pinChallengeCancelled;

    AppLock(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setPinChallengeCancelled(boolean cancelled) {
        pinChallengeCancelled = cancelled;
    }

    /** A null passcode clears the stored one. */
    public boolean setPasscode(String passcode) {
        SharedPreferences.Editor editor = preferences.edit();
        if (passcode == null) {
            editor.remove(KEY_PASSCODE);
        } else {
            editor.putString(KEY_PASSCODE, digest(passcode));
        }
        return editor.commit();
    }

    public boolean checkPasscode(String passcode) {
        String stored = preferences.getString(KEY_PASSCODE, null);
        return stored != null && passcode != null && stored.equals(digest(passcode));
    }

    /** "Forgot" only makes sense where an existing passcode is asked for. */
    public boolean shouldShowForgot(int type) {
        return type != ENABLE_PINLOCK && type != CONFIRM_PIN;
    }

    private static String digest(String passcode) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
