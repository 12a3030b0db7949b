package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;

import io.prometheus.client.CollectorRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppJettyTest {
    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root; the store's password is passed in the ssl calls.
     */
    static final String KEY_STORE = "src/test/resources/keystore.p12";
    private static Server server;
    private static String base;

    @Path("/hello")
    public static class Hello {
        @GET
        @Path("/{name}")
        public String hello(@PathParam("name") String name) {
            return "Hello " + name;
        }
    }

    static HttpServlet text(String body) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(body);
            }
        };
    }

    /**
     * Headers come as alternating name and value pairs. With none, the headers call is skipped,
     * since HttpRequest.Builder.headers rejects an empty array.
     */
    static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Makes a new default client on each call; it has no trust for the test key store, so it
     * serves the plain HTTP calls.
     */
    static HttpResponse<String> get(String url, String... headers) throws Exception {
        return get(HttpClient.newHttpClient(), url, headers);
    }

    /**
     * With port 0 configured the OS chooses the port at start, so the real port can only be read
     * from the first connector after start.
     */
    static int startedPort(Server server) throws Exception {
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Binding port 0 yields an unused port, and the socket is closed on return so the test can
     * bind that port itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Context params outrank system properties and files and stay set for the rest of the run, so
     * each caller that turns SSL on restores it with ssl(false, ...).
     */
    private static void ssl(boolean on, String keyStore, String password) {
        AppConfig.addContextParamProperty("security.require-ssl", String.valueOf(on));
        AppConfig.addContextParamProperty("server.ssl.key-store", keyStore);
        AppConfig.addContextParamProperty("server.ssl.key-store-password", password);
        AppConfig.addContextParamProperty("server.ssl.key-store-type", "PKCS12");
        AppConfig.addContextParamProperty("server.ssl.key-store-alias", "app");
    }

    /**
     * Trusts only the entries of the test key store, the same store the HTTPS servers present, so
     * their certificate verifies without touching the JVM's default trust.
     */
    private static HttpClient trustingClient() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new File(KEY_STORE), "changeit".toCharArray()));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    @BeforeAll
    static void startService() throws Exception {
        // SSL starts off, and port 0 lets the OS pick a free port, which startedPort reads back.
        ssl(false, KEY_STORE, "changeit");
        AppConfig.addContextParamProperty("server.port", "0");
        // The generated user name and password land in the configuration, where
        // restResourcesNeedTheConfiguredUser reads them back.
        AppJetty.generateUserNameAndPassword();
        server = AppJetty.createServer();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        AppJetty.addCxfJaxRSServlet(context, Hello.class.getName());
        AppJetty.addHealthCheck(context, text("UP"));
        AppJetty.addCamelHealthCheck(context, text("READY"));
        AppJetty.addInfoEndpoint(context, text("INFO"));
        // Here the shutdown endpoint gets a plain text servlet, so a GET on it only answers BYE
        // and the shared server keeps running.
        AppJetty.addShutdownEndpoint(context, text("BYE"));
        AppJetty.addPrometheusServlet(context);
        AppJetty.addJolokiaServlet(context);
        AppJetty.addCrossOriginFilter(context);
        AppJetty.addBasicAuthentication(context, "/services/*");
        server.setHandler(context);
        base = "http://localhost:" + startedPort(server);
    }

    @Test
    void serverListensOnTheConfiguredPort() throws Exception {
        // Builds a second server without starting it and checks the connector's configured port,
        // not a bound one; the port setting stays for later servers.
        int port = freePort();
        AppConfig.addContextParamProperty("server.port", String.valueOf(port));
        assertEquals(port, ((ServerConnector) AppJetty.createServer().getConnectors()[0]).getPort());
    }

    @Test
    void restResourcesNeedTheConfiguredUser() throws Exception {
        String credentials = AppJetty.cfg().getString("security.user.name") + ":" + AppJetty.cfg().getString("security.user.password");
        String basic = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        String wrong = "Basic " + Base64.getEncoder().encodeToString("user:wrong".getBytes(StandardCharsets.UTF_8));

        // No header and a wrong password both get 401; only the configured pair reaches the JAX-RS
        // resource, which answers Hello plus the path segment.
        assertEquals(401, get(base + "/services/hello/x").statusCode());
        assertEquals(401, get(base + "/services/hello/x", "Authorization", wrong).statusCode());
        HttpResponse<String> hello = get(base + "/services/hello/x", "Authorization", basic);
        assertEquals(200, hello.statusCode());
        assertEquals("Hello x", hello.body());
    }

    @Test
    void managementEndpointsAnswerUnderTheBasePath() throws Exception {
        assertEquals("UP", get(base + "/actuator/health").body());
        assertEquals("READY", get(base + "/actuator/ready").body());
        assertEquals("INFO", get(base + "/actuator/info").body());
        assertEquals("BYE", get(base + "/actuator/shutdown").body());
        assertTrue(get(base + "/actuator/jolokia/version").body().contains("\"agent\""));
    }

    @Test
    void prometheusServesJvmJettyLog4jAndJmxMetrics() throws Exception {
        String metrics = get(base + "/actuator/prometheus").body();
        // Each family must start a line of the text output, hence the leading newline; the
        // prefixes stand for the JVM, Jetty, Log4j and JMX metrics in the test name.
        for (String prefix : new String[] { "jvm_", "jetty_", "log4j2_", "java_lang_" }) {
            assertTrue(metrics.contains("\n" + prefix), prefix);
        }
    }

    @Test
    void crossOriginRequestsAreAllowed() throws Exception {
        // Given an Origin header, the test expects the same origin echoed back and no
        // Allow-Credentials header at all.
        HttpResponse<String> response = get(base + "/actuator/health", "Origin", "http://example.com");
        assertEquals("http://example.com", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(response.headers().firstValue("Access-Control-Allow-Credentials").isEmpty());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void metricBindersCloseWithTheContext() throws Exception {
        // The label name and value select the error-level series of log4j2_events_total.
        String[] label = { "level" };
        String[] error = { "error" };
        LoggerFactory.getLogger(getClass()).error("counted while the context runs");
        // The error just logged makes sure the series exists, so before is not null.
        Double before = CollectorRegistry.defaultRegistry.getSampleValue("log4j2_events_total", label, error);
        assertNotNull(before);
        // Stopping the shared server destroys its context and so closes the Log4j2 binder; the
        // second error must leave the count unchanged, which is why this test runs last.
        server.stop();
        LoggerFactory.getLogger(getClass()).error("not counted once the context stopped");
        assertEquals(before, CollectorRegistry.defaultRegistry.getSampleValue("log4j2_events_total", label, error));
    }

    @Test
    void httpsUsesTheConfiguredKeyStore() throws Exception {
        try {
            // Port 0 again, because serverListensOnTheConfiguredPort may have left a fixed port in
            // the configuration.
            ssl(true, KEY_STORE, "changeit");
            AppConfig.addContextParamProperty("server.port", "0");
            Server https = AppJetty.createServer();
            AppJetty.addSSLSupport(https);
            ServletContextHandler context = new ServletContextHandler();
            AppJetty.addHealthCheck(context, text("UP"));
            https.setHandler(context);
            int port = startedPort(https);
            try {
                // The stop sits in finally so that a failed assertion does not leave the HTTPS
                // server bound.
                assertEquals("UP", get(trustingClient(), "https://localhost:" + port + "/actuator/health").body());
            } finally {
                https.stop();
            }
            // A missing store file and a wrong password must each make addSSLSupport throw some
            // RuntimeException before any server starts.
            ssl(true, "missing.p12", "changeit");
            assertThrows(RuntimeException.class, () -> AppJetty.addSSLSupport(AppJetty.createServer()));
            ssl(true, KEY_STORE, "wrong");
            assertThrows(RuntimeException.class, () -> AppJetty.addSSLSupport(AppJetty.createServer()));
        } finally {
            // SSL goes back off whatever happens, since the settings are process-wide.
            ssl(false, KEY_STORE, "changeit");
        }
    }

    @Test
    void cxfEngineServesAnEndpointOverTls() throws Exception {
        // The same free port goes into the configuration and into the endpoint address below.
        int port = freePort();
        AppConfig.addContextParamProperty("server.port", String.valueOf(port));
        AppConfig.addContextParamProperty("server.protocol", "https");
        AppConfig.addContextParamProperty("server.host", "0.0.0.0");
        ssl(true, KEY_STORE, "changeit");
        Bus bus = BusFactory.newInstance().createBus();
        try {
            // The test expects createServer(bus) to use the configured host; the endpoint created
            // on that bus must then answer over HTTPS, verified against the test key store.
            assertEquals("0.0.0.0", AppJetty.createServer(bus).getHost());
            JAXRSServerFactoryBean endpoint = new JAXRSServerFactoryBean();
            endpoint.setBus(bus);
            endpoint.setResourceClasses(Hello.class);
            endpoint.setAddress("https://localhost:" + port + "/");
            endpoint.create();
            assertEquals("Hello tls", get(trustingClient(), "https://localhost:" + port + "/hello/tls").body());
        } finally {
            // Shutting the bus down releases the endpoint and its port, and protocol and host
            // return to http and localhost for the tests that follow.
            bus.shutdown(true);
            AppConfig.addContextParamProperty("server.protocol", "http");
            AppConfig.addContextParamProperty("server.host", "localhost");
            ssl(false, KEY_STORE, "changeit");
        }
    }

    @Test
    void cxfBusAppearsOnThePlatformMBeanServer() throws Exception {
        Bus bus = BusFactory.newInstance().createBus();
        try {
            AppJetty.addJmxManagement(bus);
            // The pattern names this bus's id, so finding exactly one match shows that this bus
            // was registered.
            ObjectName busNames = new ObjectName("org.apache.cxf:bus.id=" + bus.getId() + ",type=Bus,*");
            assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(busNames, null).size());
        } finally {
            bus.shutdown(true);
        }
    }

    @Test
    void camelSslParametersMakeAnSslContextOnlyWhenSslIsRequired() throws Exception {
        try (DefaultCamelContext camel = new DefaultCamelContext()) {
            // Relies on the earlier tests having turned SSL back off: with SSL off, no parameters
            // are built.
            assertNull(AppJetty.buildSSLContext());
            // The store is given here by bare name rather than by the file path used elsewhere.
            // With a wrong password buildSSLContext still succeeds, and the IOException comes only
            // from createSSLContext.
            ssl(true, "keystore.p12", "changeit");
            SSLContextParameters parameters = AppJetty.buildSSLContext();
            assertNotNull(parameters.createSSLContext(camel).createSSLEngine());
            ssl(true, "keystore.p12", "wrong");
            assertThrows(IOException.class, () -> AppJetty.buildSSLContext().createSSLContext(camel));
        } finally {
            ssl(false, KEY_STORE, "changeit");
        }
    }
}
