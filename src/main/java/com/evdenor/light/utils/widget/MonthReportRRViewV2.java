/*
 * Draws a monthly line chart with one column per entry of the values array, a point for each value
 * above 5, lines joining each point to the next such point, a dashed reference line at 20 and four
 * date labels under the x axis. setData stores the data, recomputes the vertical scale from the
 * largest value and clears the layout flag. onDraw then calls initLayout, which rebuilds column
 * spacing and labels from the view width and array length. drawChart paints everything, with
 * valueToY mapping values to heights. Nothing is drawn until setData has supplied a non-null
 * array.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.Calendar;

/**
 * 月报详情 点线图视图
 */
public class MonthReportRRViewV2 extends View {

	private Paint backgroundPaint;
	private Paint linePaint;
	private Paint pointPaint;

	private Paint gridPaint;
	private Paint solidGridPaint;
	private Paint axisPaint;
	private Paint xLabelPaint;
	private Paint yLabelPaint;
	private Paint axisTextPaint;

	/**
	 * One entry per day column; entries of 5 or less are treated as gaps.
	 */
	private int[] values;
	private long dateMillis; // 当月任意时间戳，用于显示月份

	private float left;
	private float top;
	private float viewWidth;
	private float chartHeight;

	private float barWidth; // 每个柱子的宽度
	private float barSpacing; // 柱子之间的间隔
	private float rightMargin; // 右侧容纳边距

	private float chartLeft; // Y轴位置

	private float labelOffset; // 标签与轴的偏移量

	/**
	 * Days 1, 11, 21 and the last column; label day d sits over column d - 1.
	 */
	private int[] labelDays; // 标签天
	private String[] labels; // 标签标记

	private int columnCount; // 数据列数

	private float pointRadius; // 点半径

	private boolean initialized;

	/**
	 * Each instance keeps its own scale, set by its own setData calls.
	 */
	private int maxScale = 180;

