/*
 * Builds one label and one SeekBar per band, where progress 0..2*EQ_RANGE stands for gain
 * -EQ_RANGE..EQ_RANGE, shifted by EQ_RANGE in each direction. initEQ must run before the setters,
 * because it stores the listener, rebuilds the views and assigns the band fields. midSeekBar stays
 * null for a model without a mid band, so the mid setter and setEnabled skip it. A drag is turned
 * back into a gain and routed to the listener method for the bar it came from.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtanix.behringer.R;

/**
 * One slider a band: bass, mid (only when the model has it) and treble. Values run from -EQ_RANGE
 * to EQ_RANGE; only a user's drag reaches the listener.
 */
public class EQSliders extends LinearLayout {

    public interface OnChangeListener {
        void bassValueChanged(int bassValue);
        void midValueChanged(int midValue);
        void trebleValueChanged(int trebleValue);
    }

    /**
     * 15 gives 31 positions: progress 0 is -15, 15 is flat and 30 is +15.
     */
    private static final int EQ_RANGE = 15;

    private SeekBar bassSeekBar;
    private SeekBar midSeekBar;
    private SeekBar trebleSeekBar;
    /**
     * Read when a drag arrives rather than captured, so the listener from the latest initEQ is the
     * one called.
     */
    private OnChangeListener onChangeListener;

    public EQSliders(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public EQSliders(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initEQ(boolean hasMid, OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
        // Without this, a second initEQ would stack another set of labels and bars under the
        // first.
        removeAllViews();
        bassSeekBar = addSlider("Bass");
        // Null when the model has no mid band; setSliderValue and setEnabled check for that.
        midSeekBar = hasMid ? addSlider("Mid") : null;
        trebleSeekBar = addSlider("Treble");
    }

    /**
     * A mid value is ignored when the model has no mid band; each band is set independently.
     */
    public void resetEQWithValues(int bassValue, int midValue, int trebleValue) {
        setBassValue(bassValue);
        setMidValue(midValue);
        setTrebleValue(trebleValue);
    }

    public void setBassValue(int value) {
        setSliderValue(bassSeekBar, value);
    }

    public void setMidValue(int value) {
        setSliderValue(midSeekBar, value);
    }

    public void setTrebleValue(int value) {
        setSliderValue(trebleSeekBar, value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (SeekBar seekBar : new SeekBar[]{bassSeekBar, midSeekBar, trebleSeekBar}) {
            if (seekBar != null) {
                seekBar.setEnabled(enabled);
            }
        }
    }

    private void setSliderValue(SeekBar seekBar, int value) {
        if (seekBar != null) {
            // A bass of 5 becomes progress 20 and a treble of -3 becomes 12; SeekBar clamps
            // anything outside 0..30.
            seekBar.setProgress(value + EQ_RANGE);
        }
    }

    private SeekBar addSlider(String label) {
        TextView labelTextView = new TextView(getContext());
        labelTextView.setText(label);
        labelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.eqTextColor));
        addView(labelTextView);

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(2 * EQ_RANGE);
        // Starts flat, at gain 0, until the speaker's values are set.
        seekBar.setProgress(EQ_RANGE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values set from the speaker come in with fromUser false and are not echoed.
                if (!fromUser || onChangeListener == null) {
                    return;
                }
                // Progress 3 gives -12, and progress 30 gives +15.
                int value = progress - EQ_RANGE;
                if (seekBar == bassSeekBar) {
                    onChangeListener.bassValueChanged(value);
                } else if (seekBar == midSeekBar) {
                    onChangeListener.midValueChanged(value);
                } else {
                    onChangeListener.trebleValueChanged(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return seekBar;
    }
}
