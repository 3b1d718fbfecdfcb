/*
 * Presents three data history pages in a ViewPager kept in step with a TabHost strip: by date, by
 * category, and a journal. The activity supplies its layout through getLayoutResId rather than
 * calling setContentView. Swiping fires onPageSelected, which selects the matching tab; tapping a
 * tab fires onTabChanged, which moves the pager. Both directions use the same index from 0 to 2.
 * The adapter creates each fragment lazily and caches it, and on the first tab a back press is
 * offered to the by-date fragment first.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ralviza.DataByDateFragment;
import ralviza.DataCategoryFragment;
import ralviza.DataRecordFragment;
import ralviza.TabActivity;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

import java.util.ArrayList;

public class DataSetActivity extends TabActivity implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener {
    private ViewPager viewPager;
    private TabHost tabHost;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.data_history_title), this);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setShareViewVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter's three positions line up one-to-one with the three tabs added below.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);


        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        // Tabs are added in page order, so a tab's index equals its page index; the boolean turns
        // on the vertical divider, which the last tab omits.
        tabHost.addTab(createTabSpec(getString(R.string.data_history_by_date), true));
        tabHost.addTab(createTabSpec(getString(R.string.data_history_by_category), true));
        tabHost.addTab(createTabSpec(getString(R.string.data_history_journal), false));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_data_set;
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds one slot per page, so getItem can test and fill each slot by index.
         */
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>(3);

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // Seeding three nulls makes get(0) through get(2) valid before any fragment exists;
            // without them the get calls in getItem would throw IndexOutOfBoundsException.
            for (int i = 0; i < 3; i++) {
                fragments.add(i, null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Removing and then adding at the same index replaces the null placeholder and
                    // keeps the list at three entries. Later calls return the same instance.
                    if (fragments.get(0) == null) {
                        fragments.remove(0);
                        DataByDateFragment fragment = new DataByDateFragment();
                        fragments.add(0, fragment);
                    }
                    break;
                case 1:
                    if (fragments.get(1) == null) {
                        fragments.remove(1);
                        DataCategoryFragment fragment = new DataCategoryFragment();
                        fragments.add(1, fragment);
                    }
                    break;
                case 2:
                    if (fragments.get(2) == null) {
                        fragments.remove(2);
                        fragments.add(2, new DataRecordFragment());
                    }
                    break;
                // A position outside 0 to 2 still reaches fragments.get, which throws for it.
                default:
                    break;
            }

            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Has to match both the three list slots and the three tabs.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty, because the tab indicators carry the labels.
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    private TabHost.TabSpec createTabSpec(String text, boolean divider) {
        // The label text is also the tab's tag.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(text);
        // Every tab points at the same content view, since the pager, not the TabHost, shows the
        // pages.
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
        // Keeps the tab strip in step after a swipe.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so the pager stops calling back into this activity once it is
        // destroyed.
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        int index = tabHost.getCurrentTab();
        // The current tab index is used directly as the page index.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onBackPressed() {
        // getItem(0) returns the cached by-date fragment, creating it first if needed. When its
        // allowsBack() returns true the press is consumed and the activity stays open.
        if (tabHost.getCurrentTab() == 0 && ((DataByDateFragment)pagerAdapter.getItem(0)).allowsBack()) {
            return;
        }

        super.onBackPressed();
    }
}
