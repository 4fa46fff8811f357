package com.ralriren.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.media.ImageReader
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test (surefire's default includes skip this class): `mvn test -Plaunch`.
 * Launches MainActivity from the manifest (in RalrirenApplication, with the linked resources) under
 * Compose's test clock, which holds the app's endless background animations still (a plain looper never
 * idles with them running), lets it run for `-Dlaunch.seconds` (default 6) of real time, so the answers
 * of the server at BuildConfig.API_BASE_URL arrive, then writes target/screen.png: every window (the
 * activity's, then dialogs over it) drawn on one canvas.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val end = System.currentTimeMillis() + 1000L * System.getProperty("launch.seconds", "6").toLong()
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
        rule.runOnIdle {
            val wm = WindowManagerGlobal.getInstance()
            val roots = wm.viewRootNames.map { wm.getRootView(it) }
            val screen = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(screen)
            for (root in roots) {
                val lp = root.layoutParams as WindowManager.LayoutParams
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = Rect()
                Gravity.apply(lp.gravity, root.width, root.height, Rect(0, 0, screen.width, screen.height), at)
                canvas.drawBitmap(render(root), at.left.toFloat(), at.top.toFloat(), null)
            }
            val out = File("target/screen.png").absoluteFile
            out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $out")
        }
    }
}

/** Draws [view] through the hardware renderer: the glass bar's blur layer needs a RenderNode canvas. */
fun render(view: View): Bitmap = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1).use { reader ->
    val node = RenderNode("launcher").apply { setPosition(0, 0, view.width, view.height) }
    view.draw(node.beginRecording())
    node.endRecording()
    HardwareRenderer().apply {
        setSurface(reader.surface)
        setContentRoot(node)
        createRenderRequest().setWaitForPresent(true).syncAndDraw()
        destroy()
    }
    reader.acquireNextImage().use { image ->
        val plane = image.planes[0]
        val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, view.height, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer)
        Bitmap.createBitmap(full, 0, 0, view.width, view.height)
    }
}
