/*
 * Draws a horizontally scrollable stacked bar chart of daily body-state records that a
 * HistoryPager reads from a Cursor, with index 0 in the rightmost column and higher indices
 * further left. Each column stacks mood percentages up from the bottom axis and fatigue
 * percentages up from a middle line, and a marker strip below the chart tracks the selected
 * column. Touches drag the marker, scroll or fling the chart through a Scroller that computeScroll
 * advances, or tap the selected column to toggle a dark history mode with a labelled panel.
 * scrollX, selectedIndex and touchMode are shared by drawing and touch handling. Each selection
 * change is queued on a WeakMessageHandler so onMessage can pass the index and record to the
 * OnSelectChangeListener.
 */
package com.evdenor.light.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.evdenor.light.R;

import ralviza.BodyState;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.HistoryPager;
import ralviza.WeakMessageHandler;

import java.util.ArrayList;

/**
 * 功能简述:図表画面
 */
public class ScrollMatrixView extends View implements WeakMessageHandler.MessageListener, HistoryPager.HistoryListener {
    //心情,疲劳类id 的顺序
    private final static int[] typeOrder = new int[]{0, 1, 3, 5, 2, 4};
    /**
     * Shared by the bottom strip fill, its tick lines and both bitmaps; drawSelectMark resets its
     * style and color before each use, so it carries no fixed state between frames.
     */
    private Paint markLinePaint ;//连接线的画笔

    private Bitmap selectMarkBitmap;//滑杆的图
    private Bitmap questionMarkBitmap;//问号图
    /**
     * Obtained lazily on the first touch event and recycled on ACTION_UP or ACTION_CANCEL, so one
     * tracker lives for one gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * Drives flings started on ACTION_UP; computeScroll copies its current x into scrollX each
     * frame.
     */
    private Scroller scroller;
    private OnSelectChangeListener listener;

    //图表部分的参数设定
    private int barPaddingDp = 12;

    /**
     * moodPaint1 is the template for every chart paint below: each copy keeps its anti-alias flag
     * and only changes color.
     */
    private Paint moodPaint1;
    private Paint moodPaint2;
    private Paint moodPaint3;
    private Paint moodPaint4;
    private Paint moodPaint5;
    private Paint fatiguePaint1;
    private Paint fatiguePaint2;
    private Paint fatiguePaint3;
    private Paint fatiguePaint4;
    /**
     * These arrays are indexed directly by type id with slot 0 left null: mood ids 1 to 5 and
     * fatigue ids 1 to 4. The selected column uses the selected arrays and other columns use the
     * history arrays, dark ones while in history mode.
     */
    private Paint[] selectedMoodPaints;
    private Paint[] selectedFatiguePaints;
    private Paint[] historyMoodPaints;
    private Paint[] historyFatiguePaints;
    private Paint[] historyMoodDarkPaints;
    private Paint[] historyFatigueDarkPaints;

    private Paint axisPaint;//x轴线条的画笔
    private Paint timeTagPaint;
    private Paint timeTagNormalPaint;//x轴普通日期
    private Paint timeTagDarkPaint;//x轴阴暗部分日期
    /**
     * shadowPaint fills the history-mode panel and shadowTextPaint draws its category names at
     * labelTextSize.
     */
    private Paint shadowPaint;
    private Paint shadowTextPaint;

    /**
     * Screen-space horizontal bounds; contentRight is the view width, and the selection code keeps
     * the selected column centre between these two edges.
     */
    protected float contentLeft;//最左端
    protected float contentRight;
    protected float scrollStart;
    protected float rightMargin;
    /**
     * headerHeight becomes chartTop, leaving room above the chart for the question-mark icon.
     */
    protected float headerHeight;
    protected float chartTop;
    /**
     * The chart area between chartTop and chartBottom is split in two: mood fills the lower half
     * and fatigue the upper half above the middle line.
     */
    protected float chartBottom;
    protected float viewHeight;
    /**
     * Horizontal distance between the left edges of neighbouring columns.
     */
    protected float columnStep;
    protected Cursor cursor;


    /**
     * Null until setCursor; it supplies entries, labels and rows by column index, and getEntry
     * returning null marks a day without a record, which the selection code skips.
     */
    private HistoryPager adapter;

    private float labelGap;
    private float labelTextSize;
    private float valueScale;
    /**
     * Set in initLayout so that ten columns and eleven gaps exactly fill the view width.
     */
    private float columnWidth;
    private float columnGap;
    private RectF contentRect = new RectF(); //内容宽
    private RectF viewportRect = new RectF(); //（虚拟）视窗宽度,永远是屏幕的大小
    /**
     * How far the content is shifted right, in pixels: 0 shows index 0 at the right edge and the
     * value stays between 0 and getMaxTransX.
     */
    private float scrollX = 0;
    private int maxValue = 10000;
    private int minValue = 0;
    /**
     * Widened by updateRange every time getDayRecord reads an index; clampSelected keeps
     * selectedIndex inside this range, so selection only lands on indices that have been drawn or
     * looked up.
     */
    private int maxIndex = 0;
    private int minIndex = 0;
    private float[] touchPoint = new float[2];
    /**
     * Records whether the gesture began inside selectHitRect, so ACTION_UP can recognise a tap on
     * the selected column.
     */
    private static final int CLICK_NONE = 10;
    private static final int CLICK_SELECT_BTN = 11;//滑块tag
    /**
     * touchMode leaves MODE_NONE for MODE_SELECTION_PRESS or MODE_FLING after a move of more than
     * 5px, and switches between MODE_NONE and MODE_HISTORY_PRESS on taps of the selected column.
     */
    private static final int MODE_HISTORY_PRESS = 3;//按住history部分
    private static final int MODE_SELECTION_PRESS = 2;//滑块位置btn
    private static final int MODE_NONE = 0; //通常位置
    private static final int MODE_FLING = 1;//拖动图表


