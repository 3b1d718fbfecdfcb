/*
 * Draws a monthly sleep line chart on a fixed 0 to 100 scale. Each value gets a column; positive
 * values get a point joined to the next positive one. Five solid grid lines are labeled 100 down
 * to 20, and four date labels sit under the x axis. setData stores the array and month timestamp
 * and clears the layout flag. onDraw then runs initLayout to derive spacing and labels from the
 * width and array length, and drawChart paints using valueToY for heights. Nothing is drawn while
 * values is null.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.R;

import java.util.Calendar;

/**
 * 月报详情 睡眠点线图视图
 */
public class MonthReportSleepViewV2 extends View {

	private Paint backgroundPaint;
	private Paint linePaint;
	private Paint pointPaint;

	private Paint gridPaint;
	private Paint axisPaint;
	private Paint xLabelPaint;
	private Paint yLabelPaint;
	private Paint axisTextPaint;

	/**
	 * One entry per day column; entries of 0 or less are treated as missing.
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

	public MonthReportSleepViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		initPaints();
	}

	/**
	 * The layout is cached until the next setData or width change. The width is read on the first draw, and values
	 * must be non-null by then, because its length gives the column count.
	 */
	private void initLayout() {
		// Reuses the cached layout unless setData cleared the flag or the view width changed.
		if (initialized && viewWidth == getWidth())
			return;

		left = 0;
		// A 2 dp top margin; valueToY adds top itself, so the heights it returns are view
		// coordinates.
		top = DataUtils.dpToPx(getContext(),2);
		viewWidth = getWidth();
		chartHeight = DataUtils.dpToPx(getContext(),150); // 默认图表高度

		// 初始化默认值
		columnCount = values.length;
		chartLeft = left + DataUtils.dpToPx(getContext(),20);
		rightMargin = DataUtils.dpToPx(getContext(),2);
		barWidth = DataUtils.dpToPx(getContext(),2);
		// Places the first column at chartLeft and ends the last one rightMargin from the right
		// edge. For example, in pixels, width 1080, chartLeft 60, margin and bar 6 and 31 columns
		// give a spacing of 27.6 and a step of 33.6.
		barSpacing = (viewWidth - chartLeft - rightMargin - columnCount * barWidth) / (columnCount - 1);

		labelOffset = DataUtils.dpToPx(getContext(),2);
		
		pointRadius = DataUtils.dpToPx(getContext(),2);

		labelDays = new int[] { 1, 11, 21, columnCount };
		labels = new String[labelDays.length];
		// 按传入的时间戳取月份
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		// Calendar.MONTH starts at 0, so one is added; labels take the form month.day.
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";
		for (int i = 0; i < labelDays.length; i++) {
			labels[i] = month + String.valueOf(labelDays[i]);
		}

		initialized = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the size the layout offers, but not less than the suggested minimum.
		setMeasuredDimension(
				Math.max(getSuggestedMinimumWidth(), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)));
	}

	private void initPaints() {
		axisTextPaint = new Paint();
		axisTextPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
		axisTextPaint.setColor(getResources().getColor(R.color.month_report_sleep_value_tag_color));
		axisTextPaint.setTextAlign(Paint.Align.RIGHT);
		if (!isInEditMode())
			DataUtils.applyFontToPaint(axisTextPaint);

		yLabelPaint = new Paint(axisTextPaint);
		yLabelPaint.setColor(getResources().getColor(R.color.month_report_sleep_value_tag_color));
		yLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

		xLabelPaint = new Paint();
		xLabelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
		xLabelPaint.setColor(getResources().getColor(R.color.month_report_sleep_value_tag_color));
		xLabelPaint.setAntiAlias(true);
		if (!isInEditMode())
			DataUtils.applyFontToPaint(xLabelPaint);

		pointPaint = new Paint();
		pointPaint.setColor(getResources().getColor(R.color.month_report_sleep_value_point_color));
		pointPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.month_report_sleep_value_line_color));
		linePaint.setStrokeWidth(3f);
		linePaint.setAntiAlias(true);

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1f);
		gridPaint.setColor(getResources().getColor(R.color.month_report_sleep_bg_line_color));
		gridPaint.setAntiAlias(true);

		// Solid like the grid lines, only recolored.
		axisPaint = new Paint(gridPaint);
		axisPaint.setColor(getResources().getColor(R.color.month_report_sleep_value_tag_color));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.month_report_sleep_bg));
		backgroundPaint.setAntiAlias(true);
	}

	public void setData(int[] values, long dateMillis) {
		this.values = values;
		this.dateMillis = dateMillis; // 保存dateMillis

		initialized = false;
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
		String[] yLabels = { "100", "80", "60", "40", "20" };
		Paint.FontMetrics fontMetrics = axisTextPaint.getFontMetrics();
		float metricsSum = fontMetrics.bottom + fontMetrics.top;
		float textOffset = metricsSum;
		float yNormalLabelOffset = DataUtils.dpToPx(getContext(),1);
		for (int i = 0; i < yLabels.length; i++) {
			// Five evenly spaced lines from the top down: label i sits at i/5 of the height, so
			// 100 is at the top edge and 20 at four fifths, matching valueToY; the bottom edge is
			// the x axis.
			float y = top + chartHeight * i / yLabels.length;
			canvas.drawLine(chartLeft, y, chartRight,
					top + chartHeight * i / yLabels.length, gridPaint);
			// 标签绘制在轴左侧，右对齐
			canvas.drawText(yLabels[i], chartLeft - labelOffset,
					top + chartHeight * i / yLabels.length - textOffset + yNormalLabelOffset, axisTextPaint);
		}

		// 绘制X轴
		canvas.drawLine(left, top + chartHeight, chartRight, top + chartHeight, axisPaint);

		// 绘制日期标签
		for (int i = 0; i < labelDays.length; i++) {
			float x = chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing);
			float textWidth = xLabelPaint.measureText(labels[i]);
			// 标签居中在点下方
			x -= textWidth / 2;
			float y = top + chartHeight + xLabelPaint.getTextSize() + DataUtils.dpToPx(getContext(),2);
			// 确保最后一个标签不超出视图边界
			if (i == labelDays.length - 1) {
				// Moved a further half width left so the last label ends at its tick rather than
				// centering on it.
				x -= textWidth / 2;
			}
			canvas.drawText(labels[i], x, y, xLabelPaint);

			// 绘制竖向网格线
			canvas.drawLine(chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top,
					chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight, gridPaint);
			// 绘制刻度线
			canvas.drawLine(chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight - pointRadius,
					chartLeft + (labelDays[i] - 1) * (barWidth + barSpacing), top + chartHeight, axisPaint);
		}

		// 绘制点连线和点
		for (int i = 0; i < columnCount; i++) {
			float pointLeft = chartLeft + i * barWidth;
			float x = pointLeft + i * barSpacing;

			// Missing or non-positive entries get no point and no line.
			if (values == null || i >= values.length || values[i] <= 0) {
				continue;
			}

			float y = valueToY(values[i]);

			// 绘制点连线
			int nextIndex = i + 1;
			// 跳过值不大于0的点
			while (nextIndex < columnCount && values[nextIndex] <= 0) {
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

		// Maps 0..100 onto the chart height with 100 at the top edge, and caps values above 100
		// there. Example: chartHeight 450 and value 60 give 270, so y = top + 180.
		float pointHeight = chartHeight * value / 100;
		pointHeight = pointHeight > chartHeight ? chartHeight : pointHeight;// 限制高度最大不能超过背景高度
		float bottom = chartHeight + top; // 坐标转换
		float y = bottom - (pointHeight);
		return y;
	}

}
