/*
 * Shows a one-line text dialog whose input is length-limited. On OK, a trimmed name that is not
 * empty is written to the member's params when they exist. The same name is passed to
 * FamilyFriendManager's setFriendName for the member's uid.
 */
package ralviza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.FamilyMemberActivity;

/**
 * Asks for the name to show for a family member who has no login name. The name is kept as the
 * member's remark name (params.nickName), at most nickname_max_length characters.
 */
public class MemberNameDialog {

    public static void show(final FamilyMemberActivity activity, final FamilyFriendManager.FamilyFriend member) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                activity.getResources().getInteger(R.integer.nickname_max_length))});
        new AlertDialog.Builder(activity)
                .setTitle(R.string.family_info_dialog_nickname)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // A name that is empty after trimming changes nothing, and the dialog
                        // still closes because the positive button dismisses it.
                        if (!TextUtils.isEmpty(name)) {
                            // A member without params still gets the name through the manager;
                            // only the local copy is skipped.
                            if (member.params != null) {
                                member.params.nickName = name;
                            }
                            FamilyFriendManager.getInstance().setFriendName(member.uid, name);
                        }
                    }
                })
                .show();
    }
}
