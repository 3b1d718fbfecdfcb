package ralviza;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evdenor.light.R;

/**
 * The edit form of GuestListActivity: name, sex, birth date (yyyyMMdd), height, weight and the
 * wearing hand of one guest. getGuest() writes the form back into the guest it was given.
 */
public class GuestEditPanel {
    private final Activity activity;
    private final EditText nameEdit;
    private final RadioGroup sexGroup;
    private final EditText birthdayEdit;
    private final EditText heightEdit;
    private final EditText weightEdit;
    private final RadioGroup wearingGroup;
    private GuestInfo guest;

    public GuestEditPanel(Activity activity, View panel) {
        this.activity = activity;
        nameEdit = (EditText) panel.findViewById(R.id.guest_name);
        sexGroup = (RadioGroup) panel.findViewById(R.id.guest_sex);
        birthdayEdit = (EditText) panel.findViewById(R.id.guest_birthday);
        heightEdit = (EditText) panel.findViewById(R.id.guest_height);
        weightEdit = (EditText) panel.findViewById(R.id.guest_weight);
        wearingGroup = (RadioGroup) panel.findViewById(R.id.guest_wearing);
    }

    public void setGuest(GuestInfo guest) {
        this.guest = guest;
        nameEdit.setText(guest.getUserName());
        sexGroup.check(guest.getSex() == 1 ? R.id.guest_sex_male : R.id.guest_sex_female);
        birthdayEdit.setText(guest.getDateOfBirth());
        heightEdit.setText(String.valueOf((int) guest.getHeight()));
        weightEdit.setText(String.valueOf((int) guest.getWeight()));
        wearingGroup.check(guest.getWearing() == 0 ? R.id.guest_wearing_left : R.id.guest_wearing_right);
    }

    /**
     * Returns the guest with the form's values, or null when no guest is set. A field that does
     * not parse keeps the guest's previous value.
     */
    public GuestInfo getGuest() {
        if (guest == null) {
            return null;
        }
        String name = nameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            guest.setUserName(name);
        }
        guest.setSex(sexGroup.getCheckedRadioButtonId() == R.id.guest_sex_male ? 1 : 0);
        String birthday = birthdayEdit.getText().toString().trim();
        if (birthday.length() == 8 && TextUtils.isDigitsOnly(birthday)) {
            guest.setDateOfBirth(birthday);
        }
        float height = HexUtil.parseFloatOr(heightEdit.getText().toString(), 0);
        if (height > 0) {
            guest.setHeight(height);
        }
        float weight = HexUtil.parseFloatOr(weightEdit.getText().toString(), 0);
        if (weight > 0) {
            guest.setWeight(weight);
        }
        guest.setWearing(wearingGroup.getCheckedRadioButtonId() == R.id.guest_wearing_left ? 0 : 1);
        return guest;
    }

    /**
     * Drops the focus and the keyboard of the form before another guest is shown.
     */
    public void reset() {
        View focused = activity.getCurrentFocus();
        if (focused instanceof EditText) {
            KeyboardUtils.hideKeyboard(activity, (EditText) focused);
            focused.clearFocus();
        }
    }
}
