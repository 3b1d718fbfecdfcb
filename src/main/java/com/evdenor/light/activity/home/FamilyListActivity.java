/*
 * Shows the user's family friends from FamilyFriendManager and lets them send a friend request by
 * phone number (with the country dial code from a spinner) or by email, and it also walks through
 * pending authorization requests. The list is rebuilt in one way from the manager: clear, refill,
 * sort, notify. That rebuild runs on resume, on the auth-list broadcast, on a bus event, after a
 * successful request and after a manual or background sync. Handler message codes drive the
 * background work. Code 2004 polls the family list every minute while the screen is visible. Codes
 * 2001, 2002 and 2003 chain the authorization dialogs one after another. The broadcast receiver
 * and the bus subscriber are registered in onStart and removed in onStop.
 */
package com.evdenor.light.activity.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ralviza.Country;
import ralviza.CountrySpinnerAdapter;
import ralviza.DataUtils;
import ralviza.BusHolder;
import ralviza.ExitConfirmActivity;
import ralviza.FamilyUtil;
import ralviza.FamilyUtil.ContactNumber;
import ralviza.FamilyUtil.FriendParams;
import ralviza.DataUploader.UploadResponse;
import ralviza.WeakMessageHandler;
import ralviza.MessageTask;
import ralviza.KeyboardUtils;
import ralviza.NetworkUtils;
import ralviza.Placeholder;
import ralviza.FamilyFriendManager;
import ralviza.FamilyFriendManager.FamilyFriend;
import ralviza.TitleBar;
import ralviza.ToastUtils;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.service.UploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for the title bar and form buttons, the country spinner's selection
 * listener, and the target of the handler's messages.
 */
