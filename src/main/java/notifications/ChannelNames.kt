package notifications

import android.content.Context
import com.soldenex.R

/** The code names its channels in Polish; the user sees them in the device's language. */
object ChannelNames {
	/**
	 * Names other than the two known ones come back unchanged.
	 */
	fun localize(context: Context, name: String) = when (name) {
		"Pilne alerty rodzinne" -> context.getString(R.string.channel_urgent)
		"Aktualności rodziny" -> context.getString(R.string.channel_updates)
		else -> name
	}
}
