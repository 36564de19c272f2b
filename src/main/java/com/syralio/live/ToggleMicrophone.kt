/*
 * Turns the local microphone on or off to match the activity's mic flag; it never changes the flag
 * itself.
 */
package com.syralio.live

import kotlinx.coroutines.CoroutineScope

internal class ToggleMicrophone(
    private val activity: LiveRoomActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.room.localParticipant.setMicrophoneEnabled(activity.mic)
    }
}
