/*
 * Registers the app's native modules with React Native: the host lists one package, and that
 * package builds the notifications module and the assistant audio module, each handed the same
 * React context.
 */
package com.soldenex

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {
	override val reactNativeHost = object : ReactNativeHost(this) {
		override fun getPackages(): List<ReactPackage> = listOf(GuardianPackage())
	}
}

/** Hands React Native the app's own native modules. */
class GuardianPackage : ReactPackage {
	override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
		listOf(GuardianNotificationsModule(reactContext), GuardianAssistantAudioModule(reactContext))
}
