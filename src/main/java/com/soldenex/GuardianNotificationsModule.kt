/*
 * Exposes Android notification and Firebase push setup to React Native. configurePush checks that
 * the system allows notifications, configures the helper, keeps a stable installation id and
 * returns it with the Firebase token. The other methods read and write flags in the
 * "guardian_push" shared preferences, clear notifications and the token, or show a single alert
 * through NotificationHelper.
 */
package com.soldenex

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import notifications.NotificationHelper
import java.util.UUID

class GuardianNotificationsModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
	private fun manager() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	override fun getName() = "GuardianNotifications"

	@ReactMethod
	fun enabled(promise: Promise) {
		promise.resolve(manager().areNotificationsEnabled())
	}

	@ReactMethod
	fun configurePush(configJson: String, promise: Promise) {
		try {
			if (!manager().areNotificationsEnabled()) {
				promise.reject(
					"NOTIFICATIONS_DISABLED",
					"Włącz powiadomienia w ustawieniach Androida.",
				)
				return
			}
			NotificationHelper.configure(context, configJson)
			val preferences = context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE)
			// The installation id is generated once, stored, and reused on every later call, so it
			// stays stable across registrations.
			val installationId = preferences.getString("installationId", null) ?: UUID.randomUUID().toString().also {
				preferences.edit().putString("installationId", it).apply()
			}
			FirebaseMessaging.getInstance().setAutoInitEnabled(true)
			// The promise settles asynchronously from the Firebase token task; exceptions thrown
			// before this point reach the catch block instead.
			FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
				promise.resolve(
					Arguments.createMap().apply {
						putString("token", token)
						putString("installationId", installationId)
					},
				)
			}.addOnFailureListener { error ->
				promise.reject(
					"PUSH_REGISTRATION_FAILED",
					"Nie można zarejestrować powiadomień Firebase.",
					error,
				)
			}
		} catch (error: Exception) {
			promise.reject(
				"PUSH_CONFIG_INVALID",
				"Sprawdź konfigurację Firebase i zgodność projektu.",
				error,
			)
		}
	}

	@ReactMethod
	fun acceptPush(nonce: String, promise: Promise) {
		// This only records the nonce and the enabled flag locally; Firebase is not contacted.
		context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).edit()
			.putString("nonce", nonce).putBoolean("enabled", true).apply()
		promise.resolve(true)
	}

	@ReactMethod
	fun pushEnabled(promise: Promise) {
		// Returns false until acceptPush has stored the flag.
		promise.resolve(context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).getBoolean("enabled", false))
	}

	@ReactMethod
	fun clearPush(promise: Promise) {
		context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).edit()
			.remove("nonce").putBoolean("enabled", false).apply()
		// Removes every notification this app has posted, not just push alerts.
		manager().cancelAll()
		// Firebase failures are ignored; the local preference is already cleared.
		try {
			FirebaseMessaging.getInstance().setAutoInitEnabled(false)
			FirebaseMessaging.getInstance().deleteToken()
		} catch (_: Exception) {
		}
		promise.resolve(true)
	}

	@ReactMethod
	fun showAlert(id: String, title: String, message: String, urgent: Boolean, promise: Promise) {
		try {
			// Resolves with whatever NotificationHelper.show returns; any exception becomes a
			// NOTIFICATION_FAILED rejection.
			promise.resolve(NotificationHelper.show(context, id, title, message, urgent))
		} catch (error: Exception) {
			promise.reject("NOTIFICATION_FAILED", "Nie udało się wyświetlić powiadomienia.", error)
		}
	}
}
