/*
 * Activity that swaps tab fragments into a container by tag and keeps the selected tag across
 * recreation under "select_tab".
 */
package ralviza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public abstract class TabActivity extends BaseActivity {

    public String selectedTag;

    protected @Override void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored selection takes precedence over the default tag.
        if (savedInstanceState != null) {
            selectedTag = savedInstanceState.getString("select_tab");
        } else {
            selectedTag = getDefaultTag();
        }
    }

    public String getDefaultTag() {
        return "defaultFragmentTag";
    }

    public void showFragment(
      int   containerId,
      final String tag,
      final Class<? extends Fragment> cls) {

        this.selectedTag = tag;

        boolean  created = false;
        // An existing fragment with this tag is reused; otherwise a new one is built through its
        // no-argument constructor.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            created = true;

            try {
                fragment = cls.newInstance();
            } catch (InstantiationException e) {       // ignored
            } catch (IllegalAccessException e) { }     // ignored
        }

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // Fades apply to every switch except the first creation of the default-tag fragment, which
        // appears without animation.
        if (!tag.equals(getDefaultTag())) {
            trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
        } else {
            if (!created) {
                trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
            }
        }

        trans.replace(containerId, fragment, tag);
        // Each switch goes on the back stack, and BaseActivity.onBackPressed finishes the activity
        // rather than popping the last entry.
        trans.addToBackStack(null);
        // State loss is allowed, so a switch made after onSaveInstanceState does not throw.
        trans.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("select_tab", selectedTag);
        super.onSaveInstanceState(outState);
    }

}
