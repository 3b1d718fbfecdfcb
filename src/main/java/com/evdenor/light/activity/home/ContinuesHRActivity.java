/*
 * Runs a continuous heart-rate measurement screen: a press-and-hold ring starts a measurement on a
 * connected device, a 30-second countdown follows, and releasing the button afterwards stops it
 * and opens a detail screen for the recorded session. Broadcasts carry new data and hardware-stop
 * events, while two listener objects report connection state and battery values. Both kinds of
 * input are funnelled through `handler` into `onMessage`, so view updates happen there or in
 * `applyState`. The flags `measuring`, `countingDown` and `connected` are shared by every path and
 * together decide whether the start/stop button is enabled and whether back navigation is allowed.
 * A measurement that was already running is restored from saved provider values when the screen is
 * recreated.
 */
package com.evdenor.light.activity.home;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.ContinuesHRStyleController;
import ralviza.DataRecord;
import ralviza.DeviceConnectStateReceiver;
import ralviza.ExitConfirmActivity;
import ralviza.CursorReader;
import ralviza.HomeSubDataModel;
import ralviza.DataUtils;
import ralviza.PowerMeterReceiver;
import ralviza.SportRecord;
import ralviza.ToastUtils;
import ralviza.WeakMessageHandler;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.evdenor.light.utils.widget.NewBatteryView;
import com.evdenor.light.utils.widget.SetUpCircleView;

