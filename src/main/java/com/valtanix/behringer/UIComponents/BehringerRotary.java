/*
 * Vertical fader control: a thin meter strip on the left with a sliding indicator, and a
 * ScrollWheel filling the rest, both built in code by initRotary, which must run before any value
 * is set or touch handled. Values map linearly onto the indicator's vertical position, maxValue at
 * the top and minValue at the bottom, so that its centre travels the whole height. Vertical drags
 * move the indicator, derive a new value and report it to the OnChangeListener. setCurrentValue is
 * ignored during a drag and deferred until the first layout while the view has no size.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.R;

public class BehringerRotary extends RelativeLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, OnTouchListener, Rotary
{
	private static final int METER_INDICATOR_IMAGE_VIEW_HEIGHT = 30;
	private static final int METER_INDICATOR_IMAGE_VIEW_WIDTH = 3;
	
	/**
	 * Created in initRotary on the main looper so that indicator and wheel updates posted from any
	 * thread are applied on the UI thread.
	 */
	private Handler uiThreadHandler;

	/**
	 * Guards initLayout so that a second initRotary call does not add the child views again.
	 */
	private boolean needToInitLayout = true;
	/**
	 * Stays true until the first global layout after a value was set; while true, setCurrentValue
	 * only stores the value because the heights are still zero.
	 */
	private boolean needToSetVolumeAfterLayout = true;
	
	/**
	 * Range given to initRotary; maxValue must differ from minValue or the position and value
	 * formulas divide by zero.
	 */
	private int minValue, maxValue, currentValue;
	
	/**
	 * Top of the indicator in parent pixels, kept between min = minus half the indicator height
	 * and max = view height minus half the indicator height; drag deltas are applied to it.
	 */
	private float currentY;
	
	private int resetValue = 0;

	private int scrollWheelImageOverflowHeight = 300;
	
	private GestureDetector gestureDetector;
	
	private OnChangeListener onChangeListener;
	
	private ImageView meterIndicatorImageView;
	private ImageView meterIndicatorBackgroundView;
	private ScrollWheel scrollWheel;
	
	/**
	 * Set by the first scroll event and cleared on finger up or cancel; while set, setCurrentValue
	 * returns without moving the indicator.
	 */
	private boolean isScolling;
	private boolean respondToDoubleTap;
	/**
	 * Last value reported to the listener by a drag or double tap, so repeated scroll events with
	 * the same value send nothing.
	 */
	private int lastSentValue;

	public BehringerRotary(Context context)
	{
		super(context);
		
	}
	
	public BehringerRotary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
	

	
	public BehringerRotary(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	@Override
	public void initRotary(int minValue, int maxValue, boolean bFillBarFromMiddle, OnChangeListener onChangeListener)
	{
		initRotary(minValue, maxValue, bFillBarFromMiddle, onChangeListener, 0);
	}

	@Override
	public void initRotary(int minValue, int maxValue, boolean bFillBarFromMiddle, OnChangeListener onChangeListener, int eqHPF_AllowedMaxValue)
	{
		initRotary(minValue, maxValue, bFillBarFromMiddle, onChangeListener, eqHPF_AllowedMaxValue, false);
	}

	/**
	 * The shorter overloads end here, and by default the control does not respond to double taps.
	 * The gesture detector uses this view as its listener, and initLayout builds the children that
	 * setCurrentValue and onScroll read without null checks.
	 */
	@Override
	public void initRotary(int minValue, int maxValue, boolean bFillBarFromMiddle, OnChangeListener onChangeListener, int eqHPF_AllowedMaxValue, boolean respondToDoubleTap)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;

		this.respondToDoubleTap = respondToDoubleTap;
		
		this.onChangeListener = onChangeListener;
		
		isScolling = false;
		
		uiThreadHandler = new Handler(Looper.getMainLooper());
		
		gestureDetector = new GestureDetector(getContext(), this);
		
		initLayout();
	}
	
	/**
	 * A value passed in while a drag is in progress is dropped, not queued.
	 */
	@Override
	public void setCurrentValue(final int value)
	{		
		if (isScolling)
			return;
		
		// These bounds let the indicator's centre reach the top and bottom edges; integer division
		// halves the height before the sign is applied.
		final float min = -(meterIndicatorImageView.getHeight()/2);
		final float max = getHeight() - (meterIndicatorImageView.getHeight()/2);
		
		// If have not been laid out yet, save value and set it later
		if(needToSetVolumeAfterLayout) {
			currentValue = value;
			// Each call made before layout adds its own one-shot listener, and each re-enters this
			// method with the latest stored currentValue once the flag is cleared.
			getViewTreeObserver().addOnGlobalLayoutListener(
		        new ViewTreeObserver.OnGlobalLayoutListener() {
	        	public void onGlobalLayout() {
					needToSetVolumeAfterLayout = false;
	                setCurrentValue(currentValue);
	                getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
	        });
		}
		// If the view has been laid out, set the volume
		else {
		
			currentValue = value;
		
			// Linear map from value to position. For example, view height 300 and indicator height
			// 60 give min -30 and max 270; with range 0..100, value 25 yields 270 - 0.25 * 300 =
			// 195. The clamp holds out-of-range values at an edge.
			currentY = max - (((float)(value-minValue)/(float)(maxValue-minValue)) * (max-min));
			float before = currentY;

			currentY = Math.max(min, Math.min(currentY, max));

			Log.d("Rotary", "min "+min+", max "+max+" before: "+before+" final: "+currentY);
			Log.d("Rotary", "meter height: "+meterIndicatorImageView.getHeight());
			
			// The position is applied through the handler, so it lands on the UI thread after this
			// method returns.
			uiThreadHandler.post(new Runnable() {
				public void run() {
					meterIndicatorImageView.setY(currentY);
					invalidate();
				}
			});
		}
	}

  
	@Override 
    public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return true;

        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        
        // The gesture detector reports no end of a scroll, so the scrolling flag is cleared here
        // on finger up or when the gesture is cancelled.
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isScolling)
        {
        	isScolling = false;
        }
            
        return super.onTouchEvent(ev);
    }

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	private void initLayout()
	{
		if (needToInitLayout)
		{
			needToInitLayout = false;
			
			FrameLayout meterFrameLayout = new FrameLayout(getContext());
			
			// A strip 6 dp wide, pinned left, with a 6 dp right margin; the scroll wheel is placed
			// against its id.
			RelativeLayout.LayoutParams meterFrameLayoutParams = new RelativeLayout.LayoutParams(Helpers.dpToPx(6), LayoutParams.MATCH_PARENT);
			meterFrameLayoutParams.addRule(ALIGN_PARENT_LEFT);
			meterFrameLayoutParams.setMargins(0, 0, Helpers.dpToPx(6), 0);
			
			meterFrameLayout.setId(R.id.meterIndicatorLayout);
			addView(meterFrameLayout, meterFrameLayoutParams);
			
			meterIndicatorBackgroundView = new ImageView(getContext());
			meterIndicatorBackgroundView.setImageResource(R.drawable.meter_indicator_background);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			meterIndicatorBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			meterFrameLayout.addView(meterIndicatorBackgroundView, layoutParams);
			
			meterIndicatorImageView = new ImageView(getContext());
			meterIndicatorImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			meterIndicatorImageView.setImageResource(R.drawable.meter_indicator);
			// The indicator is 30 dp tall with a 1 dp right margin; its vertical position comes
			// only from setY calls.
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Helpers.dpToPx(METER_INDICATOR_IMAGE_VIEW_HEIGHT));
			layoutParams.setMargins(0, 0, Helpers.dpToPx(1), 0);
			meterFrameLayout.addView(meterIndicatorImageView, layoutParams);
			
			scrollWheel = new ScrollWheel(getContext());
			scrollWheel.setId(R.id.scrollWheel);
			RelativeLayout.LayoutParams scrollWheelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// RIGHT_OF reads the frame's id here, so the setId call above must come before this
			// rule is built.
			scrollWheelParams.addRule(RIGHT_OF, meterFrameLayout.getId());
			addView(scrollWheel, scrollWheelParams);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) 
	{
		// Resets the value to resetValue and moves the indicator there.
		if (respondToDoubleTap) {
			// The listener is told even when the value was already resetValue, which is 0 in this
			// class, and lastSentValue is synced so that the next drag compares against it.
			setCurrentValue(resetValue);
			lastSentValue = currentValue;
			onChangeListener.currentValueChanged(currentValue);
			invalidate();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) 
	{
		return false;
	}

	/**
	 * Returning true for the down event makes onTouchEvent claim the gesture, so the following
	 * move and tap events reach the detector.
	 */
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Adjust position of the meter indicator if the view has been resized
        if(meterIndicatorImageView != null) {
	        // Re-derives the position from currentValue with the new height, using the same
	        // mapping as setCurrentValue, so a resize keeps the value in place; unlike
	        // setCurrentValue, this is not blocked by a drag.
	        final float min = -(meterIndicatorImageView.getHeight()/2);
	        final float max = getHeight() - (meterIndicatorImageView.getHeight()/2);
	        currentY = max - (((float)(currentValue-minValue)/(float)(maxValue-minValue)) * (max-min));
	        currentY = Math.max(min, Math.min(currentY, max));
	        Log.d("Rotary", "min "+min+", max "+max+" final: "+currentY);
	        Log.d("Rotary", "meter height: "+meterIndicatorImageView.getHeight());
			meterIndicatorImageView.setY(currentY);
        }
    }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		isScolling = true;
		// Calculate new value
        final float min = -(meterIndicatorImageView.getHeight()/2);
        final float max = getHeight() - (meterIndicatorImageView.getHeight()/2);
		final float previousY = currentY;
        // distanceY is the previous finger y minus the current one, so dragging up lowers currentY
        // and raises the value. The divisor reduces to distanceY * max / (dp(2) * dp(50)): at
        // density 1 with max 270, a 10 px drag moves the indicator 27 px, so travel scales with
        // the view's height.
        currentY -= distanceY/(Helpers.dpToPx(2.0f)/((max)/Helpers.dpToPx(50)));
        currentY = Math.max(min, Math.min(currentY, max));
		// Inverse of the position mapping, truncated toward zero: currentY 195 with min -30, max
		// 270 and range 0..100 gives (75 / 300) * 100 = 25.
		currentValue = (int)((max-currentY)/(max-min)*(float)(maxValue-minValue) + minValue);
        
     // If value has changed, update the UI and then tell the listener
     		if (lastSentValue != currentValue)
     		{
     			lastSentValue = currentValue;
     			onChangeListener.currentValueChanged(currentValue);
     		}
        
        // The wheel turns by the same pixel delta the indicator moved, with upward drags giving a
        // positive amount.
        uiThreadHandler.post(new Runnable() {
			public void run() {
				scrollWheel.scroll((int)(previousY - currentY));
				meterIndicatorImageView.setY(currentY);
			}
		});
        
      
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

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
	    if (gestureDetector.onTouchEvent(event))
    		return true;

        // When this view is installed as a touch listener, release after a drag re-sends the final
        // value even if it is unchanged, whereas onTouchEvent only clears the flag.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isScolling)
        {
        	isScolling = false;
        	onChangeListener.currentValueChanged(currentValue);
        }
        return false;
	}  
}
