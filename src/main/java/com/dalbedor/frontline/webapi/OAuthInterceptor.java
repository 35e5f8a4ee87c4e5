/*
 * Adds the stored access token as an accessToken header to each request passing through. The token
 * sits in a static field, so one setAuthData call affects every instance and every template
 * holding one. Until it is set, requests go out unchanged.
 */
package com.dalbedor.frontline.webapi;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

class OAuthInterceptor implements ClientHttpRequestInterceptor {

    private static AuthData authData;

    synchronized static void setAuthData(AuthData authData) {
        OAuthInterceptor.authData = authData;
    }

    public OAuthInterceptor() {}

    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] data, ClientHttpRequestExecution execution) throws IOException {
        if (authData == null) {
            return execution.execute(request, data);
        } else {
            request.getHeaders().add("accessToken", authData.getAccessToken());
            return execution.execute(request, data);
        }
    }
}
