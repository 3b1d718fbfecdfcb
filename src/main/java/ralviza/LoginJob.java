/*
 * Runs a login as a one-off background job. onRunJob builds a UserLoginTask from the application's
 * current user model and DeviceInfo2's key, with the third argument false, and maps the response
 * to a job result. The request starts one to two seconds after schedule once a network is
 * connected, and retries use exponential backoff starting at 5000 ms.
 */
package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import android.support.annotation.NonNull;

import com.evdenor.light.LightApplication;

public class LoginJob extends Job {
    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {

        UserLoginTask loginTask = new UserLoginTask(LightApplication.getInstance().getUserModel(),
                DeviceInfo2.getInstance().buildDeviceKey(), false);
        Job.Result uploadResult;
        try {
            DataUploader.UploadResponse response = loginTask.execute();

            // Only a failure with resultCode -1, or an exception, leads to a retry; other failures
            // end the job.
            if (!response.success && response.resultCode == -1) { // 上传不成功，
                uploadResult = Job.Result.RESCHEDULE; // 那么进行重新安排
            } else {
                uploadResult = Job.Result.SUCCESS; // 成功
            }
        } catch(Exception e) {
            uploadResult = Job.Result.RESCHEDULE; // 出现异常，以后进行重新安排
        }

        return uploadResult;
    }

    /**
     * The tag must equal the "LoginJob" case in LightJobCreator.
     */
    public static void schedule() {
        final JobRequest.Builder builder = new JobRequest.Builder("LoginJob")
                .setExecutionWindow(1000L, 2000L) // 执行窗口
                .setBackoffCriteria(5000L, JobRequest.BackoffPolicy.EXPONENTIAL) // 重试间隔
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .setRequiresStorageNotLow(true);
        builder.build().schedule(); // 根据构造器直接调度
    }
}
