/*
 * Small bitmap helpers that load a drawable by its resource field name, draw a centered text label
 * onto a placeholder bitmap, and convert dp to pixels, which the placeholder uses to size its
 * text.
 */
package com.jalrafen.audiobible.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.jalrafen.audiobible.R;

import java.lang.reflect.Field;

public class BitmapUtils
{
    /**
     * Looks up the int ID through reflection on the generated R.drawable class, so the name must
     * match a drawable field exactly; any failure, such as an unknown name, yields null rather
     * than an exception.
     */
    public static Bitmap loadBitmapResource(Resources resources, String sResourceName)
    {
        Field field;
        try
        {
            field = R.drawable.class.getDeclaredField(sResourceName);
            int resourceFileId = field.getInt(null);

            return BitmapFactory.decodeResource(resources, resourceFileId);
        }
        catch (Exception ex)
        {
            // ignore
        }

        return null;
    }

    /**
     * Creates a placeholder image for UI purposes (invalid selections, etc.)
     *
     * @param resources     Resources lookup object.
     * @param sResourceName Text to draw onto the placeholder.
     * @return BitmapDrawable of the placeholder with the text drawn on it.
     */
    public static BitmapDrawable createPlaceHolder(Resources resources, String sResourceName)
    {
        // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is made for the Canvas to
        // draw on.
        Bitmap sourceCopy = BitmapFactory.decodeResource(resources, R.drawable.dynamic_placeholder).copy(Bitmap.Config.ARGB_8888, true);

        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
        Paint textPaint = new Paint();

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(convertToPixels(resources, 30));

        Rect textRect = new Rect();
        textPaint.getTextBounds(sResourceName, 0, sResourceName.length(), textRect);

        Canvas canvas = new Canvas(sourceCopy);

        // Text that would come within 4 px of the full width drops from 30dp to 7dp; the bounds
        // are not measured again after the change.
        if (textRect.width() >= (canvas.getWidth() - 4))
        {
            textPaint.setTextSize(convertToPixels(resources, 7));
        }

        // Calculate the text position: horizontal center and baseline for vertical centering
        int x = (canvas.getWidth() / 2) - 2;
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyphs: for height 200, ascent -20 and descent 6, y = 100 - (-14 / 2) =
        // 107.
        int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(sResourceName, x, y, textPaint);

        return new BitmapDrawable(resources, sourceCopy);
    }

    /**
     * Rounds half up: at density 1.5, 7dp gives 10.5 + 0.5 = 11 px; at density 2.0, 30dp gives 60
     * px.
     */
    public static int convertToPixels(Resources resources, int nDP)
    {
        final float conversionScale = resources.getDisplayMetrics().density;
        return (int) ((nDP * conversionScale) + 0.5f);
    }
}
