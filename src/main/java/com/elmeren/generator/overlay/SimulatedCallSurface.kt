/*
 * Stacks a full-size wallpaper image under full-size call content in one frame. Views draw in the
 * order they are added, so addWallpaper must be called before addCallContent for the image to sit
 * behind the content.
 */
package com.elmeren.generator.overlay

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

class SimulatedCallSurface(context: Context) : FrameLayout(context) {
    private var wallpaperImage: ImageView? = null
    private var content: LinearLayout? = null

    fun addWallpaper(image: ImageView) {
        wallpaperImage = image
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addCallContent(view: LinearLayout) {
        content = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Drops this frame's background and hides the image so whatever lies behind the window shows
     * through, then gives the content a translucent black tint.
     */
    fun revealWindowWallpaper() {
        background = null
        wallpaperImage?.visibility = View.GONE
        content?.setBackgroundColor(WALLPAPER_SCRIM)
    }
}
