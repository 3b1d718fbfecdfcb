/*
 * Wires the insurance detail screen's views to a ClickHandler. The constructor takes twenty views
 * out of the inflated layout, builds twelve PositionClickListener objects numbered 1 to 12, and
 * flags a full rebind. executeBindings attaches those listeners only while the invalidate-all bit
 * 0x2 is pending. onPositionClick turns a position number into a call on the handler stored by
 * setData. That handler is read at click time, so a new one from setData takes effect on the next
 * click without reattaching any listener. The methods read and write mDirtyFlags only inside
 * synchronized(this), since setters and executeBindings share it.
 */
package ralviza;

import android.view.View;

import com.evdenor.light.R;

/**
 * Acts as its own PositionClickCallback, so every listener it builds is constructed with this
 * binding and routes back to onPositionClick here.
 */
public class HulkInfoDetailBinding extends ViewDataBinding implements PositionClickListener.PositionClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Puts seven layout ids into slots 13 to 19 of the bindings array, and the constructor casts
     * those same slots. An id added here needs a matching slot below the array size of 20 passed
     * to mapBindings.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.hulk_level_layout, 13);
        sViewsWithIds.put(R.id.hulk_info_guard, 14);
        sViewsWithIds.put(R.id.hulk_info_guard_title, 15);
        sViewsWithIds.put(R.id.content_country, 16);
        sViewsWithIds.put(R.id.increase_insurance_desc, 17);
        sViewsWithIds.put(R.id.apply_insurance_desc, 18);
        sViewsWithIds.put(R.id.insurance_expired_date, 19);
    }
    // views
    public final android.widget.TextView applyInsuranceDesc;
    public final android.widget.TextView contentCountry;
    public final android.widget.ImageView hulkInfoGuard;
    public final android.widget.TextView hulkInfoGuardTitle;
    public final android.widget.ImageView hulkInfoPhotoLeft;
    public final android.widget.ImageView hulkInfoPhotoRight;
    public final android.support.constraint.ConstraintLayout hulkLevelLayout;
    private final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView increaseInsuranceDesc;
    public final android.widget.TextView insuranceAmount;
    public final android.widget.TextView insuranceCancel;
    public final android.widget.TextView insuranceClaim;
    public final android.widget.TextView insuranceCoverage;
    public final android.widget.TextView insuranceDetailTitle;
    public final android.widget.TextView insuranceDuration;
    public final android.widget.TextView insuranceExpiredDate;
    public final android.widget.TextView insurancePrice;
    public final android.widget.TextView insuranceRenew;
    public final android.widget.TextView insuranceType;
    public final android.widget.TextView insuranceUpgrade;
    // variables
    private com.evdenor.light.activity.HulkInfoDetailActivity.ClickHandler activityData;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with just 0x2
     * before any binding pass can read it.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback6;
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback1;

    public HulkInfoDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Twenty slots: index 0 is the root layout, 1 and 2 are the photos, 3 to 12 are the
        // clickable insurance texts, and 13 to 19 are the views listed in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.applyInsuranceDesc = (android.widget.TextView) bindings[18];
        this.contentCountry = (android.widget.TextView) bindings[16];
        this.hulkInfoGuard = (android.widget.ImageView) bindings[14];
        this.hulkInfoGuardTitle = (android.widget.TextView) bindings[15];
        this.hulkInfoPhotoLeft = (android.widget.ImageView) bindings[1];
        // Each view that executeBindings later touches, and the root, gets setTag(null). The views
        // from slots 13 to 19 are left as found.
        this.hulkInfoPhotoLeft.setTag(null);
        this.hulkInfoPhotoRight = (android.widget.ImageView) bindings[2];
        this.hulkInfoPhotoRight.setTag(null);
        this.hulkLevelLayout = (android.support.constraint.ConstraintLayout) bindings[13];
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.increaseInsuranceDesc = (android.widget.TextView) bindings[17];
        this.insuranceAmount = (android.widget.TextView) bindings[8];
        this.insuranceAmount.setTag(null);
        this.insuranceCancel = (android.widget.TextView) bindings[9];
        this.insuranceCancel.setTag(null);
        this.insuranceClaim = (android.widget.TextView) bindings[3];
        this.insuranceClaim.setTag(null);
        this.insuranceCoverage = (android.widget.TextView) bindings[10];
        this.insuranceCoverage.setTag(null);
        this.insuranceDetailTitle = (android.widget.TextView) bindings[6];
        this.insuranceDetailTitle.setTag(null);
        this.insuranceDuration = (android.widget.TextView) bindings[12];
        this.insuranceDuration.setTag(null);
        this.insuranceExpiredDate = (android.widget.TextView) bindings[19];
        this.insurancePrice = (android.widget.TextView) bindings[5];
        this.insurancePrice.setTag(null);
        this.insuranceRenew = (android.widget.TextView) bindings[4];
        this.insuranceRenew.setTag(null);
        this.insuranceType = (android.widget.TextView) bindings[7];
        this.insuranceType.setTag(null);
        this.insuranceUpgrade = (android.widget.TextView) bindings[11];
        this.insuranceUpgrade.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new PositionClickListener(this, 4);
        mCallback12 = new PositionClickListener(this, 12);
        mCallback5 = new PositionClickListener(this, 5);
        mCallback6 = new PositionClickListener(this, 6);
        mCallback2 = new PositionClickListener(this, 2);
        mCallback10 = new PositionClickListener(this, 10);
        mCallback8 = new PositionClickListener(this, 8);
        mCallback11 = new PositionClickListener(this, 11);
        mCallback3 = new PositionClickListener(this, 3);
        mCallback9 = new PositionClickListener(this, 9);
        mCallback7 = new PositionClickListener(this, 7);
        mCallback1 = new PositionClickListener(this, 1);
        // Sets the flags to 0x2, so the first executeBindings attaches all twelve listeners.
        invalidateAll();
    }

    /**
     * Overwrites the flags with 0x2 rather than ORing into them, so a pending 0x1 from setData is
     * replaced. executeBindings does nothing for 0x1 alone, so no view update is lost.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the handler before taking the lock, then sets bit 0x1 and requests a rebind.
     * executeBindings acts only on 0x2, so this rebind changes no view. The new handler is used
     * when onPositionClick next reads activityData.
     */
    public void setData(com.evdenor.light.activity.HulkInfoDetailActivity.ClickHandler Data) {
        this.activityData = Data;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock. A setter that runs during this pass then
        // sets a fresh bit for the next pass instead of having it wiped here.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.evdenor.light.activity.HulkInfoDetailActivity.ClickHandler data = activityData;
        // Only the invalidate-all bit 0x2 attaches listeners. With flags of 0x1 alone, as after
        // setData, the method returns without touching any view.
        if ((dirtyFlags & 0x2L) != 0) {
            // Each view gets the listener whose position selects its action. For example,
            // insuranceAmount gets position 8, which onPositionClick turns into openPicker(6).
            this.insuranceAmount.setOnClickListener(mCallback8);
            this.insuranceCancel.setOnClickListener(mCallback9);
            this.insuranceClaim.setOnClickListener(mCallback3);
            this.insuranceCoverage.setOnClickListener(mCallback10);
            this.insuranceDetailTitle.setOnClickListener(mCallback6);
            this.insuranceDuration.setOnClickListener(mCallback12);
            this.insurancePrice.setOnClickListener(mCallback5);
            this.insuranceRenew.setOnClickListener(mCallback4);
            this.insuranceType.setOnClickListener(mCallback7);
            this.insuranceUpgrade.setOnClickListener(mCallback11);
            this.hulkInfoPhotoLeft.setOnClickListener(mCallback1);
            this.hulkInfoPhotoRight.setOnClickListener(mCallback2);
        }
    }
    // callback impls
    @Override
    public final void onPositionClick(int position, android.view.View view) {
        // localize variables for thread safety
        com.evdenor.light.activity.HulkInfoDetailActivity.ClickHandler data = activityData;
        // data != null
        boolean dataJavaLangObjectNull = false;



        switch(position) {
            // Position 1 belongs to the left photo and calls goBack. Position 2, the right photo,
            // calls save.
            case 1: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.goBack();
                }
                break;
            }
            case 2: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.save();
                }
                break;
            }
            // Positions 3 to 12 each open the picker numbered two below the position. Position 3,
            // from insuranceClaim, gives openPicker(1), and position 12, from insuranceDuration,
            // gives openPicker(10).
            case 3: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(1);
                }
                break;
            }
            case 4: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(2);
                }
                break;
            }
            case 5: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(3);
                }
                break;
            }
            case 6: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(4);
                }
                break;
            }
            case 7: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(5);
                }
                break;
            }
            case 8: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(6);
                }
                break;
            }
            case 9: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(7);
                }
                break;
            }
            case 10: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(8);
                }
                break;
            }
            case 11: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(9);
                }
                break;
            }
            case 12: {
                // data != null
                dataJavaLangObjectNull = (data) != (null);
                // data != null
                if (dataJavaLangObjectNull) {


                    data.openPicker(10);
                }
                break;
            }
        }
    }

    /**
     * Accepts only a view whose tag equals the layout tag string. A null or different tag throws a
     * RuntimeException that quotes the tag found, before any binding object is built.
     */
    public static HulkInfoDetailBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_hulk_info_detail_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new HulkInfoDetailBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): data
        flag 1 (0x2L): null
    flag mapping end*/
}
