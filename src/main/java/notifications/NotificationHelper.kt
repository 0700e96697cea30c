package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.soldenex.MainActivity
import org.json.JSONObject

/** Push set-up and the family alert notification, shared by the React module and the push service. */
object NotificationHelper {
	/**
	 * Sets up the default Firebase app from a Firebase web config. Bad JSON, a missing key and a
	 * config for another project than the one already set up all throw.
	 */
	fun configure(context: Context, configJson: String) {
		val config = JSONObject(configJson)
		val options = FirebaseOptions.Builder()
			.setApiKey(config.getString("apiKey"))
			.setApplicationId(config.getString("appId"))
			.setProjectId(config.getString("projectId"))
			.setGcmSenderId(config.getString("messagingSenderId"))
			.build()
		// Firebase keeps one default app a process, so a later call for the same project keeps it.
		val app = FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context, options)
		// Only the project id is compared, so a different apiKey, appId or sender for the same
		// project leaves the first options in use.
		require(app.options.projectId == options.projectId) { "Firebase jest już skonfigurowany dla innego projektu." }
	}

	/** Posts a family alert and returns false, posting nothing, while notifications are off. */
	fun show(context: Context, id: String, title: String, message: String, urgent: Boolean): Boolean {
		val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Checked before the channels are created, so nothing at all is written while
		// notifications are off.
		if (!notifications.areNotificationsEnabled()) {
			return false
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
		// SINGLE_TOP with CLEAR_TOP hands the link to a running MainActivity rather than opening a
		// second one on top.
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
		// Channels exist only from API 26; below it urgent and routine alerts differ only in
		// category.
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(context, channel)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(context)
		}
		// The title is cut to 120 characters and the text to 500, so a 900-character message shows
		// its first 500, both collapsed and expanded.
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
		return true
	}
}
