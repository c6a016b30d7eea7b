/*
 * Stand-in for the app's licence (access) API at api-primary.example / api-standby.example:
 * POST /getlink/access-api.php always refuses the request (ok false, activation
 * required, no update required, real JSON booleans), whatever is sent; GET /health answers as the
 * healthy backend that BackendFailover probes for. Not part of the app.
 */
package stubs;

public final class AccessStub {
    private AccessStub() {
    }

    /** Registers both paths on the started servers; a second call leaves them as they are. */
    public static synchronized void register() {
        StubServer.route("/getlink/access-api.php", exchange -> StubServer.reply(exchange, 200, "application/json; charset=utf-8",
                "{\"ok\":false,\"activationRequired\":true,\"updateRequired\":false}"));
        StubServer.route("/health", exchange -> StubServer.reply(exchange, 200, "application/json",
                "{\"service\":\"calveza-free-test\",\"runtime\":\"workers-native\"}"));
    }
}
