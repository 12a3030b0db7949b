/*
 * Starts a mock OAuth2 provider and one Jetty server whose contexts each protect an "OK" page with
 * a different AppJetty security setup, then checks HTTP status codes from outside. The provider's
 * introspection, JWKS and issuer URLs, the client credentials and the port are all put into
 * AppConfig before any context or the server is built. BEARER_MODES drives both context setup and
 * the bearer test loop, so a new entry is tested automatically. The login test queues a token
 * callback so the provider's next token carries chosen claims.
 */
package app.utils.server;

import static app.utils.server.AppJettyTest.get;
import static app.utils.server.AppJettyTest.startedPort;
import static app.utils.server.AppJettyTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.config.AppConfig;

import com.nimbusds.jwt.SignedJWT;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Token introspection, JWT and OpenID Connect login against mock-oauth2-server, the stand-in for the identity provider. */
class SecurityTest {
    /**
     * Each key is both a context path and the message on failed assertions; each value installs
     * one bearer-token check on the given path spec.
     */
    private static final Map<String, BiConsumer<ServletContextHandler, String>> BEARER_MODES = Map.of(
            "/oidc-filter", AppJetty::addLegacyOIDCViaFilter,
            "/oidc-authenticator", AppJetty::addLegacyOIDCViaAuthenticator,
            "/jwt-filter", AppJetty::addJWTAuthorizationViaFilter,
            "/jwt-authenticator", AppJetty::addJWTAuthorizationViaAuthenticator);
    private static final MockOAuth2Server provider = new MockOAuth2Server();
    private static Server server;
    private static String base;

    private static ServletContextHandler context(String path, BiConsumer<ServletContextHandler, String> security) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(path);
        context.addServlet(new ServletHolder(text("OK")), "/*");
        security.accept(context, "/*");
        return context;
    }

    @BeforeAll
    static void start() throws Exception {
        provider.start();
        AppConfig.addContextParamProperty("validation.endpoint", provider.url("default/introspect").toString());
        AppConfig.addContextParamProperty("security.oauth2.resource.jwk.key-set-uri", provider.jwksUrl("default").toString());
        AppConfig.addContextParamProperty("oidc.auth.provider.realm.url", provider.issuerUrl("default").toString());
        AppConfig.addContextParamProperty("oidc.auth.client.id", "client");
        AppConfig.addContextParamProperty("oidc.auth.client.secret", "secret");
        // Port 0 means a free port is picked when the server binds, which is why base is built
        // from startedPort rather than a fixed number.
        AppConfig.addContextParamProperty("server.port", "0");
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        BEARER_MODES.forEach((path, security) -> contexts.addHandler(context(path, security)));
        contexts.addHandler(context("/openid", AppJetty::addOIDAuthorizationCodeFlow));
        server = AppJetty.createServer();
        server.setHandler(contexts);
        base = "http://localhost:" + startedPort(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        provider.shutdown();
    }

    /**
     * Expiry is in seconds from now, so -600 gives a token that expired ten minutes ago while its
     * signature stays valid.
     */
    private static String token(long expiry) {
        SignedJWT jwt = provider.issueToken("default", "client",
                new DefaultOAuth2TokenCallback("default", "alice", "JWT", List.of("api"), Map.of(), expiry));
        return jwt.serialize();
    }

    @Test
    void bearerModesLetInOnlyAGoodToken() throws Exception {
        String good = token(3600);
        // Swaps the last four signature characters for AAAA, or BBBB if they already are AAAA, so
        // the signature always changes while header and payload still parse.
        String tampered = good.substring(0, good.length() - 4) + (good.endsWith("AAAA") ? "BBBB" : "AAAA");
        String expired = token(-600);
        for (String path : BEARER_MODES.keySet()) {
            assertEquals(200, get(base + path + "/page", "Authorization", "Bearer " + good).statusCode(), path);
            assertEquals(401, get(base + path + "/page").statusCode(), path);
            assertEquals(401, get(base + path + "/page", "Authorization", "Bearer " + tampered).statusCode(), path);
            assertEquals(401, get(base + path + "/page", "Authorization", "Bearer " + expired).statusCode(), path);
        }
    }

    /**
     * A fresh CookieManager per call keeps one login's session from leaking into the next; with
     * redirects followed, the status returned is that of the final page.
     */
    private static int login(Map<String, Object> claims) throws Exception {
        provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice", "JWT", List.of("client"), claims, 3600));
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.ALWAYS).build();
        return get(browser, base + "/openid/page").statusCode();
    }

    @Test
    void openIdLoginNeedsTheRealmRole() throws Exception {
        assertEquals(200, login(Map.of("realm_access", Map.of("roles", List.of("TalendRealmRole")))));
        // A valid login without the required role is refused with 403, not 401, since the user is
        // authenticated but not authorized.
        assertEquals(403, login(Map.of("realm_access", Map.of("roles", List.of("other")))));
    }
}
