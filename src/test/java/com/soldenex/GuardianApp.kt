package com.soldenex

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment

/** Records how a call settles, as the JavaScript side would see it: the value, or the error code. */
class Outcomes : Promise {
	/**
	 * One entry per settle; it stays empty while a call hasn't settled.
	 */
	val settled = mutableListOf<Any?>()

	override fun resolve(value: Any?) {
		settled += value
	}

	/**
	 * Only the code is kept, not the message.
	 */
	override fun reject(code: String, message: String) {
		settled += code
	}

	override fun reject(code: String, message: String, throwable: Throwable) {
		settled += code
	}

	override fun toString() = settled.joinToString()
}

/** The module that the app's React Native host made; Firebase starts unset, as in a new process. */
fun <T : NativeModule> hostModule(type: Class<T>): T {
	val application = RuntimeEnvironment.getApplication()
	FirebaseApp.getApps(application).forEach(FirebaseApp::delete)
	// The !! fails at once if the host made no module of that type.
	return (application as ReactApplication).reactNativeHost.reactContext.getNativeModule(type)!!
}
