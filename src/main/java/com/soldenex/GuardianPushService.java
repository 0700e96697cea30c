/*
 * Turns incoming Firebase data messages into notifications. Each message is checked against the
 * "guardian_push" preferences for a matching nonce, the enabled flag and a repeated id. It then
 * shows a notification with fallback title and body texts. The id is stored as the last one only
 * after a successful show.
 */
package com.soldenex;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import notifications.NotificationHelper;

public final class GuardianPushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences preferences = getSharedPreferences("guardian_push", MODE_PRIVATE);
        // Without a stored nonce, every push is dropped.
        String nonce = preferences.getString("nonce", null);
        // Only accept pushes carrying the stored nonce, and only while pushes are enabled.
        if (nonce == null || !Objects.equals(message.getData().get("nonce"), nonce) || !preferences.getBoolean("enabled", false)) {
            return;
        }
        String id = message.getData().get("id");
        // Skip messages without an id and repeats of the last one shown.
        if (id == null || Objects.equals(preferences.getString("lastMessageId", null), id)) {
            return;
        }
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        // The critical flag is true only when the data value is exactly the string "true"; any
        // other value or a missing key gives false.
        boolean shown = NotificationHelper.INSTANCE.show(
                this,
                id,
                title == null ? "Guardian Family AI" : title,
                body == null ? "Nowe zdarzenie w rodzinie." : body,
                Objects.equals(message.getData().get("critical"), "true")
        );
        // If showing fails, the id is not stored, so a later message with the same id is not
        // treated as a repeat.
        if (shown) {
            preferences.edit().putString("lastMessageId", id).apply();
        }
    }
}
