/*
 * Lets the user pick one of eight avatar icons and hands the choice back as an activity result.
 * init reads the starting choice from the intent, wires eight cells that each carry their 1-based
 * number as a tag, and checks the current one. Tapping a cell moves the check mark, and the title
 * bar's right button returns the chosen number under SELECTED_ICON_EXTRA.
 */
package com.evdenor.light.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ralviza.ExitConfirmActivity;

import com.evdenor.light.R;
import com.evdenor.light.activity.set.NewUserInfoActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.utils.widget.MainTitleBar;

/**
 * 选择头像
 */

public class IconSelectActivity extends ExitConfirmActivity implements View.OnClickListener {

    /**
     * The same key is used for the incoming starting choice and the returned result.
     */
    public static String SELECTED_ICON_EXTRA = "selected_icon";

    private MainTitleBar titleBar;

    /**
     * The ids the title bar returns for its buttons; onClick compares against them to tell these
     * buttons apart from the icon cells.
     */
    private int backButtonId;
    private int okButtonId;

    private int selectedIcon;

    private View[] iconViews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.icon_select;
    }


    public void init() {
        Intent intent = getIntent();
        if (intent != null) {
            selectedIcon = intent.getIntExtra(SELECTED_ICON_EXTRA, 0);
        }
        // A missing extra or an explicit 0 becomes icon 1, so one cell starts checked.
        selectedIcon = selectedIcon == 0 ? 1 : selectedIcon;
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        iconViews = new View[8];
        bindIconView(findViewById(R.id.icon_select1), 1);
        bindIconView(findViewById(R.id.icon_select2), 2);
        bindIconView(findViewById(R.id.icon_select3), 3);
        bindIconView(findViewById(R.id.icon_select4), 4);
        bindIconView(findViewById(R.id.icon_select5), 5);
        bindIconView(findViewById(R.id.icon_select6), 6);
        bindIconView(findViewById(R.id.icon_select7), 7);
        bindIconView(findViewById(R.id.icon_select8), 8);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.user_iconselect_titlebar), this);
        backButtonId = titleBar.setLeftButton((Drawable) null, this);
        okButtonId = titleBar.setRightButton(
                getResources().getDrawable(R.drawable.share_comment_check), this);
        selectIcon(selectedIcon);
    }

    /**
     * The position is 1-based. It indexes USER_ICON_LIST directly, becomes the tag, and is stored
     * at position minus one. For example, position 3 uses USER_ICON_LIST[3] and fills
     * iconViews[2].
     */
    private void bindIconView(View iconView, int position) {
        ((ImageView) iconView.findViewById(R.id.user_icon))
                .setImageResource(UserModel.USER_ICON_LIST[position]);
        iconView.setOnClickListener(this);
        iconView.setTag(Integer.valueOf(position));
        iconViews[position -1] = iconView;
    }

    /**
     * Shows the check on exactly the matching cell and hides it on the other seven. For example,
     * position 5 checks iconViews[4].
     */
    private void selectIcon(int position) {
        selectedIcon = position;
        for (int i = 0; i < iconViews.length; i++) {
            if (i == position - 1) {
                iconViews[i].findViewById(R.id.user_icon_check)
                        .setVisibility(View.VISIBLE);
            } else {
                iconViews[i].findViewById(R.id.user_icon_check)
                        .setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        if (buttonId == okButtonId) {
            Intent intent = new Intent(this, NewUserInfoActivity.class);
            intent.putExtra(SELECTED_ICON_EXTRA, selectedIcon);
            setResult(RESULT_OK, intent);
            finish();
        } else if (buttonId == backButtonId) {
            onBackPressed();
        } else {
                // Only icon cells carry a tag, so any other view without one is ignored.
                Object iconIndex = v.getTag();
                if (iconIndex != null) {
                    selectIcon((Integer) iconIndex);
                }
        }
    }
}
