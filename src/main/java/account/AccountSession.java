package account;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The account the user signed in with (chosen through the platform account chooser): its e-mail,
 * sent with the server requests, and its name. Signed out, the e-mail is null.
 */
public class AccountSession {

    private static final String PREF_EMAIL = "account_email";
    private static final String PREF_NAME = "account_name";

    private final SharedPreferences prefs;

    private AccountSession(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AccountSession getInstance(Context context) {
        return new AccountSession(context);
    }

    public String getEmail() {
        return prefs.getString(PREF_EMAIL, null);
    }

    // The code an invited install reports (invites.php ref=), the same the server counts invites by.
    public String getReferralCode() {
        return prefs.getString("userid", null);
    }

    // Signs in with the account chosen in the platform account chooser
    public void setAccount(String email, String name) {
        prefs.edit().putString(PREF_EMAIL, email).putString(PREF_NAME, name).apply();
    }

    // The signed-in user's name as shown in settings; null signed out
    public String getUser() {
        return prefs.getString(PREF_NAME, null);
    }

    // Signs out: the account's e-mail and name are forgotten
    public void signOut() {
        prefs.edit().remove(PREF_EMAIL).remove(PREF_NAME).apply();
    }
}
