/*
 * Binds a single click handler to the close button of a screen that also exposes a view pager and
 * a tab host. The pager, tab views and content frames are mapped by id and published as fields for
 * the owner to set up; only the root and the close button are bound views. setHandler marks bit
 * 0x1 and requests a rebind. executeBindings then attaches a cached QaClickListener that forwards
 * clicks to the handler's goBack.
 */
package ralviza;

import android.view.View;

import com.evdenor.light.R;

public class HulkQaKnowledgeBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        // Each id maps to a fixed slot from 2 to 6. The tab host, tab widget and tab content use
        // the platform ids that TabHost looks up for its children.
        sViewsWithIds.put(R.id.view_pager, 2);
        sViewsWithIds.put(android.R.id.tabhost, 3);
        sViewsWithIds.put(android.R.id.tabs, 4);
        sViewsWithIds.put(android.R.id.tabcontent, 5);
        sViewsWithIds.put(R.id.real_content, 6);
    }
    // views
    public final android.widget.FrameLayout contentFrame;
    public final android.widget.FrameLayout realContent;
    public final android.widget.TabHost tabHost;
    public final android.widget.TabWidget tabWidget;
    public final android.widget.ImageView closeButton;
    public final android.support.v4.view.ViewPager viewPager;
    private final android.widget.LinearLayout mRoot;
    // variables
    private com.evdenor.light.activity.HulkQAAndKnowledgeActivity.ClickHandler mHandler;
    // listeners
    private QaClickListener mClickListener;

    public HulkQaKnowledgeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // There are seven slots: 0 is the root, 1 the close button, and 2 to 6 the id-mapped views
        // listed above.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.mRoot = (android.widget.LinearLayout) bindings[0];
        this.mRoot.setTag(null);
        this.realContent = (android.widget.FrameLayout) bindings[6];
        this.contentFrame = (android.widget.FrameLayout) bindings[5];
        this.tabHost = (android.widget.TabHost) bindings[3];
        this.tabWidget = (android.widget.TabWidget) bindings[4];
        this.closeButton = (android.widget.ImageView) bindings[1];
        this.closeButton.setTag(null);
        this.viewPager = (android.support.v4.view.ViewPager) bindings[2];
        setRootTag(root);
        // The flags become 0x2, which falls inside mask 0x3, so the first pass attaches the
        // listener.
        invalidateAllBindings();
    }

    public void invalidateAllBindings() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setting the handler marks bit 0x1, and that bit alone is enough to reattach the close-button
     * listener on the next pass.
     */
    public void setHandler(com.evdenor.light.activity.HulkQAAndKnowledgeActivity.ClickHandler Handler) {
        this.mHandler = Handler;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        com.evdenor.light.activity.HulkQAAndKnowledgeActivity.ClickHandler handler = mHandler;
        QaClickListener handlerQaClickListener = null;

        // Mask 0x3 covers both the handler bit and the invalidate bit, so the first pass and every
        // setHandler call reach this code.
        if ((dirtyFlags & 0x3L) != 0) {

                if (handler != null) {
                    handlerQaClickListener = (((mClickListener == null) ? (mClickListener = new QaClickListener()) : mClickListener).setValue(handler));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null handler the listener stays null, and the close button loses any earlier
            // click handling.
            this.closeButton.setOnClickListener(handlerQaClickListener);
        }
    }

    /**
     * This listener forwards a close-button click to the handler's goBack.
     */
    public static class QaClickListener implements android.view.View.OnClickListener{
        private com.evdenor.light.activity.HulkQAAndKnowledgeActivity.ClickHandler value;
        public QaClickListener setValue(com.evdenor.light.activity.HulkQAAndKnowledgeActivity.ClickHandler value) {
            this.value = value;
            // A null handler returns null instead of this listener, so the view's listener can be
            // cleared.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.goBack(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): invalidate all
    flag mapping end*/
    public static HulkQaKnowledgeBinding inflate(android.view.View view, DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag; any other tag, including null, throws
        // before the binding is built.
        if (!"layout/activity_hulk_qa_and_knowledge_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new HulkQaKnowledgeBinding(bindingComponent, view);
    }
}
