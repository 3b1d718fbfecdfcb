package ralviza;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.evdenor.light.activity.set.UserInfoActivity;
import com.evdenor.light.model.UserModel;

import java.util.Locale;

/**
 * Birthday picked on the user info screen: stored on the edited user as yyyyMMdd and shown as
 * yyyy.MM.dd.
 */
public class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private final UserInfoActivity activity;

    public DateSetListener(UserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        UserModel user = UserInfoActivity.getUser(activity);
        user.setDateOfBirth(String.format(Locale.ENGLISH, "%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
        UserInfoActivity.getBirthdayView(activity).setText(String.format(Locale.ENGLISH,
                "%04d.%02d.%02d", year, monthOfYear + 1, dayOfMonth));
    }
}
