/*
 * Opens the policy details from the programme's home for a joined member and checks that the
 * expiry date matches the home's period. It then picks a blood type in the picker popup, saves it,
 * and opens a fresh details screen to see the choice read back.
 */
package com.evdenor.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HulkInfoDetailActivityTest {

    private CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
    }

    /** The policy details open from home; a detail picked and saved is kept by the cloud and shown again. */
    @Test
    public void pickedDetailIsSavedToThePolicy() throws Exception {
        HulkMember.join(cloud, "13900090501");
        HulkHomeActivity home = HulkMember.show(HulkHomeActivity.class, null);
        home.findViewById(R.id.finance_support).performClick();
        HulkInfoDetailActivity details = HulkMember.show(HulkInfoDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(((TextView) home.findViewById(R.id.hulk_period)).getText().toString(),
                ((TextView) details.findViewById(R.id.insurance_expired_date)).getText().toString());

        bloodType(details).performClick();
        // Lets the popup come up before its picker and OK button are looked up in the window.
        HulkMember.settle();
        ((NumberPicker) details.getWindow().getDecorView().findViewById(R.id.number_picker)).setValue(3);
        details.getWindow().getDecorView().findViewById(R.id.popup_ok).performClick();
        HulkMember.settle(); // the picker slides away
        // Value 3 of the picker is expected to be the "O" entry.
        assertEquals("O", bloodType(details).getText().toString());
        HulkMember.tap(details, R.string.hulk_info_save);
        // The screen finishing is taken as the sign that the save went through.
        assertTrue(Host.await(details::isFinishing));

        // A fresh instance with no intent must load the saved value itself rather than keep it
        // from the first screen.
        HulkInfoDetailActivity again = HulkMember.show(HulkInfoDetailActivity.class, null);
        assertEquals("O", bloodType(again).getText().toString());
    }

    /**
     * Finds the row by its visible hint label (HulkMember.find asserts the label exists) and
     * returns the row's second child, so it relies on the value sitting at index 1 beside the
     * label.
     */
    private static TextView bloodType(HulkInfoDetailActivity screen) {
        ViewGroup row = (ViewGroup) HulkMember.find(screen.getWindow().getDecorView(), R.string.hulk_info_blood_type_hint).getParent();
        return (TextView) row.getChildAt(1);
    }
}
