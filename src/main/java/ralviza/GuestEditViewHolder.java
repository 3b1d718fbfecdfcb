/*
 * Binds one GuestInfo to an edit form for name, gender, birthday, height, weight and wearing side,
 * and writes each edit straight back into that guest object. The constructor looks up the views
 * once and wires the click handlers. bind must run before any user input, since the text watchers
 * and click handlers all write through the guest field it sets. Height and weight are
 * range-checked only when their field loses focus, and the birthday is picked in a date picker
 * dialog. Back presses reach allowsBack, which closes that dialog first.
 */
package ralviza;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.GuestActivity;
import com.evdenor.light.utils.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

public class GuestEditViewHolder implements View.OnClickListener, BackPressHandler {

    private Resources resources;
    /**
     * A new dialog is created on each birthday click; it is kept so allowsBack can close the one
     * that is showing.
     */
    private DatePickerDialog datePicker;
    private GuestActivity activity;
    
    private EditText heightEdit;
    private EditText weightEdit;
    private EditText nameEdit;
    private TextView maleText;
    private TextView femaleText;
    private TextView birthdayText;
    private TextView leftSettingText;
    private TextView rightSettingText;
    private View maleCheck;
    private View femaleCheck;
    private View leftCheck;
    private View rightCheck;
    private View nameLayout;
    private GuestInfo guest;
    private boolean showName;

