/*
 * Shows the guest-mode tab: a list for a new guest and, when GuestInfoStore has saved guests, a
 * second list of them under a header, with each adapter given both lists. The measuring button
 * loads whichever guest is selected into the measuring panel and shows it. Back closes that panel
 * before finishing, unless a registered BackPressHandler claims the press.
 */
package com.evdenor.light.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ralviza.BackPressHandler;
import ralviza.GuestExpandableAdapter;
import ralviza.GuestInfo;
import ralviza.GuestInfoStore;
import ralviza.GuestListAdapter;
import ralviza.TabActivity;
import ralviza.ViewSizeUtils;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.MainUiMeasuringView;

import java.util.ArrayList;

public class GuestActivity extends TabActivity implements OnClickListener{

    private ExpandableListView guestList;
    private ExpandableListView newGuestList;
    private MainUiMeasuringView measuringPanel;
    /**
     * Set from outside through setBackListener; when its allowsBack returns true, onBackPressed
     * does nothing more.
     */
    private BackPressHandler backListener;
    
    private GuestExpandableAdapter newGuestAdapter;
    private GuestListAdapter guestAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	MainTitleBar titlebar = (MainTitleBar) findViewById(R.id.title_bar);
	titlebar.setTitle(getString(R.string.guest_mode), this);
	titlebar.setFavoriteViewVisibility(View.GONE);
	titlebar.setShareViewVisibility(View.GONE);

	guestList = (ExpandableListView) findViewById(R.id.elv_guest);
        newGuestList = (ExpandableListView) findViewById(R.id.elv_new_guest);
	ViewSizeUtils.fitListViewHeight(newGuestList);
        newGuestAdapter = new GuestExpandableAdapter(this, newGuestList, guestList);
        newGuestList.setAdapter(newGuestAdapter);
        newGuestList.setOnGroupClickListener(newGuestAdapter);
        newGuestList.setOnGroupExpandListener(newGuestAdapter);
        newGuestList.setOnGroupCollapseListener(newGuestAdapter);
        
        ArrayList<GuestInfo> guestInfos = GuestInfoStore.getAll();
        // With no saved guests the saved list is hidden and the new-guest group 0 is expanded at
        // once.
        if (!guestInfos.isEmpty()) {
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View header = inflater.inflate(R.layout.main_ui_guest_new_group, null, false);
    	    TextView guest = (TextView) header.findViewById(R.id.new_guest);
    	    guest.setText(getString(R.string.guest_select_friend));
    	    guestList.addHeaderView(header);
            guestAdapter = new GuestListAdapter(this, guestInfos, guestList, newGuestList);
            guestList.setAdapter(guestAdapter);
            ViewSizeUtils.fitListViewHeight(guestList);
            guestList.setOnGroupExpandListener(guestAdapter);
            guestList.setOnGroupCollapseListener(guestAdapter);
            guestList.setOnGroupClickListener(guestAdapter);
        } else {
    	    newGuestList.expandGroup(0);
    	    guestList.setVisibility(View.GONE);
        }
        
        measuringPanel = (MainUiMeasuringView) findViewById(R.id.mutv_measuring_panel);
        
        findViewById(R.id.iv_measuring).setOnClickListener(this);
    }
    
    @Override
    protected int getLayoutResId() {
        return R.layout.main_ui_guest_view;
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
		case R.id.iv_measuring:
		    // The handler's allowsBack is called before the panel opens; its result is not used
		    // here.
		    if (backListener != null) {
			backListener.allowsBack();
		    }
		    // A guest selected in the new-guest list takes priority over the saved list's
		    // selection.
		    GuestInfo guest = newGuestAdapter.isGuestSelected() ? newGuestAdapter.getDefaultGroup() : guestAdapter.getSelectedGuest();
		    measuringPanel.setGuestInfo(guest);
		    measuringPanel.setVisibility(true);
		    break;
	}
    }

    public void setBackListener(BackPressHandler backListener) {
        this.backListener = backListener;
    }

    @Override
    public void onBackPressed() {
        // With no handler, or one that returns false, back hides a showing panel or else finishes
        // the activity.
        if (backListener == null || !backListener.allowsBack()) {
            if (measuringPanel.isPanelShowing()) {
                measuringPanel.setVisibility(false);
            } else {
                finish();
            }
        }
    }

}
