/*
 * Shows the level rules: it binds the layout, sets a handler whose only action is going back, and
 * fills the layout with the list that HulkUtils.loadLevels returns.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.view.View;

import ralviza.DataBinder;
import ralviza.TabActivity;
import ralviza.HulkLevelRuleBinding;
import ralviza.HulkUtils;

import com.evdenor.light.R;

public class HulkLevelRuleActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HulkLevelRuleBinding binding = (HulkLevelRuleBinding) DataBinder.bindContent(this, R.layout.activity_hulk_level_rule);

        ClickHandler handler = new ClickHandler();
        binding.setHandler(handler);

        binding.setRuleList(HulkUtils.loadLevels());
    }

    public class ClickHandler {

        public void goBack(View view) {
            onBackPressed();
        }
    }

}
