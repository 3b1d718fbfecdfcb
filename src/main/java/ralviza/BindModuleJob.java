package ralviza;

import android.support.annotation.NonNull;

/**
 * Uploads device info for the sid and hand type held in the extras.
 */
public class BindModuleJob extends sb {
    @NonNull
    @Override
    protected sb.b a(sb.a params) {
        JobExtras extras = params.d();
        // Missing extras fall back to "" and 0.
        String sid = extras.getString("sid", "");
        int handType = extras.getInt("hand_type", 0);
        DeviceInfoUpload deviceInfoUpload = new DeviceInfoUpload(sid, handType);
        sb.b uploadResult;
        try {
            DataUploader.UploadResponse response = deviceInfoUpload.upload();
            // Only result code -1 or an exception reschedules. Any other failure returns SUCCESS
            // and is not retried.
            if (!response.success && response.resultCode == -1) { // 上传不成功，
                uploadResult = sb.b.RESCHEDULE; // 那么进行重新安排
            } else {
                uploadResult = sb.b.SUCCESS; // 成功
            }
        } catch(Exception e) {
            uploadResult = sb.b.RESCHEDULE; // 出现异常，以后进行重新安排
        }

        return uploadResult;
    }

    public static void schedule(String sid, int handType) {
        JobExtras jobExtras = new JobExtras();
        jobExtras.putString("sid", sid);
        jobExtras.putInt("hand_type", handType);

        // The tag must equal the case in LightJobCreator.createJob, or no job is created for it.
        final sh.b builder = new sh.b("BindModuleJob")
                .a(1000L, 2000L) // 执行窗口
                .a(5000L, sh.a.EXPONENTIAL) // 重试间隔
                .b(false)
                .a(sh.c.CONNECTED)
                .a(true)
                .a(jobExtras)
                .c(true)
                .d(true);
        builder.a().w(); // 根据构造器直接调度
    }
}