public class FamilyListActivity extends ExitConfirmActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, WeakMessageHandler.MessageListener {
    private FamilyAdapter adapter;
    /**
     * The adapter is given this same list instance, so clearing and refilling it here and then
     * calling notifyDataSetChanged is how the list on screen is updated.
     */
    private ArrayList<FamilyFriend> friends;
    private View phoneNumberLayout;
    private TextView countryCodeText;
    private EditText phoneNumberInput;
    /**
     * Loaded on the first refresh and reused afterwards, so the resource is fetched only once.
     */
    private AnimationDrawable refreshAnimation;
    private TitleBar titleBar;
    private Spinner countrySpinner;
    private View emailLayout;
    private View switchToEmailButton;
    private View switchToPhoneButton;
    private EditText familyEmailInput;
    /**
     * Every message sent through this handler ends up in onMessage, where its what code picks the
     * action.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    /**
     * Subscribed to the event bus only between onStart and onStop.
     */
    private EventReceiver eventReceiver = new EventReceiver();
    // family friend auth list broadcast
    private BroadcastReceiver friendAuthReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            friends.clear();
            friends.addAll(FamilyFriendManager.getInstance().getAll());
            // Collections.sort uses FamilyFriend's natural ordering, so every rebuild shows the
            // friends in the same order.
            Collections.sort(friends);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creating the list here means it is never null when onCreate builds the adapter or when a
     * receiver fires.
     */
    public FamilyListActivity() {
        friends = new ArrayList<>();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_family_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = new TitleBar(this);
        titleBar.setTitleRes(R.string.family_list_title);
        titleBar.setLeftClickListener(this);
        // The refresh icon set here is the view that setLoading later swaps for the spinning
        // animation.
        titleBar.setRightButton(R.drawable.ic_family_refresh, this);
        titleBar.showLeftButton();

        adapter = new FamilyAdapter(friends);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        phoneNumberLayout = findViewById(R.id.phone_number_layout);
        // The phone form starts visible and the email form starts hidden (see below); the two
        // switch buttons toggle between them in onClick.
        phoneNumberLayout.setVisibility(View.VISIBLE);
        switchToEmailButton = findViewById(R.id.switch_to_email);
        switchToEmailButton.setOnClickListener(this);

        countryCodeText = (TextView) findViewById(R.id.country_code);
        phoneNumberInput = (EditText) findViewById(R.id.phone_number);
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action triggers the request button itself, so all validation
                // stays in onClick.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    findViewById(R.id.request_share).callOnClick();
                    KeyboardUtils.hideKeyboard(FamilyListActivity.this, phoneNumberInput);
                }
                return handled;
            }
        });
        findViewById(R.id.select_contact).setOnClickListener(this);
        findViewById(R.id.request_share).setOnClickListener(this);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        // Passing this as the listener routes country changes to onItemSelected, which rewrites
        // the number and the "+code" label.
        CountrySpinnerAdapter.setup(this, countrySpinner, true, this);

        emailLayout = findViewById(R.id.email_layout);
        switchToPhoneButton = findViewById(R.id.switch_to_phone_number);
        switchToPhoneButton.setOnClickListener(this);
        emailLayout.setVisibility(View.GONE);
        findViewById(R.id.request_share_with_email).setOnClickListener(this);
        familyEmailInput = (EditText) findViewById(R.id.family_email);
        familyEmailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    findViewById(R.id.request_share_with_email).callOnClick();
                    KeyboardUtils.hideKeyboard(FamilyListActivity.this, familyEmailInput);
                }
                return handled;
            }
        });
    }

    @Override
    public int getStatusBarColor() {
        return getResources().getColor(R.color.main_ui_color_red);
    }

    @Override
    public boolean shouldAdjustContentMargin() {
        return false;
    }

    private void setLoading(boolean loading) {
        ImageView refreshView = titleBar.getRightButton();
        // The view's clickable flag also marks whether loading is already on. A second call while
        // loading does nothing, and clicks on the icon are blocked until loading ends.
        if (loading) {
            boolean clickable = refreshView.isClickable();
            if (clickable) {
                refreshView.setClickable(false);
                if (refreshAnimation == null) {
                    refreshAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_refresh_anim);
                }
                refreshView.setImageDrawable(refreshAnimation);
                // The animation is stopped and then started again so its frames restart from the
                // beginning each time loading begins.
                refreshAnimation.stop();
                refreshAnimation.start();
            }
        } else {
            refreshView.setClickable(true);
            refreshView.setImageResource(R.drawable.ic_family_refresh);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, because requests or answers made on other screens may
        // have changed the manager's data.
        friends.clear();
        friends.addAll(FamilyFriendManager.getInstance().getAll());
        Collections.sort(friends);
        adapter.notifyDataSetChanged();
        // start the periodic family list request
        handler.sendEmptyMessage(2004);
        // check for pending authorization requests
        handler.sendEmptyMessage(2001);
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this, phoneNumberInput);
        KeyboardUtils.hideKeyboard(this, familyEmailInput);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.evdenor.light.action.BROADCAST_FAMILY_FRIEND_AUTH_LIST");
        getApplicationContext().registerReceiver(friendAuthReceiver, intentFilter);
        BusHolder.getBus().register(eventReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApplicationContext().unregisterReceiver(friendAuthReceiver);
        // Stops the polling loop while the screen is hidden; onResume starts it again.
        handler.removeMessages(2004);
        BusHolder.getBus().unregister(eventReceiver);
    }

    @Override
    public void onClick(View v) {
        // Title bar buttons and request buttons are matched by id, while the two form-switch
        // buttons are matched by the view object itself.
        final int vId = v.getId();
        if (vId == R.id.tv_left) {
            onBackPressed();
        } else if (vId == R.id.tv_right) {
            reloadFriends();
        } else if (v == switchToPhoneButton) {
            phoneNumberLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
        } else if (v == switchToEmailButton) {
            phoneNumberLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else if (vId == R.id.request_share) {
            // Only the phone path checks the network here, and ensureNetwork shows its own toast
            // when there is none.
            if (ensureNetwork(this)) {
                final String phone = phoneNumberInput.getText().toString();
                // The checks run in order: empty input, then non-digits. Only a number made of
                // digits alone goes on to be joined with the dial code.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showToast(this, R.string.family_no_phone_number);
                } else if (!TextUtils.isDigitsOnly(phone)) {
                    ToastUtils.showToast(this, R.string.family_not_digit);
                } else {
                    Country country = (Country) countrySpinner.getSelectedItem();
                    final String phoneCountryCode = country.dialCode;
                    final String fullPhoneNumber = FamilyUtil.buildPhoneNumber(phone, phoneCountryCode);

                    FamilyFriend friend = FamilyFriendManager.getInstance().findByName(fullPhoneNumber);
                    UserModel userModel = DataUtils.getCurrentUser();
                    // Rejects the user's own number by comparing the full number, with its dial
                    // code, against the current user's cell phone.
                    if (userModel != null && fullPhoneNumber.equals(userModel.getCellPhone())) {
                        ToastUtils.showToast(this, R.string.family_info_cannot_add_myself);
                    } else if (friend != null && friend.isVisible(1)) {
                        ToastUtils.showToast(this, getResources().getString(R.string.family_msg_already_friend, fullPhoneNumber));
                    } else {
                        final String title = getString(R.string.family_info_dialog_title_request);
                        // No contact name is passed, so the name shown in the dialog comes from
                        // the typed phone number.
                        String name = FamilyUtil.resolveDisplayName(null, phone);
                        StringBuilder sb = new StringBuilder();
                        // The dialog message has two lines joined by an HTML line break: the
                        // nickname line and the number line.
                        sb.append(getString(R.string.family_info_dialog_nickname)).append(name).append("<br>");
                        sb.append(getString(R.string.family_list_phone_number)).append(getString(R.string.family_info_colon)).append(fullPhoneNumber);
                        String message = sb.toString();
                        final MessageTask task = new MessageTask() {
                            @Override
                            public Message createMessage() {
                                // The task reports back through handler message 1. In onMessage,
                                // that code shows the success toast and rebuilds the list.
                                return handler.obtainMessage(1);
                            }

                            @Override
                            public void run() {
                                // Rebuilt from the captured digits and dial code, so it gives the
                                // same value as fullPhoneNumber in the outer method.
                                String phoneNumber = FamilyUtil.buildPhoneNumber(phone, phoneCountryCode);
                                FriendParams params = new FriendParams();
                                UploadResponse response = FamilyUtil.requestFriend(phoneNumber, params);
                                // The response is handed to the task before the sync, and the
                                // friend list syncs again only when the request succeeded.
                                setCallback(response);

                                if (response.success) {
                                    FamilyUtil.syncFriendList();
                                }
                            }
                        };
                        // The request runs only if the user confirms the dialog; if they don't,
                        // nothing is sent.
                        FamilyUtil.createConfirmDialog(this, title, message, null, task).show();
                    }
                }
            }
        } else if (vId == R.id.select_contact) {
            startContactPicker(this);
        } else if (vId == R.id.request_share_with_email) {
            final CharSequence email = this.familyEmailInput.getText();
            if (DataUtils.isValidEmail(email)) {
                UserModel userModel = DataUtils.getCurrentUser();
                if (userModel != null && !TextUtils.isEmpty(userModel.getEmail()) && userModel.getEmail().equalsIgnoreCase(email.toString())) {
                    ToastUtils.showToast(this, R.string.family_info_cannot_add_myself);
                    // Returns early so no dialog is built for the user's own address.
                    return;
                }
                // Email friends are looked up by identifier, while phone friends are looked up by
                // name.
                FamilyFriend friend = FamilyFriendManager.getInstance().findByIdentifier(email.toString());
                if (friend != null && friend.isVisible(1)) {
                    ToastUtils.showToast(this, getResources().getString(R.string.family_msg_already_friend, email));
                } else {
                    final String title = getString(R.string.family_info_dialog_title_request);
                    StringBuilder sb = new StringBuilder();
                    // An email target has no contact name, so a fixed string stands in as the
                    // nickname line.
                    sb.append(getString(R.string.family_info_dialog_nickname)).append(getString(R.string.family_not_contact)).append("<br>");
                    sb.append(getString(R.string.family_list_email)).append(getString(R.string.family_info_colon)).append(email);
                    String message = sb.toString();

                    final MessageTask task = new MessageTask() {
                        @Override
                        public Message createMessage() {
                            return handler.obtainMessage(1);
                        }

                        @Override
                        public void run() {
                            FriendParams params = new FriendParams();
                            UploadResponse response = FamilyUtil.requestFriend(email.toString(), params);
                            setCallback(response);

                            if (response.success) {
                                FamilyUtil.syncFriendList();
                            }
                        }
                    };
                    FamilyUtil.createConfirmDialog(this, title, message, null, task).show();
                }
            } else {
                ToastUtils.showToast(this, R.string.err_email_invalid);
            }
        }
    }

    private void reloadFriends() {
        // Syncs off the main thread. onPreExecute and onPostExecute run on the main thread, so the
        // loading icon and the list are touched only there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                FamilyUtil.syncFriendList();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                finishSync(unused);
            }

            protected void finishSync(Void unused) {
                // Skips the UI update when the activity is finishing or destroyed, because its
                // views and adapter are no longer on screen.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setLoading(false);
                friends.clear();
                friends.addAll(FamilyFriendManager.getInstance().getAll());
                Collections.sort(friends);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one startContactPicker uses. A cancelled pick or a different
        // request is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Country country = (Country) countrySpinner.getSelectedItem();
            // The picked contact's number is read along with the current dial code; a null result
            // means no usable number, and the form stays as it was.
            ContactNumber contactNumber = FamilyUtil.contactFromUri(data.getData(), country.dialCode);
            if (contactNumber != null) {
                phoneNumberInput.setText(contactNumber.number);
                // Fills the field and then goes through the same request path as a tap, so the
                // picked number gets the same checks and confirmation dialog.
                onClick(findViewById(R.id.request_share));
            }
        }
    }

    /**
     * The picker's result goes to the activity passed in, so that activity's onActivityResult must
     * handle request code 1.
     */
    public static void startContactPicker(Activity packageContext) {
        Intent pick = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pick.setType("vnd.android.cursor.dir/phone_v2");

        // Checking that some app can handle the pick intent first avoids a crash when none can,
        // and shows a toast in that case.
        if (DataUtils.isIntentResolvable(packageContext, pick)) {
            packageContext.startActivityForResult(pick, 1);
        } else {
            ToastUtils.showToast(packageContext, R.string.err_cannot_pick_contact);
        }
    }

    @Override
    public void onMessage(Message message) {
        if (message.what == 2001) {
            // Each branch removes queued copies of its own code before acting, so a burst of the
            // same message leads to one action.
            handler.removeMessages(2001);
            checkPendingRequest();
        } else if (message.what == 2002) {
            handler.removeMessages(2002);
            // 2002 is one of the two follow-up messages given to showAuthRequest. It checks for
            // the next pending request and also resyncs the list.
            checkPendingRequest();
            reloadFriends();
        } else if (message.what == 2003) {
            handler.removeMessages(2003);
            Iterator<FamilyFriend> iterator = FamilyFriendManager.getInstance().filterFriends(1, true).iterator();
            FamilyFriend friend;
            // Finds the first friend from filterFriends(1, true) whose selectAppId is empty or
            // null. For example, with A having an app id and B having none, B gets the dialog. If
            // every friend has one, the method returns and no dialog is shown.
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                friend = iterator.next();
            } while (!TextUtils.isEmpty(friend.selectAppId));
            // The dialog carries a new 2003 message, so answering it runs this search again.
            FamilyUtil.showAuthRequestDialog(this, handler.obtainMessage(2003), friend);
        } else if (1 == message.what) {
            ToastUtils.showToast(this, R.string.family_info_request_succ);
            friends.clear();
            friends.addAll(FamilyFriendManager.getInstance().getAll());
            Collections.sort(friends);
            adapter.notifyDataSetChanged();
        } else if (2004 == message.what) {
            handler.removeMessages(2004);
            UploadService.requestFamilyList();
            // Asks UploadService for the family list, then schedules the next poll 60,000 ms
            // later; onStop removes the pending poll.
            handler.sendEmptyMessageDelayed(2004, 60 * 1000);
        }
    }

    private void checkPendingRequest() {
        // Only the first pending member is shown at a time; the 2001 and 2002 messages passed to
        // the dialog bring this method back for the rest.
        ArrayList<FamilyFriend> members = FamilyUtil.getAuthorizedMembers();
        if (members.size() > 0) {
            FamilyFriend friend = members.get(0);
            FamilyUtil.showAuthRequest(this, handler.obtainMessage(2002), handler.obtainMessage(2001), friend);
        } else {
            // With no pending requests left, the chain moves on to the 2003 step.
            handler.sendEmptyMessage(2003);
        }
    }

    /**
     * Returns whether a network is available, and shows a no-network toast when it is not.
     */
    public static boolean ensureNetwork(Context context) {
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
        if (!hasNetwork) {
            ToastUtils.showToast(context, R.string.err_no_network);
        }
        return hasNetwork;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String rawNumber = phoneNumberInput.getText().toString();
        // The position is used to index the loaded country list, so that list must be in the same
        // order as the spinner's items.
        Country country = (Country) DataUtils.loadCountryCodes(this).get(position);
        String code = country.dialCode;
        // Rewrites the number already typed so it fits the newly chosen dial code before showing
        // it again.
        String normalizedNumber = FamilyUtil.normalizePhoneNumber(rawNumber, code);
        phoneNumberInput.setText(normalizedNumber);
        countryCodeText.setText("+" + code);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    class FamilyAdapter extends RecyclerView.Adapter<FamilyViewHolder> {

        /**
         * Holds the activity's own friends list, not a copy, so the activity's clear and addAll
         * calls show up after notifyDataSetChanged.
         */
        private ArrayList<FamilyFriend> items;

        public FamilyAdapter(ArrayList<FamilyFriend> items) {
            this.items = items;
        }

        @Override
        public FamilyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.family_mode_list_item, parent, false);
            FamilyViewHolder holder = new FamilyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final FamilyViewHolder holder, int position) {
            final FamilyFriend friend = items.get(position);
            holder.bind(friend);

            // The listener is set on every bind and captures that position's friend, so a recycled
            // row always opens the friend it shows now.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FamilyListActivity.this.openWithPayload(FamilyMemberInfoActivity.class, friend);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class FamilyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView statusIcon;
        public ImageView avatarImage;
        public View redDotView;
        public View rootView;

        public FamilyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.family_name);
            statusIcon = (ImageView) itemView.findViewById(R.id.family_status);
            avatarImage = (ImageView) itemView.findViewById(R.id.family_avatar);
            redDotView = itemView.findViewById(R.id.red_dot_indicator);
        }

        public void bind(FamilyFriend friend) {
            avatarImage.setImageResource(friend.getUserIconRes());
            nameText.setText(friend.getDisplayName());
            statusIcon.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the
            // new-friend dot shows.
            redDotView.setVisibility(friend.isNewFriend() ? View.VISIBLE : View.INVISIBLE);

            // The checks are in priority order. A friend visible in both directions gets the
            // mutual icon, even when the auth-type or primary checks also match. A friend that
            // matches none of the checks has its icon hidden.
            if (friend.isVisible(2) && friend.isVisible(1)) {
                statusIcon.setImageResource(R.drawable.family_status_mutual);
            } else if (friend.isAuthType() && friend.isVisible(2)) {
                statusIcon.setImageResource(R.drawable.family_status_auth);
            } else if (friend.isPrimary() && friend.isVisible(1)) {
                statusIcon.setImageResource(R.drawable.family_status_friend);
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Any Placeholder event posted on the bus while the activity is started triggers a background
     * resync of the list.
     */
    class EventReceiver {
        private EventReceiver() {
        }

        @Subscribe
        public void onEvent(Placeholder placeholder) {
            reloadFriends();
        }
    }
}