    /**
     * showName controls both the name row and the divider below it; GuestListAdapter passes false,
     * so the rows it builds hide the name field.
     */
    public GuestEditViewHolder(GuestActivity activity, View convertView, boolean showName) {
        super();
        this.activity =  activity;
        this.resources = this.activity.getResources();
        this.showName = showName; 
        
        nameLayout = convertView.findViewById(R.id.rl_name);
        if(this.showName) {
        	nameLayout.setVisibility(View.VISIBLE);
        	convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
        	nameLayout.setVisibility(View.GONE);
        	convertView.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        nameEdit = (EditText) convertView.findViewById(R.id.user_name);
        // The watcher reads the guest field at the moment of each change, so text set by bind is
        // written into the guest that bind has just assigned.
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               guest.setUserName(s.toString());
            }
        });

        maleCheck = convertView.findViewById(R.id.user_male_check);
        femaleCheck = convertView.findViewById(R.id.user_female_check);
        maleText = (TextView) convertView.findViewById(R.id.user_male);
        femaleText = (TextView) convertView.findViewById(R.id.user_female);
        birthdayText = (TextView) convertView.findViewById(R.id.user_birthday);
        birthdayText.setOnClickListener(this);
        heightEdit = (EditText) convertView.findViewById(R.id.user_height);
        weightEdit = (EditText) convertView.findViewById(R.id.user_weight);

        leftSettingText = (TextView) convertView.findViewById(R.id.user_setting_left);
        rightSettingText = (TextView) convertView.findViewById(R.id.user_setting_right);
        leftCheck = convertView.findViewById(R.id.user_left_check);
        rightCheck = convertView.findViewById(R.id.user_right_check);

        // Makes allowsBack the activity's back-press hook for this form.
        this.activity.setBackListener(this);

        convertView.findViewById(R.id.ll_male).setOnClickListener(this);
        convertView.findViewById(R.id.ll_female).setOnClickListener(this);
        convertView.findViewById(R.id.ll_setting_left).setOnClickListener(this);
        convertView.findViewById(R.id.ll_setting_right).setOnClickListener(this);
    }

    public void bind(GuestInfo guest) {
        // Assigned before any setText because the watchers also fire on programmatic text changes,
        // and they must write the loaded values into this guest rather than a previous one.
        this.guest = guest;
        nameEdit.setText(this.guest.getUserName());
        leftSettingText.setTextColor(resources.getColor(R.color.font_common_red));

        String birthday = this.guest.getFormattedBirthDate();
        birthdayText.setText(birthday);

        // The stored weight is truncated to an int both for display and as the fallback restored
        // when a typed value is rejected, e.g. 72.6 shows as 72.
        final int weight = (int) this.guest.getWeight();
        weightEdit.setText(String.valueOf(weight));
        weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // On leaving the field, text that does not parse gets the fallback argument 0,
                    // which fails the range check. Any value outside 10 to 500 shows an error and
                    // restores the bound weight: typing 5 brings back 72, and the text watcher
                    // then stores 72 again.
                    float weightValue = HexUtil.parseFloatOr(weightEdit.getText().toString(), 0);
                    if (weightValue < 10 || weightValue > 500) {
                        ToastUtils.showToast(activity, activity.getString(R.string.err_wrong_weight));
                        weightEdit.setText(String.valueOf(weight));
                    }
                }
            }
        });
        weightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke is stored, so while typing the guest can hold an out-of-range
                // value, such as 0 for an emptied field, until the focus check restores the text.
                float weightValue = HexUtil.parseFloatOr(s.toString(), 0);
                guest.setWeight(weightValue);
            }
        });
        
        final int height = (int) this.guest.getHeight();
        heightEdit.setText(String.valueOf(height));
        heightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Same check as for weight, but with a 30 to 260 range, and the bound height
                    // is restored on failure.
                    float weightValue = HexUtil.parseFloatOr(heightEdit.getText().toString(), 0);
                    if (weightValue < 30 || weightValue > 260) {
                        ToastUtils.showToast(activity, activity.getString(R.string.err_wrong_height));
                        heightEdit.setText(String.valueOf(height));
                    }
                }
            }
        });
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                float heightValue = HexUtil.parseFloatOr(s.toString(), 0);
                guest.setHeight(heightValue);
            }
        });
        // Applied last so the highlighted gender and side rows match the guest; each call writes
        // back only when the value differs.
        setGender(this.guest.getSex());
        setSettingSide(this.guest.getWearing());
    }

    @Override
    public void onClick(View view) {
        // Side 0 is left and side 1 is right; gender 1 is male and 0 is female, matching
        // setGender.
        int id = view.getId();
        if (id == R.id.ll_setting_left) {
            setSettingSide(0);
        } else if (id == R.id.ll_setting_right) {
            setSettingSide(1);
        } else if (id == R.id.ll_male) {
            setGender(1);
        } else if (id == R.id.ll_female) {
            setGender(0);
        } else if (id == R.id.user_birthday) {
            // Seeds the picker from the stored birth date, falling back to 1990, January and day 1
            // when parts are missing. The stored month is 1-based and the picker month is 0-based,
            // so a stored 5 opens at index 4.
            int year = guest.getBirthYear() > 0 ? guest.getBirthYear() : 1990;
            int month = guest.getBirthMonth() - 1 >= 0 ? guest.getBirthMonth() - 1 : 0;
            int day = guest.getBirthDay() >= 1 ? guest.getBirthDay() : 1;
            datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSelected(DatePicker datePicker, int year, int month, int day) {
                    // Rejects years later than the current year minus 7, which matches the
                    // picker's max date set below.
                    if(year > (Calendar.getInstance().get(Calendar.YEAR) - 7)) {
                        ToastUtils.showToast(activity, R.string.err_wrong_birthday);
                    } else {
                        // Builds the stored form yyyyMMdd and the shown form yyyy.MM.dd, e.g.
                        // 1985, month index 4, day 9 gives 19850509 and 1985.05.09. Nothing
                        // changes when the picked date equals the stored one.
                        String birthDate = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month + 1, day);
                        if (!birthDate.equals(guest.getDateOfBirth())) {
                            birthdayText.setText(String.format(Locale.ENGLISH,"%04d.%02d.%02d", year, month + 1, day));
                            guest.setDateOfBirth(birthDate);
                        }
                    }
                }
            }, year, month, day);
            // Limits the picker to dates from 1 January 1910 up to today minus seven years; the
            // second Calendar is fresh, so the max date keeps the current time of day.
            datePicker.getDatePicker().setCalendarViewShown(false);
            Calendar cal = Calendar.getInstance();
            cal.set(1910, 0, 1, 0, 0, 0);
            datePicker.getDatePicker().setMinDate(cal.getTimeInMillis());

            cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -7);
            datePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
            
            datePicker.show();
            // Any open soft keyboard is hidden after the dialog shows, so it does not cover the
            // picker.
            if (weightEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(activity, weightEdit);
            }
            if (heightEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(activity, heightEdit);
            }
            
            if (nameEdit.hasFocus()) {
                KeyboardUtils.hideKeyboard(activity, nameEdit);
            }
        }
    }

    /**
     * Highlights the chosen side in red with its check visible, and greys the other side with its
     * check invisible; any value other than 0 is treated as the right side.
     */
    private void setSettingSide(int side) {
        if (this.guest.getWearing() != side) {
            this.guest.setWearing(side);
        }
        if (side == 0) {
            leftSettingText.setTextColor(resources.getColor(R.color.font_common_red));
            leftCheck.setVisibility(View.VISIBLE);
            
            rightSettingText.setTextColor(resources.getColor(R.color.font_common_black3));
            rightCheck.setVisibility(View.INVISIBLE);
        } else {
            rightSettingText.setTextColor(resources.getColor(R.color.font_common_red));
            rightCheck.setVisibility(View.VISIBLE);
            
            leftSettingText.setTextColor(resources.getColor(R.color.font_common_black3));
            leftCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param gender 1 male, 0 female
     */
    private void setGender(int gender) {
        // Writes to the guest only on change; any value other than 1 takes the female branch.
        if (this.guest.getSex() != gender) {
            this.guest.setSex(gender);
        }
        if (gender == 1) {
            maleText.setTextColor(resources.getColor(R.color.font_common_red));
            maleCheck.setVisibility(View.VISIBLE);
            
            femaleText.setTextColor(resources.getColor(R.color.font_common_black3));
            femaleCheck.setVisibility(View.INVISIBLE);
        } else {
            femaleText.setTextColor(resources.getColor(R.color.font_common_red));
            femaleCheck.setVisibility(View.VISIBLE);
            
            maleText.setTextColor(resources.getColor(R.color.font_common_black3));
            maleCheck.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean allowsBack() {
        // true when the back press only closed the date picker
        boolean handled;
        // With no dialog showing, all three keyboards are hidden and false is returned.
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.hide();
            handled = true;
        } else {
            KeyboardUtils.hideKeyboard(activity, weightEdit);
            KeyboardUtils.hideKeyboard(activity, heightEdit);
            KeyboardUtils.hideKeyboard(activity, nameEdit);
            handled = false;
        }

        return handled;
    }
}
