/*
 * Produces a blurred, downscaled copy of a bitmap with RenderScript's blur intrinsic. Callers may
 * set a radius through the chained withRadius and then call apply, which shrinks the input by a
 * fixed factor, blurs the smaller copy and returns it, leaving the input bitmap unchanged.
 */
package com.pelnorio.store.view

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

class BlurEffect(private val mContext: Context) {
    /**
     * Zero or less keeps the intrinsic's own default radius, because apply forwards only positive
     * values.
     */
    private var mRadius: Float = 0f

    fun withRadius(radius: Float): BlurEffect {
        mRadius = radius
        return this
    }

    fun apply(bitmap: Bitmap): Bitmap {
        val width = scaleDimension(bitmap.width)
        val height = scaleDimension(bitmap.height)

        var rs: RenderScript? = null
        var tmpIn: Allocation? = null
        var theIntrinsic: ScriptIntrinsicBlur? = null
        val tmpOut: Allocation?
        var output: Bitmap? = null
        try {
            rs = RenderScript.create(mContext)
            rs!!.messageHandler = RenderScript.RSMessageHandler()
            // This scaled copy is the blur source and, after copyTo, also the returned bitmap, so
            // the result is roughly one eighth of the input's size.
            output = Bitmap.createScaledBitmap(bitmap, width, height, false)
            tmpIn = Allocation.createFromBitmap(rs, output, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            tmpOut = Allocation.createTyped(rs, tmpIn.type)

            theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.element)
            theIntrinsic!!.setInput(tmpIn)

            if (mRadius > 0) {
                theIntrinsic?.setRadius(mRadius)
            }
            theIntrinsic?.forEach(tmpOut)
            tmpOut.copyTo(output)


        } finally {
            theIntrinsic?.destroy()
            rs?.destroy()
        }
        return output!!
    }

    companion object {
        private const val BITMAP_SCALE_FACTOR = 8

        private fun scaleDimension(dimension: Int): Int {
            val roundBy = 4 // be multiple of 4 (i.e. 4, 8, 12...)

            val scaledDimension = dimension / BITMAP_SCALE_FACTOR
            // Rounds down to a multiple of 4 and then adds 4, so the result is never below 4:
            // width 1000 gives 125, then 124, then 128, and width 20 gives 2, then 0, then 4.
            return (scaledDimension - scaledDimension % roundBy) + roundBy
        }
    }
}
