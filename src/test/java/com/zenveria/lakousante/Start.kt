package com.zenveria.lakousante

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn test -Dtest=Start`), not a test: Robolectric is MainActivity's only host here. It
 * launches the real activity, online, with the app pointed at the server stand-in, and writes what it
 * shows to target/screen.png. With -Dsignin=USER:PASSWORD it signs in with those on the sign-in
 * screen, then starts the app again with that stored session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestServer.start()
        setOnline(true)
        var app = ActivityScenario.launch(MainActivity::class.java)
        System.getProperty("signin")?.split(":", limit = 2)?.let { (user, password) ->
            compose.onNodeWithText("Username").performTextInput(user)
            compose.onNodeWithText("Password").performTextInput(password)
            compose.onNodeWithText("Sign in").performClick()
            compose.waitFor("My visits")
            app.close()
            app = ActivityScenario.launch(MainActivity::class.java)
        }
        compose.waitForIdle()
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
