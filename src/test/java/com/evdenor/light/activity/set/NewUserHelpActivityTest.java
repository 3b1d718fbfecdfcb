/*
 * Checks the help screen under Robolectric. The Q&A button moves its pager to the second page, and
 * the Q&A list holds one child per question in the error_of_drive array. Tapping a question shows
 * a dialog titled with the detail string at the same index.
 */
package com.evdenor.light.activity.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewUserHelpActivityTest {

    @Before
    public void startHost() throws Exception {
        // The cloud that Host.start returns is not needed here.
        Host.start();
    }

    /** The help opens on the guide; the Q&A tab lists each question, and a question opens its answer. */
    @Test
    public void questionsShowTheirAnswers() throws Exception {
        NewUserHelpActivity help = Robolectric.buildActivity(NewUserHelpActivity.class).setup().windowFocusChanged(true).get();
        help.findViewById(R.id.help_qa_btn).performClick();
        assertEquals(1, ((ViewPager) help.findViewById(R.id.help_viewpager)).getCurrentItem());
        ViewGroup list = help.findViewById(R.id.help_qa_content);
        assertEquals(help.getResources().getStringArray(R.array.error_of_drive).length, list.getChildCount());
        // The second question is tapped and checked against the second detail entry, so the list
        // must keep the arrays' order.
        list.getChildAt(1).performClick();
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer.isShowing());
        assertEquals(help.getResources().getStringArray(R.array.error_detail_of_drive)[1],
                ((TextView) answer.findViewById(R.id.dlg_title)).getText().toString());
    }
}
