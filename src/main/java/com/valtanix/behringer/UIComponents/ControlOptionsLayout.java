/*
 * Builds a vertical column with one button for each speaker setting. Each button is kept in a
 * LinkedHashMap, so the map's key order matches the on-screen order. setSpeaker rebuilds the
 * column from the model's features and then highlights the first key. A tap runs selectKey, which
 * repaints every button's background, and only then calls the delegate. updateControlButtonState
 * rewrites a label as "Key: state", and removeAllViews keeps the views and the map in step.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valtanix.behringer.R;
import com.valtanix.behringer.models.Speaker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings page's list of options, one button each showing the option's name and state. The
 * first option is selected to begin with; a tap selects another and tells the delegate.
 */
public class ControlOptionsLayout extends LinearLayout {

    /**
     * Called after selectKey has run, so getSelectedKey already returns the tapped key during the
     * callback.
     */
    public interface Delegate {
        void onOptionStateChanged(Speaker.SpeakerControlValueKey selectedKey);
    }

    private Delegate delegate;
    /**
     * Null from removeAllViews until setSpeaker selects the first option again.
     */
    private Speaker.SpeakerControlValueKey selectedKey;
    /**
     * Filled in the order of the addOption calls, which is also the layout's child order, so the
     * first key is the top button.
     */
    private final Map<Speaker.SpeakerControlValueKey, Button> optionButtons = new LinkedHashMap<>();

    public ControlOptionsLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ControlOptionsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds a button for each option the speaker's model has. Mode and the backlight are in
     * every model's settings.
     */
    public void setSpeaker(Speaker speaker) {
        // Runs the override below, which also empties optionButtons and the selection, so a second
        // speaker does not keep the first one's buttons.
        removeAllViews();
        Speaker.SpeakerModel speakerModel = speaker.getSpeakerModel();
        // Position is added once whether the model has one placement feature or both.
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionCorner) || speakerModel.hasFeature(Speaker.SpeakerModel.Feature.PositionStand)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.Position);
        }
        addOption(speaker, Speaker.SpeakerControlValueKey.Mode);
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Phase)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.PhaseInvert);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.HPF)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.HPF);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Crossover)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.Crossover);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.Logo)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.LogoSetting);
        }
        if (speakerModel.hasFeature(Speaker.SpeakerModel.Feature.MonoSumming)) {
            addOption(speaker, Speaker.SpeakerControlValueKey.MonoSumming);
        }
        addOption(speaker, Speaker.SpeakerControlValueKey.BacklightDim);

        // Mode and BacklightDim are added unconditionally, so the map is not empty here and next()
        // has a key: Position when the model has it, otherwise Mode.
        selectKey(optionButtons.keySet().iterator().next());
    }

    /**
     * Null when no option is shown.
     */
    public Speaker.SpeakerControlValueKey getSelectedKey() {
        return selectedKey;
    }

    /**
     * Keys without a button, such as a feature the model lacks, are ignored; for example HPF with
     * state "Off" is shown as "HPF: Off".
     */
    public void updateControlButtonState(Speaker.SpeakerControlValueKey key, String state) {
        Button optionButton = optionButtons.get(key);
        if (optionButton != null) {
            optionButton.setText(key + ": " + state);
        }
    }

    public void enable() {
        setOptionsEnabled(true);
    }

    public void disable() {
        setOptionsEnabled(false);
    }

    /**
     * Overridden so that clearing the layout also drops the button map and the selection, keeping
     * updateControlButtonState from writing to detached buttons.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        optionButtons.clear();
        selectedKey = null;
    }

    private void setOptionsEnabled(boolean enabled) {
        for (Button optionButton : optionButtons.values()) {
            optionButton.setEnabled(enabled);
        }
    }

    /**
     * The key is final so the click listener can select and report this exact key later.
     */
    private void addOption(Speaker speaker, final Speaker.SpeakerControlValueKey key) {
        Button optionButton = new Button(getContext());
        optionButton.setTextColor(Color.WHITE);
        optionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKey(key);
                if (delegate != null) {
                    delegate.onOptionStateChanged(key);
                }
            }
        });
        optionButtons.put(key, optionButton);
        addView(optionButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Comes after the put above because updateControlButtonState finds the button through the
        // map.
        updateControlButtonState(key, speaker.getStringValueForControlOption(key));
    }

    private void selectKey(Speaker.SpeakerControlValueKey key) {
        selectedKey = key;
        // Enum constants are single instances, so == matches exactly the chosen button; every
        // other button gets the not-selected background.
        for (Map.Entry<Speaker.SpeakerControlValueKey, Button> entry : optionButtons.entrySet()) {
            entry.getValue().setBackgroundResource(entry.getKey() == key ? R.drawable.input_line_background_selected : R.drawable.input_line_background_not_selected);
        }
    }
}
