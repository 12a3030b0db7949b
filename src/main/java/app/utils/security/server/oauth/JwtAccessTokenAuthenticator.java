/*
 * Verifies bearer tokens locally as signed JWTs. The constructor reads the JWK set URI from
 * AppConfig once and wires a Nimbus processor that picks the verification key from that remote
 * set. validateToken returns the verified subject. The configuration must therefore hold the
 * key-set URI before an instance is built.
 */
package app.utils.security.server.oauth;

import app.utils.config.AppConfig;
import app.utils.security.server.BearerTokenAuthenticator;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.Set;

/** A bearer token is good when it is a JWT signed by a key of the configured JWK set, with an {@code exp} not passed. */
public class JwtAccessTokenAuthenticator extends BearerTokenAuthenticator {
    private final DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();

    public JwtAccessTokenAuthenticator() {
        // Only a MalformedURLException from toURL is rewrapped below with the URI as its message;
        // a URI that does not parse already fails inside URI.create.
        String keySetUri = AppConfig.getInstance().getConfig("security.oauth2.resource.jwk.key-set-uri");
        try {
            // Accepts any signature algorithm family, such as RSA or EC, and takes the matching
            // key from the JWK set fetched from that URL.
            processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE,
                    JWKSourceBuilder.create(URI.create(keySetUri).toURL()).build()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(keySetUri, e);
        }
        // No exact-match claims, and exp as the one required claim: a token without exp is
        // rejected, and the default verifier also rejects one whose exp has passed.
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(null, Set.of("exp")));
    }

    @Override
    protected String validateToken(String token) throws JOSEException {
        try {
            // The key source needs no security context, so null is passed.
            return processor.process(token, null).getSubject();
        } catch (ParseException | BadJOSEException e) {
            return null;
        }
    }
}
