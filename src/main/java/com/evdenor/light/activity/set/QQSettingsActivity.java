/*
 * Shows a QQ account's nickname and avatar, lets the user upload step records, and displays when
 * the last upload happened. initViews binds the views, shows the cached nickname at once, starts a
 * QQProfileLoader on a new thread and fills in the last-sync text. handleMessage applies results
 * that arrive as messages: what 1 carries user-info JSON and what 2 an avatar bitmap. Clicks start
 * a user-info request, an upload task or an external page. The static accessors give helper
 * classes reach into the activity's private handler, avatar view and last-sync refresh.
 */
package com.evdenor.light.activity.set;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.BaseActivity2;
import ralviza.CallbackHandler;
import ralviza.CountQuint;
import ralviza.HandlerCallback;
import ralviza.NetworkUtils;
import ralviza.QqAuth;
import ralviza.QQProfileLoader;
import ralviza.QQSettingsTitleClickListener;
import ralviza.QQStepsUploadTask;
import ralviza.QQUserInfoListener;

import com.evdenor.light.LightApplication;
import com.evdenor.light.provider.LightProvider;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSettingsActivity
  extends BaseActivity2
  implements View.OnClickListener, HandlerCallback
{
  /**
   * Built with this activity as its HandlerCallback; helper classes obtain it through getHandler.
   */
  private CallbackHandler handler = new CallbackHandler(this);
  private ImageView avatarView;
  private TextView nicknameView;
  private UserInfo userInfo;
  private TextView syncView;
  private TextView lastSyncView;
  
  // Accessors used by the helper classes working on this activity
  public static CallbackHandler getHandler(QQSettingsActivity act) {
	return act.handler;
  }
  
  public static void refreshLastSyncText(QQSettingsActivity act) {
	act.updateLastSyncText();
  }
  
  public static ImageView getAvatarView(QQSettingsActivity act) {
	return act.avatarView;
  }

  public QQSettingsActivity(int layoutId)
  {
    super(layoutId);
  }

  // what == 1: user info JSON, what == 2: avatar bitmap
  @Override
  public void handleMessage(Message paramMessage)
  {
    // Only JSON that has a "nickname" key changes anything: the name is shown and saved under
    // "qq_nickname", which initViews reads on the next start. Messages with any other what value
    // are ignored.
    if (paramMessage.what == 1)
    {
      JSONObject localJSONObject = (JSONObject)paramMessage.obj;
      if (localJSONObject.has("nickname"))
      {
        try
        {
          String str = localJSONObject.getString("nickname");
          this.nicknameView.setText(str);
          LightProvider.putScspString("qq_nickname", str);
        }
        catch (JSONException localJSONException)
        {
          // A failed read leaves the previous nickname both shown and stored.
          localJSONException.printStackTrace();
        }
      }
    }
    else if (paramMessage.what == 2)
    {
      Bitmap localBitmap = (Bitmap)paramMessage.obj;
      this.avatarView.setImageBitmap(localBitmap);
    }
  }

  public QQSettingsActivity()
  {
    this(2130903082);
  }

  @Override
  public void initViews()
  {
    setHeaderTitle(2131165779);
    
    
    titleBar.init();
    
    titleBar.setLeftButton(2130837827, new QQSettingsTitleClickListener(this));
    
    // Views must be bound here before onClick or updateLastSyncText touch them, since both
    // dereference these fields.
    this.avatarView = ((ImageView)findViewById(2131624158));
    this.nicknameView = ((TextView)findViewById(2131624159));
    this.syncView = (TextView)findViewById(2131624088);
    this.syncView.setOnClickListener(this);
    this.avatarView.setOnClickListener(this);
    this.lastSyncView = (TextView) findViewById(2131624161);

    findViewById(2131624162).setOnClickListener(this);
    
    String str = LightProvider.getScspString("qq_nickname");
    // An empty or absent cached nickname keeps whatever text the layout provides.
    if (!TextUtils.isEmpty(str))
    {
      this.nicknameView.setText(str);
    }
    new Thread(new QQProfileLoader(this)).start();
    
	updateLastSyncText();
  }

  @Override
  public void initData()
  {
  }

  @Override
  @SuppressLint({"ResourceAsColor"})
  public void onClick(View paramView)
  {
    int i = paramView.getId();
    if (i == this.avatarView.getId())
    {
      // The third branch below compares against the raw id of the view wired in initViews rather
      // than a field.
      fetchQqUserInfo();
    }
    else if (i == this.syncView.getId())
    {
      // Offline, only a toast is shown and no records are collected.
      if (!NetworkUtils.isNetworkAvailable(this)) {
    	  showToast(2131165309);
      } else {
        ArrayList<CountQuint> uploadData = QqAuth.collectStepRecords(this);
        // An empty result means there is nothing to upload, and the click does nothing.
        if (!uploadData.isEmpty())
          new QQStepsUploadTask(this, this, getString(2131165810), uploadData).execute(new Void[]{});
      }
    }
    else if (i == 2131624162) {
    	QqAuth.openQqHealthPage(this);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
   
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public void finish()
  {
    super.finish();
  }

  private void fetchQqUserInfo()
  {
    Tencent localTencent = LightApplication.getTencent();
    // With no SDK instance or an invalid session, no request is made; the avatar stays enabled and
    // the method returns after notifying LightApplication.
    if ((localTencent == null) || (!localTencent.isSessionValid()))
    {
      LightApplication.getInstance();
      LightApplication.sendQqTokenChanged();
      return;
    }
    // Avatar clicks are disabled before the request is sent, so the listener is the only code left
    // to react to its outcome.
    this.avatarView.setEnabled(false);
    QQUserInfoListener listener = new QQUserInfoListener(this);
    this.userInfo = new UserInfo(this, localTencent.getQQToken());
    this.userInfo.getUserInfo(listener);
  }
  
  private void updateLastSyncText() {
	  // The stored value is read as epoch milliseconds; zero or a negative value means no upload
	  // is recorded and the fallback string resource is shown. For example, 60000 is formatted as
	  // one minute past the epoch in the device's default time zone.
	  long ts = LightProvider.getFcspLong("last_upload_steps_to_qq");
	  if (ts > 0) {
		  SimpleDateFormat sdf = new SimpleDateFormat(
				  "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		  Date date = new Date(ts);
		  this.lastSyncView.setText(sdf.format(date));
	  } else {
		  this.lastSyncView.setText(2131165808);
	  }
  }
}