    /**
     * downPoint is the gesture start used for the 5px threshold; lastX is the previous move
     * position used for the per-event scroll delta.
     */
    private PointF downPoint = new PointF();
    private float lastX = 0;

    private int touchMode = MODE_NONE;
    private int pendingClickState = CLICK_NONE;

    /**
     * Adapter index of the selected column; 0 is the rightmost column.
     */
    private int selectedIndex = 0;
    protected ArrayList<Integer> selectedIndexes = new ArrayList<>();
    /**
     * Scroll gestures start only inside this rectangle.
     */
    protected RectF chartRect = new RectF();
    /**
     * On-screen bounds of the marker bitmap, recomputed every frame; a drag starting here moves
     * the selection instead of scrolling.
     */
    private RectF selectMarkRect = new RectF();
    /**
     * Tap target around the selected column, refreshed by updateSelectArea whenever selection or
     * layout changes.
     */
    private RectF selectHitRect = new RectF();
    private RectF shadowRect = new RectF();
    protected ArrayList<String> labels = new ArrayList<>();

    /**
     * Set by the first initLayout and not cleared here, so geometry is taken from the size at the
     * first drawn frame.
     */
    private boolean layoutReady;
    /**
     * Selection notifications are queued through this handler, so the listener runs later from the
     * message queue rather than inside the touch or scroll call.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    private static final int HISTORY_SELECTED_CHANGED = 1;

    public ScrollMatrixView(Context context) {
        super(context);
        init(null, 0, context);
    }

    public ScrollMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, context);
    }

    public ScrollMatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, context);
    }

    /**
     * selectedIndex is read when the message is delivered, not when it was sent, so rapid changes
     * report only the latest index; senders remove pending messages first, so at most one is
     * queued.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case HISTORY_SELECTED_CHANGED:
                if (listener != null) {
                    listener.onSelected(selectedIndex, adapter.getEntry(selectedIndex));
                }
                break;
        }
    }
    /**
     * Builds every paint and bitmap once; the drawing methods only pick among them by type id and
     * touch mode.
     */
    @CallSuper
    protected void init(AttributeSet attrs, int defStyle, Context context) {
        markLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markLinePaint.setColor(getResources().getColor(R.color.markLine));
        markLinePaint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1));

        // Decoded once and reused each frame; the marker bitmap's size sets the height of the
        // bottom strip and the marker's placement.
        selectMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.select_mark_btn);
        questionMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark_icon);
        scroller = new Scroller(getContext());

        post(new Runnable() {
            @Override
            public void run() {
            }
        });

        moodPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        moodPaint1.setColor(getResources().getColor(R.color.week_report_detail_mood_1));
        moodPaint2 = new Paint(moodPaint1);
        moodPaint2.setColor(getResources().getColor(R.color.week_report_detail_mood_2));
        moodPaint3 = new Paint(moodPaint1);
        moodPaint3.setColor(getResources().getColor(R.color.week_report_detail_mood_3));
        moodPaint4 = new Paint(moodPaint1);
        moodPaint4.setColor(getResources().getColor(R.color.week_report_detail_mood_4));
        moodPaint5 = new Paint(moodPaint1);
        moodPaint5.setColor(getResources().getColor(R.color.week_report_detail_mood_5));
        // Six slots so mood ids up to 5, the largest value in typeOrder, index directly.
        selectedMoodPaints = new Paint[6];
        selectedMoodPaints[1] = moodPaint1;
        selectedMoodPaints[2] = moodPaint2;
        selectedMoodPaints[3] = moodPaint3;
        selectedMoodPaints[4] = moodPaint4;
        selectedMoodPaints[5] = moodPaint5;

        historyMoodPaints = new Paint[6];
        Paint historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_1_normal));
        historyMoodPaints[1] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_2_normal));
        historyMoodPaints[2] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_3_normal));
        historyMoodPaints[3] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_4_normal));
        historyMoodPaints[4] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_5_normal));
        historyMoodPaints[5] = historyMoodPaint1;

        historyMoodDarkPaints = new Paint[6];
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_1_dark));
        historyMoodDarkPaints[1] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_2_dark));
        historyMoodDarkPaints[2] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_3_dark));
        historyMoodDarkPaints[3] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_4_dark));
        historyMoodDarkPaints[4] = historyMoodPaint1;
        historyMoodPaint1 = new Paint(moodPaint1);
        historyMoodPaint1.setColor(getResources().getColor(R.color.history_mood_5_dark));
        historyMoodDarkPaints[5] = historyMoodPaint1;

        fatiguePaint1 = new Paint(moodPaint1);
        fatiguePaint1.setColor(getResources().getColor(R.color.week_report_detail_fatigue_1));
        fatiguePaint2 = new Paint(moodPaint1);
        fatiguePaint2.setColor(getResources().getColor(R.color.week_report_detail_fatigue_2));
        fatiguePaint3 = new Paint(moodPaint1);
        fatiguePaint3.setColor(getResources().getColor(R.color.week_report_detail_fatigue_3));
        fatiguePaint4 = new Paint(moodPaint1);
        fatiguePaint4.setColor(getResources().getColor(R.color.week_report_detail_fatigue_4));

        // Five slots for fatigue indices 1 to 4, which the loops reach by walking down from
        // fatiguePercents.length - 1.
        selectedFatiguePaints = new Paint[5];
        selectedFatiguePaints[1] = fatiguePaint1;
        selectedFatiguePaints[2] = fatiguePaint2;
        selectedFatiguePaints[3] = fatiguePaint3;
        selectedFatiguePaints[4] = fatiguePaint4;

        historyFatiguePaints = new Paint[5];
        Paint historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_1_normal));
        historyFatiguePaints[1] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_2_normal));
        historyFatiguePaints[2] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_3_normal));
        historyFatiguePaints[3] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_4_normal));
        historyFatiguePaints[4] = historyFatiguePaint1;

        historyFatigueDarkPaints = new Paint[5];
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_1_dark));
        historyFatigueDarkPaints[1] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_2_dark));
        historyFatigueDarkPaints[2] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_3_dark));
        historyFatigueDarkPaints[3] = historyFatiguePaint1;
        historyFatiguePaint1 = new Paint(moodPaint1);
        historyFatiguePaint1.setColor(getResources().getColor(R.color.history_fatigue_4_dark));
        historyFatigueDarkPaints[4] = historyFatiguePaint1;


        axisPaint = new Paint();
        axisPaint.setColor(getResources().getColor(R.color.history_body_state_axis));
        axisPaint.setStrokeWidth(1);
        timeTagPaint = new Paint();
        timeTagPaint.setColor(getResources().getColor(R.color.history_body_state_time_tag));
        timeTagPaint.setTextSize(DataUtils.dpToPx(getContext(), 10));
        timeTagPaint.setAntiAlias(true);
        timeTagNormalPaint = new Paint(timeTagPaint);
        timeTagNormalPaint.setColor(getResources().getColor(R.color.history_body_state_time_tag_normal));
        timeTagDarkPaint = new Paint(timeTagPaint);
        timeTagDarkPaint.setColor(getResources().getColor(R.color.history_body_state_time_tag_dark));
        shadowPaint = new Paint();
        shadowPaint.setColor(getResources().getColor(R.color.history_body_state_bg));
        shadowTextPaint = new Paint(timeTagPaint);
        shadowTextPaint.setColor(getResources().getColor(R.color.history_body_state_time_tag));
        // labelGap is the horizontal gap between a panel label and the column edge; labelTextSize
        // also serves as the minimum vertical spacing between stacked panel labels.
        labelGap = DataUtils.dpToPx(getContext(), 10);
        labelTextSize = DataUtils.dpToPx(getContext(), 12);
        shadowTextPaint.setTextSize(labelTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 305dp (915px at density 3) unless the suggested minimum is
        // larger, while the width follows the parent's spec.
        int height = MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 305), MeasureSpec.EXACTLY);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(height)));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout editor gets a blank view, since drawing needs layout and adapter data.
        if (isInEditMode()) {
            return;
        }
        // Order sets layering: bars first, then the history panel over them, then the date labels
        // and the marker strip on top.
        initLayout();
        drawBars(canvas);
        drawSelectedShadow(canvas);
        drawTimeLabels(canvas);
        drawSelectMark(canvas);
    }

    /**
     * Draws the history-mode panel only while MODE_HISTORY_PRESS is active and the selected day
     * has a record. The panel sits on the side of the selected column with more room, and each
     * non-zero mood or fatigue share gets its category name near the middle of its bar segment.
     */
    private void drawSelectedShadow(Canvas canvas) {
        if (touchMode != MODE_HISTORY_PRESS) {
            return;
        }
        BodyState bodyStateData = getDayRecord(selectedIndex);
        if (bodyStateData == null) {
            return;
        }
        float selectX = getSelectedPosition();
        // Integer arithmetic: with width 1080 the limit is 756, so a selected centre left of 756px
        // opens the panel to its right and otherwise to its left.
        boolean toRight = selectX < getWidth() * 7 / 10;
        // The panel width is counted in columns: a resource value of 3 with a 105px step gives a
        // 315px panel.
        int shadowWidth = getResources().getInteger(R.integer.history_shadow_item_width);
        float shadowLeft = 0;
        if (toRight) {
            shadowLeft = selectX + columnWidth / 2;
            shadowRect.set(shadowLeft, 0,
                    shadowLeft + shadowWidth * (columnGap + columnWidth), chartBottom);
        } else {
            shadowLeft = selectX - columnWidth / 2 - shadowWidth * (columnGap + columnWidth);
            shadowRect.set(shadowLeft, 0,
                    shadowLeft + shadowWidth * (columnGap + columnWidth), chartBottom);
        }
        canvas.drawRect(shadowRect, shadowPaint);
        int[] moodPercents = bodyStateData.getMoodPercents();
        int[] fatiguePercents = bodyStateData.getFatiguePercents();
        float y1 = chartBottom, y2;
        // current is the running percentage; textY 0 means no label drawn yet, and since both
        // loops share it, fatigue labels keep stacking above the mood labels.
        int current = 0;
        float textY = 0;
        float labelY = labelTextSize;
        String[] fatigueTypes = getResources().getStringArray(R.array.dt_fatigue_type);
        String[] moodTypes = getResources().getStringArray(R.array.dt_mood_type);
        // Walks mood types in typeOrder, as drawBars does, so each label matches its segment;
        // names come from moodTypes[type - 1]. On the left side the x right-aligns the text
        // labelGap away from the column edge.
        for (int i = 1; i < moodPercents.length; i++) {
            int type = typeOrder[i];
            String name = moodTypes[type - 1];
            float x = toRight ? shadowLeft + labelGap: selectX - columnWidth / 2 - labelGap - shadowTextPaint.measureText(name);
            current += moodPercents[type];
            y2 = moodToY(current);
            if (moodPercents[type] > 0) {
                // The baseline is the segment middle plus half the text size, but never lower than
                // one text size above the previous label. Example with 36px text: segment 675 to
                // 600 gives 655.5; the next segment, 600 to 597, would give 616.5, which is below
                // 655.5 - 36 = 619.5, so 616.5 is kept.
                textY = Math.min((y1 + y2) / 2 + labelTextSize / 2, textY != 0 ? textY - labelY : y1);
                canvas.drawText(name, x, textY, shadowTextPaint);
            }
            y1 = y2;
        }
        // Fatigue segments start at the middle line, the same y that drawBars and fatigueToY use.
        y1 = chartBottom - (chartBottom - chartTop) / 2 - 1;
        current = 0;
        // Same order as drawBars' fatigue loop (highest index first, stacked upward), with names
        // from fatigueTypes[i - 1].
        for (int i = fatiguePercents.length - 1; i >= 1; i--) {
            String name = fatigueTypes[i - 1];
            float x = toRight ? shadowLeft + labelGap: selectX - columnWidth / 2 - labelGap - shadowTextPaint.measureText(name);
            current += fatiguePercents[i];
            y2 = fatigueToY(current);
            if (fatiguePercents[i] > 0) {
                textY = Math.min((y1 + y2) / 2 + labelTextSize / 2, textY != 0 ? textY - labelY : y1);
                canvas.drawText(name, x, textY, shadowTextPaint);
            }
            y1 = y2;
        }

    }

    /**
     * Computes all geometry once from the current view size. Columns are laid out from the right
     * edge: index i's left edge is contentRight - rightMargin - i * columnStep - columnWidth, and
     * contentRect covers all getCount() columns, extending left past the screen.
     */
    private void initLayout() {
        if (layoutReady) {
            return;
        }
        scrollStart = 0;
        headerHeight = DataUtils.dpToPx(getContext(), 25);
        contentLeft = 0;
        contentRight = getWidth();

        chartTop = headerHeight;
        viewHeight = getHeight();
        chartBottom = chartTop + DataUtils.dpToPx(getContext(), 200);
        valueScale = (chartBottom - chartTop - DataUtils.dpToPx(getContext(), barPaddingDp)) / (maxValue - minValue);
        columnGap = DataUtils.dpToPx(getContext(), 10);
        rightMargin = columnGap;
        // Example: width 1080 and a 30px gap give (1080 - 330) / 10 = 75px columns and a 105px
        // step.
        columnWidth = ((contentRight - contentLeft) - 11 * columnGap) / 10;
        columnStep = columnGap + columnWidth;
        // 内容宽度 = 标签总宽度 + 标签之间的间距总距离
        float left = contentRight - ((getCount() + 1) * columnGap + getCount() * columnWidth);
        // With 30 columns of 75px and 30px gaps the content is 31 * 30 + 30 * 75 = 3180px wide, so
        // its left edge is 1080 - 3180 = -2100.
        contentRect.set(left, 0, contentRight, viewHeight);
        // viewportRect starts as the screen; updateViewport then moves it to -scrollX so
        // visibility tests can use unscrolled column positions.
        viewportRect.set(contentLeft, chartTop, contentRight, viewHeight);
        chartRect.set(contentLeft, chartTop, contentRight, chartBottom);

        // Starts at the newest columns and places the tap target around the current selectedIndex.
        scrollX = 0;
        updateViewport();
        updateSelectArea();
        layoutReady = true;
    }


    /**
     * Draws the bottom axis, the middle line and one date label under each visible column; the
     * selected column's label is highlighted and the others dim in history mode.
     */
    protected void drawDateLabels(Canvas canvas) {
        // 绘制x轴线
        canvas.drawLine(contentLeft, chartBottom, contentRight, chartBottom, axisPaint);
        float y = chartBottom - (chartBottom - chartTop) / 2 - 1;
        canvas.drawLine(contentLeft, y, contentRight, y, axisPaint);
        float tagX, currentY = chartBottom;
        float columnStep = columnGap + columnWidth,  barWidth2 = DataUtils.dpToPx(getContext(), 2);
        float currentScrollX = scrollX;
        // 绘制每柱的时间标签
        for (int i = 0; i < getCount(); i++) {
            // Centres the label under column i by subtracting half its measured width from the
            // column centre.
            tagX = contentRight - rightMargin - i * columnStep - columnWidth / 2 - timeTagPaint.measureText(getLabel(i)) / 2;
            // The baseline sits 8dp plus half of the 10dp text size below the axis.
            float tagY = currentY + DataUtils.dpToPx(getContext(), 8) + DataUtils
                    .dpToPx(getContext(), 10) / 2;
            // Tested in unscrolled coordinates against the shifted viewport and drawn at tagX +
            // scrollX, the same scheme drawBars uses.
            boolean isVisible = viewportRect.contains(tagX, tagY)
                    || viewportRect.contains(tagX + columnWidth, tagY);
            if (isVisible) {
                Paint paint;
                    // touchMode 3 is MODE_HISTORY_PRESS.
                    paint = i == selectedIndex ? timeTagPaint : touchMode == 3 ? timeTagDarkPaint: timeTagNormalPaint;
                canvas.drawText(getLabel(i), tagX + currentScrollX, tagY, paint);
            }
        }

    }

    private void drawTimeLabels(Canvas canvas) {
        drawDateLabels(canvas);
    }

    /**
     * Draws the bottom strip with its tick lines, the marker bitmap centred under the selected
     * column, and the question-mark icon above the chart, then calls onDrawSelected.
     * selectMarkRect is rebuilt here, so marker hit tests use the last drawn frame.
     */
    @CallSuper
    protected void drawSelectMark(Canvas canvas) {
        // 开始的直线
        float lineHeight = DataUtils.dpToPx(getContext(), 24);
        float spaceWidth = DataUtils.dpToPx(getContext(), 1);
        float floatY = DataUtils.dpToPx(getContext(), 2);
        // The strip starts three quarters of the marker's height above the bottom, so the marker
        // rises a quarter above it.
        float y1 = getHeight() - 0.75F * selectMarkBitmap.getHeight();
        float y2 = getHeight(), y3 = y1 + lineHeight;
        markLinePaint.setStyle(Paint.Style.FILL);
        markLinePaint.setColor(getResources().getColor(R.color.markLineText));
        canvas.drawRect(0, y1, getWidth(), y2, markLinePaint);
        markLinePaint.setStyle(Paint.Style.STROKE);
        markLinePaint.setColor(getResources().getColor(R.color.markLine));
        // Vertical ticks every 1dp + 2dp = 3dp, each 24dp tall from the strip top.
        for (float i = 0; i < getWidth(); i = i + spaceWidth + floatY) {
            canvas.drawLine(i, y1, i, y3, markLinePaint);
        }
        // Marker centred horizontally on the selected column and aligned to the view's bottom
        // edge.
        float x = getSelectedPosition() - selectMarkBitmap.getWidth() / 2;
        float y = getHeight() - selectMarkBitmap.getHeight();
        selectMarkRect.set(x, y, x + selectMarkBitmap.getWidth(), y + selectMarkBitmap.getHeight());
        canvas.drawBitmap(selectMarkBitmap, null, selectMarkRect, markLinePaint);
        // The question-mark icon sits just above chartTop and is hidden while the history panel is
        // shown.
        if (touchMode != MODE_HISTORY_PRESS) {
            x = getSelectedPosition() - questionMarkBitmap.getWidth() / 2;
            y = chartTop - questionMarkBitmap.getHeight();
            canvas.drawBitmap(questionMarkBitmap, x, y, markLinePaint);
        }
        onDrawSelected(canvas, selectedIndex, getSelectedPosition());
    }

    /**
     * Empty hook called last in each frame with the selected index and its on-screen centre x, so
     * subclasses can draw over the chart.
     */
    protected void onDrawSelected(Canvas canvas, int index, float selectedPosition){

    }

    /**
     * offsetTo keeps the rectangle's size and moves its top to 0, so the viewport spans y from 0
     * to viewHeight - chartTop; the fixed y values tested by drawBars and drawDateLabels have to
     * fall inside that span.
     */
    private void updateViewport() {
        // 将视窗按滑动距离偏移，产生滑动效果
        viewportRect.offsetTo(-scrollX, 0);
    }
    /**
     * 柱状图渲染：每个柱子下半部分为心情，上半部分为疲劳
     */
    private void drawBars(Canvas canvas) {
        // dy tracks the top of the last fatigue segment and dy2 the top of the segment being
        // drawn.
        float dy, dy2;
        float currentScrollX = scrollX;
        for (int i = 0; i < getCount(); i++) {

            // Left edge of column i in unscrolled coordinates: with the example sizes, i = 0 gives
            // 1080 - 30 - 75 = 975 and i = 1 gives 870.
            float left = contentRight - rightMargin -i*(columnGap + columnWidth) - columnWidth;
            // A column is drawn if either edge falls inside the viewport; y = 100 only needs to
            // lie in its vertical span.
            boolean isVisible = viewportRect.contains(left, 100) || viewportRect.contains(left + columnWidth, 100);
            if (!isVisible) {
                continue;
            }

            boolean isSelected = (i == selectedIndex);
            BodyState dayRecord = getDayRecord(i);

            // Days without a record leave an empty slot but keep their position.
            if (dayRecord == null) {
                continue;
            }
            //心情颜色块的渲染（下半部分）
            float y1 = chartBottom;
            int moodSum = 0, fatiguePercent, fatigueSum = 0;
            Paint moodPaint;
            int[] moodPercents = dayRecord.getMoodPercents();
            int[] fatiguePercents = dayRecord.getFatiguePercents();
            // Mood segments stack upward from the axis in typeOrder (type ids 1, 3, 5, 2, 4). With
            // shares 40 and 60 on a 200px half-height chart, the first rect spans 80px above
            // chartBottom and the second the next 120px.
            for (int j = 1; j < moodPercents.length; j++) {
                int type = typeOrder[j];
                moodSum += moodPercents[type];
                dy2 = moodToY(moodSum);
                //根据TAG 确定不同颜色
                if (isSelected) {
                    moodPaint = selectedMoodPaints[type];
                } else {
                    moodPaint = (touchMode == MODE_HISTORY_PRESS)? historyMoodDarkPaints[type] : historyMoodPaints[type]; //转成history默认
                }
                canvas.drawRect(left + currentScrollX, dy2, left + columnWidth + currentScrollX,
                        y1, moodPaint);
                y1 = dy2;
            }
            //疲劳颜色块的渲染（上半部分）
            dy = chartBottom - (chartBottom - chartTop) / 2 - 1;

            // Fatigue walks from the highest index down, each segment stacked upward from the
            // middle line by its cumulative percentage.
            Paint fatiguePaint;
            for (int j = fatiguePercents.length - 1; j >= 1; j--) {
                fatiguePercent = fatiguePercents[j];
                fatigueSum += fatiguePercent;
                dy2 = fatigueToY(fatigueSum);
                if (isSelected) {
                    fatiguePaint = selectedFatiguePaints[j];//根据tag去匹配不同的颜色
                } else {
                    fatiguePaint = (touchMode == MODE_HISTORY_PRESS)? historyFatigueDarkPaints[j] : historyFatiguePaints[j]; //转成history默认
                }
                canvas.drawRect(left + currentScrollX, dy2, left + columnWidth + currentScrollX,
                        dy, fatiguePaint);
                dy = dy2;
            }
        }

    }

    /**
     * Passes events through unchanged; all gesture logic is in onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Always returns true so the view receives the whole gesture. A move of more than 5px starting
     * on the marker enters selection drag, and one inside the chart enters scrolling; both stop
     * the parent from intercepting. ACTION_UP may start a fling, and a tap on the selected column
     * toggles history mode.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // On cancel the tracker is recycled before the switch, which is why the ACTION_CANCEL case
        // checks for null again.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Any new touch event stops a running fling so the finger takes over.
        scroller.forceFinished(true);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                downPoint.set(event.getX(), event.getY());
                lastX = event.getX();
                // Only a gesture that starts on the selected column can become a tap that toggles
                // history mode.
                if (selectHitRect.contains(event.getX(), event.getY())) {
                    pendingClickState = CLICK_SELECT_BTN;
                } else {
                    pendingClickState = CLICK_NONE;
                }
                break;
            // Extra pointers have no effect on the gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_NONE) {
                    // The marker is checked before the chart, so a drag starting on it moves the
                    // selection rather than scrolling.
                    if (selectMarkRect.contains(event.getX(), event.getY())) {
                        // distance with both y values 0 reduces to the absolute horizontal
                        // movement.
                        if (distance(event.getX(), downPoint.x, 0, 0) > 5) {//移动的距离过小就不处理
                            disallowParentIntercept();
                            touchMode = MODE_SELECTION_PRESS;
                        }
                        break;
                    }
                    if (chartRect.contains(event.getX(), event.getY())) {
                        if (distance(event.getX(), downPoint.x, 0, 0) > 5) {
                            disallowParentIntercept();
                            touchMode = MODE_FLING;
                        }
                    }
                } else if (touchMode == MODE_FLING) {
                    // 得到当前点的坐标
                    float x = event.getX(), deltaX = x - lastX;
                    lastX = event.getX();
                    // The new offset is clamped to the range 0 to getMaxTransX, so scrolling stops
                    // at the newest and oldest columns.
                    float s = scrollX + deltaX;
                    float scrollXNow = Math.min(getMaxTransX(), Math.max(0, s));
                    // 只有滑动距离大于0像素时才处理
                    if (Math.abs(deltaX) > 0) {
                        scrollX = scrollXNow;
                        // If scrolling pushed the selected centre off screen, diff counts steps
                        // toward the visible side: positive for lower indices when it left on the
                        // left, negative otherwise. A second step skips a column when the index
                        // one step away has no entry.
                        float selectedX = getSelectedPosition();
                        int diff = 0;
                        float columnStep = columnGap + columnWidth;
                        while (selectedX < contentLeft
                                || selectedX > contentRight) {
                            if (selectedX < contentLeft) {
                                diff++;
                                if (adapter.getEntry(selectedIndex - diff) == null) {
                                    diff++;//跳格子
                                }
                            } else if (selectedX > contentRight) {
                                diff--;
                                if (adapter.getEntry(selectedIndex - diff) == null) {
                                    diff--;
                                }
                            }
                            // Each step moves the candidate centre by one columnStep from the
                            // current selection's position.
                            selectedX = diff * columnStep + getSelectedPosition();
                        }
                        int oldIndex = selectedIndex;
                        // Applies the step count, then clamps to the looked-up index range and
                        // refreshes the tap target.
                        selectedIndex = selectedIndex - diff;
                        clampSelected();

                        if (oldIndex != selectedIndex) {
                            // Removing first keeps at most one pending notification.
                            handler.removeMessages(HISTORY_SELECTED_CHANGED);
                            handler.sendEmptyMessage(HISTORY_SELECTED_CHANGED);
                        }
                        // scrollX was set before the loop above, so it measures against the new
                        // offset.
                        scrollX = scrollXNow;
                        updateViewport();

                    }
                    // Redraws on every move in this mode, even when the offset did not change.
                    postInvalidate();
                } else if (touchMode == MODE_SELECTION_PRESS) {
                    // The marker follows the finger in whole columns.
                    selectByX(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                VelocityTracker tracker = velocityTracker;
                int pointId = event.getPointerId(0);
                // Units of 1000 give pixels per second, capped at the platform's maximum fling
                // speed.
                tracker.computeCurrentVelocity(1000, DataUtils.getMaxFlingVelocity());
                tracker.getYVelocity(pointId);
                float velocityX = tracker.getXVelocity(pointId);

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // A fling starts only from a valid offset and above the minimum fling speed; the
                // scroller is bounded to the same 0 to getMaxTransX range as dragging.
                if (touchMode == MODE_FLING) {
                    touchPoint[0] = event.getX();
                    touchPoint[1] = event.getY();
                    float scrollXNow = scrollX;
                    float maxTransX = getMaxTransX();
                    if (scrollXNow >= 0 && scrollXNow <= maxTransX
                            && Math.abs(velocityX) > DataUtils.getMinFlingVelocity()) {
                        scroller.fling((int) scrollXNow, 0, (int) velocityX, 0, 0,
                                (int) maxTransX, 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                // A release while in history mode always leaves it. Otherwise a gesture that
                // started and ended on the selected column enters history mode if that day has an
                // entry, and anything else returns to MODE_NONE.
                if (touchMode == MODE_HISTORY_PRESS) {
                    touchMode = MODE_NONE;
                    pendingClickState = CLICK_NONE;
                    allowParentIntercept();
                } else if (pendingClickState == CLICK_SELECT_BTN
                        && selectHitRect.contains(event.getX(), event.getY())) {
                    pendingClickState = CLICK_NONE;
                    //选中位置有数据时才进入history模式
                    if (adapter.getEntry(selectedIndex)!= null)
                        touchMode = MODE_HISTORY_PRESS;
                } else {
                    touchMode = MODE_NONE;
                }
                // Every gesture ends by letting the parent intercept again.
                allowParentIntercept();
                postInvalidate();
                break;
            // Resets the mode and releases the parent, so a cancelled drag or scroll does not stay
            // locked.
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                allowParentIntercept();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    /**
     * Example: 3180px of content in a 1080px viewport allows scrolling 2100px; content that fits
     * allows none.
     */
    private float getMaxTransX() {
        if (viewportRect.width() >= contentRect.width()) {
            return 0;
        }
        return contentRect.width() - viewportRect.width();
    }

    /**
     * Advances an active fling one frame: copies the scroller's x into scrollX and moves the
     * viewport. It then pulls the selection back on screen with the same stepping and skipping as
     * a manual scroll.
     */
    @SuppressLint("NewApi")
    @Override
    public void computeScroll() {
        //返回true表示滚动尚未结束
        if (scroller.computeScrollOffset()) {
            //fling 当前的位置
            int currentX = scroller.getCurrX();
            float deltaX = currentX - scrollX;
            scrollX = currentX;
            updateViewport();
            if (Math.abs(deltaX) > 0) {
                // The selection is only re-checked when the offset actually moved.
                float selectedX = getSelectedPosition();
                float columnStep = columnGap + columnWidth;
                int diff = 0;
                while (selectedX < contentLeft || selectedX > contentRight) {
                    if (selectedX < contentLeft) {
                        diff++;
                        if (adapter.getEntry(selectedIndex - diff) == null) {
                            diff++;
                        }
                    } else if (selectedX > contentRight) {
                        diff--;
                        if (adapter.getEntry(selectedIndex - diff) == null) {
                            diff--;
                        }
                    }
                    selectedX = diff * columnStep + getSelectedPosition();
                }
                int oldIndex = selectedIndex;
                selectedIndex = selectedIndex - diff;
                clampSelected();
                if (oldIndex != selectedIndex) {
                    handler.removeMessages(HISTORY_SELECTED_CHANGED);
                    handler.sendEmptyMessage(HISTORY_SELECTED_CHANGED);
                }

                // Requests the next frame only while the position changes, so computeScroll keeps
                // running until the fling settles.
                postInvalidateOnAnimation();
            }
        }
    }
    /*
     * 两点距离计算
     */
    protected static float distance(float x1, float x2, float y1, float y2) {
        // Euclidean distance between (x1, y1) and (x2, y2); note the argument order pairs the two
        // x values first.
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
    * 通知父容器不拦截事件由自己处理
    * */
    public void disallowParentIntercept() {
        // Keeps a scrolling parent from taking the gesture once a drag or scroll has begun here.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
    /*
      * 恢复父容器是否处理
      * */

    public void allowParentIntercept() {
        // Hands interception back to the parent once a gesture ends or is cancelled.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Widens minIndex and maxIndex to include i; a field holding -1 takes i outright. Both fields
     * start at 0.
     */
    protected void updateRange(int i) {
        if (this.minIndex == -1) {
            minIndex = i;
        } else {
            this.minIndex = Math.min(this.minIndex, i);
        }
        if (this.maxIndex == -1) {
            this.maxIndex = i;
        } else {
            this.maxIndex = Math.max(this.maxIndex, i);
        }
    }

    /**
     * bodyStateData is whatever the adapter returns for the index and may be null for a day
     * without a record.
     */
    public interface OnSelectChangeListener {
        void onSelected(int index, BodyState bodyStateData);
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a new adapter over the cursor with this view as its listener, then queues a
     * notification so the listener immediately gets the current selection's entry. Geometry is not
     * recomputed unless initLayout has not run yet.
     */
    public void setCursor(Cursor cursor){
        this.cursor = cursor;
        adapter = new HistoryPager(this.cursor, this);
        handler.removeMessages(HISTORY_SELECTED_CHANGED);
        handler.sendEmptyMessage(HISTORY_SELECTED_CHANGED);
        postInvalidate();
    }

    /**
     * 0 before setCursor, so drawing loops do nothing without data.
     */
    private int getCount() {
        return adapter == null ? 0 : adapter.size();
    }

    /**
     * Every lookup also widens the index range used by clampSelected.
     */
    private BodyState getDayRecord(int index) {
        updateRange(index);
        return adapter.getEntry(index);
    }


    /**
     * 获取日期
     */
    private String getLabel(int index) {
        return adapter.getLabel(index);
    }

    /**
     * Called by the adapter; recomputes contentRect for the new count so the scroll limit grows.
     * Column positions depend only on index, so existing columns stay where they are on screen.
     */
    @Override
    public void onNearEnd() {
        float left = contentRight - ((getCount() + 1) * columnGap + getCount() * columnWidth);
        contentRect.set(left, 0, contentRight, viewHeight);
        updateViewport();
        postInvalidate();
    }
    /**
     * Screen x of the selected column's centre: with scrollX 0, index 0 gives 1080 - 30 - 75 +
     * 37.5 = 1012.5, and each higher index is one columnStep further left.
     */
    private float getSelectedPosition() {
        float selectedPosition = scrollX + (contentRight - rightMargin - columnWidth - (columnGap + columnWidth) * selectedIndex + columnWidth / 2);//in Viewport position
        return selectedPosition;

    }
    /**
     * 当按钮滑动足够长度的时候选择的逻辑
     * 根据滑动的距离决定当前选中的位置
     */
    private void selectByX(float x) {
        // dlt is the finger's offset from the selected centre; dragging right moves toward lower
        // indices.
        float dlt = x - getSelectedPosition();
        float step = columnGap + columnWidth;
        int oldIndex = selectedIndex;
        // The half-step test gates the move, but count truncates: with a 105px step, 60px passes
        // the test yet gives count 0, and the index changes only from 105px on.
        if (Math.abs(dlt) >= step / 2) {
            int count = (int) (Math.abs(dlt) / step);
            if (dlt > 0) {
                selectedIndex = selectedIndex - count;
                // A target with no entry undoes the move.
                if (adapter.getEntry(selectedIndex) == null){//该位置无数据则恢复
                    selectedIndex = selectedIndex + count;
                }
            } else {
                selectedIndex = selectedIndex + count;
                if (adapter.getEntry(selectedIndex) == null){//该位置无数据则恢复
                    selectedIndex = selectedIndex - count;
                }
            }
            // After clamping, a selection whose centre would fall off screen is reverted;
            // otherwise a real change triggers a redraw and a notification.
            clampSelected();
            float selectedX = getSelectedPosition();
            if (selectedX < contentLeft || selectedX > contentRight
                    ) {
                selectedIndex = oldIndex;
                updateSelectArea();
            } else {
                if (oldIndex != selectedIndex) {
                    postInvalidate();
                    handler.removeMessages(HISTORY_SELECTED_CHANGED);
                    handler.sendEmptyMessage(HISTORY_SELECTED_CHANGED);
                }
            }
        }
    }

    /**
     * Keeps selectedIndex within the index range gathered by updateRange and moves the tap target
     * with it.
     */
    private void clampSelected() {
        selectedIndex = Math.min(maxIndex, Math.max(selectedIndex, minIndex));
        updateSelectArea();
    }

    /**
     * The tap target runs from columnGap left of the selected centre to columnWidth + columnGap
     * right of it, from the top down to chartBottom: a centre of 1012.5 gives 982.5 to 1117.5. The
     * local named width holds that right edge.
     */
    private void updateSelectArea() {
        float selectedX = getSelectedPosition();
        float x = selectedX - columnGap;
        float width = columnWidth + x + columnGap * 2;
        selectHitRect.set(x, 0, width,
                chartBottom);
    }

    /**
     * Maps a cumulative mood percentage onto the lower half: 0 is chartBottom and 100 is the
     * middle. With a 200px chart, 40 sits 80px above the axis.
     */
    private float moodToY(int mood) {
        return chartBottom - (chartBottom - chartTop) / 2 * mood / 100;
    }

    /**
     * Maps a cumulative fatigue percentage onto the upper half: 0 is one pixel above the middle
     * line and 100 is one pixel above chartTop.
     */
    private float fatigueToY(int fatigue) {
        return chartBottom - (chartBottom - chartTop) / 2 - 1 - (chartBottom - chartTop) / 2
                * fatigue / 100;
    }

    /**
     * Row for the selected column; it needs setCursor to have been called.
     */
    public HomeSubDataModel getSelectedHomeSubData(){
        return adapter.getRow(selectedIndex);
    }

    /**
     * Passes the row to the adapter; the chart is not redrawn here.
     */
    public void addHomeSubData(HomeSubDataModel row){
        adapter.updateRow(row);
    }
}
