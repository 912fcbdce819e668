package com.obnomex.epaper.base;

/**
 * Fragments with text input that can hide the soft keyboard (e.g. when the menu closes)
 */
public interface HideableKeyboard {

    /**
     * Called before NavigationFragment replaces or pops this fragment.
     */
    void hideKeyboard();

}
