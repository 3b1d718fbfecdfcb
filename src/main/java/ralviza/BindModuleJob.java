/*
 * Runs one device-information upload as a background job, passing the sid and hand type through
 * the job's extras. schedule stores both values under "sid" and "hand_type", and onRunJob reads
 * them back under the same keys to build a DeviceInfoUpload. The tag string must equal the
 * "BindModuleJob" case in LightJobCreator, or the scheduled request has no job to run.
 */
package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import android.support.annotation.NonNull;

public class BindModuleJob extends Job {
    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        PersistableBundleCompat extras = params.getExtras();
        String sid = extras.getString("sid", "");
        int handType = extras.getInt("hand_type", 0);
        DeviceInfoUpload deviceInfoUpload = new DeviceInfoUpload(sid, handType);
        Job.Result uploadResult;
        try {
            DataUploader.UploadResponse response = deviceInfoUpload.upload();
            // Only a failed response with resultCode -1 is retried; a failure with any other code
            // is reported as SUCCESS and is not run again.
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

    public static void schedule(String sid, int handType) {
        PersistableBundleCompat jobExtras = new PersistableBundleCompat();
        jobExtras.putString("sid", sid);
        jobExtras.putInt("hand_type", handType);

        // setUpdateCurrent(true) makes a new request replace a pending one with the same tag, so
        // the latest sid and hand type win.
        final JobRequest.Builder builder = new JobRequest.Builder("BindModuleJob")
                .setExecutionWindow(1000L, 2000L) // 执行窗口
                .setBackoffCriteria(5000L, JobRequest.BackoffPolicy.EXPONENTIAL) // 重试间隔
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setExtras(jobExtras)
                .setUpdateCurrent(true)
                .setRequiresStorageNotLow(true);
        builder.build().schedule(); // 根据构造器直接调度
    }
}
