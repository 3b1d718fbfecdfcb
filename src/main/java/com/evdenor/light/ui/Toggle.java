/*
 * A plain view that shows one of two background drawables according to a checked flag, switched by
 * setChecked or toggle.
 */
package com.evdenor.light.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evdenor.light.R;

public class Toggle extends View{
	public Toggle(Context context) {
		super(context);
	}
	public Toggle(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	private boolean checked = false;

	private void updateBackground(){
		if (checked)
			setBackgroundResource(R.drawable.toggle_on);
		else
			setBackgroundResource(R.drawable.toggle_off);
	}
	/**
	 * Each state change reapplies the background, so the drawing always matches checked.
	 */
	public void setChecked(boolean checked){
		this.checked = checked;
		updateBackground();
	}
	public boolean isChecked(){
		return checked;
	}
	public void toggle(){
		setChecked(!checked);
		updateBackground();
	}
}
