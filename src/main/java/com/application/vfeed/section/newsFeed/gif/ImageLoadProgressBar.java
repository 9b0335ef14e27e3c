/*
 * Draws image-loading progress as a stroked arc over a filled disc centred on the canvas. Drawable
 * levels run from 0 to 10000. onLevelChange stores the level shifted down by 500 and asks for a
 * redraw. draw recomputes the circle bounds from the canvas size, then drawCircle paints the
 * background disc and an arc whose sweep grows with the stored level.
 */
package com.application.vfeed.section.newsFeed.gif;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.application.vfeed.R;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.PxToDp;
import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Прогресс бар в процессе загрузки изображений.
 */

public class ImageLoadProgressBar extends ProgressBarDrawable {

    final int RADIUS = new PxToDp().dpToPx(DisplayMetrics.getContext(), 15);
    final int STROKE_WIDTH = new PxToDp().dpToPx(DisplayMetrics.getContext(), 2);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
    float level;
    int color = DisplayMetrics.getContext().getResources().getColor(R.color.vk_white);
    int colorBG = DisplayMetrics.getContext().getResources().getColor(R.color.blackAlpha);

    final RectF oval = new RectF();
    int radius = RADIUS;

    public ImageLoadProgressBar() {
        super();

        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);

        paintBG.setStyle(Paint.Style.FILL);
        paintBG.setColor(colorBG);
    }


    // deviation from the level
    @Override
    protected boolean onLevelChange(int level) {
        // Levels at or below 500 store zero or less and request no redraw.
        this.level = level - 500;
        if (this.level > 0) {
            invalidateSelf();
        }
        return true;
    }


    @Override
    public void draw(Canvas canvas) {

        oval.set(canvas.getWidth() / 2 - radius, canvas.getHeight() / 2 - radius,
                canvas.getWidth() / 2 + radius, canvas.getHeight() / 2 + radius);



        drawCircle(canvas, level, color);

    }

    private void drawCircle(Canvas canvas, float level, int color) {

        paint.setColor(color);
        // Level 10000 stores 9500, giving 36 * 9.5 = 342 degrees; level 5500 gives 180. The sweep
        // starts at 0 degrees, the right-hand side of the circle.
        final float gradus = 36 * (level / 1000);

        canvas.drawArc(oval, 0, 360, false, paintBG);

        canvas.drawArc(oval, 0, Math.round(gradus), false, paint);
    }
}
