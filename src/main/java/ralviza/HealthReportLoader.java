/*
 * Runs a general data load and, only if it succeeded, the health record fetch, then reports both
 * through one HealthReportEvent. The returned response carries only the combined success flag,
 * which is true when loadData succeeded and the fetch's own response succeeded. Calling
 * healthTask.load rather than execute keeps HealthRecordFetch from posting its own event. The
 * bundle in the event is null when loadData failed.
 */
package ralviza;

import java.util.concurrent.Callable;

public class HealthReportLoader implements Callable {
    private DataLoadTask loader;
    private HealthRecordFetch healthTask;

    public HealthReportLoader(HealthRecordFetch healthTask, DataLoadTask loader) {
        this.healthTask = healthTask;
        this.loader = loader;
    }

    @Override
    public Object call() {
        return execute();
    }

    public DataUploader.UploadResponse execute() {
        DataUploader.UploadResponse merged = new DataUploader.UploadResponse();
        DataUploader.UploadResponse loadResult = this.loader.loadData();
        merged.success = loadResult.success;
        HealthRecordFetch.HealthFetchResult fetchResult = null;
        if (merged.success) {
            fetchResult = healthTask.load();
            merged.success = merged.success && fetchResult.result.success;
        }
        BusHolder.getBus().post(HealthReportEvent.create(fetchResult, loadResult));
        return merged;
    }

    public static class HealthReportEvent {
        public HealthRecordFetch.HealthFetchResult bundle;
        public DataUploader.UploadResponse response;

        private HealthReportEvent(HealthRecordFetch.HealthFetchResult bundle,
                DataUploader.UploadResponse response) {
            this.bundle = bundle;
            this.response = response;
        }

        public static HealthReportEvent create(HealthRecordFetch.HealthFetchResult bundle,
                DataUploader.UploadResponse response) {
            return new HealthReportEvent(bundle, response);
        }
    }
}
