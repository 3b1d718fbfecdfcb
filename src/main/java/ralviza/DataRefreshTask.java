/*
 * Queries check-in data through HulkUtils.queryCheckInData and posts an empty
 * DataRefreshTask.Factory event on the bus once the query returns, whatever it returned.
 */
package ralviza;

import java.util.concurrent.Callable;

public class DataRefreshTask implements Callable {
    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    public DataUploader.UploadResponse execute() {
        DataUploader.UploadResponse response = HulkUtils.queryCheckInData();
        BusHolder.getBus().post(Factory.create());
        return response;
    }

    public static class Factory {
        private Factory() {
        }

        public static Factory create() {
            return new Factory();
        }
    }
}
