package com.soldenex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import notifications.ChannelNames
import notifications.NotificationHelper
import notifications.NotificationIcons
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
			// The installation id is generated once and kept in preferences, so it stays stable
			// across token refreshes.
			val installationId = preferences.getString("installationId", null) ?: UUID.randomUUID().toString().also {
				preferences.edit().putString("installationId", it).apply()
			}
			FirebaseMessaging.getInstance().setAutoInitEnabled(true)
			// The promise resolves later, from the Firebase task listeners, not from this method.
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
			// Exceptions from configure or Firebase setup reject the call instead of escaping
			// across the bridge.
			promise.reject(
				"PUSH_CONFIG_INVALID",
				"Sprawdź konfigurację Firebase i zgodność projektu.",
				error,
			)
		}
	}

	@ReactMethod
	fun acceptPush(nonce: String, promise: Promise) {
		context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).edit()
			.putString("nonce", nonce).putBoolean("enabled", true).apply()
		promise.resolve(true)
	}

	@ReactMethod
	fun pushEnabled(promise: Promise) {
		// This reports the stored flag set by acceptPush and cleared by clearPush, not the system
		// notification setting.
		promise.resolve(context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).getBoolean("enabled", false))
	}

	@ReactMethod
	fun clearPush(promise: Promise) {
		context.getSharedPreferences("guardian_push", Context.MODE_PRIVATE).edit()
			.remove("nonce").putBoolean("enabled", false).apply()
		// All of this app's shown notifications are removed, not only those posted by showAlert.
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
			val notifications = manager()
			if (!notifications.areNotificationsEnabled()) {
				promise.resolve(false)
				return
			}
			// Urgent and routine alerts use separate channels so each keeps its own importance.
			val channel = if (urgent) "guardian_family_urgent" else "guardian_family_updates"
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating an existing channel again does not change its importance, so a user's
				// changes to that channel survive.
				notifications.createNotificationChannel(
					NotificationChannel(
						channel,
						ChannelNames.localize(
							context,
							if (urgent) "Pilne alerty rodzinne" else "Aktualności rodziny",
						),
						if (urgent) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
					),
				)
			}
			val deepLink = Intent(context, MainActivity::class.java)
				.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse("soldenex://alerts"))
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			// The request code comes from the alert id, so each alert gets its own pending intent;
			// FLAG_UPDATE_CURRENT refreshes one that already exists.
			val open = PendingIntent.getActivity(
				context,
				id.hashCode(),
				deepLink,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
			)
			val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder(context, channel)
			} else {
				@Suppress("DEPRECATION")
				Notification.Builder(context)
			}
			val notification = builder
				.setSmallIcon(NotificationIcons.smallIcon)
					.setContentTitle(title.take(120))
					.setContentText(message.take(500))
					.setStyle(Notification.BigTextStyle().bigText(message.take(500)))
					.setContentIntent(open)
					.setAutoCancel(true)
					.setVisibility(Notification.VISIBILITY_PRIVATE)
					.setCategory(if (urgent) Notification.CATEGORY_ALARM else Notification.CATEGORY_STATUS)
			// With the same tag and id hash, showing an alert again replaces the earlier
			// notification instead of adding a new one.
			notifications.notify("guardian_family", id.hashCode(), notification.build())
			promise.resolve(true)
		} catch (error: Exception) {
			promise.reject("NOTIFICATION_FAILED", "Nie udało się wyświetlić powiadomienia.", error)
		}
	}
}
