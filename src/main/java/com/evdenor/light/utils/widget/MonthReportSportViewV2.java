/*
 * Draws a month of daily values on a 0 to 100 scale as dots joined by a line, over a filled
 * background with horizontal grid rows, a Y axis and date marks for days 1, 11, 21 and the last
 * day. setData stores the array and timestamp and clears initialized; the next onDraw runs
 * initLayout, which fixes the spacing from the view width and array length and builds the date
 * labels, then drawChart draws everything from those fields. Days without a positive value get no
 * dot, and the line runs across them to the next day that has one.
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

public class MonthReportSportViewV2 extends View {

    private long timestamp;//月份标识
    private int[] values;//步数数据
    private int[] markerDays;//标记日期刻度
    private String[] markerLabels;//标记日期内容
    private float left, top, width, height;
    private Paint tagPaint;//文字画笔
    private Paint labelPaint;//日期画笔
    private Paint gridPaint;//格网画笔
    private float startX, endGap, stepWidth, labelOffset, barSpacing;//数据绘制参数
    private Paint backgroundPaint;//背景画笔
    private int count;//数据量
    private float pointRadius;//数据点半径
    private Paint pointPaint;//数据点画笔
    private Paint linePaint;//数据线画笔
    private Paint axisPaint;//坐标轴画笔
    private Paint tagHighlightPaint;//强调文本画笔

    public MonthReportSportViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        initPaints();
    }

    /**
     * Together with the stored width, decides whether initLayout recomputes; only setData clears
     * it.
     */
    private boolean initialized;//是否经过数据初始化

    /**
     * Layout is worked out on the first draw after setData or a width change, when getWidth() is known. count comes
     * from values.length, so onDraw draws nothing before setData.
     */
    private void initLayout() {
        if (!initialized || width != getWidth()) {//未完成初始化时
            //初始化宽高位置参数
            this.left = 0;//距离左侧位移
            this.top = DataUtils.dpToPx(getContext(), 2);//距离顶部位移
            this.width = getWidth();//图表总宽度
            this.height = DataUtils.dpToPx(getContext(), 150);//图表总高度
            // count is the array length, not the month length, so the last date mark shows the
            // array size.
            this.count = values.length;//数据数量
            this.startX = left + DataUtils.dpToPx(getContext(), 20);
            this.endGap = DataUtils.dpToPx(getContext(), 2);
            this.stepWidth = DataUtils.dpToPx(getContext(), 2);
            // The width left after the Y-axis margin, the end gap and count point slots is split
            // into count - 1 gaps, so point i sits at startX + i * (stepWidth + barSpacing) and
            // the last lands at width - endGap - stepWidth. E.g. width 700, startX 40, endGap 4,
            // stepWidth 4, count 31: (700 - 40 - 4 - 124) / 30 = 17.73.
            this.barSpacing = (width - startX - endGap - count * stepWidth) / (count - 1);
            this.labelOffset = DataUtils.dpToPx(getContext(), 2);
            this.pointRadius = DataUtils.dpToPx(getContext(), 2);
            // With count 30 the marks fall on days 1, 11, 21 and 30.
            this.markerDays = new int[]{1,11,21,count};
            //设置时间刻度标签内容
            this.markerLabels = new String[markerDays.length];
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            // MONTH is zero-based, so a March timestamp gives "3." and labels 3.1, 3.11, 3.21,
            // 3.31 for 31 values.
            String text = String.valueOf(c.get(Calendar.MONTH) + 1) + ".";
            for (int i = 0; i < markerDays.length; i++) {
                markerLabels[i] = text + markerDays[i];
            }
            initialized = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the measure spec, or the suggested minimum if larger; the chart
        // always takes 2 dp + 150 dp plus a label row whatever height is measured.
        int w = Math.max(getSuggestedMinimumWidth(),
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
        int h = Math.max(getSuggestedMinimumHeight(),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(w, h);
    }

    private void initPaints() {
        tagPaint = new Paint();
        tagPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));
        tagPaint.setColor(getResources().getColor(R.color.month_report_sport_value_tag_color));
        tagPaint.setTextAlign(Paint.Align.RIGHT);
        if(!isInEditMode()){
            // The font helper runs only at run time, not in the layout editor preview.
            DataUtils.applyFontToPaint(tagPaint);
        }

        // Copies tagPaint, so the highlight paint keeps its font and right alignment.
        tagHighlightPaint = new Paint(tagPaint);
        tagHighlightPaint.setColor(getResources().getColor(R.color.month_report_sport_value_tag_color));
        tagHighlightPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s10));

        labelPaint = new Paint();
        labelPaint.setTextSize(getResources().getDimension(R.dimen.common_text_s5));
        labelPaint.setColor(getResources().getColor(R.color.month_report_sport_value_tag_color));
        labelPaint.setAntiAlias(true);
        if(!isInEditMode()){
            DataUtils.applyFontToPaint(labelPaint);
        }

        pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(R.color.month_report_sport_value_point_color));
        pointPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.month_report_sport_value_line_color));
        linePaint.setStrokeWidth(3);
        linePaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.month_report_sport_bg_line_color));
        gridPaint.setAntiAlias(true);

        axisPaint = new Paint(gridPaint);
        axisPaint.setColor(getResources().getColor(R.color.month_report_sport_value_tag_color));

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.month_report_sport_bg));
        backgroundPaint.setAntiAlias(true);
    }

    public void setData(int[] data, long timestamp) {
        this.values = data;
        this.timestamp = timestamp;
        initialized = false;
        // invalidate must be called on the UI thread.
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values == null)
            return;
        //初始化布局
        initLayout();
        //绘制图形
        drawChart(canvas);
    }

    /**
     * 绘制图形
     */
    private void drawChart(Canvas canvas) {
        //绘制背景
        canvas.drawRect(left, top, width - endGap - pointRadius, top + height, backgroundPaint);
        //绘制Y轴
        canvas.drawLine(startX, top, startX, top + height, axisPaint);
        //绘制Y轴刻度数据内容
        String[] markers = new String[]{"100", "80", "60", "40", "20"};
        Paint.FontMetrics fontMetrics = tagPaint.getFontMetrics();
        // bottom is positive and top negative, so subtracting their sum moves the baseline down by
        // the size of top minus bottom; with top -12 and bottom 3 each label baseline sits 9 px
        // plus offY below its grid line.
        float fontTotalHeight = fontMetrics.bottom + fontMetrics.top;
        float offY = DataUtils.dpToPx(getContext(), 1);
        for (int i = 0; i < markers.length; i++) {
            // Rows sit at 0/5 to 4/5 of the height from the top, matching labels 100 down to 20;
            // the zero row is the X axis drawn after the loop.
            canvas.drawLine(startX, top + height * i / markers.length, width - endGap - pointRadius, top + height * i / markers.length, gridPaint);
            // tagPaint is right-aligned, so each label ends labelOffset left of the Y axis.
            canvas.drawText(markers[i], startX - labelOffset, top + height * i / markers.length - fontTotalHeight + offY, tagPaint);
        }
        //绘制坐标轴
        canvas.drawLine(left, top + height, width - endGap - pointRadius, top + height, axisPaint);
        //绘制时间刻度
        for (int i = 0; i < markerDays.length; i++) {
            // Day d uses the same x as data point d - 1.
            float x = startX + (markerDays[i] - 1) * (stepWidth + barSpacing);
            float textWidth = labelPaint.measureText(markerLabels[i]);
            float labelX = x - textWidth / 2;
            float labelY = top + height + labelPaint.getTextSize() + DataUtils.dpToPx(getContext(), 2);
            //由于最后一个常常超出边界,故此特殊处理
            if (i == markerDays.length - 1) {
                // The last label moves a further half width left, so it ends at its mark instead
                // of being centred on it.
                labelX = labelX - textWidth / 2;
            }
            canvas.drawText(markerLabels[i], labelX, labelY, labelPaint);
            canvas.drawLine(x, top, x, top + height, gridPaint);
            // Short tick of pointRadius height on the axis at each mark.
            canvas.drawLine(x, top + height - pointRadius, x, top + height, axisPaint);
        }
        //绘制数据点
        for (int i = 0; i < count; i++) {
            float x = startX + i * stepWidth + i * barSpacing;
            if (values != null && i < values.length && values[i] > 0) {
                float y = valueToY(values[i]);
                int next = i + 1;
                // Skips ahead to the next positive value and advances i with it, so skipped days
                // are not revisited: for 5, 0, 0, 7 the line goes straight from index 0 to 3 and
                // the loop resumes at 3.
                while (next < count && values[next] <= 0) {
                    next = ++i + 1;
                }
                // The last positive value has no successor and draws only its dot.
                if (next < count) {
                    float nextX = startX + next * (stepWidth + barSpacing);
                    float nextY = valueToY(values[next]);
                    canvas.drawLine(x, y, nextX, nextY, linePaint);
                }
                // The dot is drawn after the line so it covers the line's end.
                canvas.drawCircle(x, y, pointRadius, pointPaint);
            }
        }
    }

    /**
     * 换算数值到Canvas Y坐标
     */
    private float valueToY(int value) {
        // value is a percentage of height: with height 300 a value of 60 gives 180 px, so y = top
        // + 120; values over 100 are pinned to top.
        float valueHeight = value * height / 100f;
        valueHeight = (valueHeight > height ? height : valueHeight);
        return top + (height - valueHeight);
    }

}
