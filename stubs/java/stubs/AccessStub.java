/*
 * Stand-in for the app's licence (access) API at api-primary.example / api-standby.example:
 * POST /getlink/access-api.php reads the request's JSON and always refuses it (ok false, activation
 * required, no update required, real JSON booleans), whatever is sent; GET /health answers as the
 * healthy backend that BackendFailover probes for. Not part of the app.
 */
package stubs;

import org.json.JSONObject;

public final class AccessStub {
    private AccessStub() {
    }

    /** Registers both paths on the started servers; a second call leaves them as they are. */
    public static synchronized void register() {
        try {
            routes();
        } catch (IllegalArgumentException alreadyRegistered) {
            // register() ran before on these servers.
        }
    }

    private static void routes() {
        StubServer.route("/getlink/access-api.php", exchange -> {
            String reply;
            try {
                // The request must be a JSON object naming the device; its content changes nothing.
                new JSONObject(StubServer.body(exchange)).getString("device");
                reply = new JSONObject()
                        .put("ok", false)
                        .put("activationRequired", true)
                        .put("updateRequired", false)
                        .toString();
            } catch (Exception e) {
                StubServer.reply(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
                return;
            }
            StubServer.reply(exchange, 200, "application/json; charset=utf-8", reply);
        });
        StubServer.route("/health", exchange -> StubServer.reply(exchange, 200, "application/json",
                "{\"service\":\"calveza-free-test\",\"runtime\":\"workers-native\"}"));
    }
}
