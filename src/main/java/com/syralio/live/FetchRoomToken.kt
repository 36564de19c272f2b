/*
 * Turns the activity's token fetch into a suspending function of a scope, passing the room name,
 * identity and the activity's publisher value through.
 */
package com.syralio.live

import kotlinx.coroutines.CoroutineScope

internal class FetchRoomToken(
    private val activity: LiveRoomActivity,
    private val roomName: String,
    private val identity: String
) : suspend (CoroutineScope) -> Pair<String, String> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, String> =
        activity.fetchToken(roomName, identity, activity.publisher)
}
