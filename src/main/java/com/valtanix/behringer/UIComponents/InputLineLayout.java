/*
 * Custom LinearLayout that inflates a row holding a button, a label, a rotary control and a level
 * meter, and exposes the button, rotary and meter through getters. The label is chosen from XML
 * attributes. A labelText string shows the text view and hides the image. Otherwise a labelImage
 * drawable does the reverse, and with neither, both keep their inflated visibility. If the text
 * wraps onto more than one line after layout, its horizontal scale is shrunk once.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.behringer.R;

public class InputLineLayout extends LinearLayout {

    private Rotary inputRotary;
    private MeterLevelView meterLevelView;
    private TextView labelTextView;
    private ImageView labelImageView;
    private Button eqReverbButton;
    /**
     * Set only when a text label is given, and cleared on the first shrink, so onLayout narrows
     * the text at most once.
     */
    private boolean rescaleLabelTextIfNeeded;

    public Button getEqReverbButton() { return eqReverbButton; }

    public Rotary getInputRotary() { return inputRotary; }

    public MeterLevelView getMeterLevelView() { return meterLevelView; }

    public InputLineLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    public InputLineLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public InputLineLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Line count is only reliable after layout, so the check lives here. Example: scale 1.0
        // becomes 0.75, and because the flag is cleared first, a later layout that still wraps
        // does not go on to 0.5625.
        if (labelTextView.getLineCount() > 1 && rescaleLabelTextIfNeeded) {
            rescaleLabelTextIfNeeded = false;
            labelTextView.setTextScaleX(labelTextView.getTextScaleX()*.75f);
        }
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        String text = null;
        Drawable labelImage = null;

        if (attributeSet != null) {
            // Attributes are read only when inflated from XML; the TypedArray is recycled in
            // finally even if a read throws.
            TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.InputLineLayout, 0, 0);
            try {
                text = ta.getString(R.styleable.InputLineLayout_labelText);
                labelImage = ta.getDrawable(R.styleable.InputLineLayout_labelImage);
            } finally {
                ta.recycle();
            }
        }

        // Inflating with this as root attaches the row's views to this view, and inflate then
        // returns the root, which is this LinearLayout, so the cast holds.
        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.input_line_layout, this);

        eqReverbButton = content.findViewById(R.id.eqReverbButton);
        labelTextView = content.findViewById(R.id.labelTextView);
        labelImageView = content.findViewById(R.id.labelImageView);
        inputRotary = (Rotary) content.findViewById(R.id.inputRotary);
        meterLevelView = content.findViewById(R.id.meterLevelView);

        // Text wins over the image when both attributes are set.
        if (text != null) {
            labelImageView.setVisibility(View.GONE);
            labelTextView.setVisibility(View.VISIBLE);
            labelTextView.setText(text);

            rescaleLabelTextIfNeeded = true;
        }
        else if (labelImage != null) {
            labelImageView.setVisibility(View.VISIBLE);
            labelTextView.setVisibility(View.GONE);
            labelImageView.setImageDrawable(labelImage);
        }
    }
}
