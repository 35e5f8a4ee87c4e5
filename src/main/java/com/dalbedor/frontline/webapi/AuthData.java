/*
 * Holds the token pair from postAccessToken; OAuthInterceptor sends only the access token.
 */
package com.dalbedor.frontline.webapi;

public class AuthData {
    private String secretKey;
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
