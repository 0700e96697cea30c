package notifications

import com.soldenex.R

/**
 * NotificationHelper.show uses this icon for every family alert.
 */
object NotificationIcons {
	// Status-bar icons are drawn from the alpha channel alone, so this one is white on transparent.
	val smallIcon = R.drawable.ic_notification
}
