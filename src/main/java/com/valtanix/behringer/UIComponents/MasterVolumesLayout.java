/*
 * Inflates the master volume section and exposes its three rotary controls, with the sub and
 * balance sections able to be hidden and shown. Hiding uses INVISIBLE rather than GONE, so a
 * hidden section keeps its space and the remaining controls do not shift. Callers set up each
 * rotary through the getters, since this layout does not initialise their ranges or listeners.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.valtanix.behringer.R;

public class MasterVolumesLayout extends LinearLayout {

    private Rotary subRotary;
    private Rotary balanceRotary;
    private Rotary volumeMasterRotary;
    private LinearLayout subLayout;
    private LinearLayout balanceLayout;

    public Rotary getSubRotary() {
        return subRotary;
    }

    public Rotary getBalanceRotary() {
        return balanceRotary;
    }

    public Rotary getVolumeMasterRotary() {
        return volumeMasterRotary;
    }

    public MasterVolumesLayout(Context context) {
        super(context);
        initialize(context);
    }

    public MasterVolumesLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MasterVolumesLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Only the containing layout is hidden; the rotary inside keeps its value and enabled state.
     */
    public void hideSub() { subLayout.setVisibility(INVISIBLE); }

    public void hideBalance() { balanceLayout.setVisibility(INVISIBLE); }

    public void showSub() { subLayout.setVisibility(VISIBLE); }

    public void showBalance() { balanceLayout.setVisibility(VISIBLE); }

    private void initialize(Context context) {

        LayoutInflater.from(context).inflate(R.layout.master_volumes_layout, this);

        // Rotary is an interface, so the views with these ids must implement it or the cast throws
        // ClassCastException.
        subRotary = (Rotary) findViewById(R.id.small_rotary_sub);
        balanceRotary = (Rotary) findViewById(R.id.small_rotary_balance);
        volumeMasterRotary = (Rotary) findViewById(R.id.master_volume_large_rotary);
        subLayout = findViewById(R.id.sub_layout);
        balanceLayout = findViewById(R.id.balance_layout);
    }
}
