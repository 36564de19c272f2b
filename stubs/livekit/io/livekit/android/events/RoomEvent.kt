// Stand-in for the LiveKit Android SDK's room events: delivered to the collectors of Room.events in this process.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

/**
 * Six event types only, unlike the LiveKit SDK, which also has others such as Disconnected and
 * TrackUnsubscribed.
 */
sealed class RoomEvent(val room: Room) {
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
}

class EventListenable<out T>(internal val flow: SharedFlow<T>)

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) { flow.collect { action(it) } }
