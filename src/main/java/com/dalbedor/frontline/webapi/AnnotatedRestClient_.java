/*
 * Sends each backend API call through one shared RestTemplate. A method appends a fixed path to
 * rootUrl, puts its arguments into a map keyed by the {name} placeholders in that path, and calls
 * exchange, which fills the placeholders by name. GET and DELETE calls send no body, and most POST
 * calls wrap the caller's MultiValueMap in an HttpEntity, which the converter added in the
 * constructor writes as a form. The interceptor installed there adds the access token to every
 * request once one is set. Methods returning void pass a null response type, so any reply body is
 * dropped.
 */
package com.dalbedor.frontline.webapi;

import android.content.Context;

import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.ActivateAlertObject;
import com.dalbedor.frontline.entities.AddSubuserAuthObject;
import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.ERCContact;
import com.dalbedor.frontline.entities.LocationObject;
import com.dalbedor.frontline.entities.MeetingData;
import com.dalbedor.frontline.entities.ScanTaskObject;
import com.dalbedor.frontline.entities.ServerAlert;
import com.dalbedor.frontline.entities.StatusObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.java.util.ArrayList_DutyArea;
import com.dalbedor.frontline.webapi.java.util.ArrayList_TaskData;
import com.dalbedor.frontline.webapi.java.util.List_ERCContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class AnnotatedRestClient_ implements AnnotatedRestClient {

    /**
     * Every endpoint method reads this field when it runs, so a template swapped in through
     * setRestTemplate applies to all later calls.
     */
    private RestTemplate restTemplate;

    /**
     * Each appended path begins with a slash, so a root ending in a slash would produce a double
     * slash, e.g. "R/" + "/user/data" gives "R//user/data".
     */
    private String rootUrl;

    public AnnotatedRestClient_(Context context) {
        restTemplate = new RestTemplate();
        // Added after the template's existing converters so that the MultiValueMap bodies of the
        // POST methods can be written as form data.
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());
        // A fresh list replaces any interceptors the template had, and the next line adds
        // OAuthInterceptor to it, so every request this template sends passes through that
        // interceptor.
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        restTemplate.getInterceptors().add(new OAuthInterceptor());
        rootUrl = "https://backend.example/rest";
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * The replacement is used as given. It gets neither the form converter nor the
     * OAuthInterceptor set up in the constructor, so its requests carry no accessToken header
     * unless that template adds one.
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Takes effect on the next call, because each method concatenates rootUrl when it runs, not at
     * construction.
     */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public ServerAlert getAlertDetails(String taskId) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("taskId", taskId);
        String url_ = rootUrl+"/event/alert?taskId={taskId}";
        // With the default error handler of a plainly constructed RestTemplate, a 4xx or 5xx
        // status throws instead of returning, and a success with an empty body yields null here.
        return restTemplate.exchange(url_, HttpMethod.GET, null, ServerAlert.class, urlVariables_).getBody();
    }

    @Override
    public ArrayList<TaskData> getTasks(String due, String clients) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("clients", clients);
        urlVariables_.put("due", due);
        // Placeholders are matched by name, so the order of the puts above does not matter; due
        // "d" and clients "a" give rootUrl + "/task/data?due=d&clients=a".
        String url_ = rootUrl+"/task/data?due={due}&clients={clients}";
        // ArrayList_TaskData.class stands in for ArrayList<TaskData>, which a class literal cannot
        // express; it must be a subtype of that list for this return to compile.
        return restTemplate.exchange(url_, HttpMethod.GET, null, ArrayList_TaskData.class, urlVariables_).getBody();
    }

    @Override
    public List<ERCContact> getERCContacts() {
        String url_ = rootUrl+"/user/erc-contacts";
        return restTemplate.exchange(url_, HttpMethod.GET, null, List_ERCContact.class).getBody();
    }

    @Override
    public void requestBackup() {
        String url_ = rootUrl+"/user/request-backup";
        // A null response type means the reply is not read into any object; only success or an
        // error status matters.
        restTemplate.exchange(url_, HttpMethod.GET, null, null);
    }

    @Override
    public TaskData getTask(String taskId) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("taskId", taskId);
        String url_ = rootUrl+"/task/data/{taskId}";
        return restTemplate.exchange(url_, HttpMethod.GET, null, TaskData.class, urlVariables_).getBody();
    }

    @Override
    public ArrayList<TaskData> getTasks(String due) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("due", due);
        String url_ = rootUrl+"/task/data?due={due}";
        return restTemplate.exchange(url_, HttpMethod.GET, null, ArrayList_TaskData.class, urlVariables_).getBody();
    }

    @Override
    public UserData getData() {
        String url_ = rootUrl+"/user/data";
        return restTemplate.exchange(url_, HttpMethod.GET, null, UserData.class).getBody();
    }

    @Override
    public void finishTask(String taskId, double lat, double lng) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("latitude", lat);
        urlVariables_.put("taskId", taskId);
        urlVariables_.put("longitude", lng);
        // The doubles are expanded from their string form, so taskId "7", lat 1.5 and lng -2.25
        // give ?taskId=7&latitude=1.5&longitude=-2.25, while a value such as 0.0001 is written as
        // 1.0E-4.
        String url_ = rootUrl+"/task/task-finished?taskId={taskId}&latitude={latitude}&longitude={longitude}";
        restTemplate.exchange(url_, HttpMethod.GET, null, null, urlVariables_);
    }

    @Override
    public ArrayList<DutyArea> getGeofences() {
        String url_ = rootUrl+"/user/geofences";
        return restTemplate.exchange(url_, HttpMethod.GET, null, ArrayList_DutyArea.class).getBody();
    }

    @Override
    public void activateAlert(MultiValueMap<String, ActivateAlertObject> req) {
        // The caller's map becomes the whole request body unchanged; no URL variables are used by
        // POSTs built this way.
        HttpEntity<MultiValueMap<String, ActivateAlertObject>> request_ = new HttpEntity<MultiValueMap<String, ActivateAlertObject>>(req);
        String url_ = rootUrl+"/event/alert";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public AuthData postAccessToken(MultiValueMap<String, AuthObject> req) {
        HttpEntity<MultiValueMap<String, AuthObject>> request_ = new HttpEntity<MultiValueMap<String, AuthObject>>(req);
        String url_ = rootUrl+"/user/access-token";
        // Returns the token pair issued by the server without storing it. The token appears on
        // requests only after it is passed to OAuthInterceptor.setAuthData.
        return restTemplate.exchange(url_, HttpMethod.POST, request_, AuthData.class).getBody();
    }

    @Override
    public UserData addSubuser(MultiValueMap<String, AddSubuserAuthObject> req) {
        HttpEntity<MultiValueMap<String, AddSubuserAuthObject>> request_ = new HttpEntity<MultiValueMap<String, AddSubuserAuthObject>>(req);
        // removeSubuser sends DELETE to this same path, with the id in the query.
        String url_ = rootUrl+"/event/sub-user";
        return restTemplate.exchange(url_, HttpMethod.POST, request_, UserData.class).getBody();
    }

    @Override
    public void cancelMeeting(MultiValueMap<String, MeetingData> req) {
        HttpEntity<MultiValueMap<String, MeetingData>> request_ = new HttpEntity<MultiValueMap<String, MeetingData>>(req);
        String url_ = rootUrl+"/meeting/cancel-meeting";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void sendFeedback(MultiValueMap<String, Object> req) {
        HttpEntity<MultiValueMap<String, Object>> request_ = new HttpEntity<MultiValueMap<String, Object>>(req);
        String url_ = rootUrl+"/event/feedback";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void sendScanResult(MultiValueMap<String, ScanTaskObject> req) {
        HttpEntity<MultiValueMap<String, ScanTaskObject>> request_ = new HttpEntity<MultiValueMap<String, ScanTaskObject>>(req);
        String url_ = rootUrl+"/task/scan";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void saveUserSettings(MultiValueMap<String, Object> req) {
        HttpEntity<MultiValueMap<String, Object>> request_ = new HttpEntity<MultiValueMap<String, Object>>(req);
        String url_ = rootUrl+"/user/settings";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public MeetingData createMeeting(MultiValueMap<String, MeetingData> req) {
        HttpEntity<MultiValueMap<String, MeetingData>> request_ = new HttpEntity<MultiValueMap<String, MeetingData>>(req);
        String url_ = rootUrl+"/meeting/create-meeting";
        return restTemplate.exchange(url_, HttpMethod.POST, request_, MeetingData.class).getBody();
    }

    @Override
    public void sendEvidence(MultiValueMap<String, Object> req) {
        HttpEntity<MultiValueMap<String, Object>> request_ = new HttpEntity<MultiValueMap<String, Object>>(req);
        String url_ = rootUrl+"/user/evidence";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void logStatus(MultiValueMap<String, StatusObject> req) {
        HttpEntity<MultiValueMap<String, StatusObject>> request_ = new HttpEntity<MultiValueMap<String, StatusObject>>(req);
        String url_ = rootUrl+"/event/log-event";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void updateLocation(MultiValueMap<String, LocationObject> req) {
        HttpEntity<MultiValueMap<String, LocationObject>> request_ = new HttpEntity<MultiValueMap<String, LocationObject>>(req);
        String url_ = rootUrl+"/event/location";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public UserData switchSubuser(String id) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("id", id);
        String url_ = rootUrl+"/event/switch-sub-user?userId={id}";
        // This POST has no body; the only input is the id, sent as the userId query value through
        // the {id} placeholder.
        return restTemplate.exchange(url_, HttpMethod.POST, null, UserData.class, urlVariables_).getBody();
    }

    @Override
    public void updateMeeting(MultiValueMap<String, MeetingData> req) {
        HttpEntity<MultiValueMap<String, MeetingData>> request_ = new HttpEntity<MultiValueMap<String, MeetingData>>(req);
        String url_ = rootUrl+"/meeting/update-meeting";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void sendTaskFeedback(MultiValueMap<String, Object> req) {
        HttpEntity<MultiValueMap<String, Object>> request_ = new HttpEntity<MultiValueMap<String, Object>>(req);
        String url_ = rootUrl+"/task/feedback";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void sendMessageRead(MultiValueMap<String, Object> req) {
        HttpEntity<MultiValueMap<String, Object>> request_ = new HttpEntity<MultiValueMap<String, Object>>(req);
        String url_ = rootUrl+"/gcm/report";
        restTemplate.exchange(url_, HttpMethod.POST, request_, null);
    }

    @Override
    public void deleteAccessToken() {
        String url_ = rootUrl+"/user/access-token";
        // Uses the same path as postAccessToken, but with DELETE and no body. The AuthData held by
        // OAuthInterceptor is not cleared here, so later requests keep sending that token until it
        // is replaced.
        restTemplate.exchange(url_, HttpMethod.DELETE, null, null);
    }

    @Override
    public UserData removeSubuser(String id) {
        HashMap<String, Object> urlVariables_ = new HashMap<String, Object>();
        urlVariables_.put("id", id);
        String url_ = rootUrl+"/event/sub-user?userId={id}";
        // Returns the UserData from the reply; as with every GET above, a success without a body
        // gives null.
        return restTemplate.exchange(url_, HttpMethod.DELETE, null, UserData.class, urlVariables_).getBody();
    }
}
