/*
 * An image view that can show a blurred version of its drawable while keeping the unblurred one,
 * so the blur can be undone. Setting blurRadius renders the kept drawable through BlurEffect and
 * shows the result. Setting it back to NO_BLUR puts the kept drawable back. Any new drawable set
 * from outside replaces the kept one and clears the radius. A radius can also come from a layout
 * attribute, which is applied once during construction.
 */
package com.pelnorio.store.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.pelnorio.store.R

class BlurredImageView : AppCompatImageView {

    private var mBlurRadius: Float = 0f

    private var mOriginalDrawable: Drawable? = null

    /**
     * Sets the blur radius. [NO_BLUR] restores the original drawable.
     */
    var blurRadius: Float
        get() = mBlurRadius
        set(radius) {
            if (NO_BLUR == radius || isInEditMode) {
                mBlurRadius = NO_BLUR
                setImageDrawable(mOriginalDrawable)
                return
            }
            // Setting the same nonzero radius again skips a second blur.
            val needUpdate = mBlurRadius != radius
            mBlurRadius = radius
            if (needUpdate) {
                // Throws if no drawable has been set yet. The blurred bitmap is shown without
                // becoming the blur source, so NO_BLUR can restore the original.
                val original = mOriginalDrawable!!
                setImageBitmap(blurImage(original))
                // setImageBitmap passes through the overridden setImageDrawable, which records the
                // blurred drawable as the original and resets the radius, so both values are
                // restored here.
                mOriginalDrawable = original
                mBlurRadius = radius
            }
        }

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlurredImageView, defStyle, 0)
        try {
            // The declared radius blurs the layout's drawable; without a drawable it is dropped.
            typedArray.getFloat(R.styleable.BlurredImageView_blurEffect_radius, NO_BLUR).let {
                if (drawable != null) blurRadius = it
            }
        } finally {
            typedArray.recycle()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Setting the same drawable instance again keeps the current blur state. Any other
        // drawable, including null, becomes the new original with no blur.
        if (mOriginalDrawable == null || mOriginalDrawable !== drawable) {
            mOriginalDrawable = drawable
            mBlurRadius = NO_BLUR
        }
    }

    private fun blurImage(image: Drawable): Bitmap {
        val bitmap = if (image is BitmapDrawable) {
            image.bitmap
        } else {
            bitmapFromDrawable(image)
        }
        return BlurEffect(context)
                .withRadius(mBlurRadius)
                .apply(bitmap)
    }

    companion object {

        private val NO_BLUR = 0.0f

        /**
         * Drawables without an intrinsic size report -1, and Bitmap.createBitmap rejects that size
         * with an exception.
         */
        private fun bitmapFromDrawable(image: Drawable): Bitmap {
            val width = image.intrinsicWidth
            val height = image.intrinsicHeight
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            image.setBounds(0, 0, canvas.width, canvas.height)
            image.draw(canvas)
            return bitmap
        }
    }
}
