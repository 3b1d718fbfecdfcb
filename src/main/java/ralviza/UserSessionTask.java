/*
 * Uploads the app information for a user through FamilyUtil.uploadAppInfo, posts a Factory event
 * on the bus once the upload returns, and hands the response back to the executor that called it.
 */
package ralviza;

import com.evdenor.light.model.UserModel;

import java.util.concurrent.Callable;

public class UserSessionTask implements Callable {
    private UserModel user;

    /**
     * Executes the current command.
     */
    @Override
    public Object call() {
        return execute();
    }

    public UserSessionTask(UserModel user) {
        this.user = user;
    }

    public DataUploader.UploadResponse execute() {
        final DataUploader.UploadResponse response = FamilyUtil.uploadAppInfo(user);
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
