/*
 * Wraps the generated REST client with app-level calls for login, sub-users, alerts, locations,
 * tasks, meetings, feedback uploads and geofences. Most public methods put their payload in a form
 * map under "json", set the buffering mode of the one shared request factory, call the client, and
 * send any failure through processException for one token refresh and retry. afterInject must run
 * before any request: it adds the Gson and part converters and installs the factory that
 * setBufferRequestBody later changes. requestToken takes credentials from the cache or, when none
 * are set, from the primary user, and each new token is given to OAuthInterceptor.
 */
package com.dalbedor.frontline.webapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.ActivateAlertObject;
import com.dalbedor.frontline.entities.AddSubuserAuthObject;
import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.ERCContact;
import com.dalbedor.frontline.entities.EvidenceObject;
import com.dalbedor.frontline.entities.FeedbackObject;
import com.dalbedor.frontline.entities.LocationObject;
import com.dalbedor.frontline.entities.MeetingData;
import com.dalbedor.frontline.entities.ScanTaskObject;
import com.dalbedor.frontline.entities.ServerAlert;
import com.dalbedor.frontline.entities.StatusObject;
import com.dalbedor.frontline.entities.TaskFeedbackObject;
import com.dalbedor.frontline.entities.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.rest.RestService;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Single app-wide instance, so the credentials and the request factory's buffering flag are shared
 * by every caller. Each API method catches any failure and passes it to processException; if that
 * returns, a fresh token was stored and the method calls itself to try again, otherwise the
 * WebAPIException reaches the caller. A retry that fails again is not retried.
 */
@EBean(scope = EBean.Scope.Singleton)
public class WebAPIHelper {

    private static final String TAG = "WebAPIHelper";
    /**
     * Each is compared for exact equality with the message of a ResourceAccessException's cause; a
     * match on any of the three counts as an expired token.
     */
    private static final String AUTH_ERROR = "Received authentication challenge is null";
    private static final String AUTH_ERROR_JELLY_BEAN = "No authentication challenges found";
    private static final String PROXY_AUTH_ERROR = "Received HTTP_PROXY_AUTH (407) code while not using proxy";
    @RestService
    protected AnnotatedRestClient annotatedRestClient;
    @RootContext
    protected Context context;
    @Bean
    protected UserManager userManager;
    /**
     * Set by setCredentials or switchSubuser, or filled from the primary user the first time
     * requestToken finds it null; requestToken writes the device ID into it before every token
     * request.
     */
    private AuthObject credentials;
    /**
     * Created in afterInject and used by every request the REST template makes; while it is null,
     * setBufferRequestBody only logs.
     */
    private SimpleClientHttpRequestFactory factory;
    /**
     * Set on a thread by processException when it fetched a fresh token, and cleared when the
     * retry returns or fails, so a failing retry is not retried again.
     */
    private final ThreadLocal<Boolean> retryingWithFreshToken = new ThreadLocal<>();

    /**
     * With refreshAuthData false the token OAuthInterceptor already holds stays in use; the new
     * credentials matter only when requestToken next runs.
     */
    public void setCredentials(AuthObject credentials, boolean refreshAuthData) {
        this.credentials = credentials;
        if (refreshAuthData)
            OAuthInterceptor.setAuthData(null);
    }

    public void logout() throws WebAPIException {
        try {
            // The factory is shared, so each method sets the mode it needs before its own request
            // instead of relying on what the previous caller left; buffering suits small JSON
            // bodies.
            setBufferRequestBody(true);
            annotatedRestClient.deleteAccessToken();
        } catch (Throwable e) {
            processException(e);
            // Reached only after processException obtained a new token; a 401 on this attempt
            // reaches the caller.
            logout();
            // Clears the flag that the successful retry left set, so a later failure on this
            // thread may refresh the token again.
            retryingWithFreshToken.remove();
        }
    }

    public UserData login() throws WebAPIException {
        UserData data = null;
        try {
            setBufferRequestBody(true);
            data = annotatedRestClient.getData();
        } catch (Throwable e) {
            processException(e);
            // The retry's result replaces the null from the failed attempt; if the retry throws,
            // its WebAPIException passes straight out.
            data = login();
            retryingWithFreshToken.remove();
        }
        return data;
    }

