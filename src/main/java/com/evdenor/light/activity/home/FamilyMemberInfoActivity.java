/*
 * Shows one family member's profile and lets the user manage the link with them: send or cancel a
 * friend request, accept or deny an authorization, rename the member, pick which device's data is
 * shown, and remove either link from a drop-down menu. The member arrives as a serialized intent
 * extra. Server calls run inside MessageTasks or an AsyncTask that use FamilyUtil. MessageTasks
 * post their message to the weak handler, and onMessage reloads the member from the
 * FamilyFriendManager singleton and calls refreshViews, so cards, status line and menu button
 * follow the member's current flags.
 */
package com.evdenor.light.activity.home;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralviza.DataUploader.UploadResponse;
import ralviza.DataUtils;
import ralviza.ExitConfirmActivity;
import ralviza.FamilyUtil;
import ralviza.FamilyUtil.AppInfo;
import ralviza.FamilyUtil.FriendParams;
import ralviza.KeyboardUtils;
import ralviza.WeakMessageHandler;
import ralviza.MessageTask;
import ralviza.PickerPopup;
import ralviza.FamilyFriendManager;
import ralviza.FamilyFriendManager.FamilyFriend;
import ralviza.SendFamilyInfoTask;
import ralviza.ToastUtils;
import ralviza.TitleBar;

import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.FamilyCardItem;
import com.evdenor.light.utils.widget.FamilyCardItemWithButton;
import com.evdenor.light.utils.widget.NumberPicker;

import java.util.ArrayList;

public class FamilyMemberInfoActivity extends ExitConfirmActivity implements OnClickListener, WeakMessageHandler.MessageListener {
    /**
     * Message codes for the MessageTasks built below; onMessage switches on them to decide whether
     * to redraw, close the screen or show a toast.
     */
    private static final int MESSAGE_FRIEND_REQUEST_FINISHED = 1;
    private static final int MESSAGE_FRIEND_DELETE_FINISHED = 2;
    private static final int MESSAGE_SYNC_FAMILY_FINISHED = 3;
    /**
     * Keys passed to isVisible, filterFriends and setFriendGrant; in this file UPLOAD_FRIEND is
     * always checked together with isPrimary and UPLOAD_AUTH together with isAuthType.
     */
    private static final int UPLOAD_FRIEND = 1;
    private static final int UPLOAD_AUTH = 2;
    /**
     * Flag tested with isFlagSet to decide whether the check-data item shows its new marker.
     */
    private static final int FLAG_NEW = 1;
    /**
     * Member being shown; every view is drawn from it by refreshViews, and it is replaced with a
     * fresh copy from FamilyFriendManager after tasks and after a rename.
     */
    private FamilyFriend member;