public class ContinuesHRActivity extends ExitConfirmActivity implements
		android.view.View.OnClickListener, View.OnTouchListener,
		WeakMessageHandler.MessageListener, SetUpCircleView.OnCircleFinishListener {

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Delivers both broadcast-driven and listener-driven updates back to `onMessage` through the
	 * `MessageListener` interface.
	 */
	private WeakMessageHandler handler = new WeakMessageHandler(this);

	private SetUpCircleView ringView;
	private TextView hrValueView;
	private TextView tipsView;
	private TextView startView;
	/**
	 * Measurement style sent with the start command; the code only ever sets it to 1 (sport) or 7
	 * (other).
	 */
	private int style = 1;
	private TextView styleView;
	private View disconnectView;
	private NewBatteryView batteryView;
	private ContinuesHRStyleController presenter;

	private ImageView heartImage;
	private AnimationDrawable heartAnimation;

	/**
	 * Wall-clock start of the current measurement, used to compute the running time shown in the
	 * time text; 0 means not yet known.
	 */
	private long startTime;
	private int warningColor;
	private int normalColor;

	private boolean measuring;
	private boolean connected;
	private boolean countingDown;
	private boolean receiverRegistered;
	/**
	 * `SystemClock.elapsedRealtime()` value of the last Bluetooth enable prompt or reconnect
	 * attempt; it is shared by the 60 s throttle in `onResume` and the 15 s throttle in
	 * `reconnectBluetooth`.
	 */
	private long lastRequestTime;

	private CountDownTimer timer;

	private String dataJson;

	/**
	 * Id of the provider record for this session; 0 means no record yet, and `openDetailAndFinish`
	 * then reports failure.
	 */
	private long recordId = 0;
	/**
	 * -1 guarantees that the first heart-rate value received differs from it, so the first value
	 * always repaints the view.
	 */
	private int lastHeartRate = -1;

	/**
	 * Taken from the last `MSG_ACTION_HR` message (`arg2 == 2`), and used by `startMeasure` to
	 * refuse a start.
	 */
	private boolean charging = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.act_chr;
	}

	private void initViews() {

		MainTitleBar title_bar = (MainTitleBar) findViewById(R.id.title_bar);
		title_bar.setFavoriteViewVisibility(View.GONE);
		title_bar.setShareViewVisibility(View.GONE);
		title_bar.setTitle(getString(R.string.ui_home_chr), this);
		ringView = (SetUpCircleView) findViewById(R.id.ringView);
		hrValueView = (TextView) findViewById(R.id.hr_value);
		DataUtils.setBoldFont(hrValueView);
		tipsView = (TextView) findViewById(R.id.tv_tips);

		startView = (TextView) findViewById(R.id.tv_start);
		startView.setOnTouchListener(this);
		styleView = (TextView) findViewById(R.id.tv_style);
		styleView.setOnClickListener(this);
		disconnectView = findViewById(R.id.ll_disconnect);
		batteryView = (NewBatteryView)findViewById(R.id.ll_battery);
		findViewById(R.id.ll_battery).setOnClickListener(this);
		heartImage = (ImageView) findViewById(R.id.heart_image);
		heartAnimation = (AnimationDrawable) heartImage.getDrawable();

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Only the first data broadcast's id is kept. Later broadcasts re-read the same pinned
			// record, whatever id they carry.
			if ("com.evdenor.light.action.BROADCAST_CHR_DATA_RECEIVERED"
					.equals(action)) {
				// 数据接收
				long id = intent.getLongExtra("extra.extra", 0);

				if (recordId == 0) {
					recordId = id;
				}
				DataRecord dataRecord = CursorReader.findByIdFromProvider(context,
						recordId);

				dataJson = dataRecord.getValue();

				// Data arriving proves the device is connected, so the connected UI is applied
				// directly instead of waiting for a state callback.
				if (!connected) {
					applyState(DEVICE_STATE_CONNECTED);
				}

				SportRecord sportRecord = DataUtils.fromJson(dataJson,
						SportRecord.class);

				handler.sendMessage(handler.obtainMessage(
						MSG_UPDATE_DISPLAY_DATA, sportRecord));

			} else if ("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED"
					.equals(action)) {
				// -1 is the default when the extra is absent, and it is treated as a normal end
				// that opens the detail screen.
				int reason = intent.getIntExtra("extra.extra", -1);

				if (reason == -1) {
					// Any pending detail message is removed first, for example the 5 s one posted
					// by `stopMeasure`, so the detail screen opens only once.
					handler.removeMessages(MSG_SHOW_DETAIL_AND_FINISH);
					handler.sendEmptyMessage(MSG_SHOW_DETAIL_AND_FINISH);
				} else if (reason == 50 || reason == 53 || reason == 54
						|| reason == 51 || reason == 49) {
					// With a record, the session is shown. Without one, the screen returns to idle
					// so a new start is possible. Reason 50 is the only listed reason that shows
					// no toast.
					if (recordId != 0) {
						if (reason != 50) {
							ToastUtils
									.showToast(context,
											getString(R.string.ui_chr_low_power_stop));
						}
						handler.removeMessages(MSG_SHOW_DETAIL_AND_FINISH);
						handler.sendEmptyMessage(MSG_SHOW_DETAIL_AND_FINISH);
					} else {
						if (reason != 50) {
							ToastUtils
									.showToast(context,
											getString(R.string.ui_chr_low_power_stop));
						}
						if (timer != null) {
							timer.cancel();
						}

						measuring = false;
						countingDown = false;

						// The start button stays disabled after this reset until `applyState`
						// re-enables it on a connected state.
						startView.setEnabled(false);
						setMeizuDarkMode(false);
						resetMeasurement();
					}
				}
			}

		}
	};

	private DeviceConnectStateReceiver heartRateListener = new DeviceConnectStateReceiver() {

		@Override
		public void onConnectStateChanged(int oldState, int newState) {
			requestState(newState);
			// On a transition from state 0 to connected, a negative value makes `updateHeartRate`
			// schedule command `{2}` one second later instead of posting values.
			if (oldState == 0
					&& newState == DEVICE_STATE_CONNECTED) {
				updateHeartRate(-1, oldState);
			}
		}
	};

	private PowerMeterReceiver stateListener = new PowerMeterReceiver() {

		@Override
		public void onPowerMeter(int heartRate, int power, int oddCount) {

			updateHeartRate(heartRate, power);
		}
	};
	/**
	 * Message codes and the connected state share the value 0x04. They do not clash, because one
	 * is used as `msg.what` and the other as a state passed in `arg1`.
	 */
	protected static final int MSG_UPDATE_TIME = 0x02;
	protected static final int MSG_CHECK_LCMD_ACTION_HR = 0x03;
	protected static final int MSG_UPDATE_DISPLAY_DATA = 0x01;
	protected static final int MSG_SHOW_DETAIL_AND_FINISH = 0x05;
	protected static final int MSG_DEVICE_STATE_CHANGED = 0x06;
	protected static final int DEVICE_STATE_CONNECTED = 0x04;
	protected static final int MSG_ACTION_HR = 0x04;

	/**
	 * A negative first argument schedules `MSG_CHECK_LCMD_ACTION_HR` in 1 s. Otherwise both values
	 * are posted as `MSG_ACTION_HR`, whose handler reads `arg1` as the battery level and `arg2 ==
	 * 2` as charging.
	 */
	public void updateHeartRate(int heartRate, int state) {
		if (heartRate < 0) {

			handler.sendEmptyMessageDelayed(MSG_CHECK_LCMD_ACTION_HR, 1000);
		} else {
			Message msg = handler.obtainMessage(MSG_ACTION_HR, heartRate, state);
			msg.sendToTarget();
		}
		
	}

	/**
	 * Posts through the handler so that `applyState` runs on the main thread even when the state
	 * callback comes from elsewhere.
	 */
	public void requestState(int state) {
		handler.obtainMessage(MSG_DEVICE_STATE_CHANGED, state, 0)
				.sendToTarget();
	}

	/**
	 * State 4 is connected. States 1 and 3 show an unknown battery level (-1). Every other state
	 * shows the disconnected battery view; all non-4 states clear `connected`.
	 */
	private void applyState(int state) {
		switch (state) {
		case DEVICE_STATE_CONNECTED:
			batteryView.setSelected(false);
			connected = true;
			break;
		case 1:
		case 3:
			batteryView.setBatteryLevel(-1, false);
			connected = false;
			break;
		default:
			batteryView.setDisconnected();
			connected = false;
			break;
		}

		boolean buttonEnabled = false;
		if (connected) {
			if(measuring) {
				setLoading(true);
			}
			disconnectView.setVisibility(View.GONE);
			hrValueView.setVisibility(View.VISIBLE);

			// While connected, the button works except during the countdown, when stopping is not
			// allowed yet.
			buttonEnabled = !countingDown;

			this.startView.setEnabled(buttonEnabled && true);
			presenter.clearCounters();

		} else {
			if (measuring) {
				setLoading(false);
			}
			disconnectView.setVisibility(View.VISIBLE);
			hrValueView.setVisibility(View.INVISIBLE);

			// Losing the connection wipes the displayed values and the remembered heart rate, so
			// the next data repaints everything.
			resetMeasurement();
			// while disconnected, stopping stays possible once the countdown is over
			buttonEnabled = measuring;
			buttonEnabled = buttonEnabled && !countingDown;
			this.startView.setEnabled(buttonEnabled && true);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_DISPLAY_DATA:
			SportRecord data = (SportRecord) msg.obj;
			int heartRate = data.latestHeart;

			if (startTime == 0) {
				startTime = data.beginTime;
			}

			// Repaints only on change. 50–100 is normal colour; 1–49 and anything over 100 use the
			// warning colour; 0 or below shows the "none" text in normal colour. For example, 120
			// gives "120" in the warning colour. The presenter is updated on every message.
			if (heartRate != lastHeartRate) {

				if (heartRate <= 100 && heartRate >= 50) {
					hrValueView.setTextColor(normalColor);
				} else if (heartRate > 0) {
					hrValueView.setTextColor(warningColor);
				} else {
					hrValueView.setTextColor(normalColor);
				}
				if (heartRate > 0) {
					hrValueView.setText(String.valueOf(heartRate));
				} else {
					hrValueView.setText(getString(R.string.ui_chr_detail_hr_none));
					hrValueView.setTextColor(normalColor);
				}
				lastHeartRate = heartRate;
			}
			presenter.updateValues(data);
			break;
		case MSG_UPDATE_TIME:
			// Self-rescheduling one-second clock loop. It ends on its own once `measuring` is
			// false, and `onDestroy` also removes any pending tick.
			if (measuring) {
				int[] time = DataUtils.splitHms(System.currentTimeMillis()
						- startTime);
				presenter.setTimeText(getString(R.string.ui_chr_time_hhmmss,
						time[0], time[1], time[2]));

				handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
			}
			break;
		case MSG_CHECK_LCMD_ACTION_HR:
			LightApplication.getInstance().sendCommands(
					new int[] { 2 });

			break;

		case MSG_ACTION_HR:
			// Marks the device as charging only when `arg2` equals 2.
			charging = msg.arg2 == 2 ? true : false;
			batteryView.setBatteryLevel(msg.arg1, (msg.arg2 == 2) ? true : false);
			break;
		case MSG_SHOW_DETAIL_AND_FINISH:
			openDetailAndFinish();
			break;
		case MSG_DEVICE_STATE_CHANGED:
			applyState(msg.arg1);
			break;
		}

	}

	@SuppressLint("NewApi")
	private void resetMeasurement() {
		lastHeartRate = -1;
		hrValueView.setTextColor(normalColor);
		presenter.resetValues();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to 1, so every launch without `extra.from` goes through
		// `checkCancelCommand`.
		int from = getIntent() != null ? getIntent().getIntExtra("extra.from", 1)
				: 1;
		if (from == 1 && checkCancelCommand()) {
			ToastUtils.showToast(this, getString(R.string.ui_home_check_fail));
			finish();
		} else {
			// Set only on this branch, so `onDestroy` does not unregister a receiver that was
			// never registered after an early `finish`.
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evdenor.light.action.BROADCAST_CHR_DATA_RECEIVERED");
			filter.addAction("com.evdenor.light.action.BROADCAST_CHR_HW_STOPPED");
			registerReceiver(receiver, filter);
			// The presenter must exist before `initSettings`, because restoring state may call
			// `setSportStyle` or `setOtherStyle`, which use it.
			presenter = new ContinuesHRStyleController(this);
			initViews();
			initSettings();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		long currentTime = SystemClock.elapsedRealtime();
		// Prompts the user to turn Bluetooth on at most once per 60 s. It uses `elapsedRealtime`,
		// so changes to the wall clock do not affect the throttle.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
				&& currentTime - lastRequestTime > 60 * 1000) {
			Intent requestBluetoothOn = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);

			startActivity(requestBluetoothOn);

			lastRequestTime = currentTime;
		}

		stateListener.register();
		heartRateListener.register();

		// Pushes the application's last known values through the same path the listeners use, so
		// the battery view is current right after resuming.
		updateHeartRate(LightApplication.getInstance().getLastState(), LightApplication.getInstance().getBleState());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listener updates arrive only while the screen is resumed. Broadcasts keep arriving until
		// `onDestroy`.
		stateListener.unregister();
		heartRateListener.unregister();
	}

	private void initSettings() {
		ringView.setListener(this);

		tipsView.setText(getString(R.string.chr_press_start));
		warningColor = getResources().getColor(R.color.chr_hr_waring);
		normalColor = getResources().getColor(R.color.common_white);

		restoreSavedState();

	}

	private boolean checkCancelCommand() {
		// Returns true whenever the flag is unset, even if sending fails; the flag is set only on
		// a successful send. So the first launch from 1 always toasts and closes, and later
		// launches proceed.
		if (!LightProvider.getFcspBoolean("chr_cancel_command_sent")) {
			if (LightApplication.getInstance().sendCommands(
					new int[] { 11, 0 })) {
				LightProvider.putFcspBoolean("chr_cancel_command_sent",
						true);
			}
			return true;
		} else {
			return false;
		}

	}

	@SuppressLint("NewApi")
	private void restoreSavedState() {
		long startTime = LightProvider.getFcspLong("key_chr_start_time");

		// A stored start time of 0 means there is no measurement to resume.
		if (startTime != 0) {
			long diff = System.currentTimeMillis() - startTime;
			// more than 30 s since the start: the countdown is already over
			boolean countDown = diff > 30 * 1000;
			long id = LightProvider.getFcspLong("key_chr_parentid");
			if (id != 0) {
				// If a parent id is stored but no record is found, nothing is restored and the
				// screen stays idle.
				DataRecord record = CursorReader.getInstance().findById(id);

				if (record != null) {
					dataJson = record.getValue();
					SportRecord data = DataUtils.fromJson(dataJson,
							SportRecord.class);
					recordId = record.getId();
					this.startTime = data.beginTime;
					// Falls back to the stored start time when the record has no begin time.
					if (this.startTime == 0) {
						this.startTime = startTime;
					}

					if (countDown) {
						showMeasuringUi();
					} else {
						this.startView.setEnabled(true);
						// Resumes the remaining countdown. Example: started 12 s ago gives diff
						// 12000, so an 18000 ms countdown and ring position.
						startCountDown(30 * 1000 - diff);
						ringView.setElapsed(30 * 1000 - diff);
					}

					if (data.style == 1) {
						setSportStyle();
					} else if (data.style == 7) {
						setOtherStyle();
					}

					handler.sendMessage(handler.obtainMessage(
							MSG_UPDATE_DISPLAY_DATA, data));

				}
			} else {
				this.startTime = startTime;

				if (countDown) {
					showMeasuringUi();
				} else {
					this.startView.setEnabled(true);
					startCountDown(30 * 1000 - diff);
					ringView.setElapsed(30 * 1000 - diff);
				}

				// Without a record, the style comes from the saved preference; only 7 changes it,
				// because 1 is already the default.
				if (LightProvider
						.getFcspInt("key_chr_style") == 7) {
					setOtherStyle();
				}

			}
		}
	}

	private void startMeasure() {

		if (charging) {
			ToastUtils.showToast(this, getString(R.string.ui_chr_charge_can_not_start));
		} else if (LightApplication.getInstance().isSessionActive()) {
			ToastUtils.showToast(this, getString(R.string.ui_home_check_fail));
		} else if (LightApplication.getInstance().sendCommands(11,
				1, style)) {
			// Keeps the existing start time if a measurement is already marked as running.
			if (!measuring) {
				startTime = System.currentTimeMillis();
			}
			startView.setTextColor(getResources().getColor(R.color.CP1));
			startCountDown(30 * 1000);
			setLoading(true);
		} else {
			this.startView.setEnabled(false);
			ToastUtils.showToast(this, getString(R.string.ui_chr_not_ready_start));
		}

	}

	private void stopMeasure() {
		boolean success = true;

		if (measuring) {
			// Stop command `{11, 0}`. On success, the detail screen opens after 5 s unless a
			// hardware-stop broadcast triggers it sooner.
			if (LightApplication.getInstance().sendCommands(
					new int[] { 11, 0 })) {
				measuring = false;
				handler.sendEmptyMessageDelayed(MSG_SHOW_DETAIL_AND_FINISH,
						5 * 1000);
				setLoading(false);
			} else {
				success = false;
				this.startView.setEnabled(true);
				ToastUtils.showToast(this, getString(R.string.ui_chr_not_ready_stop));
			}
		}

		// If nothing was measuring, this still counts as success and the button is disabled.
		if(success) {
			setMeizuDarkMode(true);
			startView.setEnabled(false);
		}
	}

	private void setMeizuDarkMode(boolean dark) {
		// Only `false` changes anything: it returns the tips, button label, animation and style
		// toggle to their idle state.
		if(!dark) {
			tipsView.setText(getString(R.string.chr_press_start));
			startView.setText(getString(R.string.chr_start));
			setLoading(false);
			styleView.setVisibility(View.VISIBLE);
		}
	}

	class MeasureCountDownTimer extends CountDownTimer {

		public MeasureCountDownTimer(long millis) {
			// The extra second makes `onFinish` fire about one second after the requested time.
			// For example, 30000 finishes at about 31 s.
			super(millis + 1000, 1000);
		}

		@Override
		public void onTick(long arg0) {

		}

		@Override
		public void onFinish() {

			// Once the countdown ends, the same button becomes usable as stop.
			countingDown = false;
			tipsView.setText(getString(R.string.chr_press_stop));
			startView.setEnabled(true);

		}

	}

	private void startCountDown(long countTime) {

		// Marked as measuring before the countdown ends, so `onBackPressed` and `onTouch` already
		// treat the session as running.
		measuring = true;

		tipsView.setText(getString(R.string.chr_stop_tip));
		startView.setEnabled(false);
		startView.setEnabled(false);
		startView.setText(getString(R.string.chr_stop));
		styleView.setVisibility(View.INVISIBLE);
		// Starts the one-second clock loop in `onMessage`.
		handler.sendEmptyMessage(MSG_UPDATE_TIME);
		countingDown = true;
		// Kept in a field so the hardware-stop handler and `onDestroy` can cancel it.
		timer = new MeasureCountDownTimer(countTime);
		timer.start();
	}

	private void showMeasuringUi() {
		// Used when the restored countdown has already passed, so the button acts as stop at once.
		measuring = true;
		handler.sendEmptyMessage(MSG_UPDATE_TIME);
		styleView.setVisibility(View.INVISIBLE);
		this.startView.setEnabled(true);
		startView.setText(getString(R.string.chr_stop));
		tipsView.setText(getString(R.string.chr_press_stop));
	}

	private void setLoading(boolean loading) {
		if (loading) {
			heartAnimation.start();
			heartImage.setVisibility(View.VISIBLE);
		} else {
			heartAnimation.stop();
			heartImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is blocked while a session runs or counts down; the disconnected case gets its own
		// message.
		if (measuring && !connected) {
			ToastUtils
					.showToast(this, getString(R.string.ui_chr_disconnect_stop_tip));
		} else if ((measuring || countingDown)) {
			ToastUtils.showToast(this, getString(R.string.ui_chr_stop_tip));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		handler.removeMessages(MSG_UPDATE_TIME);
		if (receiverRegistered) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onCircleFinish() {
		if (!measuring) {
			startMeasure();
		}

	}

	public void onStopPressed() {
		// When disconnected, it tries to stop and leaves. If that send fails, the flag is cleared
		// so `checkCancelCommand` sends the stop again on the next launch from 1.
		if (!connected) {

			if (!LightApplication.getInstance().sendCommands(
					new int[] { 11, 0 })) {
				LightProvider.putFcspBoolean(
						"chr_cancel_command_sent", false);
			}

			finish();

		} else if (measuring) {
			stopMeasure();
		}
	}

	private void openDetailAndFinish() {
		// The screen always finishes here, and it opens the detail screen only when the session
		// record can be loaded.
		if (recordId != 0) {
			DataRecord record = CursorReader.getInstance().findById(recordId);

			if (record != null) {
				HomeSubDataModel model = new HomeSubDataModel(record);
				model.setType(19);
				openWithDataFlags(ContinuesHRDetailActivity.class, model,
						true, true);
				finish();
			} else {
				ToastUtils.showToast(this, R.string.chr_measure_fail_tip);
				finish();
			}
		} else {
			ToastUtils.showToast(this, R.string.chr_measure_fail_tip);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_battery:
			// The reconnect runs on a separate thread and only when the application reports the
			// device as ready.
			if (LightApplication.getInstance().isDeviceReady()) {
				new Thread() {
					public void run() {
						reconnectBluetooth();
					}
				}.start();
			}
			break;
		case R.id.tv_style:
			// Toggles between the two styles; the toggle is hidden while measuring, so the style
			// is fixed for a running session.
			if (style == 1) {
				setOtherStyle();
			} else {
				setSportStyle();
			}
			break;
		}

	}

	private void setSportStyle() {
		style = 1;
		presenter.setStyle(style);
		this.styleView.setText(R.string.ui_chr_style_sport);
	}
	
	private void setOtherStyle() {
		style = 7;
		presenter.setStyle(style);
		this.styleView.setText(R.string.ui_chr_style_other);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		boolean result = true;
		int action = event.getAction();
		if (v == startView) {
			Log.i("CHRActivity", "startTouch :" + action);
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Pressing while idle starts filling the ring; pressing while measuring only changes
			// the text colour.
			if (measuring) {
			} else {
				ringView.start();
			}
			startView.setTextColor(getResources().getColor(R.color.CP2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing or cancelling while measuring acts as stop. While idle, it resets the
			// ring, so releasing early never starts a measurement.
			if (measuring) {
				onStopPressed();
			} else {
				ringView.reset();
			}
			startView.setTextColor(getResources().getColor(R.color.CP1));
			break;
		default:
			// Events other than down, up and cancel are not consumed.
			result = false;
			break;

		}

		return result;
	}

	public void reconnectBluetooth() {

		long currentTime = SystemClock.elapsedRealtime();
		// At most one attempt per 15 s. This check shares `lastRequestTime` with the Bluetooth
		// prompt in `onResume`.
		if (currentTime - lastRequestTime > 15 * 1000) {
			lastRequestTime = currentTime;
			try {
				// With Bluetooth off, the code only re-registers the state listener and does not
				// try to connect.
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					LightApplication.getInstance().getService().connect(LightApplication.getDeviceSn());
				} else {
					heartRateListener.register();
				}
			} catch (Exception e) {
			}
		}
	}

}
