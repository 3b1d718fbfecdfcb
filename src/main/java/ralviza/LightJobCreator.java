/*
 * Maps each job tag to a new job instance and returns null for any other tag. Each tag string here
 * must match the one passed to JobRequest.Builder in that job's schedule method, or that job never
 * runs.
 */
package ralviza;

import com.evernote.android.job.Job;

public class LightJobCreator implements JobCreator2 {
    @Override
    public Job createJob(String tag) {
        Job job; // 根据任务的标签创建任务

        switch (tag) {
            case "DataSyncJob": { // 任务的类型
                job = new DataSyncJob();
            } break;

            case "CheckHulkMacJob": {
                job = new CheckHulkMacJob();
            } break;

            case "LoginJob": {
                job = new LoginJob();
            } break;

            case "BindModuleJob": {
                job = new BindModuleJob();
            } break;

            case "GetInsuranceJob": {
                job = new GetInsuranceJob();
            } break;

            default: {
                job = null;
            } break;
        }

        return job;
    }
}
