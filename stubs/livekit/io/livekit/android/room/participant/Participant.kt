// Stand-in for the LiveKit Android SDK's participants: publishing reaches the other participants of the same
// in-process room as room events (see room/Room.kt).
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor(identity: String) {
    var identity = identity
        internal set
    internal open val publications: MutableMap<Track.Source, TrackPublication> = LinkedHashMap()
    val trackPublications: Map<Track.Source, TrackPublication> get() = publications

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant internal constructor(local: LocalParticipant) : Participant(local.identity) {
    override val publications = local.publications
}

class LocalParticipant internal constructor(private val room: Room) : Participant("") {
    /**
     * Sends no event to peers, unlike the SDK, where remote participants get a subscribed
     * microphone track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        if (enabled) publications.getOrPut(Track.Source.MICROPHONE) { TrackPublication(Track(Track.Source.MICROPHONE)) }
        else publications.remove(Track.Source.MICROPHONE)
    }

    suspend fun setCameraEnabled(enabled: Boolean) {
        if (!enabled) { publications.remove(Track.Source.CAMERA); return }
        if (Track.Source.CAMERA in publications) return
        val publication = TrackPublication(LocalVideoTrack())
        publications[Track.Source.CAMERA] = publication
        room.peers().forEach { it.emit(RoomEvent.TrackSubscribed(it, publication.track!!, publication, RemoteParticipant(this))) }
    }

    /**
     * The reliability argument is ignored.
     */
    suspend fun publishData(data: ByteArray, reliability: DataPublishReliability = DataPublishReliability.RELIABLE, topic: String? = null) {
        room.peers().forEach { it.emit(RoomEvent.DataReceived(it, data, RemoteParticipant(this), topic)) }
    }
}
