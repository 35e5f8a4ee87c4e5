/*
 * Declares the backend's endpoints as annotated methods from which AndroidAnnotations generates
 * the client. Each method's verb annotation and path, joined to the root URL, make one request,
 * and every request passes through OAuthInterceptor. Placeholders in braces are filled from the
 * method argument of the same name. POST bodies are MultiValueMap forms written by
 * FormHttpMessageConverter, and the declared return type is what the response is converted to.
 */
package com.dalbedor.frontline.webapi;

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

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * The backend's REST API. Request bodies are multipart forms whose "json" part holds the object;
 * WebAPIHelper adds the JSON converters after injection.
 */
@Rest(rootUrl = "https://backend.example/rest", converters = {FormHttpMessageConverter.class}, interceptors = {OAuthInterceptor.class})
public interface AnnotatedRestClient extends RestClientSupport {

    // Replaces the annotation's root URL for every later call, so the same client can be pointed
    // at another server.
    void setRootUrl(String rootUrl);

    @Get("/event/alert?taskId={taskId}")
    ServerAlert getAlertDetails(String taskId);

    // Overload that adds the clients filter; the one-argument getTasks sends only due.
    @Get("/task/data?due={due}&clients={clients}")
    ArrayList<TaskData> getTasks(String due, String clients);

    @Get("/user/erc-contacts")
    List<ERCContact> getERCContacts();

    @Get("/user/request-backup")
    void requestBackup();

    @Get("/task/data/{taskId}")
    TaskData getTask(String taskId);

    @Get("/task/data?due={due}")
    ArrayList<TaskData> getTasks(String due);

    @Get("/user/data")
    UserData getData();

    // The task id and the position travel in the query string, so this request has no body.
    @Get("/task/task-finished?taskId={taskId}&latitude={latitude}&longitude={longitude}")
    void finishTask(String taskId, double latitude, double longitude);

    @Get("/user/geofences")
    ArrayList<DutyArea> getGeofences();

    @Post("/event/alert")
    void activateAlert(MultiValueMap<String, ActivateAlertObject> req);

    @Post("/user/access-token")
    AuthData postAccessToken(MultiValueMap<String, AuthObject> req);

    @Post("/event/sub-user")
    UserData addSubuser(MultiValueMap<String, AddSubuserAuthObject> req);

    @Post("/meeting/cancel-meeting")
    void cancelMeeting(MultiValueMap<String, MeetingData> req);

    // Values typed Object let one form carry parts of different types.
    @Post("/event/feedback")
    void sendFeedback(MultiValueMap<String, Object> req);

    @Post("/task/scan")
    void sendScanResult(MultiValueMap<String, ScanTaskObject> req);

    @Post("/user/settings")
    void saveUserSettings(MultiValueMap<String, Object> req);

    @Post("/meeting/create-meeting")
    MeetingData createMeeting(MultiValueMap<String, MeetingData> req);

    @Post("/user/evidence")
    void sendEvidence(MultiValueMap<String, Object> req);

    @Post("/event/log-event")
    void logStatus(MultiValueMap<String, StatusObject> req);

    @Post("/event/location")
    void updateLocation(MultiValueMap<String, LocationObject> req);

    // A POST with no body: the user id goes in the query string, and the response is read as
    // UserData.
    @Post("/event/switch-sub-user?userId={id}")
    UserData switchSubuser(String id);

    @Post("/meeting/update-meeting")
    void updateMeeting(MultiValueMap<String, MeetingData> req);

    @Post("/task/feedback")
    void sendTaskFeedback(MultiValueMap<String, Object> req);

    @Post("/gcm/report")
    void sendMessageRead(MultiValueMap<String, Object> req);

    // Takes no arguments, so the request carries only what the root URL, the path and the
    // interceptor give it.
    @Delete("/user/access-token")
    void deleteAccessToken();

    @Delete("/event/sub-user?userId={id}")
    UserData removeSubuser(String id);
}
