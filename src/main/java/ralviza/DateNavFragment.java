/*
 * Base for detail screens that step backward or forward through stored records, one record at a
 * time, from the fragment's current item. Arrow taps post a delayed message to a
 * WeakMessageHandler. onMessage then replaces item with the cached neighbour in nextDay or prevDay
 * and calls loadDayData again. loadDayData queries the nearest record on each side, shows or hides
 * each arrow, and calls the onDataBound hook for subclasses. It then posts the item's favorite
 * flag on the bus. Subclasses supply the layout and override initViews and onDataBound.
 */
package ralviza;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

import java.util.ArrayList;

/**
 * 带日期控制面板的Fragment基类。
 */
public abstract class DateNavFragment extends BaseFragment
        implements View.OnClickListener, WeakMessageHandler.MessageListener {
    protected RelativeLayout datePicker;
    protected ImageView prevArrow;
    protected ImageView nextArrow;
    protected TextView dateText;

    /**
     * Neighbours of item found by the last loadDayData. Each is null when none exists, and a null
     * hides its arrow.
     */
    protected HomeSubDataModel nextDay;
    protected HomeSubDataModel prevDay;

    /**
     * Delivers the delayed arrow messages back to onMessage: what 1 moves to nextDay and what 2
     * moves to prevDay.
     */
    private WeakMessageHandler messageHandler = new WeakMessageHandler(this);

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Drops any other queued message of the same kind before moving.
                messageHandler.removeMessages(1);
                // When no later record existed the neighbour is null and the tap does nothing.
                if (nextDay != null) {
                    goToNextDay();
                }
                break;
            case 2:
                messageHandler.removeMessages(2);
                if (prevDay != null) {
                    goToPrevDay();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = (RelativeLayout) findView(R.id.date_picker);
        prevArrow = (ImageView) findView(R.id.detail_prev);
        prevArrow.setOnClickListener(this);
        nextArrow = (ImageView) findView(R.id.detail_next);
        nextArrow.setOnClickListener(this);
        dateText = (TextView) findView(R.id.tv_date);

        // Runs after the shared date views are bound, so subclass overrides can restyle prevArrow,
        // nextArrow and dateText.
        initViews();
        // Data loads only when items is set. loadDayData also returns early when item is null.
        if (items != null) {
            loadDayData();
        }
    }

    /**
     * Hook for subclasses to find their own views; it is empty here.
     */
    protected void initViews() {
    }

    private void loadDayData() {
        if (item == null) {
            return;
        }

        int type = item.getType();

        ArrayList<DataRecord> list;
        // The query called with flag true and limit 1 feeds prevDay. FamilyMonthReport items are
        // queried through HomeTableDao with their month key and id; other items go through
        // CursorReader with the formatted day.
        if (item instanceof FamilyMonthReport) {
            list = HomeTableDao.queryWithFlags(activity, ((FamilyMonthReport) item).getMonthKey(), type,
                    item.getItemId(), item.getTime(), true, 1);
        } else {
            list = CursorReader.queryRecordsOrdered(activity, type, DataUtils.formatDay(item.getTime()), true, 1);
        }

        // Only the first row is used. An empty list clears prevDay and hides the left arrow.
        if (list.size() > 0) {
            prevDay = new HomeSubDataModel(list.get(0));
            prevArrow.setVisibility(View.VISIBLE);
        } else {
            prevDay = null;
            prevArrow.setVisibility(View.GONE);
        }

        // The same lookups with flag false feed nextDay and the right arrow.
        if (item instanceof FamilyMonthReport) {
            list = HomeTableDao.queryWithFlags(activity, ((FamilyMonthReport) item).getMonthKey(), type,
                    item.getItemId(), item.getTime(), false, 1);
        } else {
            list = CursorReader.queryRecordsOrdered(activity, type, DataUtils.formatDay(item.getTime()), false, 1);
        }

        if (list.size() > 0) {
            nextDay = new HomeSubDataModel(list.get(0));
            nextArrow.setVisibility(View.VISIBLE);
        } else {
            nextDay = null;
            nextArrow.setVisibility(View.GONE);
        }

        // Neighbours are rewrapped as FamilyMonthReport with the current month key, so the
        // instanceof checks still choose the family path after navigating.
        if (item instanceof FamilyMonthReport) {
            if (prevDay != null) {
                prevDay = new FamilyMonthReport(prevDay, ((FamilyMonthReport) item).getMonthKey());
            }
            if (nextDay != null) {
                nextDay = new FamilyMonthReport(nextDay, ((FamilyMonthReport) item).getMonthKey());
            }
        }

        // Subclasses render the new item here, once prevDay and nextDay are settled.
        onDataBound();

        BusHolder.getBus().post(BooleanValue.of(item.favorite));
    }

    private void goToPrevDay() {
        // Replaces the current item with the cached neighbour and reloads, which also recomputes
        // the new day's own neighbours.
        item = prevDay;
        loadDayData();
    }

    private void goToNextDay() {
        item = nextDay;
        loadDayData();
    }

    protected void onDataBound() {
    }

    @Override
    public void onClick(View ui) {
        // 检测按钮点击
        int id = ui.getId();
        if (id == R.id.detail_prev) {
            // The step is delayed by 200 ms. Because onMessage removes further queued messages of
            // the same kind, several taps within the delay move only one day.
            messageHandler.sendEmptyMessageDelayed(2, 200);
        } else if (id == R.id.detail_next) {
            messageHandler.sendEmptyMessageDelayed(1, 200);
        }
    }
}
