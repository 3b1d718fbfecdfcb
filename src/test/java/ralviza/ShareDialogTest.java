/*
 * Opens the energy level-up dialog for a level-4 programme, follows its share button into
 * ShareDialog, types a comment through ShareInputActivity and shares to Weibo. The main looper is
 * idled after each step that posts work, so dialogs appear and text updates land before the
 * assertions run.
 */
package ralviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.ShareInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Sharing the programme's energy level from the level-up dialog, with a comment of the user's. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareDialogTest {

    @Test
    public void energyLevelIsSharedWithAShortComment() throws Exception {
        SignedIn.login(Host.start(), "13800007701", "Energetic");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        HulkEnergy energy = new HulkEnergy();
        energy.level = 4;
        new HulkEnergyUpDialog(home, energy).show();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> share = new ArrayList<>();
        // The share button is matched by content description, because the decor view is searched
        // with FIND_VIEWS_WITH_CONTENT_DESCRIPTION.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(share,
                home.getString(R.string.hulk_dialog_share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        // The dialog's rows are reached by index from the select panel's parent: child 2 holds the
        // level text and child 3 the comment field.
        ViewGroup root = (ViewGroup) dialog.findViewById(R.id.share_select_pannel).getParent();
        assertEquals(home.getString(R.string.hulk_share_energy_succ, 4), ((TextView) root.getChildAt(2)).getText().toString());
        root.getChildAt(3).performClick();
        Activity input = Robolectric.buildActivity(ShareInputActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) input.findViewById(R.id.share_input)).setText("Level four reached today, on to level five!");
        input.findViewById(R.id.iv_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 43-character comment shows only its first 30 characters in the dialog.
        assertEquals("Level four reached today, on t", ((TextView) root.getChildAt(3)).getText().toString());

        long sharedAt = System.currentTimeMillis();
        dialog.findViewById(R.id.share_weibo).performClick();
        // Only pictures whose name digits are at or after sharedAt count, so files left by earlier
        // tests are not matched.
        File[] pictures = new File(AppConstants.IMAGE_DIR).listFiles((dir, name) ->
                name.startsWith("share_pic_") && Long.parseLong(name.replaceAll("\\D", "")) >= sharedAt);
        assertEquals(1, pictures.length);
        assertFalse(dialog.isShowing());
    }
}
