/*
 * Runs a MessageTask in the background while a non-cancelable progress dialog is shown, then
 * reports the UploadResponse it returns. Before starting, it updates the friend's grant and
 * cancels their notification. doInBackground delegates to runRequest, which runs the action and
 * reads its callback result. onPostExecute delegates to handleResult, which dismisses the dialog
 * and then either sends the action's message or shows a toast.
 */
package ralviza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;

import com.evdenor.light.R;
import ralviza.DataUploader.UploadResponse;
import ralviza.FamilyFriendManager.FamilyFriend;

public class SendFamilyInfoTask extends AsyncTask<Void, Void, UploadResponse> {
	private final Activity activity;
	private final FamilyFriend request;
	private final MessageTask action;

	private ProgressDialog progressDialog;

	public SendFamilyInfoTask(FamilyFriend request, Activity activity, MessageTask action) {
		this.request = request;
		this.activity = activity;
		this.action = action;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (request != null) {
			// The grant change and notification cancel happen before the request runs, and nothing
			// here reverts them if it fails.
			FamilyFriendManager.getInstance().setFriendGrant(request.uid, 2, false);
			NotificationHelper.cancelNotification(activity, request, 2);
		}

		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.family_info_sending));
		progressDialog.show();
	}

	@Override
	protected UploadResponse doInBackground(Void... params) {
		return runRequest(params);
	}

	protected UploadResponse runRequest(Void... params) {
		action.run();
		// The response is read from the action after run() returns, so run must have stored it
		// there.
		return action.getCallback();
	}

	@Override
	protected void onPostExecute(UploadResponse result) {
		handleResult(result);
	}

	protected void handleResult(UploadResponse result) {
		super.onPostExecute(result);
		// Dismissed before the finishing check, so the dialog does not outlive the activity,
		// unless the activity is already destroyed and its window detached.
		if (!activity.isDestroyed()) {
			progressDialog.dismiss();
		}

		// Nothing more is shown once the activity is finishing or destroyed.
		if (activity.isFinishing() || activity.isDestroyed()) {
			return;
		}

		if (result.success) {
			Message msg = action.createMessage();
			// A null message from the action means nothing is sent on success.
			if (msg != null) msg.sendToTarget();
		} else {
			// -103 and -1 each map to their own error string; every other code uses the general
			// sending-failure string.
			switch (result.resultCode) {
				case -103:
					ToastUtils.showToast(activity, activity.getString(R.string.err_user_not_exist));
					break;
				case -1:
					ToastUtils.showToast(activity, activity.getString(R.string.err_net));
					break;
				default:
					ToastUtils.showToast(activity, activity.getString(R.string.family_sending_fail));
					break;
			}
		}
	}
}
