package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Job creator
 */
public interface JobCreator2 extends JobCreator {
    /**
     * Create job by tag
     *
     * @param tag job tag
     *
     * @return Created job or null if creator fail create this type of job
     */
    Job createJob(String tag);

    @Override
    default Job create(String tag) {
        return createJob(tag);
    }
}
