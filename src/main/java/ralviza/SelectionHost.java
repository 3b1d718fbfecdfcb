/*
 * A 24-hour chart view with a draggable selection mark and a content layer that can pan when
 * zoomed. Subclasses supply data and drawing through the hooks prepareChartData, hasChartData,
 * drawContent and createContentBitmap, which throw here unless overridden. On each draw the base
 * lazily computes the chart bounds, then draws the content bitmap through a translation matrix,
 * then draws the mark, its time label and a zoom button on top. Touch input drags the mark hour by
 * hour, pans the content at double zoom (flings continue in computeScroll) or toggles zoom.
 * Selection changes reach the listener through a message handler, which collapses bursts into one
 * delivery.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

public abstract class SelectionHost extends View implements WeakMessageHandler.MessageListener {
    /**
     * This is the only message code the handler sends and the only one onMessage acts on.
     */
    private static final int MSG_SELECTED_CHANGED = 1;
    public float sideMargin;
    public float topOffset;
    public float innerMargin;
    public float chartLeft;
    public float chartTop;
    public float chartRight;
    protected float viewHeight;
    public float chartBottom;
    public String[] timeTags;

    public RectF viewRect = new RectF();


    public String[] coarseTimeLabels = {"0:00", "6:00", "12:00", "18:00", "0:00"};
    public String[] fineTimeLabels = {"0:00", "3:00", "6:00", "9:00", "12:00", "15:00", "18:00", "21:00", "0:00"};

    public float hourWidth;
    /**
     * A value of 1 fits all 24 hours across the chart. A value of 2 doubles the hour width, so
     * half a day is visible and horizontal panning is enabled. Only toggleZoom and reset change it
     * after init.
     */
    public int zoomLevel;
    private boolean initialized;
    /**
     * These bounds of the selectable hour range are grown by extendRange. A value of -1 means no
     * index has been added yet, and clampSelectedIndex keeps selectedIndex between them.
     */
    private int maxIndex = -1;
    private int minIndex = -1;
    private Paint paint;
    private Bitmap markBitmap;
    /**
     * During a fling, slot 0 holds the scroller x last applied, so computeScroll can turn each new
     * scroller x into a pan delta.
     */
    private float[] touchPoints = new float[2];
    private RectF markRect = new RectF();
    private RectF chartRect = new RectF();
    private PointF downPoint = new PointF();
    private float downX = 0;
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    private float contentWidth;
    /**
     * The pan can never go right of minus this value. It is set in ensureLayout from minIndex.
     */
    private float scrollLimit;
    /**
     * A value of 0 means no gesture has been classified yet. ACTION_DOWN sets zoom click, and a
     * move of more than 5 px sets mark move or scroll.
     */
    private int touchMode = 0;
    private static final int MODE_HORIZONTAL_SCROLL = 0x1;
    private static final int MODE_MARK_MOVE = 0x2;
    private static final int MODE_ZOOM_CLICK = 0x3;
    /**
     * This rect is filled in drawMarkLines, so taps on the zoom icon register only after the view
     * has drawn once.
     */
    private RectF zoomButtonRect = new RectF();
    private Bitmap zoomIconBitmap;
    private Paint axisPaint;
    /**
     * The matrix carries only the horizontal pan offset, read back through getTranslateX. Its y
     * part is set just for drawing and then returned to 0.
     */
    public Matrix contentMatrix;
    public Matrix scratchMatrix;
    public boolean contentBitmapCreated;
    public Bitmap contentBitmap;
    public Bitmap cachedBitmap;
    public boolean cacheValid;

    private OnSelectChangeListener onSelectChangeListener;
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    /**
     * The selected hour. It is also the index into getTimeTags, so it must stay within that array
     * when drawn.
     */
    private int selectedIndex = 0;

    @Override
    public void onMessage(Message msg) {
        // The index is read at delivery time, not when the message was sent. Several quick changes
        // collapsed into one message therefore report the latest index.
        if (MSG_SELECTED_CHANGED == msg.what) {
            if (onSelectChangeListener != null) {
                onSelectChangeListener.onSelectChanged(selectedIndex);
            }
        }
    }

    public SelectionHost(Context context) {
        super(context);
        initView(null, 0, context);
    }

    public SelectionHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, context);
    }

    public SelectionHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, context);
    }

    /**
     * The mark's x is the pan offset, plus one hour unit per index, plus the left margins. With
     * chart width 960, innerMargin 0, sideMargin 60 and zoom 1, the unit is 40, so index 6 with no
     * pan sits at 60 + 240 = 300.
     */
    private float getSelectedPosition() {
        return getTranslateX(contentMatrix) + (zoomLevel * (chartRight - chartLeft - 2.0F * innerMargin) / 24 * selectedIndex + (sideMargin + innerMargin));
    }

    /**
     * The selection moves by at most one hour per call, and only when markX is at least half a
     * unit away from the current mark. With the mark at 300 and a unit of 40, markX 325 gives
     * offset 25 ≥ 20, so the index goes from 6 to 7 and the mark moves to 340.
     */
    private void updateSelectionAt(float markX) {
        float targetPos = markX;
        float offsetX = targetPos - getSelectedPosition();
        float unit = zoomLevel * (chartRight - chartLeft - innerMargin * 2.0F) / 24;
        int previousSelectIndex = selectedIndex;
        if (Math.abs(offsetX) >= unit / 2) {
            if (offsetX > 0) {
                selectedIndex += 1;
            } else {
                selectedIndex -= 1;
            }
            clampSelectedIndex();
            float selectedPos = getSelectedPosition();
            // If the step would put the mark outside the visible chart, the old index is restored
            // and nothing is redrawn or reported.
            if (selectedPos < chartLeft || selectedPos > chartRight) {
                selectedIndex = previousSelectIndex;
            } else {
                if (previousSelectIndex != selectedIndex) {
                    postInvalidate();
                    // Removing any pending message before sending keeps at most one notification
                    // queued.
                    handler.removeMessages(MSG_SELECTED_CHANGED);
                    handler.sendEmptyMessage(MSG_SELECTED_CHANGED);
                }
            }
        }
    }

    private void clampSelectedIndex() {
        // With minIndex and maxIndex both at -1 before extendRange is called, this forces the
        // index to -1.
        selectedIndex = Math.min(maxIndex, Math.max(selectedIndex, minIndex));
    }

    @CallSuper
    protected void initView(AttributeSet attrs, int defStyle, Context context) {
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(getResources().getColor(R.color.axisLine));
        contentMatrix = new Matrix();
        scratchMatrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.markLine));
        paint.setStrokeWidth(DataUtils.dpToPx(getContext(), 1.0F));
        markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mark_btn);
        zoomIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
        scroller = new Scroller(getContext());
        zoomLevel = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the size its parent offers, but never less than its suggested minimum in
        // either direction.
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec))
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout preview skips drawing, since the subclass data hooks would run there.
        if (isInEditMode()) return;
        // Layout must run first because every draw step below reads the chart bounds and hour
        // width.
        ensureLayout();
        drawContentLayer(canvas);
        drawContentImage(canvas);
        drawMarkLines(canvas);
    }

    protected void prepareChartData() {
        throw new RuntimeException("need implement");
    }

    /**
     * Bounds are recomputed only while initialized is false, which holds at first, after
     * toggleZoom and after reset.
     */
    private void ensureLayout() {
        if (!initialized) {
            sideMargin = DataUtils.dpToPx(getContext(), 20.0F);
            topOffset = DataUtils.dpToPx(getContext(), 2.0F);
            chartLeft = sideMargin;
            chartRight = getWidth() - sideMargin;
            chartTop = topOffset;
            viewHeight = getHeight();
            chartBottom = getHeight() - DataUtils.dpToPx(getContext(), 30.0F);
            // The hook runs after the bounds are set and before hourWidth is derived, so an
            // innerMargin set there is already counted in the next line.
            prepareChartData();
            hourWidth = (chartRight - chartLeft - innerMargin * 2.0F) * zoomLevel / 24f;
            chartRect.set(chartLeft, chartTop, chartRight, chartBottom);
            viewRect.set(0, 0, getWidth(), chartBottom);
            // Each hour before minIndex - 12 is added to the left pan limit. With hourWidth 80 and
            // minIndex 15, the limit is 3 × 80 = 240; with minIndex 12 or less, it is 0.
            scrollLimit = hourWidth * Math.max(0, minIndex - 12);
            contentWidth = hourWidth * maxIndex;
            // Layout counts as done only once the subclass reports data. Until then it is
            // recomputed on every draw.
            initialized = hasChartData();
        }
    }

    protected boolean hasChartData() {
        throw new RuntimeException("need implement");
    }

    protected void drawContent(Canvas canvas) {
        throw new RuntimeException("need implement");
    }

    private void drawContentLayer(Canvas canvas) {
        drawContent(canvas);
    }

    @CallSuper
    protected void drawMarkLines(Canvas canvas) {
        float markLineWidth = DataUtils.dpToPx(getContext(), 24.0F);
        float markLineDash = DataUtils.dpToPx(getContext(), 1.0F);
        float markLineSpace = DataUtils.dpToPx(getContext(), 2.0F);
        // A strip at the bottom of the view, three quarters of the mark bitmap's height, is filled
        // as the mark's track.
        float t = getHeight() - 0.75F * markBitmap.getHeight();
        float b = getHeight();
        // Despite its name, centerX is a y value: the lower end of the tick lines, 24 dp below the
        // top of the strip.
        float centerX = t + markLineWidth;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.markLineText));
        canvas.drawRect(0, t, getWidth(), b, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.markLine));
        float markLineX = 0;
        // Ticks repeat every 3 dp (1 dp dash plus 2 dp gap) across the full width.
        while (markLineX < getWidth()) {
            canvas.drawLine(markLineX, t, markLineX, centerX, paint);
            markLineX = markLineX + markLineDash + markLineSpace;
        }
        // The mark bitmap is centered horizontally on the selected position and sits on the view's
        // bottom edge.
        float markLeft = getSelectedPosition() - markBitmap.getWidth() / 2;
        float markTop = getHeight() - markBitmap.getHeight();
        markRect.set(markLeft, markTop, markBitmap.getWidth() + markLeft, markBitmap.getHeight() + markTop);
        canvas.drawBitmap(markBitmap, null, markRect, paint);
        onDrawSelection(canvas, selectedIndex, getSelectedPosition());
        paint.setColor(getDashLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{DataUtils.dpToPx(getContext(), 2.0F), DataUtils.dpToPx(getContext(), 2.0F)}, 0));
        Path linePath = new Path();
        float lineX = markLeft + markBitmap.getWidth() / 2;
        linePath.moveTo(lineX, chartTop);
        float controlX = lineX;
        float controlY = (chartTop + markTop) / 2f;
        // The control point lies on the same x as both ends, so the quad curve draws a straight
        // dashed vertical line from the chart top to the mark.
        linePath.quadTo(controlX, controlY, lineX, markTop);
        canvas.drawPath(linePath, paint);
        // The dash effect is cleared so the label text and background below are drawn solid.
        paint.setPathEffect(null);
        paint.setTextSize(DataUtils.dpToPx(getContext(), (float) 8));
        paint.setStyle(Paint.Style.FILL);
        // This throws if selectedIndex is outside the time tag array, for example the default of
        // -1 before any range or data.
        String timeText = getTimeTags()[selectedIndex];
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float hPadding = DataUtils.dpToPx(getContext(), 2.0F);
        float vPadding = DataUtils.dpToPx(getContext(), 1.0F);
        float textWidth = paint.measureText(timeText);
        float textHeight = DataUtils.dpToPx(getContext(), (float) 8) + (metrics.top - metrics.ascent) - (metrics.bottom - metrics.descent);
        float left = lineX - textWidth / 2 - hPadding;
        float top = chartTop;
        float textX = left + hPadding;
        float textTop = vPadding + top;
        float right = textWidth + textX + hPadding;
        float bottom = hPadding + (textTop + textHeight);
        paint.setColor(getMarkLineTextBgColor());
        float cornerRadius = DataUtils.dpToPx(getContext(), 1.0F);
        RectF bgRectF = new RectF();
        // The label background spans the text width plus 2 dp padding on each side, and starts at
        // the chart top above the line.
        bgRectF.set(left, top, left + textWidth + 2.0F * hPadding, top + textHeight + hPadding + vPadding);
        canvas.save();
        // The clip keeps the rounded background inside bgRectF. The save and restore pair undoes
        // the clip for the zoom icon drawn next.
        canvas.clipRect(bgRectF);
        canvas.drawRoundRect(bgRectF, cornerRadius, cornerRadius, paint);
        paint.setColor(getMarkLineTextColor());
        canvas.drawText(timeText, textX, textTop + textHeight, paint);
        canvas.restore();
        float zoomLeft = chartRight - zoomIconBitmap.getWidth();
        float zoomTop = chartBottom - zoomIconBitmap.getHeight();
        canvas.drawBitmap(zoomIconBitmap, zoomLeft, zoomTop, axisPaint);
        // The recorded rect is what ACTION_DOWN tests to detect a zoom tap.
        zoomButtonRect.set(zoomLeft, zoomTop, chartRight, chartBottom);
    }

    protected void onDrawSelection(Canvas canvas, int selectedIndex, float selectedPosition) {
    }

    protected int getDashLineColor() {
        return getResources().getColor(R.color.markDashLine);
    }

    /**
     * The default tags are built once: 25 entries from "0:00" to "23:00", and then "0:00" again,
     * because 24 % 24 is 0.
     */
    protected String[] getTimeTags() {
        if (timeTags == null) {
            timeTags = new String[25];
            for (int i = 0; i < timeTags.length; i++) {
                timeTags[i] = i % 24 + ":00";
            }
        }
        return timeTags;
    }

    protected int getMarkLineTextColor() {
        return getResources().getColor(R.color.markLineText);
    }

    protected int getMarkLineTextBgColor() {
        return getResources().getColor(R.color.markLineTextBg);
    }

    protected void createContentBitmap() {
        throw new RuntimeException("need implement");
    }

    private void drawContentImage(Canvas canvas) {
        // The subclass builds contentBitmap only once. Zooming does not reset this flag.
        if (!contentBitmapCreated) {
            createContentBitmap();
            contentBitmapCreated = true;
        }
        canvas.save();
        canvas.clipRect(chartRect);
        float translateX = getTranslateX(contentMatrix);
        // Setting y to chartTop places the bitmap inside the chart. Resetting y to 0 afterwards
        // keeps the matrix a pure x offset for getTranslateX and postTranslate.
        contentMatrix.setTranslate(translateX, chartTop);
        canvas.drawBitmap(contentBitmap, contentMatrix, null);
        contentMatrix.setTranslate(translateX, 0);
        canvas.restore();
    }

    private float getTranslateX(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        // Index 2 of the 3×3 matrix values is the x translation.
        return matrixValues[2];
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
        // Every touch event stops a running fling, so touching the view halts panning at once.
        scroller.forceFinished(true);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL: {
                touchMode = 0;
                allowParentIntercept();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() >= 2) {
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downPoint.set(ev.getX(), ev.getY());
                downX = ev.getX();
                // A press that starts on the zoom icon claims the gesture, and the release toggles
                // zoom instead of running scroll logic.
                if (zoomButtonRect.contains(ev.getX(), ev.getY())) {
                    touchMode = MODE_ZOOM_CLICK;
                }
                break;
            case MotionEvent.ACTION_UP: {
                if (touchMode == MODE_ZOOM_CLICK) {
                    touchMode = 0;
                    toggleZoom();
                    break;
                }
                VelocityTracker tracker = velocityTracker;
                int finger = ev.getPointerId(0);
                // The units of 1000 give pixels per second, capped at the maximum fling velocity.
                tracker.computeCurrentVelocity(1000, DataUtils.getMaxFlingVelocity());
                final float velocityY = tracker.getYVelocity(finger);
                final float velocityX = tracker.getXVelocity(finger);
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Flings only follow a horizontal pan at double zoom. At zoom 1 there is nothing
                // to pan.
                if (touchMode == MODE_HORIZONTAL_SCROLL && 2 == zoomLevel) {
                    touchPoints[0] = ev.getX();
                    touchPoints[1] = ev.getY();
                    float currentTranslateX = getTranslateX(contentMatrix);
                    float downPointX = touchPoints[0] + currentTranslateX;
                    float targetTranslateX = getMaxTransX() + currentTranslateX;
                    // Mapping adds the current pan to touchPoints[0], making it equal to startX.
                    // With x 500 and pan -300, both are 200, so the first scroller step in
                    // computeScroll yields a delta of 0.
                    contentMatrix.mapPoints(touchPoints);
                    // The release point must fall within the pannable span, and the speed must
                    // exceed the minimum fling velocity.
                    if (downPointX >= currentTranslateX && downPointX <= targetTranslateX && Math.abs(velocityX) > DataUtils.getMinFlingVelocity()) {
                        int startX = (int) downPointX;
                        int startY = 0;
                        int velocityXInt = (int) velocityX;
                        int velocityYInt = 0;
                        int minX = (int) currentTranslateX;
                        int maxX = (int) targetTranslateX;
                        int minY = 0;
                        int maxY = 0;
                        scroller.fling(startX, startY, velocityXInt, velocityYInt, minX, maxX, minY, maxY);
                        postInvalidateOnAnimation();
                    }
                }
                touchMode = 0;
                allowParentIntercept();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A gesture is classified once the finger has moved more than 5 px horizontally
                // from the press. The mark rect is tested first, so a drag that starts on the mark
                // moves the selection.
                if (touchMode == 0) {
                    if (markRect.contains(ev.getX(), ev.getY())) {
                        if (distance(ev.getX(), downPoint.x, 0, 0) > 5) {
                            disallowParentIntercept();
                            touchMode = MODE_MARK_MOVE;
                        }
                    } else if (viewRect.contains(ev.getX(), ev.getY())) {
                        if (distance(ev.getX(), downPoint.x, 0, 0) > 5) {
                            disallowParentIntercept();
                            touchMode = MODE_HORIZONTAL_SCROLL;
                        }
                    }
                } else if (touchMode == MODE_HORIZONTAL_SCROLL) {
                    // At zoom 1, horizontal drags are consumed but pan nothing.
                    if (2 != zoomLevel) return true;
                    float nowX = ev.getX();
                    float deltaX = nowX - downX;
                    int translateCount = 0;
                    // downX advances on every move, so deltaX is the step since the last event,
                    // not since the press.
                    downX = ev.getX();
                    float currentTranslateX = getTranslateX(contentMatrix);
                    float translateX = deltaX + currentTranslateX;
                    float leftOffset = 0;
                    float leftMax = scrollLimit - leftOffset;
                    float rightMax = getMaxTransX();
                    // The pan is kept between -scrollLimit and -getMaxTransX(). With scrollLimit 0
                    // and pan -10, a drag of +30 is cut to +10, so the content stops at its
                    // origin.
                    if (translateX > -leftMax) {
                        translateX = -leftMax;
                        deltaX = translateX - currentTranslateX;
                    }
                    if (translateX < -rightMax) {
                        deltaX = -rightMax - currentTranslateX;
                    }
                    if (Math.abs(deltaX) > 0) {
                        contentMatrix.postTranslate(deltaX, 0);
                        float currentMarkPos = getSelectedPosition();
                        float unit = zoomLevel * (chartRight - chartLeft - 2 * innerMargin) / 24f;
                        // shift the selection by whole hours until the mark is back inside the chart
                        float projectionPos = currentMarkPos + translateCount * unit;
                        // With chartLeft 60, a unit of 80 and the mark pushed to 30, one step
                        // gives 110, which is inside the chart, so selectedIndex rises by 1.
                        while (projectionPos < chartLeft || projectionPos > chartRight) {
                            if (projectionPos < chartLeft) {
                                translateCount++;
                            } else if (projectionPos > chartRight) {
                                translateCount--;
                            }
                            projectionPos = currentMarkPos + translateCount * unit;
                        }
                        int previousSelectIndex = selectedIndex;
                        selectedIndex += translateCount;
                        // Clamping can undo part of the shift at the range ends. The listener is
                        // notified only if the index really changed.
                        clampSelectedIndex();
                        if (previousSelectIndex != selectedIndex) {
                            handler.removeMessages(MSG_SELECTED_CHANGED);
                            handler.sendEmptyMessage(MSG_SELECTED_CHANGED);
                        }
                    }
                    postInvalidate();
                } else if (touchMode == MODE_MARK_MOVE) {
                    updateSelectionAt(ev.getX());
                }
                break;
        }
        return true;
    }

    private void toggleZoom() {
        // Zoom alternates between 1 and 2. Going back to 1 clears the pan entirely.
        zoomLevel = zoomLevel == 1 ? 2 : 1;
        if (1 == zoomLevel) {
            contentMatrix.reset();
            zoomIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
        } else {
            float marginSpace = DataUtils.dpToPx(getContext(), 20.0F);
            // The pan places the selected hour 6 units from the left, which is mid-view when 12
            // hours are visible. With width 1080, 20 dp = 60 px and index 18, the unit is 80 and
            // the pan is 80 × 12 = 960, clamped to between 0 and getMaxTransX().
            float totalTransX = (getWidth() - marginSpace - marginSpace) * 2 / 24f * (selectedIndex - 6);
            float validTranslateX = Math.max(0, Math.min(getMaxTransX(), totalTransX));
            contentMatrix.postTranslate(-validTranslateX, 0);
            zoomIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
        }
        initialized = false;
        // cachedBitmap must already be set by this point, because recycle is called on it
        // unconditionally.
        cachedBitmap.recycle();
        cachedBitmap = null;
        cacheValid = false;
        // Relayout at the new zoom doubles or halves hourWidth, and with it contentWidth and
        // scrollLimit.
        ensureLayout();
        invalidate();
    }

    private float getMaxTransX() {
        if (contentWidth > getWidth()) {
            // With viewRect as wide as the view, this reduces to width − 2·sideMargin −
            // 2·innerMargin. With 1080, 60 and 0, it gives 960: twelve 80 px hours, half of the
            // doubled day.
            return viewRect.width() * 2 - getWidth() - sideMargin * 2 - innerMargin * 2;
        } else {
            return contentWidth;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // At zoom 1, the scroller still advances here, but the content is not moved.
            if (2 != zoomLevel) return;
            int currX = scroller.getCurrX();
            // The delta is the scroller's progress since the last frame, measured against the x
            // stored in touchPoints[0]. The same clamping and selection shift as a drag then
            // apply.
            float deltaX = scroller.getCurrX() - touchPoints[0];
            touchPoints[0] = scroller.getCurrX();
            int translateCount = 0;
            float currentTranslateX = getTranslateX(contentMatrix);
            float translateX = deltaX + currentTranslateX;
            float leftOffset = 0;
            float leftMax = scrollLimit - leftOffset;
            float rightMax = getMaxTransX();
            if (translateX > -leftMax) {
                translateX = -leftMax;
                deltaX = translateX - currentTranslateX;
            }
            if (translateX < -rightMax) {
                deltaX = -rightMax - currentTranslateX;
            }
            if (Math.abs(deltaX) > 0) {
                contentMatrix.postTranslate(deltaX, 0);
                float currentMarkPos = getSelectedPosition();
                float unit = zoomLevel * (chartRight - chartLeft - 2 * innerMargin) / 24f;
                float projectionPos = currentMarkPos + translateCount * unit;
                while (projectionPos < chartLeft || projectionPos > chartRight) {
                    if (projectionPos < chartLeft) {
                        translateCount++;
                    } else if (projectionPos > chartRight) {
                        translateCount--;
                    }
                    projectionPos = currentMarkPos + translateCount * unit;
                }
                int previousSelectIndex = selectedIndex;
                selectedIndex += translateCount;
                clampSelectedIndex();
                if (previousSelectIndex != selectedIndex) {
                    handler.removeMessages(MSG_SELECTED_CHANGED);
                    handler.sendEmptyMessage(MSG_SELECTED_CHANGED);
                }
                // A new frame is requested only when the content moved, so a fling that hits a pan
                // limit stops scheduling frames.
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Callers pass 0 for both y values, so the result is the horizontal distance |x1 − x2|.
     */
    protected static float distance(float x1, float x2, float y1, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * -1 marks an empty bound. Adding 5, then 2, then 9 to an empty range gives min 2 and max 9.
     */
    public void extendRange(int index) {
        if (minIndex == -1) {
            minIndex = index;
        } else {
            minIndex = Math.min(minIndex, index);
        }
        if (maxIndex == -1) {
            maxIndex = index;
        } else {
            maxIndex = Math.max(maxIndex, index);
        }
    }

    public void resetRange() {
        minIndex = -1;
        maxIndex = -1;
    }

    /**
     * The selection goes to the latest hour in the range, zoom and pan are cleared, and the
     * listener is notified even if the index did not change.
     */
    public void reset() {
        selectedIndex = maxIndex;
        initialized = false;
        zoomLevel = 1;
        contentMatrix.reset();
        zoomIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
        ensureLayout();
        postInvalidate();
        handler.removeMessages(MSG_SELECTED_CHANGED);
        handler.sendEmptyMessage(MSG_SELECTED_CHANGED);
    }

    public interface OnSelectChangeListener {
        void onSelectChanged(int selectedIndex);
    }

    public void setOnSelectChangeListener(OnSelectChangeListener onSelectChangeListener) {
        this.onSelectChangeListener = onSelectChangeListener;
    }

    /**
     * While the mark is dragged or the content panned, this stops a scrolling parent from taking
     * the gesture. It is undone on release or cancel.
     */
    public void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public void allowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

}
