package ch.t_l.tlLive.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Push registration state, kept in the default preferences so that every context sees it.
 */
public class PushUtils {
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_GCM_ENABLED = "gcm_enabled";

    public static void storeRegistrationId(Context context, String registration_id) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PROPERTY_REG_ID, registration_id);
        editor.commit();
    }

    /**
     * @return the stored token, or "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean getGcmEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_GCM_ENABLED, true);
    }
}
