package app.utils.security.server;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * Reads {@code Authorization: Bearer <token>}: a good token makes a user of its subject, in the role {@code user};
 * a missing or bad one gets 401 with {@code WWW-Authenticate: Bearer}. Subclasses say what a good token is.
 */
public abstract class BearerTokenAuthenticator extends LoginAuthenticator {

    /** @return the subject of a good token, else null */
    protected abstract String validateToken(String token) throws Exception;

    @Override
    public String getAuthMethod() {
        // Passed to UserAuthentication as the method name of every user this authenticator
        // accepts.
        return "BEARER";
    }

    @Override
    public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
        // Requests that do not require authentication are deferred: no header is read and no 401
        // is sent.
        if (!mandatory) {
            return new DeferredAuthentication(this);
        }
        String header = ((HttpServletRequest) req).getHeader(HttpHeader.AUTHORIZATION.asString());
        try {
            // "Bearer " is 7 characters, so substring(7) is the token. The match is case-sensitive
            // with one space, so "bearer x" gets a 401.
            String subject = header != null && header.startsWith("Bearer ") ? validateToken(header.substring(7)) : null;
            if (subject != null) {
                Principal principal = () -> subject;
                // The identity is made here, with an empty Subject and only the role "user"; no
                // LoginService is asked.
                return new UserAuthentication(getAuthMethod(), new DefaultUserIdentity(new Subject(), principal, new String[] { "user" }));
            }
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), "Bearer");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            // SEND_CONTINUE tells Jetty the 401 is already sent and the request must not go on.
            return Authentication.SEND_CONTINUE;
        } catch (Exception e) {
            // Failures inside validateToken, such as an unreachable endpoint, surface as
            // ServerAuthException, not as a 401.
            throw new ServerAuthException(e);
        }
    }

    @Override
    public boolean secureResponse(ServletRequest req, ServletResponse res, boolean mandatory, Authentication.User validatedUser) {
        // Adds nothing to responses.
        return true;
    }
}
