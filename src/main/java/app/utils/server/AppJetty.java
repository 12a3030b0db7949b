/*
 * Builds and wires the embedded HTTP layer: a plain Jetty server or a CXF-managed Jetty engine,
 * servlet mappings for JAX-RS services and management endpoints, one of several security setups,
 * and TLS in three forms (CXF parameters, a Jetty HTTPS connector, Camel SSL context parameters).
 * Every setting is read through cfg() from the shared AppConfig at call time, so values written as
 * system properties only count after AppConfig.reload(). Command-line parsing and credential
 * generation write such properties and then reload, so they belong before the calls that read
 * those settings. The security methods each install a handler or filter on the same
 * ServletContextHandler; for the handler-based ones, the last call wins.
 */
package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.security.server.NoOpLoginService;
import app.utils.security.server.OpenIdLoginWithRoleExtractionService;
import app.utils.security.server.legacy.oidc.OidcAccessTokenAuthenticator;
import app.utils.security.server.legacy.oidc.OidcAccessTokenFilter;
import app.utils.security.server.oauth.JwtAccessTokenAuthenticator;
import app.utils.security.server.oauth.JwtAccessTokenFilter;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;
import io.prometheus.jmx.BuildInfoCollector;
import io.prometheus.jmx.JmxCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.management.jmx.InstrumentationManagerImpl;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppJetty {
    /**
     * Shared by the Prometheus setup, OpenID setup, credential generation and banner printing to
     * report failures and generated values.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AppJetty.class);

    /**
     * Looks up the configuration anew on each call rather than caching it, so callers see whatever
     * the most recent AppConfig.reload() produced.
     */
    public static CompositeConfiguration cfg() {
        return AppConfig.getInstance().getConfigs();
    }

    /**
     * Falls back to port 8065 when server.port is absent; this server starts with only a plain
     * HTTP connector, which addSSLSupport can later replace.
     */
    public static Server createServer() {
        int webPort = cfg().getInt("server.port", 8065);
        // Create a basic jetty server for Non-CXF HTTP on given port.
        return new Server(webPort);
    }

    public static void addCxfJaxRSServlet(ServletContextHandler servletContext, String applicationClassName) {
        ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
        cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
        cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
        servletContext.addServlet(cxfServletHolder, "/services/*");
    }

    /**
     * Builds the Jetty engine through CXF's engine factory found on the bus, rather than a
     * standalone Jetty server. Unlike the no-argument overload, the server.host and server.port
     * lookups here have no defaults.
     */
    public static JettyHTTPServerEngine createServer(Bus cxfBus) throws GeneralSecurityException, IOException {
        JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

        // Null when security.require-ssl is false or unset, in which case the engine is created
        // without TLS parameters.
        TLSServerParameters params = getTLSConfig();
        if (params != null) {
            // TLS parameters must be bound to the host and port before the engine for that pair is
            // created, so the engine picks them up on creation.
            serverEngineFactory.setTLSServerParametersForPort(cfg().getString("server.host"), cfg().getInt("server.port"), params);
        }
        return serverEngineFactory.createJettyHTTPServerEngine(cfg().getString("server.host"), cfg().getInt("server.port"),
                cfg().getString("server.protocol"));
    }

    /**
     * Decides the prefix for every management endpoint below. A context path of "/" has length 1,
     * so the root context gets the configured server.management.base-path as prefix; any longer
     * context path, such as "/api", already namespaces the endpoints and gets an empty prefix,
     * giving "/api/health" rather than a doubled prefix.
     */
    private static String getMgmtContextPath(ServletContextHandler servletContext) {
        return servletContext.getContextPath().length() > 1 ? "" : cfg().getString("server.management.base-path");
    }

    public static void addJolokiaServlet(ServletContextHandler servletContext) {
        ServletHolder servletHolder = new ServletHolder("jolokia", AgentServlet.class);
        servletContext.addServlet(servletHolder, String.format("%s/jolokia/*", getMgmtContextPath(servletContext)));
    }

    /**
     * Registers a Prometheus scrape endpoint backed by Micrometer meters and a JMX collector, all
     * sharing the process-wide default CollectorRegistry.
     */
    public static void addPrometheusServlet(ServletContextHandler servletContext) {

        CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;

        // Passing the default CollectorRegistry makes Micrometer meters and the collectors
        // registered directly below land in one registry, so a single scrape returns both.
        PrometheusMeterRegistry meterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);
        new UptimeMetrics().bindTo(meterRegistry);
        new ProcessorMetrics().bindTo(meterRegistry);
        new FileDescriptorMetrics().bindTo(meterRegistry);
        // Disk-space gauges are taken for the working directory the process was started in.
        new DiskSpaceMetrics(new File(".")).bindTo(meterRegistry);

        new JvmMemoryMetrics().bindTo(meterRegistry);
        new JvmThreadMetrics().bindTo(meterRegistry);
        new ClassLoaderMetrics().bindTo(meterRegistry);
        // --- special usage
        JvmGcMetrics jvmGcMetrics = new JvmGcMetrics();
        // The GC, heap-pressure and Log4j2 binders are kept in locals because, unlike the other
        // binders, they are handed to the resource manager listener registered further down.
        jvmGcMetrics.bindTo(meterRegistry);
        JvmHeapPressureMetrics jvmHeapPressureMetrics = new JvmHeapPressureMetrics();
        jvmHeapPressureMetrics.bindTo(meterRegistry);
        Log4j2Metrics log4j2Metrics = new Log4j2Metrics();
        log4j2Metrics.bindTo(meterRegistry);
        new JettyConnectionMetrics(meterRegistry);
        new JettySslHandshakeMetrics(meterRegistry);
         // -- set up Prometheus JMX Collector
        new BuildInfoCollector().register(collectorRegistry);
        // Looked up on the classpath, not the file system, so the YAML must be packaged with the
        // application.
        String sourceFileLocation = "config/jmx-prometheus.yaml";
        // try-with-resources closes the stream once the collector has been built from it.
        try (InputStream resourceAsStream = AppJetty.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
            if (null != resourceAsStream) {
                new JmxCollector(resourceAsStream).register(collectorRegistry);
            } else {
                // A missing file only logs an error; the Prometheus servlet is still registered
                // and serves the Micrometer and build-info metrics without JMX ones.
                LOG.error("Failed to load file {}, Prometheus JMX metrics collector will not be registered", sourceFileLocation);
            }
        } catch (Exception e) {
            // Any failure while parsing the YAML or registering the collector is logged and
            // swallowed, so metrics setup never aborts server startup.
            LOG.error("Failed to initialize Prometheus JMX metrics collector", e);
        }

        // -- Add Listener for when the resource is removed
        ServletResourceManager resourceManager = new ServletResourceManager(jvmGcMetrics, jvmHeapPressureMetrics, log4j2Metrics);
        // Registers the listener on the context, which holds the three binders kept in locals
        // above.
        servletContext.addEventListener(resourceManager);


        // Serves the registry of the Micrometer Prometheus meter registry, which is the same
        // default CollectorRegistry passed in above.
        ServletHolder prometheusHolder = new ServletHolder("prometheus", new MetricsServlet(meterRegistry.getPrometheusRegistry()));
        servletContext.addServlet(prometheusHolder,  String.format("%s/prometheus", getMgmtContextPath(servletContext)));
    }

    /**
     * Maps a caller-supplied liveness servlet to "<prefix>/health"; the servlet's behaviour is
     * entirely the caller's.
     */
    public static void addHealthCheck(ServletContextHandler servletContext, HttpServlet servlet) {
        ServletHolder liveServletHolder = new ServletHolder(servlet);
        servletContext.addServlet(liveServletHolder, String.format("%s/health", getMgmtContextPath(servletContext)));
    }

    /**
     * Same pattern as addHealthCheck but mapped to "<prefix>/ready", for a readiness check
     * supplied by the caller.
     */
    public static void addCamelHealthCheck(ServletContextHandler servletContext, HttpServlet servlet) {
        ServletHolder readyServletHolder = new ServletHolder(servlet);
        servletContext.addServlet(readyServletHolder, String.format("%s/ready", getMgmtContextPath(servletContext)));
    }

    /**
     * Maps a caller-supplied servlet to "<prefix>/info".
     */
    public static void addInfoEndpoint(ServletContextHandler servletContext, HttpServlet servlet) {
        ServletHolder servletHolder = new ServletHolder(servlet);
        servletContext.addServlet(servletHolder, String.format("%s/info", getMgmtContextPath(servletContext)));
    }

    /**
     * Maps a caller-supplied servlet to "<prefix>/shutdown"; access to it depends on whatever
     * security setup the caller also installs on this context.
     */
    public static void addShutdownEndpoint(ServletContextHandler servletContext, HttpServlet servlet) {
        ServletHolder shutdownHolder = new ServletHolder(servlet);
        servletContext.addServlet(shutdownHolder, String.format("%s/shutdown", getMgmtContextPath(servletContext)));
    }

    /**
     * Enables CXF instrumentation on the bus so its endpoints are exposed as MBeans.
     */
    public static void addJmxManagement(Bus cxfBus) {
        InstrumentationManagerImpl im = new InstrumentationManagerImpl(cxfBus);
        // Uses the JVM's platform MBean server, the same one the Jolokia servlet and the
        // Prometheus JMX collector read from.
        im.setUsePlatformMBeanServer(true);
        im.getMBeanServer();
        im.setBus(cxfBus);
        im.setEnabled(true);
        // init() must come after the bus, platform-server and enabled settings, since it acts on
        // them.
        im.init();

        // Creates a CXF counter repository attached to the same bus.
        CounterRepository cxfCounter = new CounterRepository();
        cxfCounter.setBus(cxfBus);
    }

    /**
     * Adds Jetty's CrossOriginFilter to every path, relying on the filter's own defaults for
     * allowed origins, methods and headers.
     */
    public static void addCrossOriginFilter(ServletContextHandler servletContext) {
        FilterHolder holder = new FilterHolder(CrossOriginFilter.class);

        holder.setName("cross-origin");
        // With credentials disallowed, cross-origin responses do not permit the browser to send
        // cookies or auth headers.
        holder.setInitParameter(CrossOriginFilter.ALLOW_CREDENTIALS_PARAM, "false");
        // Allow requests from all domains.
        servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Protects constraintPath with HTTP Basic authentication against a single user taken from
     * security.user.name and security.user.password. Calling generateUserNameAndPassword first
     * keeps those values from being empty.
     */
    public static void addBasicAuthentication(ServletContextHandler servletContext, String constraintPath) {

        //Constraint that all requests must be from user in the role user
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        // Authenticated requests must also hold the role "user", which is the only role given to
        // the configured user below.
        Constraint constraint = new Constraint();
        constraint.setName("BASIC");
        constraint.setRoles(new String[] { "user" });
        constraint.setAuthenticate( true );

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec( constraintPath );
        mapping.setConstraint( constraint );

        // One mapping only, so paths outside constraintPath pass through without authentication.
        security.setConstraintMappings(Collections.singletonList(mapping));

        BasicAuthenticator authenticator = new BasicAuthenticator();
        // Hook everything together

        servletContext.setSecurityHandler(security);
        // The same realm name is set on the security handler and on the login service so the two
        // agree.
        String realmName = "TalendRealm";
        security.setRealmName(realmName);
        security.setAuthenticator(authenticator);

        // The user store holds exactly one entry built from the current configuration; later
        // changes to those settings are not seen unless this method runs again.
        UserStore userStore = new UserStore();
        userStore.addUser(cfg().getString("security.user.name"),
                new Password(cfg().getString("security.user.password")),
                new String[] { "user" } );
        HashLoginService loginService = new HashLoginService();
        loginService.setName(realmName);
        loginService.setUserStore(userStore);
        // Attaching the login service completes the chain: Basic authenticator reads credentials,
        // the hash login service checks them against the store.
        security.setLoginService(loginService);
    }

    /**
     * Validates OIDC access tokens in a servlet filter rather than a security handler; the filter
     * receives the validation.endpoint URL and runs only on direct REQUEST dispatches to
     * constraintPath.
     */
    public static void addLegacyOIDCViaFilter(ServletContextHandler servletContext, String constraintPath) {
        OidcAccessTokenFilter filter = new OidcAccessTokenFilter(cfg().getString( "validation.endpoint"));
        FilterHolder filterHolder = new FilterHolder(filter);
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Handler-based alternative to the filter variant above: the constraint requires
     * authentication and role "user" on constraintPath, and the authenticator checks tokens
     * against validation.endpoint.
     */
    public static void addLegacyOIDCViaAuthenticator(ServletContextHandler servletContext, String constraintPath) {
        //Constraint that all requests must be from user in the role user
        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        Constraint constraint = new Constraint();
        constraint.setName("OAUTH");
        constraint.setRoles(new String[]{"user"});
        constraint.setAuthenticate(true);

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(constraintPath);
        mapping.setConstraint(constraint);

        securityHandler.setConstraintMappings(Collections.singletonList(mapping));

        OidcAccessTokenAuthenticator authenticator = new OidcAccessTokenAuthenticator(cfg().getString("validation.endpoint"));
        // Hook everything together
        securityHandler.setAuthenticator(authenticator);
        // A no-op login service pairs with the token authenticator, which does the actual token
        // check.
        NoOpLoginService loginService = new NoOpLoginService();
        securityHandler.setLoginService(loginService);

        // Replaces any security handler installed earlier on this context, so only one
        // handler-based scheme can be active.
        servletContext.setSecurityHandler(securityHandler);
    }

    /**
     * Filter-based JWT check on constraintPath; unlike the OIDC filter, it takes no configuration
     * argument here.
     */
    public static void addJWTAuthorizationViaFilter(ServletContextHandler servletContext, String constraintPath) {
        JwtAccessTokenFilter filter = new JwtAccessTokenFilter();
        FilterHolder filterHolder = new FilterHolder(filter);
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Handler-based JWT variant with the same constraint shape as the OIDC authenticator variant:
     * authentication required and role "user" on constraintPath.
     */
    public static void addJWTAuthorizationViaAuthenticator(ServletContextHandler servletContext, String constraintPath) {
        //Constraint that all requests must be from user in the role user
        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        Constraint constraint = new Constraint();
        constraint.setName("OAUTH");
        constraint.setRoles(new String[]{"user"});
        constraint.setAuthenticate(true);

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec(constraintPath);
        mapping.setConstraint(constraint);

        securityHandler.setConstraintMappings(Collections.singletonList(mapping));

        // Constructed without arguments; the JWT checks themselves are in the authenticator class.
        JwtAccessTokenAuthenticator authenticator = new JwtAccessTokenAuthenticator();
        securityHandler.setAuthenticator(authenticator);
        NoOpLoginService loginService = new NoOpLoginService();
        securityHandler.setLoginService(loginService);

        // As with the other handler-based methods, this overwrites any security handler set
        // earlier on the context.
        servletContext.setSecurityHandler(securityHandler);
    }

    /**
     * Sets up the OpenID Connect authorization-code flow with browser sessions: Jetty's
     * OpenIdAuthenticator handles the redirects and callbacks, and the role-extraction login
     * service decides which roles the logged-in user gets.
     */
    public static void addOIDAuthorizationCodeFlow(ServletContextHandler servletContext, String constraintPath){

        //Constraint that all requests must be from user in the role user
        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        String realmName = "TalendRealm";
        securityHandler.setRealmName(realmName);
        Constraint constraint = new Constraint();
        constraint.setName("OPENID");
        // The role required here differs from the "user" role of the other schemes, so access
        // depends on the role-extraction login service granting exactly this role.
        constraint.setRoles(new String[] { "TalendRealmRole" });
        constraint.setAuthenticate( true );

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec( constraintPath );
        mapping.setConstraint( constraint );

        securityHandler.setConstraintMappings(Collections.singletonList(mapping));
        // Provider URL, client id and client secret all come from configuration.
        OpenIdConfiguration openIdConfig = new OpenIdConfiguration(cfg().getString("oidc.auth.provider.realm.url"),
                cfg().getString("oidc.auth.client.id"),
                cfg().getString("oidc.auth.client.secret"));
        LOG.info(String.format("Will authenticate with OpenId Provider using %s method", openIdConfig.getAuthMethod()));

        // The login service is built from the same OpenID configuration the authenticator uses
        // once it is installed on the handler.
        OpenIdLoginWithRoleExtractionService openIdLoginService = new OpenIdLoginWithRoleExtractionService(openIdConfig);

        securityHandler.setLoginService(openIdLoginService);
        OpenIdAuthenticator authenticator = new OpenIdAuthenticator();
        securityHandler.setAuthenticator(authenticator);

        // The security handler is installed before the session handler; the OpenID flow needs
        // both.
        servletContext.setSecurityHandler(securityHandler);

        // Ensure there is a session available with which to store the openid auth result.
        SessionHandler sessionHandler = new SessionHandler();
        // Sessions are held only in the cache; with a NullSessionDataStore nothing is persisted,
        // so sessions and login state are lost on restart and not shared between instances.
        DefaultSessionCache sessionCache = new DefaultSessionCache(sessionHandler);
        NullSessionDataStore nullDataStore = new NullSessionDataStore();
        sessionCache.setSessionDataStore(nullDataStore);
        sessionHandler.setSessionCache(sessionCache);

        // Without a session handler the OpenID authenticator would have nowhere to keep the
        // authentication result between the redirect and the callback.
        servletContext.setSessionHandler(sessionHandler);
    }

    /**
     * Builds CXF TLS parameters from the server.ssl.* settings, or returns null when
     * security.require-ssl is false or unset; createServer(Bus) uses the null to skip TLS.
     */
    private static TLSServerParametersConfig getTLSConfig() throws IOException, GeneralSecurityException {
        if (cfg().getBoolean("security.require-ssl", false)) {
            TLSServerParametersType tlsServerParameters = new TLSServerParametersType();

            // Selects which key entry of the keystore serves as the server certificate.
            tlsServerParameters.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

            ClientAuthentication cau = new ClientAuthentication();
            // Neither required nor wanted, so the server never asks clients for a certificate.
            cau.setRequired(false);
            cau.setWant(false);
            tlsServerParameters.setClientAuthentication(cau);


            KeyManagersType kmt = new KeyManagersType();
            KeyStoreType kst = new KeyStoreType();
            // The keystore path is made absolute against the working directory, so a relative path
            // like "conf/ks.p12" resolves from where the process was started.
            kst.setFile(Paths.get(cfg().getString("server.ssl.key-store")).toAbsolutePath().toString());
            kst.setPassword(cfg().getString("server.ssl.key-store-password"));
            kst.setType(cfg().getString("server.ssl.key-store-type"));
            kmt.setKeyStore(kst);
            // The key password reuses the store password, so the key entry must be protected by
            // the same password as the keystore.
            kmt.setKeyPassword(cfg().getString("server.ssl.key-store-password"));

            tlsServerParameters.setKeyManagers(kmt);
            return new TLSServerParametersConfig(tlsServerParameters);
        }
        // Null signals "no TLS" to the caller rather than an empty parameter set.
        return null;
    }

    /**
     * Switches a plain Jetty Server to HTTPS only, when security.require-ssl is true; otherwise
     * the server is left untouched.
     */
    public static void addSSLSupport(Server server) {
        // Defaults to false, so a configuration without this key keeps plain HTTP.
        if (cfg().getBoolean("security.require-ssl", false)) {
            // HTTP Configuration
            HttpConfiguration https_config = new HttpConfiguration();
            // Tells Jetty requests are secure on server.port, so confidential redirects and
            // isSecure() report HTTPS correctly; the customizer adds TLS details to each request.
            https_config.setSecureScheme("https");
            https_config.setSecurePort(cfg().getInt("server.port"));
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            https_config.addCustomizer(src);

            // Unlike getTLSConfig, the path is not made absolute before the existence check, but
            // File.exists resolves relative paths against the working directory in the same way.
            File keystoreFile = Paths.get(cfg().getString("server.ssl.key-store")).toFile();
            // Fails startup with a RuntimeException when the keystore file is missing, instead of
            // starting without TLS.
            if (!keystoreFile.exists()) {
                throw new RuntimeException("Could not setup keystore {} file not found" + keystoreFile.getAbsolutePath());
            }
            // Configured from the same server.ssl.* keys as getTLSConfig, including the
            // certificate alias.
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(cfg().getString("server.ssl.key-store-password"));
            sslContextFactory.setKeyStoreType(cfg().getString("server.ssl.key-store-type"));
            sslContextFactory.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

            try {
                // Starting the factory here loads the keystore immediately, so a wrong password,
                // type or alias surfaces at setup wrapped in a RuntimeException rather than on the
                // first connection.
                sslContextFactory.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The connector chain is TLS first, then HTTP/1.1 over the decrypted stream.
            ServerConnector https = new ServerConnector(
                    server,
                    new ConnectionFactory[]{
                            new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                            new HttpConnectionFactory(https_config)});

            // Host and port are both read without defaults, so server.host and server.port must be
            // set when TLS is on.
            https.setPort(cfg().getInt("server.port"));
            https.setHost(cfg().getString("server.host"));

            // Replaces every existing connector, so the plain HTTP connector from createServer()
            // is dropped and only HTTPS listens on the port.
            server.setConnectors(new Connector[]{ https });

        }
    }

    /**
     * Builds Camel SSL context parameters from the same server.ssl.* keys, or returns null when
     * security.require-ssl is false or unset.
     */
    public static SSLContextParameters buildSSLContext() {
        CompositeConfiguration cfg = AppConfig.getInstance().getConfigs();
        // Reads the configuration once into a local, where the other methods call cfg() per
        // setting.
        if (cfg.getBoolean("security.require-ssl", false)) {

            KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
            // The path is given as a Camel resource string, left for Camel to resolve rather than
            // made absolute here.
            keyStoreParameters.setResource(cfg.getString("server.ssl.key-store"));
            keyStoreParameters.setPassword(cfg.getString("server.ssl.key-store-password"));

            KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
            keyManagersParameters.setKeyStore(keyStoreParameters);
            keyManagersParameters.setKeyPassword(cfg.getString("server.ssl.key-store-password"));

            SSLContextParameters sslContextParameters = new SSLContextParameters();
            sslContextParameters.setKeyManagers(keyManagersParameters);
            sslContextParameters.setCertAlias(cfg.getString("server.ssl.key-store-alias"));
            return sslContextParameters;
        }
        return null;
    }

    /**
     * Fills in missing login credentials for Basic authentication. An empty or absent username
     * becomes "user" and an empty password becomes a random UUID string; both are written as
     * system properties, and the configuration is reloaded only if at least one was generated.
     */
    public static void generateUserNameAndPassword() {
        String currentUser = AppConfig.getInstance().getConfig("security.user.name");
        boolean doReload = false;
        // StringUtils.isEmpty treats null and "" alike, so an explicitly blank setting is replaced
        // too.
        if (StringUtils.isEmpty(currentUser)) {
            currentUser = "user";
            System.setProperty("security.user.name", currentUser);
            doReload = true;
            LOG.warn("username is not available, generating");
        }

        String currentPassword = AppConfig.getInstance().getConfig("security.user.password");
        // Checked independently of the username, so a configured username with no password keeps
        // the name and gets only a generated password.
        if (StringUtils.isEmpty(currentPassword)) {
            currentPassword = UUID.randomUUID().toString();
            System.setProperty("security.user.password", currentPassword);
            doReload = true;
            LOG.warn("password is not available, generating");
            // The generated password is printed to the log at WARN level, since there is no other
            // way to learn it.
            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%nThis generated password is for development use only. %nYour security configuration must be updated before running your application in production.%n", currentUser,currentPassword));
        }
        // Reloading is needed so that cfg() lookups, such as those in addBasicAuthentication, see
        // the new system properties.
        if (doReload) {
            AppConfig.reload();
        }
    }

    /**
     * Parses startup arguments into AppConfig locations and system properties, reloads the
     * configuration, then prints the banner.
     */
    public static void parseCmdLineAndPrintBanner(String [] args) {
        Options options = new Options();
        Option help = Option.builder("h").longOpt("help").desc("print this message").build();
        // Takes two values split on '=', so "--context_param db=prod" yields the values ["db",
        // "prod"], consumed in pairs further down.
        Option contextParam = Option.builder().longOpt("context_param").desc("To override a context parameter or a property --context_param  key=value").numberOfArgs(2).valueSeparator('=').build();
        Option context = Option.builder().longOpt("context").desc("To set the context name ").hasArg().build();
        Option stat = Option.builder().longOpt("stat_port").desc("To set statistic port number ").hasArg().build();
        Option pid = Option.builder().longOpt("pid").desc("To force pid of the job ").hasArg().build();
        // Multiple files may be given in one argument separated by commas, e.g. "a.yml,b.yml"
        // yields two locations.
        Option configLoc = Option.builder().longOpt("config_location").desc("To set the configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();
        // Legacy alias of config_additional_location; both are applied when given, each adding to
        // the file list.
        Option configAdditionalLocLegacy = Option.builder().longOpt("spring.config.additional-location").desc("Alias for config_additional_location. To set the additional configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();
        Option configAdditionalLoc = Option.builder().longOpt("config_additional_location").desc("To set the additional configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();
        Option banner = Option.builder().longOpt("banner").desc("To set the location of the banner file").hasArg().build();

        options.addOption(help).addOption(contextParam).addOption(context)
                .addOption(stat).addOption(pid).addOption(configLoc)
                .addOption(configAdditionalLocLegacy).addOption(configAdditionalLoc)
                .addOption(banner);
        // Any unknown option or missing argument makes parse throw a ParseException, handled in
        // the catch below.
        CommandLineParser parser = new DefaultParser();

        HelpFormatter helper = new HelpFormatter();
        try {
            // Any argument not matching an option is left in the CommandLine and not used.
            CommandLine cmd = parser.parse(options, args);
            // After printing usage, a RuntimeException with the message "Exit" is thrown so the
            // caller's startup is cut short.
            if (cmd.hasOption(help)) {
                helper.printHelp("Usage:", options);
                // Thrown inside the try but not a ParseException, so it propagates past the catch
                // below.
                throw new RuntimeException("Exit");
            }
            // config_location replaces the configured file locations, while both
            // additional-location options append to them.
            if (cmd.hasOption(configLoc)) {
                String[] configFiles = cmd.getOptionValues(configLoc);
                AppConfig.setConfigFileLocation(configFiles);
            }
            // Applied after config_location, so additional files add to the replaced list rather
            // than to the defaults.
            if (cmd.hasOption(configAdditionalLocLegacy)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addConfigFileLocation(configFiles);
            }
            if (cmd.hasOption(configAdditionalLoc)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                AppConfig.addConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(context)) {
                System.setProperty("context", cmd.getOptionValue(context));
            }
            if (cmd.hasOption(contextParam)) {
                String[] keyValues = cmd.getOptionValues(contextParam);
                // Walks the values two at a time: ["db", "prod", "env", "test"] adds db=prod then
                // env=test; a trailing unpaired value is skipped because i + 1 is not below the
                // length.
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    AppConfig.addContextParamProperty(keyValues[i], keyValues[i + 1]);
                }
            }
            if (cmd.hasOption(banner)) {
                System.setProperty("banner.location", cmd.getOptionValue(banner));
            }
            if (cmd.hasOption(pid)) {
                System.setProperty("pid", cmd.getOptionValue(pid));
            }
            if (cmd.hasOption(stat)) {
                System.setProperty("stat_port", cmd.getOptionValue(stat));
            }
            // A single reload after all locations and properties are set, so every override is
            // picked up at once.
            AppConfig.reload();
            // The banner is printed after the reload so a --banner location given on the command
            // line is honoured.
            printBanner();
        } catch (ParseException e) {
            // Prints usage before rethrowing so the user sees valid options alongside the failure.
            helper.printHelp("Usage:", options);
            throw new RuntimeException(e);
        }

    }

    /**
     * Prints the banner text to standard output from a file path or a "classpath:" resource; a
     * missing banner is silently skipped.
     */
    private static void printBanner() {
        // Defaults to a source-tree path, relative to the working directory.
        String bannerFile = AppConfig.getInstance().getConfigs().getString("banner.location", "src/main/resources/config/banner.txt");
        Path bannerPath = null;
        // "classpath:" is 10 characters, so "classpath:/config/banner.txt" becomes
        // "/config/banner.txt" below.
        if (bannerFile.startsWith("classpath:")) {
            try {
                // Class.getResource resolves a name without a leading '/' relative to this class's
                // package, so a leading slash is needed for a root-relative resource.
                URL bannerUrl = AppJetty.class.getResource(bannerFile.substring(10));
                if (bannerUrl == null) {
                    return;
                }
                URI uri = bannerUrl.toURI();
                // A resource inside a jar has a "jar:" URI, and Paths.get only accepts it after a
                // zip file system for that jar has been opened.
                if ("jar".equals(uri.getScheme())) {
                    // The returned file system is not kept; it only needs to exist for Paths.get
                    // to resolve the URI.
                    FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                // For a resource on the plain classpath this is an ordinary file URI and needs no
                // extra file system.
                bannerPath = Paths.get(uri);
            } catch (URISyntaxException | IOException e) {
                // Only the message is logged, and the banner is skipped rather than failing
                // startup.
                LOG.error("Error while reading banner file {}", e.getMessage());
                return;
            }
        }
        else {
            bannerPath = Paths.get(bannerFile);
        }

        // A missing file produces no output and no log entry.
        if (Files.exists(bannerPath)) {
            try {
                // The whole file is read as one string and printed as is.
                System.out.println(Files.readString(bannerPath));
            } catch (IOException e) {
                LOG.error("Error while reading banner file {}", e.getMessage());
            }
        }
    }
}
