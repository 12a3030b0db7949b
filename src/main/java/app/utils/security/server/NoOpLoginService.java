/*
 * A LoginService that never authenticates by credentials: login always yields null and validate
 * accepts any identity. Identities therefore have to come from an authenticator that builds them
 * itself, as the bearer-token authenticator does. The only state is the identity service, a
 * DefaultIdentityService that the security handler may replace.
 */
package app.utils.security.server;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/** The login service beside an authenticator that makes the user identity itself: it logs nobody in. */
public class NoOpLoginService implements LoginService {
    private IdentityService identityService = new DefaultIdentityService();

    @Override
    public String getName() {
        return "NoOp";
    }

    @Override
    public UserIdentity login(String username, Object credentials, ServletRequest request) {
        return null;
    }

    @Override
    public boolean validate(UserIdentity user) {
        // Returning true keeps an already established identity valid on later checks instead of
        // forcing a new login.
        return true;
    }

    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
    }

    @Override
    public void logout(UserIdentity user) {
    }
}
