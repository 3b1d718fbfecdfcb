/*
 * Turns history cursor rows into MainCard views for a list. Each row is decoded into a
 * HomeSubDataModel, or into a FamilyMonthReport when a filter is set. createCard maps the row's
 * numeric type to a card class, binds that card to a recycled or new view and fills it. newView
 * and bindView both go through createCard. getItemViewType and createCard share hasNoCard, so the
 * view-type split and the empty-view choice always agree.
 */
package ralviza;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class HistoryCursorAdapter extends CursorAdapter {

    /**
     * Passed to each card as its Context.
     */
    protected BaseActivity hostActivity;
    /**
     * Null reads rows through CursorReader; any non-null value switches decoding to HomeTableDao
     * and FamilyMonthReport. setFilter only stores the value, so rows already bound keep their
     * content until they are bound again.
     */
    private String filter;

    public HistoryCursorAdapter(BaseActivity activity, Cursor c) {
        // The false argument leaves auto-requery off.
        super(activity, c, false);
        this.hostActivity = activity;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Cards share one view type and the empty views of rows without a card have another, so an
     * empty view is never recycled into a card row. MainCard.bind inflates a new view when the
     * tag's class differs.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Column 4 is the type, as CursorReader.readRecord and HomeTableDao.fromCursor read it.
        int type = ((Cursor) getItem(position)).getInt(4);
        return hasNoCard(type) ? 1 : 0;
    }

    private static boolean hasNoCard(int type) {
        // Shared by getItemViewType and createCard, so adding a type here changes both the view
        // type (to 1) and the empty-view outcome together.
        return type == 1 || type == 2 || type == 12 || type == 13 || type == 11;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A null reuse view forces a fresh inflate; card-less types return null and get a bare
        // View instead.
        MainCard holder = createCard(null, cursor, parent);
        if (holder != null) {
            return holder.getCardView();
        }
        return new View(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // For a view of the same card class, bind returns the holder already tagged on the view,
        // and updateData refreshes those views in place.
        createCard(view, cursor, null);
    }

    private MainCard createCard(View reuseView, Cursor cursor, ViewGroup parent) {
        HomeSubDataModel item;
        // The two branches decode the same cursor row with different readers, so column 4 must
        // hold the type under both layouts.
        if (filter == null) {
            item = new HomeSubDataModel(CursorReader.readRecord(cursor));
        } else {
            item = new FamilyMonthReport(HomeTableDao.fromCursor(cursor), filter);
        }

        int type = item.getType();
        MainCard card = null;
        // Types 1, 2, 11, 12 and 13 yield no card, so newView returns an empty view for them.
        if (hasNoCard(type)) {
            // 这些类型不显示卡片

        } else if (type == 3) {//心率数据
            // Each call builds a new card object, but bind may return the holder already on a
            // recycled view, so card is whichever card actually owns the view.
            card = new MainCard.HeartRateSimpleCard(hostActivity).bind(reuseView, parent);
        } else if (type == 5) {
            card = new MainCard.BloodPressureSimpleCard(hostActivity).bind(reuseView, parent);
        } else if (type == 6) {
            card = new MainCard.BreathSimpleCard(hostActivity).bind(reuseView, parent);
        } else if (type == 4) {
            card = new MainCard.ActivityCard(hostActivity).bind(reuseView, parent);
        } else if (type == 8) {
            card = new MainCard.SleepCard(hostActivity).bind(reuseView, parent);
        } else if (type == 7) {
            card = new MainCard.SportCard(hostActivity).bind(reuseView, parent);
        } else if (type == 14 || type == 15) {
            // 快速扫描
            card = new MainCard.QuickCard(hostActivity, true, true).bind(reuseView, parent);
        } else if (type == 25) {
            // Types 14, 15 and 25 share main_ui_quick but use different classes, so bind never
            // reuses a guest card's view for a QuickCard or the reverse.
            card = new MainCard.GuestQuickCard(hostActivity, true, true).bind(reuseView, parent);
        } else if (type == 16) {
            card = new MainCard.HeartRateCard(hostActivity).bind(reuseView, parent);
        } else if (type == 17) {
            card = new MainCard.BloodPressureCard(hostActivity).bind(reuseView, parent);
        } else if (type == 18) {
            card = new MainCard.BreathCard(hostActivity).bind(reuseView, parent);
        } else if (type == 19) {
            card = new MainCard.ChrTimeCard(hostActivity, true, true).bind(reuseView, parent);
        } else if (type == 22) {
            card = new MainCard.BodyStateCard(hostActivity, true, true).bind(reuseView, parent);
        } else {
            // A type that is neither card-less nor listed here throws from both newView and
            // bindView, so a new type needs a branch here.
            throw new IllegalArgumentException("Unsupport type:" + type);
        }

        if (card != null) {
            cursor.getPosition();
            // Skipped for card-less types, whose empty view has nothing to fill.
            card.updateData(item);
        }

        return card;
    }

}
