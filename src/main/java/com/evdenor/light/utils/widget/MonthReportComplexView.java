/*
 * Draws one narrow vertical bar gauge whose filled height shows a value, in one of three modes
 * picked by the last setter called: two overlaid values, a single value, or a percentage. Each
 * setter stores its mode number, a positive flag and its value(s), then posts a redraw; onDraw
 * fills the background and drawBars picks colours from the mode and flag. Before any setter runs
 * the mode is 0 and only the background is drawn.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ralviza.DataUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

public class MonthReportComplexView extends View{

	private Paint initPaint;
	
	private Paint valueColor1Paint, valueColor2Paint, valueColor3Paint, valueColor4Paint, valueColor5Paint, valueColor6Paint, valueColor7Paint, valueColor8Paint;
	
	/**
	 * 1 for dual values, 2 for a single value, 3 for a percentage; 0 until a setter is called.
	 */
	private int mode;
	
	/**
	 * 是否是达标
	 */
	private boolean positive = true;
	
	/**
	 * 双值
	 */
	private int firstValue, secondValue;
	
	/**
	 * 单值
	 */
	private int singleValue;
	
	/**
	 * 百分比值
	 */
	private int percentValue;
	
	public MonthReportComplexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPaints();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (!isInEditMode()) {
			// Outside the layout editor the size ignores the parent's spec: 20 units wide, and
			// tall in proportion to screen width, e.g. a 1080 wide screen gives 1080 * 280 / 720 =
			// 420.
			int height = LightApplication.getInstance().getScreenWidth() * 280/720;
			setMeasuredDimension((int) DataUtils.dpToPx(getContext(), 20.0f), height);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	
	private void initPaints(){
		initPaint = new Paint();
		initPaint.setColor(getResources().getColor(R.color.month_report_detail_init_color));
		
		valueColor1Paint = new Paint();
		valueColor1Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color1));
		
		valueColor2Paint = new Paint();
		valueColor2Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color2));
		
		valueColor3Paint = new Paint();
		valueColor3Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color3));
		
		valueColor4Paint = new Paint();
		valueColor4Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color4));
		
		valueColor5Paint = new Paint();
		valueColor5Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color5));
		
		valueColor6Paint = new Paint();
		valueColor6Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color6));
		
		valueColor7Paint = new Paint();
		valueColor7Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color7));
		
		valueColor8Paint = new Paint();
		valueColor8Paint.setColor(getResources().getColor(R.color.month_report_detail_value_color8));
	}
	
	/**
	 * 设置双值
	 * @param positive   是否达标
	 */
	public void setDualValue(boolean positive, int firstValue, int secondValue){
		mode = 1;
		this.positive = positive;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		
		// postInvalidate lets these setters be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	/**
	 * 设置单值
	 */
	public void setSingleValue(boolean positive, int singleValue){
		mode = 2;
		this.positive = positive;
		this.singleValue = singleValue;
		
		postInvalidate();
	}
	
	/**
	 * 设置百分比
	 */
	public void setPercentValue(boolean positive, int percent){
		mode = 3;
		this.positive = positive;
		this.percentValue = percent;
		
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawRect(0, 0, getWidth(), getHeight(), initPaint);
		
		drawBars(canvas);
	}
	
	private void drawBars(Canvas canvas){
		if(mode == 1){
			// Values are scaled against 200 in integer arithmetic before the cast, e.g. 120 on a
			// 420 high view gives 50400 / 200 = 252 pixels; results above the height are clamped
			// to it.
			float y1 = (float)(firstValue * getHeight()/200);
			float y2 = (float)(secondValue * getHeight()/200);
			if(y1 > getHeight()){
				y1 = getHeight();
			}
			
			if(y2> getHeight()){
				y2 = getHeight();
			}
			
			// The taller bar is painted first and the shorter on top so both stay visible; on
			// equal heights the else branch runs and only the first value's colour shows.
			if(y1 > y2){
				if(positive){
					// firstValue uses colour 2 (or 4 when not positive) and secondValue colour 1
					// (or 3), whichever branch draws them.
					canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor2Paint);
					
					canvas.drawRect(0, getHeight() - y2, getWidth(), getHeight(), valueColor1Paint);
				}else{
					canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor4Paint);
					
					canvas.drawRect(0, getHeight() - y2, getWidth(), getHeight(), valueColor3Paint);
				}
			}else{
				if(positive){
					canvas.drawRect(0, getHeight() - y2, getWidth(), getHeight(), valueColor1Paint);
					
					canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor2Paint);
				}else{
					canvas.drawRect(0, getHeight() - y2, getWidth(), getHeight(), valueColor3Paint);
					
					canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor4Paint);
				}
				
			}
		}else if(mode == 2){
			// The single value shares the 0-200 scale of the dual mode, with colours 5 and 6.
			float y1 = (float)(singleValue * getHeight()/200);
			if(y1 > getHeight()){
				y1 = getHeight();
			}
			
			if(positive){
				canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor5Paint);
			}else{
				canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor6Paint);
			}
			
		}else if(mode == 3){
			// Percentages use a 0-100 scale, so 50 fills half the height; colours 7 and 8.
			float y1 = (float)(percentValue * getHeight()/100);
			if(y1 > getHeight()){
				y1 = getHeight();
			}
			
			if(positive){
				canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor7Paint);
			}else{
				canvas.drawRect(0, getHeight() - y1, getWidth(), getHeight(), valueColor8Paint);
			}
		}
	}
}
