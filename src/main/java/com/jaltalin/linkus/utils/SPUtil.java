/*
 * Stores one value per key in the private "linkus_sdk" preferences file, choosing the typed getter
 * or putter by the runtime type of the value passed.
 */
package com.jaltalin.linkus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings in SharedPreferences, typed by the default or the value given.
 */
public class SPUtil {
    private static final String FILE_NAME = "linkus_sdk";

    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        }
        // Any other default, null included, is read as a String, so a default of another type such
        // as Long throws ClassCastException here.
        return sp.getString(key, (String) defaultObject);
    }

    public static void setParam(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else {
            // A null value goes to putString, which Android treats as removing the key.
            editor.putString(key, (String) object);
        }
        // apply() writes to disk in the background and reports no failure.
        editor.apply();
    }
}
