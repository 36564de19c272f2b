// Stand-in for the LiveKit Android SDK (io.livekit.android), which can't run here: its WebRTC core is native
// Android code and it needs a LiveKit media server. Rooms live in this process; see room/Room.kt.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * Ignores appContext, unlike the SDK.
     */
    fun create(appContext: Context): Room = Room()
}
