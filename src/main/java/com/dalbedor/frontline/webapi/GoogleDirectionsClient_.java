/*
 * Implements the Directions interface with a directly built RestTemplate: getRoute fills a
 * name-keyed map with its six arguments, exchange expands them into the query, and the JSON reply
 * is read as GoogleApiResponse. No interceptor is installed, so no accessToken header is added to
 * these requests.
 */
package com.dalbedor.frontline.webapi;

import android.content.Context;

import com.dalbedor.frontline.entities.GoogleApiResponse;

import java.util.HashMap;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GoogleDirectionsClient_ implements GoogleDirectionsClient {

    private RestTemplate restTemplate;

    private String rootUrl;

    public GoogleDirectionsClient_(Context context) {
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        rootUrl = "https://maps.googleapis.com/maps/api/directions";
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * The replacement is used as given, without the Gson converter that the constructor added.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public GoogleApiResponse getRoute(double lat1, double lng1, double lat2, double lng2, String apiKey, String mode) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("lat1", lat1);
        urlVariables_.put("mode", mode);
        urlVariables_.put("lat2", lat2);
        urlVariables_.put("apiKey", apiKey);
        urlVariables_.put("lng1", lng1);
        urlVariables_.put("lng2", lng2);
        // Coordinates are expanded from their string form, so lat1 1.5 and lng1 2.0 give
        // origin=1.5,2.0.
        String url_ = rootUrl+"/json?origin={lat1},{lng1}&destination={lat2},{lng2}&sensor=true&key={apiKey}&mode={mode}";
        return restTemplate.exchange(url_, HttpMethod.GET, null, GoogleApiResponse.class, urlVariables_).getBody();
    }
}
