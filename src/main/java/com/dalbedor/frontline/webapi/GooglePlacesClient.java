/*
 * Declares two nearby-place searches for AndroidAnnotations' REST support against one fixed
 * endpoint. searchPlace matches a keyword within a fixed radius of 50000, getPlaces lists places
 * of the types named in its query within a radius the caller chooses, and the Gson converter
 * parses both replies.
 */
package com.dalbedor.frontline.webapi;

import com.dalbedor.frontline.entities.GooglePlacesResponse;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(rootUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json",
        converters = {FormHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface GooglePlacesClient extends RestClientSupport {
    @Get("?keyword={keyword}&sensor=true&key={apiKey}&location={lat},{lng}&radius=50000")
    GooglePlacesResponse searchPlace(String keyword, String apiKey, double lat, double lng);

    @Get("?location={lat},{lng}&radius={radius}&sensor=true&key={apiKey}&types=police|hospital")
    GooglePlacesResponse getPlaces(double lat, double lng, int radius, String apiKey);
}
