package com.renvivia.praisebreak

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The app's start here (README): Robolectric, its Android host, starts each launcher activity of the
 * manifest the way the launcher does, prints what the screen shows and draws it to target/<activity>.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun start() {
        // The host's media: every sound the app opens plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        for (info in RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launcherIntent(), 0)) {
            val name = info.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val activity = launch(Class.forName(name) as Class<Activity>).get()
            println("== ${activity.title} ($name)")
            val root = activity.window.decorView
            show(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/${name.substringAfterLast('.')}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screen drawn to $png")
        }
    }

    private fun show(view: View) {
        when (view) {
            is Spinner -> println("   list: " + (0 until view.count).map { view.getItemAtPosition(it) } +
                    ", chosen: " + view.selectedItem)
            is Button -> println("   button: " + view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
