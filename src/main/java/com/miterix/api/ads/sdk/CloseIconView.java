/*
 * Draws a white X-shaped close glyph, optionally on a filled oval with a white outline. The
 * constructor computes all geometry once from the requested pixel size, and onDraw only strokes
 * the stored path with the stored paint.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

final class CloseIconView extends View {
    private Path path;
    private Paint paint;

    public CloseIconView(Context context, int size, boolean hasBorder) {
        super(context);
        int corner = UrlUtils.dpToPx(this.getContext(), 10);
        int minCornerDelta = 0;
        if(hasBorder) {
            // With a border the X is pulled further inward so it sits inside the oval. For
            // example, with size 100 and corner 10 px, the delta is (100 - 20) / 4 = 20.
            minCornerDelta = (size - (corner << 1)) / 4;
        }

        // Continuing that example, the inset is 30, so the strokes run from (30,30) to (70,70) and
        // from (30,70) to (70,30). Without a border the inset is just the corner, 10.
        int inset = corner + minCornerDelta;
        Point topLeft = new Point(inset, inset);
        Point topRight = new Point(inset, size - inset);
        Point bottomLeft = new Point(size - inset, size - inset);
        Point bottomRight = new Point(size - inset, inset);
        this.path = new Path();
        this.path.setFillType(Path.FillType.EVEN_ODD);
        // Each moveTo/lineTo pair draws one diagonal, and together they form the X.
        this.path.moveTo(topLeft.x, topLeft.y);
        this.path.lineTo(bottomLeft.x, bottomLeft.y);
        this.path.moveTo(topRight.x, topRight.y);
        this.path.lineTo(bottomRight.x, bottomRight.y);
        this.path.close();
        this.paint = new Paint(1);
        this.paint.setStrokeWidth(UrlUtils.dpToPx(this.getContext(), 2));
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        if(hasBorder) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(-1436657061);
            bg.setStroke(UrlUtils.dpToPx(this.getContext(), 2), -1);
            IAAndroidConfig.setBackgroundCompat(this, bg);
        }

        // The padding equals the base corner inset, whether or not the border widened the glyph's
        // inset.
        this.setPadding(corner, corner, corner, corner);
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(this.path, this.paint);
    }
}