    private TitleBar titleBar;
    private ImageView avatarView;
    private TextView nameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView statusView;
    private FamilyCardItemWithButton friendCard;
    private FamilyCardItemWithButton authCard;
    private FamilyCardItem checkDataItem;
    private FamilyCardItem checkPhoneItem;
    private View editLayout;
    private View friendRequestView;
    private PickerPopup devicePicker;
    /**
     * Receives the messages the tasks post and passes them to onMessage on this activity.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_FRIEND_REQUEST_FINISHED:
                // Reloaded by uid because the task synced the friend list, so the object held here
                // can be out of date.
                member = FamilyFriendManager.getInstance().getFriend(member.uid);
                refreshViews();
                break;

            case MESSAGE_FRIEND_DELETE_FINISHED:
                member = FamilyFriendManager.getInstance().getFriend(member.uid);
                // Null means the manager no longer has this uid after the removal, so the screen
                // closes instead of drawing a member that is gone.
                if (member == null) {
                    finish();
                } else {
                    refreshViews();
                }
                break;

            case MESSAGE_SYNC_FAMILY_FINISHED:
                ToastUtils.showToast(this, R.string.family_info_sync_data_succ);
                break;
        }
    }

    /**
     * Static, so it is shared by all instances and read from resources only while it is still zero
     * or less, that is on the first onCreate; the nickname counter divides by nothing and just
     * displays it.
     */
    private static int maxNicknameLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (maxNicknameLength <= 0)
            maxNicknameLength = getResources().getInteger(R.integer.nickname_max_length);
        // initViews reads member, so member must already hold the intent's value by the time
        // onCreate reaches this call.
        initViews();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_family_member_info;
    }

    @Override
    public int getStatusBarColor() {
        return getResources().getColor(R.color.main_ui_color_red);
    }

    @Override
    public boolean shouldAdjustContentMargin() {
        return false;
    }

    @Override
    public void onReady() {
        // The member comes as a Serializable under the key extra.data; getExtras() must not be
        // null here.
        member = (FamilyFriend) getIntent().getExtras().getSerializable("extra.data");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showMoreMenu() {
	// Builds a focusable popup with two entries, each shown only when the relation it removes is
	// active, and anchors it under the title bar's right button.
	View view = getLayoutInflater().inflate(R.layout.family_mode_dropdown_menu, null, false);
	final View unfollowLayout = view.findViewById(R.id.family_unfollow_layout);
        final View deleteAuthLayout = view.findViewById(R.id.family_delete_auth_layout);

        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
        	// Unfollow removes the friend relation; when the member has no params the tap returns
        	// before any dialog, and the popup stays open.
        	if (v == unfollowLayout) {
                    // Captured so the task acts on the member shown when the entry was tapped,
                    // even if member is replaced before the task runs.
                    final FamilyFriend filter = member;
                    if ((filter.params == null)) {
                        return;
                    }
                    String title = getString(R.string.family_info_dialog_title_unfollow);
                    MessageTask deleteTask = new MessageTask() {
                        @Override
                        public Message createMessage() {
                            return handler.obtainMessage(MESSAGE_FRIEND_DELETE_FINISHED);
                        }
                        
                        @Override
                        public void run() {
                            // The friend list is synced only after a successful delete; the
                            // DELETE_FINISHED message then makes onMessage either redraw or close
                            // the screen.
                            UploadResponse res = FamilyUtil.deleteFriend(filter.uid);
                            setCallback(res);
                            if (res.success) {
                        	FamilyUtil.syncFriendList();
                            }
                        }
                    };
                    FamilyUtil.createConfirmDialog(FamilyMemberInfoActivity.this, title, "", filter, deleteTask).show();
                } else if (v == deleteAuthLayout){
                    final FamilyFriend filter = member;
                    String title = getString(R.string.family_info_dialog_title_delete_auth);
                    MessageTask deleteTask = new MessageTask() {
                        @Override
                        public Message createMessage() {
                            return handler.obtainMessage(MESSAGE_FRIEND_DELETE_FINISHED);
                        }
                        
                        @Override
                        public void run() {
                            UploadResponse res = FamilyUtil.deleteAuth(filter.uid);
                            setCallback(res);
                            if (res.success) {
                        	FamilyUtil.syncFriendList();
                            }
                        }
                    };
                    FamilyUtil.createConfirmDialog(FamilyMemberInfoActivity.this, title, "", filter, deleteTask).show();
                }
        	// Reached after either branch that did not return, closing the popup while the confirm
        	// dialog stays up.
        	popup.dismiss();
            }
        };
        
        unfollowLayout.setOnClickListener(listener);
        deleteAuthLayout.setOnClickListener(listener);
        
    	// Delete auth shows only for an auth-type member whose authorization is visible, and
    	// unfollow only for a primary member whose friend relation is visible; these match the
    	// conditions refreshViews uses for the status line.
    	if (member.isAuthType() && member.isVisible(UPLOAD_AUTH)) {
    	    deleteAuthLayout.setVisibility(View.VISIBLE);
    	} else {
    	    deleteAuthLayout.setVisibility(View.GONE);
    	}
        
        if (member.isPrimary() && member.isVisible(UPLOAD_FRIEND)) {
            unfollowLayout.setVisibility(View.VISIBLE);
        } else {
            unfollowLayout.setVisibility(View.GONE);
        }
        
        popup.setAnimationStyle(R.style.AnimationListMenuDropDown);
        popup.setContentView(view);
	Drawable bg = getResources().getDrawable(R.drawable.family_info_dropdown);
	popup.setBackgroundDrawable(bg);
	// Both offsets are passed negated, so the popup sits 20dp left and 10dp above the button's
	// lower-left corner; at density 2 that is 40 px and 20 px.
	int verticalOffset = (int) DataUtils.dpToPx(this, 10.0f);
	int horizonOffset = (int) DataUtils.dpToPx(this, 20.0f);
	popup.showAsDropDown(titleBar.getRightButton(), -horizonOffset, -verticalOffset);
    }

    /**
     * Binds every view, routes their clicks to onClick and ends with refreshViews; card titles
     * embed the member's display name and are set again on each refresh.
     */
    private void initViews() {
        titleBar = new TitleBar(this);
        titleBar.setLeftClickListener(this);
        // The right button opens the more menu; whether it is shown is decided in refreshViews.
        titleBar.setRightButton(R.drawable.family_info_more, this);
        titleBar.showLeftButton();
        titleBar.setTitleRes(R.string.family_info_title);
        
        avatarView = (ImageView) findViewById(R.id.family_avatar);
        nameView = (TextView) findViewById(R.id.family_name);
        phoneView = (TextView) findViewById(R.id.family_phone_number);
        emailView = (TextView) findViewById(R.id.family_email);
        statusView = (TextView) findViewById(R.id.family_status);
        editLayout = findViewById(R.id.family_edit_layout);
        
        nameView.setOnClickListener(this);
        
        friendCard = (FamilyCardItemWithButton) findViewById(R.id.friend_button_card);
        friendCard.setOnCancelClickListener(this);
        friendCard.setOnOkClickListener(this);
        friendCard.setTitle(getString(R.string.family_info_friend_title, member.getDisplayName()));
        
        authCard = (FamilyCardItemWithButton) findViewById(R.id.auth_button_card);
        authCard.setTitle(getString(R.string.family_info_auth_title, member.getDisplayName()));
        authCard.setOnCancelClickListener(this);
        authCard.setOnOkClickListener(this);
        
        checkDataItem = (FamilyCardItem) findViewById(R.id.check_data);
        checkDataItem.setOnClickListener(this);
        
        checkPhoneItem = (FamilyCardItem) findViewById(R.id.check_phone_info);
        checkPhoneItem.setOnClickListener(this);
        
        friendRequestView = findViewById(R.id.friend_request);
        friendRequestView.setOnClickListener(this);

        refreshViews();
    }
    
    /**
     * Redraws the whole screen from member; it runs after create, after each task message and
     * after a rename, so all visibility rules live here.
     */
    private void refreshViews() {
        avatarView.setImageResource(member.getUserIconRes());
        String name = member.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else {
            // A blank display name falls back to the default profile name string.
            nameView.setText(getString(R.string.profile_default_name));
        }
        phoneView.setText(member.getPhone());
        emailView.setText(member.getEmail());
        
        friendCard.setTitle(getString(R.string.family_info_friend_title, member.getDisplayName()));
        authCard.setTitle(getString(R.string.family_info_auth_title, member.getDisplayName()));
        
        String mail = member.getEmail();
        // The phone and email rows are hidden when their value is empty.
        if(TextUtils.isEmpty(member.getPhone())) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
        }
        if(TextUtils.isEmpty(mail)) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
        }
        final FamilyFriend filter = member;
        // The friend card (request or cancel) shows only for a primary member whose friend
        // relation is not yet visible; once visible it gives way to the friend entrance, where the
        // check-data item shows a new marker while FLAG_NEW is set. Non-primary members get
        // neither.
        if (filter.isPrimary()) {
            if (filter.isVisible(UPLOAD_FRIEND)) {
                friendCard.setVisibility(View.GONE);
                if (filter.isFlagSet(FLAG_NEW)) {
                    checkDataItem.setNewVisibility(View.VISIBLE);
                } else {
                    checkDataItem.setNewVisibility(View.GONE);
                }
                findViewById(R.id.friend_entrance).setVisibility(View.VISIBLE);
            } else {
                friendCard.setVisibility(View.VISIBLE);
                checkDataItem.setNewVisibility(View.GONE);
                findViewById(R.id.friend_entrance).setVisibility(View.GONE);
            }
        } else {
            friendCard.setVisibility(View.GONE);
            checkDataItem.setNewVisibility(View.GONE);
            findViewById(R.id.friend_entrance).setVisibility(View.GONE);
        }

        // Hidden first, then shown only for an auth-type member whose authorization is not yet
        // visible, that is still waiting for accept or deny.
        authCard.setVisibility(View.GONE);
        if (filter.isAuthType()) {
            if (member.isVisible(UPLOAD_AUTH)) {
                authCard.setVisibility(View.GONE);
            } else {
                authCard.setVisibility(View.VISIBLE);
            }
        }
        
        // The request row shows while the friend relation is not visible, unless the member is
        // primary and its uid appears in filterFriends(UPLOAD_FRIEND, false). Example: a primary
        // member found in that list hides the row; a non-primary member always shows it here.
        if (!filter.isVisible(UPLOAD_FRIEND)) {
            boolean inFriends = false;
            ArrayList<FamilyFriend> filters = FamilyFriendManager.getInstance().filterFriends(UPLOAD_FRIEND, false);
            for (FamilyFriend config : filters) {
                if (config.uid.equals(filter.uid)) {
                    inFriends = true;
                    break;
                }
            }
            if (filter.isPrimary() && inFriends) {
                friendRequestView.setVisibility(View.GONE);
            } else {
                friendRequestView.setVisibility(View.VISIBLE);
            }

        } else {
            friendRequestView.setVisibility(View.GONE);
        }

        // The first matching case wins: both relations visible gives mutual; else an auth-type
        // member with visible auth gives auth approved; else a primary member with visible friend
        // gives friend approved; otherwise the line is hidden.
        statusView.setVisibility(View.VISIBLE);
        if (filter.isVisible(UPLOAD_AUTH) && filter.isVisible(UPLOAD_FRIEND)) {
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.family_status_mutual, 0, 0, 0);
            statusView.setText(R.string.family_info_mutual_approved);
        } else if (filter.isAuthType() && filter.isVisible(UPLOAD_AUTH)) {
            statusView.setText(R.string.family_info_auth_approved);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.family_status_auth, 0, 0, 0);
        } else if (filter.isPrimary() && filter.isVisible(UPLOAD_FRIEND)) {
            statusView.setText(R.string.family_info_friend_approved);
            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.family_status_friend, 0, 0, 0);
        } else {
            statusView.setVisibility(View.GONE);
        }

	// The more-menu button is shown when at least one relation is visible, since each menu entry
	// needs its relation visible.
	if (filter.isVisible(UPLOAD_AUTH) || filter.isVisible(UPLOAD_FRIEND)) {
	    titleBar.showRightButton();
	} else {
	    titleBar.hideRightButton();
	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // Title bar buttons are matched by id; the other targets are matched by comparing the view
        // with the bound widgets and the cards' button layouts.
        int id = v.getId();
        if (id == R.id.tv_left) {
            onBackPressed();
        } else if (id == R.id.tv_right) {
            showMoreMenu();
        } else if (v == nameView) {
            showEditor(member);
        } else if (v == checkDataItem) {
            // Member detail opens only once the friend relation is visible, and opening it clears
            // the new marker.
            if (member.isVisible(UPLOAD_FRIEND)) {
        	checkDataItem.setNewVisibility(View.GONE);
        	FamilyUtil.openMemberDetail(this, member.uid);
            }
        } else if (v == checkPhoneItem) {
            // Picker index i maps to appInfos.get(i), whose toString is the label shown.
            final ArrayList<AppInfo> appInfos = member.getSortedAppInfos();
            String[] items = new String[appInfos.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = appInfos.get(i).toString();
            }
            
            PickerPopup.OnPickListener listener = new PickerPopup.OnPickListener() {
                @Override
                public void onPicked(NumberPicker picker, int newVal) {
                    // Nothing is sent when the picked app id equals the current selected key.
                    final String selectedAppId = appInfos.get(newVal).appId;
                    // The old key and the last-modified value are captured so a failed sync can
                    // put both back.
                    final String oldAppIdKey = member.getSelectedAppKey();
                    final String oldAppId = member.getLastModifiedDate();
                    final FamilyFriend target = member;
                    if (!selectedAppId.equals(oldAppIdKey)) {
                        // The new choice is applied and saved in the manager before the upload,
                        // with the last-modified value cleared.
                        member.setSelectedAppId(selectedAppId);
                        member.setLastModifiedDate("");
                        FamilyFriendManager.getInstance().updateFriend(member);
                        MessageTask task = new MessageTask() {
                            @Override
                            public Message createMessage() {
                                return handler.obtainMessage(MESSAGE_SYNC_FAMILY_FINISHED);
                            }
                            
                            @Override
                            public void run() {
                                UploadResponse res = new UploadResponse();
                                // On failure the old key and value are restored, the provider
                                // restores this uid's family data and the manager is updated
                                // again.
                                res.success = FamilyUtil.syncMemberData(target, true);
                                setCallback(res);
                                if (!res.success) {
                                    target.setSelectedAppId(oldAppIdKey);
                                    target.setLastModifiedDate(oldAppId);
                                    LightProvider.restoreFamily(target.uid);
                                    FamilyFriendManager.getInstance().updateFriend(target);
                                }
                            }
                        };
                        // The sync MessageTask is handed to a SendFamilyInfoTask together with the
                        // member, and that task is started here.
                        SendFamilyInfoTask sendFamilyInfoTask = new SendFamilyInfoTask(member, FamilyMemberInfoActivity.this, task);
                        sendFamilyInfoTask.execute();
                    }
                    
                }
            };
            devicePicker = new PickerPopup(this, listener, getString(R.string.family_info_select_device_info));
            NumberPicker picker = devicePicker.getPicker();
            picker.setDisplayedValues(items);
            picker.setLines(2);
            picker.setMinValue(0);
            picker.setMaxValue(items.length - 1);
            // Starts at the currently selected device, and without wrapping the wheel stops at the
            // first and last entries.
            picker.setValue(member.indexOfSelectedAuth());
            picker.setWrapSelectorWheel(false);
            devicePicker.show();
        } else if (v == friendCard.getOkLayout()) {
            final FamilyFriend filter = member;
            
            // The confirm text lists the contact name, then a phone or email label chosen by
            // hasCellPhone followed by the local number, with <br> tags between lines.
            String message = getString(R.string.family_dialog_contact) + member.getDisplayName() + "<br>";
            message += getString(filter.hasCellPhone() ? R.string.family_list_phone_number : R.string.family_list_email) + getString(R.string.family_info_colon);
            message += filter.getLocalNumber() + "<br>";
            String title = getString(R.string.family_confirm_request);
            MessageTask task = new MessageTask() {
                @Override
                public Message createMessage() {
                    return handler.obtainMessage(MESSAGE_FRIEND_REQUEST_FINISHED);
                }
                
                @Override
                public void run() {
                    FriendParams fp = new FamilyUtil.FriendParams();
                    // The request targets the member's local number with default FriendParams; on
                    // success the list syncs and onMessage reloads the member.
                    UploadResponse res = FamilyUtil.requestFriend(filter.getLocalNumber(), fp);
                    setCallback(res);
                    if (res.success) {
                        FamilyUtil.syncFriendList();
                    }
                }
            };
            
            FamilyUtil.createConfirmDialog(this, title, message, filter, task).show();
        } else if (v == friendCard.getCancelLayout()) {
            // Cancelling needs params on the member; without them the tap does nothing.
            if ((member.params == null)) {
                return;
            }
            final FamilyFriend filter = member;
            String message = getString(R.string.family_dialog_contact) + member.getDisplayName() + "<br>";
            message += getString(filter.hasCellPhone() ? R.string.family_list_phone_number : R.string.family_list_email) + getString(R.string.family_info_colon);
            message += filter.getLocalNumber() + "<br>";
            String title = getString(R.string.family_confirm_delete_friend);
            MessageTask task = new MessageTask() {
                @Override
                public Message createMessage() {
                    return handler.obtainMessage(MESSAGE_FRIEND_DELETE_FINISHED);
                }
                
                @Override
                public void run() {
                    UploadResponse res = FamilyUtil.deleteFriend(filter.uid);
                    setCallback(res);
                    if (res.success) {
                        FamilyUtil.syncFriendList();
                    }
                }
            };
            FamilyUtil.createConfirmDialog(this, title, message, filter, task).show();
        } else if (v == authCard.getOkLayout()) {
            String title = getString(R.string.family_info_dialog_title_accept);
            final FamilyFriend filter = member;
            
            // The manager's authorization grant is changed as soon as accept is tapped, before the
            // dialog is shown or confirmed.
            FamilyFriendManager.getInstance().setFriendGrant(filter.uid, UPLOAD_AUTH, false);
            MessageTask task = new MessageTask() {
                @Override
                public Message createMessage() {
                    return handler.obtainMessage(MESSAGE_FRIEND_REQUEST_FINISHED);
                }
                
                @Override
                public void run() {
                    FriendParams fp = new FamilyUtil.FriendParams();
                    // Approval is sent for the member's uid with default FriendParams.
                    UploadResponse res = FamilyUtil.approveFriend(filter.uid, fp);
                    setCallback(res);
                    if (res.success) {
                        FamilyUtil.syncFriendList();
                    }
                }
            };
            FamilyUtil.createConfirmDialog(FamilyMemberInfoActivity.this, title, "", filter, task).show();
        } else if (v == authCard.getCancelLayout()) {
            final FamilyFriend filter = member;
            String title = getString(R.string.family_info_dialog_title_deny);
            MessageTask task = new MessageTask() {
                @Override
                public Message createMessage() {
                    return handler.obtainMessage(MESSAGE_FRIEND_DELETE_FINISHED);
                }
                
                @Override
                public void run() {
                    // Deny removes the authorization; like the other removals, onMessage closes
                    // the screen if the member is then gone from the manager.
                    UploadResponse res = FamilyUtil.deleteAuth(filter.uid);
                    setCallback(res);
                    if (res.success) {
                        FamilyUtil.syncFriendList();
                    }
                }
            };
            FamilyUtil.createConfirmDialog(FamilyMemberInfoActivity.this, title, "", filter, task).show();
        } else if (v == friendRequestView) {
            // The request row reuses the friend card's OK handling by simulating a click on it.
            friendCard.getOkLayout().performClick();
        }
    }
    
    /**
     * Hides the rename panel and the soft keyboard together.
     */
    private void hideEditor(View editLayout, EditText editText) {
        editLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(this, editText);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Back while the rename panel is open closes only the panel and consumes the event, so
        // onBackPressed is not reached.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && null != editLayout && editLayout.getVisibility() == View.VISIBLE) {
            hideEditor(editLayout, (EditText) editLayout.findViewById(R.id.family_edittext));
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
        
    /**
     * Opens the inline rename panel prefilled with a name and wires both the keyboard's done
     * action and the OK button to one background update.
     */
    private void showEditor(final FamilyFriend filter) {
        final View layout = editLayout;
        
        final EditText editText = (EditText) layout.findViewById(R.id.family_edittext);
        final TextView countView = (TextView) layout.findViewById(R.id.family_text_count);
        editText.setFocusable(true); // ensure we can edit it.
        
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
    
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
    
            @Override
            public void afterTextChanged(Editable s) {
                String name = null;
                // The counter never shows more than maxNicknameLength; with a limit of 20 and 25
                // typed characters it reads 20/20.
                if (s.length() > maxNicknameLength) {
                    name = s.toString().substring(0, maxNicknameLength);
                } else {
                    name = s.toString();
                }
                int len = name.length();
                countView.setText(len + "/" + maxNicknameLength);
            }
        });
        
        final OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rename needs params on the passed member and the uid must still be in the
                // manager; otherwise a failure toast is shown and nothing is sent.
                if (null == filter.params) {
                    ToastUtils.showToast(FamilyMemberInfoActivity.this, getString(R.string.family_sending_fail));
                } else {
                    final FamilyFriend current = FamilyFriendManager.getInstance().getFriend(filter.uid);
                    if (current == null) {
                        ToastUtils.showToast(FamilyMemberInfoActivity.this, getString(R.string.family_sending_fail));
                    } else {
                        final String text = editText.getText().toString();
                        AsyncTask<Void, Void, Boolean> editTask = new AsyncTask<Void, Void, Boolean>() {
                            private ProgressDialog progressDialog;
                            
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(FamilyMemberInfoActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage(getString(R.string.family_info_sending));
                                progressDialog.show();
                            }
                            
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // The nickname is written into the manager's copy and uploaded off
                                // the UI thread; the Boolean result is the update's return value.
                                current.params.nickName = text;
                                return FamilyUtil.updateFriend(current);
                            }
                            
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (!isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                                // The activity may be gone when the request returns, so views are
                                // touched only while it is alive. The progress dialog is dismissed
                                // before this check while the window still exists.
                                if (!isFinishing() && !isDestroyed()) {
                                    if (result) {
                                        hideEditor(layout, editText);
                                        // On success the name is stored in the manager, member is
                                        // reloaded and the screen redrawn before the success
                                        // toast.
                                        FamilyFriendManager.getInstance().setFriendName(filter.uid, text);
                                        member = FamilyFriendManager.getInstance().getFriend(filter.uid);
                                        refreshViews();
                                        ToastUtils.showToast(FamilyMemberInfoActivity.this, getString(R.string.family_sending_succ));
                                    } else {
                                        ToastUtils.showToast(FamilyMemberInfoActivity.this, getString(R.string.family_sending_fail));
                                    }
                                }
                            }
                        };
                        
                        editTask.execute();
                    }
                }
            }
        };
    
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard starts the same update as the OK button and hides the
                    // panel at once, without waiting for the result.
                    listener.onClick(editText);
                    hideEditor(layout, editText);
                    return true;
                }
                return false;
            }
        });
        
        layout.findViewById(R.id.family_edit_ok).setOnClickListener(listener);
        
        // When the display name is just the phone number, contacts are searched by local number
        // and country code; a found name that differs from the phone is announced in a toast and
        // used as the prefill, otherwise the phone is used. Any other display name is used as it
        // is.
        if (filter.getDisplayName() != null && filter.getDisplayName().equals(filter.getPhone())) {
            String localPhoneNumber = filter.getLocalNumber();
            String countryCode = filter.getCountryCodeOf();
            String contactName = FamilyUtil.findContactName(localPhoneNumber, countryCode);
            if (TextUtils.isEmpty(contactName)) {
        	editText.setText(filter.getPhone());
            } else if (!filter.getPhone().equals(contactName)) {
        	ToastUtils.showToast(this, getString(R.string.family_found_contact_name, filter.getPhone(), contactName));
                editText.setText(contactName);
            } else {
                editText.setText(filter.getPhone());
    	    }
        } else {
            editText.setText(filter.getDisplayName());
        }
        layout.setVisibility(View.VISIBLE);
        // The keyboard appears after a 100 ms delay, and the cursor goes to the end of the
        // prefilled text.
        KeyboardUtils.showKeyboardDelayed(this, editText, 100L);
        editText.setSelection(editText.getText().length());
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes an open device picker before normal back handling.
        if (devicePicker != null && devicePicker.isShowing()) {
            devicePicker.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
