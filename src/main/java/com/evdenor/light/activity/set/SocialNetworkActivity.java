/*
 * Shows a two-entry list, one for QQ and one for WeChat, from which the user can bind or unbind
 * each account, open its sport or health page, and push step data. Slow work runs on plain threads
 * or SDK callbacks, and each result is posted through the handler as an integer code to onMessage.
 * onMessage always dismisses the progress dialog first, then either updates the list or starts the
 * next step of a chain. The WeChat chain goes from sendReq, to the code read in onResume, to an
 * access token, user info, a saved icon and an upload. The QQ chain goes from login or a valid
 * session to a user-info request. Bound state is not cached: every list bind asks each item's
 * isChecked, which can also queue a binding-data clear or register the QQ token receiver.
 */
package com.evdenor.light.activity.set;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ralviza.ConfirmDialog;
import ralviza.DialogFactory;
import ralviza.ExitConfirmActivity;
import ralviza.ImageUtils;
import ralviza.DataUtils;
import ralviza.NetworkUtils;
import ralviza.QqAuth;
import ralviza.QqAuth.QqUploadTask;
import ralviza.QqAuthListener;
import ralviza.SortableItem;
import ralviza.SortableItem.Item;
import ralviza.ToastUtils;
import ralviza.WeChatHelper;
import ralviza.WeChatHelper.WxAccessToken;
import ralviza.WeChatHelper.WxUserInfo;
import ralviza.WeakMessageHandler;
import ralviza.WeakMessageHandler.MessageListener;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.MainTitleBar;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also acts as the handler's MessageListener, so every background result comes back through
 * onMessage.
 */
public class SocialNetworkActivity extends ExitConfirmActivity implements MessageListener {

    private MainTitleBar titleBar;

    private ListView listView;

    private AppAdapter adapter;

    /**
     * Created in onCreate before any list item can start WeChat auth, sync or open the app.
     */
    private IWXAPI wxApi;

    /**
     * Non-null only while a dialog from showProgress is up; dismissProgress nulls it, and
     * onBackPressed uses that to tell whether work is in flight.
     */
    private ProgressDialog pd;

    /**
     * Set only when sendReq reports the auth request was sent; onResume consumes it once on return
     * from WeChat.
     */
    private boolean wxAuthPending;

    /**
     * Non-null while a QQ step upload runs; every outcome callback and the back-press cancel path
     * set it back to null.
     */
    private QqUploadTask syncTask;

    /**
     * All worker threads and SDK listeners post here rather than touching views, and results
     * arrive in onMessage.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    /**
     * Lazily created; registerQqReceiver and unregisterQqReceiver use the null check so it is
     * registered at most once at a time.
     */
    private BroadcastReceiver qqTokenReceiver = null;


