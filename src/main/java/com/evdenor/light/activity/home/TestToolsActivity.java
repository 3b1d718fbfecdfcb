/*
 * A debug screen whose buttons act directly on app state. They copy the app's database files to
 * and from the log directory, log in with the saved user on a worker thread, and reset the stored
 * last-report date. They can also delete the newest week or month report record, start the timed
 * report service, and open the newest month report. findIds wires the buttons once from onCreate.
 * Every result goes to one TextView; the login result comes back through the handler into
 * onMessage.
 */
package com.evdenor.light.activity.home;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ralviza.AccountApi;
import ralviza.AppConstants;
import ralviza.BaseActivity;
import ralviza.DataUtils;
import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.ToastUtils;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.service.TimedReportService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class TestToolsActivity extends BaseActivity implements WeakMessageHandler.MessageListener {
  /**
   * Carries the worker thread's login result back to onMessage, so the TextView is updated through
   * the handler and not from the worker thread.
   */
  private WeakMessageHandler handler = new WeakMessageHandler(this);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    findIds();
  }

  @Override protected int getLayoutResId() {
    return R.layout.activity_test_tool;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * The log area shared by all buttons. Backup, restore and the report-delete buttons replace its
   * text with setText; the others append to it.
   */
  private TextView resultView;

  public void findIds() {
    resultView = (TextView) findViewById(R.id.test_result);

    findViewById(R.id.backup_database).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Copies four databases out of the app's private databases directory into
        // AppConstants.LOG_DIR under the same names, overwriting earlier copies. A database that
        // does not exist is skipped by copyFile without any notice.
        final String packageName = getPackageName();
        copyFile("/data/data/" + packageName + "/databases/upload.db",
            AppConstants.LOG_DIR + File.separator + "upload.db");
        copyFile("/data/data/" + packageName + "/databases/body37_light.db",
            AppConstants.LOG_DIR + File.separator + "body37_light.db");
        copyFile("/data/data/" + packageName + "/databases/family.db",
            AppConstants.LOG_DIR + File.separator + "family.db");
        copyFile("/data/data/" + packageName + "/databases/hulk.db",
            AppConstants.LOG_DIR + File.separator + "hulk.db");
        String path = "/data/data/" + packageName + "/databases";
        File file = new File(path);
        resultView.setText("backup done\n");
        // The listing shows what is in the databases directory now, not what was copied; names are
        // appended one per line after the status line.
        if (file != null && file.exists()) {
          String[] files = file.list();
          for (String fileName : files) {
            resultView.append(fileName + "\n");
          }
        }
      }
    });
    findViewById(R.id.restore_database).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Copies three backups from the log directory back over the live database files. family.db
        // is not part of this set.
        final String packageName = getPackageName();
        copyFile(AppConstants.LOG_DIR + File.separator + "upload.db",
            "/data/data/" + packageName + "/databases/upload.db");
        copyFile(AppConstants.LOG_DIR + File.separator + "body37_light.db",
            "/data/data/" + packageName + "/databases/body37_light.db");
        copyFile(AppConstants.LOG_DIR + File.separator + "hulk.db",
            "/data/data/" + packageName + "/databases/hulk.db");
        resultView.setText("restore done\n");
        String path = "/data/data/" + packageName + "/databases";
        File file = new File(path);
        if (file != null && file.exists()) {
          String[] files = file.list();
          for (String fileName : files) {
            resultView.append(fileName + "\n");
          }
        }
      }
    });
    findViewById(R.id.test_login).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ToastUtils.showToast(TestToolsActivity.this, "test login");
        resultView.append(new Date() + ", begin login \n");

        // The login runs on a new thread so the click returns at once. The start time is already
        // logged, and the result line is added when onMessage runs.
        new Thread(new Runnable() {
          @Override public void run() {
            boolean result = AccountApi.loginWithSavedUser();
            // message 1001 carries the login result in arg1
            handler.obtainMessage(1001, result ? 1 : 0, 0).sendToTarget();
          }
        }).start();
      }
    });
    // Written once at setup, so the app id heads the log until a button that uses setText clears
    // it.
    resultView.append("\ncurrent AppId: " + LightApplication.getAppId() + "\n");
    Log.i("TestToolsActivity", "findIds: current AppId: " + LightApplication.getAppId());
    findViewById(R.id.test_report_clear).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Stores the start of the current week, formatted as a day, under latest_data_date.
        String lastDate =
            DataUtils.formatDayOf(DataUtils.getWeekStart(Calendar.getInstance()));
        ToastUtils.showToast(TestToolsActivity.this, "set last report:" + lastDate);
        LightProvider.putScspString("latest_data_date", lastDate);
      }
    });

    findViewById(R.id.test_report_delete_week).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Only the first row of the type-12 query is examined. Its record is deleted remotely, and
        // key_week_report cleared, only when its time is later than the week start; otherwise it
        // is shown as the last report. The week start is printed first so the comparison can be
        // checked.
        Calendar calendar = DataUtils.getWeekStart(Calendar.getInstance());
        resultView.setText(DataUtils.formatDateTime(calendar.getTimeInMillis()));
        Cursor cursor = CursorReader.queryCursorByType(TestToolsActivity.this, 12);
        if (cursor.moveToFirst()) {
          HomeSubDataModel data = new HomeSubDataModel(CursorReader.readRecord(cursor));
          if (data.getTime() > calendar.getTimeInMillis()) {
            CursorReader.deleteRemote(data.getItemId());
            LightProvider.putScspString("key_week_report", "");
            resultView.append("\n deleted: WeekReport:" + data);
          } else {
            resultView.append("\n last: WeekReport:" + data);
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      }
    });
    findViewById(R.id.test_report_delete_month).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Same steps as the week button, using the month start, record type 13 and
        // key_month_report.
        Calendar calendar = DataUtils.getMonthStart(Calendar.getInstance());
        resultView.setText(DataUtils.formatDateTime(calendar.getTimeInMillis()));
        Cursor cursor = CursorReader.queryCursorByType(TestToolsActivity.this, 13);
        if (cursor.moveToFirst()) {
          HomeSubDataModel data = new HomeSubDataModel(CursorReader.readRecord(cursor));
          if (data.getTime() > calendar.getTimeInMillis()) {
            CursorReader.deleteRemote(data.getItemId());
            LightProvider.putScspString("key_month_report", "");
            resultView.append("\n deleted: MonthReport:" + data);
          } else {
            resultView.append("\n last: MonthReport:" + data);
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      }
    });

    findViewById(R.id.test_trigger_week).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ToastUtils.showToast(TestToolsActivity.this, "trigger_week_report");
        // Both triggers pass the application instance rather than this activity as the context for
        // the service.
        TimedReportService.startWeekReport(LightApplication.getInstance());
      }
    });
    findViewById(R.id.test_trigger_month).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ToastUtils.showToast(TestToolsActivity.this, "trigger_month_report");
        TimedReportService.startMonthReport(LightApplication.getInstance());
      }
    });

    findViewById(R.id.start_month_activity).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Opens MonthReportActivityV2 with the first type-13 record; if there is no row, only a
        // note is shown.
        Cursor cursor = CursorReader.queryCursorByType(TestToolsActivity.this, 13);
        if (cursor.moveToFirst()) {
          openWithData(MonthReportActivityV2.class,
              new HomeSubDataModel(CursorReader.readRecord(cursor)), true);
        } else {
          resultView.setText("no month report");
        }
        cursor.close();
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Copies path1 to path2 in buffer-sized chunks, creating or truncating path2, and prints the
   * running byte total after each chunk. A missing source creates no output file. Any exception,
   * including one from opening path2, is printed and swallowed, so callers cannot tell success
   * from failure.
   */
  public static void copyFile(String path1, String path2) {
    try {
      int bytesum = 0;
      int byteread = 0;
      File oldfile = new File(path1);
      if (oldfile.exists()) { // 文件存在时
        InputStream inStream = new FileInputStream(path1); // 读入原文件
        try {
        // The nested finally blocks close the output before the input, and still close the input
        // if opening the output throws.
        FileOutputStream fs = new FileOutputStream(path2);
        try {
        byte[] buffer = new byte[1444];
        while ((byteread = inStream.read(buffer)) != -1) {
          bytesum += byteread; // 字节数 文件大小
          System.out.println(bytesum);
          fs.write(buffer, 0, byteread);
        }
        } finally {
          fs.close();
        }
        } finally {
          inStream.close();
        }
      }
    } catch (Exception e) {
      System.out.println("error  ");
      e.printStackTrace();
    }
  }

  /**
   * Only message 1001 is handled. An arg1 of 1 means the login succeeded; any other value means it
   * failed.
   */
  @Override public void onMessage(Message msg) {
    if (1001 == msg.what) {
      boolean result = msg.arg1 == 1;
      resultView.append(new Date() + ", login result:" + result + "\n");
    }
  }
}
