/*
 * Gives each page's pending saved Bundle the class loader of the page's own fragment class as the
 * pager hands the page out. The base adapter first builds or restores the fragment. The loader is
 * then set on that fragment's saved state before the fragment manager reads it.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter whose pages read their saved state with the app's class loader.
 * After the pager's state has gone through a Parcel (the process was recreated), a page's saved
 * state Bundle has no class loader, and reading the app's and the support library's classes from
 * it (content items, a page's child fragments) fails. It sits in this package to reach the
 * fragment's saved state.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Set before the fragment manager creates the page from this state.
        Bundle savedFragmentState = fragment.mSavedFragmentState;
        // A page made fresh by getItem has no saved Bundle, so there is nothing to set.
        if (savedFragmentState != null) {
            savedFragmentState.setClassLoader(fragment.getClass().getClassLoader());
        }
        return fragment;
    }
}
