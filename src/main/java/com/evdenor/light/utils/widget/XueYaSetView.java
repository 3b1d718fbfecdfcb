/*
 * Draws a 24-hour blood-pressure chart: two shaded reference bands, hour grid lines and labels,
 * and, after setValueData, a high and a low polyline with icons at each hour that has a record.
 * Values map to heights through (value - 40) * pixelsPerUnit, so 40 sits on the bottom line and
 * 180 on the top. Once data is set, each frame calls updateProgress, which after a 500 ms wait
 * raises all points linearly over 1000 ms. A touch picks an hour column, reports its record to the
 * listener and starts a 150 ms handler loop. That loop redraws the pulsing markers, while the
 * readout rows above originY show the selected values.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ralviza.CallbackHandler;
import ralviza.DailyRecord;
import ralviza.HandlerCallback;
import ralviza.OnSelectListener;
import ralviza.DataUtils;

import com.evdenor.light.R;

public class XueYaSetView extends View implements HandlerCallback{

	private Paint gridPaint;
	private Paint labelTextPaint;
	private Paint highTextPaint;
	private Paint lowTextPaint;
	private Paint leftTextPaint;
	private Paint highLinePaint;
	private Paint lowLinePaint;
	private Paint highFillPaint;
	private Paint lowFillPaint;
	
	private Path highPath;
	private Path lowPath;
	
	private String startLabel;
	private String endLabel;
	
	/**
	 * Records keyed by hour 0..23; a missing key leaves that hour out of the curves and makes it
	 * unselectable.
	 */
	private SparseArray<DailyRecord> dataSet; 
	
	/**
	 * Share, from 0 to 1, of chartHeight that points may rise to while the reveal runs.
	 */
	private float progress = 0;
	private float hourSpacing;
	private float chartHeight;
	private float originX;
	private float originY;
	private float pixelsPerUnit; //each y of data equals `pixelsPerUnit` pixels
	
	/**
	 * Side of the square the curve icons are drawn in, taken from the high icon's intrinsic width.
	 */
	private int iconWidth;
	private Drawable highIcon;
	private Drawable lowIcon;
	
	/**
	 * Full side of the pulsing selection markers, taken from the high marker's intrinsic height.
	 */
	private int iconHeight;
	private Drawable highMarker;
	private Drawable lowMarker;
	
	private float touchDownX;
	private float touchDownY;
	
	private long startTime;
	/**
	 * Stays -1 until setValueData, so the curves, which read dataSet, are not drawn before data is
	 * given.
	 */
	private int revealIndex = -1;
	
	private int selectedIndex = -1; //`-1` means none selected
	/**
	 * Advanced by the handler loop every 150 ms; its value mod 3 picks the marker size.
	 */
	private int pulseFrame;
	
	private OnSelectListener selectListener;
	
	private Interpolator interpolator = new LinearInterpolator();
	
	private CallbackHandler handler = new CallbackHandler(this);
	
	/**
	 * Reused bounds of the last pulsing marker drawn; handleMessage reads its center x to choose
	 * the strip to redraw.
	 */
	private Rect iconBounds = new Rect();
	
	public XueYaSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		initPaints();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w <= 0 || h <= 0)
			return;
		
		// Integer division keeps the spacing whole and even: a 1080-px width gives 1080 / 50 = 21,
		// times 2 = 42 px per hour.
		hourSpacing = w/50 * 2;
		
		// Leaves room for three readout rows on top (time, high, low) and an hour-label row below,
		// plus 15 px of gaps.
		chartHeight = h - labelTextPaint.getTextSize() -
				highTextPaint.getTextSize() - lowTextPaint.getTextSize() -	5 - labelTextPaint.getTextSize() - 10;
		
		originX = (w - hourSpacing * 24)/2 + hourSpacing/2;
		originY = labelTextPaint.getTextSize() + highTextPaint.getTextSize() + lowTextPaint.getTextSize();
		
		// 140 units span the chart, so values 40..180 fit from bottom to top.
		pixelsPerUnit = chartHeight / (140);
		
		float bottom = originY + chartHeight;
		
		// Through the value mapping, the upper band's edges sit at 138 and 108 from hour 9 to 21
		// and at 114 and 84 from hour 2 to 4. The lower band uses 90/70 and 74/54.
		highPath = buildSleepPath(bottom,
				98 * pixelsPerUnit, 68 * pixelsPerUnit, 74 * pixelsPerUnit, 44 * pixelsPerUnit, 
				hourSpacing);
		
		lowPath = buildSleepPath(bottom,
				50 * pixelsPerUnit, 30 * pixelsPerUnit, 34 * pixelsPerUnit, 14 * pixelsPerUnit, 
				hourSpacing);
	}
	
	//  0  2|     4|                       9|                       21|  24
	//      \      |                        |                        /
	//       \     |-----------------------|                      /
	//        \______________________________________________ /
	private Path buildSleepPath(float bottom, float hQ, float hD,float lQ, float lD, float hourSpan) {
		// Traces the upper edge left to right, then the lower edge right to left, so close joins
		// them into one fillable band. At hours 0 and 24 each edge sits 2/5 of the way from its
		// night height to its day height.
		Path path = new Path();
		
		//top
		path.moveTo(originX, bottom - lQ - (hQ - lQ)/5 * 2); 
		path.lineTo(originX + 2 * hourSpan, bottom - lQ);
		path.lineTo(originX + 4 * hourSpan, bottom - lQ);
		path.lineTo(originX + 9 * hourSpan, bottom - hQ);
		path.lineTo(originX + 21 * hourSpan, bottom - hQ);
		path.lineTo(originX + 24 * hourSpan, bottom - lQ - (hQ - lQ)/5 * 2);
		
		//down
		path.lineTo(originX + 24 * hourSpan, bottom - lD - (hD - lD)/5 * 2);
		path.lineTo(originX + 21 * hourSpan, bottom - hD);
		path.lineTo(originX + 9 * hourSpan, bottom - hD);
		path.lineTo(originX + 4 * hourSpan, bottom - lD);
		path.lineTo(originX + 2 * hourSpan, bottom - lD);
		path.lineTo(originX, bottom - lD - (hD - lD)/5 * 2);
		
		//close
		path.close();
		
		return path;
	}
	
	private void initPaints() {
		gridPaint = new Paint();
		int color = getResources().getColor(R.color.xueya_grid);
		gridPaint.setColor(color);
		gridPaint.setStrokeWidth(2f);
		
		labelTextPaint = new Paint();
		labelTextPaint.setColor(getResources().getColor(R.color.xueya_label_hour));
		labelTextPaint.setTextSize(getResources().getDimension(R.dimen.col_dist_text_size));
		if(!isInEditMode())
			DataUtils.applyFontToPaint(labelTextPaint);
		labelTextPaint.setFakeBoldText(true);
		
		highTextPaint = new Paint();
		highTextPaint.setColor(getResources().getColor(R.color.xueya_label_high));
		highTextPaint.setTextSize(getResources().getDimension(R.dimen.xueya_text_size));
		// Right-aligned so a value drawn at some x ends at that x, while the left-aligned unit
		// from leftTextPaint starts there.
		highTextPaint.setTextAlign(Align.RIGHT);
		if(!isInEditMode())
			DataUtils.applyFontToPaint(highTextPaint);
		highTextPaint.setFakeBoldText(true);
		
		lowTextPaint = new Paint();
		lowTextPaint.setColor(getResources().getColor(R.color.xueya_label_low));
		lowTextPaint.setTextSize(getResources().getDimension(R.dimen.xueya_text_size));
		lowTextPaint.setTextAlign(Align.RIGHT);
		if(!isInEditMode())
			DataUtils.applyFontToPaint(lowTextPaint);
		lowTextPaint.setFakeBoldText(true);
		
		leftTextPaint = new Paint();
		leftTextPaint.setColor(getResources().getColor(R.color.xueya_label_left));
		leftTextPaint.setTextSize(getResources().getDimension(R.dimen.col_dist_text_size));
		leftTextPaint.setTextAlign(Align.LEFT);

		highLinePaint = new Paint();
		highLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.xueya_line_size));
		highLinePaint.setColor(getResources().getColor(R.color.xueya_label_high));
		highLinePaint.setAntiAlias(true);
		// Copies the width and antialiasing; only the color differs.
		lowLinePaint = new Paint(highLinePaint);
		lowLinePaint.setColor(getResources().getColor(R.color.xueya_label_low));
		
		highFillPaint = new Paint();
		highFillPaint.setStyle(Style.FILL);
		highFillPaint.setColor(getResources().getColor(R.color.xueya_text_bg_high));
		highFillPaint.setAntiAlias(true);
		lowFillPaint = new Paint(highFillPaint);
		lowFillPaint.setColor(getResources().getColor(R.color.xueya_text_bg_low));
		
		highIcon = getResources().getDrawable(R.drawable.high);
		lowIcon = getResources().getDrawable(R.drawable.low);
		iconWidth = highIcon.getIntrinsicWidth();
		
		highMarker = getResources().getDrawable(R.drawable.high_mark);
		lowMarker = getResources().getDrawable(R.drawable.low_mark);
		iconHeight = highMarker.getIntrinsicHeight();
		
		startLabel = getResources().getString(R.string.start_hour_label);
		endLabel = startLabel;
	}
	
	/**
	 * Resets the reveal so each new data set rises from the bottom again after the 500 ms delay;
	 * revealIndex 23 only serves to enable drawSleepCurves.
	 */
	public void setValueData(SparseArray<DailyRecord> data) {
		this.dataSet = data;
		progress = 0;
		startTime = 0;
		revealIndex = 23;
		postInvalidate();
	}
	
	private void updateProgress() {
		if(startTime <= 0) {
			startTime = SystemClock.elapsedRealtime() + 500;
		}
		
		// Before the delay ends time is 0, giving progress 0 while frames keep being requested.
		long time = Math.max(0, SystemClock.elapsedRealtime() - startTime);
		
		// Runs linearly over 1000 ms, so 250 ms after the delay progress is 0.25. After that it
		// stays at 1 and no invalidate is posted from here.
		if(time < 1000) {
			progress = interpolator.getInterpolation(time * 1f / 1000);
			postInvalidate();
		}
		else {
			progress = 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		updateProgress();
		// Skips the grid until onSizeChanged has built the paths and metrics.
		if(hourSpacing > 0 && chartHeight > 0)
			drawGrid(canvas);
		if(revealIndex >= 0) {
			drawSleepCurves(canvas);
		}
		// The index must name one of the 24 hour columns.
		if(selectedIndex >= 0 && selectedIndex < 24) {
			drawSelectedValue(canvas);
		}
	}
	
	private void drawGrid(Canvas canvas) {
		canvas.drawPath(highPath, highFillPaint);
		canvas.drawPath(lowPath, lowFillPaint);
		
		// 25 vertical lines bound the 24 hour cells.
		for(int i=0; i<=24; i++) {
			canvas.drawLine(originX + i * hourSpacing, originY, originX + i * hourSpacing, originY + chartHeight, gridPaint);
		}
		
		float width = labelTextPaint.measureText(startLabel);
		canvas.drawText(startLabel, originX - width/2, originY + chartHeight + labelTextPaint.getTextSize(), labelTextPaint);

		width = labelTextPaint.measureText(endLabel);
		canvas.drawText(endLabel, getWidth() - width, originY + chartHeight + labelTextPaint.getTextSize(), labelTextPaint);
		
		width = labelTextPaint.measureText("12:00");
		canvas.drawText("12:00", originX + 12 * hourSpacing - width/2, originY + chartHeight + labelTextPaint.getTextSize(), labelTextPaint);
	}
	
	private void drawSleepCurves(Canvas canvas) {
		float hy = 0, ly = 0;
		float lastHY = 0, lastLY = 0;
		float lastX = 0;
		// lastX is 0 until a record has been drawn, and originX is positive, so lastX > 0 means a
		// previous point exists. Gaps in the hours are bridged with a straight line to the next
		// record.
		for(int i=0; i<24; i++) {
			DailyRecord record = dataSet.get(i);
			if(record == null)
				continue;
			// Height is the smaller of the reveal limit and the value's own height, then clamped
			// into the chart. For example, value 120 with pixelsPerUnit 2 wants 160 px, but at
			// progress 0.5 on a 280-px chart it shows at 140 px.
			hy = originY + chartHeight - Math.min(progress * chartHeight, (record.highValue - 40) * pixelsPerUnit);
			if(hy < originY) {
				hy = originY;
			}
			else if(hy > originY + chartHeight) {
				hy = originY + chartHeight;
			}
			// A short 2-px dash marks the point even when it has no neighbor to connect to.
			canvas.drawLine(originX + i * hourSpacing, hy, originX + i * hourSpacing + 2, hy, highLinePaint);
			if(lastX > 0) {
				canvas.drawLine(lastX, lastHY, originX + i * hourSpacing, hy, highLinePaint);
			}
			
			ly = originY + chartHeight - Math.min(progress * chartHeight, (record.lowValue - 40) * pixelsPerUnit);
			if(ly < originY) {
				ly = originY;
			}
			else if(ly > originY + chartHeight) {
				ly = originY + chartHeight;
			}
			canvas.drawLine(originX + i * hourSpacing, ly, originX + i * hourSpacing + 2, ly, lowLinePaint);
			if(lastX > 0) {
				canvas.drawLine(lastX, lastLY, originX + i * hourSpacing, ly, lowLinePaint);
				
				// Icons for the previous point are drawn after both lines touching it, so they
				// cover the line ends; the last point gets its icons after the loop.
				drawIcon(canvas, highIcon, lastX, lastHY);
				drawIcon(canvas, lowIcon, lastX, lastLY);
			}
			
			lastHY = hy;
			lastLY = ly;
			lastX = originX + i * hourSpacing;
		}
		
		if(lastX > 0) {
			drawIcon(canvas, highIcon, lastX, lastHY);
			drawIcon(canvas, lowIcon, lastX, lastLY);
		}
	}
	
	private void drawIcon(Canvas canvas, Drawable icon, float x, float y) {
		// Draws a square of side iconWidth centered on the point; integer halving can make it one
		// pixel smaller.
		icon.setBounds((int)(x - iconWidth/2), (int)(y - iconWidth/2), 
				(int)(x + iconWidth/2), (int)(y + iconWidth/2));
		icon.draw(canvas);
	}

	private void drawAnimatedIcon(Canvas canvas, Drawable icon, int frame, float x, float y) {
		float sizeFactor = iconHeight;
		// Cycles through small, medium and full: with iconHeight 40 the sides are 30, 32 and 40
		// px.
		int animFrame = frame % 3;
		if(animFrame == 0) {
			sizeFactor = iconHeight/4 * 3;
		}
		else if(animFrame == 1) {
			sizeFactor = iconHeight/5 * 4;
		}
		
		iconBounds.set((int)(x - sizeFactor/2), (int)(y - sizeFactor/2), 
				(int)(x + sizeFactor/2), (int)(y + sizeFactor/2));
		icon.setBounds(iconBounds);
		icon.draw(canvas);
	}
	
	private void drawSelectedValue(Canvas canvas) {
		DailyRecord data = dataSet.get(selectedIndex);
		if(data != null) {
			float x = originX + selectedIndex * hourSpacing;
			// Markers use the record's full height, not the reveal progress, and are not clamped
			// to the chart.
			float y = originY + chartHeight - (data.highValue - 40) * pixelsPerUnit;
			drawAnimatedIcon(canvas, highMarker, pulseFrame, x, y);
			
			y = originY + chartHeight - (data.lowValue - 40) * pixelsPerUnit;
			drawAnimatedIcon(canvas, lowMarker, pulseFrame, x, y);
			
			String label = DataUtils.formatTimeOfDayMillis(data.time);
			float width = labelTextPaint.measureText(label);
			x = originX + selectedIndex * hourSpacing - width/2;
			// The time label is centered on the column and pushed back inside the left and right
			// edges.
			if(x < 0)
				x = 0;
			if(x + width > getWidth())
				x = getWidth() - width;
			canvas.drawText(label, x, labelTextPaint.getTextSize(), labelTextPaint);
			
			// The number is right-aligned and the unit left-aligned at the same valueX. valueX is
			// raised to the number's width so the number stays on screen, or moved left so the
			// unit does.
			float valueWidth = highTextPaint.measureText(data.highValue + "");
			float unitWidth = leftTextPaint.measureText(getResources().getString(R.string.xueya_unit));
			float valueX = originX + selectedIndex * hourSpacing;
			if(valueX < valueWidth) {
				// value is right-aligned, so this keeps it inside the left edge
				valueX = valueWidth;
			}
			else {
				if(valueX + unitWidth > getWidth()) {
					valueX = getWidth() - unitWidth;
				}
			}
			canvas.drawText(data.highValue + "", valueX, labelTextPaint.getTextSize() + 
					highTextPaint.getTextSize(), highTextPaint);
			canvas.drawText(getResources().getString(R.string.xueya_unit), valueX, labelTextPaint.getTextSize() + 
					highTextPaint.getTextSize(), leftTextPaint);
			
			// Measured with highTextPaint, whose size resource is the same as lowTextPaint's.
			valueWidth = highTextPaint.measureText(data.lowValue + "");
			unitWidth = leftTextPaint.measureText(getResources().getString(R.string.xueya_unit_low));
			valueX = originX + selectedIndex * hourSpacing;
			if(valueX < valueWidth) {
				valueX = valueWidth;
			}
			else {
				if(valueX + unitWidth > getWidth()) {
					valueX = getWidth() - unitWidth;
				}
			}
			// The low row sits one text line below the high row and is the last of the three rows
			// above originY.
			canvas.drawText(data.lowValue + "", valueX, labelTextPaint.getTextSize() + 
					highTextPaint.getTextSize() + lowTextPaint.getTextSize(), lowTextPaint);
			canvas.drawText(getResources().getString(R.string.xueya_unit_low), valueX, labelTextPaint.getTextSize() + 
					highTextPaint.getTextSize() + lowTextPaint.getTextSize(), leftTextPaint);
		}
		
	}
	
	private void selectAtX(float x) {
		// Finds the column under the touch: x 100 with originX 57 and spacing 42 gives floor(43 /
		// 42) = 1. Only indices holding a record change the selection, so taps on empty hours or
		// outside the grid keep the previous one.
		int index = (int)Math.floor((x - originX)/ hourSpacing);
		if(index != selectedIndex) {
			if(dataSet != null && dataSet.get(index) != null) {
				selectedIndex = index;
				if(selectedIndex < 0) {
					selectedIndex = 0;
				}
				else if(selectedIndex >= 24) {
					selectedIndex = 23;
				}
				postInvalidate();

				if(selectListener != null) {
					selectListener.onSelect(dataSet.get(index));
					
					// Starts the pulse loop only when a listener is set; further selections add
					// messages that handleMessage collapses into one.
					handler.sendEmptyMessageDelayed(0, 150);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Touches in the readout rows above the chart are not taken.
			if(y > originY) {
				touchDownX = x;
				touchDownY = y;
				selectAtX(x);
				return true;
			}
			else
				return false;
		case MotionEvent.ACTION_MOVE:
			// Keeps selecting only while the finger has moved more sideways than up or down from
			// the touch-down point.
			if(Math.abs(x - touchDownX) > Math.abs(y - touchDownY)) {
				selectAtX(x);
				return true;
			}
			else
				return false;
		case MotionEvent.ACTION_UP:
			return false;
		case MotionEvent.ACTION_CANCEL:
			return false;
		default:
			return false;
		}
		
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		this.selectListener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == 0) {
			// Dropping any other pending pulse before reposting keeps a single 150 ms chain,
			// however many selections started it. The chain reposts itself each time, so it keeps
			// running once started.
			handler.removeMessages(0);
			// Redraws only a strip one marker wide around the last marker's x, covering the chart
			// height plus half a marker above and below.
			postInvalidate(iconBounds.centerX() - iconHeight/2, 
					(int)originY - iconHeight/2, 
					iconBounds.centerX() + iconHeight/2, 
					(int)(originY + chartHeight + iconHeight/2));
			handler.sendEmptyMessageDelayed(0, 150);
			
			pulseFrame++;
		}
		
	}
}
