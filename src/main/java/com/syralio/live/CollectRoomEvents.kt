/*
 * Routes the activity's room events to its UI: subscribed tracks go to attach, data packets are
 * decoded from UTF-8 and shown, and participant-count or reconnection changes rewrite the status
 * label.
 */
package com.syralio.live

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import kotlinx.coroutines.CoroutineScope

internal class CollectRoomEvents(
    private val activity: LiveRoomActivity
) : suspend (CoroutineScope) -> Unit {
    // Collects room events for as long as the scope lives; never returns normally.
    override suspend fun invoke(scope: CoroutineScope) {
        val room = activity.room
        // The count adds one for the local user, because remoteParticipants excludes it; with two
        // remote participants the label reads 3 pessoas conectadas.
        room.events.collect { event ->
            when (event) {
                is RoomEvent.TrackSubscribed -> activity.attach(event.track)
                is RoomEvent.DataReceived -> activity.showPacket(String(event.data, Charsets.UTF_8), true)
                is RoomEvent.ParticipantConnected -> activity.status.text = "${activity.room.remoteParticipants.size + 1} pessoas conectadas"
                is RoomEvent.ParticipantDisconnected -> activity.status.text = "${activity.room.remoteParticipants.size + 1} pessoas conectadas"
                is RoomEvent.Reconnecting -> activity.status.text = "Reconectando…"
                is RoomEvent.Reconnected -> activity.status.text = "Conexão restaurada"
                else -> Unit
            }
        }
    }
}
