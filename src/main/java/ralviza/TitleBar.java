/*
 * Wires up title bar views that already exist in an activity, found by id: the title text, the
 * left and right image buttons and the title layout. After binding, it marks the title layout's
 * parent as fitting system windows, bolds the title, and makes the left button finish the
 * activity. The setters then change icons, text, visibility and listeners.
 */
package ralviza;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class TitleBar {

    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton2;
    private ImageView rightButton;
    private ImageView logoView;
    private RelativeLayout titleLayout;
    private Activity activity;

    /**
     * The activity's layout must contain the title
     * bar ids. onInit runs before the default back handler is bound, so a left listener set in
     * onInit is replaced.
     */
    public TitleBar(Activity activity) {
        this.activity = activity;
        bindViews();
        onInit();
        bindLeftClick();
    }

    private void bindViews() {
        leftButton = (ImageView) activity.findViewById(R.id.tv_left);
        rightButton = (ImageView) activity.findViewById(R.id.tv_right);
        rightButton2 = (ImageView) activity.findViewById(R.id.tv_right2);
        titleText = (TextView) activity.findViewById(R.id.tv_title);
        titleLayout = (RelativeLayout) activity.findViewById(R.id.rl_title);
        logoView = (ImageView) activity.findViewById(R.id.im_logo);
        // Requires titleLayout to have a parent, so the activity's content view must be set before
        // construction.
        View view = (View) titleLayout.getParent();
        view.setFitsSystemWindows(true);
        DataUtils.setBoldFont(titleText);
    }

    /**
     * Empty hook for subclasses, called after the views are bound.
     */
    public void onInit() {

    }

    /**
     * Replaces the default finish-on-click handler.
     */
    public void setLeftClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setRightButton(int id, View.OnClickListener listener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(id);
        rightButton.setOnClickListener(listener);
    }

    private void bindLeftClick() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }


    public void setTitleRes(int resId) {
        titleText.setText(resId);
    }


    public void setLeftIcon(int resId) {
        leftButton.setImageResource(resId);
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * Getting the button also makes it visible.
     */
    public ImageView getRightButton() {
        rightButton.setVisibility(View.VISIBLE);
        return rightButton;
    }

    public void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    public void hideRightButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        rightButton.setVisibility(View.INVISIBLE);
    }
}
