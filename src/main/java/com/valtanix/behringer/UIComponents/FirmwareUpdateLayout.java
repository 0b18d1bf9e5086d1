package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The settings page's firmware section: the current version (currentFirmwareVersionTextView)
 * above the update button (updateFirmwareButton), declared in the activity's layout.
 */
public class FirmwareUpdateLayout extends LinearLayout {

    public FirmwareUpdateLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FirmwareUpdateLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
