/*
 * Displays static help as three question and answer pairs under a red-styled title bar. The layout
 * is supplied through getLayoutResId, and getRunningInstance runs after super.onCreate to set up
 * the title bar and fill the text views.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ralviza.TabActivity;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

public class HulkHelpActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getRunningInstance();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hulk_help;
    }

    /**
     * Each question and answer string is passed through Html.fromHtml, so markup in the resources
     * shows as styled text.
     */
    private void getRunningInstance() {
        MainTitleBar titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.hulk_help_title), this);
        titleBar.setTitleColor(getResources().getColor(R.color.font_common_red));
        // The left button shows the back-arrow drawable, with null passed as the second argument.
        titleBar.setLeftButton(getResources().getDrawable(R.drawable.hulk_titlebar_back_arrow), null);

        ((TextView) findViewById(R.id.hulk_help_qa_q1)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_q1)));
        ((TextView) findViewById(R.id.hulk_help_qa_q2)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_q2)));
        ((TextView) findViewById(R.id.hulk_help_qa_q3)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_q3)));
        ((TextView) findViewById(R.id.hulk_help_qa_a1)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_a1)));
        ((TextView) findViewById(R.id.hulk_help_qa_a2)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_a2)));
        ((TextView) findViewById(R.id.hulk_help_qa_a3)).setText(Html.fromHtml(getString(R.string.hulk_help_qa_a3)));
    }
}
