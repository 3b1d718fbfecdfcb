/*
 * A connection status dialog with two states. showConnecting sets the connecting title and text,
 * hides the retry button and starts the frame animation half a second later. showFailed hides the
 * animation and shows the retry button with a failure message. The delayed start task is kept in a
 * field so dismiss can cancel it and stop an animation that is already running.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;

public class ConnectionDialog extends Dialog {
    private TextView contentView;
    private TextView titleView;
    private ImageView animateView;
    private AnimationDrawable animation;
    /**
     * The application context is used for the string lookups in showConnecting.
     */
    private Context appContext;
    private Button retryButton;
    private Runnable startAnimationTask;

    public ConnectionDialog(Context context) {
        super(context, R.style.MyTheme_CustomDialog);
        appContext = context.getApplicationContext();
        setContentView(R.layout.conn_dlg);
        bindViews();
    }

    private void bindViews() {
        retryButton = (Button) findViewById(R.id.conn_retry);
        titleView = (TextView) findViewById(R.id.conn_title_msg);
        contentView = (TextView) findViewById(R.id.conn_content_msg);
        animateView = (ImageView) findViewById(R.id.conn_animate);
        // The image view in the layout must carry an AnimationDrawable as its drawable, or this
        // cast fails while the dialog is being built.
        animation = (AnimationDrawable) animateView.getDrawable();
    }

    @Override
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    public void setContent(CharSequence text) {
        contentView.setText(text);
    }

    public void showConnecting() {
        // The title string resource is parsed as HTML, so markup inside it is rendered as
        // formatted text.
        setTitle(Html.fromHtml(appContext.getString(R.string.ui_keep_eng)));
        setContent(appContext.getString(R.string.ui_serch_drive));
        retryButton.setVisibility(View.GONE);
        animateView.setVisibility(View.VISIBLE);
        // The task is stored before it is posted. If dismiss runs within the 500 ms, removing it
        // keeps the animation from ever starting.
        animateView.postDelayed(startAnimationTask = new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        }, 500L);
    }

    public void showFailed() {
        // Only the view is hidden here. The animation itself is stopped in dismiss.
        animateView.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.ui_system_info);
        contentView.setText(R.string.ui_connect_fail);
    }

    public void setRetryListener(View.OnClickListener onClickListener) {
        // A null listener is ignored, so a listener set earlier stays attached to the retry
        // button.
        if (null != onClickListener) {
            retryButton.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancelling the pending start after super.dismiss keeps a queued task from restarting the
        // animation once the dialog is gone.
        animateView.removeCallbacks(startAnimationTask);
        if (animation.isRunning()) {
            animation.stop();
        }
    }

    @Override
    public void show() {
        // Repeated calls while the dialog is visible do nothing, so callers can call show on each
        // state change without checking first.
        if (isShowing()) {
            return;
        }
        super.show();
    }
}
