// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry serves: only the members
// the app calls.
package com.tencent.tauth;

/**
 * An error the QQ SDK reports to an IUiListener.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
