/*
 * Lists the stored records of one report type, either the user's own or those of a family member
 * passed in the intent, and opens a record's detail page when a row is tapped. onReady reads the
 * member and the type from the extras and closes the page when the type is not positive. initTitle
 * builds the title from those same values, so it relies on onReady having run first. Each onResume
 * runs a fresh query and swaps the list for the empty view when it finds no rows, and onDestroy
 * closes the cursor the adapter holds.
 */
package com.evdenor.light.activity.home;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ralviza.ExitConfirmActivity;
import ralviza.FamilyFriendManager;
import ralviza.FamilyMonthReport;
import ralviza.HistoryCursorAdapter;
import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.HomeTableDao;
import ralviza.DataUtils;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

/**
 * 历史记录页面
 */
public class HistoryActivity extends ExitConfirmActivity implements AdapterView.OnItemClickListener {
    private HistoryCursorAdapter adapter;
    private ListView listView;
    private View emptyView;
    private MainTitleBar titleBar;
    /**
     * Report type from the extras; it picks both the query and the title, and a value of zero or
     * less closes the page.
     */
    private int reportType;

    //对其他人的历史记录
    private FamilyFriendManager.FamilyFriend member;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initTitle();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_history;
    }


    @Override
    public void onReady() {
        // Both extras are read from getExtras() directly, so the page must be started with a
        // bundle; a missing member means the user's own history is shown.
        member = (FamilyFriendManager.FamilyFriend) getIntent().getExtras().getSerializable("extra.data");
        reportType = getIntent().getExtras().getInt("extra.type", 0);
        if (reportType <= 0)
            finish();
    }

    /**
     * Queries again on every resume, so the list reflects records changed while another page was
     * on top. Another member's records come from HomeTableDao by uid, and the user's own come from
     * CursorReader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = null;
        // 如果是查看他人的历史记录
        if (member != null)
            cursor = HomeTableDao.queryCursor(this, reportType, member.uid);
        else
            cursor = CursorReader.queryCursorByType(this, reportType);

        // A cursor with rows is handed to the adapter. An empty one is closed here because nothing
        // else holds it, and the list is hidden in favour of the empty view.
        if (cursor != null && cursor.getCount() > 0) {
            bindCursor(cursor);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            if (cursor != null)
                cursor.close();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    /*------------------初始化------------------*/

    public void initViews() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setShareViewVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.listview);
        emptyView = findViewById(R.id.empty);
        // The adapter starts with no cursor; onResume supplies one once a query returns rows.
        adapter = new HistoryCursorAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void initTitle() {
        String title = "";
        // Several types share one title, e.g. 5 and 17 both use ui_home_sub_xueya. A type with no
        // case leaves the title empty, so only the prefix added below is shown.
        switch (reportType) {
            case 25:
                title = getString(R.string.main_today_guest);
                break;
            case 5:
            case 17:
                title = getString(R.string.ui_home_sub_xueya);
                break;
            case 3:
            case 16:
                title = getString(R.string.ui_home_xinlv);
                break;
            case 22:
                title = getString(R.string.ui_home_sub_bodystate);
                break;
            case 6:
            case 18:
                title = getString(R.string.ui_home_huxi);
                break;
            case 7:
                title = getString(R.string.ui_home_sub_jibu);
                break;
            case 8:
                title = getString(R.string.ui_home_sub_shuimian);
                break;
            case 11:
                title = getString(R.string.ui_history_title_jiankang);
                break;
            case 4:
                title = getString(R.string.ui_title_yundongxinlv_detail);
                break;
            case 14:
            case 15:
                title = getString(R.string.ui_history_title_jishi);
                break;
            case 19:
                title = getString(R.string.ui_history_title_chr);
                break;
        }

        // Prefix is the member's display name plus family_others, or family_mine for the user's
        // own list; e.g. no member and type 16 gives family_mine followed by ui_home_xinlv.
        if (member != null)
            title  = member.getDisplayName() + getString(R.string.family_others)+title;
        else
            title = getString(R.string.family_mine)+title;
        titleBar.setTitle(title, this);
    }

    private void bindCursor(Cursor cursor) {
        // The uid filter is set before the cursor changes, so rows are bound with it already in
        // place; the user's own list gets no filter.
        if (member != null)
            adapter.setFilter(member.uid);
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from closing is printed and swallowed so it does not escape onDestroy.
        try {
            adapter.getCursor().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPageName() {
        // Gives one page name per type, e.g. HistoryActivity_7 for reportType 7.
        return getClass().getSimpleName() + "_" + reportType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        // Another member's row is wrapped with their uid as a FamilyMonthReport, while the user's
        // own row is read through CursorReader.
        DataUtils.startActivityForItem(this, member!=null? new FamilyMonthReport(HomeTableDao.fromCursor(cursor), member.uid): new HomeSubDataModel(CursorReader.readRecord(cursor)));
    }
}
