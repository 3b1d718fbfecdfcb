/*
 * Lists body-state records day by day in a scrolling matrix and shows counts and percentages for
 * the selected day. An optional family member is read from the activity's intent: with one
 * present, records are queried by that member's uid, and otherwise the local records are used.
 * onViewCreated sets up the views and posts message 1. onMessage then queries a cursor on a worker
 * thread, stores it and posts message 2, which gives the cursor to the matrix or shows the empty
 * state. Bus events append new items to the matrix while the receiver is registered, from onCreate
 * to onDestroy.
 */
package ralviza;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.ScrollMatrixView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class HistoryBodyStateFragment extends Fragment implements View.OnClickListener,WeakMessageHandler.MessageListener,ScrollMatrixView.OnSelectChangeListener  {
    protected View rootView;
    private ScrollMatrixView matrixView;
    private TextView dateView;
    protected BaseFragment.FragmentHost listener;
    private TextView fatigueCountView,fatiguePercentView,moodCountView,moodPercentView;
    private SimpleDateFormat dateFormat;
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    private Cursor cursor;
    /**
     * Null when viewing one's own data. Otherwise its uid selects the records, and it is attached
     * to items opened in the detail screen.
     */
    private FamilyFriendManager.FamilyFriend userInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras, since getExtras() is dereferenced directly. A missing
        // extra.data key just leaves userInfo null.
        userInfo = (FamilyFriendManager.FamilyFriend)getActivity().getIntent()
                .getExtras().getSerializable("extra.data");
        BusHolder.getBus().register(eventReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(eventReceiver);
        // The cursor stays open while the matrix uses it and is closed only here.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_body_state, null, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentHost, or this cast throws ClassCastException.
        this.listener = (BaseFragment.FragmentHost) activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must exist before data is requested, because message 2 hands the cursor to
        // matrixView.
        initViews();
        requestData();
    }

    protected void initViews(){
        matrixView = (ScrollMatrixView) rootView.findViewById(R.id.jibu_view);
        matrixView.setOnSelectChangeListener(this);
        dateFormat = new SimpleDateFormat(getActivity().getString(R.string.ui_dateformat_yyyymmdd));
        dateView = (TextView) rootView.findViewById(R.id.history_date);

        // Shows today's date until a day is selected.
        dateView.setText(dateFormat.format(new Date()));
        rootView.findViewById(R.id.history_detail_entrance_layout).setOnClickListener(this);

        fatigueCountView = (TextView)rootView.findViewById(R.id.fatigue_count);
        fatiguePercentView = (TextView)rootView.findViewById(R.id.fatigue_percentage);
        moodCountView = (TextView)rootView.findViewById(R.id.mood_count);
        moodPercentView = (TextView)rootView.findViewById(R.id.mood_percentage);

    }
    private void requestData(){
        handler.obtainMessage(1).sendToTarget();
    }

    @Override
    public void onSelected(int position, BodyState item) {
        if(item != null) {
            // Each kind's count and percent rows are shown only when that day has entries of that
            // kind. A null item leaves everything unchanged.
            if (item.getFatigueList().size() > 0) {
                fatigueCountView.setVisibility(View.VISIBLE);
                fatiguePercentView.setVisibility(View.VISIBLE);
                fatigueCountView.setText(item.getFatigueDesc());
                fatiguePercentView.setText(item.getFatiguePercentDesc());
            } else {
                fatigueCountView.setVisibility(View.GONE);
                fatiguePercentView.setVisibility(View.GONE);
            }
            if (item.getMoodList().size() > 0) {
                moodCountView.setVisibility(View.VISIBLE);
                moodPercentView.setVisibility(View.VISIBLE);
                moodCountView.setText(item.getMoodDesc());
                moodPercentView.setText(item.getMoodPercentDesc());
            } else {
                moodCountView.setVisibility(View.GONE);
                moodPercentView.setVisibility(View.GONE);
            }
            dateView.setText(dateFormat.format(new Date(item.getTime())));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.history_detail_entrance_layout) {
            HomeSubDataModel item = matrixView.getSelectedHomeSubData();
            // Another member's item is wrapped as a FilteredRecordItem, so the detail screen
            // receives it together with userInfo.
            if(userInfo != null && item != null){
                item = new FilteredRecordItem(item, userInfo);
            }
            if(item != null) {
                DataUtils.startActivityForItem((BaseActivity) getActivity(), item);
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (1 == msg.what) {
            listener.hideEmptyState();
            // The query runs off the calling thread. The result passes back through the cursor
            // field, and message 2 then reads it and updates the views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor bodyStates;
                    if(userInfo == null) {
                        bodyStates = CursorReader.queryCursorByType(getActivity(), 22);
                    } else {
                        bodyStates = HomeTableDao.queryCursor(getActivity(), 22, userInfo.uid);
                    }
                    // Puts the cursor on its first row before the matrix receives it.
                    bodyStates.moveToFirst();
                    cursor = bodyStates;
                    handler.sendEmptyMessage(2);
                }
            }).start();
        } else if (2 == msg.what) {
            if(cursor.getCount() > 0) {
                listener.showErrorState();
                matrixView.setCursor(cursor);
            } else {
                listener.showEmptyState();
            }
        }
    }
    /**
     * Registered on the bus in onCreate and unregistered in onDestroy.
     */
    private EventReceiver eventReceiver = new EventReceiver();

    class EventReceiver {

        private EventReceiver() {}

        @Subscribe
        public void onEvent(ObjectFactory.Wrapper<HomeSubDataModel> dataItem) {
            matrixView.addHomeSubData(dataItem.item);
        }
    }
}
