// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push server that
// can't be reached here: it makes a registration token on the device and delivers no pushes.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.io.IOException
import java.util.UUID

class FirebaseMessaging internal constructor(private val app: FirebaseApp) {
	private var autoInit = false
	private var current: Task<String>? = null

	// Registration needs the sender's project number; the token is kept until it is deleted.
	val token: Task<String>
		get() = current ?: (
			if (app.options.gcmSenderId?.matches(Regex("[0-9]+")) == true) Task(UUID.randomUUID().toString())
			else Task(error = IOException("INVALID_SENDER"))
		).also { current = it }

	/**
	 * Only stored; in Firebase, enabling it also starts token registration.
	 */
	fun setAutoInitEnabled(enabled: Boolean) {
		autoInit = enabled
	}

	fun deleteToken(): Task<Unit> {
		current = null
		return Task(Unit)
	}

	companion object {
		@JvmStatic
		fun getInstance() = FirebaseApp.getInstance().messaging
	}
}

class RemoteMessage(val data: Map<String, String>)

open class FirebaseMessagingService : Service() {
	open fun onMessageReceived(message: RemoteMessage) {}

	override fun onBind(intent: Intent?): IBinder? = null
}
