package ax.maxim.deck

import android.app.Activity
import org.json.JSONObject

/** The main screen: the renderer, its bridge and the native modules. */
class MainActivity : Activity() {
  fun onNativeRemote(json: JSONObject) {
  }
}
