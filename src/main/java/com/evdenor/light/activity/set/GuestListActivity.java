/*
 * Manages guest profiles shown as a fixed default guest row plus rows for the saved guests, with
 * an edit panel that shows the selected row's guest. onResume queues message 1, which rebuilds the
 * rows from GuestInfoStore, reuses row views by position and numbers each guest by its list
 * position. Message 2 moves the selection and loads that guest into the panel, and message 3
 * deletes a guest and queues a rebuild. Saving writes the panel's guest to the store, as a new
 * entry when its index is -1 or in place otherwise, then opens GuestQuickScanActivity with that
 * guest as JSON.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ralviza.BaseActivity;
import ralviza.CallbackHandler;
import ralviza.GuestEditPanel;
import ralviza.GuestInfo;
import ralviza.GuestItem;
import ralviza.GuestInfoStore;
import ralviza.HandlerCallback;
import ralviza.TitleBar;
import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.ArrayList;

public class GuestListActivity extends BaseActivity implements OnClickListener, HandlerCallback {
	private ScrollView scrollView;
	private GuestEditPanel guestPanel;
	private LinearLayout guestContainer;
	private GuestItem defaultItem;
	
	private CallbackHandler handler = new CallbackHandler(this);
	
	private GuestInfo guestInfo;

	/**
	 * Mirrors the store's list from the last rebuild; each guest's index equals its position here
	 * and in itemViews, which deletion relies on.
	 */
	private ArrayList<GuestInfo> guests = new ArrayList<GuestInfo>();
	/**
	 * Row views kept across rebuilds and reused by position, so a reload only inflates rows beyond
	 * the existing count.
	 */
	private ArrayList<GuestItem> itemViews = new ArrayList<GuestItem>();
	private GuestInfo selectedGuest;
	private GuestItem selectedItem;
	
	private boolean selectionMade = false;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.guest_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitleRes(R.string.family);
		titleBar.setLeftIcon(R.drawable.ic_back);
		titleBar.showLeftButton();
		
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		guestPanel = new GuestEditPanel(this, findViewById(R.id.guest_panel));
		
		guestContainer = (LinearLayout)findViewById(R.id.guest_container);
		
		defaultItem = new GuestItem(findViewById(R.id.default_guest), handler);
		guestInfo = createDefaultGuest();
		guestPanel.setGuest(guestInfo);
		
		defaultItem.bind(guestInfo, true);
		// selectedItem starts as the default row so the selection branch of handleMessage never
		// calls setSelected on null.
		selectedItem = defaultItem;
		
		findViewById(R.id.txt_save).setOnClickListener(this);

		selectionMade = false;
	}
	
	@Override
	public int getStatusBarColor() {
		return getResources().getColor(R.color.setting_header);
	}
	
	private GuestInfo createDefaultGuest(){
		GuestInfo guest = new GuestInfo();
		guest.setUserName(getString(R.string.me));
		guest.setSex(1);
		guest.setDateOfBirth("19870101");
		guest.setHeight(175.0F);
		guest.setWeight(65.0F);
		guest.setWearing(1);
		guest.selected = true;
		// -1 表示尚未保存的新用户
		guest.index = -1;
		return guest;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    	// Rebuilds the list each time the screen returns, which is how guests saved here show up
    	// after coming back from the scan screen.
    	handler.obtainMessage(1).sendToTarget();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void onStartLoading() {
	}

	public void initViews() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.txt_save:
			GuestInfo guest = guestPanel.getGuest();
			if (guest != null){
				// An index of -1 means the panel holds the default guest, so it becomes a new
				// stored entry and the default row gets a fresh default guest for the next new
				// one.
				if (guest.index == -1){
					guest.selected = false;
					GuestInfoStore.add(guest);
					//重新创建默认用户
			    	guestInfo = createDefaultGuest();
			    	defaultItem.bind(guestInfo, true);
				} else {
					GuestInfoStore.replace(guest, guest.index);
				}
				Intent intent = new Intent();
				intent.setClass(this, GuestQuickScanActivity.class);
				Bundle bundle = new Bundle();
				// The bundle key and extra name must match what GuestQuickScanActivity reads, or
				// that screen throws for lack of guest info.
				bundle.putString("guest", DataUtils.toJson(guest, GuestInfo.class));
				intent.putExtra("extra.extra", bundle);
				openIntent(intent);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 1: //重新加载用户列表
		{
			ArrayList<GuestInfo> guests = GuestInfoStore.getAll();
	    	this.guests.clear();
	    	this.guests.addAll(guests);
	    	guestContainer.removeAllViews();
	    	GuestItem item;
	    	// Only the first guest found with selected set keeps it; later ones are cleared in
	    	// memory, so at most one row ends up selected.
	    	boolean dbHasSelect = false;
	    	for (int i=0; i<this.guests.size(); i++) {
	    		GuestInfo guest = this.guests.get(i);
	    		guest.index = i;
	    		if (i < itemViews.size()) {
	    			item = itemViews.get(i);
	    		} else {
	    			View v = LayoutInflater.from(this).inflate(R.layout.guest_item, guestContainer, false);
	    			item = new GuestItem(v, handler);
	    			itemViews.add(item);
	    		}
	    		if (!dbHasSelect) {    			
	    			if (guest.selected){
	    				// Selection is queued rather than applied now, so it runs after the whole
	    				// list is rebound.
	    				handler.obtainMessage(2, item).sendToTarget();
	    				dbHasSelect = true;
	    			}
	    		}else{
	    			guest.selected = false;
	    		}
	    		item.bind(guest, false);
	    		guestContainer.addView(GuestItem.viewOf(item));
	    	}
	    	if (dbHasSelect) {
	    		defaultItem.setSelected(false);
	    	}else{
	    		// With no selected guest, the first row is chosen, or the default row when the
	    		// store is empty.
	    		item = guests.size() > 0 ? itemViews.get(0) : defaultItem;
	    		handler.obtainMessage(2, item).sendToTarget();
	    	}
	    	guestContainer.postInvalidate();
	    	break;
		}
		case 2: //选中用户
		{
			selectionMade = true;
			GuestItem item = (GuestItem)msg.obj;
			// Tapping the row already selected does nothing, leaving the panel's current edits in
			// place.
			if (item != selectedItem){
				item.setSelected(true);
				selectedItem.setSelected(false);
				
				selectedItem = item;
				selectedGuest = GuestItem.guestOf(item);
				guestPanel.reset();
				scrollView.smoothScrollTo(0, 0);
				guestPanel.setGuest(GuestItem.guestOf(item));
				guestContainer.postInvalidate();
			}
			break;
		}
		case 3: //删除用户
		{
			GuestItem item = (GuestItem)msg.obj;
			int itemIndex = GuestItem.guestOf(item).index;
			GuestInfoStore.remove(itemIndex);
			if (selectedItem == item) {
				// If the deleted row was selected, selection falls back to the row above it, e.g.
				// deleting index 2 selects index 1, and deleting index 0 selects the default row.
				if (itemIndex > 0) {
					itemViews.get(itemIndex - 1).setSelected(true);
					selectedItem = itemViews.get(itemIndex - 1);
				} else {
					defaultItem.setSelected(true);
					selectedItem = defaultItem;
				}
				guestPanel.setGuest(GuestItem.guestOf(selectedItem));
			}
			// Both lists are trimmed at the same index to stay aligned before the queued rebuild
			// renumbers the remaining guests.
			itemViews.remove(itemIndex);
			guests.remove(itemIndex);
			handler.obtainMessage(1).sendToTarget();//更新布局
			break;
		}
		default:
			break;
		}
	}
}
