/*
 * Parses the endpoints JSON string from AppUtils.config when the class loads and checks that it
 * has integer default connect and read timeouts.
 */
package app.calveza.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EndpointConfig {
    public static final JSONObject endpoints;

    static {
        JSONObject config = null;
        try {
            config = new JSONObject(AppUtils.config.getString("endpoints"));
            // These reads only validate. A missing or non-integer value logs a JSONException, yet
            // endpoints keeps the parsed object; only a parse failure leaves it null.
            config.getInt("defaultConnectTimeout");
            config.getInt("defaultReadTimeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        endpoints = config;
    }
}
