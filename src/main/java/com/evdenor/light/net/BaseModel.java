package com.evdenor.light.net;

import java.io.Serializable;

import ralviza.RequestLimit;

/**
 * One answer of the cloud: {"RC": n, "SID": ..., "PL": {...}, "RN": ...}. A negative RC is a
 * failure; the fields error, error_msg, request_code, httpstate and response are filled in by the
 * client that sent the request.
 */
public class BaseModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 (failure) until the server answers with its own RC.
     */
    private int RC = -1;
    private String SID;
    private T PL;
    private RequestLimit RN;

    private transient String error;
    private transient String error_msg;
    private transient String request_code;
    private transient int httpstate;
    private transient String response;

    public boolean isSuccess() {
        return RC >= 0;
    }

    public int getRC() {
        return RC;
    }

    public void setRC(int RC) {
        this.RC = RC;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public T getPL() {
        return PL;
    }

    public void setPL(T PL) {
        this.PL = PL;
    }

    public RequestLimit getRN() {
        return RN;
    }

    public void setRN(RequestLimit RN) {
        this.RN = RN;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getRequest_code() {
        return request_code;
    }

    public void setRequest_code(String request_code) {
        this.request_code = request_code;
    }

    public int getHttpstate() {
        return httpstate;
    }

    public void setHttpstate(int httpstate) {
        this.httpstate = httpstate;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "BaseModel{RC=" + RC + ", SID=" + SID + ", PL=" + PL + ", error=" + error
                + ", request_code=" + request_code + ", httpstate=" + httpstate + "}";
    }
}
