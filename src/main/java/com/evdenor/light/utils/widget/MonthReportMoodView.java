/*
 * Draws a ring split into five colored arcs whose sweep angles are proportional to five mood
 * counts, with two centered caption lines inside it. onMeasure fixes the view size from the screen
 * width, and onSizeChanged derives a centered square drawing area from that size. setValue stores
 * the counts and requests a redraw, and onDraw turns the counts into angles. The paints are built
 * in the constructor, so they exist before onSizeChanged reads the first paint's stroke width.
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
 * 情绪饼状视图
 */
public class MonthReportMoodView extends View {

	/**
	 * Raw counts for the five arcs, drawn clockwise in this order from the top; only their ratios
	 * to the sum matter.
	 */
	private int value1;
	private int value2;
	private int value3;
	private int value4;
	private int value5;

	private float offsetX;
	private float offsetY;

	/**
	 * Side of the square that bounds the ring: the smaller view dimension minus 10 px, centered by
	 * offsetX and offsetY.
	 */
	private float diameter;
	private RectF outerRect;
	private RectF arcRect;

	private Paint moodPaint1;
	private Paint moodPaint2;
	private Paint moodPaint3;
	private Paint moodPaint4;
	private Paint moodPaint5;
	private Paint timeLinePaint;
	private Paint textPaint;

	public MonthReportMoodView(Context context, AttributeSet attrs) {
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
		// Example: a 1080 x 360 view gives diameter 350, offsetX 365 and offsetY 5.
		diameter -= 10;
		offsetX = (w - diameter) / 2;
		offsetY = (h - diameter) / 2;

		outerRect = new RectF();
		outerRect.left = offsetX;
		outerRect.top = offsetY;
		outerRect.right = offsetX + diameter;
		outerRect.bottom = offsetY + diameter;

		arcRect = new RectF();
		// The stroke is centered on the arc path, so insetting by half the stroke width keeps the
		// thick ring inside the square.
		arcRect.left = offsetX + moodPaint1.getStrokeWidth() / 2;
		arcRect.top = offsetY + moodPaint1.getStrokeWidth() / 2;
		arcRect.right = offsetX + diameter - moodPaint1.getStrokeWidth() / 2;
		arcRect.bottom = offsetY + diameter - moodPaint1.getStrokeWidth() / 2;

	}

	private void initPaints() {
		moodPaint1 = new Paint();
		moodPaint1.setColor(getResources().getColor(R.color.week_report_detail_mood_state_color1));
		moodPaint1.setStrokeWidth(getResources().getDimension(R.dimen.size21));
		moodPaint1.setStyle(Paint.Style.STROKE);
		moodPaint1.setAntiAlias(true);

		// The copies share stroke width, style and antialiasing with moodPaint1 and differ only in
		// color.
		moodPaint2 = new Paint(moodPaint1);
		moodPaint2.setColor(getResources().getColor(R.color.week_report_detail_mood_state_color2));

		moodPaint3 = new Paint(moodPaint1);
		moodPaint3.setColor(getResources().getColor(R.color.week_report_detail_mood_state_color3));

		moodPaint4 = new Paint(moodPaint1);
		moodPaint4.setColor(getResources().getColor(R.color.week_report_detail_mood_state_color4));

		moodPaint5 = new Paint(moodPaint1);
		moodPaint5.setColor(getResources().getColor(R.color.week_report_detail_mood_state_color5));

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
	 * 设置五种情绪的数值
	 * 
	 * @param value
	 *            长度至少为5，依次对应五段弧
	 */
	public void setValue(int[] value) {

		this.value1 = value[0];
		this.value2 = value[1];
		this.value3 = value[2];
		this.value4 = value[3];
		this.value5 = value[4];
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int startAngle;

		// With no data a thin full ring is drawn instead, which also avoids dividing by a zero sum
		// below.
		if (value1 == 0 && value2 == 0 && value3 == 0 && value4 == 0 && value5 == 0) {
			canvas.drawArc(arcRect, 0, 360, false, timeLinePaint);
		} else {
			// -90 degrees starts the first arc at twelve o'clock; each later arc starts where the
			// previous one ended.
			startAngle = -90;
			int allValue = value1 + value2 + value3 + value4 + value5;
			// Integer division floors each angle, and the fifth arc takes whatever is left of 360
			// so the ring always closes. Example: counts 1, 1, 1, 0, 4 sum to 7, giving 51, 51,
			// 51, 0 and 360 - 153 = 207.
			int angle1 = 360 * (value1) / allValue;
			int angle2 = 360 * (value2) / allValue;
			int angle3 = 360 * (value3) / allValue;
			int angle4 = 360 * (value4) / allValue;
			canvas.drawArc(arcRect, startAngle, angle1, false, moodPaint1);

			startAngle += angle1;
			canvas.drawArc(arcRect, startAngle, angle2, false, moodPaint2);

			startAngle += angle2;
			canvas.drawArc(arcRect, startAngle, angle3, false, moodPaint3);

			startAngle += angle3;
			canvas.drawArc(arcRect, startAngle, angle4, false, moodPaint4);// 绘制椭圆弧

			startAngle += angle4;
			canvas.drawArc(arcRect, startAngle, 360 - angle1 - angle2 - angle3 - angle4, false, moodPaint5);
		}
		String moodStr = this.getResources().getString(R.string.ui_home_sub_mood);
		float hrTextWidth1 = textPaint.measureText(moodStr);
		float moodX = offsetX + (diameter - hrTextWidth1) / 2;
		// moodY is the top of a two-line text block centered in the square; the first baseline is
		// one text size below it and the second baseline is two text sizes below.
		float moodY = offsetY + (diameter - textPaint.getTextSize() * 2) / 2;
		canvas.drawText(moodStr, moodX, moodY + textPaint.getTextSize(), textPaint);

		String hrStr = this.getResources().getString(R.string.ui_week_report_zhiliang);
		hrTextWidth1 = textPaint.measureText(hrStr);
		float hrX = offsetX + (diameter - hrTextWidth1) / 2;
		float hrY = moodY;
		canvas.drawText(hrStr, hrX, hrY + textPaint.getTextSize() * 2, textPaint);
	}
}
