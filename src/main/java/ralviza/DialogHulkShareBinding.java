/*
 * Binds a share count, a share data holder, a title text and a presenter for the dialog_hulk_share
 * layout onto a title, a count text, a summary text and two click listeners. Setters store a
 * value, set one bit in mDirtyFlags and request a rebind. executeBindings takes and clears those
 * bits and updates only the views whose masks match. The summary is an observable field inside the
 * share data, so the binding registers on it in slot 0, and a change to its value also marks the
 * summary text dirty. Bit 0x20 means a full refresh and belongs to every mask.
 */
package ralviza;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class DialogHulkShareBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // title_bg and share_select_pannel have ids but no expressions; they fill slots 5 and 6
        // and keep their tags.
        sViewsWithIds.put(R.id.title_bg, 5);
        sViewsWithIds.put(R.id.share_select_pannel, 6);
    }
    // views
    @Nullable
    private final LinearLayout root;
    @NonNull
    private final TextView titleView;
    @NonNull
    private final ImageView shareIcon;
    @NonNull
    private final TextView shareCountText;
    @NonNull
    private final TextView shareDefaultText;
    @NonNull
    public final LinearLayout selectPanel;
    @NonNull
    public final View titleBackground;
    // variables
    private int shareCount;
    @Nullable
    private ShareDialog.ShareSummaryHolder shareData;
    @Nullable
    private String shareText;
    @Nullable
    private ShareDialog.ShareInputHandler presenter;
    private CancelClickListener cancelListener;
    private ShareClickListener shareListener;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public DialogHulkShareBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The last argument reserves one observed-field slot, which executeBindings uses for the
        // share data's summary.
        super(bindingComponent, root, 1);
        // Seven slots: 0 to 4 are the bound, tagged views, and 5 and 6 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.shareIcon = (ImageView) bindings[2];
        this.shareIcon.setTag(null);
        this.shareCountText = (TextView) bindings[3];
        this.shareCountText.setTag(null);
        this.shareDefaultText = (TextView) bindings[4];
        this.shareDefaultText.setTag(null);
        this.selectPanel = (LinearLayout) bindings[6];
        this.titleBackground = (View) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with the full-refresh bit 0x20, which every mask in
                // executeBindings includes.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Bits set by the setters are 0x2 count, 0x4 share data, 0x8 title text and 0x10 presenter;
     * bit 0x1 comes from the observed summary field.
     */
    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public int getShareCount() {
        return shareCount;
    }
    public void setShareData(@Nullable ShareDialog.ShareSummaryHolder shareData) {
        this.shareData = shareData;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    @Nullable
    public ShareDialog.ShareSummaryHolder getShareData() {
        return shareData;
    }
    public void setShareText(@Nullable String shareText) {
        this.shareText = shareText;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    @Nullable
    public String getShareText() {
        return shareText;
    }
    public void setPresenter(@Nullable ShareDialog.ShareInputHandler presenter) {
        this.presenter = presenter;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the summary field registered in executeBindings; any other slot reports no
        // change.
        switch (localFieldId) {
            case 0 :
                return onChangeShareDataSummary((ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeShareDataSummary(ObservableField<String> ShareDataSummary, int fieldId) {
        // Only fieldId 0 sets the summary bit 0x1 and reports a change; other ids are ignored.
        switch (fieldId) {
            case 0 :
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared together under the lock, so changes made during the pass
        // are kept for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String stringLibHulkShareDropEnergy1dEnergy = null;
        int shareCount = this.shareCount;
        boolean shareDataSummaryIsEmpty = false;
        int flagsShareDefaultTextAndroidColorFontCommonBlack4ShareDefaultTextAndroidColorFontCommonBlack6 = 0;
        ObservableField<String> ShareDataSummary = null;
        ShareDialog.ShareSummaryHolder shareData = this.shareData;
        java.lang.String shareDataSummaryB = null;
        java.lang.String shareText = this.shareText;
        ShareDialog.ShareInputHandler presenter = this.presenter;
        CancelClickListener presenterOnCloseClickAndroidB = null;
        ShareClickListener presenterOnShareClickAndroidVtoShareDefaultTextAndroidVOnClickListener = null;

        // 0x22 is the count bit or full refresh; with shareCount 3, the count text becomes the
        // hulk_share_energy_succ string formatted with 3.
        if ((dirtyFlags & 0x22L) != 0) {
            // read android.view.View.getResources()
            android.content.res.Resources shareCountTextR = shareCountText.getResources();
            // read android.content.res.Resources.getString(int, Object[])
            stringLibHulkShareDropEnergy1dEnergy = shareCountTextR.getString(R.string.hulk_share_energy_succ, new Object[]{shareCount});
        }
        // 0x25 covers the summary field bit, the share data bit and full refresh; this is the only
        // place the summary field is read.
        if ((dirtyFlags & 0x25L) != 0) {
                if (shareData != null) {
                    // read ShareData.summary
                    ShareDataSummary = shareData.summary;
                }
                // Registration is redone on every summary-related pass, including when the field
                // is null because shareData or its summary is null.
                updateRegistration(0, ShareDataSummary);


                if (ShareDataSummary != null) {
                    // read ShareData.summary.get()
                    shareDataSummaryB = ShareDataSummary.get();
                }

                // read TextUtils.isEmpty(ShareData.summary.get())
                shareDataSummaryIsEmpty = android.text.TextUtils.isEmpty(shareDataSummaryB);
            if((dirtyFlags & 0x25L) != 0) {
                if(shareDataSummaryIsEmpty) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
            }
                // An empty or null summary selects font_common_black4; any other text selects
                // font_common_black6.
                flagsShareDefaultTextAndroidColorFontCommonBlack4ShareDefaultTextAndroidColorFontCommonBlack6 = shareDataSummaryIsEmpty ? getColorFromResource(shareDefaultText, R.color.font_common_black4) : getColorFromResource(shareDefaultText, R.color.font_common_black6);
        }
        if ((dirtyFlags & 0x30L) != 0) {

                // Both listeners are created once per binding and reused; with a null presenter
                // both locals stay null, and the later step clears both click listeners.
                if (presenter != null) {
                    // read (presenter)::onCloseClick
                    if (cancelListener == null) {
                        cancelListener = new CancelClickListener();
                    }
                    presenterOnCloseClickAndroidB = cancelListener.setPresenter(presenter);
                }
                if (presenter != null) {
                    // read (presenter)::onShareClick
                    if (shareListener == null) {
                        shareListener = new ShareClickListener();
                    }
                    presenterOnShareClickAndroidVtoShareDefaultTextAndroidVOnClickListener = shareListener.setPresenter(presenter);
                }
            }
        if ((dirtyFlags & 0x25L) != 0) {
                // An empty summary is replaced by the default share string; for example, a summary
                // of "" shows hulk_share_text_default in the black4 color.
                if (shareDataSummaryIsEmpty) {
                    // read android.view.View.getResources()
                    android.content.res.Resources shareDefaultTextR = shareDefaultText.getResources();
                    // read android.content.res.Resources.getString(int)
                    shareDataSummaryB = shareDefaultTextR.getString(R.string.hulk_share_text_default);
                }
        }
        if ((dirtyFlags & 0x28L) != 0) {
            TextViewHelper.setTextIfChanged(this.titleView, shareText);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            // The close handler goes on the share icon, and the share handler goes on the summary
            // text view.
            this.shareIcon.setOnClickListener(presenterOnCloseClickAndroidB);
            this.shareDefaultText.setOnClickListener(presenterOnShareClickAndroidVtoShareDefaultTextAndroidVOnClickListener);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            TextViewHelper.setTextIfChanged(this.shareCountText, stringLibHulkShareDropEnergy1dEnergy);
        }

        if ((dirtyFlags & 0x25L) != 0) {
            // Text and color are set together from the same empty-summary test.
            TextViewHelper.setTextIfChanged(this.shareDefaultText, shareDataSummaryB);
            this.shareDefaultText.setTextColor(flagsShareDefaultTextAndroidColorFontCommonBlack4ShareDefaultTextAndroidColorFontCommonBlack6);
        }
    }
    public static DialogHulkShareBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view carrying this layout's tag is accepted; any other tag throws.
        if (!"layout/dialog_hulk_share_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogHulkShareBinding(bindingComponent, view);
    }
    // Listener Stub Implementations
    public static class CancelClickListener implements View.OnClickListener{
        private ShareDialog.ShareInputHandler presenter;
        /**
         * Returns null for a null presenter, so a listener with no target is never handed back.
         */
        public CancelClickListener setPresenter(ShareDialog.ShareInputHandler value) {
            this.presenter = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.presenter.onCloseClick(arg0);
        }
    }
    public static class ShareClickListener implements View.OnClickListener{
        private ShareDialog.ShareInputHandler presenter;
        public ShareClickListener setPresenter(ShareDialog.ShareInputHandler value) {
            this.presenter = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.presenter.onShareClick(arg0);
        }
    }
}
