// Stand-in for the QQ health SDK (com.tencent.healthsdk), which no registry serves: only the
// members the app calls.
package com.tencent.healthsdk;

import org.json.JSONObject;

/**
 * Supplies the data to upload and receives the upload's JSON answer.
 */
public abstract class QQHealthCallback {

    public abstract String getHealthData();

    public abstract void onComplete(JSONObject response);
}
