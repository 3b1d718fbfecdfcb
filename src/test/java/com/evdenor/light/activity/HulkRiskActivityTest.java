/*
 * Follows the risk screens from the programme's home. The first risk name on home must match a row
 * of the risk list, and tapping that row opens BrowserActivity with a title built from the risk.
 * The help button leads to the questions and knowledge pages, where the same risk's knowledge row
 * opens an article too. Each next screen is built from the intent taken off the application
 * shadow's queue of started activities.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HulkRiskActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The day's risks open from home; a risk, its questions and the knowledge pages lead to their articles. */
    @Test
    public void risksLeadToQuestionsAndKnowledge() throws Exception {
        HulkMember.join(cloud, "13900090401");
        Application app = RuntimeEnvironment.getApplication();
        HulkHomeActivity home = HulkMember.homeWithData();
        // The name is kept to find the same risk on the list and on the knowledge page.
        String first = ((TextView) home.findViewById(R.id.hulk_risk_1_name)).getText().toString();
        home.findViewById(R.id.hulk_risk).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        HulkRiskActivity risks = HulkMember.show(HulkRiskActivity.class, next);
        RecyclerView list = risks.findViewById(R.id.recycle_view);
        // More than three entries must be listed for the day.
        assertTrue(list.getAdapter().getItemCount() > 3);
        // The list's second child is the row expected to show home's first risk.
        View row = list.getChildAt(1);
        assertEquals(first, ((TextView) row.findViewById(R.id.risk_name)).getText().toString());
        row.performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), article.getComponent().getClassName());
        // The article's "title" extra is the knowledge title formatted with the risk name, e.g.
        // the string with the first risk's name in it.
        assertEquals(risks.getString(R.string.hulk_risk_knowledge_title, first), article.getStringExtra("title"));

        risks.findViewById(R.id.iv_share).performClick(); // the help button
        HulkQAAndKnowledgeActivity help = HulkMember.show(HulkQAAndKnowledgeActivity.class, shadowOf(app).getNextStartedActivity());
        // Only proves the first question is shown; find fails the test otherwise.
        HulkMember.find(help.getWindow().getDecorView(), R.string.hulk_help_qa_q1);
        ((View) HulkMember.find(help.getWindow().getDecorView(), R.string.hulk_knowledge_fragment).getParent()).performClick();
        // Gives the knowledge page time to load its rows before they are searched.
        HulkMember.settle();
        View item = HulkMember.find(help.getWindow().getDecorView(), first); // the risk's knowledge row
        // The text found is a label inside the row, so it climbs to the item view directly under
        // the RecyclerView and clicks that instead of the label.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
