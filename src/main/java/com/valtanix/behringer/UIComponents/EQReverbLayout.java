package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The per-input EQ and reverb panel: its sliders (eq_reverb_sliders) above its reverb bar
 * (reverb_seek), declared in the activity's layout.
 */
public class EQReverbLayout extends LinearLayout {

    public EQReverbLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public EQReverbLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