    @Override
    public void onMessage(Message msg) {
        // Runs for every code, so even an empty message, such as 19 with no text or 14 after an
        // icon save, closes any progress dialog.
        dismissProgress();

        // A WeChat auth code arrived from onResume; it is exchanged for a token off the main
        // thread.
        if (msg.what == 10) {
            String wxCode = (String) msg.obj;
            fetchWxAccessToken(wxCode);
        } else if (msg.what == 11) {
            WxAccessToken token = (WxAccessToken) msg.obj;
            fetchWxUserInfo(token);
        } else if (msg.what == 12) {
            WeChatHelper.openBizProfile(wxApi);
        } else if (msg.what == 13) {
            // WeChat user info: updates the row, saves the head image in the background, then
            // uploads with opType 1, whose completion only posts an empty 19.
            WxUserInfo info = (WxUserInfo) msg.obj;
            updateAdapterItem(info, WXID);
            saveInBackground(info, WXID);
            uploadInBackground(true, 1);
            adapter.notifyDataSetChanged();
        } else if (msg.what == 14) {
            adapter.notifyDataSetChanged();
        } else if (msg.what == 15) {
            ToastUtils.showToast(this, getString(R.string.sn_sport_info_sync_done));
            adapter.notifyDataSetChanged();
        } else if (msg.what == 16) {
            WxUserInfo info = (WxUserInfo) msg.obj;
            updateAdapterItem(info, QQID);
            saveInBackground(info, QQID);
            adapter.notifyDataSetChanged();
        } else if (msg.what == 17) {
            // Sent after a QQ login succeeds or the session is already valid.
            fetchQqUserInfo(this, LightApplication.getTencent());
        } else if (msg.what == 18) {
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(this, getString(R.string.sn_sport_info_sync_done));
        } else if (msg.what == 19) {
            // A 19 with null obj is used purely to close the progress dialog.
            if (msg.obj != null) {
                ToastUtils.showToast(this, (String) msg.obj);
            }
        } else if (msg.what == 20) {
            // Shown when WeChat has no open id for the user; confirming tries to open the WeChat
            // app and, if that fails, posts a toast asking to update it.
            final ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.sn_pn_dialog_msg));
            dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!wxApi.openWXApp()) {
                        Message msg = Message.obtain();
                        msg.what = 19;
                        msg.obj = getString(R.string.sn_update_wx_msg);
                        handler.sendMessage(msg);
                    }

                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (msg.what == ACTION_CLEAR_BINDING_DATA) {
            if (msg.arg1 == WXID) {
                WeChatHelper.clearBindingData();
            } else if (msg.arg1 == QQID) {
                QqAuth.clearQqBinding();
            }

            if (msg.arg2 == 1) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_social_network;
    }

    /**
     * Exchanges the auth code for an access token on a worker thread; success chains to code 11,
     * failure to a 19 toast.
     */
    private void fetchWxAccessToken(String code) {
        final String wxCode = code;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WxAccessToken accToken = WeChatHelper.parseAccessToken(WeChatHelper.requestAccessToken(wxCode));
                if (accToken != null) {
                    //fetch user info
                    Message msg = Message.obtain();
                    msg.what = 11;
                    msg.obj = accToken;
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = getString(R.string.sn_wx_access_token_error);
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Requests the WeChat profile with the token on a worker thread; success chains to code 13,
     * failure to a 19 toast.
     */
    private void fetchWxUserInfo(WxAccessToken wxToken) {
        final WxAccessToken token = wxToken;


        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WxUserInfo userInfo = WeChatHelper.parseUserInfo(WeChatHelper.requestUserInfo(token));

                if (userInfo != null) {
                    Message msg = Message.obtain();
                    msg.what = 13;
                    msg.obj = userInfo;
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = getString(R.string.sn_wx_user_info_error);
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Does nothing unless the QQ session is valid; the profile arrives asynchronously as code 16,
     * and errors or cancels post nothing.
     */
    private void fetchQqUserInfo(final Context context, Tencent tencent) {
        Tencent qqTencent = tencent;

        if (qqTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError arg0) {

                }

                @Override
                public void onComplete(Object arg0) {
                    JSONObject json = (JSONObject) arg0;
                    WxUserInfo info = QqAuth.parseQqUserInfo(json);

                    Message msg = Message.obtain();
                    msg.what = 16;
                    msg.obj = info;

                    handler.sendMessage(msg);
                }

                @Override
                public void onCancel() {

                }
            };

            UserInfo info = new UserInfo(context.getApplicationContext(), qqTencent.getQQToken());
            info.getUserInfo(listener);
        }
    }

    /**
     * Writes the head-image URL into label and the nickname into subtitle of the row whose order
     * equals flag, and records the nickname through WeChatHelper keyed by the same flag. Nothing
     * happens if no row matches.
     */
    private void updateAdapterItem(WxUserInfo info, int flag) {
        WxUserInfo wxUserInfo = info;
        int bindFlag = flag;

        SortableItem wxSocialItem = adapter.findItem(bindFlag);

        if (wxSocialItem != null) {
            wxSocialItem.label = wxUserInfo.headImgUrl;
            wxSocialItem.subtitle = wxUserInfo.nickname;
            wxSocialItem.order = bindFlag;

            WeChatHelper.setNickname(bindFlag, wxUserInfo.nickname);
        }
    }

    /**
     * Queues an ACTION_CLEAR_BINDING_DATA message for the given account. Any pending message with
     * that code is removed first, whichever account it carried, so repeated calls made during one
     * list bind collapse into the latest one. For example, delay 800 with uploadSteps true clears
     * that account after 800 ms and then refreshes the list.
     */
    private void scheduleUpdate(int flag, long delay, boolean uploadSteps) {
        Message msg = Message.obtain();
        msg.what = ACTION_CLEAR_BINDING_DATA;
        msg.arg1 = flag;

        if (uploadSteps) {
            msg.arg2 = 1;
        } else {
            msg.arg2 = 0;
        }

        handler.removeMessages(ACTION_CLEAR_BINDING_DATA);

        if (delay == 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Saves the account icon from the head-image URL off the main thread, then posts 14 so the row
     * is rebound with the stored icon path.
     */
    private void saveInBackground(WxUserInfo info, int flag) {
        final WxUserInfo wxUserInfo = info;
        final int bindFlag = flag;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WeChatHelper.saveIcon(bindFlag, wxUserInfo.headImgUrl);
                handler.sendEmptyMessage(14);
            }
        });

        thread.start();
    }

    /**
     * Runs WeChatHelper.syncUserInfo on a worker thread and records the outcome in
     * "wx_succ_upload_fail" together with the opType, so onResume can retry a failed upload.
     * opType 1 follows a bind and only posts an empty 19. opType 0 follows an unbind and clears
     * the WeChat binding with a refresh.
     */
    private void uploadInBackground(boolean needToast, int opType) {
        final boolean bNeedToast = needToast;
        final int bOpType = opType;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (!WeChatHelper.syncUserInfo(bNeedToast, bOpType)) {
                    LightProvider.putScspBoolean("wx_succ_upload_fail", true);
                    LightProvider.putScspInt("wx_fail_optype", bOpType);
                } else {
                    LightProvider.putScspBoolean("wx_succ_upload_fail", false);
                    LightProvider.putScspInt("wx_fail_optype", bOpType);
                }
                if (bOpType == 1) {
                    handler.sendEmptyMessage(19);
                } else if (bOpType == 0) {
                    scheduleUpdate(WXID, 0, true);
                }
            }
        });

        thread.start();
    }

    /**
     * Replaces pd with a new dialog; onMessage dismisses it when the next result arrives.
     */
    private void showProgress(String mesg) {
        String showMesg = mesg;
        pd = DialogFactory.createProgressDialog(this, showMesg);
        pd.show();
    }

    private void dismissProgress() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API must exist before initViews, because list items use wxApi for auth and opening
        // the app.
        wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        initViews();
        // Must follow initViews, which assigns titleBar.
        setupTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from WeChat auth, the code stored under "wx_user_code" is read and blanked, so
        // a later resume cannot reuse it. An empty code is reported as a cancelled binding.
        if (wxAuthPending) {
            wxAuthPending = false;
            String code = LightProvider.getScspString("wx_user_code");
            LightProvider.putScspString("wx_user_code", "");
            if (!TextUtils.isEmpty(code)) {
                Message msg = Message.obtain();
                msg.obj = code;
                msg.what = 10;
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = 19;
                msg.obj = getString(R.string.sn_cancel_binding_msg);
                handler.sendMessage(msg);
            }
        }

        // Rebinding calls each item's isChecked again, which re-registers the QQ receiver dropped
        // in onStop.
        adapter.notifyDataSetChanged();

        // Retries a WeChat upload that failed earlier, using the op type recorded with the
        // failure.
        boolean failed = LightProvider.getScspBoolean("wx_succ_upload_fail");
        if (failed) {
            int opType = LightProvider.getScspInt("wx_fail_optype");
            uploadInBackground(true, opType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the QQ login activity
        if (requestCode == 11101) {
            // The QQ SDK turns the login result into handleResult or onError. Success stores the
            // login result and posts 17 to fetch the profile; errors post their message as a 19
            // toast.
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqAuthListener(this) {

                @Override
                protected void handleResult(JSONObject json, boolean upload) {
                    QqAuth.saveLoginResult(LightApplication.getTencent(), json);
                    Message msg = Message.obtain();
                    msg.what = 17;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(UiError error) {
                    Message msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = error.errorMessage;
                    handler.sendMessage(msg);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both account ids act as the SortableItem order key and as the arg1 flag of the clear-binding
     * message.
     */
    private static final int QQID = 21;

    private static final int WXID = 20;

    /**
     * Used only as msg.what, so sharing the value of QQID does not clash; it is distinct from
     * codes 10 to 20.
     */
    private static final int ACTION_CLEAR_BINDING_DATA = 21;

    public void initViews() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        listView = (ListView) findViewById(R.id.sn_listview);
        setupList();
    }

    /**
     * Builds the two rows keyed by QQID and WXID; their final order comes from SortableItem's
     * comparison.
     */
    private void setupList() {
        List<SortableItem> list = new ArrayList<SortableItem>();

        Item qqitem = createQqAppItem();
        SortableItem qqSportItem = new SortableItem(QQID, qqitem);
        Item wxitem = createWxAppItem();
        SortableItem wxSportItem = new SortableItem(WXID, wxitem);

        list.add(qqSportItem);
        list.add(wxSportItem);

        Collections.sort(list);

        adapter = new AppAdapter(this, list);
        listView.setAdapter(adapter);
    }

    public void setupTitleBar() {
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.sn_title_social_network), this);
    }

    /**
     * Starts WeChat auth for the user-info scope; the result comes back through onResume, not a
     * callback here.
     */
    private void startWxAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        wxAuthPending = wxApi.sendReq(req);
    }

    /**
     * Holds the account rows and delegates all per-account behaviour to each row's Item.
     */
    public static class AppAdapter extends BaseAdapter {

        private List<SortableItem> items;

        private Context context;

        private LayoutInflater inflater;

        public AppAdapter(Context context, List<SortableItem> appItems) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            items = appItems;
        }

        @Nullable
        public SortableItem findItem(int order) {
            int eqorder = order;
            SortableItem result = null;
            for (SortableItem item : items) {
                if (item.order == eqorder) {
                    result = item;
                    break;
                }
            }

            return result;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored in the tag of recycled views. The click listener is rebuilt
         * on every call so it captures the row now shown at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sn_app_view, parent, false);
                holder = new ViewHolder();
                holder.rootView = convertView;

                holder.icon = (ImageView) convertView.findViewById(R.id.sn_icon);
                holder.iconFrame = convertView.findViewById(R.id.sn_icon_frame);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.sn_nickname);
                holder.bindButton = (TextView) convertView.findViewById(R.id.sn_bind_btn);
                holder.controlPanel = convertView.findViewById(R.id.sn_control_pannel);
                holder.rankButton = (Button) convertView.findViewById(R.id.sn_rank_btn);
                holder.syncButton = (Button) convertView.findViewById(R.id.sn_sync_btn);
                holder.syncInfoText = (TextView) convertView.findViewById(R.id.sync_info_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final SortableItem item = items.get(position);
            bindView(holder, item);

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every button in a row needs the network; without it only a toast is shown.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        ToastUtils.showToast(context, R.string.err_no_network);
                        return;
                    }

                    int mId = v.getId();
                    Item mItem = item.item;

                    // The bind button toggles: a bound account is offered an unbind dialog, an
                    // unbound one starts binding.
                    if (mId == R.id.sn_bind_btn) {
                        if (mItem.isChecked()) {
                            mItem.onDetach();
                        } else {
                            mItem.refresh();
                        }
                    } else if (mId == R.id.sn_rank_btn) {
                        mItem.onAttach();
                    } else if (mId == R.id.sn_sync_btn) {
                        mItem.onRemove();
                    }
                }
            };

            holder.bindButton.setOnClickListener(clickListener);
            holder.rankButton.setOnClickListener(clickListener);
            holder.syncButton.setOnClickListener(clickListener);

            return convertView;
        }

        public static class ViewHolder {

            public View rootView;

            public ImageView icon;

            public View iconFrame;

            public TextView nicknameText;

            public TextView bindButton;

            public View controlPanel;

            public TextView syncInfoText;

            public Button rankButton;

            public Button syncButton;
        }

        /**
         * Resets the bind text and hides the panel, sync text and icon frame before re-showing
         * them only for a bound account, because a recycled view may still show the previous row's
         * state. Bound state is re-read from isChecked on every bind.
         */
        private void bindView(ViewHolder holder, SortableItem item) {
            SortableItem mItem = item;

            mItem.item.bindSocialItem(holder);
            holder.bindButton.setText(context.getString(R.string.sn_bind_btn_msg));
            holder.controlPanel.setVisibility(View.GONE);
            holder.syncInfoText.setVisibility(View.GONE);
            holder.iconFrame.setVisibility(View.GONE);
            mItem.item.bindButton(holder.rankButton);

            if (mItem.item.isChecked()) {
                holder.iconFrame.setVisibility(View.VISIBLE);
                holder.bindButton.setText(context.getString(R.string.sn_unbind_btn_msg));
                holder.controlPanel.setVisibility(View.VISIBLE);

                // The sort key doubles as the last-sync time in milliseconds; 0 means never synced
                // and hides the line.
                long lastSync = mItem.item.getSortKey();
                StringBuilder builder = new StringBuilder(context.getString(R.string.sn_sport_info_last_sync));
                if (lastSync == 0) {
                    holder.syncInfoText.setVisibility(View.GONE);
                } else {
                    holder.syncInfoText.setVisibility(View.VISIBLE);
                    builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lastSync)));
                    holder.syncInfoText.setText(builder.toString());
                }
            }
        }
    }

    /**
     * WeChat row: refresh binds, onDetach unbinds, onAttach opens WeChat sport, onRemove syncs
     * step data, and getSortKey gives the last upload time.
     */
    public Item createWxAppItem() {
        return new Item() {

            @Override
            public void refresh() {
                // Binding needs the WeChat app installed; otherwise only a toast is shown.
                if (!DataUtils.isPackageInstalled(SocialNetworkActivity.this, "com.tencent.mm")) {
                    ToastUtils.showToast(SocialNetworkActivity.this, R.string.sn_no_app);
                } else {
                    showProgress(getString(R.string.sn_wx_start_binding_msg));
                    startWxAuth();
                }
            }

            @Override
            public void onRemove() {
                if (!NetworkUtils.isNetworkAvailable(SocialNetworkActivity.this)) {
                    Message msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = getString(R.string.err_no_network);
                    handler.sendMessage(msg);
                    return;
                }

                showProgress(getString(R.string.sn_sport_info_in_sync));

                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Result codes: 0 posts 15 (done), -2 no data and -1 no user post toasts.
                        // Any other code is checked against the network first, so without a
                        // network it becomes a no-network toast, and only then is -3 a sync
                        // failure and -4 the open-WeChat prompt.
                        int res = WeChatHelper.syncSportInfo(SocialNetworkActivity.this);
                        if (res == 0) {
                            handler.sendEmptyMessage(15);
                        } else if (res == -2) {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.sn_sport_no_data);
                            handler.sendMessage(msg);
                        } else if (res == -1) {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.sn_sport_no_user);
                            handler.sendMessage(msg);
                        } else if (!NetworkUtils.isNetworkAvailable(SocialNetworkActivity.this)) {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.err_no_network);
                            handler.sendMessage(msg);
                        } else if (res == -3) {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.sn_sport_info_sync_fail);
                            handler.sendMessage(msg);
                        } else if (res == -4) {
                            handler.sendEmptyMessage(20);
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onDetach() {
                // The confirm-labelled text goes to setCancelButton, and the listener acts only
                // for the view with id dlg_cancel. Unbinding sets bind status 0, then uploads with
                // opType 0, which clears the data afterwards.
                final ConfirmDialog dialog = new ConfirmDialog(SocialNetworkActivity.this, getString(R.string.sn_unbind_dlg_msg));
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.dlg_cancel) {
                            WeChatHelper.setBindStatus(0);
                            showProgress(getString(R.string.sn_start_unbinding_msg));
                            uploadInBackground(true, 0);
                        }
                    }
                };
                dialog.setConfirmButton(getString(R.string.dialog_cancel), listener);
                dialog.setCancelButton(getString(R.string.dialog_confirm), listener);
                dialog.show();
            }

            @Override
            public void onAttach() {
                showProgress(getString(R.string.sn_goto_wxsport));

                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // With no stored user info nothing is posted. With no open id for the
                        // union id, the open-WeChat prompt (20) is shown if online; otherwise code
                        // 12 opens the profile.
                        WxUserInfo info = WeChatHelper.getUserInfo();
                        if (info != null) {
                            if (!WeChatHelper.hasOpenId(info.unionId)) {
                                if (NetworkUtils.isNetworkAvailable(SocialNetworkActivity.this)) {
                                    handler.sendEmptyMessage(20);
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 19;
                                    msg.obj = getString(R.string.err_no_network);
                                    handler.sendMessage(msg);
                                }
                            } else {
                                handler.sendEmptyMessage(12);
                            }
                        }
                    }
                });
                thread.start();
            }

            // Has a side effect: when unbound it queues an immediate, non-refreshing clear of the
            // WeChat data. It is called several times per row bind through bindView,
            // bindSocialItem and getNickname.
            @Override
            public boolean isChecked() {
                boolean bound = WeChatHelper.isBound();
                if (!bound) {
                    scheduleUpdate(WXID, 0, false);
                }
                return bound;
            }

            @Override
            public long getSortKey() {
                return LightProvider.getFcspLong("wx_sport_info_upload_time");
            }

            @Override
            public void bindSocialItem(AppAdapter.ViewHolder holder) {
                AppAdapter.ViewHolder vh = holder;
                vh.nicknameText.setText(getNickname());
                String path = getIconPath();
                // The stored icon is used only when bound and a path exists. If decoding fails,
                // the image already in the recycled view is left unchanged.
                if (isChecked() && !TextUtils.isEmpty(path)) {
                    Bitmap iconBitmap = ImageUtils.decodeSampledBitmap(new File(path));
                    if (iconBitmap != null) {
                        vh.icon.setImageBitmap(iconBitmap);
                    }
                } else {
                    vh.icon.setImageResource(R.drawable.sn_wx_icon);
                }
            }

            @Override
            public void bindButton(Button btn) {
                btn.setText(getString(R.string.sn_wx_sport));
            }

            // Falls back to the default label when unbound or when no nickname is stored.
            public String getNickname() {
                String nickname = LightProvider.getScspString("wx_nickname");
                if (!isChecked() || TextUtils.isEmpty(nickname)) {
                    return getString(R.string.sn_default_wx_nickname);
                } else {
                    return nickname;
                }
            }

            public String getIconPath() {
                return WeChatHelper.getIconPath(WXID);
            }
        };
    }

    /**
     * QQ row: refresh logs in or reuses a valid session, onDetach logs out, onAttach opens the QQ
     * health page, onRemove uploads step records, and getSortKey gives the last upload time.
     */
    public Item createQqAppItem() {
        return new Item() {

            @Override
            public void refresh() {
                if (!DataUtils.isPackageInstalled(SocialNetworkActivity.this, "com.tencent.mobileqq")) {
                    ToastUtils.showToast(SocialNetworkActivity.this, R.string.sn_no_app);
                } else {
                    final Tencent qqTencent = LightApplication.getTencent();
                    // A still-valid session skips the login screen: it is marked bound and the
                    // profile is fetched directly.
                    if (qqTencent.isSessionValid()) {
                        LightProvider.putScspBoolean("qq_bound", true);
                        handler.sendEmptyMessage(17);
                    } else {
                        qqTencent.login(SocialNetworkActivity.this, "all", new QqAuthListener(SocialNetworkActivity.this) {

                            @Override
                            protected void handleResult(JSONObject json, boolean upload) {
                                QqAuth.saveLoginResult(qqTencent, json);
                                handler.sendEmptyMessage(17);
                            }

                            @Override
                            public void onError(UiError error) {
                                Message msg = Message.obtain();
                                msg.what = 19;
                                msg.obj = error.errorMessage;
                                handler.sendMessage(msg);
                            }
                        });
                    }
                }
            }

            @Override
            public void onRemove() {
                // Uploads only when step records exist; an empty list does nothing and shows no
                // progress.
                ArrayList items = QqAuth.collectStepRecords(SocialNetworkActivity.this);
                if (!items.isEmpty()) {
                    syncTask = new QqUploadTask(SocialNetworkActivity.this, getString(R.string.sn_qq_uploading_steps), items) {

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            handler.sendEmptyMessage(18);
                            syncTask = null;
                        }

                        @Override
                        public void onError() {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.sn_sport_info_sync_fail);
                            handler.sendMessage(msg);
                            syncTask = null;
                        }

                        // Reports the invalid token, then clears the QQ binding after 800 ms with
                        // a list refresh.
                        @Override
                        public void onLoginRequired() {
                            Message msg = Message.obtain();
                            msg.what = 19;
                            msg.obj = getString(R.string.sn_token_invalid);
                            handler.sendMessage(msg);
                            scheduleUpdate(QQID, 800, true);
                            syncTask = null;
                        }
                    };

                    syncTask.execute();
                }
            }

            @Override
            public void onDetach() {
                // Same dialog layout as the WeChat unbind. On confirm, the token receiver is
                // dropped before logging out, then the QQ binding is cleared after 800 ms with a
                // refresh.
                final ConfirmDialog dialog = new ConfirmDialog(SocialNetworkActivity.this, getString(R.string.sn_unbind_dlg_msg));
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.dlg_cancel) {
                            showProgress(getString(R.string.sn_start_unbinding_msg));
                            unregisterQqReceiver();
                            QqAuth.logout(false);
                            scheduleUpdate(QQID, 800, true);
                        }
                    }
                };
                dialog.setConfirmButton(getString(R.string.dialog_cancel), listener);
                dialog.setCancelButton(getString(R.string.dialog_confirm), listener);
                dialog.show();
            }

            @Override
            public void onAttach() {
                QqAuth.openQqHealthPage(SocialNetworkActivity.this);
            }

            // When bound, it registers the token-change receiver, which the null guard keeps to
            // one registration. When unbound, it queues an immediate, non-refreshing clear of the
            // QQ data.
            @Override
            public boolean isChecked() {
                boolean authed = QqAuth.isBound();

                if (!authed) {
                    scheduleUpdate(QQID, 0, false);
                } else {
                    registerQqReceiver();
                }
                return authed;
            }

            @Override
            public long getSortKey() {
                return LightProvider.getFcspLong("last_upload_steps_to_qq");
            }

            @Override
            public void bindSocialItem(AppAdapter.ViewHolder holder) {
                AppAdapter.ViewHolder vh = holder;
                vh.nicknameText.setText(getNickname());
                String path = getIconPath();
                if (isChecked() && !TextUtils.isEmpty(path)) {
                    Bitmap iconBitmap = ImageUtils.decodeSampledBitmap(new File(path));
                    if (iconBitmap != null) {
                        vh.icon.setImageBitmap(iconBitmap);
                    }
                } else {
                    vh.icon.setImageResource(R.drawable.sn_qq_icon);
                }
            }

            @Override
            public void bindButton(Button btn) {
                btn.setText(getString(R.string.sn_qq_health));
            }

            public String getNickname() {
                String nickname = LightProvider.getScspString("qq_nickname");
                if (!isChecked() || TextUtils.isEmpty(nickname)) {
                    return getString(R.string.sn_default_qq_nickname);
                } else {
                    return nickname;
                }
            }

            public String getIconPath() {
                return WeChatHelper.getIconPath(QQID);
            }
        };
    }

    /**
     * Listens for the QQ token-changed broadcast while the QQ row shows as bound. If "qq_bound" is
     * then false, the QQ binding is cleared at once with a refresh and an error toast.
     */
    private void registerQqReceiver() {
        if (qqTokenReceiver == null) {
            qqTokenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean invalid = !LightProvider.getScspBoolean("qq_bound");

                    if (invalid) {
                        scheduleUpdate(QQID, 0, true);
                        Message msg = Message.obtain();
                        msg.what = 19;
                        msg.obj = getString(R.string.sn_task_qq_error);
                        handler.sendMessage(msg);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evdenor.light.action.BROADCAST_QQ_TOKEN_CHANGED");
            registerReceiver(qqTokenReceiver, filter);
        }
    }

    private void unregisterQqReceiver() {
        if (qqTokenReceiver != null) {
            unregisterReceiver(qqTokenReceiver);
            qqTokenReceiver = null;
        }
    }

    /**
     * Paired with the registration in isChecked; the next onResume rebinds the list, which
     * registers it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterQqReceiver();
    }

    @Override
    public void onBackPressed() {
        if (pd != null || syncTask != null) {
            Message msg = Message.obtain();
            msg.what = 19;
            msg.obj = getString(R.string.sn_task_cancel);
            handler.sendMessage(msg);

            if (syncTask != null) {
                syncTask.cancel(true);
                ProgressDialog pd = syncTask.getProgressDialog();
                if (pd != null) {
                    pd.dismiss();

                    msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = getString(R.string.sn_task_cancel);
                    handler.sendMessage(msg);
                    syncTask = null;
                }
            }
        } else {
            super.onBackPressed();
        }
    }
}
