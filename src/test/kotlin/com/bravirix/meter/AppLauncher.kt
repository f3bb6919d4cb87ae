package com.bravirix.meter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, which stands in for the Android host: run only by
 * tools/run-app.sh (its name keeps it out of the normal test run). Points the app's own settings
 * at 127.0.0.1, starts MeterActivity (in the style -Dlauncher.style, if given), runs the main
 * looper in real time for -Dlauncher.seconds (default 20), saves the window to target/screens/
 * every few seconds and prints the app's log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xxhdpi")
class AppLauncher {
    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Written before the activity starts, so the app reads the local host when it loads its
        // settings.
        File(context.filesDir, "Preferences/UDPAudioMeter").apply { mkdirs() }
            .resolve("UDPMeterAppSettings.json")
            .writeText("""{"appSettings":{"unicastHost":"127.0.0.1"}}""")
        // setup() drives the activity through create, start and resume before any frame is read.
        val activity = Robolectric.buildActivity(MeterActivity::class.java).setup().get()
        // The style is picked as the preferences window picks it, so its constraints run too.
        MeterStyle.fromRawValue(System.getProperty("launcher.style", ""))?.let { AppPreferences.shared.meterStyle = it }
        val seconds = System.getProperty("launcher.seconds", "20").toLong()
        val screens = File("target/screens").apply { mkdirs() }
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var nextShot = 0L
        var shot = 0
        var simulated = 0L
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            if (elapsed >= seconds * 1000) break
            // The looper's clock follows the real one, which the sockets' threads run on.
            looper.idleFor(Duration.ofMillis(elapsed - simulated))
            simulated = elapsed
            Thread.sleep(20)
            // The first shot is at 0 ms, then one every 2500 ms. A 20 s run saves screen-00 to
            // screen-07.
            if (elapsed >= nextShot) {
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                File(screens, "screen-%02d.png".format(shot++)).outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                nextShot += 2500
            }
        }
        // Drains tasks still queued before the log is printed.
        looper.idle()
        println(MeterSerialComm.logText)
    }
}