	public MonthReportRRViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		initPaints();
	}

	/**
	 * The layout is computed on the first draw after setData or a width change, and cached. values
	 * must be non-null by then, because its length sets the column count.
	 */
	private void initLayout() {
		// Skips the rebuild unless setData reset the flag or the width changed since the last
		// layout.
		if (initialized && viewWidth == getWidth())
			return;

		left = 0;
		top = 1;
		viewWidth = getWidth();
		chartHeight = DataUtils.dpToPx(getContext(),150); // 默认图表高度

		// 初始化默认值
		columnCount = values.length;
		chartLeft = left + DataUtils.dpToPx(getContext(),20);
		rightMargin = DataUtils.dpToPx(getContext(),2);
		barWidth = DataUtils.dpToPx(getContext(),2);
		// Spreads the columns so the first starts at chartLeft and the last ends rightMargin from
		// the right edge. Example in pixels: width 1080, chartLeft 60, margin 6, bar 6 and 31
		// columns give (1080 - 60 - 6 - 186) / 30 = 27.6, so columns step 33.6 and the last starts
		// at 1068.
		barSpacing = (viewWidth - chartLeft - rightMargin - columnCount * barWidth) / (columnCount - 1);

		labelOffset = DataUtils.dpToPx(getContext(),2);
		
		pointRadius = DataUtils.dpToPx(getContext(),2);

		labelDays = new int[] { 1, 11, 21, columnCount };
		labels = new String[labelDays.length];
		// 按传入的时间戳取月份
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		// Calendar.MONTH counts from 0, hence the + 1; labels read as month.day.
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";
		for (int i = 0; i < labelDays.length; i++) {
			labels[i] = month + String.valueOf(labelDays[i]);
		}

		initialized = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Uses the size the layout offers, but never less than the suggested minimum.
		setMeasuredDimension(
				Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)));
	}

	private void initPaints() {
		axisTextPaint = new Paint();
		axisTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		axisTextPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
		axisTextPaint.setTextAlign(Paint.Align.RIGHT);
		if (!isInEditMode()) 
			DataUtils.applyFontToPaint(axisTextPaint);
		

		yLabelPaint = new Paint(axisTextPaint);
		yLabelPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
		yLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

		xLabelPaint = new Paint();
		xLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		xLabelPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
		xLabelPaint.setAntiAlias(true);
		if (!isInEditMode()) 
			DataUtils.applyFontToPaint(xLabelPaint);
		

		pointPaint = new Paint();
		pointPaint.setColor(getResources().getColor(R.color.month_report_bp_value_point_color));
		pointPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.month_report_bp_value_line_color));
		linePaint.setStrokeWidth(3f);
		linePaint.setAntiAlias(true);

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1f);
		gridPaint.setColor(getResources().getColor(R.color.month_report_bp_bg_line_color));
		gridPaint.setAntiAlias(true);
		// 10 px dashes with 10 px gaps for the reference line; the copies below drop the effect to
		// draw solid lines.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		solidGridPaint = new Paint(gridPaint);
		solidGridPaint.setPathEffect(null);

		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.month_report_bp_value_tag_color));
		axisPaint.setPathEffect(null);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.month_report_bp_bg));
		backgroundPaint.setAntiAlias(true);
	}

	public void setData(int[] values, long dateMillis) {
		this.values = values;
		this.dateMillis = dateMillis; // 保存dateMillis

		initialized = false;
		
		/* 动态设置刻度 */
		if(this.values != null){
			int tempMax = 0;
			for(int hrValue : this.values){
				tempMax = Math.max(tempMax, hrValue);
			}
			
			if(tempMax> 0){
				// Leaves 30 units of headroom above the highest value, so a maximum of 120 gives a
				// scale of 150. An all-zero, all-negative or empty array keeps the previous scale.
				maxScale = tempMax + 10 * 3;
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (values == null)
			return;
		initLayout();

		drawChart(canvas);
	}

	private void drawChart(Canvas canvas) {
		// Ends the plot one point radius short of the right margin so the last point is not
		// clipped.
		float chartRight = viewWidth - rightMargin - pointRadius;

		canvas.drawRect(left, top, chartRight, top + chartHeight, backgroundPaint);
		// 绘制Y轴
		canvas.drawLine(chartLeft, top, chartLeft, top + chartHeight, axisPaint);

		// 绘制Y轴刻度标签
		int[] yLabels = new int[] { 20 };
		Paint.FontMetrics fontMetrics = axisTextPaint.getFontMetrics();
		// FontMetrics top is negative and bottom positive; their sum is used as the vertical shift
		// of the right-aligned label relative to its grid line.
		float metricsSum = fontMetrics.bottom + fontMetrics.top;
		float textOffset = metricsSum;
		float yNormalLabelOffset = DataUtils.dpToPx(getContext(),1);
		for (int i = 0; i < yLabels.length; i++) {
			float y = top + valueToY(yLabels[i]);
			canvas.drawLine(chartLeft, y, chartRight, y, gridPaint);
			// 标签绘制在轴左侧，右对齐
			canvas.drawText(String.valueOf(yLabels[i]), chartLeft - labelOffset, y - textOffset + yNormalLabelOffset, axisTextPaint);
		}

		// 绘制X轴
		canvas.drawLine(left, top + chartHeight, chartRight, top + chartHeight, axisPaint);

		// 绘制日期标签
		for (int i = 0; i < labelDays.length; i++) {
			// Uses the same column step as the points, so each label, grid line and tick lines up
			// with that day's point.
			float x = chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing);
			float textWidth = xLabelPaint.measureText(labels[i]);
			// 标签居中在点下方
			x -= textWidth / 2;
			float y = top + chartHeight + xLabelPaint.getTextSize() + DataUtils.dpToPx(getContext(),2);
			// 确保最后一个标签不超出视图边界
			if (i == labelDays.length - 1) {
				// The last label moves a further half width left, so it ends at its tick instead
				// of being centered on it.
				x -= textWidth / 2;
			}
			canvas.drawText(labels[i], x, y, xLabelPaint);

			// 绘制竖向网格线
			canvas.drawLine(chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top,
					chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight, solidGridPaint);
			// 绘制刻度线
			canvas.drawLine(chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight - pointRadius,
					chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight, axisPaint);
		}

		// 绘制点连线和点
		for (int i = 0; i < columnCount; i++) {
			float pointLeft = chartLeft + i * barWidth;
			float x = pointLeft + i * barSpacing;

			// Values of 5 or less get neither a point nor a line.
			if (values == null || i >= values.length || values[i] <= 5) {
				continue;
			}

			float y = valueToY(values[i]);

			// 绘制点连线
			int nextIndex = i + 1;
			// 跳过值不大于5的点
			while (nextIndex < columnCount && values[nextIndex] <= 5) {
				i++;
				nextIndex = i + 1;
			}
			if (nextIndex < columnCount) {
				float nextX = chartLeft + nextIndex * (barWidth + barSpacing);
				float nextY = valueToY(values[nextIndex]);
				canvas.drawLine(x, y, nextX, nextY, linePaint);
			}
			// 绘制点
			canvas.drawCircle(x, y, pointRadius, pointPaint);
		}
	}

	/**
	 * 将值转换为Y坐标
	 */
	private float valueToY(int value) {
		// Clamps the value to 0..maxScale and maps it linearly, measured from the chart's top
		// edge: maxScale gives 0 and 0 gives chartHeight. Example: maxScale 150, chartHeight 450
		// and value 50 give 450 - 150 = 300.
		value = Math.max(0, Math.min(maxScale, value));
		float valueRange = maxScale - 0;
		float chartRange = chartHeight;
		float valuePosition = (value - 0) * chartRange / valueRange;
		float y = chartHeight - valuePosition;
		return y;
	}

}
