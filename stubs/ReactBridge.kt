// Stand-in for React Native's bridge (com.facebook.react.bridge): the host that loads the app's
// native modules. It runs no JavaScript; it holds the modules and tells them of the activity.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
	fun getName(): String
	fun invalidate()
}

interface Promise {
	fun resolve(value: Any?)
	fun reject(code: String, message: String)
	fun reject(code: String, message: String, throwable: Throwable)
}

interface LifecycleEventListener {
	fun onHostResume()
	fun onHostPause()
	fun onHostDestroy()
}

class WritableMap : HashMap<String, Any?>() {
	fun putString(key: String, value: String?) {
		put(key, value)
	}
}

object Arguments {
	@JvmStatic
	fun createMap() = WritableMap()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
	private val listeners = LinkedHashSet<LifecycleEventListener>()
	var modules: List<NativeModule> = emptyList()
	var currentActivity: Activity? = null
		private set

	/**
	 * Unlike React Native, adding a listener while resumed doesn't call its onHostResume.
	 */
	fun addLifecycleEventListener(listener: LifecycleEventListener) {
		listeners += listener
	}

	fun removeLifecycleEventListener(listener: LifecycleEventListener) {
		listeners -= listener
	}

	// A copy is walked, since a listener may remove itself while it is told.
	fun onHostResume(activity: Activity) {
		currentActivity = activity
		listeners.toList().forEach { it.onHostResume() }
	}

	fun onHostPause() = listeners.toList().forEach { it.onHostPause() }

	fun onHostDestroy() {
		currentActivity = null
		listeners.toList().forEach { it.onHostDestroy() }
	}

	fun <T : NativeModule> getNativeModule(type: Class<T>): T? = modules.filterIsInstance(type).firstOrNull()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
	protected val currentActivity get() = reactContext.currentActivity

	override fun invalidate() {}
}
