/*
 * Fragment base class with default hooks for focus changes, back presses and key events; each
 * default does nothing or returns false, so subclasses override only what they need.
 */
package com.selvito.scanner.ui;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public void onFocusChanged(boolean focus) { }

    public boolean handleBackPressed() {
        return false;
    }

    public boolean onKeyDown(KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(KeyEvent event) {
        return false;
    }
}
