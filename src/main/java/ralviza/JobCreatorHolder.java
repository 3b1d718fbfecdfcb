/*
 * Keeps an ordered list of JobCreator2 instances and builds a job for a tag by asking them in
 * insertion order. The first non-null result is returned. The list is read and changed only while
 * holding lock, and creators are called after the lock is released.
 */
package ralviza;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.JobCat;

import java.util.ArrayList;
import java.util.List;

/**
 * JobCreator Holder class
 */
class JobCreatorHolder {
    private static final JobCat logger = new JobCat("JobCreatorHolder");

    private final List<JobCreator2> creators = new ArrayList<>();
    private final Object lock = new Object();

    public JobCreatorHolder() {
    }

    public void addCreator(JobCreator2 creator) {
        synchronized (lock) {
            creators.add(creator);
        }
    }

    /**
     * Under the lock it takes either the sole creator or a copy of the list. It returns null when
     * no creator is registered or every creator declines the tag.
     */
    public Job createJob(String tag) {
        JobCreator2 singleCreator = null;
        List <JobCreator2> multiCreators = null;

        synchronized (lock) {
            int creatorsCount = creators.size();
            if (creatorsCount == 0) {
                logger.w("no JobCreator added");
                return null;
            } else if (creatorsCount == 1) {
                singleCreator = creators.get(0);
            } else {
                // iterate over a copy so creators can be added meanwhile
                multiCreators = new ArrayList<>(creators);
            }
        }

        if (singleCreator != null) {
            Job job = singleCreator.createJob(tag);
            if (job != null) {
                return job;
            }
        } else if (multiCreators != null) {
            for (JobCreator2 c : multiCreators) {
                Job job = c.createJob(tag);
                if (job != null) {
                    return job;
                }
            }
        }

        return null;
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return creators.isEmpty();
        }
    }
}
