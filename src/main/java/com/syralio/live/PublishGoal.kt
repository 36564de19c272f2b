/*
 * Sends a text packet to the room as a data message, encoded as UTF-8 bytes and published reliably
 * under the topic syralio-events.
 */
package com.syralio.live

import io.livekit.android.room.track.DataPublishReliability
import kotlinx.coroutines.CoroutineScope

internal class PublishGoal(
    private val activity: LiveRoomActivity,
    private val packet: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.room.localParticipant.publishData(packet.toByteArray(), DataPublishReliability.RELIABLE, "syralio-events")
    }
}
