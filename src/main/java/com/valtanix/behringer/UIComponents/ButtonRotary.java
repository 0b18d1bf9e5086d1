/*
 * Square multi-position knob whose rotor image turns between -135 and 135 degrees, split into
 * equal sectors, one per option; the option count and overlay image names come from the Speaker
 * control key. A tap selects the sector under the finger and animates there. A vertical drag turns
 * the rotor freely and updates the selected option live, and release snaps it to that option's
 * centre. Each new option is reported to the OnChangeListener and shown by swapping the on overlay
 * image. initRotary must run before touch input, and setSpeaker before setValueKey for
 * speaker-dependent images to apply.
 */
package com.valtanix.behringer.UIComponents;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtanix.behringer.R;
import com.valtanix.behringer.helpers.UIHelpers;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;

public class ButtonRotary extends RelativeLayout implements GestureDetector.OnGestureListener
{
	private static final float minAngle = -135;
	private static final float maxAngle = 135;
	private static final float angleRange = (maxAngle-minAngle);
	private static final int buttonRotaryAnimDuration = 200;
	private static final int buttonRotarySpinnerAnimScale = 2;
	
	/**
	 * Rotor angle in degrees: the drag position while scrolling, otherwise the rotation read at
	 * the start of the last animation.
	 */
	private float currentAngle;
	
	private int numberOfOptions;
	/**
	 * Selected option index; it is -1 after setValueKey, so the next value is always applied and
	 * reported.
	 */
	private int currentValue;
	
	private GestureDetector gestureDetector;
	
	private OnChangeListener onChangeListener;
	
	private ImageView rotorImageView;
	private ImageView offButtonImageView;
	private ImageView onButtonImageView;
	
	/**
	 * True from the first scroll event until release; it blocks setValue so that outside updates
	 * do not fight the finger.
	 */
	private boolean isScolling;
	
	private Speaker.SpeakerControlValueKey valueKey;
	private Speaker speaker = null;
	
    /**
     * Prefix of the on overlay drawable names, completed in animateButtonToValue by appending the
     * option index.
     */
    String resourceString = "";
	
	public ButtonRotary(Context context)
	{
		super(context);		
		initLayout();
	}
	
