// Stand-in for the LiveKit Android SDK's video renderer: a plain view that draws nothing (no renderer runs here).
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context) {
    /**
     * Ignored here, while the SDK mirrors the video.
     */
    fun setMirror(mirror: Boolean) = Unit
}
