/*
 * Loads data through HulkUtils.checkOut on the calling thread, then posts a DataLoadTask.Factory
 * event on the bus whatever the outcome, and returns the response to the executor.
 */
package ralviza;

import java.util.concurrent.Callable;

public class DataLoadTask implements Callable {
    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    public DataUploader.UploadResponse execute() {
        DataUploader.UploadResponse response = loadData();
        BusHolder.getBus().post(Factory.create());
        return response;
    }

    public DataUploader.UploadResponse loadData() {
        return HulkUtils.checkOut();
    }

    public static class Factory {
        private Factory() {
        }

        public static Factory create() {
            return new Factory();
        }
    }
}
