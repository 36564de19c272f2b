/*
 * Switches the local camera track to another device; if nothing is published from the camera
 * source or its track isn't a LocalVideoTrack, nothing happens.
 */
package com.syralio.live

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope

internal class SwitchCamera(
    private val activity: LiveRoomActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)?.switchCamera()
    }
}
