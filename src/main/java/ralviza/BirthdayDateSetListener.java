package ralviza;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.evdenor.light.activity.init.CompleteUserInfoActivity;

import java.util.Locale;

/**
 * Birthday picked while completing the user's information: kept as the picker's next start date,
 * stored on the user as yyyyMMdd and shown as yyyy.MM.dd.
 */
public class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener {

    private final CompleteUserInfoActivity activity;

    public BirthdayDateSetListener(CompleteUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        CompleteUserInfoActivity.setYear(activity, year);
        CompleteUserInfoActivity.setMonth(activity, monthOfYear);
        CompleteUserInfoActivity.setDay(activity, dayOfMonth);
        CompleteUserInfoActivity.getUser(activity).setDateOfBirth(String.format(Locale.ENGLISH,
                "%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
        CompleteUserInfoActivity.getBirthdayText(activity).setText(String.format(Locale.ENGLISH,
                "%04d.%02d.%02d", year, monthOfYear + 1, dayOfMonth));
    }
}
