package ax.maxim.deck

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class MainActivityNativeRemote7(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "onNativeRemote", "onNativeRemote(Lorg/json/JSONObject;)V", 0),
    Function1<JSONObject, Unit> {
        /**
         * Forwards each JSON message to onNativeRemote on the bound MainActivity receiver.
         */
        override fun invoke(json: JSONObject) {
            (this.receiver as MainActivity).onNativeRemote(json)
        }
    }
