package com.syralio.live

import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's start: the LAUNCHER activity under Robolectric, with the backend stand-in up; prints the screen reached. */
class StartSyralio : AppTest() {
    @Test fun start() {
        val screen = startApp()
        println("Syralio Live: ${screen.javaClass.simpleName} (backend stand-in at ${backend.url})")
        texts(screen).filter { it.isNotBlank() }.forEach { println("  $it") }
        // No one signs in here, so the start must reach AuthActivity.
        assertTrue("a new user lands on the login screen", screen is AuthActivity)
    }
}
