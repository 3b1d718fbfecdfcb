/*
 * Collects birthday, sex, height and weight after sign-up, sends them to the server, and only on a
 * successful "rq_setuser" reply saves the user, requests an app-info upload, starts
 * CompleteUserInfoTask on a new thread and replaces this screen with HomeActivity. The static
 * setters and getters expose the picker fields, the user and the birthday label to helpers such as
 * BirthdayDateSetListener, which is given this activity. Submitting reads the birthday from
 * user.getDateOfBirth(), not from these fields.
 */
package com.evdenor.light.activity.init;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import ralviza.ActionBarHelper;
import ralviza.ApiClient;
import ralviza.BaseActivity2;
import ralviza.BirthdayDateSetListener;
import ralviza.CompleteUserInfoTask;
import ralviza.KeyboardUtils;
import ralviza.HexUtil;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.HomeActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;
import com.evdenor.light.service.UploadService;

import java.util.Calendar;

public class CompleteUserInfoActivity extends BaseActivity2 implements View.OnClickListener {

	private TextView birthdayText;
	private EditText weightEdit;
	private EditText heightEdit;
	private TextView submitButton;
	/**
	 * These are the picker's starting values. The month is zero-based as in Calendar, so 0 is
	 * January.
	 */
	private int year = 1990;
	private int month = 0;
	private int day = 1;
	private UserModel user;
	private RadioGroup sexGroup;

	public static int setYear(CompleteUserInfoActivity activity, int year) {
		activity.year = year;
		return year;
	}

	public static UserModel getUser(CompleteUserInfoActivity activity) {
		return activity.user;
	}

	public static int setMonth(CompleteUserInfoActivity activity, int month) {
		activity.month = month;
		return month;
	}

	public static TextView getBirthdayText(CompleteUserInfoActivity activity) {
		return activity.birthdayText;
	}

	public static int setDay(CompleteUserInfoActivity activity, int day) {
		activity.day = day;
		return day;
	}

	public CompleteUserInfoActivity(int layoutResId) {
		super(layoutResId);
	}

	public CompleteUserInfoActivity() {
		this(2130903069);
	}

	@Override
	public void initViews() {
		ActionBarHelper actionBarHelper = new ActionBarHelper(this);
		actionBarHelper.setTitle(2131165467);
		actionBarHelper.hideBackButton();
		birthdayText = (TextView) findViewById(R.id.et_user_birthday);
		weightEdit = (EditText) findViewById(R.id.et_weight);
		heightEdit = (EditText) findViewById(R.id.et_height);
		submitButton = (TextView) findViewById(R.id.bt_next);
		sexGroup = (RadioGroup) findViewById(R.id.radio_grp);
	}

	@Override
	public void initData() {
		user = getCurrentUser();
		// its_rb1 is preselected. On submit, that button maps to sex 1 and any other choice maps
		// to 0.
		sexGroup.check(R.id.its_rb1);
		birthdayText.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onModelLoaded(BaseModel model) {
		if ("rq_setuser".equals(model.getRequest_code())) {
			user.isDirty = false;
			LightApplication.getInstance().saveUser(user);
			UploadService.requestAppInfoUpload(true);
			new Thread(new CompleteUserInfoTask(this)).start();

			launch(HomeActivity.class);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.et_user_birthday == id) {
			DatePickerDialog dialog = new DatePickerDialog(this, new BirthdayDateSetListener(this), year, month, day);
			dialog.getDatePicker().setCalendarViewShown(false);
			Calendar calendar = Calendar.getInstance();
			// The earliest selectable birthday is 1 January 1910. The latest is today minus 7
			// years, so on a given day in year Y the newest pickable date is that same day in Y-7.
			calendar.set(1910, 0, 1, 0, 0, 0);
			dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
			calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -7);
			dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			dialog.show();
		} else if (R.id.bt_next == id) {
			// Empty or unparseable input becomes 0, which then fails the range checks below
			// instead of throwing.
			float weight = HexUtil.parseFloatOr(KeyboardUtils.getText(weightEdit), 0.0f);
			float height = HexUtil.parseFloatOr(KeyboardUtils.getText(heightEdit), 0.0f);
			if (TextUtils.isEmpty(user.getDateOfBirth())) {
				showToast(2131165307);
			} else if (weight < 10.0f || weight > 500) {
				showToast(getString(2131165319));
			} else if (height < 30.0f || height > 260.0f) {
				showToast(getString(2131165318));
			} else {
				user.setWeight(weight);
				user.setHeight(height);
				user.setSex(sexGroup.getCheckedRadioButtonId() == R.id.its_rb1 ? 1 : 0);
				// The user is only saved locally, and the screen only advances, once onModelLoaded
				// gets the "rq_setuser" reply.
				ApiClient.getInstance().setUser(this, this, user.getSid(), user.getDateOfBirth(), user.getSex(), user.getHeight(), user.getWeight(), user.getEmail(), user.getHandType());
			}
		}
	}

}
