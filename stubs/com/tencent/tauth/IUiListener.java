// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry serves: only the members
// the app calls.
package com.tencent.tauth;

/**
 * How the QQ SDK answers a request: with a JSON response, an error or a cancellation.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
