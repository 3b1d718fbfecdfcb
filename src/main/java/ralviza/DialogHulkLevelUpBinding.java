/*
 * Binds a title, a level and a click handler for the dialog_hulk_level_up layout onto a title
 * text, a level text and the close button's click listener. Each setter stores its value, sets one
 * bit in mDirtyFlags and requests a rebind. executeBindings then takes and clears the bits under
 * the lock and updates only the views whose masks match. Bit 0x8 means a full refresh and is part
 * of every mask, so the first pass after construction writes all views.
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

public class DialogHulkLevelUpBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The hulk_level view has an id but no binding expression, so it lands in slot 4 of the
        // mapped views and keeps its tag.
        sViewsWithIds.put(R.id.hulk_level, 4);
    }
    // views
    @NonNull
    public final TextView levelValue;
    @NonNull
    public final TextView levelTitle;
    // variables
    @Nullable
    private String title;
    private int level;
    @Nullable
    private HulkLevelUpDialog.LevelUpClickHandler clickHandler;
    private LevelClickListener mClickListener;

    public DialogHulkLevelUpBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Five slots: 0 to 3 are the tagged views this class binds, and 4 comes from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.levelValue = (TextView) bindings[4];
        this.levelTitle = (TextView) bindings[1];
        this.levelTitle.setTag(null);
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.titleView = (TextView) bindings[2];
        this.titleView.setTag(null);
        this.closeButton = (ImageView) bindings[3];
        this.closeButton.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills all views.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing pending bits with the full-refresh bit, which
                // every mask in executeBindings contains.
                mDirtyFlags = 0x8L;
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
     * Each setter stores its value, marks its bit under the lock, notifies its property id and
     * schedules a rebind; the views change only during executeBindings.
     */
    public void setTitle(@Nullable String title) {
        this.title = title;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    public void setLevel(int level) {
        this.level = level;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setClickHandler(@Nullable HulkLevelUpDialog.LevelUpClickHandler clickHandler) {
        this.clickHandler = clickHandler;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags in one synchronized block means a setter that runs during
        // the pass marks a new bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String javaLangStringValueOfLevel = null;
        java.lang.String title = this.title;
        int level = this.level;
        HulkLevelUpDialog.LevelUpClickHandler clickHandler = this.clickHandler;
        LevelClickListener clickHandlerOnCloseClickAndroidB = null;

        // 0xa is the level bit 0x2 or the full-refresh bit 0x8; for example, after setLevel(7)
        // leaves flags at 0x2, the level title text becomes "7".
        if ((dirtyFlags & 0xaL) != 0) {
            // read String.valueOf(level)
            javaLangStringValueOfLevel = java.lang.String.valueOf(level);
        }
        // 0xc is the handler bit 0x4 plus full refresh; with a null handler the local listener
        // stays null, and the close button's listener is cleared.
        if ((dirtyFlags & 0xcL) != 0) {

                if (clickHandler != null) {
                    // read (clickHandler)::onCloseClick
                    if (mClickListener == null) {
                        // One listener object per binding is reused, and setHandler swaps the
                        // handler it forwards to.
                        mClickListener = new LevelClickListener();
                    }
                    clickHandlerOnCloseClickAndroidB = mClickListener.setHandler(clickHandler);
            }
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewHelper.setTextIfChanged(this.levelTitle, javaLangStringValueOfLevel);
        }
        // 0x9 is the title bit 0x1 plus full refresh.
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewHelper.setTextIfChanged(this.titleView, title);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.closeButton.setOnClickListener(clickHandlerOnCloseClickAndroidB);
        }
    }
    // Listener Stub Implementations
    public static class LevelClickListener implements View.OnClickListener{
        private HulkLevelUpDialog.LevelUpClickHandler handler;
        /**
         * Returns null for a null handler, so a null value never comes back as a listener to
         * install.
         */
        public LevelClickListener setHandler(HulkLevelUpDialog.LevelUpClickHandler value) {
            this.handler = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.handler.onCloseClick(arg0);
        }
    }
        @NonNull
    private final LinearLayout root;
        @NonNull
    private final TextView titleView;
        @NonNull
    private final ImageView closeButton;
    /**
     * The field initializer runs before the constructor body, so the constructor's invalidateAll
     * then replaces this value with 0x8.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    public static DialogHulkLevelUpBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view carrying this layout's tag is accepted; any other tag throws.
        if (!"layout/dialog_hulk_level_up_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogHulkLevelUpBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): title
        flag 1 (0x2L): level
        flag 2 (0x4L): clickHandler
        flag 3 (0x8L): null
    flag mapping end*/
}
