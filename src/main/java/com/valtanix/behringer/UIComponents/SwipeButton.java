/*
 * A swipe-to-confirm control that inflates R.layout.swipe_button into itself, follows a horizontal
 * drag of the cap image and reports the result to an OnChangeListener. A release past
 * actionConfirmPercentage of the view's width sets confirmed, calls swipeConfirmed, hides the cap
 * and switches to PROGRESS mode. Any other release, or a cancelled gesture, calls swipeCancelled
 * and puts the cap back at X 0. Once the swipe is confirmed, onTouchEvent skips the swipe
 * handling, and updateProgressBar drives the label.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.behringer.R;

public class SwipeButton extends RelativeLayout
{
    public enum SwipButtonMode
    {
        SWIPE, PROGRESS
    }

    public interface OnChangeListener
    {
        void swipeConfirmed();

        void swipeCancelled();
    }

    /**
     * Last text given to updateSwipeBoxText; updateProgressBar puts it back whenever no percentage
     * is shown.
     */
    private String swipeBoxMessage;
    private ImageView swipeBoxImageView;
    private TextView swipeBoxTextView;
    private ProgressBar completionProgressBar;
    private OnChangeListener onChangeListener;
    private Handler uiThreadHandler;

    /**
     * Fraction of the view's width that the release X must exceed to confirm; in a 500 px wide
     * view, a release must land past 400 px.
     */
    private float actionConfirmPercentage = 0.8f;

    private boolean initialized = false;
    /**
     * Set by a confirming release; while it is true, onTouchEvent returns true without moving the
     * cap or passing events to RelativeLayout.
     */
    private boolean confirmed = false;

    private float heldX;
    private int swipeBoxWidth = 50;
    private boolean needToInitLayout = true;

    private SwipButtonMode currentMode;

    /**
     * The layout is inflated and the child views are looked up before setSwipeMode, which does
     * nothing while completionProgressBar is still null.
     */
    public SwipeButton(Context context)
    {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.swipe_button, this);

        this.swipeBoxImageView = findViewById(R.id.swipe_box_image_view);
        this.swipeBoxTextView = findViewById(R.id.swipe_box_text_view);
        this.completionProgressBar = findViewById(R.id.completion_progress_bar);
        setSwipeMode(SwipButtonMode.SWIPE);
    }

    public SwipeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context
                .LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.swipe_button, this);

        this.swipeBoxImageView = findViewById(R.id.swipe_box_image_view);
        this.swipeBoxTextView = findViewById(R.id.swipe_box_text_view);
        this.completionProgressBar = findViewById(R.id.completion_progress_bar);
        setSwipeMode(SwipButtonMode.SWIPE);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context
                .LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.swipe_button, this);

        this.swipeBoxImageView = findViewById(R.id.swipe_box_image_view);
        this.swipeBoxTextView = findViewById(R.id.swipe_box_text_view);
        this.completionProgressBar = findViewById(R.id.completion_progress_bar);
        setSwipeMode(SwipButtonMode.SWIPE);
    }


    /**
     * Stores the listener, creates a Handler on the main looper, and puts the background, the
     * progress bar (at 0) and the mode back to the SWIPE state.
     */
    public void initSwipeButton(OnChangeListener onChangeListener)
    {
        this.onChangeListener = onChangeListener;
        this.uiThreadHandler = new Handler(Looper.getMainLooper());
        setBackgroundResource(R.drawable.slider_track_inactive_background);
        completionProgressBar.setProgress(0);
        setSwipeMode(SwipButtonMode.SWIPE);
    }


    /**
     * The bar gets the value truncated to int, while the label keeps one decimal: 42.7 sets
     * progress 42 and, in PROGRESS mode, the text Completed 42.7%. At 1 or below, or in SWIPE
     * mode, the stored message is shown instead.
     */
    public void updateProgressBar( float progressPercentage)
    {
        if (completionProgressBar != null)
        {
            completionProgressBar.setProgress((int) progressPercentage);
            if (currentMode == SwipeButton.SwipButtonMode.PROGRESS && progressPercentage > 1f)
            {
                this.swipeBoxTextView.setText(String.format("Completed %.1f%%", progressPercentage));
            } else
            {
                this.swipeBoxTextView.setText(this.swipeBoxMessage);
            }
        }
    }


    /**
     * The message is stored even when the text view is missing, so updateProgressBar can restore
     * it later.
     */
    public void updateSwipeBoxText(String text)
    {
        this.swipeBoxMessage = text;
        if (this.swipeBoxTextView != null)
        {
            this.swipeBoxTextView.setText(this.swipeBoxMessage);
        }
    }


    /**
     * The mode is recorded only when the progress bar exists; the two modes differ only in label
     * colour, since both set the inactive track background.
     */
    public void setSwipeMode(SwipButtonMode mode)
    {
        if (completionProgressBar != null)
        {
            this.currentMode = mode;
            if (currentMode == SwipButtonMode.SWIPE)
            {
                this.swipeBoxTextView.setTextColor(getResources().getColor(R.color.firmwareSwipeText));
                setBackgroundResource(R.drawable.slider_track_inactive_background);
            } else
            {
                this.swipeBoxTextView.setTextColor(getResources().getColor(android.R.color.white));
                setBackgroundResource(R.drawable.slider_track_inactive_background);
            }
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;
        if (isEnabled() && !confirmed)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A touch that starts right of the cap's right edge returns false, so Android
                    // sends this view no further events from that gesture.
                    if (event.getX() > (swipeBoxImageView.getX() + swipeBoxImageView.getWidth()))
                        return false;
                    else
                    {
                        swipeBoxImageView.setImageResource(R.drawable.slider_cap_active);
                        heldX = event.getX();
                        swipeBoxImageView.setX(heldX);
                        return handled;
                    }
                case MotionEvent.ACTION_MOVE:
                    heldX = event.getX();
                    // The cap's X is clamped so at most half of it can slide past either edge; the
                    // bounds are in this view's own coordinates, as the event's are.
                    heldX = Math.max(heldX, -(this.swipeBoxImageView.getWidth() / 2));
                    // Example: in a 400 px view with a 60 px cap, a drag to 450 holds the cap at
                    // 370, and a drag to -50 holds it at -30.
                    heldX = Math.min(heldX, this.getWidth() - (this.swipeBoxImageView.getWidth() / 2));
                    swipeBoxImageView.setX(heldX);
                    break;
                case MotionEvent.ACTION_UP:
                    float mightBeReleasedAt = event.getX();

                    swipeBoxImageView.setImageResource(R.drawable.slider_cap_inactive);

                    // The finger's release position decides, not the cap's: in a 500 px view, a
                    // release at 401 confirms and one at exactly 400 does not.
                    boolean actionConfirmed = mightBeReleasedAt > (getWidth() * (this.actionConfirmPercentage));

                    if (actionConfirmed)
                    {
                        Log.d("CONFIRMATION", "Action confirmed");
                        this.confirmed = true;

                        if (onChangeListener != null) onChangeListener.swipeConfirmed();
                        heldX = this.getWidth() - this.swipeBoxImageView.getWidth();
                        swipeBoxImageView.setX(heldX);
                        swipeBoxImageView.setVisibility(View.GONE);

                        setSwipeMode(SwipeButton.SwipButtonMode.PROGRESS);
                        // Must follow setSwipeMode, which sets the label white for PROGRESS; this
                        // line overrides that with the confirmed colour.
                        swipeBoxTextView.setTextColor(getResources().getColor(R.color.firmwareSwipeConfirmedText));

                    } else
                    {
                        Log.d("CONFIRMATION", "Action not confirmed");
                        if (onChangeListener != null) onChangeListener.swipeCancelled();
                        heldX = 0;
                        swipeBoxImageView.setX(heldX);
                    }

                    break;
                // A cancelled gesture resets the cap like a short release, without checking the
                // threshold.
                case MotionEvent.ACTION_CANCEL:
                    swipeBoxImageView.setImageResource(R.drawable.slider_cap_inactive);
                    if (onChangeListener != null) onChangeListener.swipeCancelled();
                    heldX = 0;
                    swipeBoxImageView.setX(heldX);
                    break;
                default:
                    break;
            }
            // also let RelativeLayout handle the event
            handled = super.onTouchEvent(event);
        }

        // For MOVE, UP and CANCEL this is the result of RelativeLayout.onTouchEvent; while the
        // view is disabled or confirmed it is true.
        return handled;
    }


}
