/*
 * Runs one ProtocolRequest on an AsyncTask worker thread and reports the outcome to a
 * ResponseCallback on the UI thread. onPreExecute shows an optional progress dialog, and
 * doInBackground delegates to doRequest, which posts the body through HttpClient and turns the
 * reply or any caught exception into a BaseModel. onPostExecute and onCancelled both end in
 * handleResult, which tags the model with the request code and HTTP status, calls onSuccess or
 * onFailure, then calls onRequestCode. requestCode and httpState are written on the worker thread
 * in doRequest and read later in handleResult, so they hold values only if doRequest got that far.
 */
package ralviza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.net.BaseModel;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;
import com.google.gson.Gson;

/**
 * ProtocolRequest is the input, Integer the progress unit and BaseModel the result handed to
 * onPostExecute.
 */
public class BaseAsyncTask extends
		AsyncTask<ProtocolRequest, Integer, BaseModel> {

	protected Dialog progressDialog = null;
	/**
	 * Shared by every task and by the static parseResponse; getGson creates it on first use.
	 */
	protected static Gson gson;

	protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	// Private class members for communication with parent thread.
	private Context context = null;
	private String requestCode;
	private ProtocolRequest request;
	private ResponseCallback listener;
	private int httpState;

	/**
	 * Creates the shared Gson on first use under the class lock, checking null again inside the
	 * lock so concurrent first callers build one instance.
	 */
	private static Gson getGson() {
		if (gson == null) {
			synchronized (BaseAsyncTask.class) {
				if (gson == null) {
					gson = new Gson();
				}
				return gson;
			}
		}
		return gson;
	}

	/**
	 * Calling getGson here makes sure gson is set before a subclass reads the protected field
	 * directly.
	 */
	public BaseAsyncTask(ResponseCallback listener) {
		this.listener = listener;
		getGson();
	}

	/**
	 * c must be an Activity, since the cast below throws ClassCastException otherwise. No dialog
	 * is built when the Activity is already finishing, and showDialog then does nothing.
	 */
	public BaseAsyncTask(ResponseCallback lis, Context c, String progressMessage) {
		this(lis);
		this.context = c;
		if (((Activity) context).isFinishing()) {
			progressDialog = null;
		} else {
			progressDialog = DialogFactory.createProgressDialog(context,
					progressMessage);
		}
	}

	/**
	 * A cancelled task or a null result becomes a fresh BaseModel, so onFailure still receives a
	 * model carrying requestCode and httpState. Otherwise isSuccess chooses between onSuccess and
	 * onFailure. onRequestCode runs after either path whenever a listener is set.
	 */
	protected void handleResult(BaseModel result) {
		super.onPostExecute(result);
		dismissDialog();
		if (this.isCancelled() || result == null) {
			result = new BaseModel();
			result.setRequest_code(this.requestCode);
			result.setHttpstate(httpState);
			if (this.listener != null)
				this.listener.onFailure(result);

		} else {
			result.setRequest_code(this.requestCode);
			result.setHttpstate(httpState);
			// Notify the listeners.
			if (result.isSuccess()) {
				if (this.listener != null) {
					this.listener.onSuccess(result);
				}
			} else {
				if (this.listener != null) {
					this.listener.onFailure(result);
				}
			}
		}

		if (this.listener != null) {
			this.listener.onRequestCode(requestCode);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showDialog();
	}

	@Override
	protected BaseModel doInBackground(ProtocolRequest... params) {
		return doRequest(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(BaseModel result) {
		handleResult(result);

	}

	/**
	 * Starts from a model whose error and error_msg both hold the unknown-error text, then
	 * overwrites both with the same text for each failure kind. err_net covers an empty reply or
	 * UnknownHostException, err_timeout covers socket or connect timeouts, and err_data covers
	 * DataException. Any Exception thrown while sending or parsing is caught, so a model is
	 * returned in those cases too.
	 */
	protected BaseModel doRequest(ProtocolRequest... params) {
		BaseModel output = new BaseModel();
		output.setError(LightApplication
				.getInstance()
				.getApplicationContext()
				.getResources()
				.getString(R.string.err_unknow));
		output.setError_msg(LightApplication
				.getInstance()
				.getApplicationContext()
				.getResources()
				.getString(R.string.err_unknow));
		// Without network nothing is sent: RC becomes -9999 and requestCode stays unset, so
		// handleResult tags the model with a null request code.
		if (!DataUtils.isNetworkAvailable(false)) {
			output.setRC(-9999);
			Log.d("BaseAsyncTask", "doInBackground no network: " + output);
		} else {
			try {
				HttpClient httpClient = HttpClient.create();
				String response;

				// Only the first request is used. An empty params array throws inside the try and
				// ends in the unknown-error branch. The request URL doubles as the request code.
				request = params[0];
				requestCode = request.getUrl();
				response = httpClient.post(LightApplication.getInstance(),
						this.request.getBody(), this.request.getRequestId(),
						"utf-8");

				if (!TextUtils.isEmpty(response)) {
					// When isRetryable is true, parseResponse maps the whole reply into a typed
					// model. Otherwise only RC and the optional RN are read by hand, and a reply
					// without RC throws JSONException into the unknown-error branch.
					if (this.request.isRetryable()) {
						BaseModel baseresponse = parseResponse(
								this.request, response);
						baseresponse.setResponse(response);
						output = baseresponse;
					} else {
						output.setResponse(response);
						final JSONObject obj = new JSONObject(response);
						output.setRC(obj.getInt("RC"));
						if (obj.has("RN")) {
							String raw = obj.getString("RN");
							RequestLimit rl = new RequestLimit();
							rl.setInfo(raw);
							output.setRN(rl);
						}
					}
				}else{
					output.setError(LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_net));
					output.setError_msg(LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_net));
				}

				// Reached only when no exception was thrown, so on any caught exception httpState
				// keeps its default of 0.
				this.httpState = httpClient.getResponseCode();
			} catch (SocketTimeoutException|ConnectTimeoutException e) {
				
				output.setError(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_timeout));
				output.setError_msg(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_timeout));

			}catch(DataException ex){
				output.setError(LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_data));
				output.setError_msg(LightApplication.getInstance().getApplicationContext().getResources().getString(R.string.err_data));
			} catch (UnknownHostException e) {
				output.setError(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_net));
				output.setError_msg(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_net));
			} catch (Exception e) {
				// compatible with gson,
				// it will throw exception while parsing response
				output.setError(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_unknow));
				output.setError_msg(LightApplication
						.getInstance()
						.getApplicationContext()
						.getResources()
						.getString(R.string.err_unknow));
			}
		}
		return output;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissDialog();
		// handleResult(null) builds the failure model; its own dismissDialog call finds the field
		// already null, so the dialog is dismissed once.
		handleResult(null);
	}

	protected void showDialog() {
		try {
			// Cancelling the dialog cancels this task through AsyncTaskCancelHelper. A dialog on a
			// finishing Activity is not shown, and any exception from show is printed and
			// swallowed.
			if (progressDialog != null && context instanceof Activity
					&& !((Activity) context).isFinishing()) {
				this.progressDialog
						.setOnCancelListener(AsyncTaskCancelHelper
								.createCancelListener(BaseAsyncTask.this));
				this.progressDialog.show();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void dismissDialog() {
		try {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				// Clearing the field turns later dismissDialog calls into no-ops.
				this.progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses content twice: first as a plain BaseModel to read isSuccess, then, only on success,
	 * again with a parameterized type built from the request. A modelClass named ArrayList with
	 * responseClass R gives BaseModel<ArrayList<R>>, and any other modelClass M gives
	 * BaseModel<M>. With no modelClass but a responseClass R, the type is again
	 * BaseModel<ArrayList<R>>. A failed reply, or one with neither class set, returns the first
	 * untyped parse.
	 */
	public static BaseModel parseResponse(ProtocolRequest request,
			String content) {
		BaseModel rtn = getGson().fromJson(content, BaseModel.class);
		if (rtn.isSuccess()) {
			if (request.getModelClass() != null) {
				// Compared by exact class name, so a subclass of ArrayList takes the BaseModel<M>
				// branch.
				if (request.getModelClass().getName()
						.equals(ArrayList.class.getName())) {
					ParameterizedType BaseModelType = $Gson$Types.newParameterizedTypeWithOwner(
							null, BaseModel.class,
							new Type[] { $Gson$Types.newParameterizedTypeWithOwner(null, request.getModelClass(),
									new Type[] { request.getResponseClass() })});
					rtn = (BaseModel) getGson().fromJson(content, BaseModelType);
				} else {
					ParameterizedType BaseModelType = $Gson$Types.newParameterizedTypeWithOwner(
							null, BaseModel.class,
							new Type[] { request.getModelClass() });
					rtn = (BaseModel) getGson().fromJson(content, BaseModelType);
				}
			} else if (request.getResponseClass() != null) {
				ParameterizedType listType = $Gson$Types.newParameterizedTypeWithOwner(null,
						ArrayList.class,
						new Type[] { request.getResponseClass() });
				ParameterizedType BaseModelType = $Gson$Types.newParameterizedTypeWithOwner(
						null, BaseModel.class,
						new Type[] { listType });
				rtn = (BaseModel) getGson().fromJson(content, BaseModelType);
			}
		}
		return rtn;
	}

}
