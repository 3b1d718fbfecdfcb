/*
 * Draws a ring split into two arcs, shallow sleep against the remainder, with two centered caption
 * lines inside. onMeasure takes the size from the screen width, onSizeChanged sets the bounding
 * square, setValue stores the two values, and onDraw computes the sweep angles. The paints are
 * built in the constructor, before onSizeChanged reads the arc stroke width.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

/**
 * 睡眠饼状视图
 */
public class MonthReportSleepView extends View {

	/**
	 * Remaining sleep amount, drawn clockwise after the shallow arc.
	 */
	private int firstValue;
	private int secondValue; // 浅睡

	private float offsetX;
	private float offsetY;

	private float diameter;
	private RectF outerRect;
	private RectF innerRect;

	private Paint arcPaint;
	private Paint shallowPaint;// 浅睡画笔
	private Paint textPaint;
	private Paint timeLinePaint;

	public MonthReportSleepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		initPaints();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!isInEditMode()) {
			// 高度按屏幕宽度等比缩放
			int height = 240 * LightApplication.getInstance().getScreenWidth() / 720;
			setMeasuredDimension(LightApplication.getInstance().getScreenWidth(), height);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w < h) {
			diameter = w;
		} else {
			diameter = h;
		}
		// Example: a 1080 x 360 view gives a diameter of 350 at offsets 365 and 5.
		diameter -= 10;
		offsetX = (w - diameter) / 2;
		offsetY = (h - diameter) / 2;

		outerRect = new RectF();
		outerRect.left = offsetX;
		outerRect.top = offsetY;
		outerRect.right = offsetX + diameter;
		outerRect.bottom = offsetY + diameter;

		innerRect = new RectF();
		// Inset by half the thick stroke so the stroked arcs stay inside the square; the thin
		// empty-state ring uses outerRect instead.
		innerRect.left = offsetX + arcPaint.getStrokeWidth() / 2;
		innerRect.top = offsetY + arcPaint.getStrokeWidth() / 2;
		innerRect.right = offsetX + diameter - arcPaint.getStrokeWidth() / 2;
		innerRect.bottom = offsetY + diameter - arcPaint.getStrokeWidth() / 2;

	}

	private void initPaints() {
		arcPaint = new Paint();
		arcPaint.setColor(getResources().getColor(R.color.month_report_detail_sleep_score_color));
		arcPaint.setStrokeWidth(getResources().getDimension(R.dimen.size21));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);

		shallowPaint = new Paint();// 浅睡画笔
		shallowPaint.setColor(getResources().getColor(R.color.month_report_detail_sleep_shallow_color));
		shallowPaint.setStrokeWidth(getResources().getDimension(R.dimen.size21));
		shallowPaint.setStyle(Paint.Style.STROKE);
		shallowPaint.setAntiAlias(true);

		timeLinePaint = new Paint();
		timeLinePaint.setColor(getResources().getColor(R.color.xinlv_view_time_color));
		timeLinePaint.setStyle(Paint.Style.STROKE);
		timeLinePaint.setStrokeWidth(2);
		timeLinePaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s4));
		textPaint.setColor(getResources().getColor(R.color.font_common_black6));
		textPaint.setAntiAlias(true);
	}

	/**
	 * 设置睡眠数据
	 * 
	 * @param firstValue
	 *            其余部分的数值
	 * @param secondValue
	 *            浅睡
	 */
	public void setValue(int firstValue, int secondValue) {

		this.firstValue = firstValue;
		this.secondValue = secondValue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Both values zero means no data, so a thin ring is drawn and the division below is
		// avoided.
		if (firstValue == 0 && secondValue == 0) {
			canvas.drawArc(outerRect, 0, 360, false, timeLinePaint);
		} else {

			// Example: firstValue 3 and secondValue 1 give 90 degrees. The shallow arc runs from
			// twelve to three o'clock, and the other arc covers the remaining 270 from there.
			int angle = 360 * secondValue / (firstValue + secondValue);// 浅睡的角度
			canvas.drawArc(innerRect, -90, angle, false, shallowPaint);// 画进度
			canvas.drawArc(innerRect, angle - 90, 360 - angle, false, arcPaint);// 绘制椭圆弧
		}
		String sleepStr = this.getResources().getString(R.string.ui_shuimian_detail_title);

		float hrTextWidth1 = textPaint.measureText(sleepStr);
		float sleepX = offsetX + (diameter - hrTextWidth1) / 2;
		// Top of a two-line text block centered in the square; the baselines sit one and two text
		// sizes below it.
		float sleepY = offsetY + (diameter - textPaint.getTextSize() * 2) / 2;
		canvas.drawText(sleepStr, sleepX, sleepY + textPaint.getTextSize(), textPaint);

		String zhiliangStr = this.getResources().getString(R.string.ui_week_report_zhiliang);
		hrTextWidth1 = textPaint.measureText(zhiliangStr);
		float zhiliangX = offsetX + (diameter - hrTextWidth1) / 2;
		float zhiliangY = sleepY;
		canvas.drawText(zhiliangStr, zhiliangX, zhiliangY + textPaint.getTextSize() * 2, textPaint);
	}
}
