/*
 * A mutable holder whose public fragment field can be replaced after construction.
 */
package tabs;

import android.app.Fragment;

/** One tab of MainActivity and its fragment. */
public class FragmentHolder {
    public Fragment fragment;

    public FragmentHolder(int index, Fragment fragment) {
        this.fragment = fragment;
    }
}
