/*
 * Stores objects as JSON strings in the default SharedPreferences and reads them back with
 * Jackson. Both methods catch every exception, log it and return false or null. A null from
 * loadObject can therefore mean a missing key, an empty value or a parse failure.
 */
package com.yh.dunno.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SharedPreferencesHelper {

    public static boolean saveObject(final String preferenceName, final Object object) {
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            final String jsonString = objectMapper
                    .writer()
                    .withDefaultPrettyPrinter()
                    .writeValueAsString(object);

            final SharedPreferences.Editor sharedPreferencesEditor =
                    PreferenceManager.getDefaultSharedPreferences(StaticHelper.context).edit();
            sharedPreferencesEditor.putString(preferenceName, jsonString);
            // commit writes synchronously, but its result is ignored, so true is returned whenever
            // no exception occurred.
            sharedPreferencesEditor.commit();
            return true;
        } catch (Exception e) {
            LogHelper.error("SharedPreferencesHelper.SaveObject: " + e.getMessage(), e);
            return false;
        }
    }

    public static <T> T loadObject(final String preferenceName, final Class<T> classType) {
        String jsonString = null;
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StaticHelper.context);
            // The "" default lets a missing key and an empty stored value share the null return
            // below.
            jsonString = preferences.getString(preferenceName, "");
            if (jsonString == null || jsonString.isEmpty()) {
                return null;
            }
            final ObjectMapper objectMapper = new ObjectMapper();
            // classType must be a type Jackson can deserialize from the stored JSON.
            final T result = objectMapper.readValue(jsonString, classType);
            return result;
        } catch (Exception e) {
            LogHelper.error("SharedPreferencesHelper.LoadObject: " + e.getMessage() + ", string = " + jsonString, e);
            return null;
        }
    }
}
