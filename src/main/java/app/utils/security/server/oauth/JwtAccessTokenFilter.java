package app.utils.security.server.oauth;

import app.utils.security.server.BearerTokenFilter;

/** Lets a request through only with a bearer JWT that {@link JwtAccessTokenAuthenticator} finds good. */
public class JwtAccessTokenFilter extends BearerTokenFilter {

    public JwtAccessTokenFilter() {
        // The key-set URI must be configured before this filter is created.
        super(new JwtAccessTokenAuthenticator());
    }
}
