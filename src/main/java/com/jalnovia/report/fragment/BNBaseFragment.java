/*
 * Abstract fragment base whose subclasses must each supply their own back-navigation handling
 * through goBack.
 */
package com.jalnovia.report.fragment;

import androidx.fragment.app.Fragment;

public abstract class BNBaseFragment extends Fragment {
    public abstract void goBack();
}
