// Stand-in for Firebase's app set-up (com.google.firebase): one default app a process, made
// from the options that the app hands in.
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

data class FirebaseOptions(
	val apiKey: String? = null,
	val applicationId: String? = null,
	val projectId: String? = null,
	val gcmSenderId: String? = null,
) {
	class Builder {
		private var options = FirebaseOptions()

		fun setApiKey(value: String) = apply { options = options.copy(apiKey = value) }

		fun setApplicationId(value: String) = apply { options = options.copy(applicationId = value) }

		fun setProjectId(value: String) = apply { options = options.copy(projectId = value) }

		fun setGcmSenderId(value: String) = apply { options = options.copy(gcmSenderId = value) }

		/**
		 * Firebase's build throws without an application ID; this stub checks nothing.
		 */
		fun build() = options
	}
}

class FirebaseApp private constructor(val options: FirebaseOptions) {
	internal val messaging by lazy { FirebaseMessaging(this) }

	/**
	 * Firebase then throws on any call to the app; this stub only drops the default.
	 */
	fun delete() {
		if (default === this) default = null
	}

	companion object {
		private var default: FirebaseApp? = null

		@JvmStatic
		fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
			check(default == null) { "FirebaseApp [DEFAULT] already exists" }
			return FirebaseApp(options).also { default = it }
		}

		@JvmStatic
		fun getApps(context: Context) = listOfNotNull(default)

		@JvmStatic
		fun getInstance() = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
	}
}
