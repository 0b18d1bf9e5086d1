/*
 * Lock panel with a switch, a password field and master/slave status labels, reporting user
 * actions to a Delegate. Checking the switch collapses the panel to the password field and raises
 * the soft keyboard. Pressing Done with exactly minimumPasswordLength characters restores the
 * panel and hands the password to onPasswordChanged. Unchecking restores the panel at once and
 * calls onLockStatusChanged. Programmatic state goes through setMasterLocked and setSlaveLocked,
 * which recolour the labels and move the switch while ignoreCheckChangedListener keeps the
 * listener from reacting.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valtanix.behringer.R;

public class LockView extends LinearLayout {

    public interface Delegate {
        void onLockStatusChanged(boolean locked);
        void onPasswordChanged(String newPassword);
    }

    private Switch lockSwitch;
    private EditText lockPasswordEditText;
    private ImageView lockedImageView;
    private ImageView unlockImageView;
    private View spacingView;
    private LinearLayout statusTextContainer;
    private TextView masterLockTextView;
    private TextView slaveLockTextView;
    /**
     * Done is accepted only when the length equals this exactly; with 4, both 3 and 5 characters
     * leave the field open.
     */
    private int minimumPasswordLength = 4;
    /**
     * Raised by calculateLocked around setChecked so a programmatic switch change skips the UI
     * changes and delegate calls in the listener.
     */
    private boolean ignoreCheckChangedListener = false;
    private boolean isLinked = false;
    private boolean masterLocked = false;
    private boolean slaveLocked = false;
    private Delegate delegate;

    public boolean isLinked() {
        return isLinked;
    }

    /**
     * Also called from the listeners to re-apply label visibility after other views are shown or
     * hidden; it does not re-sync the switch, which uses isLinked only inside calculateLocked.
     */
    public void setLinked(boolean linked) {
        isLinked = linked;
        if (isLinked)
            showLockTextView();
        else
            hideLockTextView();
    }

    public boolean isMasterLocked() {
        return masterLocked;
    }

    /**
     * Recolours the labels and re-syncs the switch without any delegate callback.
     */
    public void setMasterLocked(boolean masterLocked) {
        this.masterLocked = masterLocked;

        calculateLocked();
    }

    public boolean isSlaveLocked() {
        return slaveLocked;
    }

    public void setSlaveLocked(boolean slaveLocked) {
        this.slaveLocked = slaveLocked;

        calculateLocked();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only the switch is affected; the password field keeps its state.
     */
    public void enable() {
        lockSwitch.setEnabled(true);
    }

    public void disable() {
        lockSwitch.setEnabled(false);
    }

    public LockView(Context context) {
        super(context);
        initialize(context);
    }

    public LockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void hideLockTextView() {
        masterLockTextView.setVisibility(GONE);
        slaveLockTextView.setVisibility(GONE);
    }

    private void showLockTextView() {
        masterLockTextView.setVisibility(VISIBLE);
        slaveLockTextView.setVisibility(VISIBLE);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lock_view, this);

        lockSwitch = findViewById(R.id.lockSwitch);
        lockPasswordEditText = findViewById(R.id.lockPasswordEditText);
        lockedImageView = findViewById(R.id.lockedImageView);
        unlockImageView = findViewById(R.id.unlockImageView);
        spacingView = findViewById(R.id.spacingView);
        statusTextContainer = findViewById(R.id.statusTextContainer);

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A change made by calculateLocked: consume the flag and do nothing else.
                if (ignoreCheckChangedListener)
                    ignoreCheckChangedListener = false;
                else if (isChecked) {
                    // The user locked: the panel collapses to the password field, and the delegate
                    // hears nothing until a password is confirmed with Done.
                    masterLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.locked));
                    slaveLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.locked));
                    lockedImageView.setImageResource(R.drawable.lock_locked);
                    lockedImageView.setVisibility(GONE);
                    unlockImageView.setVisibility(GONE);
                    lockSwitch.setVisibility(GONE);
                    // Re-applies label visibility from the current linked state.
                    setLinked(isLinked);
                    statusTextContainer.setVisibility(GONE);
                    spacingView.setVisibility(GONE);
                    lockPasswordEditText.setVisibility(VISIBLE);
                    lockPasswordEditText.requestFocus();
                    // Focus has just moved to the field, so the keyboard opens for it;
                    // SHOW_IMPLICIT makes this a request rather than a forced open.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(lockPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                else {
                    // The user unlocked: the full panel is restored. This branch is the only
                    // caller of onLockStatusChanged, so the value passed is always false.
                    masterLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.unLocked));
                    slaveLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.unLocked));
                    lockedImageView.setImageResource(R.drawable.lock_unlocked);
                    lockPasswordEditText.setVisibility(GONE);
                    lockedImageView.setVisibility(VISIBLE);
                    unlockImageView.setVisibility(VISIBLE);
                    lockSwitch.setVisibility(VISIBLE);
                    setLinked(isLinked);
                    statusTextContainer.setVisibility(VISIBLE);
                    spacingView.setVisibility(VISIBLE);

                    if (delegate != null)
                        delegate.onLockStatusChanged(isChecked);
                }
            }
        });

        // The switch listener above reads these two fields only when it runs, which happens after
        // initialize has assigned them.
        masterLockTextView = findViewById(R.id.masterLockTextView);
        slaveLockTextView  = findViewById(R.id.slaveLockTextView);

        lockPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Any other action, or a wrong length, leaves the field open. Returning false
                // leaves the event unconsumed, so default editor action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && textView.length() == minimumPasswordLength) {
                    String enteredPassword = textView.getText().toString();
                    textView.setVisibility(GONE);
                    // The password is copied before clearing, so the next lock starts with an
                    // empty field.
                    textView.setText("");
                    lockedImageView.setVisibility(VISIBLE);
                    unlockImageView.setVisibility(VISIBLE);
                    lockSwitch.setVisibility(VISIBLE);
                    setLinked(isLinked);
                    statusTextContainer.setVisibility(VISIBLE);
                    spacingView.setVisibility(VISIBLE);


                    if (delegate != null)
                        delegate.onPasswordChanged(enteredPassword);
                }
                return false;
            }
        });
    }

    /**
     * Each label is coloured from its own flag. When linked, the switch is checked if either side
     * is locked, e.g. master false and slave true gives checked; when unlinked, only master
     * counts.
     */
    private void calculateLocked() {
        if (masterLocked)
            masterLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.locked));
        else
            masterLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.unLocked));

        if (slaveLocked)
            slaveLockTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.locked));
        else
            slaveLockTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.unLocked));

        // The flag must be set before setChecked so the listener ignores the change it triggers.
        ignoreCheckChangedListener = true;

        if (isLinked) {
            lockSwitch.setChecked(slaveLocked || masterLocked);
        }
        else {
            lockSwitch.setChecked(masterLocked);
        }

        // Reset here too because setChecked with an unchanged value fires no listener, which would
        // leave the flag set and swallow the next real user toggle.
        ignoreCheckChangedListener = false;
    }
}
