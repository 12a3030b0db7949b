/*
 * Validates a bearer token by POSTing it as a form field to the configured introspection endpoint
 * and reading the JSON answer; the token's subject becomes the user name. One static HttpClient
 * serves every instance. Each validation is one blocking round trip, so the endpoint's latency
 * adds to every protected request.
 */
package app.utils.security.server.legacy.oidc;

import app.utils.security.server.BearerTokenAuthenticator;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/** A bearer token is good when the validation endpoint's token introspection (RFC 7662) reports it active. */
public class OidcAccessTokenAuthenticator extends BearerTokenAuthenticator {
    /**
     * Shared by every instance and every request thread that validates a token.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final String validationEndpoint;

    public OidcAccessTokenAuthenticator(String validationEndpoint) {
        this.validationEndpoint = validationEndpoint;
    }

    @Override
    protected String validateToken(String token) throws IOException, InterruptedException {
        // the token is the only credential at hand, so it authenticates its own introspection
        HttpRequest request = HttpRequest.newBuilder(URI.create(validationEndpoint))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)))
                .build();
        // A network failure or an interruption propagates, and validateRequest then wraps it in a
        // ServerAuthException.
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 means the token is not accepted, not that validation failed.
        if (response.statusCode() != 200) {
            return null;
        }
        Map<?, ?> introspection = (Map<?, ?>) JSON.parse(response.body());
        // Only the JSON boolean true counts as active; the text "true" or a missing field gives
        // null.
        return Boolean.TRUE.equals(introspection.get("active")) ? String.valueOf(introspection.get("sub")) : null;
    }
}
