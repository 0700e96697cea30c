/*
 * Plays one Base64-encoded WAV voice message at a time through a native Android MediaPlayer, only
 * while the React Native host activity is resumed. All shared state (active id, pending promise,
 * player, temp file and audio focus) is read and changed only inside main-looper posts, so calls
 * from the bridge, lifecycle events and player callbacks run one after another. Each play request
 * validates the id and payload, requests transient audio focus, writes a temporary cache file and
 * prepares the player asynchronously. Every exit path goes through finish, which releases all
 * resources and resolves the pending promise once, with true only on natural completion.
 */
package com.soldenex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Plays one short WAV assistant voice message at a time while the parent
 * app is in the foreground.
 */
class GuardianAssistantAudioModule(
	private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
	private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
	private val main = Handler(Looper.getMainLooper())
	/**
	 * Becomes true on host resume and false on pause, destroy or invalidate; playback is refused
	 * or stopped while it is false.
	 */
	private var resumed = false
	private var activeId: String? = null
	/**
	 * Promise of the current playback; finish clears it before resolving, so it is settled only
	 * once.
	 */
	private var completion: Promise? = null
	private var player: MediaPlayer? = null
	private var file: File? = null
	private var focus: AudioFocusRequest? = null
	private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null

	init {
		context.addLifecycleEventListener(this)
	}

	override fun getName() = "GuardianAssistantAudio"

	/**
	 * Teardown is posted rather than run directly so it follows any play or stop work already
	 * queued on the main looper.
	 */
	override fun invalidate() {
		context.removeLifecycleEventListener(this)
		main.post {
			resumed = false
			finish(false)
		}
		super.invalidate()
	}

	@ReactMethod
	fun play(id: String, encoded: String, promise: Promise) {
		main.post {
			// The id must be "guardian-voice-" plus 1 to 12 digits, for example
			// "guardian-voice-42"; "guardian-voice-" alone fails.
			if (!resumed || currentActivity == null || !Regex("guardian-voice-[0-9]{1,12}").matches(id)) {
				promise.reject("VOICE_UNAVAILABLE", "Głos jest dostępny tylko w otwartej aplikacji rodzica.")
				return@post
			}
			// 4,194,304 bytes encode to at most 5,592,408 Base64 characters, so longer input
			// cannot pass the decoded size check below.
			if (encoded.length > 5_592_408) {
				promise.reject("VOICE_TOO_LARGE", "Plik głosu jest zbyt duży.")
				return@post
			}
			try {
				val wav = Base64.decode(encoded, Base64.NO_WRAP)
				// At least 12 bytes are needed to read the "RIFF" tag at offset 0 and the "WAVE"
				// tag at offset 8.
				if (wav.size < 12 || wav.size > 4_194_304 ||
						String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") {
					promise.reject("VOICE_INVALID", "Nieprawidłowy plik głosu.")
					return@post
				}

				// Any earlier playback is ended first, and its promise resolves false, before this
				// request becomes the active one.
				finish(false)
				completion = promise
				activeId = id
				val attributes = AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build()
				// Any focus change other than a full gain ends playback, but only if this id is
				// still the active one.
				val listener = AudioManager.OnAudioFocusChangeListener { change ->
					main.post {
						if (change != AudioManager.AUDIOFOCUS_GAIN && activeId == id) finish(false)
					}
				}
				val focusResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(attributes)
						.setWillPauseWhenDucked(true)
						.setOnAudioFocusChangeListener(listener, main)
						.build()
					focus = request
					audioManager.requestAudioFocus(request)
				} else {
					legacyFocus = listener
					@Suppress("DEPRECATION")
					audioManager.requestAudioFocus(
						listener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
					)
				}
				// The promise is already stored in completion, so a denied focus request resolves
				// it false rather than rejecting it.
				if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					finish(false)
					return@post
				}

				val created = File.createTempFile("guardian-voice-", ".wav", context.cacheDir)
				file = created
				created.writeBytes(wav)
				val candidate = MediaPlayer()
				player = candidate
				candidate.setAudioAttributes(attributes)
				candidate.setDataSource(created.absolutePath)
				// Callbacks check both id and player identity, so a player that has already been
				// replaced cannot end a newer playback.
				candidate.setOnPreparedListener {
					if (activeId == id && player === candidate) {
						try {
							// The host may pause between prepareAsync and preparation finishing;
							// in that case playback ends instead of starting.
							if (resumed) it.start() else finish(false)
						} catch (_: Exception) {
							if (activeId == id && player === candidate) finish(false)
						}
					}
				}
				candidate.setOnCompletionListener {
					if (activeId == id && player === candidate) finish(true)
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				candidate.setOnErrorListener { _, _, _ ->
					if (activeId == id && player === candidate) finish(false)
					true
				}
				candidate.prepareAsync()
			} catch (_: Exception) {
				// Failures before the promise is stored reject it; later failures resolve it false
				// through finish.
				if (completion === promise) finish(false) else promise.reject("VOICE_FAILED", "Nie udało się odtworzyć głosu.")
			}
		}
	}

	@ReactMethod
	fun stop(id: String, promise: Promise) {
		main.post {
			// Stop resolves with null whether or not the id matched the active playback.
			if (activeId == id) finish(false)
			promise.resolve(null)
		}
	}

	override fun onHostResume() {
		main.post { resumed = true }
	}

	override fun onHostPause() {
		main.post {
			resumed = false
			finish(false)
		}
	}

	override fun onHostDestroy() {
		main.post {
			resumed = false
			finish(false)
		}
	}

	/**
	 * Listeners are cleared before release so the old player cannot call back into this module;
	 * when nothing is active, the null-safe calls do nothing and no promise is resolved.
	 */
	private fun finish(success: Boolean) {
		val promise = completion
		completion = null
		activeId = null
		player?.setOnPreparedListener(null)
		player?.setOnCompletionListener(null)
		player?.setOnErrorListener(null)
		player?.release()
		player = null
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			focus?.let(audioManager::abandonAudioFocusRequest)
		}
		focus = null
		legacyFocus?.let {
			@Suppress("DEPRECATION")
			audioManager.abandonAudioFocus(it)
		}
		legacyFocus = null
		file?.delete()
		file = null
		promise?.resolve(success)
	}
}
