/*
 * Stores and reads the last signed-in user's email or phone number, login type and server domains
 * in the private last_user SharedPreferences file. Saving one identifier removes the other, so at
 * most one of email and phone number stays recorded.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

class LastUserPrefs
{
    public static void clearLastUser(Context context)
    {
        // Removes every key in the file, the saved domains included, and commit writes
        // synchronously on the calling thread.
        context.getSharedPreferences("last_user",Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static String getLastUserEmail(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        return prefs!=null? prefs.getString("email", (String) null):null;
    }

    public static String getLastUserPhoneNumber(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("last_user", Context.MODE_PRIVATE);
        if (prefs!=null) {
            return prefs.getString("phone_number", (String) null);
        }
        return null;
    }

    public static void saveLastUserDomains(Context context, String base, String https, String wss)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        editor.putString("base_domain", base);
        editor.putString("https_domain", https);
        editor.putString("wss_domain", wss);
        editor.commit();
    }

    public static void saveLastUserEmail(Context context, String email)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        editor.putString("email", email);
        // Writing null for unique_id and phone_number removes those keys, which leaves the email
        // with type 10 as the only identifier.
        editor.putInt("login_type", 10);// email login
        editor.putString("unique_id", null);
        editor.putString("phone_number", null);
        editor.commit();
    }

    public static void saveLastUserPhoneNumber(Context context, String phoneNumber)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        editor.putString("phone_number", phoneNumber);
        // Mirrors saveLastUserEmail: it records type 30 and removes the email and unique_id keys.
        editor.putInt("login_type", 30);// phone number login
        editor.putString("email", null);
        editor.putString("unique_id", null);
        editor.commit();
    }
}
