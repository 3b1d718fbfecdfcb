package ralviza;

import android.support.annotation.NonNull;

import com.evdenor.light.LightApplication;

public class LoginJob extends sb {
    @NonNull
    @Override
    protected sb.b a(sb.a params) {

        // The user model and device key are read when the job runs, not when it is scheduled. This
        // constructor call is outside the try, so its exceptions propagate instead of
        // rescheduling.
        UserLoginTask loginTask = new UserLoginTask(LightApplication.getInstance().getUserModel(),
                DeviceInfo2.getInstance().buildDeviceKey(), false);
        sb.b uploadResult;
        try {
            DataUploader.UploadResponse response = loginTask.execute();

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

    public static void schedule() {
        // Tag must match LightJobCreator.createJob.
        final sh.b builder = new sh.b("LoginJob")
                .a(1000L, 2000L) // 执行窗口
                .a(5000L, sh.a.EXPONENTIAL) // 重试间隔
                .b(false)
                .a(sh.c.CONNECTED)
                .a(true)
                .c(true)
                .d(true);
        builder.a().w(); // 根据构造器直接调度
    }
}
