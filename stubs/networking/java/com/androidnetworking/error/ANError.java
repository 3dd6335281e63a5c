package com.androidnetworking.error;

/**
 * A failed request (part of the Fast Android Networking stand-in): errorCode is the HTTP status,
 * or 0 when no usable reply came; errorBody is the reply's text, when there was one; errorDetail
 * is "connectionError", "responseFromServerError" or "parseError".
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
