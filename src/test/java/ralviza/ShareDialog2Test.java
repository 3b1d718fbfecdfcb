/*
 * Drives the sport-day sharing and journal flows through real activities and dialogs under
 * Robolectric. Each test signs a user in, saves one day's sport record through CursorReader and
 * opens it in NewFragmentActivity. A click then opens the share or journal dialog, whose summary
 * field starts ShareInputActivity, and the text confirmed there comes back into the dialog. The
 * checks cover the share picture written to the image folder and the favourite flag and note kept
 * in the stored record.
 */
package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.ShareInputActivity;
import com.evdenor.light.activity.fragment.NewFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareDialog2Test {

    /** A signed-in user's day of sport, opened the way the home list opens it. */
    private static Activity openSportDay() throws Exception {
        CloudServer cloud = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // A random suffix gives each run a different number for the sign-in.
        SignedIn.login(cloud, "1380000" + (8800 + new java.util.Random().nextInt(1000)), "Sharer");
        SportHourModel hour = new SportHourModel();
        hour.walkSteps = 5200;
        SportHourModel day = new SportHourModel();
        day.walkSteps = 5200;
        // The day wraps one hour with the same 5200 steps, which the journal dialog later shows as
        // its first value.
        day.hours = new SportHourModel[]{hour};
        DataRecord record = new DataRecord();
        // Stamping the record now, in the device's zone, is what lets the journal test find it
        // again with today's queryListByDay.
        record.setTimeAndZone(DataUtils.getTimeZoneOffsetQuarters(), System.currentTimeMillis());
        // Type 7 has to match the extra.type given to the activity and the type queried back in
        // the journal test.
        record.setType(7);
        record.setValue(DataUtils.toJson(day, SportHourModel.class));
        CursorReader.getInstance().save(record);
        ArrayList<Object> rows = new ArrayList<>();
        rows.add(new HomeSubDataModel(record));
        Activity detail = Robolectric.buildActivity(NewFragmentActivity.class, new Intent(app, NewFragmentActivity.class)
                .putExtra("tab", "sport").putExtra("extra.data", rows).putExtra("extra.type", 7))
                .setup().windowFocusChanged(true).get();
        Host.draw(detail);
        return detail;
    }

    /** Types a comment on the input screen the summary opened, and confirms it. */
    private static void comment(String text) {
        // The summary click only recorded an intent for ShareInputActivity; the activity is built
        // here from that intent.
        Activity input = Robolectric.buildActivity(ShareInputActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) input.findViewById(R.id.share_input)).setText(text);
        input.findViewById(R.id.iv_share).performClick();
    }

    @Test
    public void dayOfSportIsSharedWithTheUsersComment() throws Exception {
        Activity detail = openSportDay();
        detail.findViewById(R.id.iv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.share_summary).performClick();
        comment("Walked to work");
        assertEquals("Walked to work", ((TextView) dialog.findViewById(R.id.share_summary)).getText().toString());

        dialog.findViewById(R.id.share_wx).performClick();
        // Sharing to WeChat is expected to leave exactly one share_pic_ image in the image
        // directory and to close the dialog.
        String[] pictures = new File(AppConstants.IMAGE_DIR).list();
        assertTrue(pictures != null && pictures.length == 1 && pictures[0].startsWith("share_pic_"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void dayOfSportIsKeptInTheJournalWithANote() throws Exception {
        Activity detail = openSportDay();
        detail.findViewById(R.id.ll_favorite_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView steps = (TextView) ((ViewGroup) dialog.findViewById(R.id.journal_content)).getChildAt(0)
                .findViewById(R.id.journal_content_value);
        assertEquals("5200", steps.getText().toString());

        dialog.findViewById(R.id.journal_summary).performClick();
        comment("Long walk");
        dialog.findViewById(R.id.journal_record_btn).performClick();
        // Reads back today's type-7 records; the first must now be marked favourite and carry the
        // note inside its JSON value.
        DataRecord kept = CursorReader.getInstance().queryListByDay(
                DataUtils.formatDayOf(java.util.Calendar.getInstance()), 7, null).get(0);
        assertTrue(kept.favorite);
        assertTrue(kept.getValue(), kept.getValue().contains("Long walk"));
    }
}
