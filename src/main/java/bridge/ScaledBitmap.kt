package bridge

import android.graphics.Bitmap

/** A bitmap scaled for merging, with the size that it takes on the canvas. */
class ScaledBitmap(val bitmap: Bitmap, val width: Int, val height: Int)
