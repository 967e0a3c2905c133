/*
 * Sign-in to the STAR Server. The server address and API key come from the installed
 * configuration (stored in the app's preferences by StarConfiguration.install); authenticate checks
 * a username and PIN with the server and keeps them for the uploads that follow, until a
 * configuration names another server. decode turns every reply body into its fields.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

final class SyncAuthentication {
    private SyncAuthentication() {
    }

    static final class Config {
        final String endpoint;
        final String apiKey;

        Config(String endpoint, String apiKey) {
            this.endpoint = endpoint;
            this.apiKey = apiKey;
        }
    }

    static Config current(Context context) throws IOException {
        SharedPreferences preferences = StarConfiguration.preferences(context);
        String endpoint = preferences.getString("sync_endpoint", "");
        String apiKey = preferences.getString("sync_api_key", "");
        if (endpoint.isEmpty() || apiKey.isEmpty())
            throw new IOException("No STAR Server is configured. Install a configuration that names one.");
        return new Config(endpoint, apiKey);
    }

    /**
     * Signs in with the server and, only on success, stores the username and PIN for it.
     */
    static String authenticate(Context context, String username, String pin) throws Exception {
        Config config = current(context);
        String realName = new SyncClient(config).authenticate(username, pin);
        StarConfiguration.preferences(context).edit().putString("sync_username", username)
                .putString("sync_pin", pin).putString("sync_real_name", realName).apply();
        return realName;
    }

    /**
     * Returns a new {username, PIN} array, or throws when nobody is signed in to the server.
     */
    static String[] credentials(Context context, Config config) throws IOException {
        SharedPreferences preferences = StarConfiguration.preferences(context);
        String pin = preferences.getString("sync_pin", "");
        if (pin.isEmpty())
            throw new IOException("Sign in to the STAR Server first.");
        return new String[] {preferences.getString("sync_username", ""), pin};
    }

    /**
     * Forgets the PIN; the username stays as the sign-in dialog's starting text.
     */
    static void invalidate(Context context) {
        StarConfiguration.preferences(context).edit().remove("sync_pin").remove("sync_real_name").apply();
    }

    /**
     * True when credentials are stored; otherwise tells the user to sign in and returns false.
     */
    static boolean available(MainActivity activity) {
        if (!StarConfiguration.preferences(activity).getString("sync_pin", "").isEmpty()) return true;
        new AlertDialog.Builder(activity).setTitle("Sign in required")
                .setMessage("Sign in to the STAR Server before uploading.")
                .setNegativeButton("Dismiss", null)
                .setPositiveButton("Sign in", (dialog, which) -> activity.settings.authenticate()).show();
        return false;
    }

    static String username(MainActivity activity) {
        return StarConfiguration.preferences(activity).getString("sync_username", "");
    }

    static Map<String, String> decode(byte[] body) throws IOException {
        return SyncClient.fields(SyncClient.decodeWire(body));
    }
}
