/*
 * Reuses all of ConfirmDialog's behaviour with another layout by overriding getLayoutId, which the
 * parent constructor calls.
 */
package ralviza;

import android.content.Context;

import com.evdenor.light.R;

public class HulkCommonDialog extends ConfirmDialog {
    @Override
    protected int getLayoutId() {
        return R.layout.common_hulk_dlg;
    }

    public HulkCommonDialog(Context context) {
        super(context);
    }
}
