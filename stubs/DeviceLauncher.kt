package ax.maxim.deck

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The device's launcher, on Robolectric as the app's host: it starts the manifest's launcher
 * intent, follows the activities that the app starts in turn, and leaves the last screen up. It
 * prints that screen's texts and writes a PNG of it. Run by the README's start command, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceLauncher {
  @Test
  fun start() {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
    lateinit var activity: Activity
    while (intent != null) {
      activity = launch(intent)
      intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }
    }
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    println("Screen: ${activity.javaClass.name}")
    texts(activity.window.decorView).forEach { println("  $it") }
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val png = File("target/deck-screen.png").absoluteFile
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("PNG: $png")
  }

  @Suppress("UNCHECKED_CAST")
  private fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
      .setup().get()

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
