/*
 * Compound card that inflates a layout holding a title card and two tappable areas, ok and cancel,
 * and fills them from XML attributes in the constructor. Clicks go to those two areas through
 * setOnOkClickListener and setOnCancelClickListener, while the whole-view setOnClickListener is
 * refused, so callers attach listeners to the areas. Both area layouts are also returned directly
 * for further setup.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;

public class FamilyCardItemWithButton extends FrameLayout {

    private FamilyCardItem titleCard;
    private View okLayout;
    private ImageView okImage;
    private TextView okText;
    private View cancelLayout;
    private ImageView cancelImage;
    private TextView cancelText;

    public FamilyCardItemWithButton(Context context) {
        this(context, null);
    }

    public FamilyCardItemWithButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation has to come before the findViewById calls below, which look up children of the
        // inflated layout.
        inflate(context, R.layout.family_card_item_with_button, this);


        // Attributes are read by position in the FamilyCardItem styleable array, so indices 0 to 8
        // must follow the declared attribute order; missing visibility attributes fall back to
        // GONE.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FamilyCardItem);

        String title = typedArray.getString(0);
        int titleIcon = typedArray.getResourceId(1, -1);
        int redDotVisibility = typedArray.getInt(2, GONE);
        int newIconVisibility = typedArray.getInt(3, GONE);
        int arrowVisibility = typedArray.getInt(4, GONE);

        int okImageIcon = typedArray.getResourceId(5, -1);
        int cancelImageIcon = typedArray.getResourceId(7, -1);
        String okTitle = typedArray.getString(6);
        String cancelTitle = typedArray.getString(8);

        titleCard = (FamilyCardItem) findViewById(R.id.title_card);
        okLayout = findViewById(R.id.ok_layout);
        okImage = (ImageView) findViewById(R.id.ok_img);
        okText = (TextView) findViewById(R.id.ok_text);
        cancelLayout = findViewById(R.id.cancel_layout);
        cancelImage = (ImageView) findViewById(R.id.cancel_img);
        cancelText = (TextView) findViewById(R.id.cancel_text);

        // The default id of -1 fails this test, so without an icon attribute neither the icon nor
        // the title is applied to the title card.
        if (titleIcon > 0) {
            titleCard.setIconAndTitle(titleIcon, title);
        }
        titleCard.setRedDotVisibility(redDotVisibility);
        titleCard.setNewVisibility(newIconVisibility);
        titleCard.setArrowVisibility(arrowVisibility);

        okImage.setImageResource(okImageIcon);
        cancelImage.setImageResource(cancelImageIcon);
        okText.setText(okTitle);
        cancelText.setText(cancelTitle);



        typedArray.recycle();
    }

    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l) {
        // Always throws, so a click listener can only be attached through the ok and cancel
        // setters.
        throw new RuntimeException("Unsupported action");
    }

    public void setOnOkClickListener(OnClickListener l) {
        okLayout.setOnClickListener(l);
    }

    public void setOnCancelClickListener(OnClickListener l) {
        cancelLayout.setOnClickListener(l);
    }

    public View getOkLayout() {
        return okLayout;
    }

    public View getCancelLayout() {
        return cancelLayout;
    }

    public void setTitle(CharSequence title) {
        titleCard.setTitle(title);
    }

}
