/*
 * Receives the outcome of an auth request through the tauth IUiListener callbacks: success is
 * judged by the response's ret field, a failed response triggers a logout while the network is
 * reachable, and errors or cancellation are shown as toasts. Subclasses override handleResult to
 * act on the response.
 */
package ralviza;

import android.content.Context;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqAuthListener implements IUiListener {
    private Context context;

    public QqAuthListener(Context context) {
        // Keeps only the application context, so the listener does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onComplete(Object response) {
        // Assumes the response is a JSONObject; any other type throws ClassCastException.
        boolean b = isSuccess((JSONObject) response);
        if (!b) {
            if (NetworkUtils.isNetworkAvailable(context)) QqAuth.logout(true);
        }
        handleResult(((JSONObject) response), b);
    }

    /**
     * Success means ret is exactly 0; a missing or non-integer ret is caught and counts as
     * failure.
     */
    protected boolean isSuccess(JSONObject response) {
        boolean success = false;
        try {
            int ret = response.getInt("ret");
            if (ret == 0) {
                success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Empty hook called for both outcomes, after any logout.
     */
    protected void handleResult(JSONObject response, boolean success) {

    }

    @Override
    public void onError(UiError e) {
        String s = LightApplication.getInstance().getResources().getString(R.string.qq_acount_bind_fail);
        ToastUtils.showToast(LightApplication.getInstance(), s + "code:" + e.errorCode + ", msg:"
                + e.errorMessage + ", detail:" + e.errorDetail);
    }

    @Override
    public void onCancel() {
        String s = LightApplication.getInstance().getResources().getString(R.string.qq_acount_bind_cancel);
        ToastUtils.showToast(LightApplication.getInstance(), s);
    }
}
