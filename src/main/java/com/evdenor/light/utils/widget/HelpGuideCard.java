/*
 * Expandable help card made of a title, a toggle button and a content area filled from XML
 * attributes and later through addContent. Collapsing walks the content tree, hiding images and
 * deeper views and cutting shallow text to two lines; expanding walks it again, making everything
 * visible with the line cap lifted. Each walk also sets the toggle button's label, and clicks on
 * the button switch between the two states.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class HelpGuideCard extends LinearLayout implements View.OnClickListener {

    private String title;
    private String content;
    private LinearLayout contentLayout;
    private boolean expanded;
    private TextView titleView;
    private TextView toggleButton;

    public HelpGuideCard(Context context) {
        this(context, null);
    }

    public HelpGuideCard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        View rootView = inflate(context, R.layout.help_guide_card, this);
        titleView = (TextView)rootView.findViewById(R.id.guide_card_title);
        contentLayout = (LinearLayout)rootView.findViewById(R.id.guide_card_content);
        toggleButton = (TextView)rootView.findViewById(R.id.guide_card_ctrlbtn);
        toggleButton.setOnClickListener(this);

        // Attributes are read by position: 0 title, 1 content text, 2 picture, 3 initial expanded
        // state; a missing title or content becomes an empty string.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HelpGuideCard);
        title = typedArray.getString(0);
        title = title != null ? title : "";
        content = typedArray.getString(1);
        content = content != null ? content : "";
        expanded = typedArray.getBoolean(3, false);
        titleView.setText(title);

        // Inflated without a parent so it is attached only when there is something to show.
        View cardContent = inflate(context, R.layout.help_guide_cardcontent, null);
        TextView contentText = (TextView)cardContent.findViewById(R.id.help_content_text);
        ImageView contentPic = (ImageView)cardContent.findViewById(R.id.help_content_pic);

        // The drawable is read before recycle, since the TypedArray can't be used afterwards.
        Drawable pic = typedArray.getDrawable(2);
        typedArray.recycle();

        // A content row is built only when there is a picture or text, and whichever part is
        // missing is hidden. Without either, contentLayout stays empty and no state is applied, so
        // the toggle label stays as inflated.
        if ((pic != null) || !TextUtils.isEmpty(content)) {
            if (pic != null) {
                contentPic.setImageDrawable(pic);
            } else {
                contentPic.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(content)) {
                contentText.setText(content);
            } else {
                contentText.setVisibility(View.GONE);
            }

            cardContent.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            contentLayout.addView(cardContent);

            // The initial state is applied only after the row is added, so the walk reaches it.
            if (!expanded) {
                collapse();
            } else {
                expand();
            }
        }
    }

    public void collapse() {
        collapseContent(contentLayout, 0);
    }

    public void expand() {
        showAllContent(contentLayout);
    }

    /**
     * Rows with neither picture nor text are ignored. Unlike the constructor, a missing picture
     * does not hide the image view here, and the new row is not walked to match the current
     * expanded state.
     */
    public void addContent(Drawable picture, String text) {
        if (picture == null && TextUtils.isEmpty(text)) {
            return;
        }

        View cardContent = inflate(getContext(), R.layout.help_guide_cardcontent, null);
        TextView contentText = (TextView)cardContent.findViewById(R.id.help_content_text);
        ImageView contentPic = (ImageView)cardContent.findViewById(R.id.help_content_pic);
        if (picture != null) {
            contentPic.setImageDrawable(picture);
        }
        contentText.setText(text);

        cardContent.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.addView(cardContent);
    }

    /**
     * Recurses into nested LinearLayouts; a maxLines of 1000 lifts the two-line cap set by
     * collapse. Children of other types are left as they are.
     */
    private void showAllContent(LinearLayout layout) {
        toggleButton.setText(R.string.data_history_holder_collapse);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                child.setVisibility(View.VISIBLE);
                ((TextView)child).setMaxLines(1000);
            } else if (child instanceof ImageView) {
                child.setVisibility(View.VISIBLE);
            } else if (child instanceof LinearLayout) {
                child.setVisibility(View.VISIBLE);
                showAllContent((LinearLayout)child);
            }
        }
    }

    /**
     * Images are always hidden. Text directly inside layouts at depth 0 or 1 is cut to two lines,
     * while deeper text and deeper layouts are hidden. Each child layout is walked one level
     * deeper than its parent, so sibling layouts share the same depth.
     */
    public void collapseContent(LinearLayout layout, int level) {
        toggleButton.setText(R.string.data_history_holder_expand);
        int childCount = layout.getChildCount();
        boolean needShowText = level < 2;
        for (int i = 0; i < childCount; ++i) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                if (needShowText) {
                    ((TextView)child).setMaxLines(2);
                } else {
                    child.setVisibility(View.GONE);
                }
            } else if (child instanceof ImageView) {
                child.setVisibility(View.GONE);
            } else if (child instanceof LinearLayout) {
                if (!needShowText) {
                    child.setVisibility(View.GONE);
                }
                collapseContent((LinearLayout)child, level + 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The walk runs first and the flag flips after, so expanded matches the state the click
        // just applied.
        if (v == toggleButton) {
            if (!expanded) {
                expand();
            } else {
                collapse();
            }
            expanded = !expanded;
        }
    }
}
