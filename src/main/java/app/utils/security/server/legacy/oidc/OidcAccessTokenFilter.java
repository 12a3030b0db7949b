package app.utils.security.server.legacy.oidc;

import app.utils.security.server.BearerTokenFilter;

/** Lets a request through only with a bearer token that the validation endpoint reports active. */
public class OidcAccessTokenFilter extends BearerTokenFilter {

    public OidcAccessTokenFilter(String validationEndpoint) {
        // Each filter owns its own authenticator for this endpoint.
        super(new OidcAccessTokenAuthenticator(validationEndpoint));
    }
}
