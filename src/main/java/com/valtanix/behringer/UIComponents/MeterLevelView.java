/*
 * Horizontal level meter drawn as a rounded background with a fill inset by borderWidth.
 * setProgress sets the level and setClipPercentage a threshold, both as fractions of the inner
 * width, and each triggers a redraw. The fill is painted in the clipping colour up to the level,
 * then the progress colour is painted over it up to the smaller of level and threshold. As a
 * result, only the part beyond the threshold shows in the clipping colour. The rounded clip paths
 * depend on size and are rebuilt in onSizeChanged.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valtanix.behringer.R;

public class MeterLevelView extends View {

    private static final String TAG = "MeterLevelView";

    private int cornerRadius;
    private Paint backgroundPaint;

    /**
     * The default 5 applies only when there are no XML attributes; with attributes, a missing
     * borderWidth reads as 0.
     */
    private int borderWidth = 5;
    private Paint progressPaint;
    private Paint clipPaint;

    /**
     * Not clamped: a level above 1 reaches past the inner edge but is cut off by the progress clip
     * path, and a negative level gives an empty rect that draws nothing.
     */
    private float progress;
    private float clipValue;

    private Rect backgroundRect;
    private Rect progressRect;

    private Path progressClipPath;
    private Path backgroundClipPath;

    public MeterLevelView(Context context) {
        super(context);
        initialize(context, null);
    }

    public MeterLevelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MeterLevelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;

        invalidate();
    }

    public void setClipPercentage(float clipPercentage) {
        this.clipValue = clipPercentage;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The outer path covers the whole view, while the inner one is inset by borderWidth on
        // each side with the same corner radius, leaving the border strip visible around the fill.
        backgroundClipPath = new Path();
        backgroundClipPath.addRoundRect(new RectF(0F,0F,w,h), cornerRadius, cornerRadius, Path.Direction.CW);
        backgroundClipPath.close();

        progressClipPath = new Path();
        progressClipPath.addRoundRect(new RectF(borderWidth,borderWidth,w-borderWidth,h-borderWidth), cornerRadius, cornerRadius, Path.Direction.CW);
        progressClipPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw background
        canvas.getClipBounds(backgroundRect);
        // Each clip is wrapped in save and restore so the background clip does not limit the
        // progress drawing.
        canvas.save();
        canvas.clipPath(backgroundClipPath);
        canvas.drawRect(backgroundRect, backgroundPaint);
        canvas.restore();

        // With width 110, border 5 and progress 0.5, this gives 50 px; the rect right edge is then
        // 55.
        int progressWidth = (int)(progress * (canvas.getWidth() - borderWidth*2));
        // Example: width 110, border 5, progress 0.8, clip 0.6 gives progressWidth 80 and
        // clipWidth 60, so pixels 65 to 85 show in the clipping colour.
        int clipWidth   = (int)(Math.min(progress,clipValue) * (canvas.getWidth() - borderWidth*2));

        //Draw progress rect: the full level in the clipping colour, then the part up to the clip value over it
        canvas.save();
        canvas.clipPath(progressClipPath);

        // Both rects start at borderWidth, so the filled part is the computed width long.
        progressRect.set(borderWidth, borderWidth, borderWidth+progressWidth, canvas.getHeight()-borderWidth);
        canvas.drawRect(progressRect, clipPaint);

        // Drawn second so it covers the clipping-coloured fill up to the clip width.
        progressRect.set(borderWidth, borderWidth, borderWidth+clipWidth, canvas.getHeight()-borderWidth);
        canvas.drawRect(progressRect, progressPaint);
        canvas.restore();
    }


    private void initialize(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.MeterLevelView, 0, 0);
            try {
                // Dimensions are truncated to whole pixels.
                cornerRadius = (int)ta.getDimension(R.styleable.MeterLevelView_cornerRadius, 0);
                borderWidth = (int)ta.getDimension(R.styleable.MeterLevelView_borderWidth, 0);
            } finally {
                ta.recycle();
            }
        }

        backgroundRect = new Rect();
        progressRect    = new Rect();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.progressBarBackgroundColor));
        backgroundPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(context, R.color.progressBarProgressColor));
        progressPaint.setAntiAlias(true);

        clipPaint = new Paint();
        clipPaint.setColor(ContextCompat.getColor(context, R.color.clippingColor));
        clipPaint.setAntiAlias(true);

        // Replaced by the sized path in onSizeChanged.
        backgroundClipPath = new Path();
    }


}
