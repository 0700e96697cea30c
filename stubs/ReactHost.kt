// Stand-in for React Native's host side (com.facebook.react): it builds the one bridge context
// with the modules of the app's packages and passes the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
	fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
	val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
	protected abstract fun getPackages(): List<ReactPackage>

	/**
	 * Built at first use and loads no JavaScript, unlike React Native.
	 */
	val reactContext by lazy {
		ReactApplicationContext(application).apply { modules = getPackages().flatMap { it.createNativeModules(this) } }
	}
}

open class ReactActivity : Activity() {
	private val reactContext get() = (application as ReactApplication).reactNativeHost.reactContext

	override fun onResume() {
		super.onResume()
		reactContext.onHostResume(this)
	}

	override fun onPause() {
		super.onPause()
		reactContext.onHostPause()
	}

	override fun onDestroy() {
		super.onDestroy()
		reactContext.onHostDestroy()
	}
}
