/*
 * Shows the energy rules screen. It reads the stored check-in JSON to get the current energy
 * count, then fills four rule items, each with a footer, a description and four labels from left
 * to right. Only the rightmost label of each item gets a unit string appended. The
 * RuleClickHandler bound to the layout handles back.
 */
package com.evdenor.light.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ralviza.DataBinder;
import ralviza.DataUtils;
import ralviza.EnergyInfo;
import ralviza.TabActivity;
import ralviza.HulkEnergyRuleBinding;

import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;

public class HulkEnergyRuleActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HulkEnergyRuleBinding binding = (HulkEnergyRuleBinding) DataBinder.inflate(LayoutInflater.from(this),
                R.layout.activity_hulk_energy_rule, null, false);
        setContentView(binding.getRoot());
        final String walkData = LightProvider.getFcspString("hulk_check_in_data");
        // Same key that HulkEnergyHomeActivity reads, so both screens show the same energy figure.
        EnergyInfo healthData = DataUtils.fromJson(walkData, EnergyInfo.class);
        binding.setCount(healthData.energy);

        // Footer and description come from string resources; the numeric labels that follow are
        // fixed text and are not derived from the user's data.
        binding.ruleItemOne.setFooter(getResources().getString(R.string.hulk_energy_up_walk));
        binding.ruleItemOne.setDescription(getResources().getString(R.string.hulk_rule_walk_desc));
        binding.ruleItemOne.setLeftLabel("5000");
        binding.ruleItemOne.setLeftValue("10000");
        binding.ruleItemOne.setCenterValue("15000");
        // The unit is appended only here, so the right label reads "20000" followed by the step
        // string while the other three are bare numbers.
        binding.ruleItemOne.setRightValue("20000" + getString(R.string.hulk_rule_step));

        binding.ruleItemTwo.setFooter(getResources().getString(R.string.hulk_energy_up_strength));
        binding.ruleItemTwo.setDescription(getResources().getString(R.string.hulk_rule_strength_desc));
        binding.ruleItemTwo.setLeftLabel("4");
        binding.ruleItemTwo.setLeftValue("5");
        binding.ruleItemTwo.setCenterValue("12");
        binding.ruleItemTwo.setRightValue("18" + getString(R.string.hulk_rule_times));

        binding.ruleItemThree.setFooter(getResources().getString(R.string.hulk_energy_up_day_time));
        binding.ruleItemThree.setDescription(getResources().getString(R.string.hulk_rule_day_time_desc));
        binding.ruleItemThree.setLeftLabel("20");
        binding.ruleItemThree.setLeftValue("30");
        binding.ruleItemThree.setCenterValue("60");
        binding.ruleItemThree.setRightValue("120" + getString(R.string.hulk_rule_min));

        binding.ruleItemFour.setFooter(getResources().getString(R.string.hulk_energy_up_week_time));
        binding.ruleItemFour.setDescription(getResources().getString(R.string.hulk_rule_week_time_desc));
        binding.ruleItemFour.setLeftLabel("120");
        binding.ruleItemFour.setLeftValue("210");
        binding.ruleItemFour.setCenterValue("420");
        binding.ruleItemFour.setRightValue("630" + getString(R.string.hulk_rule_min));

        TextView energyTotal = (TextView) binding.getRoot().findViewById(R.id.energy_total_value);
        // Only the total is set in bold on this screen.
        DataUtils.setBoldFont(new TextView[]{energyTotal});

        RuleClickHandler handler = new RuleClickHandler();
        binding.setHandler(handler);
    }

    /**
     * Bound to the layout, so its back control calls onBackPressed.
     */
    public class RuleClickHandler {
        public void goBack(View v) {
            onBackPressed();
        }
    }
}
