/*
 * A themed dialog with a title, an optional message, a confirm button and a cancel button that
 * starts hidden. The layout comes from getLayoutId, which subclasses can override. The constructor
 * inflates that layout, looks up the views, then applies the title and message. Both buttons route
 * through onClick, which runs the registered callback, if any, and then always dismisses.
 * setContentView(View) puts a custom view into the scroll holder instead of replacing the whole
 * layout.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdenor.light.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    /**
     * The constructor calls this before any subclass field is set, so an override must return a
     * constant layout id. That layout needs every id that initViews looks up.
     */
    protected int getLayoutId() {
        return R.layout.new_common_dlg;
    }

    private ScrollView contentHolder;

    public ConfirmDialog(Context context) {
        this(context, null, null);
    }

    public ConfirmDialog(Context context, String title) {
        this(context, title, null);
    }

    /**
     * An empty or null title leaves the layout's own title text in place, while an empty or null
     * message hides the message view.
     */
    public ConfirmDialog(Context context, String title, String content) {
        super(context, R.style.MyTheme_CustomDialog);
        setContentView(getLayoutId());
        initViews();
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }
        // The cancel button stays hidden until a setCancelButton call shows it.
        cancelButton.setVisibility(View.GONE);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.dlg_title);
        contentView = (TextView) findViewById(R.id.dlg_content);
        cancelButton = (TextView) findViewById(R.id.dlg_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.dlg_confirm);
        confirmButton.setOnClickListener(this);
        contentHolder = (ScrollView) findViewById(R.id.content_holder);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        titleView.setText(titleId);
    }

    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
    }

    /**
     * Replaces the scroll holder's children rather than the dialog's whole layout, so the title
     * and buttons stay; it only works after the constructor has run initViews.
     */
    @Override
    public void setContentView(View view) {
        ViewGroup contentHolder = this.contentHolder;
        contentHolder.removeAllViews();
        contentHolder.addView(view);
    }

    /**
     * A null listener keeps any callback set earlier, and the click still dismisses. The returned
     * view id lets callers tell the buttons apart in a shared listener.
     */
    public int setCancelButton(String name, View.OnClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(name);
        if (listener != null) {
            this.cancelListener = listener;
        }
        return cancelButton.getId();
    }

    public int setCancelButton(int nameId, View.OnClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(getContext().getString(nameId));
        if (listener != null) {
            this.cancelListener = listener;
        }
        return cancelButton.getId();
    }

    /**
     * Unlike setCancelButton, this leaves visibility alone, since the confirm button is never
     * hidden here.
     */
    public int setConfirmButton(String name, View.OnClickListener listener) {
        confirmButton.setText(name);
        if (listener != null) {
            this.confirmListener = listener;
        }
        return confirmButton.getId();
    }

    public int setConfirmButton(int nameId, View.OnClickListener listener) {
        confirmButton.setText(getContext().getString(nameId));
        if (listener != null) {
            this.confirmListener = listener;
        }
        return confirmButton.getId();
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss, so it still sees the dialog as showing.
        if (v == cancelButton) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            this.dismiss();
        } else if (v == confirmButton) {
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
            this.dismiss();
        }
    }
}
