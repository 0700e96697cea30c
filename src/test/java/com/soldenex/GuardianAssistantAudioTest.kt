/*
 * Drives the assistant audio module's play and stop through a Robolectric activity whose lifecycle
 * each test steps by hand. Each clip reports one second, so idling two seconds lets it finish and
 * resolve true. A newer play, a matching stop, a pause, a destroy, invalidate or refused focus
 * resolve it false instead. A play rejects with a code while the activity is not resumed or the
 * data is bad, and no guardian-voice- file may stay in the cache.
 */
package com.soldenex

import android.media.AudioManager
import android.os.Looper
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuardianAssistantAudioTest {
	/**
	 * Only built here, not created, so each test decides how far the lifecycle goes before it
	 * plays.
	 */
	private val activity = Robolectric.buildActivity(MainActivity::class.java)
	private val audio = hostModule(GuardianAssistantAudioModule::class.java)
	private val focus = shadowOf(activity.get().getSystemService(AudioManager::class.java))

	init {
		// Every message lasts one second and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
	}

	private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

	private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

	/**
	 * The default data is a 12-byte header of RIFF, four zero bytes and WAVE, which the module
	 * accepts; play idles once so work posted to the main looper runs before the outcome is read.
	 */
	private fun play(id: String = "guardian-voice-1", data: String = encode("RIFF\u0000\u0000\u0000\u0000WAVE")) =
		Outcomes().also {
			audio.play(id, data, it)
			idle()
		}.settled

	private fun voiceFiles() = activity.get().cacheDir.list()!!.filter { it.startsWith("guardian-voice-") }

	@Test
	fun playsToTheEndThenCleansUp() {
		activity.setup()
		val played = play()
		assertEquals(1, voiceFiles().size)
		assertNotNull(focus.lastAudioFocusRequest)
		idle(2)
		assertEquals(listOf(true), played)
		assertEquals(listOf<String>(), voiceFiles())
		assertNotNull(focus.lastAbandonedAudioFocusRequest)
	}

	@Test
	fun playRejections() {
		activity.create()
		assertEquals(listOf("VOICE_UNAVAILABLE"), play())
		activity.start().resume()
		assertEquals(listOf("VOICE_UNAVAILABLE"), play("guardian-voice-1234567890123"))
		assertEquals(listOf("VOICE_TOO_LARGE"), play(data = "A".repeat(5_592_409)))
		assertEquals(listOf("VOICE_INVALID"), play(data = encode("RIFF1234WAV")))
		assertEquals(listOf("VOICE_INVALID"), play(data = encode("RIFX1234WAVE")))
		// A single Base64 character cannot decode to any byte, so this rejects as failed rather
		// than invalid.
		assertEquals(listOf("VOICE_FAILED"), play(data = "A"))
		activity.pause()
		assertEquals(listOf("VOICE_UNAVAILABLE"), play())
		assertEquals(listOf<String>(), voiceFiles())
	}

	@Test
	fun refusedFocusResolvesFalse() {
		activity.setup()
		focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
		assertEquals(listOf(false), play())
	}

	@Test
	fun aSecondPlayEndsTheFirst() {
		activity.setup()
		val first = play()
		val second = play("guardian-voice-2")
		assertEquals(listOf(false), first)
		idle(2)
		assertEquals(listOf(true), second)
	}

	@Test
	fun stopEndsOnlyThePlayingId() {
		activity.setup()
		val played = play()
		val stops = Outcomes()
		// A stop for another id still resolves null but leaves the current play unsettled.
		audio.stop("guardian-voice-2", stops)
		idle()
		assertEquals(listOf<Any>(), played)
		audio.stop("guardian-voice-1", stops)
		idle()
		assertEquals(listOf(null, null), stops.settled)
		assertEquals(listOf(false), played)
	}

	@Test
	fun leavingTheAppEndsPlayback() {
		activity.setup()
		val paused = play()
		activity.pause()
		idle()
		activity.resume()
		val destroyed = play()
		activity.destroy()
		idle()
		assertEquals(listOf(false, false), paused + destroyed)
		assertEquals(listOf<String>(), voiceFiles())
	}

	@Test
	fun invalidateEndsPlayback() {
		activity.setup()
		val played = play()
		audio.invalidate()
		idle()
		assertEquals(listOf(false), played)
	}
}