    public UserData addSubuser(String email, String password) throws WebAPIException {
        UserData data = null;
        try {
            setBufferRequestBody(true);
            MultiValueMap<String, AddSubuserAuthObject> auth = new LinkedMultiValueMap<>();
            AddSubuserAuthObject addSubuserAuth = new AddSubuserAuthObject(email, password);
            // The sub-user's email and password travel as the single "json" form part, the key
            // every form request here uses.
            auth.add("json", addSubuserAuth);
            data = annotatedRestClient.addSubuser(auth);
        } catch (Throwable e) {
            processException(e);
            data = addSubuser(email, password);
            retryingWithFreshToken.remove();
        }
        return data;
    }

    public void removeSubuser(UserData user) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            // Only the user's id is sent; the UserData object itself is not changed.
            annotatedRestClient.removeSubuser(user.getId());
        } catch (Throwable e) {
            processException(e);
            removeSubuser(user);
            retryingWithFreshToken.remove();
        }
    }

    public void switchSubuser(UserData newUser) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            annotatedRestClient.switchSubuser(newUser.getId());
            // The new user's credentials are cached only after the server accepted the switch, and
            // the current token is kept.
            setCredentials(newUser.getCredentials(), false);
        } catch (Throwable e) {
            processException(e);
            // The retry repeats both the switch request and the credential swap.
            switchSubuser(newUser);
            retryingWithFreshToken.remove();
        }
    }

    public List<ERCContact> getERCContacts() throws WebAPIException {
        List<ERCContact> ercContacts = null;
        try {
            setBufferRequestBody(true);
            ercContacts = annotatedRestClient.getERCContacts();
        } catch (Throwable e) {
            processException(e);
            ercContacts = getERCContacts();
            retryingWithFreshToken.remove();
        }
        return ercContacts;
    }

    public void requestBackup() throws WebAPIException {
        try {
            setBufferRequestBody(true);
            annotatedRestClient.requestBackup();
        } catch (Throwable e) {
            processException(e);
            requestBackup();
            retryingWithFreshToken.remove();
        }
    }

    public void logEvent(String event, String data) throws WebAPIException {
        // The form map is built before the try, so a retry rebuilds it from the same event and
        // data.
        setBufferRequestBody(true);
        MultiValueMap<String, StatusObject> st = new LinkedMultiValueMap<>();
        StatusObject statusObj = new StatusObject(event, data);
        st.add("json", statusObj);
        try {
            annotatedRestClient.logStatus(st);
        } catch (Throwable e) {
            processException(e);
            // Resends the same event and data after a token refresh.
            logEvent(event, data);
            retryingWithFreshToken.remove();
        }
    }

    public void activateAlert(String action, boolean isDuress) throws WebAPIException {
        setBufferRequestBody(true);
        MultiValueMap<String, ActivateAlertObject> act = new LinkedMultiValueMap<>();
        ActivateAlertObject activateObj = new ActivateAlertObject(action, isDuress);
        act.add("json", activateObj);
        try {
            // The action and the duress flag go together as the one "json" part.
            annotatedRestClient.activateAlert(act);
        } catch (Throwable e) {
            processException(e);
            activateAlert(action, isDuress);
            retryingWithFreshToken.remove();
        }
    }

    public ServerAlert getAlertDetails(String alertId) throws WebAPIException {
        ServerAlert alertDetails = null;

        try {
            setBufferRequestBody(true);
            alertDetails = annotatedRestClient.getAlertDetails(alertId);
        } catch (Throwable e) {
            processException(e);
            alertDetails = getAlertDetails(alertId);
            retryingWithFreshToken.remove();
        }

        return alertDetails;
    }

    public void updateLocation(Location location) throws WebAPIException {
        setBufferRequestBody(true);
        MultiValueMap<String, LocationObject> loc = new LinkedMultiValueMap<>();
        // Copies latitude, longitude, accuracy, bearing, altitude, speed and fix time out of the
        // Location; a retry passes the same Location, so the resend carries the same fix.
        LocationObject locationObj = new LocationObject(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getBearing(), location.getAltitude(), location.getSpeed(), location.getTime());
        loc.add("json", locationObj);

        try {
            annotatedRestClient.updateLocation(loc);
        } catch (Throwable e) {
            processException(e);
            updateLocation(location);
            retryingWithFreshToken.remove();
        }
    }

    public void sendFeedback(FeedbackObject json, Uri multimedia) throws WebAPIException {
        // Buffering is turned off for multipart uploads so a media file is streamed in chunks of
        // the factory's 2048-byte size instead of being held whole in memory.
        setBufferRequestBody(false);
        MultiValueMap<String, Object> feed = new LinkedMultiValueMap<>();
        feed.add("json", json);
        File fileToUpload;

        if (multimedia != null) {
            // Uri.getPath is taken as a file system path, so the Uri must name a local file; with
            // a null Uri the form has only the json part.
            fileToUpload = new File(multimedia.getPath());
            FileSystemResource multimediaF = new FileSystemResource(fileToUpload);
            feed.add("multimedia", multimediaF);
        }

        try {
            annotatedRestClient.sendFeedback(feed);
        } catch (Throwable e) {
            processException(e);
            sendFeedback(json, multimedia);
            retryingWithFreshToken.remove();
        }
    }

    public void sendEvidence(EvidenceObject json, Uri multimedia) throws WebAPIException {
        // Same form layout and streaming mode as sendFeedback, posted through the evidence call.
        setBufferRequestBody(false);
        MultiValueMap<String, Object> feed = new LinkedMultiValueMap<>();
        feed.add("json", json);
        File fileToUpload;
        if(multimedia != null) {
            fileToUpload = new File(multimedia.getPath());
            FileSystemResource multimediaF = new FileSystemResource(fileToUpload);
            feed.add("multimedia", multimediaF);
        }

        try {
            annotatedRestClient.sendEvidence(feed);
        } catch (Throwable e) {
            processException(e);
            sendEvidence(json, multimedia);
            retryingWithFreshToken.remove();
        }
    }

    public void sendFeedback(BaseFeedbackObject obj, Uri multimedia) throws WebAPIException {
        // Picks the upload by runtime subtype; null or any other subtype fails every instanceof
        // test and sends nothing.
        if (obj instanceof FeedbackObject) {
            sendFeedback((FeedbackObject) obj, multimedia);
        } else if (obj instanceof EvidenceObject) {
            sendEvidence((EvidenceObject) obj, multimedia);
        } else if (obj instanceof TaskFeedbackObject) {
            sendTaskFeedback((TaskFeedbackObject) obj, multimedia);
        }
    }

    public void sendTaskFeedback(TaskFeedbackObject json, Uri multimedia) throws WebAPIException {
        // Same multipart layout as the other uploads, posted through the task feedback call.
        setBufferRequestBody(false);
        MultiValueMap<String, Object> feed = new LinkedMultiValueMap<>();
        feed.add("json", json);
        File fileToUpload;
        if(multimedia != null) {
            fileToUpload = new File(multimedia.getPath());
            FileSystemResource multimediaF = new FileSystemResource(fileToUpload);
            feed.add("multimedia", multimediaF);
        }

        try {
            annotatedRestClient.sendTaskFeedback(feed);
        } catch (Throwable e) {
            processException(e);
            sendTaskFeedback(json, multimedia);
            retryingWithFreshToken.remove();
        }
    }

    public void saveUserSettings(ArrayList<String> buttons) throws WebAPIException {
        setBufferRequestBody(true);
        MultiValueMap<String, Object> sett = new LinkedMultiValueMap<>();
        // The button list goes under the bracketed field name "json[buttons]" instead of a "json"
        // part.
        sett.add("json[buttons]", buttons);
        try {
            annotatedRestClient.saveUserSettings(sett);
        } catch (Throwable e) {
            processException(e);
            saveUserSettings(buttons);
            retryingWithFreshToken.remove();
        }
    }

    public List<TaskData> getTasks(String due, String clients) throws WebAPIException {
        List<TaskData> tasks = null;
        try {
            setBufferRequestBody(true);
            // A null or empty clients selects the overload that takes no clients argument.
            if (clients != null && clients.length() > 0) {
                tasks = annotatedRestClient.getTasks(due, clients);
            } else {
                tasks = annotatedRestClient.getTasks(due);
            }
        } catch (Throwable e) {
            processException(e);
            // The retry re-evaluates the clients test, so it picks the same overload as the first
            // attempt.
            tasks = getTasks(due, clients);
            retryingWithFreshToken.remove();
        }
        return tasks;
    }

    public void finishTask(String taskId, double latitude, double longitude) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            // A retry sends the same task id and coordinates.
            annotatedRestClient.finishTask(taskId, latitude, longitude);
        } catch (Throwable e) {
            processException(e);
            finishTask(taskId, latitude, longitude);
            retryingWithFreshToken.remove();
        }
    }

    public TaskData getTask(String id) throws WebAPIException {
        TaskData task = null;
        try {
            setBufferRequestBody(true);
            task = annotatedRestClient.getTask(id);
        } catch (Throwable e) {
            processException(e);
            task = getTask(id);
            retryingWithFreshToken.remove();
        }
        return task;
    }

    public String createMeeting(String note, int realtime) throws WebAPIException {
        String id = null;
        try {
            setBufferRequestBody(true);
            MultiValueMap<String, MeetingData> meet = new LinkedMultiValueMap<>();
            // A new meeting has no id yet, so null goes in its place; the id is read back from the
            // server's reply.
            MeetingData mgdp = new MeetingData(null, realtime, note);
            meet.add("json", mgdp);
            MeetingData mgd = annotatedRestClient.createMeeting(meet);
            if (mgd != null) {
                id = mgd.getMeeting();
            }
        } catch (Throwable e) {
            processException(e);
            id = createMeeting(note, realtime);
            retryingWithFreshToken.remove();
        }
        return id;
    }

    public void updateMeeting(String meeting, int realtime) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            MultiValueMap<String, MeetingData> meet = new LinkedMultiValueMap<>();
            // An update sends the meeting id and realtime value with no note.
            MeetingData mgdp = new MeetingData(meeting, realtime, null);
            meet.add("json", mgdp);
            annotatedRestClient.updateMeeting(meet);
        } catch (Throwable e) {
            processException(e);
            updateMeeting(meeting, realtime);
            retryingWithFreshToken.remove();
        }
    }


    public void cancelMeeting(String meeting) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            MultiValueMap<String, MeetingData> meet = new LinkedMultiValueMap<>();
            // Cancelling sends realtime 0 and no note.
            MeetingData mgdp = new MeetingData(meeting, 0, null);
            meet.add("json", mgdp);
            annotatedRestClient.cancelMeeting(meet);
        } catch (Throwable e) {
            processException(e);
            cancelMeeting(meeting);
            retryingWithFreshToken.remove();
        }
    }

    public Bitmap getGuestImage(String guest) throws WebAPIException {
        Bitmap bmp = null;
        try {
            setBufferRequestBody(true);
            // A separate Apache client fetches straight from the given URL, so this call uses
            // neither the REST template, its converters, nor the token retry; every failure,
            // including a bad status, is wrapped once as WebAPIException.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(guest);
            HttpResponse response = client.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 301 / 100
            // = 3 and 404 / 100 = 4 throw.
            if (responseCode / 100 != 2) {
                throw new WebAPIException("Request to " + guest + " failed with status code " + responseCode);
            }
            // decodeStream returns null when the body is not a decodable image, and that null is
            // what the caller gets.
            bmp = BitmapFactory.decodeStream(response.getEntity().getContent());
            return bmp;
        } catch (Throwable e) {
            throw new WebAPIException(e);
        }
    }

    public void sendScanResult(String uuid, String tag, double latitude, double longitude, String timeStamp) throws WebAPIException {
        // Builds the scan payload from its parts and hands it to the overload that does the
        // request and retry.
        ScanTaskObject data = new ScanTaskObject(uuid, tag, latitude, longitude, timeStamp);
        sendScanResult(data);
    }

    public void sendScanResult(ScanTaskObject scanTaskObject) throws WebAPIException {
        try {
            setBufferRequestBody(true);
            MultiValueMap<String, ScanTaskObject> scan = new LinkedMultiValueMap<>();
            scan.add("json", scanTaskObject);
            annotatedRestClient.sendScanResult(scan);
        } catch (Throwable e) {
            processException(e);
            sendScanResult(scanTaskObject);
            retryingWithFreshToken.remove();
        }
    }

    public ArrayList<DutyArea> getGeofences() throws WebAPIException{
        ArrayList<DutyArea> areas = null;
        try {
            setBufferRequestBody(true);
            areas = annotatedRestClient.getGeofences();
        } catch (Throwable e) {
            processException(e);
            areas = getGeofences();
            retryingWithFreshToken.remove();
        }
        return areas;
    }

    /**
     * Runs once after the fields are injected, so converters and the factory are in place before
     * the first request.
     */
    @AfterInject
    protected void afterInject() {
        // DefaultDeserializer is registered for the whole Object hierarchy, so this Gson sends
        // every response type it reads through it.
        GsonBuilder builder = new GsonBuilder();
        Gson gsonForDeserialization = builder
                .registerTypeHierarchyAdapter(Object.class, new DefaultDeserializer())
                .create();


        // The cast requires the first converter of the generated template to be a
        // FormHttpMessageConverter; any other type there fails with ClassCastException.
        FormHttpMessageConverter formHttpMessageConverter = (FormHttpMessageConverter) this
                .annotatedRestClient.getRestTemplate().getMessageConverters().get(0);

        // Lets the form converter write the objects stored under "json" as JSON parts.
        formHttpMessageConverter.addPartConverter(new GsonHttpMessageConverter());
        // Appended after the existing converters, so those are asked first; this one reads JSON
        // responses with the custom Gson.
        this.annotatedRestClient.getRestTemplate().getMessageConverters().add(new GsonHttpMessageConverter(gsonForDeserialization));
        this.annotatedRestClient.getRestTemplate().getMessageConverters().add(new ByteArrayHttpMessageConverter());
        this.annotatedRestClient.getRestTemplate().getMessageConverters().add(new StringHttpMessageConverter());

        // The chunk size applies only while buffering is off; the connect timeout is 5000 ms and
        // no read timeout is set here.
        factory = new SimpleClientHttpRequestFactory();
        factory.setBufferRequestBody(true);
        factory.setChunkSize(2048);
        factory.setConnectTimeout(5000); //ms
        this.annotatedRestClient.getRestTemplate().setRequestFactory(factory);
    }

    /**
     * The flag lives on the one shared factory, so it applies to whichever request opens next, on
     * any thread.
     */
    private void setBufferRequestBody(boolean bufferRequestBody) {
        if (factory != null) {
            factory.setBufferRequestBody(bufferRequestBody);
        } else {
            Log.e(TAG, "cannot change bufferRequestBody setting");
        }
    }

    private String getDeviceID() {
        // Returns the platform's ANDROID_ID string for this device, which requestToken sends with
        // the credentials.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A missing primary user or missing credentials throw before any request is made; the token
     * post is not sent through processException, so its failure is wrapped with no retry.
     */
    private AuthData requestToken() throws WebAPIException {
        if (credentials == null) {
            UserData user = userManager.getPrimaryUser();

            if (user == null) {
                throw new WebAPIException("No primary user is set");
            }
            credentials = user.getCredentials();

            if (credentials == null) {
                throw new WebAPIException("Primary user has no credentials");
            }
        }

        try {
            MultiValueMap<String, AuthObject> auth = new LinkedMultiValueMap<>();
            // The device ID is written into the cached credentials object on every call, so it
            // goes with each token request.
            credentials.setDeviceId(getDeviceID());
            auth.add("json", credentials);
            return annotatedRestClient.postAccessToken(auth);
        } catch (Throwable e) {
            throw new WebAPIException(e);
        }
    }

    /**
     * Only a 401 response, or a connection error whose cause carries one of the auth messages, is
     * treated as an expired token. A new token is then stored and the method returns normally so
     * the caller retries. Every other failure, and any failure of that retry, is rethrown wrapped.
     */
    private void processException(Throwable e) throws WebAPIException {
        // Reading and then removing the flag makes each flag count for one failure: when a retry
        // fails, processException sees it set and goes to the throw.
        boolean retried = retryingWithFreshToken.get() != null;
        retryingWithFreshToken.remove();
        if (e instanceof HttpClientErrorException && !retried) {
            HttpClientErrorException exception = (HttpClientErrorException) e;
            if (exception.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                Log.d(TAG, "Invalid token");
                // If requestToken throws, its WebAPIException reaches the caller in place of the
                // original 401.
                OAuthInterceptor.setAuthData(requestToken());
                // Marks this thread so that a failure of the caller's retry is not refreshed
                // again.
                retryingWithFreshToken.set(true);
                return;
            }

        } else if (e instanceof ResourceAccessException && !retried) {
            // Authentication failures can surface as connection errors with these messages
            if (e.getCause() != null && (AUTH_ERROR.equals(e.getCause().getMessage())
                    ||  AUTH_ERROR_JELLY_BEAN.equals(e.getCause().getMessage())
                    || PROXY_AUTH_ERROR.equals(e.getCause().getMessage()))) {
                Log.d(TAG, "Invalid token");
                OAuthInterceptor.setAuthData(requestToken());
                retryingWithFreshToken.set(true);
                return;
            }
        }

        // Reached by non-auth failures, by auth failures during a retry, and by client errors with
        // another status, for example 403 or 404.
        throw new WebAPIException(e);
    }

    public void setRootUrl(String rootUrl) {
        // Sets the base URL for every request the generated client makes from then on.
        annotatedRestClient.setRootUrl(rootUrl);
    }

    public void setMessageRead(String message) {
        // The message id goes under the key "id", not "json"; this call neither sets the buffering
        // mode nor catches failures, so client exceptions reach the caller as thrown.
        MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
        data.add("id", message);
        annotatedRestClient.sendMessageRead(data);
    }
}
