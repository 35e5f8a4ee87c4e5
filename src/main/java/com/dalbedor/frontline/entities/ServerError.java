package com.dalbedor.frontline.entities;

/**
 * Error body of a failed request: error names the kind of failure, message is meant for the user.
 */
public class ServerError {
    private String error;
    private String message;

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ServerError{error=" + error + ", message=" + message + "}";
    }
}
