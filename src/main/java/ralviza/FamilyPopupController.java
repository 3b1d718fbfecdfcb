/*
 * Drives a drop-down family picker under the activity's title bar. A tap on the family header
 * slides the popup content down, fills up to four item slots from the friend manager's filtered
 * list and rotates the arrow; a tap on the dim area or on an item slides it back up. The title
 * text, a message line and a new-badge reflect the selected family, which bindFamily stores and
 * onFamilyChanged replaces. Both slide animations and the click handler share the animating flag,
 * so taps are ignored mid-animation. Popup visibility (GONE or not) decides whether a header tap
 * may open it.
 */
package ralviza;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralviza.FamilyFriendManager.FamilyFriend;
import ralviza.FamilyUtil.AppInfo;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.FamilyListActivity;
import com.evdenor.light.activity.home.NewHomeActivity;

import java.util.ArrayList;
import java.util.Collections;

public class FamilyPopupController implements View.OnClickListener {
    private final View popupLayout;
    private final View popupContent;
    private final BaseActivity activity;
    private final TitleBar2 titleBar;
    private View arrowView;
    /**
     * True from the start to the end of a slide animation. The click handling checks it so that a
     * second show, hide or item action cannot begin while the content is moving.
     */
    private boolean animating = false;

    /**
     * Family currently shown in the title. Null means the user's own home; showPopup uses this
     * value to leave that entry out of the list.
     */
    private FamilyFriend selectedFamily;

    /**
     * The activity's layout must contain the popup, content, header and arrow views. Only the
     * header gets this listener here; item listeners are attached each time the popup opens.
     */
    public FamilyPopupController(BaseActivity activity, TitleBar2 titlebar, FamilyFriend family) {
        this.activity = activity;
        this.titleBar = titlebar;
        this.popupLayout = activity.findViewById(R.id.family_popup_layout);
        this.popupContent = popupLayout.findViewById(R.id.family_popup_content);
        activity.findViewById(R.id.family_layout).setOnClickListener(this);
        arrowView = activity.findViewById(R.id.family_arrow_down);
        refreshNewBadge();
        bindFamily(family);
    }

