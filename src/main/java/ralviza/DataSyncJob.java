/*
 * Uploads pending data through DataUploader.uploadPendingData every 10800000 ms (three hours)
 * while a network is connected. It always reports SUCCESS, so a failed run waits for the next
 * period rather than retrying.
 */
package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import android.support.annotation.NonNull;

public class DataSyncJob extends Job {
    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        DataUploader.uploadPendingData(getContext());
        return Job.Result.SUCCESS; // 成功
    }

    public static void schedule() { // 这个建立任务
        // setUpdateCurrent(true) replaces an existing request with this tag, so repeated schedule
        // calls keep a single periodic job.
        final JobRequest.Builder builder = new JobRequest.Builder("DataSyncJob")
                .setPeriodic(10800000L, JobRequest.MIN_FLEX) // 3小时
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true);
        builder.build().schedule(); // 根据构造器直接调度

    }
}
