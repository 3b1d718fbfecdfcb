/*
 * Shows one family member's data history on two synced pages, by date and by category, under a
 * title bar with back and call buttons. onCreate looks up the member by the "extra.uid" extra and
 * finishes if none is found. Otherwise it adjusts some member settings, saves them if anything
 * changed, cancels that member's notification, and builds the header controller, pager and tabs.
 * onResume reloads the member from FamilyFriendManager so the header reflects outside changes, and
 * it closes the activity if the member is gone. Pages and tabs mirror each other by index, and on
 * the first tab back is offered to the by-date fragment first.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import ralviza.DataByDateFragment;
import ralviza.DataCategoryFragment;
import ralviza.FamilyPopupController;
import ralviza.TabActivity;
import ralviza.NotificationHelper;
import ralviza.FamilyFriendManager;
import ralviza.TitleBar2;
import ralviza.ToastUtils;

import com.evdenor.light.R;

import java.util.ArrayList;

public class FamilyMemberFragmentActivity extends TabActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, TabHost.OnTabChangeListener {
    private ViewPager viewPager;
    private MemberPagerAdapter pagerAdapter;
    private TabHost tabHost;

    private FamilyFriendManager.FamilyFriend member;
    private FamilyPopupController headerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is built in code, and this activity receives clicks on both its icons
        // through onClick.
        TitleBar2 titleBar = new TitleBar2(this);
        titleBar.setRightIcon(R.drawable.family_action_call, this);
        titleBar.showLeftIcon();
        titleBar.setLeftClickListener(this);

        if (getIntent() != null) {
            final String uid = getIntent().getStringExtra("extra.uid");
            // A lookup that finds nothing leaves member null, which the check just below handles.
            member = FamilyFriendManager.getInstance().getFriend(uid);
        }

        if (member == null) {
            // Returning right after finish skips the rest of setup, so viewPager, tabHost and
            // headerController stay null. onResume and onDestroy check for that before using them.
            finish();
            return;
        }

        titleBar.setTitle(member.getDisplayName());
        // needSave gathers both changes below so the member is written back at most once.
        boolean needSave = false;
        String appKey = member.getSelectedAppKey();
        // When flag 1 is not set, calls setGrant(1, false) and marks the member for saving.
        if (!member.isFlagSet(1)) {
            member.setGrant(1, false);
            needSave = true;
        }
        // Assign appkey
        if (!TextUtils.isEmpty(appKey) && TextUtils.isEmpty(member.selectAppId)) {
            // Runs only when an app key exists and no app id has been chosen yet; an existing
            // selectAppId is left as it is.
            member.setSelectedAppId(appKey);
            needSave = true;
        }
        // Also called in onResume, so each return to the screen cancels it again.
        NotificationHelper.cancelNotification(this, member, 1);

        if (needSave) {
            FamilyFriendManager.getInstance().updateFriend(member);
        }

        // Built from the title bar and the member; onResume passes it the refreshed member.
        headerController = new FamilyPopupController(this, titleBar, member);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter keeps the member it is given here and hands it to each fragment when that
        // fragment is first created.
        pagerAdapter = new MemberPagerAdapter(getSupportFragmentManager(), member);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        tabHost.addTab(createTabSpec(getString(R.string.data_history_by_date), true));
        // Two tabs for the two pages; only the first shows a divider.
        tabHost.addTab(createTabSpec(getString(R.string.data_history_by_category), false));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_family_member_fragment;
    }

    @Override
    public int getStatusBarColor() {
        return getResources().getColor(R.color.main_ui_color_red);
    }

    private TabHost.TabSpec createTabSpec(String text, boolean divider) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(text);
        tabSpec.setContent(R.id.real_content);
        View view = getLayoutInflater().inflate(R.layout.fragment_indicator, null);
        ((TextView) view.findViewById(R.id.text)).setText(text);
        if (divider) {
            view.findViewById(R.id.vertical_divider).setVisibility(View.VISIBLE);
        }

        tabSpec.setIndicator(view);
        return tabSpec;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (member != null && headerController != null) {
            // Reloaded on every resume so edits made elsewhere reach the header. The adapter's
            // fragments keep the member object they received at creation.
            member = FamilyFriendManager.getInstance().getFriend(member.uid);
            if (member == null) {
                finish();
                return;
            }

            headerController.onFamilyChanged(member);
            NotificationHelper.cancelNotification(this, member, 1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int index = tabHost.getCurrentTab();
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view's id with the title bar's right (call) and left (back) views.
        final long id = v.getId();
        if (id == R.id.tv_right) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
            // with no mobile number a toast is shown instead.
            if (member.hasCellPhone()) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + member.getPhone()));
                startActivity(intent);
            } else {
                ToastUtils.showToast(this, R.string.family_info_no_mobile);
            }
        } else if (id == R.id.tv_left) {
            // The left icon goes through onBackPressed, so it gets the same first-tab handling as
            // the system back key.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // getItem(0) returns the cached by-date fragment. When its allowsBack() returns true the
        // press stops here and the activity stays open.
        if (tabHost.getCurrentTab() == 0 && ((DataByDateFragment) pagerAdapter.getItem(0)).allowsBack()) {
            return;
        }

        super.onBackPressed();
    }

    class MemberPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>(2);
        /**
         * The member captured at construction; it is not updated when onResume reloads the
         * activity's member.
         */
        private FamilyFriendManager.FamilyFriend member;

        public MemberPagerAdapter(FragmentManager fm, FamilyFriendManager.FamilyFriend member) {
            super(fm);
            this.member = member;
            // Two null placeholders make get(0) and get(1) valid before the fragments exist.
            for (int i = 0; i < 2; i++) {
                fragments.add(i, null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (fragments.get(0) == null) {
                        fragments.remove(0);
                        DataByDateFragment fragment = new DataByDateFragment();
                        // The by-date page receives the member through setFilter and the category
                        // page through setCallback, each only once, when created.
                        fragment.setFilter(member);
                        fragments.add(0, fragment);
                    }
                    break;
                case 1:
                    if (fragments.get(1) == null) {
                        fragments.remove(1);
                        DataCategoryFragment fragment = new DataCategoryFragment();
                        fragment.setCallback(member);
                        fragments.add(1, fragment);
                    }
                    break;
                default:
                    break;
            }

            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
