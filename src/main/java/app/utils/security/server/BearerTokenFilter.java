/*
 * Turns a BearerTokenAuthenticator into a servlet filter. Each request is validated as mandatory
 * and reaches the rest of the chain only when a user comes back.
 */
package app.utils.security.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.server.Authentication;

/** Lets a request through only when its authenticator finds a good bearer token. */
public class BearerTokenFilter implements Filter {
    private final BearerTokenAuthenticator authenticator;

    protected BearerTokenFilter(BearerTokenAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        try {
            // With mandatory set the authenticator never defers. On a missing or bad token it has
            // already sent 401 and returns SEND_CONTINUE, which is not a User, so the chain stops
            // and that error is the response.
            if (authenticator.validateRequest(req, res, true) instanceof Authentication.User) {
                chain.doFilter(req, res);
            }
        } catch (ServerAuthException e) {
            // Failures inside token validation surface as a ServletException wrapping the
            // ServerAuthException.
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
    }
}
