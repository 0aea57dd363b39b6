/*
 * Launches UpdateActivity two ways, through the package's launcher intent and through the intent
 * in the settings shortcut from R.xml.shortcuts, then reads its view tree. The tests check the
 * button labels and their order, the starting state of the switches, the message shown when there
 * is no runtime to restore, and that the screen stays open instead of finishing or sending the
 * user elsewhere.
 */
package ax.maxim.deck

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Xml
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import ax.maxim.deck.updates.UpdateActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun launcherWithoutRuntimeShowsTheSetupScreen() {
    val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // Switch is a subclass of Button, so switches are filtered out to leave only the four action
    // buttons, in layout order.
    assertEquals(
      listOf("Download / check for updates", "Open Deck / apply downloaded update", "Install Android app update", "Restore previous runtime"),
      views(activity).filter { it is Button && it !is Switch }.map { (it as Button).text.toString() },
    )
    assertEquals(listOf(true, false), views(activity).filterIsInstance<Switch>().map { it.isChecked })

    views(activity).filterIsInstance<Button>().first { it.text == "Restore previous runtime" }.performClick()
    // Advances the main looper by one second so the restore attempt can finish and show its
    // message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(views(activity).any { (it as? TextView)?.text == "No previous runtime is available yet." })
  }

  @Test
  fun settingsShortcutOpensTheScreen() {
    val parser = app.resources.getXml(R.xml.shortcuts)
    var intent: Intent? = null
    // Parses the shortcut XML and keeps the intent from the last intent tag.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      if (parser.eventType == XmlPullParser.START_TAG && parser.name == "intent") {
        intent = Intent.parseIntent(app.resources, parser, Xml.asAttributeSet(parser))
      }
    }
    assertEquals(UpdateActivity::class.java.name, intent!!.component!!.className)
    assertTrue(intent.getBooleanExtra("settings", false))
    val activity = launch(intent)
    assertTrue(views(activity).any { (it as? TextView)?.text == "Deck updates" })
  }

  /**
   * Checks that the activity is still open and started no other activity, so the screen was shown
   * where it was launched.
   */
  private fun launch(intent: Intent): Activity {
    val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    assertFalse(activity.isFinishing)
    assertNull(shadowOf(activity).nextStartedActivity)
    return activity
  }

  private fun views(activity: Activity): List<View> = descendants(activity.window.decorView)
}
