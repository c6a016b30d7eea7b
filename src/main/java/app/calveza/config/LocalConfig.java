package app.calveza.config;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's settings, shipped as settings.json beside this class. Each key reads as a string (a
 * nested object as its JSON text); a key that is not there reads as "".
 */
public final class LocalConfig {
    private final JSONObject settings;

    public LocalConfig() {
        JSONObject parsed = new JSONObject();
        try (InputStream in = LocalConfig.class.getResourceAsStream("settings.json")) {
            parsed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
        }
        settings = parsed;
    }

    public String getString(String key) {
        Object value = settings.opt(key);
        return value == null ? "" : value.toString();
    }
}
