// Stand-in for the LiveKit Android SDK's Room. There is no media server here: rooms live in this process, keyed by
// the room name that the access token carries (header.payload.signature, payload {"sub": identity, "video": {"room": name}}).
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private var name: String? = null
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<String, RemoteParticipant>
        get() = peers().associate { it.localParticipant.identity to RemoteParticipant(it.localParticipant) }

    fun initVideoRenderer(renderer: SurfaceViewRenderer) = Unit

    /**
     * The url is ignored and the token's signature is never checked; no server is contacted,
     * unlike the SDK, which connects to that server, where the token is validated.
     */
    suspend fun connect(url: String, token: String) {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }
            .getOrElse { throw IllegalArgumentException("Token de acesso inválido") }
        val roomName = claims.optJSONObject("video")?.optString("room").orEmpty()
        require(roomName.isNotBlank() && claims.optString("sub").isNotBlank()) { "Token de acesso inválido" }
        localParticipant.identity = claims.getString("sub")
        name = roomName
        val peers = rooms.getOrPut(roomName) { mutableListOf() }
        peers.forEach { it.emit(RoomEvent.ParticipantConnected(it, RemoteParticipant(localParticipant))) }
        peers += this
    }

    fun disconnect() {
        val peers = rooms[name ?: return] ?: return
        peers -= this
        if (peers.isEmpty()) rooms.remove(name)
        peers.forEach { it.emit(RoomEvent.ParticipantDisconnected(it, RemoteParticipant(localParticipant))) }
        name = null
    }

    /**
     * Does nothing here, unlike the SDK's release, which frees the room's resources.
     */
    fun release() = Unit

    internal fun peers(): List<Room> = name?.let { rooms[it] }?.filter { it !== this }.orEmpty()

    internal fun emit(event: RoomEvent) { flow.tryEmit(event) }

    private companion object {
        val rooms = mutableMapOf<String, MutableList<Room>>()
    }
}
