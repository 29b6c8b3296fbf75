package ca.zalridex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session (token, role and email) and the pending Google verifier, kept in shared
 * preferences so they survive a restart. Every getter returns "" when the value is unset.
 */
final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String token() { return preferences.getString("token", ""); }
    String role() { return preferences.getString("role", ""); }
    String email() { return preferences.getString("email", ""); }
    String verifier() { return preferences.getString("verifier", ""); }

    void save(String token, String role, String email) { preferences.edit().putString("token", token).putString("role", role).putString("email", email).apply(); }
    void clear() { preferences.edit().remove("token").remove("role").remove("email").apply(); }
    void saveVerifier(String verifier) { preferences.edit().putString("verifier", verifier).apply(); }
    void clearVerifier() { preferences.edit().remove("verifier").apply(); }
}
