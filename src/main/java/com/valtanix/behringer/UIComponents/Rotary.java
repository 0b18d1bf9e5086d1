package com.valtanix.behringer.UIComponents;

import android.view.ViewGroup;

/**
 * Common contract for the rotary controls in these layouts, so they can be used without knowing
 * the concrete view.
 */
public interface Rotary {

    public interface  OnChangeListener {
        void currentValueChanged(int value);
    }

    /**
     * The overloads differ only by optional initial value and respondToDoubleTap; all take the
     * value range, scale type and listener.
     */
    void initRotary(int minimumValue, int maximumValue, boolean isLinear, OnChangeListener onChangeListener);
    void initRotary(int minimumValue, int maximumValue, boolean isLinear, OnChangeListener onChangeListener, int initialValue);
    void initRotary(int minimumValue, int maximumValue, boolean isLinear, OnChangeListener onChangeListener, int initialValue, boolean respondToDoubleTap);
    ViewGroup.LayoutParams getLayoutParams();
    void setCurrentValue(int value);

    void setEnabled(boolean value);
}
