/*
 * Wraps a CheckBox and a title label in one row, taking the box's button drawable from styleable
 * index 0 and the title from index 1. It forwards each check change to a single OnCheckedListener
 * with the wrapper itself as the source, so the listener can tell boxes apart by the wrapper's id.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

/**状态测量checkbox*/
public class MainUiTestCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

    private CheckBox checkBox;
    private TextView titleView;
    private OnCheckedListener listener;

    public MainUiTestCheckBox(Context context) {
        this(context,null);
    }
    public MainUiTestCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_test_imm,this);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MainUiTestCheckBox);
        Drawable cbImg = a.getDrawable(0);
        String text = a.getString(1);
        a.recycle();
        checkBox = (CheckBox) findViewById(R.id.cb_item);
        checkBox.setButtonDrawable(cbImg);
        checkBox.setOnCheckedChangeListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(text);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Called for every state change of the inner box, including ones caused by setChecked, so
        // a listener must be set before the first change.
        listener.onCheckedChange(this,isChecked);
    }

    public void setListener(OnCheckedListener l) {
        this.listener = l;
    }

    /**
     * Changing the state fires onCheckedChanged and so the listener; setting the current state
     * again does not.
     */
    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }
    /**状态测量checkbox监听器*/
    public interface OnCheckedListener {
        void onCheckedChange(View b, boolean isChecked);
    }
}
