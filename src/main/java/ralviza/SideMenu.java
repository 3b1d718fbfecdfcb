/*
 * Builds the drawer menu in code when attach runs: a vertical LinearLayout of four text entries is
 * appended to the drawer's panel. An entry's click closes the drawer on that same panel, then
 * starts the entry's target screen from the home activity. Each call to attach appends another
 * list, so a second call would show every entry twice.
 */
package ralviza;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.HomeActivity;
import com.evdenor.light.activity.set.AboutActivity;
import com.evdenor.light.activity.set.CheckUpdataActivity;
import com.evdenor.light.activity.set.SysSetActivity;
import com.evdenor.light.activity.set.UserInfoActivity;

/**
 * Drawer menu of the older home screen: user information, settings, updates and about, each
 * opening its screen and closing the drawer.
 */
public class SideMenu {

    private final HomeActivity activity;

    public SideMenu(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Fills the drawer's panel (the view with id home_drawer_layout2) with the entries.
     */
    public void attach(final DrawerLayout drawerLayout) {
        // If the panel is missing or is not a ViewGroup, attach returns without adding anything.
        final View panel = drawerLayout.findViewById(R.id.home_drawer_layout2);
        if (!(panel instanceof ViewGroup)) {
            return;
        }
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The entries appear top to bottom in the order they are added here.
        addEntry(list, drawerLayout, panel, R.string.set_user_info, UserInfoActivity.class);
        addEntry(list, drawerLayout, panel, R.string.title_setting, SysSetActivity.class);
        addEntry(list, drawerLayout, panel, R.string.title_checkupdate, CheckUpdataActivity.class);
        addEntry(list, drawerLayout, panel, R.string.title_about, AboutActivity.class);
        ((ViewGroup) panel).addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * drawerLayout, panel and target are final so the anonymous click listener can capture them.
     */
    private void addEntry(LinearLayout list, final DrawerLayout drawerLayout, final View panel,
                          int titleRes, final Class<?> target) {
        TextView entry = new TextView(activity);
        entry.setText(titleRes);
        entry.setTextColor(Color.BLACK);
        // With a single argument, setTextSize takes scaled pixels.
        entry.setTextSize(16);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        // setPadding takes raw pixels, not dp: 48 on the left and right, 36 on the top and bottom.
        entry.setPadding(48, 36, 48, 36);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is asked to close before the target screen is started.
                drawerLayout.closeDrawer(panel);
                activity.startActivity(new Intent(activity, target));
            }
        });
        list.addView(entry);
    }
}
