/*
 * Draws a vertical scroll wheel each frame in four layers: a gradient-shaded background, a
 * repeating ridge bitmap that moves with scrolling, a translucent shine band and a two-stroke
 * border. scroll() shifts the ridges by an offset reduced modulo the ridge height, so the tiling
 * loop needs only one tile above the top to cover the edge. Gradients and rects depend on the view
 * size and are rebuilt in onSizeChanged, while initialize only loads the bitmap and allocates
 * paints and rects.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.R;
import com.valtanix.behringer.helpers.UIHelpers;

public class ScrollWheel extends View {

    private RectF backgroundRect;
    private RectF borderInnerRect;
    private RectF borderOuterRect;
    private Rect shineRect;
    private Rect bitmapDestinationRect;
    private Rect bitmapSourceRect;

    private Paint borderInnerPaint;
    private Paint borderOuterPaint;
    private Paint backgroundPaint;
    private Paint shinePaint;
    private Paint scrollRidgeBitmapPaint;

    private Bitmap scrollRidgeBitmap;

    /**
     * Ridge phase in pixels, the period being scrollRidgeBitmapHeight.
     */
    private int scrollOffset = 0;
    /**
     * Horizontal inset in pixels of each ridge tile from both sides.
     */
    private int scrollRidgeInset = 2;
    /**
     * Each ridge tile is drawn at this height in pixels, which is also the modulo period for
     * scrollOffset.
     */
    private int scrollRidgeBitmapHeight = Helpers.dpToPx(3);

    /**
     * Vertical inset in pixels of the background from top and bottom.
     */
    private int backgroundInset = 5;
    private int backgroundStartColour = Color.parseColor("#101010");
    private int backgroundCenterColour = Color.parseColor("#a0a0a0");

    private int shineStartColour = Color.argb(0, 255, 255, 255);
    private int shineCenterColour = Color.argb(100, 255, 255, 255);

    private int borderInnerColour = Color.BLACK;
    private int borderOuterColour = Color.LTGRAY;
    private int borderWidth = Helpers.dpToPx(2);

    public ScrollWheel(Context context) {
        super(context);
        initialize(context);
    }

    public ScrollWheel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ScrollWheel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void scroll(int value) {
        // Positive values move the ridges up. Java's % keeps the sign, so with height 9, scroll(2)
        // from 0 gives -2, left as is, and scroll(12) from 0 gives -12 % 9 = -3; a value exactly 9
        // is not reduced.
        scrollOffset -= value;
        if (scrollOffset > scrollRidgeBitmapHeight || scrollOffset < 0)
            scrollOffset = scrollOffset % scrollRidgeBitmapHeight;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Gradient coordinates are absolute, so shaders must be rebuilt for each new size.
        setShaders(w, h);
        updateRects(w, h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: later layers paint over earlier ones, and the border goes last to cover
        // the ends of the ridges and shine.
        drawBackground(canvas);
        drawRidges(canvas);
        drawShine(canvas);
        drawBorder(canvas);
    }

    private void drawBackground(Canvas canvas) {
        // The corner radius reuses borderWidth.
        canvas.drawRoundRect(backgroundRect, borderWidth, borderWidth, backgroundPaint);
    }

    private void drawShine(Canvas canvas) {
        canvas.drawRect(shineRect, shinePaint);
    }

    private void drawRidges(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Starting one ridge above the offset covers the top edge: offset 4 and height 9 start at
        // -5, so the first tile spans -5 to 4.
        int topOfScreen = scrollOffset - scrollRidgeBitmapHeight;

        for (int top = topOfScreen; top < height; top+=scrollRidgeBitmapHeight) {
            // The source rect is the whole bitmap, so each tile is scaled to the inset width and
            // the ridge height.
            bitmapDestinationRect.set(scrollRidgeInset, top, width -scrollRidgeInset, top+ scrollRidgeBitmapHeight);
            canvas.drawBitmap(scrollRidgeBitmap, bitmapSourceRect, bitmapDestinationRect, scrollRidgeBitmapPaint);
        }
    }

    private void drawBorder(Canvas canvas){
        // Strokes are centred on the rect, so the outer border at the view edge is half clipped,
        // while the inner border sits one border width in.
        canvas.drawRoundRect(borderInnerRect, borderWidth, borderWidth, borderInnerPaint);
        canvas.drawRoundRect(borderOuterRect, borderWidth, borderWidth, borderOuterPaint);
    }

    private void initialize(Context context) {
        scrollRidgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scroll_wheel_ridge);

        bitmapDestinationRect = new Rect();
        bitmapSourceRect = new Rect(0,0,scrollRidgeBitmap.getWidth(),scrollRidgeBitmap.getHeight());
        scrollRidgeBitmapPaint = new Paint();
        // Half alpha lets the background gradient show through the ridges.
        scrollRidgeBitmapPaint.setAlpha(128);

        backgroundPaint = new Paint();
        shinePaint = new Paint();
        borderInnerPaint = new Paint();
        borderOuterPaint = new Paint();

        backgroundRect = new RectF();
        borderInnerRect = new RectF();
        borderOuterRect = new RectF();
        shineRect = new Rect();

        borderInnerPaint.setColor(borderInnerColour);
        borderInnerPaint.setStyle(Paint.Style.STROKE);
        borderInnerPaint.setStrokeWidth(borderWidth);

        borderOuterPaint.setColor(borderOuterColour);
        borderOuterPaint.setStyle(Paint.Style.STROKE);
        borderOuterPaint.setStrokeWidth(borderWidth);
    }

    private void setShaders(int width, int height) {
        // Background is darkest at both ends and lightest just before the middle at 0.49, with
        // half-way mixes at 0.29 and 0.69. CLAMP keeps the end colour in the inset strips.
        backgroundPaint.setShader
            (
                new LinearGradient
                (
                    0f, backgroundInset,
                    0f, height - backgroundInset,
                    new int[] {
                        backgroundStartColour,
                        UIHelpers.MixColors(backgroundStartColour, backgroundCenterColour, 0.5f),
                        backgroundCenterColour,
                        UIHelpers.MixColors(backgroundStartColour, backgroundCenterColour, 0.5f),
                        backgroundStartColour
                    },
                    new float[] { 0, 0.29f, 0.49f, 0.69f, 1 },
                    Shader.TileMode.CLAMP
                )
            );


        // The shine runs from an eighth to seven eighths of the height, transparent at both ends
        // and strongest white in the middle; integer division means height 100 gives 12 and 87.
        shinePaint.setShader(new LinearGradient
            (
                0f, height/8,
                0f, height*7/8,
                new int[] {
                    shineStartColour,
                    UIHelpers.MixColors(shineStartColour, shineCenterColour, 0.5f),
                    shineCenterColour,
                    UIHelpers.MixColors(shineStartColour, shineCenterColour, 0.5f),
                    shineStartColour
                },
                new float[] { 0, 0.16f, 0.5f, 0.82f, 1 },
                Shader.TileMode.CLAMP
            )
        );
    }

    private void updateRects(int width, int height) {
        backgroundRect.set(0, backgroundInset, width, height - backgroundInset);
        borderOuterRect.set(0, 0, width, height);
        borderInnerRect.set(borderWidth, borderWidth, width-borderWidth, height-borderWidth);
        // The bottom at 7/4 of the height lies below the view. Past 7/8 the clamped shader is
        // fully transparent, so the visible band ends there.
        shineRect.set(borderWidth, height/8, width-borderWidth, height*7/4);
    }
}
