package ralviza;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.FamilyMemberActivity;

/**
 * The member card that drops under FamilyMemberActivity's title bar: avatar, name, phone and the
 * selected device profile. The title bar's panel button opens and closes it; a tap on the avatar
 * goes to the activity, which dials the member.
 */
public class MemberPanel implements View.OnClickListener {
    private final View panel;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView phoneView;
    private final TextView infoView;

    public MemberPanel(FamilyMemberActivity activity, ActionBarHelper actionBar, FamilyFriendManager.FamilyFriend member) {
        panel = activity.findViewById(R.id.member_panel);
        avatarView = (ImageView) activity.findViewById(R.id.member_info_image);
        nameView = (TextView) activity.findViewById(R.id.member_info_name);
        phoneView = (TextView) activity.findViewById(R.id.member_info_phone);
        infoView = (TextView) activity.findViewById(R.id.member_info_detail);
        avatarView.setOnClickListener(activity);
        panel.setOnClickListener(this);
        actionBar.setRightButton(R.drawable.btn_panel, this);
        setMember(member);
    }

    public void setMember(FamilyFriendManager.FamilyFriend member) {
        avatarView.setImageResource(member.getUserIconRes());
        nameView.setText(member.getDisplayName());
        phoneView.setText(member.getPhone());
        FamilyUtil.AppInfo info = member.getSelectedAppInfo();
        infoView.setText(info == null ? "" : info.toString());
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    /**
     * The panel button toggles the card; a tap on the card's backdrop closes it.
     */
    @Override
    public void onClick(View v) {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }
}
