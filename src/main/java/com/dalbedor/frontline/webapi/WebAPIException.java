package com.dalbedor.frontline.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.entities.ServerError;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Wraps a failed web call. When the cause is an HTTP status error, the response body is parsed as
 * JSON into serverError; a body that is not JSON leaves it null.
 */
public class WebAPIException extends Exception {

	private static final long serialVersionUID = -7479704066794876146L;
	
	private ServerError serverError;
	
	public WebAPIException() {
		super();
	}

	public WebAPIException(String detailMessage) {
		super(detailMessage);
	}
	
	public WebAPIException(Throwable throwable) {
		super(throwable);
		// Only the constructors that take a Throwable parse a server error. The other constructors
		// leave serverError null.
		extractError(throwable);
	}

	public WebAPIException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		extractError(throwable);
	}

	public ServerError getServerError() {
		return serverError;
	}

    private void extractError(Throwable throwable) {
        if (throwable instanceof HttpStatusCodeException) {
            HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) throwable;
            try {
                serverError = new Gson().fromJson(httpStatusCodeException.getResponseBodyAsString(), ServerError.class);
            } catch (JsonParseException e) {
                // A body that is not JSON, such as a gateway's HTML page, carries no server message.
                serverError = null;
            }
        } else {
            serverError = null;
        }
    }

    /**
     * Falls back to FrontLineApplication.SERVER_ERROR when no server message was parsed.
     */
    public String preferServerMessage() {
        if (serverError != null && serverError.getMessage() != null) {
            return serverError.getMessage();
        }
        return FrontLineApplication.SERVER_ERROR;
    }

    @Override
    public String toString() {
        if (serverError == null) {
            return super.toString();
        }
        return super.toString()+"; "+serverError.toString();
    }

    public boolean hasServerMessage() {
        return serverError != null && serverError.getMessage() != null;
    }
}
