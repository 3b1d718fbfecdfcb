/*
 * Opens the older help screen, taps one question in its list and checks that a dialog comes up
 * showing exactly that question's answer text, taken from the help_contents string array.
 */
package com.evdenor.light.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evdenor.light.Host;
import com.evdenor.light.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserHelpActivityTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    /** The older help screen lists the questions; a tapped question shows its answer. */
    @Test
    public void tappedQuestionShowsItsAnswer() throws Exception {
        UserHelpActivity help = Robolectric.buildActivity(UserHelpActivity.class).setup().windowFocusChanged(true).get();
        ListView questions = help.findViewById(R.id.help_list);
        // Position 2 and id 2 select the third row; no row view is passed because the screen is
        // expected to use the position alone.
        questions.performItemClick(null, 2, 2);
        // The expected answer is read from the same resource array at the same index, so the check
        // follows the array if its wording changes.
        String answer = help.getResources().getStringArray(R.array.help_contents)[2];
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> shown = new ArrayList<>();
        // findViewsWithText collects every view in the dialog's window whose text contains the
        // answer; exactly one match means the answer is shown once.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, answer, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
