/*
 * Hosts a two-page screen, a question page and a knowledge page, in a ViewPager with a TabHost
 * above it. Both tabs point at the same placeholder content, so the pager shows the pages and the
 * two widgets only follow each other: a swiped page selects its tab, and a tapped tab moves the
 * pager. The knowledge page receives the HealthRecord from the intent, and clicks on its items
 * arrive as bus events that open a browser screen. The page listener and the bus handler are
 * removed in onDestroy.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ralviza.DataBinder;
import ralviza.TabActivity;
import ralviza.HulkKnowledgeFragment;
import ralviza.HulkQaFragment;
import ralviza.HulkQaKnowledgeBinding;
import ralviza.BusHolder;
import ralviza.HealthRecord;
import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HulkQAAndKnowledgeActivity extends TabActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private TabHost tabHost;
    private HulkQaKnowledgeBinding binding;

    private HealthRecord riskData;
    private EventHandler eventHandler = new EventHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a HealthRecord under "extra.data". It is passed only to the
        // knowledge page.
        riskData = (HealthRecord) getIntent().getExtras().getSerializable("extra.data");
        binding = (HulkQaKnowledgeBinding) DataBinder.inflate(LayoutInflater.from(this), R.layout.activity_hulk_qa_and_knowledge, null, false);
        setContentView(binding.getRoot());

        ClickHandler handler = new ClickHandler();
        binding.setHandler(handler);

        pager = binding.viewPager;
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        // Tab order must match the adapter, with tab 0 the question page and tab 1 the knowledge
        // page, because tab and page indexes are used interchangeably.
        tabHost.addTab(createTab(getString(R.string.hulk_qa_fragment), true));
        tabHost.addTab(createTab(getString(R.string.hulk_knowledge_fragment), true));

        BusHolder.getBus().register(eventHandler);
    }

    private TabHost.TabSpec createTab(String name, boolean addDivider) {
        TabHost.TabSpec spec = tabHost.newTabSpec(name);
        // Every tab uses the same content view; the visible page comes from the pager, not from
        // the tab.
        spec.setContent(R.id.real_content);

        View indicator = getLayoutInflater().inflate(R.layout.fragment_indicator_hulk, null);
        TextView text = (TextView) indicator.findViewById(R.id.text);
        text.setText(name);
        // Both tabs are created with addDivider true, so each indicator shows its vertical
        // divider.
        if (addDivider) {
            indicator.findViewById(R.id.vertical_divider).setVisibility(View.VISIBLE);
        }
        spec.setIndicator(indicator);
        return spec;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing here
    }

    @Override
    public void onPageSelected(int position) {
        // This calls onTabChanged, which moves the pager to the position it already shows, so the
        // two listeners settle after one round.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing here
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pager.removeOnPageChangeListener(this);
        BusHolder.getBus().unregister(eventHandler);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Example: tapping the second tab gives index 1, and the pager shows the knowledge page.
        int pos = tabHost.getCurrentTab();
        pager.setCurrentItem(pos);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class EventHandler {
        private EventHandler() {

        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleKnowledgeClickEvent(HulkKnowledgeFragment.RiskItem event) {
            // The title is formatted from the item's description, and the browser intent is built
            // with its advice text.
            Intent intent = DataUtils.buildBrowserIntentFromHulk(HulkQAAndKnowledgeActivity.this, getString(R.string.hulk_risk_knowledge_title, event.description), event.advice);
            openIntent(intent);
        }
    }

    public class ClickHandler {

        public void goBack(View view) {
            onBackPressed();
        }
    }

    /**
     * Keeps one instance per position: getItem creates a page on its first request and returns the
     * cached one afterwards.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        private final int LENGTH = 2;
        private ArrayList<Fragment> fragments = new ArrayList<>(LENGTH);

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            // The list is filled with two nulls so that getItem can test, remove and insert at
            // indexes 0 and 1.
            for (int i = 0; i < LENGTH; i++) {
                fragments.add(i, null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (fragments.get(0) == null) {
                        fragments.remove(0);
                        HulkQaFragment f1 = new HulkQaFragment();
                        fragments.add(0, f1);
                    }
                    break;
                case 1:
                    if (fragments.get(1) == null) {
                        fragments.remove(1);
                        HulkKnowledgeFragment f2 = new HulkKnowledgeFragment();
                        // The knowledge page gets the record read in onCreate.
                        f2.setRisk(riskData);
                        fragments.add(1, f2);
                    }
                    break;
            }
            // Any position other than 0 or 1 skips the switch and fails here, since the list holds
            // only two entries.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return LENGTH;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the tab indicators carry the names.
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
