package ralviza;

/**
 * Job creator
 */
public interface JobCreator2 {
    /**
     * Create job by tag
     *
     * @param tag job tag
     *
     * @return Created job or null if creator fail create this type of job
     */
    Job createJob(String tag);
}
