package com.example.dendysegaemu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start on the Robolectric host (README: "Start"), done as Android does it: the
 * manifest's launcher activity is resolved and started, then the texts on its screen are printed
 * and the screen is written to target/start.png. With -Dplay=TITLE it goes on as a user would:
 * the game's card, then Play, and the emulator runs the game for a few seconds. It is no test:
 * surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        println("Started ${type.simpleName}:")
        fun texts(view: View) {
            if (view is TextView && view.isShown) println("  " + (view.text.ifEmpty { view.hint ?: "" }))
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
        }
        texts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
        System.getProperty("play")?.let { play(activity, it) }
    }

    private fun play(catalog: Activity, title: String) {
        val grid = catalog.findViewById<ViewGroup>(R.id.game_grid)
        val card = (0 until grid.childCount).map(grid::getChildAt)
            .first { it.findViewById<TextView>(R.id.game_title).text == title }
        card.performClick()
        val detail = Robolectric.buildActivity(GameDetailActivity::class.java, shadowOf(catalog).nextStartedActivity).setup().get()
        detail.findViewById<View>(R.id.btn_play).performClick()
        val emulator = Robolectric.buildActivity(EmulatorActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        Thread.sleep(3_000)
        println("Playing $title: ${LibretroBridge.getFrameWidth()}x${LibretroBridge.getFrameHeight()} frames from the core")
        emulator.pause().stop().destroy()
    }
}
