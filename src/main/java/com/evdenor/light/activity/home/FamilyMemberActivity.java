/*
 * Shows a family member's data records as day groups in a pinned-header expandable list, driven by
 * handler messages. The member comes from the "extra.uid" intent extra; initData then sends 1001,
 * which runs refreshTask on a new thread, while 1002 updates the adapter and scroll position, 1010
 * from scheduleScroll starts ScrollSyncThread, and 1003 only redraws. buildGroups pages through
 * days with dateKey as a cursor, and mergeNewRecords folds records past maxRecordId and
 * maxTimestamp into the groups. The static accessors give code outside the class, such as the
 * runnables, receiver and threads created here, access to private members.
 */
package com.evdenor.light.activity.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ralviza.BaseActivity;
import ralviza.RefreshReceiver;
import ralviza.DelayedRefreshRunnable;
import ralviza.RefreshTaskRunnable;
import ralviza.ScrollSyncThread;
import ralviza.MemberPanel;
import ralviza.MemberNameDialog;
import ralviza.FamilyFriendManager;
import ralviza.FamilyFriendManager.FamilyFriend;
import ralviza.HomeTableDao;
import ralviza.FilteredRecordItem;
import ralviza.DataRecord;
import ralviza.RecordGroup;
import ralviza.HomeSubDataModel;
import ralviza.CallbackHandler;
import ralviza.HandlerCallback;
import ralviza.DataUtils;
import ralviza.NotificationHelper;
import ralviza.ActionBarHelper;
import ralviza.MemberListAdapter;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.PinnedHeaderExpandableListView;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FamilyMemberActivity extends BaseActivity implements View.OnClickListener,
	ExpandableListView.OnChildClickListener, HandlerCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Fetched again from FamilyFriendManager in onResume; a null result there finishes the
     * activity.
     */
    private FamilyFriend member;
    private PinnedHeaderExpandableListView expandableList;
    private CallbackHandler handler=new CallbackHandler(this);
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter is built over this same list, so changes here appear after notifyDataSetChanged.
     */
    private List<RecordGroup> groups;
    private MemberListAdapter adapter;
    /**
     * Paging cursor: starts as today's key and is moved by buildGroups to the fifth day it found.
     */
    private String dateKey;
    /**
     * True when the last buildGroups query returned a fifth day, meaning older days remain.
     */
    private boolean hasMore=false;
    /**
     * Highest record id and timestamp seen so far; they bound the query in mergeNewRecords and
     * gate scheduleScroll.
     */
    private long maxRecordId, maxTimestamp;
    private MemberPanel memberPanel;

    private ActionBarHelper actionBar;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_family_member;
    }

    private BroadcastReceiver refreshReceiver=new RefreshReceiver(this);
    /**
     * Uptime before which delayedRefresh does not run; set by messages 1001 and 1010.
     */
    private long nextRefreshTime;

    private final Runnable delayedRefresh=new DelayedRefreshRunnable(this);

    private final Runnable refreshTask=new RefreshTaskRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on the application context here and unregistered in onStop, so broadcasts
        // arrive only between onStart and onStop.
        IntentFilter filter = new IntentFilter("com.evdenor.light.action.BROADCAST_FAMILY_DATA_CHANGED");
        getApplicationContext().registerReceiver(refreshReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both stay null when initData finished the activity, so this refresh runs only for a
        // resolved member.
        if(member!=null && memberPanel!=null) {
            member= FamilyFriendManager.getInstance().getFriend(member.uid);
            if(member==null) finish();
            else {
                memberPanel.setMember(member);
                NotificationHelper.cancelNotification(this, member, 1);
                // Move 0 and record id 0 re-sync the list without a target record.
                scheduleScroll(0, 0);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApplicationContext().unregisterReceiver(refreshReceiver);
    }

    public void initViews() {
    }

    public void initData() {
        actionBar = new ActionBarHelper(this);
        actionBar.setBackground(R.drawable.btn_common_back);
        actionBar.setRightButton(R.drawable.btn_panel, this);
        actionBar.show();
        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.ios_color_blue, R.color.ios_color_green,
                R.color.ios_color_orange, R.color.ios_color_red);
        refreshLayout.setOnRefreshListener(this);

        expandableList = (PinnedHeaderExpandableListView) this.findViewById(R.id.lvRecord);
        groups = new ArrayList<RecordGroup>();
        adapter = new MemberListAdapter(this, groups);
        adapter.setListView(expandableList);
        expandableList.setAdapter(adapter);
        expandableList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        expandAllGroups();
        expandableList.setOnChildClickListener(this);
        expandableList.setOnHeaderUpdateListener(adapter);

        if (this.getIntent()!=null) {
            String uid=this.getIntent().getStringExtra("extra.uid");
            member= FamilyFriendManager.getInstance().getFriend(uid);
        }
        // Without a known member the screen finishes before anything else is set up; the rest of
        // initData relies on member being non-null.
        if(member==null) finish();
        else {
            actionBar.setTitle(member.getDisplayName());
            scheduleRefresh();
            String username=member.getContact();
            boolean hasChange=false;
            // A missing flag 1 is set through setGrant(1, false); together with the nickname
            // default below, changes are saved once through updateFriend.
            if(!member.isFlagSet(1)) {
                member.setGrant(1, false);
                hasChange=true;
            }
            // With no contact name the user is asked through MemberNameDialog; otherwise an empty
            // nickname takes the contact name.
            if(TextUtils.isEmpty(username)) MemberNameDialog.show(this, member);
            else if(TextUtils.isEmpty(member.params.nickName)) {
                member.params.nickName=username;//初始化为登录用户名
                hasChange=true;
            }
            NotificationHelper.cancelNotification(this, member, 1);
            if(hasChange) FamilyFriendManager.getInstance().updateFriend(member);
            memberPanel=new MemberPanel(this, actionBar, member);
        }
    }

    public static FamilyFriend getMember(FamilyMemberActivity activity) {
        return activity.member;
    }

    public static boolean runMergeRecords(FamilyMemberActivity activity, long theMin) {
        return activity.mergeNewRecords(theMin);
    }

    public static SwipeRefreshLayout getRefreshLayout(FamilyMemberActivity activity) {
        return activity.refreshLayout;
    }

    public static boolean isMoreAvailable(FamilyMemberActivity activity) {
        return activity.hasMore;
    }

    public static ArrayList runBuildGroups(FamilyMemberActivity activity) {
       return activity.buildGroups();
    }

    public static List getGroupList(FamilyMemberActivity activity) {return activity.groups;}

    public static CallbackHandler getHandlerOf(FamilyMemberActivity activity) {
        return activity.handler;
    }


    @Override
    public void handleMessage(Message msg) {
        // 1001 is a full refresh: pending 1001 messages are dropped and arg1 lengthens the minimum
        // wait; scheduleRefresh's arg1 500 gives nextRefreshTime = now + 1500, onRefresh's 0 gives
        // now + 1000.
        if(msg.what==1001) {
            handler.removeMessages(1001);
            nextRefreshTime = SystemClock.uptimeMillis() + 1000 + msg.arg1;
            refreshLayout.setRefreshing(true);
            new Thread(refreshTask).start();
        } else if (msg.what==1010) {
            handler.removeMessages(1010);
            // arg2 carries the record id from scheduleScroll; a positive id also shows the refresh
            // indicator and sets a 500 ms minimum before delayedRefresh.
            int recordId=msg.arg2;
            if(recordId>0) {
                nextRefreshTime=SystemClock.uptimeMillis()+500;
                refreshLayout.setRefreshing(true);
            }
            new ScrollSyncThread(this, recordId).start();
        } else if(msg.what==1003) {
            if(adapter!=null) adapter.notifyDataSetChanged();
        } else if(msg.what==1002) {
            // Handler treats a negative delay as zero, so delayedRefresh runs no earlier than
            // nextRefreshTime; e.g. a 1500 ms target with 1002 arriving 400 ms after 1001 gives
            // delay 1100.
            long delay=nextRefreshTime-SystemClock.uptimeMillis();
            handler.postDelayed(delayedRefresh, delay);
            if(adapter!=null) {
                int newRecordId=msg.arg2;
                adapter.setNewRecordId(newRecordId);
                adapter.notifyDataSetChanged();
                expandAllGroups();
                if(newRecordId>0) {
                    // A record found in the adapter wins: its child is selected and the arg1
                    // scrolling below is skipped.
                    int[] scrollInfo=adapter.findPosition((String) null, (long) newRecordId);
                    if(scrollInfo!=null) {
                        expandableList.setSelectedChild(scrollInfo[0], scrollInfo[1], true);
                        return;
                    }
                }
                // Otherwise arg1 picks the scroll target: 0 selects the last group, 1 the first
                // row, 2 a very large position.
                if(msg.arg1==0) {
                    expandableList.setSelectedGroup(adapter.getGroupCount() - 1);
                } else if(msg.arg1==1) {
                    expandableList.setSelection(0);
                } else if(msg.arg1==2) {
                    expandableList.setSelection(10000);
                }
            }
        }
    }

    private void expandAllGroups() {
        if(this.groups.size()>0) {
            int gCount=this.groups.size();
            for (int i = 0; i < gCount; i++) {
                expandableList.expandGroup(i);
            }
        }
    }

    private void scheduleRefresh() {
        hasMore=false;
        // The message carries arg1 500, lengthening the minimum refresh wait, and is sent after 10
        // ms.
        handler.sendMessageDelayed(handler.obtainMessage(1001, 500, 0), 10);
    }

    protected boolean supportsPullRefresh() {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        HomeSubDataModel item = (HomeSubDataModel) groups.get(groupPosition).getChildren().get(childPosition);
        // The clicked child is wrapped with the member uid and opened by DataUtils; returning
        // false leaves the click unconsumed for the list.
        DataUtils.startActivityForItem(this, new FilteredRecordItem(item, member.uid));
        return false;
    }

    /**
     * Calendar months are zero-based, hence MONTH+1; the key is four year digits, then two for
     * month and two for day. It is built only while dateKey is null, since buildGroups moves the
     * cursor afterwards.
     */
    private String getTodayKey() {
        if(dateKey==null) {
            Calendar c = Calendar.getInstance();
            dateKey=String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
        }
        return dateKey;
    }

    /**
     * Asks HomeTableDao for up to 5 day keys from the cursor and builds groups for at most the
     * first 4; a fifth day only marks that more exist and becomes the next cursor. Example: 5 days
     * give 4 groups, hasMore true and dateKey = days[4]; 3 days give 3 groups and hasMore false.
     */
    private ArrayList<RecordGroup> buildGroups() {
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        ArrayList<String> days=HomeTableDao.queryStringsByType(this, getTodayKey(), 5, member.uid);
        if(days.size()==5) {
            dateKey=days.get(4);
            hasMore=true;
        } else hasMore=false;

        for(int i=0, m=Math.min(4, days.size());i<m;i++) {
            String day = days.get(i);
            ArrayList<DataRecord> records = HomeTableDao.queryByType(this, 0, day, member.uid);
            addGroup(groups, day, records);
        }
        Collections.sort(groups);
        return groups;
    }

    private void addGroup(ArrayList<RecordGroup> groups, String day, ArrayList<DataRecord> records) {
        RecordGroup rg=new RecordGroup();
        for(DataRecord c : records) {
            // maxRecordId is raised for every returned record, but maxTimestamp and the group take
            // only records whose date equals this day.
            if(maxRecordId<c.getId()) maxRecordId=c.getId();
            if(day.equals(c.getDate())) {
                FilteredRecordItem ref=new FilteredRecordItem(c, member.uid);
                if(maxTimestamp<c.getTime()) maxTimestamp=c.getTime();
                rg.addChild(ref);
            }
        }
        // A day with no matching record adds no group.
        if(rg.getChildren().size()==0) return;

        rg.setDay(day);
        groups.add(rg);
    }

    @Override
    public void onRefresh() {
        handler.sendEmptyMessage(1001);
    }

    public void scheduleScroll(int move, long recordId) {
        // Before any record was loaded (both maxima still 0) the list is only invalidated;
        // otherwise a pending 1010 is replaced by one sent after 200 ms.
        if (maxRecordId > 0 && maxTimestamp > 0) {
            handler.removeMessages(1010);
            // The cast keeps only the low 32 bits of recordId for arg2.
            Message msg=handler.obtainMessage(1010, move, (int)recordId);
            handler.sendMessageDelayed(msg, 200);
        } else if(expandableList!=null && adapter!=null) {
            expandableList.postInvalidate();
            adapter.notifyDataSetInvalidated();
        }
    }

    private boolean mergeNewRecords(long theMin) {
        // Fetches records relative to the current maxima and theMin, then puts each into a
        // matching day group or a new one.
        ArrayList<DataRecord> records=HomeTableDao.queryRange(this, member.uid, maxRecordId, maxTimestamp, theMin);
        // The copy is shallow: groups are shared with this.groups, so child edits reach the
        // visible list directly, while new groups are added to both lists.
        ArrayList<RecordGroup> newGroups=new ArrayList<RecordGroup>(this.groups);
        for(DataRecord entry : records) {
            boolean groupFound=false, merged=false;
            for(int j=0, k= newGroups.size();j<k;j++) {
                RecordGroup rg= newGroups.get(j);
                if(entry.getDate().equals(rg.getDay())) {
                    groupFound=true;
                    // An entry with the same item id is replaced; breaking right after remove
                    // keeps the for-each iterator from advancing over the changed list.
                    for(HomeSubDataModel origEntry : rg.getChildren()) {
                        if(origEntry.getItemId()==entry.getId()) {
                            merged=true;
                            rg.getChildren().remove(origEntry);
                            rg.addChild(new FilteredRecordItem(entry, member.uid));
                            break;
                        }
                    }
                    if(!merged) {
                        merged=true;
                        rg.addChild(new FilteredRecordItem(entry, member.uid));
                    }
                    break;
                }
            }

            if(!groupFound) {
                // A date without a group gets a new one, placed by string comparison of its day
                // key with the last group in newGroups.
                RecordGroup rg=new RecordGroup();
                rg.setDay(entry.getDate());
                rg.addChild(new FilteredRecordItem(entry, member.uid));
                merged=true;
                // Groups older than the oldest loaded one are left for paging
                if(newGroups.size()>0 && rg.getDay().compareTo(newGroups.get(newGroups.size()-1).getDay())<0) {
                    merged=false;
                }
                if(merged) {
                    newGroups.add(rg);
                    this.groups.add(rg);
                    Collections.sort(this.groups);
                }
            }
            // The maxima advance only for merged records.
            if (merged) {
                if(maxRecordId<entry.getId()) maxRecordId=entry.getId();
                if(maxTimestamp<entry.getTime()) maxTimestamp=entry.getTime();
            }
        }
        // True whenever the query returned records, even if none was merged.
        return records.size()>0;
    }

    @Override
	public void onClick(View v) {
        if(v.getId()==R.id.member_info_image) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the member's number without placing the call.
            intent.setData(Uri.parse("tel:" + member.getPhone()));
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // An open member panel is closed first; back leaves the screen only once it is hidden.
        if(memberPanel.isShowing()) memberPanel.hide();
        else super.onBackPressed();
    }
}
