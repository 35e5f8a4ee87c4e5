/*
 * Implements both place searches with one RestTemplate set up for form and Gson conversion. Each
 * method fills a name-keyed map and lets exchange expand it into a query. The query is appended
 * directly to rootUrl, which already ends in the endpoint path, so each template starts with "?".
 * No interceptor is installed, so these calls carry no accessToken header.
 */
package com.dalbedor.frontline.webapi;

import android.content.Context;

import com.dalbedor.frontline.entities.GooglePlacesResponse;

import java.util.HashMap;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GooglePlacesClient_ implements GooglePlacesClient {

    private RestTemplate restTemplate;

    private String rootUrl;

    public GooglePlacesClient_(Context context) {
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        rootUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json";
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

    public GooglePlacesResponse searchPlace(String keyword, String apiKey, double lat, double lng) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("apiKey", apiKey);
        urlVariables_.put("lng", lng);
        urlVariables_.put("keyword", keyword);
        urlVariables_.put("lat", lat);
        // The radius is fixed in the template; only the keyword, the key and the two coordinates
        // come from the arguments.
        String url_ = rootUrl+"?keyword={keyword}&sensor=true&key={apiKey}&location={lat},{lng}&radius=50000";
        return restTemplate.exchange(url_, HttpMethod.GET, null, GooglePlacesResponse.class, urlVariables_).getBody();
    }

    public GooglePlacesResponse getPlaces(double lat, double lng, int radius, String apiKey) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("lng", lng);
        urlVariables_.put("apiKey", apiKey);
        urlVariables_.put("radius", radius);
        urlVariables_.put("lat", lat);
        // The radius is an int, so 1000 is sent as radius=1000; the type list is fixed text in the
        // template and is not a parameter.
        String url_ = rootUrl+"?location={lat},{lng}&radius={radius}&sensor=true&key={apiKey}&types=police|hospital";
        return restTemplate.exchange(url_, HttpMethod.GET, null, GooglePlacesResponse.class, urlVariables_).getBody();
    }
}
