package ralviza;

import android.support.annotation.NonNull;

public class DataSyncJob extends sb {
    @NonNull
    @Override
    protected sb.b a(sb.a params) {
        // Returns SUCCESS whatever the upload does. An exception propagates out of this method.
        DataUploader.uploadRawData(g());
        return sb.b.SUCCESS; // 成功
    }

    public static void schedule() { // 这个建立任务
        // Tag must match LightJobCreator.createJob.
        final sh.b builder = new sh.b("DataSyncJob")
                .b(10800000L, sh.d) // 3小时
                .a(sh.c.CONNECTED)
                .a(true)
                .c(true);
        builder.a().w(); // 根据构造器直接调度

    }
}
