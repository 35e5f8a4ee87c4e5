/*
 * Declares a Directions web service call for AndroidAnnotations' REST support. Origin and
 * destination coordinates, API key and travel mode fill the query by placeholder name, and the
 * JSON reply is read as GoogleApiResponse through the Gson converter.
 */
package com.dalbedor.frontline.webapi;

import com.dalbedor.frontline.entities.GoogleApiResponse;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(rootUrl = "https://maps.googleapis.com/maps/api/directions",
        converters = {FormHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface GoogleDirectionsClient extends RestClientSupport {
    @Get("/json?origin={lat1},{lng1}&destination={lat2},{lng2}&sensor=true&key={apiKey}&mode={mode}")
    public GoogleApiResponse getRoute(double lat1, double lng1,
                                      double lat2, double lng2, String apiKey, String mode);
}
