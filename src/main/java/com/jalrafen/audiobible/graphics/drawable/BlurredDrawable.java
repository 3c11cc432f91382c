package com.jalrafen.audiobible.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * A soft, blurred background: the source (a drawable, or a top-to-bottom gradient of colours) is
 * drawn into a small bitmap, box-blurred, and stretched over the bounds with filtering.
 */
public class BlurredDrawable extends Drawable
{
    private static final int SAMPLE_SIZE = 24;
    private static final int BLUR_RADIUS = 3;

    private final Bitmap _bitmap;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public BlurredDrawable(Context context, int[] colors)
    {
        this(context, createGradient(colors));
    }

    public BlurredDrawable(Context context, Drawable source)
    {
        _bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_bitmap);
        source.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        source.draw(canvas);
        blur(_bitmap);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawBitmap(_bitmap, null, getBounds(), _paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    private static Drawable createGradient(int[] colors)
    {
        if (colors == null || colors.length == 0) {
            colors = new int[] { 0, 0 };
        }
        else if (colors.length == 1) {
            colors = new int[] { colors[0], colors[0] };
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /** A box blur of each channel, horizontally then vertically, in place. */
    private static void blur(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] temp = new int[pixels.length];
        boxBlur(pixels, temp, width, height, 1, width);
        boxBlur(temp, pixels, height, width, width, 1);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel of every line with its neighbours within BLUR_RADIUS along the line.
     * step is the distance between neighbours in a line, lineStep between the starts of lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep)
    {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int pixel = in[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
