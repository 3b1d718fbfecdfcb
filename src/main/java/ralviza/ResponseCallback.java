/*
 * Receives executeRequest's result: onSuccess or onFailure first, then onRequestCode with the
 * operation name.
 */
package ralviza;

import com.evdenor.light.net.BaseModel;

public interface ResponseCallback {

    void onSuccess(BaseModel response);

    void onFailure(BaseModel response);

    void onRequestCode(String requestCode);
}
