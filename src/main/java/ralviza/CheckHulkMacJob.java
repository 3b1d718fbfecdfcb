/*
 * Runs a HulkMacCheck as a one-off background job that starts about one to two seconds after
 * schedule, once a network is connected, and maps its response to a job result. A failed response
 * with resultCode -1, or any exception, yields RESCHEDULE, so the job is retried with exponential
 * backoff starting at 5000 ms; every other outcome ends the job.
 */
package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import android.support.annotation.NonNull;

public class CheckHulkMacJob extends Job {
    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        HulkMacCheck check = new HulkMacCheck();
        Job.Result uploadResult;
        try {
            DataUploader.UploadResponse response = check.checkHulkMac();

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

    public static void schedule() {
        // The tag must equal the "CheckHulkMacJob" case in LightJobCreator.
        final JobRequest.Builder builder = new JobRequest.Builder("CheckHulkMacJob")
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
