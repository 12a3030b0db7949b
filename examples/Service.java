import app.utils.server.AppJetty;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** An example service: what a service's own main does with AppJetty. */
public class Service {

    @Path("/hello")
    public static class Hello {
        @GET
        @Path("/{name}")
        public String hello(@PathParam("name") String name) {
            return "Hello " + name;
        }
    }

    /**
     * Builds a servlet that answers every GET with the given fixed body; it serves the health,
     * readiness and info responses below.
     */
    static HttpServlet text(String body) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(body);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        AppJetty.parseCmdLineAndPrintBanner(args);
        AppJetty.generateUserNameAndPassword();
        Server server = AppJetty.createServer();
        AppJetty.addSSLSupport(server);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        AppJetty.addCxfJaxRSServlet(context, Hello.class.getName());
        AppJetty.addHealthCheck(context, text("UP"));
        AppJetty.addCamelHealthCheck(context, text("READY"));
        AppJetty.addInfoEndpoint(context, text("{\"name\":\"example\"}"));
        // Stopping runs on a separate thread rather than inside the request, so doPost returns
        // while the server shuts down; when stop completes, join below returns and main ends.
        AppJetty.addShutdownEndpoint(context, new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
                new Thread(() -> {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        });
        AppJetty.addPrometheusServlet(context);
        AppJetty.addJolokiaServlet(context);
        AppJetty.addCrossOriginFilter(context);
        switch (AppJetty.cfg().getString("example.security", "basic")) {
            case "oidc-filter": AppJetty.addLegacyOIDCViaFilter(context, "/services/*"); break;
            case "oidc-authenticator": AppJetty.addLegacyOIDCViaAuthenticator(context, "/services/*"); break;
            case "jwt-filter": AppJetty.addJWTAuthorizationViaFilter(context, "/services/*"); break;
            case "jwt-authenticator": AppJetty.addJWTAuthorizationViaAuthenticator(context, "/services/*"); break;
            case "openid": AppJetty.addOIDAuthorizationCodeFlow(context, "/services/*"); break;
            default: AppJetty.addBasicAuthentication(context, "/services/*");
        }

        server.setHandler(context);
        server.start();
        server.join();
    }
}
