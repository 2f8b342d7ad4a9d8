/*
 * Builds the bitmaps the widgets draw: background resources tinted with a widget's color and laid
 * over a shadow, icons recolored to a single color, and a few color helpers. Recoloring works by
 * drawing the source image and then painting the color over it with PorterDuff SRC_IN, so only the
 * source's opaque shape takes the new color. The background builders decode their resources, call
 * bitmapToColor with the color at alpha 240 or 250, and stack the result on the shadow in a fresh
 * ARGB_8888 bitmap. Each call allocates new bitmaps and returns a new one, and no state is kept
 * between calls.
 */
package mendel.vasilii.enumeratorwidget.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2

object ImageEdit {
    /**
     * Darkens a color by subtracting 20 from each channel and clamping at 0, so 0xFF336699 gives
     * (51-20, 102-20, 153-20) = (31, 82, 133); any channel at 20 or below becomes 0.
     */
    fun colorToDark(color: Int): Int {
        var r: Int = color shr 16 and 255
        var g: Int = color shr 8 and 255
        var b: Int = color shr 0 and 255
        val d = 20
        r = if (r - d > 0) r - d else 0
        g = if (g - d > 0) g - d else 0
        b = if (b - d > 0) b - d else 0
        // Color.rgb always sets alpha to 255, so any alpha in the input is dropped.
        return Color.rgb(r, g, b)
    }

    /**
     * Returns a copy of the bitmap in which every pixel keeps its alpha but takes the given color,
     * which is how icons and backgrounds get the user's colors.
     */
    fun bitmapToColor(bitmap: Bitmap, color: Int): Bitmap {
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmOut)
        val bitmapColor = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmapColor)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        // A second bitmap filled solidly with the color serves as the SRC_IN source.
        c.drawColor(color)
        paint.color = color
        // The source is drawn first to become the destination, whose alpha SRC_IN keeps.
        canvas.drawBitmap(bitmap, rect, rect, paint)
        // With SRC_IN the output alpha is the color's alpha times the destination alpha, so a
        // color with alpha 240 on a fully opaque pixel yields alpha 240.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    /**
     * Same masking as bitmapToColor, but the fill is the second bitmap scaled to the first one's
     * size, so the first bitmap's shape is filled with the second one's pixels.
     */
    fun bitmapToBitmap(bitmap: Bitmap, bitmapColor: Bitmap): Bitmap {
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmOut)
        val bitmapColorMask =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmapColorMask)
        val paint = Paint()
        paint.isAntiAlias = true
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        // A null source rect draws all of bitmapColor, stretched into rect whatever its own size.
        c.drawBitmap(bitmapColor, null, rect, paint)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmapColorMask, rect, rect, paint)
        return bmOut
    }

    /**
     * Tints the square background with the widget color and lays it over the square shadow.
     */
    fun getBackground1x1(context: Context, widgetData1x1: WidgetData1x1): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.background1x1)
        val bitmapShadow = BitmapFactory.decodeResource(context.resources, R.drawable.shadow1x1)
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val color: Int = widgetData1x1.color
        // This rect comes from the background's size and is also used for the shadow, so the two
        // only line up when both resources have the same dimensions.
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val bitmapColor = bitmapToColor(
            bitmap, Color.argb(240, color shr 16 and 255, color shr 8 and 255, color shr 0 and 255)
        )
        val canvas = Canvas(bmOut)
        val paint = Paint()
        paint.isAntiAlias = true
        // The shadow goes down first so the tinted background covers it wherever it is opaque.
        canvas.drawBitmap(bitmapShadow, rect, rect, paint)
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    /**
     * Same composition as getBackground1x1, using the long background and shadow resources.
     */
    fun getBackground1x1Long(context: Context, widgetData1x1: WidgetData1x1): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.background1x1_long)
        val bitmapShadow = BitmapFactory.decodeResource(context.resources, R.drawable.shadow1x1_long)
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val color: Int = widgetData1x1.color
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val bitmapColor = bitmapToColor(
            bitmap, Color.argb(240, color shr 16 and 255, color shr 8 and 255, color shr 0 and 255)
        )
        val canvas = Canvas(bmOut)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmapShadow, rect, rect, paint)
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    /**
     * Same drawing as getBackground1x1Long, but the color is passed in directly instead of being
     * read from widget data.
     */
    fun getFirstBackground2x1(context: Context, color: Int): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.background1x1_long)
        val bitmapShadow = BitmapFactory.decodeResource(context.resources, R.drawable.shadow1x1_long)
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val bitmapColor = bitmapToColor(
            bitmap, Color.argb(240, color shr 16 and 255, color shr 8 and 255, color shr 0 and 255)
        )
        val canvas = Canvas(bmOut)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmapShadow, rect, rect, paint)
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    /**
     * Tints the second 2x1 background at alpha 250 and draws it with no shadow layer.
     */
    fun getSecondBackground2x1(context: Context, color: Int): Bitmap {
        val bitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.second_backdround_2x1)
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val bitmapColor = bitmapToColor(
            bitmap, Color.argb(250, color shr 16 and 255, color shr 8 and 255, color shr 0 and 255)
        )
        val canvas = Canvas(bmOut)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    fun getBackground2x2(context: Context, widgetData2x2: WidgetData2x2): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.background2x2)
        val bitmapShadow = BitmapFactory.decodeResource(context.resources, R.drawable.shadow2x2)
        val bmOut = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val color: Int = widgetData2x2.color
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val bitmapColor = bitmapToColor(
            bitmap, Color.argb(240, color shr 16 and 255, color shr 8 and 255, color shr 0 and 255)
        )
        val canvas = Canvas(bmOut)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmapShadow, rect, rect, paint)
        canvas.drawBitmap(bitmapColor, rect, rect, paint)
        return bmOut
    }

    /**
     * Treats a color as light when its red, green and blue add up to more than 600 out of 765, so
     * (220, 200, 190) = 610 is light while (200, 200, 200) = 600 is not.
     */
    fun colorIsLight(color: Int): Boolean {
        return (color shr 16 and 255) + (color shr 8 and 255) + (color shr 0 and 255) > 600
    }

    fun getArrow(context: Context, delta: Long) {
        if (delta > 0) {
        } else if (delta < 0) {
        }
    }
}
