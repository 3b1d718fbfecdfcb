/*
 * Base for runnable tasks that build an Android Message on demand and carry an externally set
 * DataUploader.UploadResponse callback.
 */
package ralviza;

import android.os.Message;

public abstract class MessageTask implements Runnable {
    public DataUploader.UploadResponse callback;

    public DataUploader.UploadResponse getCallback() {
        return callback;
    }

    public void setCallback(DataUploader.UploadResponse callback) {
        this.callback = callback;
    }

    public abstract Message createMessage();
}
