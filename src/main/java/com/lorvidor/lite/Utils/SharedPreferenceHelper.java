/*
 * Reads and writes string, int and boolean values in one private preferences file, and builds
 * login state and a connection timer on top of those helpers. Login state is a username and
 * password stored as strings, and a stored non-null username is what counts as logged in.
 * getConnectionTime reads a timestamp stored under CONNECTION_TIME and formats the time elapsed
 * since then as hours, minutes and seconds.
 */
package com.lorvidor.lite.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SharedPreferenceHelper {

    /**
     * Key names shared with callers; LAST_SERVICE has the same text as the literal key cleared in
     * setLoggedOut.
     */
    public static final String LAST_SERVER = "LAST_SERVER";

    public static final String COUNTRY_CODE = "COUNTRY_CODE";

    public static final String CONNECTION_TIME = "CONNECTION_TIME";

    public static final String LAST_SERVICE = "LAST_SERVICE";

    private static final String PREF_FILE = "PREF";


    public static void setSharedPreferenceString(Context context, String key, String value){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // that follows in the same process already sees the new value.
        editor.apply();


    }

    public static void setSharedPreferenceInt(Context context, String key, int value){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();


    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();


    }

    /**
     * Returns defaultValue when the key is absent; reading a key that was stored with another type
     * throws ClassCastException.
     */
    public static String getSharedPreferenceString(Context context, String key, String defaultValue){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defaultValue){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defaultValue){
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Always returns true; stores both values under the fixed keys USERNAME and PASSWORD.
     */
    public static boolean setLoggedIn(Context context, String username, String password){
        setSharedPreferenceString(context, "USERNAME", username);
        setSharedPreferenceString(context, "PASSWORD", password);

        return true;
    }

    public static boolean setLoggedOut(Context context){
        // Putting null removes the key, so isLoggedIn then gets its null default.
        setSharedPreferenceString(context, "USERNAME", null);
        setSharedPreferenceString(context, "PASSWORD", null);
        setSharedPreferenceString(context, "LAST_SERVICE", null);

        return true;
    }

    public static boolean isLoggedIn(Context context){
        // True for any stored username, including an empty string.
        return getSharedPreferenceString(context, "USERNAME", null) != null;
    }


    /**
     * Expects CONNECTION_TIME in yyyy-MM-dd HH:mm:ss form; for "0" or a missing key the start is
     * the current second, so the result is 00:00:00.
     */
    public static String getConnectionTime(Context context){
        String current = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        String value = getSharedPreferenceString(context, CONNECTION_TIME, "0");
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        try {
            if(value.equals("0")){
                date = simpleDateFormat.parse(current);
            }else{
                date = simpleDateFormat.parse(value);
            }
        } catch (ParseException e) {
            // If parsing fails, date keeps the Date created just above, so the elapsed time is
            // close to zero.
            e.printStackTrace();
        }

        long timecon = (new Date().getTime()) - date.getTime(); // difference in milliseconds
        long hours = TimeUnit.MILLISECONDS.toHours(timecon);
        // Minutes and seconds are the remainders after whole hours and whole minutes. For
        // 3,725,000 ms, hours is 1, minutes is 62 − 60 = 2 and seconds is 3725 − 3720 = 5, which
        // gives 01:02:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timecon) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timecon));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timecon) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timecon));

        // %02d pads each field to two digits but does not cap it, so 100 hours prints as
        // 100:00:00.
        return String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
    }

}
