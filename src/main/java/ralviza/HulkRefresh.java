/*
 * Runs HulkUtils.checkIn, posts HulkRefreshEvent on the shared bus whatever the outcome, and
 * returns the check-in response.
 */
package ralviza;

import java.util.concurrent.Callable;

public class HulkRefresh implements Callable {
    @Override
    public Object call() {
        return refresh();
    }

    public DataUploader.UploadResponse refresh() {
        DataUploader.UploadResponse result = HulkUtils.checkIn();
        BusHolder.getBus().post(HulkRefreshEvent.create());
        return result;
    }

    public static class HulkRefreshEvent {
        private HulkRefreshEvent() {
        }

        public static HulkRefreshEvent create() {
            return new HulkRefreshEvent();
        }
    }
}