    private void showNewBadge(View v, boolean showNew) {
        View view = v.findViewById(R.id.family_new);
        view.setVisibility(showNew ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The header badge shows whenever the friend manager reports any grant, whichever family is
     * selected.
     */
    private void refreshNewBadge() {
        boolean showNew = FamilyFriendManager.getInstance().hasAnyGrant();
        showNewBadge(activity.findViewById(R.id.family_layout), showNew);
    }

    /**
     * Four fixed slots: families beyond the fourth are not shown in the popup.
     */
    private static final int[] familyItemIds = {
        R.id.family_item1, R.id.family_item2, R.id.family_item3, R.id.family_item4
    };

    /**
     * With null, the title falls back to the home title string and the message line is left as it
     * was. Otherwise flag 1 on the stored friend record is cleared and written back, so that
     * family's item badge, which reads the same flag, stops showing.
     */
    private void bindFamily(FamilyFriend family) {
        selectedFamily = family;
        if (family == null) {
            titleBar.setTitle(R.string.ui_home_title);
        } else {
            String nickName = family.getDisplayName(activity);
            titleBar.setTitle(nickName);

            FamilyFriend f = FamilyFriendManager.getInstance().getFriend(family.uid);
            if (f != null && f.isFlagSet(1)) {
                f.setGrant(1, false);
                FamilyFriendManager.getInstance().updateFriend(f);
            }

            // The message view is optional in the layout. When present, it shows the selected
            // app's relative update time, or it is set to GONE when there is no app info or
            // updateTime is not positive.
            TextView tvMessage = (TextView) activity.findViewById(R.id.tv_message);
            if (tvMessage != null) {
                boolean visible = true;
                AppInfo info = family.getSelectedAppInfo();
                if (info != null && info.updateTime > 0) {
                    String time = DataUtils.formatRelativeDate(activity, info.updateTime);
                    tvMessage.setText(activity.getResources().getString(R.string.family_update_time, time));
                } else {
                    visible = false;
                }
                tvMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showPopup() {
        final View popup =  popupLayout;
        // Tapping the popup's own background closes it, but only once the opening animation has
        // finished.
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animating && popupLayout.getVisibility() == View.VISIBLE) {
                    hidePopup();
                }
            }
        });
        final View content = popupContent;

        refreshNewBadge();

        // Takes the list from filterFriends(1, true) in the type's natural sort order. When a
        // family is selected, it is removed and SELF is put first, e.g. sorted [A, B, C] with B
        // selected becomes [SELF, A, C].
        ArrayList<FamilyFriend> families = FamilyFriendManager.getInstance().filterFriends(1, true);
        Collections.sort(families);
        if (selectedFamily != null) {
            for (int i = 0; i < families.size(); i++) {
                if (families.get(i).uid.equals(selectedFamily.uid)) {
                    families.remove(i);
                    break;
                }
            }
            families.add(0, FamilyFriend.SELF);
        }

        // Every slot gets the listener. Slots past the list size are hidden, so with 2 families
        // slots 3 and 4 are GONE; slots used again are made VISIBLE by bindItemView.
        for (int i = 0; i < familyItemIds.length; i++) {
            View item = content.findViewById(familyItemIds[i]);
            item.setOnClickListener(this);
            if (families.size() > i) {
                bindItem(item, families.get(i));
            } else {
                item.setVisibility(View.GONE);
            }
        }
        content.findViewById(R.id.family_list_entrance).setOnClickListener(this);

        // INVISIBLE keeps the content measured while hidden. Because it is not GONE, it also
        // blocks a second header tap during the delay; onAnimationStart makes it VISIBLE.
        popup.setVisibility(View.INVISIBLE);
        // wait for the content to be laid out so its height is known
        int delay = 50;
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts the content one full height above its resting place and slides it to 0
                // over 200 ms. The shadow fade-in and a 0 to 180 degree arrow turn run at the same
                // time.
                Animator animator = ObjectAnimator.ofFloat(content, "translationY", -content.getHeight(), 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                        popup.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                animator.setDuration(200);
                Animator arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotation", 0, 180);
                arrowAnimator.setDuration(200);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animator, createBackFadeAnimator(true), arrowAnimator);
                set.start();
            }
        }, delay);
    }

    /**
     * Loads the fade-in or fade-out animator resource and retargets it at the shadow view. The
     * ArgbEvaluator makes the values interpolate as colors rather than as plain ints.
     */
    private Animator createBackFadeAnimator(boolean fadeIn) {
        View back = activity.findViewById(R.id.popup_shadow);

        ObjectAnimator colorAnim = (ObjectAnimator)
                AnimatorInflater.loadAnimator(activity, fadeIn ? R.animator.back_fade_in : R.animator.back_fade_out);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setTarget(back);
        return colorAnim;
    }

    /**
     * Does nothing when already GONE. Otherwise it reverses the show animation, sliding the
     * content up by its height and turning the arrow from 180 to 360 degrees, the same visual
     * angle as 0. The popup becomes GONE only when the slide ends, which re-enables the header
     * tap.
     */
    public void hidePopup() {
        final View popup =  popupLayout;
        if (popup.getVisibility() == View.GONE) {
            return;
        }
        final View content = this.popupContent;
        Animator animator = ObjectAnimator.ofFloat(content, "translationY", 0, -content.getHeight());
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                popup.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        Animator arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotation", 180, 360);
        arrowAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator, createBackFadeAnimator(false), arrowAnimator);
        set.start();
    }

    private void bindItem(View view, FamilyFriend family) {
        bindItemView(view, family, false);
    }

    /**
     * The tag carries the family so that onClick can read it back. A null family makes the slot an
     * entrance item whose badge follows showNewBadge; otherwise the badge follows the family's
     * flag 1.
     */
    private void bindItemView(View view, FamilyFriend family, boolean showNewBadge) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
        view.setTag(family);

        ImageView avatar = (ImageView) view.findViewById(R.id.family_avatar);
        TextView tv = (TextView) view.findViewById(R.id.family_name);
        if (family == null) {
            tv.setText(R.string.family_list_entrance);
            showNewBadge(view, showNewBadge);
        } else {
            tv.setText(family.getDisplayName(activity));
            avatar.setImageResource(family.getUserIconRes());
            showNewBadge(view, family.isFlagSet(1));
        }
    }

    public boolean isPopupShowing() {
        return popupLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.family_layout:
            if (!animating && popupLayout.getVisibility() == View.GONE) {
                showPopup();
            }
            break;
        case R.id.family_item1:
        case R.id.family_item2:
        case R.id.family_item3:
        case R.id.family_item4:
            // Item taps during a slide are dropped. SELF or an entry with an empty uid returns to
            // the home activity, clearing activities above it; any other family opens its member
            // detail. Either way, the popup then closes.
            if (animating) {
                break;
            }
            FamilyFriend family = (FamilyFriend) v.getTag();
            if (family == FamilyFriend.SELF || TextUtils.isEmpty(family.uid)) {
                Intent intent1 = new Intent(activity, NewHomeActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent1);
                activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out_full);
            } else {
                FamilyUtil.openMemberDetail(activity, family.uid);
            }
            hidePopup();
            break;
        case R.id.family_list_entrance:
            Intent intent = new Intent();
            intent.setClass(activity, FamilyListActivity.class);
            activity.openIntent(intent);
            hidePopup();
            break;
        }
    }

    /**
     * Refreshes the header badge, then rebinds the title, message and flag for the new family. The
     * popup's item list is rebuilt only on its next open.
     */
    public void onFamilyChanged(FamilyFriend family) {
        refreshNewBadge();
        bindFamily(family);
    }

}
