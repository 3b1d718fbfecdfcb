package com.evdenor.light;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's own TabHost, as Android runs it: Robolectric's default shadow keeps the tabs in a list of its own
 * and adds each tab's indicator to the TabHost's frame, each over the last and none tappable, where Android adds
 * them to its TabWidget side by side, each turning the tab when tapped. Named in robolectric.properties, this
 * shadow (and its tab spec's) implements nothing, so Android's code runs.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
