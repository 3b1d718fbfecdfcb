/*
 * Builds its whole layout in code: a white vertical column holding a title row (icon and title), a
 * message text, a frame for a custom view and a row of buttons. Every optional part starts hidden,
 * and each setter both fills a part and makes it visible. The button row stays hidden until
 * showButtons, setButton or build is called, so setting a positive or negative button alone does
 * not show it. A custom view given to setView only appears after build, while setContentView
 * places its view at once.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog of the older screens: an icon and title row, a message (or a custom view) and up to
 * two buttons. A button click reports to its listener and closes the dialog.
 */
public class CodeDialog extends Dialog {

    private final LinearLayout titleRow;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentFrame;
    private final LinearLayout buttonRow;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View customView;

    public CodeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Derived once and used for the root's padding, half of it before the title and full above
        // and below the message.
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        titleRow.addView(iconView, new LinearLayout.LayoutParams(dp(32), dp(32)));
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad / 2, 0, 0, 0);
        titleRow.addView(titleView);
        root.addView(titleRow);

        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, pad, 0, pad);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);

        contentFrame = new FrameLayout(context);
        root.addView(contentFrame);

        // Buttons align to the end of the row, and the negative one is added first, so the
        // positive button sits last.
        buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.END);
        buttonRow.setVisibility(View.GONE);
        negativeButton = newButton(context);
        positiveButton = newButton(context);
        buttonRow.addView(negativeButton);
        buttonRow.addView(positiveButton);
        root.addView(buttonRow);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and the dialog closes whatever it does, so a
                // listener cannot keep the dialog open.
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
                dismiss();
            }
        });
        // Calls the superclass because this class's setContentView puts views into contentFrame,
        // which sits inside root.
        super.setContentView(root);
    }

    private TextView newButton(Context context) {
        TextView button = new TextView(context);
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setTextColor(Color.parseColor("#1E88E5"));
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Converts density-independent pixels to pixels and drops the fraction: at density 1.5, dp(16)
     * gives 24 and dp(32) gives 48; at 1.33, dp(16) gives 21.28, truncated to 21.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * A dialog with a title and a message and one button that closes it.
     */
    public static CodeDialog create(Context context, int titleRes, int messageRes) {
        CodeDialog dialog = new CodeDialog(context);
        dialog.setTitleRes(titleRes);
        dialog.setMessageRes(messageRes);
        // A null listener means the button only closes the dialog; setButton also reveals the
        // button row.
        dialog.setButton(android.R.string.ok, null);
        return dialog;
    }

    /**
     * Only stores the view; nothing changes on screen until build runs.
     */
    public void setView(View view) {
        customView = view;
    }

    /**
     * Puts the view given to setView into the dialog and shows the buttons set so far.
     */
    public void build() {
        // Without a view from setView, the frame keeps whatever setContentView put there.
        if (customView != null) {
            contentFrame.removeAllViews();
            contentFrame.addView(customView);
        }
        // Makes the row visible even when no button text was set; buttons never set stay hidden
        // inside it.
        showButtons();
    }

    @Override
    public void setContentView(View view) {
        // Replaces any earlier content of the frame, matching its width and wrapping its height,
        // instead of the dialog's whole window.
        contentFrame.removeAllViews();
        contentFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setIconAndTitle(int iconRes, int titleRes) {
        setIcon(iconRes);
        setTitleRes(titleRes);
    }

    private void setIcon(int iconRes) {
        // A resource id of 0 hides the icon.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the icon (0 for none) before the message text.
     */
    public void setIconMessage(int iconRes, int messageRes) {
        setIcon(iconRes);
        setMessageRes(messageRes);
    }

    /**
     * A later setTitle or setTitleRes makes the title visible again.
     */
    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    /**
     * The window's own title is turned off in the constructor, so the text goes to titleView
     * instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitleRes(int titleRes) {
        setTitle(getContext().getString(titleRes));
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessageRes(int messageRes) {
        setMessage(getContext().getString(messageRes));
    }

    public void setPositiveButton(int textRes, View.OnClickListener listener) {
        positiveButton.setText(textRes);
        positiveButton.setVisibility(View.VISIBLE);
        positiveListener = listener;
    }

    public void setNegativeButton(int textRes, View.OnClickListener listener) {
        negativeButton.setText(textRes);
        negativeButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
    }

    /**
     * The single button of a message dialog.
     */
    public void setButton(int textRes, View.OnClickListener listener) {
        setPositiveButton(textRes, listener);
        showButtons();
    }

    /**
     * Changes only the text; the button's visibility and listener stay as they were.
     */
    public void setButtonText(int textRes) {
        positiveButton.setText(textRes);
    }

    public TextView getButton() {
        return positiveButton;
    }

    public void showButtons() {
        buttonRow.setVisibility(View.VISIBLE);
    }

    /**
     * colorRes is a colour resource id, resolved through the context's resources, not a colour
     * value.
     */
    public void setPositiveColor(int colorRes) {
        positiveButton.setTextColor(getContext().getResources().getColor(colorRes));
    }

    public void setNegativeColor(int colorRes) {
        negativeButton.setTextColor(getContext().getResources().getColor(colorRes));
    }
}
