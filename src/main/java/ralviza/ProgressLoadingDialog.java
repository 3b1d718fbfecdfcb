/*
 * A loading dialog with a message, a hint, a percent text and a progress bar, where the shown
 * progress only moves forward. Every updateProgress overload funnels into the three-argument form.
 * A null or empty text keeps the one already shown.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdenor.light.R;

public class ProgressLoadingDialog extends Dialog {
    private TextView contentView;
    private TextView hintView;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * The highest positive progress reported so far, starting at 0.
     */
    private int progress;
    private Context context;

    public ProgressLoadingDialog(Context context) {
        super(context, R.style.MyTheme_CustomDialog);
        setContentView(R.layout.loading_dialog);
        // initViews must run before resetProgress, which reads the context field that initViews
        // sets.
        initViews();
        resetProgress();
    }

    private void resetProgress() {
        progress = 0;
        progressText.setText(context.getString(R.string.dlg_progress_format, 0));
        setHint(context.getString(R.string.check_upgrade_hint));
    }

    private void initViews() {
        context = getContext();
        contentView = (TextView) findViewById(R.id.loading_content);
        hintView = (TextView) findViewById(R.id.loading_hint);
        progressText = (TextView) findViewById(R.id.loading_progress);
        progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
    }

    public void setHint(String hint) {
        hintView.setText(hint);
    }

    public void updateProgress(String content, String hint, int progress) {
        if (!TextUtils.isEmpty(content) && !content.equals(contentView.getText().toString())) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(hint) && !hint.equals(hintView.getText().toString())) {
            hintView.setText(hint);
        }
        // Worked case with 40 stored: 55 is shown and stored; 30, 40 or 0 change nothing; a later
        // -1 redraws the stored 55.
        if (progress > 0 && progress > this.progress) {
            this.progress = progress;
            progressText.setText(context.getString(R.string.dlg_progress_format, progress));
            progressBar.setProgress(progress);
        } else if (progress < 0) {
            progressText.setText(context.getString(R.string.dlg_progress_format, this.progress));
            progressBar.setProgress(this.progress);
        }
    }

    public void updateProgress(int contentId, int progress) {
        updateProgress(context.getString(contentId), null, progress);
    }

    public void updateProgress(String content, int progress) {
        updateProgress(content, null, progress);
    }

    public void updateProgress(int progress) {
        updateProgress(null, null, progress);
    }
}
