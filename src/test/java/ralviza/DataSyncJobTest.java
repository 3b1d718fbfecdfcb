/*
 * Runs the app's scheduled data sync job the way the platform job service would, and checks that
 * it uploads a pending reading. After login, a reading from a minute ago is saved, which puts one
 * entry in the upload queue. The job scheduled under the tag DataSyncJob is then looked up by id
 * and executed through JobProxy.Common, and the queue must end up empty.
 */
package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdenor.light.Host;
import com.evdenor.light.SignedIn;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.v21.PlatformJobService;
import com.evernote.android.job.util.JobCat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataSyncJobTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The sync job the app schedules at start, run as the job scheduler runs it, uploads pending readings. */
    @Test
    public void scheduledSyncUploadsPendingReadings() throws Exception {
        SignedIn.login(cloud, "13900060001", "Walker");
        DataRecord record = new DataRecord();
        record.setType(16);
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis() - 60000L);
        record.setValue("{}");
        CursorReader.getInstance().save(record);
        assertEquals(1, UploadHomeDao.getInstance().queryByTimeRange(0, Long.MAX_VALUE).size());

        // Takes the first request under the tag. next throws if the app scheduled none.
        int id = JobManager.instance().getAllJobRequestsForTag("DataSyncJob").iterator().next().getJobId();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        JobProxy.Common job = new JobProxy.Common(service, new JobCat("host"), id);
        // Runs the pending request directly on this thread and expects a success result.
        assertEquals(Job.Result.SUCCESS, job.executeJobRequest(job.getPendingRequest(true, true), null));
        assertTrue(UploadHomeDao.getInstance().queryByTimeRange(0, Long.MAX_VALUE).isEmpty());
    }
}
