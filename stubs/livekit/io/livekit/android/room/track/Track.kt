// Stand-in for the LiveKit Android SDK's tracks: a camera track carries no frames (no device here); it only keeps
// the renderers the app attaches to it.
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

open class Track internal constructor(val source: Source) {
    /**
     * Unlike the SDK's enum, this one has no SCREEN_SHARE or UNKNOWN source.
     */
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor(source: Source) : Track(source) {
    val renderers = mutableListOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) { renderers += renderer }
}

class LocalVideoTrack internal constructor() : VideoTrack(Source.CAMERA) {
    var frontCamera = true
        private set

    fun switchCamera() { frontCamera = !frontCamera }
}

class TrackPublication internal constructor(val track: Track?)

enum class DataPublishReliability { RELIABLE }
