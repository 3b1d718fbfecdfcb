/*
 * Shows a panel of five measurement check boxes whose states are packed into one bitmask, and
 * starts a measurement by sending that mask through LightApplication.sendCommands. Each box
 * reports to onCheckedChange, which updates selectedMask and reruns updateTip to refresh the tip,
 * the duration and the button state. In normal mode the mask is loaded from and saved to
 * LightProvider under measuring_command. In manual mode a guest profile is sent first, and the
 * user's own profile is resent after the measurement starts. setVisibility(boolean) animates the
 * panel in and out, and the view only becomes GONE when the hide animation ends.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralviza.BaseActivity;
import ralviza.ConfirmDialog;
import ralviza.GuestInfo;
import ralviza.GuestInfoStore;
import ralviza.DataUtils;
import ralviza.ReportHelper;
import ralviza.ToastUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.ContinuesHRActivity;
import com.evdenor.light.activity.home.GuestActivity;
import com.evdenor.light.activity.set.NewCheckUpdateActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

public class MainUiMeasuringView extends LinearLayout implements View.OnClickListener,MainUiTestCheckBox.OnCheckedListener{

    /**
     * Cast from the constructor's context, so outside the layout editor the view must sit in a
     * BaseActivity; it stays null in edit mode.
     */
    private BaseActivity activity;
    private View closeView;
    /**
     * Read from styleable index 0 and fixed at construction; it decides which click targets are
     * wired and whether selectedMask is reloaded from storage.
     */
    private boolean manualMode;
    /**
     * One bit per item as listed at onCheckedChange. Updates from the boxes are masked to the low
     * eight bits, but refreshChecks can store a negative value such as the -8 default.
     */
    private int selectedMask = 0;
    /**
     * Recomputed from scratch by every updateTip call and stored by saveMeasuringState when a
     * measurement starts.
     */
    private int measuringTime = 0;
    private TextView measuringButton;
    private TextView spendTimeText;
    private Resources resources;

    private MainUiTestCheckBox heartBox;
    private MainUiTestCheckBox breathBox;
    private MainUiTestCheckBox ambulatoryBox;
    private MainUiTestCheckBox moodBox;
    private MainUiTestCheckBox fatigueBox;
    private View maskView;
    /**
     * Both stay null in manual mode, where their clicks are never registered.
     */
    private View chrItem;
    private View otherItem;
    /**
     * Set at the start of hiding, before the hide animation finishes, so it can be false while the
     * panel is still sliding out.
     */
    private boolean visible;
    private Animation showAnim;
    private Animation hideAnim;
    private View panelView;

    /**
     * Filled by updateTip only when at least one item is selected, so it keeps the previous texts
     * after the last box is unchecked.
     */
    private String[] measuringDesc = new String[2];
    /**
     * Must be set through setGuestInfo before the measuring button is pressed in manual mode,
     * because that path reads it without a null check.
     */
    private GuestInfo guestInfo;

    public MainUiMeasuringView(Context context) {
        this(context, null);
    }

    public MainUiMeasuringView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainUiMeasuringView);
        manualMode = a.getBoolean(0, false);
        a.recycle();
        // In the layout editor the context is not an activity, so the cast is skipped.
        if (!isInEditMode()) {
            activity = (BaseActivity) context;
        }
        resources = context.getResources();
        inflate(context, R.layout.main_ui_measuring,this);
        closeView = findViewById(R.id.iv_close_imm);
        closeView.setOnClickListener(this);
        measuringButton = (TextView) findViewById(R.id.tv_measuring);
        measuringButton.setOnClickListener(this);
        spendTimeText = (TextView) findViewById(R.id.tv_spend_time);
        // Manual mode hides the row with the continuous heart-rate and other-person entries and
        // leaves them unwired.
        if (manualMode) {
            findViewById(R.id.ll_manual_item).setVisibility(View.GONE);
        } else {
            chrItem = findViewById(R.id.ll_measuring_chr);
            otherItem = findViewById(R.id.ll_measuring_other);
            chrItem.setOnClickListener(this);
            otherItem.setOnClickListener(this);
        }
        heartBox = (MainUiTestCheckBox) findViewById(R.id.cb_measuring_heart);
        heartBox.setListener(this);
        ambulatoryBox = (MainUiTestCheckBox) findViewById(R.id.cb_measuring_ambulatory);
        ambulatoryBox.setListener(this);
        breathBox = (MainUiTestCheckBox) findViewById(R.id.cb_measuring_breath);
        breathBox.setListener(this);
        moodBox = (MainUiTestCheckBox) findViewById(R.id.cb_measuring_mood);
        moodBox.setListener(this);
        fatigueBox = (MainUiTestCheckBox) findViewById(R.id.cb_measuring_fatigue);
        fatigueBox.setListener(this);
        maskView = findViewById(R.id.v_measuring_imm_bg);
        // Background clicks reach onClick but match no branch, so apart from being consumed, and
        // not passing through to views beneath, they do nothing.
        maskView.setOnClickListener(this);
        panelView = findViewById(R.id.ll_measuring_panel);

        showAnim = AnimationUtils.loadAnimation(context,R.anim.test_pop_top_in_anim);
        hideAnim = AnimationUtils.loadAnimation(context,R.anim.test_pop_down_out_anim);
        // Hiding happens in two stages: setVisibility(false) starts this animation, and only its
        // end sets the whole view GONE, so the slide-out stays visible.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Runs last because both calls need every box and spendTimeText bound. The listeners are
        // attached first, so any box whose state changes here calls back into onCheckedChange.
        refreshChecks();
        updateTip();
    }

    /** 测量项位：0x80 血压，0x40 心率，0x20 呼吸，0x10 情绪，0x08 疲劳 */
    @Override
    public void onCheckedChange(View b, boolean isChecked) {
        // Maps the box's id to its bit; an unknown id leaves checkedMask at 0, which changes
        // nothing.
        int checkedMask = 0;
        int id = b.getId();
        if (id == R.id.cb_measuring_heart) {
            checkedMask = 64;
        } else if (id == R.id.cb_measuring_breath) {
            checkedMask = 32;
        } else if (id == R.id.cb_measuring_ambulatory) {
            // -128 is 0xFFFFFF80, so 0xff & (mask | -128) sets 0x80. Clearing uses ~(-128) = 0x7F,
            // which drops 0x80 and any higher bits.
            checkedMask = -128;
        } else if (id == R.id.cb_measuring_fatigue) {
            checkedMask = 8;
        } else if (id == R.id.cb_measuring_mood) {
            checkedMask = 16;
        }
        if (isChecked) {
            selectedMask = 0xff & (selectedMask | checkedMask);
        } else {
            selectedMask = 0xff & (selectedMask & ~checkedMask);
        }
        updateTip();
    }

    /**
     * Counts the selected items, joins their names and estimates the duration. Blood pressure adds
     * 30, heart rate 20 and breath 30, mood adds 120, and fatigue adds 120 only without mood. With
     * all five selected, 80 is capped to 30 and mood brings the total to 150; heart rate alone
     * gives 20.
     */
    private void updateTip() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        measuringTime = 0;
        // Tests every bit above 0x7F, so both 0x80 and a negative mask such as -8 count as blood
        // pressure selected.
        if ((selectedMask & ~0x7f) != 0) {
            ++count;
            measuringTime += 30;
            // The flag is false for the first name and becomes true only once count shows that an
            // earlier item was appended.
            DataUtils.appendWithComma(sb, resources.getString(R.string.main_today_body_blood_pressure), false);
        }
        if ((selectedMask & 0x40) != 0) {
            ++count;
            measuringTime += 20;
            DataUtils.appendWithComma(sb, resources.getString(R.string.ui_home_xinlv), count > 1);
        }
        if ((selectedMask & 0x20) != 0) {
            ++count;
            measuringTime += 30;
            DataUtils.appendWithComma(sb, resources.getString(R.string.ui_home_huxi), count > 1);
        }
        // The cap covers only the three values added so far; mood and fatigue are added after it.
        measuringTime = Math.min(30, measuringTime);
        boolean hasMood = (selectedMask & 0x10) != 0;
        if (hasMood) {
            ++count;
            measuringTime += 120;
            DataUtils.appendWithComma(sb, resources.getString(R.string.ui_home_mood), count > 1);
        }

        if ((selectedMask & 8) != 0) {
            ++count;
            // Mood and fatigue share one 120, so selecting both adds it once.
            if (!hasMood) {
                measuringTime += 120;
            }
            DataUtils.appendWithComma(sb, resources.getString(R.string.ui_home_fatigue), count > 1);
        }

        // With nothing selected, the tip is cleared and the button disabled, so the button can
        // only be pressed while at least one item is selected.
        if (count > 0) {
            spendTimeText.setText(resources.getString(R.string.main_measuring_tip, count, measuringTime));
            measuringDesc[0] = resources.getString(R.string.main_measuring_item_tip_1, sb.toString());
            measuringDesc[1] = resources.getString(R.string.main_measuring_item_tip_2_total, count);
            measuringButton.setEnabled(true);
        } else {
            spendTimeText.setText("");
            measuringButton.setEnabled(false);
        }
    }

    /**
     * Overload separate from View.setVisibility(int), which it calls. Showing reloads the checks
     * and the tip before the show animation starts; hiding removes the mask at once and leaves the
     * panel to the hide animation.
     */
    public void setVisibility(boolean visible) {
        this.visible = visible;
        if (visible) {
            refreshChecks();
            updateTip();
            setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
            panelView.setVisibility(View.VISIBLE);
            panelView.startAnimation(showAnim);
        } else {
            panelView.startAnimation(hideAnim);
            maskView.setVisibility(View.GONE);
        }
    }

    public void setGuestInfo(GuestInfo guestInfo){
        this.guestInfo = guestInfo;
    }

    /**
     * Outside manual mode the selection is reread from measuring_command, so box changes that were
     * not sent are dropped each time the panel opens. A zero value becomes -8, whose bits from
     * 0x08 upward check all five boxes. setChecked fires the box listener only when a state
     * actually changes.
     */
    private void refreshChecks() {
        if (!manualMode) {
            selectedMask = LightProvider.getFcspInt("measuring_command");
        }
        if (selectedMask == 0) {
            selectedMask = -8;
        }
        ambulatoryBox.setChecked((selectedMask & ~0x7f) != 0);
        heartBox.setChecked((selectedMask & 0x40) != 0);
        breathBox.setChecked((selectedMask & 0x20) != 0);
        moodBox.setChecked((selectedMask & 0x10) != 0);
        fatigueBox.setChecked((selectedMask & 8) != 0);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the measuring button starts a measurement, the close icon hides
        // the panel, and the two entry rows open another screen or a dialog depending on device
        // checks.
        int id = v.getId();
        if (id == R.id.tv_measuring) {
            // When isBleReady returns true, only a toast is shown and nothing is sent.
            if (LightApplication.getInstance().isBleReady()){
                ToastUtils.showToast(activity, R.string.ui_chr_charge_can_not_start);
            }else if (selectedMask != 0) {
                if (!manualMode) {
                    // Duration and start time are stored before the command goes out and are reset
                    // by clearMeasuringState if sendCommands returns false.
                    saveMeasuringState();
                    if (LightApplication.getInstance().sendCommands(new int[]{8, selectedMask})) {
                        ReportHelper.reportQueryStep(selectedMask);
                        // The mask is kept both as the next default selection and as the type of
                        // the running measurement.
                        LightProvider.putFcspInt("measuring_command", selectedMask);
                        LightProvider.putFcspInt("measuring_type", selectedMask);
                        setVisibility(false);

                        showStartToast();
                    } else {
                        clearMeasuringState();
                        showFailToast();
                    }
                } else {
                    // Reads guestInfo without a null check, so setGuestInfo must already have run.
                    LightProvider.putFcspString("key_current_guest_info", guestInfo.toString());
                    boolean success;
                    // When isVersionAtLeast(21) holds, a sixth value, the user model's detect
                    // mode, is appended after the guest's profile.
                    if (DataUtils.isVersionAtLeast(21)){
                        UserModel userModel = LightApplication.getInstance().getUserModel();
                        success = LightApplication.getInstance().sendCommands(9,
                                guestInfo.getSex(),guestInfo.getBirthYear(),(int)guestInfo.getHeight(),(int)guestInfo.getWeight(),
                                guestInfo.getWearing(), userModel.getDetectMode());
                    }else{
                        success = LightApplication.getInstance().sendCommands(9,
                                guestInfo.getSex(),guestInfo.getBirthYear(),
                                (int)guestInfo.getHeight(),(int)guestInfo.getWeight(),
                                guestInfo.getWearing());
                    }


                    // Measuring starts only after the guest profile was accepted; otherwise a
                    // failure toast is shown and no state has been saved.
                    if (success){
                        saveMeasuringState();
                        if (LightApplication.getInstance().sendCommands(new int[]{8, selectedMask})) {
                            ReportHelper.reportGroupQueryStep(selectedMask);
                            // Only measuring_type is written here, so the user's own default
                            // selection under measuring_command is left unchanged.
                            LightProvider.putFcspInt("measuring_type", selectedMask);
                            setVisibility(false);
                            UserModel userModel = LightApplication.getInstance().getUserModel();
                            // Sends the user's own profile again after the guest measurement has
                            // started; its return value is not checked.
                            LightApplication.getInstance().sendCommands(9, userModel.getSex(),
                                    userModel.getYear(), (int )userModel.getHeight(), (int)userModel.getWeight(), userModel.getHandType());
                            showStartToast();

                            // An index of -1 marks a guest not yet stored: it is appended and the
                            // saved index stays 0. Otherwise the stored entry at that index is
                            // replaced and that index is saved.
                            int guestIndex = 0;
                            if (this.guestInfo.index == -1){
                                GuestInfoStore.add(guestInfo);
                            }else{
                                guestIndex = this.guestInfo.index;
                                GuestInfoStore.replace(this.guestInfo, guestIndex);
                            }

                            LightProvider.putFcspInt("last_measure_guest_index", guestIndex);

                            //需要结束该activity
                            activity.finish();
                        } else {
                            showFailToast();
                            clearMeasuringState();
                        }
                    }else{
                        showFailToast();
                    }
                }
            }
        } else if (id == R.id.iv_close_imm) {
            // Ignored when already hidden, so the hide animation is not restarted.
            if (visible) {
                setVisibility(false);
            }
        } else if (id == R.id.ll_measuring_chr) {
            // Devices passing isNewDevice open the continuous heart-rate screen and close the
            // panel; the others get the dialog from showGuestDialog.
            if (DataUtils.isNewDevice()){
                activity.startActivity(new Intent(activity,ContinuesHRActivity.class));
                setVisibility(false);
            }else{
                showGuestDialog();
            }
        } else if (id == R.id.ll_measuring_other) {
            // Opening the guest screen requires isVersionAtLeast(20); older versions get the same
            // dialog.
            if (DataUtils.isVersionAtLeast(20)){
                activity.startActivity(new Intent(activity, GuestActivity.class));
                setVisibility(false);
            }else{
                showGuestDialog();
            }
        }
    }

    public boolean isPanelShowing() {
        return visible;
    }

    /**
     * Returns the field itself, so later updateTip calls change the array that callers already
     * hold.
     */
    public String[] getMeasuringDesc(){
        return measuringDesc;
    }

    private void showStartToast() {
        ToastUtils.showToast(LightApplication.getInstance(), R.string.ui_home_start_check, Toast.LENGTH_LONG);
    }

    private void showFailToast() {
        ToastUtils.showToast(LightApplication.getInstance(), R.string.ui_home_check_fail, Toast.LENGTH_LONG);
    }

    private void saveMeasuringState() {
        LightProvider.putFcspInt("measuring_time", measuringTime);
        LightProvider.putFcspLong("measuring_start_time", System.currentTimeMillis());
    }

    /**
     * Resets both keys written by saveMeasuringState to zero; it is public so that code outside
     * this view can call it.
     */
    public void clearMeasuringState() {
        LightProvider.putFcspInt("measuring_time", 0);
        LightProvider.putFcspLong("measuring_start_time", 0L);
    }

    /**
     * The confirm button opens NewCheckUpdateActivity; the dialog has no other handler here.
     */
    private void showGuestDialog(){
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(activity.getString(R.string.guest_not_support));
        dialog.setConfirmButton(activity.getString(R.string.dialog_got_it), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, NewCheckUpdateActivity.class));
            }
        });
        dialog.show();
    }

}