	public ButtonRotary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout();
    }

	public ButtonRotary(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayout();
    }

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Keep the view square, using the smaller of the two dimensions
		if(parentWidth > parentHeight){
			super.onMeasure(MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
		} else if(parentWidth <= parentHeight) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY));
		}
	}

	public void initRotary(Speaker.SpeakerControlValueKey valueKey, OnChangeListener onChangeListener) {
		
		this.onChangeListener = onChangeListener;
		isScolling = false;

		gestureDetector = new GestureDetector(getContext(), this);
		
		setValueKey(valueKey);
	}

	public void setSpeaker(Speaker speaker) {
		this.speaker = speaker;
	}

	public void setValueKey(Speaker.SpeakerControlValueKey valueKey) {
		// Resetting to -1 forces the next animateButtonToValue call through, since the option set
		// may have changed.
		currentValue = -1;
		this.valueKey = valueKey;
		configureFromValueKey();
	}

	public void setValue(int value, boolean informListener) {
		if (isScolling)		
			return;

		rotorImageView.setAnimation(null);

		animateToValue(value, informListener);
	}
	
	@Override 
    public boolean onTouchEvent(MotionEvent ev) {

        if (!isEnabled() || gestureDetector.onTouchEvent(ev))
            return true;
        
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isScolling)
        {
        	isScolling = false;
    		// Snaps the rotor to the centre of the sector it was dragged into; onScroll has
    		// usually already sent this value, so the equality check in animateButtonToValue skips
    		// repeating the overlay and listener update.
    		animateToValue(valueFromAngle(currentAngle), true);
        }
            
        return super.onTouchEvent(ev);
    }
	
	private int valueFromAngle(float angle)
	{
		// Folds the angle into -180..180; for example, a tap below-left of centre gives 240, which
		// becomes -120.
		angle = angle % 360;
		if (angle > 180)
			angle -= 360;
		
		// Sector index from the angle: with 3 options, 0 degrees gives floor(3 * 135 / 270) = 1,
		// and 135 gives 3, which is clamped to 2. Angles outside the arc clamp to the first or
		// last option.
		int value = (int)Math.floor((float)(numberOfOptions * (angle - minAngle)) / (angleRange));
		return Math.max(0, Math.min(value, numberOfOptions-1));
	}

	private float angleFromValue(int value)
	{
		// Centre of the value's sector: with 3 options, value 0 gives 0.5 * 270 / 3 - 135 = -90
		// and value 1 gives 0.
		return ((((float)value + 0.5f) * angleRange) / (float)numberOfOptions) + minAngle;
	}

	private void configureFromValueKey() {
		// Most counts come from the sizes of the matching payload enums, three keys have fixed
		// counts, and any other key gets 0 options.
		switch (valueKey)
		{
			case HPF:
				numberOfOptions = SettingsBDataPayload.HPFSetting.values().length;
				break;
			case Crossover:
				numberOfOptions = SettingsBDataPayload.Crossover.values().length;
				break;
			case Mode:
				numberOfOptions = SettingsADataPayload.ModeSetting.values().length;
				break;	
			case LogoSetting:
				numberOfOptions = SettingsBDataPayload.LogoSetting.values().length;
				break;
			case Position:
				numberOfOptions = 3;
				break;
			case BacklightDim:
				numberOfOptions = 2;
				break;
			case PhaseInvert:
				numberOfOptions = SettingsBDataPayload.PhaseInvert.values().length;
				break;
			case MonoSumming:
				numberOfOptions = 2;
				break;
			default:
				numberOfOptions = 0;
				break;
		}

		setButtonImageViews();
	}

	private void setButtonImageViews() {

		// If value key is position, check if the speaker is placed at a corner.
		// If at a corner, show the IP version of the positions.

		// Set up off button image view
		resourceString = "button_rotary_"+valueKey.toString().toLowerCase();
		// Names take the form button_rotary_<key>, with _ip added for Position when the speaker's
		// position setting is exactly the corner class, then _off for the off image;
		// speaker-dependent names apply only if setSpeaker ran first.
		if (valueKey == Speaker.SpeakerControlValueKey.Position && (speaker!= null && speaker.getSettingsA().getPositionSetting().getClass() == SettingsADataPayload.CornerSpeakerSettings.class)) {
			resourceString = resourceString+"_ip";
		}
		offButtonImageView.setImageResource(UIHelpers.getResId(resourceString+"_off", R.drawable.class));

		// Set up on button image views
		resourceString = resourceString+"_on_";
		// On images add _on_, and for Position on a stand-placed speaker whose model reports false
		// from isiXModel they also add alt_, giving for example button_rotary_position_on_alt_2
		// once the index is appended.
		if (valueKey == Speaker.SpeakerControlValueKey.Position && (speaker!= null && speaker.getSettingsA().getPositionSetting().getClass() == SettingsADataPayload.StandSpeakerSettings.class) && !speaker.getSpeakerModel().isiXModel()) {
			resourceString = resourceString+"alt_";
		}
	}

	public Speaker.SpeakerControlValueKey getValueKey()
	{
		return valueKey;
	}

	private void initLayout()
	{
		// Background, rotor, off overlay and on overlay are stacked in this order, all filling the
		// view; only the rotor rotates.
		setBackgroundResource(R.drawable.button_rotary_back);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rotorImageView = new ImageView(getContext());
		rotorImageView.setImageResource(R.drawable.button_rotary_front);
		rotorImageView.setLayoutParams(layoutParams);
		addView(rotorImageView);
		
		offButtonImageView = new ImageView(getContext());
		offButtonImageView.setLayoutParams(layoutParams);
		addView(offButtonImageView);

		onButtonImageView = new ImageView(getContext());
		onButtonImageView.setLayoutParams(layoutParams);
		addView(onButtonImageView);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		// Nothing needs to happen here, gestureDetector needs to return true or the rest won't work!
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		// Angle of the tap around the centre, shifted by 90 degrees so that straight up is 0 and
		// clockwise is positive: right of centre gives 90, below gives 180, and left gives 270
		// before folding.
		float x = e.getX() - (getMeasuredWidth()/2);
		float y = e.getY() - (getMeasuredHeight()/2);
		double radiansResult = Math.atan2(y, x);
		float degrees = (float)((radiansResult * 180) / Math.PI) + 90;
		setValue(valueFromAngle(degrees), true);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		isScolling = true;

		rotorImageView.setAnimation(null);
		// Pivot at the centre so that setRotation turns the rotor in place.
		rotorImageView.setPivotX(rotorImageView.getWidth()/2);
		rotorImageView.setPivotY(rotorImageView.getHeight()/2);
		// Dragging up (positive distanceY) turns clockwise by one degree per 5 px, so a 50 px drag
		// adds 10 degrees; the result is clamped to the arc.
		currentAngle = rotorImageView.getRotation() + (distanceY/5);
		currentAngle = Math.max(minAngle, Math.min(currentAngle, maxAngle));
		
		// The overlay and listener follow the sector live during the drag, while the rotor itself
		// is set without animation.
		animateButtonToValue(valueFromAngle(currentAngle), true);
		
		rotorImageView.setRotation(currentAngle);
				
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}
	
	private void animateToValue(int value, boolean informListener) {
		float destination = angleFromValue(value);
		currentAngle = rotorImageView.getRotation();
		
		if (currentAngle != destination)
		{
			ObjectAnimator anim = ObjectAnimator.ofFloat(rotorImageView, "rotation", destination);
			// Duration is 2 ms per degree travelled; for example, -90 to 0 takes 180 ms.
			anim.setDuration((long)Math.abs(buttonRotarySpinnerAnimScale * (destination - currentAngle)));
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			// An earlier turn still running is cancelled, so the rotor ends at this value.
			anim.setAutoCancel(true);
			anim.start();
		}
		
		animateButtonToValue(value, informListener);
	}

	private void animateButtonToValue(int value, boolean informListener)
	{
		// Skips repeats of the current option; the -1 sentinel lets the first value through.
		if (currentValue >= 0 && currentValue == value)
			return;

		currentValue = value;
		
		// With informListener false, a value is displayed without notifying the listener.
		if (informListener)
			onChangeListener.valueChanged(value);
		
		// The drawable is resolved by name from resourceString plus the index, and the on overlay
		// then changes through the animated swap in UIHelpers.
		int drawableResId = UIHelpers.getResId(resourceString+Integer.toString(value), R.drawable.class);
		
		UIHelpers.ImageViewAnimatedChange(getContext(), onButtonImageView, drawableResId);
	}
	
	public interface OnChangeListener
	{
		void valueChanged(int value);
	}
}
