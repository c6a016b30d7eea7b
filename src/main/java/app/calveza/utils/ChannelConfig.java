/*
 * Reads the channelConfig JSON string from AppUtils.config once, when the class loads, into a
 * size-bounded error queue and an error time window in milliseconds.
 */
package app.calveza.utils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelConfig {
    public static final BoundedQueue errorQueue;
    public static final long errorDurationMillis;

    static {
        BoundedQueue queue = null;
        long durationMillis = 0L;
        try {
            String content = AppUtils.config.getString("channelConfig");
            JSONObject config = new JSONObject(content);

            final var queueSize = config.getLong("errorQueueSize");
            queue = new BoundedQueue();
            queue.maxSize = queueSize;
            // Seconds become milliseconds, e.g. an errorTimeDuration of 30 gives 30000.
            durationMillis = TimeUnit.SECONDS.toMillis(config.getLong("errorTimeDuration"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException leaves these at null and 0; a failure only on errorTimeDuration leaves a
        // built queue with a 0 window.
        errorQueue = queue;
        errorDurationMillis = durationMillis;
    }
}
