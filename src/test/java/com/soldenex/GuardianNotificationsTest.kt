/*
 * Checks the notifications module and push service against Robolectric's notification manager and
 * the Firebase stubs. Each test starts with a resumed activity and no Firebase app, since
 * hostModule deletes it. Calls settle at once because the stub tasks have already ended, so call
 * reads the settled list without idling. Alerts are found again by the tag guardian_family and the
 * id's hash code, as NotificationHelper posts them, and pushes enter through a newly created
 * GuardianPushService.
 */
package com.soldenex

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GuardianNotificationsTest {
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val notifications = hostModule(GuardianNotificationsModule::class.java)
	private val manager = activity.getSystemService(NotificationManager::class.java)!!
	private val shade = shadowOf(manager)

	private fun call(method: (Outcomes) -> Unit) = Outcomes().also(method).settled

	private fun config(project: String = "guardian-family", sender: String = "417203948561") =
		"""{"apiKey":"AIzaTest","appId":"1:1:android:1","projectId":"$project","messagingSenderId":"$sender"}"""

	private fun configure(json: String = config()) = call { notifications.configurePush(json, it) }.single()

	private fun alert(id: String, title: String = "Alarm", urgent: Boolean = false, message: String = "Ola poza strefą") =
		call { notifications.showAlert(id, title, message, urgent, it) }

	private fun accept() = call { notifications.acceptPush("n1", it) }

	private fun receive(vararg data: Pair<String, String>) =
		Robolectric.buildService(GuardianPushService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

	// What the user sees of an alert: channel, category, the channel's importance and name, title and text.
	private fun shown(id: String) = shade.getNotification("guardian_family", id.hashCode()).run {
		val channel = manager.getNotificationChannel(channelId)
		listOf(channelId, category, channel.importance, channel.name) +
			listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it).toString() }
	}

	@Test
	fun notificationsOff() {
		assertEquals(listOf(true), call(notifications::enabled))
		shade.setNotificationsEnabled(false)
		assertEquals(listOf(false), call(notifications::enabled))
		assertEquals("NOTIFICATIONS_DISABLED", configure())
		assertEquals(listOf(false), alert("a1"))
		assertEquals(0, shade.size())
	}

	@Test
	fun configurePushRegistersOnce() {
		val registration = configure() as Map<*, *>
		assertEquals(setOf("token", "installationId"), registration.keys)
		// A second call for the same project keeps the existing Firebase app, and the stub keeps
		// its token until deleted, so the same map comes back.
		assertEquals(registration, configure())
	}

	@Test
	fun configurePushRejections() {
		assertEquals("PUSH_CONFIG_INVALID", configure("{"))
		assertEquals("PUSH_CONFIG_INVALID", configure(config().replace("apiKey", "key")))
		// A non-numeric sender still sets up the Firebase app; only the stub's token request
		// fails.
		assertEquals("PUSH_REGISTRATION_FAILED", configure(config(sender = "guardian")))
		// Relies on the previous line having set up guardian-family, so another project fails the
		// project check in NotificationHelper.configure.
		assertEquals("PUSH_CONFIG_INVALID", configure(config(project = "other-family")))
	}

	@Test
	fun acceptPushThenClearPush() {
		assertEquals(listOf(true), call(notifications::clearPush))
		val registration = configure() as Map<*, *>
		assertEquals(listOf(true), accept())
		assertEquals(listOf(true), call(notifications::pushEnabled))
		alert("a1")
		assertEquals(listOf(true), call(notifications::clearPush))
		assertEquals(listOf(false), call(notifications::pushEnabled))
		assertEquals(0, shade.size())
		// clearPush deleted the token, so a new one is made, while the installation id stays.
		val renewed = configure() as Map<*, *>
		assertNotEquals(registration["token"], renewed["token"])
		assertEquals(registration["installationId"], renewed["installationId"])
	}

	@Test
	fun alertsGoToTheirOwnChannels() {
		assertEquals(listOf(true), alert("a1", urgent = true))
		// Title and text are cut by take to 120 and 500 characters.
		alert("a2", "T".repeat(200), message = "M".repeat(900))
		val urgent = listOf("guardian_family_urgent", Notification.CATEGORY_ALARM, NotificationManager.IMPORTANCE_HIGH, "Urgent family alerts")
		assertEquals(urgent + listOf("Alarm", "Ola poza strefą"), shown("a1"))
		val routine = listOf("guardian_family_updates", Notification.CATEGORY_STATUS, NotificationManager.IMPORTANCE_DEFAULT, "Family updates")
		assertEquals(routine + listOf("T".repeat(120), "M".repeat(500)), shown("a2"))
		// Same id gives the same tag and hash code, so the new alert replaces a2 rather than
		// adding a third.
		alert("a2", "Nowy alarm")
		assertEquals(2, shade.size())
		assertEquals("Nowy alarm", shown("a2")[4])
	}

	@Test
	@Config(qualifiers = "pl")
	fun channelNamesFollowTheLanguage() {
		alert("a1", urgent = true)
		alert("a2")
		// Under the pl qualifier the channel names come from the Polish string resources.
		assertEquals(listOf("Pilne alerty rodzinne", "Aktualności rodziny"), listOf(shown("a1")[3], shown("a2")[3]))
	}

	@Test
	fun openingAnAlertOpensTheAlerts() {
		alert("a1")
		shade.allNotifications.single().contentIntent.send()
		val opened = shadowOf(activity.application).nextStartedActivity
		assertEquals(listOf(MainActivity::class.java.name, "android.intent.action.VIEW", Uri.parse("soldenex://alerts")),
			listOf(opened.component!!.className, opened.action, opened.data))
	}

	@Test
	fun pushWithTheNonceIsShown() {
		accept()
		receive("nonce" to "n1", "id" to "p1", "critical" to "true")
		// The push carried no title or text, so defaults are shown; critical routes it to the
		// urgent channel.
		assertEquals(listOf("guardian_family_urgent", "Guardian Family AI", "Nowe zdarzenie w rodzinie."), shown("p1").slice(listOf(0, 4, 5)))
	}

	@Test
	fun otherPushesAreDropped() {
		accept()
		receive("nonce" to "n2", "id" to "p1")
		receive("id" to "p1")
		receive("nonce" to "n1")
		// A push that could not be shown is not taken for the last one, so its repeat still shows.
		shade.setNotificationsEnabled(false)
		receive("nonce" to "n1", "id" to "p1")
		shade.setNotificationsEnabled(true)
		assertEquals(0, shade.size())
		// Shown now and taken as the last push, so after cancelAll the same id is dropped.
		receive("nonce" to "n1", "id" to "p1")
		manager.cancelAll()
		receive("nonce" to "n1", "id" to "p1")
		call(notifications::clearPush)
		// clearPush dropped the accepted nonce, so p2 is ignored until the next accept.
		receive("nonce" to "n1", "id" to "p2")
		assertEquals(0, shade.size())
		accept()
		receive("nonce" to "n1", "id" to "p2")
		assertEquals(1, shade.size())
	}
}
