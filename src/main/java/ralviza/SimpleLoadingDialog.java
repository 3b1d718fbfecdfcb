/*
 * A loading dialog with an indeterminate spinner and an optional message. setContent sets the
 * text, hides the message view when the text is null or empty, and shows it otherwise.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdenor.light.R;

public class SimpleLoadingDialog extends Dialog {

    private TextView contentView;
    private ProgressBar progressBar;

    public SimpleLoadingDialog(Context context) {
        super(context, R.style.MyTheme_CustomDialog);
        // The layout is set before initViews, whose lookups depend on it.
        setContentView(R.layout.custom_loading_dialog);
        initViews();
    }

    private void initViews() {
        contentView = (TextView) findViewById(R.id.loading_content);
        progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        progressBar.setIndeterminate(true);
    }

    public void setContent(String content) {
        contentView.setText(content);
        contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
    }
}
