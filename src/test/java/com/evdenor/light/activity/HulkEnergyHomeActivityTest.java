/*
 * Checks the energy and level screens for a member joined through HulkMember after one HulkRefresh
 * run: the energy total, the rules screen each one opens, and an upgrade refused for lack of
 * energy. Robolectric only records the screens a tap starts, so each one is built from its
 * recorded intent.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ralviza.HulkRefresh;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HulkEnergyHomeActivityTest {

    /**
     * Set anew before each test by Host.start and used only to join the member.
     */
    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** After a check-in the energy screen counts it, and its rules open from there. */
    @Test
    public void energyShowsTheCheckInAndOpensTheRules() throws Exception {
        HulkMember.join(cloud, "13900090201");
        HulkMember.run(new HulkRefresh()); // the home screen's check-in
        HulkEnergyHomeActivity energy = HulkMember.show(HulkEnergyHomeActivity.class, null);
        // One HulkRefresh run gives a total of exactly 10; the rules screen must show the same
        // total.
        assertEquals("10", ((TextView) energy.findViewById(R.id.energy_total_value)).getText().toString());

        HulkMember.tap(energy, R.string.hulk_energy_rules);
        // The rules screens are shown with the intent their tap recorded, while the home screens
        // get null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HulkEnergyRuleActivity rules = HulkMember.show(HulkEnergyRuleActivity.class, next);
        HulkMember.find(rules.getWindow().getDecorView(), R.string.hulk_rule_walk_desc);
        assertEquals("10", ((TextView) rules.findViewById(R.id.energy_total_value)).getText().toString());
    }

    /** The level screen shows the level and its rules; levelling up without the energy is refused. */
    @Test
    public void levelUpNeedsTheEnergy() throws Exception {
        HulkMember.join(cloud, "13900090301");
        HulkMember.run(new HulkRefresh());
        HulkLevelHomeActivity levels = HulkMember.show(HulkLevelHomeActivity.class, null);
        // The member is still at level 0 after the check-in, shown through the formatted level
        // string.
        assertEquals(levels.getString(R.string.hulk_level_home_level, 0),
                ((TextView) levels.findViewById(R.id.hulk_level_home_level_text)).getText().toString());

        HulkMember.tap(levels, R.string.hulk_level_rule_title);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HulkLevelRuleActivity rules = HulkMember.show(HulkLevelRuleActivity.class, next);
        HulkMember.find(rules.getWindow().getDecorView(), R.string.hulk_level_rule_rank_1);

        levels.findViewById(R.id.hulk_level_home_levels).performClick();
        Dialog detail = HulkMember.dialogWith(R.id.hulk_level_detail_upgrade);
        detail.findViewById(R.id.hulk_level_detail_upgrade).performClick();
        // The toast is polled, since it may not have appeared right after the tap.
        assertTrue(Host.await(() -> levels.getString(R.string.hulk_energy_not_enough).equals(ShadowToast.getTextOfLatestToast())));
    }
}
