/*
 * Walks the app's native calls in the order its screens would make them and prints how each one
 * settles, then the posted notifications and their count after clearPush. Push is configured, a
 * nonce accepted and a matching push handed to the push service before an urgent alert is shown; a
 * short WAV is then played and stopped, and push cleared.
 */
package com.soldenex

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The app's start: React Native can't run here, so this calls the modules as its screens would. */
@RunWith(RobolectricTestRunner::class)
class GuardianExample {
	@Test
	fun run() {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		val notifications = hostModule(GuardianNotificationsModule::class.java)
		val audio = hostModule(GuardianAssistantAudioModule::class.java)
		// Runs one call, advances the main looper by the given seconds so posted work and timed
		// playback can end, then prints every settled value.
		fun report(name: String, seconds: Long = 0, call: (Outcomes) -> Unit) = Outcomes().let {
			call(it)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
			println("$name: $it")
		}
		report("enabled", call = notifications::enabled)
		val config = """{"apiKey":"AIzaDemo","appId":"1:1:android:1","projectId":"guardian-family","messagingSenderId":"417203948561"}"""
		report("configurePush") { notifications.configurePush(config, it) }
		report("acceptPush") { notifications.acceptPush("nonce-7", it) }
		val push = mapOf("nonce" to "nonce-7", "id" to "push-1", "title" to "Ola dotarła do szkoły")
		Robolectric.buildService(GuardianPushService::class.java).create().get().onMessageReceived(RemoteMessage(push))
		report("showAlert") { notifications.showAlert("alert-1", "Pilne", "Tomek opuścił strefę.", true, it) }
		val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
		println("shown: " + manager.allNotifications.map { "${it.channelId} ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" })
		// Half a second of 8 kHz 8-bit mono silence.
		val wav = ByteBuffer.allocate(4044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(4036)
			.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
			.put("data".toByteArray()).putInt(4000).put(ByteArray(4000) { -128 }).array()
		// The 500 ms matches the 4,000 data bytes at 8,000 bytes a second; the 44-byte header plus
		// data gives 4,044, and the RIFF size of 4,036 counts all but its first 8 bytes.
		ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
		report("play", 1) { audio.play("guardian-voice-1", Base64.encodeToString(wav, Base64.NO_WRAP), it) }
		report("stop") { audio.stop("guardian-voice-1", it) }
		report("clearPush", call = notifications::clearPush)
		println("shown after clearPush: ${manager.size()}")
	}
}
