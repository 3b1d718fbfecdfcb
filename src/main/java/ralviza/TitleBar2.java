/*
 * Wraps title bar views that are already in the activity's layout, looking them up by id once in
 * the constructor. The activity must therefore have set its content view before creating this. The
 * setters then change icons, listeners and the title text directly.
 */
package ralviza;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class TitleBar2 {
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView rightIcon2;
    private TextView titleView;
    private RelativeLayout titleLayout;
    private ImageView logoView;
    private FragmentActivity activity;

    public TitleBar2(FragmentActivity activity) {
        this.activity = activity;
        bindViews();
        onInit();
    }

    private void bindViews() {
        // findViewById gives null for an id missing from the layout, and the setters below would
        // then throw.
        leftIcon = (ImageView) activity.findViewById(R.id.tv_left);
        rightIcon = (ImageView) activity.findViewById(R.id.tv_right);
        rightIcon2 = (ImageView) activity.findViewById(R.id.tv_right2);
        titleView = (TextView) activity.findViewById(R.id.tv_title);
        titleLayout = (RelativeLayout) activity.findViewById(R.id.rl_title);
        logoView = (ImageView) activity.findViewById(R.id.im_logo);

        DataUtils.setBoldFont(titleView);
    }

    /**
     * Empty; it runs at the end of the constructor, after the views are bound.
     */
    public void onInit() {

    }

    public void setLeftClickListener(View.OnClickListener listener) {
        leftIcon.setOnClickListener(listener);
    }

    public void setRightIcon(int drawableId, View.OnClickListener listener) {
        // Making the icon visible here means the caller does not need to change its visibility
        // separately.
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(drawableId);
        rightIcon.setOnClickListener(listener);
    }

    public void setTitle(int textId) {
        titleView.setText(textId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // requestLayout lets the bar remeasure for the new text length.
        titleView.requestLayout();
    }

    public void showLeftIcon() {
        leftIcon.setVisibility(RelativeLayout.VISIBLE);
    }

}
