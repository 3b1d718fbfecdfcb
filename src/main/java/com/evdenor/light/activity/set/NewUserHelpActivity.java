/*
 * Shows a two-page help screen, a guide page and a Q&A page in a ViewPager, with two tab labels
 * kept in step with the visible page. Tab clicks move the pager and recolor the tabs, while swipes
 * reach onPageSelected, which only recolors. On start it initialises the feedback SDK and stores
 * the unread feedback count on LightApplication. The title bar's right button opens the feedback
 * screen when a network is available.
 */
package com.evdenor.light.activity.set;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ralviza.TabActivity;
import ralviza.HelpGuideFragment;
import ralviza.HelpQaFragment;
import ralviza.NetworkUtils;
import ralviza.ToastUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

public class NewUserHelpActivity extends TabActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private int currentPage;
    private int feedbackItemId;
    private TextView guideTab;
    private TextView qaTab;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Sets up the title bar and caches resources, which selectTab needs before any tab click
        // or page change.
        getRunningInstance();

        initFeedback();
    }

    private void initFeedback() {
        FeedbackAPI.init(getApplication(), "YOUR_FEEDBACK_APP_KEY");
        // On success the unread count is stored on the application; errors are ignored and leave
        // the stored count unchanged.
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(int unreadCount) {
                LightApplication.setFeedback(unreadCount);
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.help_manual;
    }

    private void initViews() {
        this.viewPager = (ViewPager) findViewById(R.id.help_viewpager);
        HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(adapter);
        this.viewPager.addOnPageChangeListener(this);


        this.guideTab = (TextView) findViewById(R.id.help_guide_btn);
        this.guideTab.setOnClickListener(this);

        this.qaTab = (TextView) findViewById(R.id.help_qa_btn);
        this.qaTab.setOnClickListener(this);

    }

    public void getRunningInstance() {
        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.ui_home_user_help), this);

        this.resources = getResources();

        // setRightButton returns an id for the new button, and onClick compares against it because
        // that button is not a field.
        this.feedbackItemId = titleBar.setRightButton(this.resources.getDrawable(R.drawable.help_feedback), this);
    }

    /**
     * notify is true for tab clicks so the pager moves; onPageSelected passes false because the
     * pager is already on that page. The chosen tab gets the red selector colors and the other
     * plain black; an index other than 0 or 1 changes nothing.
     */
    private void selectTab(int index, boolean notify) {
        if (index == 0) {
            if (notify)
                this.viewPager.setCurrentItem(0);
            this.guideTab.setTextColor(this.resources.getColorStateList(R.color.common_red_text_selector));
            this.qaTab.setTextColor(this.resources.getColor(R.color.font_common_black4));
        } else if (index == 1) {
            if (notify)
                this.viewPager.setCurrentItem(1);
            this.qaTab.setTextColor(this.resources.getColorStateList(R.color.common_red_text_selector));
            this.guideTab.setTextColor(this.resources.getColor(R.color.font_common_black4));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == this.guideTab)
            selectTab(0, true);
        else if (v == this.qaTab)
            selectTab(1, true);
        else if (id == this.feedbackItemId){
            // Without a network only a toast shows; otherwise the unread count is cleared before
            // the feedback screen opens.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showToast(this, R.string.err_no_network);
            }else{
                LightApplication.setFeedback(0);
                FeedbackAPI.openFeedbackActivity();
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        this.currentPage = arg0;
        selectTab(arg0, false);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    class HelpPagerAdapter extends FragmentStatePagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the Q&A page and every other position the guide, so with getCount
            // returning 2, page 0 is the guide. A new fragment is built each time the adapter asks
            // for a page.
            return position == 1 ? new HelpQaFragment() : new HelpGuideFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
