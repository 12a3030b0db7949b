/*
 * Wraps the OpenID login: once the parent accepts the credentials, it rebuilds the user identity
 * with roles read from the ID token claims, keeping the same subject and principal.
 */
package app.utils.security.server;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.security.openid.OpenIdLoginService;
import org.eclipse.jetty.security.openid.OpenIdUserPrincipal;
import org.eclipse.jetty.server.UserIdentity;

/** Gives the OpenID user the realm roles of the ID token's {@code realm_access.roles} claim. */
public class OpenIdLoginWithRoleExtractionService extends OpenIdLoginService {

    public OpenIdLoginWithRoleExtractionService(OpenIdConfiguration configuration) {
        super(configuration);
    }

    @Override
    public UserIdentity login(String identifier, Object credentials, ServletRequest req) {
        UserIdentity user = super.login(identifier, credentials, req);
        if (user == null) {
            return null;
        }
        Map<String, Object> claims = ((OpenIdUserPrincipal) user.getUserPrincipal()).getCredentials().getClaims();
        Object realmAccess = claims.get("realm_access");
        // Each missing or wrongly typed level yields no roles rather than an error. If
        // realm_access is absent or not a map, or roles is not an object array, the user gets an
        // empty role array. Claims realm_access {roles [admin, user]} give the roles admin and
        // user, with each entry turned to text by String.valueOf.
        Object roles = realmAccess instanceof Map ? ((Map<?, ?>) realmAccess).get("roles") : null;
        String[] roleNames = roles instanceof Object[] ? Arrays.stream((Object[]) roles).map(String::valueOf).toArray(String[]::new) : new String[0];
        return getIdentityService().newUserIdentity(user.getSubject(), user.getUserPrincipal(), roleNames);
    }
}
