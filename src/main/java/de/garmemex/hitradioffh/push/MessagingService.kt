/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into grouped notifications.
 * When the token changes, onNewToken stores it, queues a WorkManager job with the new and previous
 * tokens, and re-applies topic subscriptions from stored preference flags. onMessageReceived drops
 * messages when notifications are off or pushVersion is below 2. It then collects the active
 * non-summary notifications in the message's channel group and passes them to one of two builders
 * chosen by the type field. Both builders load images synchronously through Glide and post the new
 * notification under a time-based id. When other children of the group are showing, they also post
 * an inbox summary whose id is the channel's hash.
 */
package de.garmemex.hitradioffh.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.main.MainHostActivity

import timber.log.Timber

class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(newToken: String) {
        Timber.d("onNewToken: received new token")
        super.onNewToken(newToken)
        val context: Context = this

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The previous token must be read before the write below replaces it, otherwise the worker
        // could never be told which token to retire.
        val oldToken = defaultSharedPreferences.getString("fcm_token", null)

        // save the new token in sharedPreferences for this client
        defaultSharedPreferences.edit(commit = true) {
            putString("fcm_token", newToken)
        }

        // enqueue upload of new token to server
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<UploadRegistrationTokenWorker>().apply {
            setInputData(Data.Builder().apply {
                putString(UploadRegistrationTokenWorker.ARG_NEW_TOKEN, newToken)
                // ARG_OLD_TOKEN is added only when a token was stored before, so on the very first
                // token the worker receives only ARG_NEW_TOKEN.
                oldToken?.let {
                    putString(UploadRegistrationTokenWorker.ARG_OLD_TOKEN, it)
                }
            }.build())
        }.build())
        Timber.d("onNewToken: successfully enqueued new token upload worker")

        // re-subscribe topics with new token
        val topicPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        // Each flag defaults to true, so a topic whose preference was never written is subscribed;
        // only an explicit false unsubscribes it.
        listOf("news", "school", "traffic", "promo", "club", "podcast").forEach { topic ->
            if (topicPreferences.getBoolean(topic, true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener {
                    Timber.d("onCreate: $topic Firebase: ${it.isSuccessful}")
                }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener {
                    Timber.d("onCreate: unsubscribe $topic Firebase: ${it.isSuccessful}")
                }
            }
        }
        // Unlike the topics above, "nightmode" follows the stored flag in reverse: false
        // subscribes and true, or a missing key, unsubscribes.
        if (!topicPreferences.getBoolean("nightmode", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("nightmode").addOnCompleteListener {
                Timber.d("onCreate: nightmode Firebase: ${it.isSuccessful}")
            }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nightmode").addOnCompleteListener {
                Timber.d("onCreate: unsubscribe nightmode Firebase: ${it.isSuccessful}")
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("onMessageReceived: ${remoteMessage.from}")
        var updateNotification = true
        // When the user has turned notifications off for the app, the whole message is skipped,
        // including the data logging below.
        if ((getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()) {
            // notifications enabled for this app
        } else {
            updateNotification = false
            Timber.w("Notifications are disabled for this app! Don't Post Notifications!")
        }
        if (updateNotification) {
            Timber.d("onMessageReceived: data ${remoteMessage.data}")
            if (remoteMessage.data.isNotEmpty()) {
                // A missing or non-numeric pushVersion becomes null. For example, "1" or "abc" are
                // both ignored, while "2" and "3" are handled.
                val pushVersion = remoteMessage.data["pushVersion"]?.toIntOrNull()
                if (pushVersion != null && pushVersion >= 2) {
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // activeNotifications holds only the notifications this app has posted that
                    // are still showing.
                    val activeNotifications = manager.activeNotifications
                    activeNotifications.forEach {
                        Timber.d("onMessageReceived: group: ${it.notification.group}")
                        Timber.d("onMessageReceived: text: ${it.notification.extras["android.text"]}")
                        Timber.d("onMessageReceived: title: ${it.notification.extras["android.title"]}")
                    }

                    val groupList = mutableListOf<StatusBarNotification>().apply {
                        activeNotifications.forEach {
                            // Keeps only children of the message's channel group and leaves out
                            // summaries. The flag test parses as (flags and FLAG_GROUP_SUMMARY) ==
                            // 0. If the message has no "channel", the group is null, so ungrouped
                            // notifications match instead.
                            if (it.notification.group == remoteMessage.data["channel"] && it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0) {
                                add(it)
                            }
                        }
                    }

                    // Any type other than "bigPicture" or "bigText", including a missing one,
                    // posts nothing.
                    when (remoteMessage.data["type"]) {
                        "bigPicture" -> showBigPictureNotification(remoteMessage.data, groupList)
                        "bigText" -> showBigTextNotification(remoteMessage.data, groupList)
                        else -> Timber.d("Unknown notification type ${remoteMessage.data["type"]}")
                    }
                }
            }
            // A notification payload is only logged here, never posted by this method.
            if (remoteMessage.notification != null) {
                Timber.d("onMessageReceived: notification ${remoteMessage.notification}")
            }
        }
    }

    /**
     * notificationId is the request code, so each posted notification gets its own PendingIntent
     * rather than overwriting another's extras. Null payload values are sent as empty strings.
     */
    private fun getPendingIntent(notificationId: Int, url: String?, channelPayload: String?, titlePayload: String?): PendingIntent {
        val context: Context = this

        val intent = Intent(context, MainHostActivity::class.java).apply {
            putExtra("de.boostix.app.android.radio.harmonyfm.url", url ?: "")
            putExtra("de.boostix.app.android.radio.harmonyfm.channel_payload", channelPayload ?: "")
            putExtra("de.boostix.app.android.radio.harmonyfm.title_payload", titlePayload ?: "")
        }

        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE keeps the extras from being
        // changed by whoever sends it.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds the intent for the settings action button. It opens MainHostActivity with its parent
     * back stack and adds a marker extra in place of a URL.
     */
    private fun getNotificationsPreferencesPendingIntent(channelPayload: String?, titlePayload: String?): PendingIntent? {
        val context: Context = this

        val intent = Intent(context, MainHostActivity::class.java).apply {
            putExtra("de.boostix.app.android.radio.harmonyfm.channel_payload", channelPayload ?: "")
            putExtra("de.boostix.app.android.radio.harmonyfm.title_payload", titlePayload ?: "")
            putExtra("de.boostix.app.android.radio.harmonyfm.open_notification_web_url", "open_pref_url")
        }

        // TaskStackBuilder.getPendingIntent may return null, which is why this method's result is
        // nullable.
        return TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(intent)
            // Get the PendingIntent containing the entire back stack
            if (Build.VERSION.SDK_INT >= 31) {
                // The request code is the channel's hash, or 0 for a null channel. All
                // notifications of one channel therefore share this PendingIntent, and
                // FLAG_UPDATE_CURRENT replaces its extras with the latest title.
                getPendingIntent(channelPayload.hashCode(), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                getPendingIntent(channelPayload.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
    }

    private fun showBigTextNotification(data: Map<String, String>, groupNotifications: List<StatusBarNotification>) {
        // submit().get() blocks until the bitmap is loaded. FirebaseMessagingService calls
        // onMessageReceived off the main thread, so this waiting does not stall the UI.
        val bitmap = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(data["thumbnail"])
                    .submit()
                    .get() // sync get
        } catch (t: Throwable) {
            // Any failure loading the thumbnail URL, including a missing "thumbnail" key, falls
            // back to the bundled default thumbnail.
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(R.drawable.push_default_thumbnail)
                    .submit()
                    .get() // sync get
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                .asBitmap()
                .load(R.drawable.push_default_thumbnail)
                .submit()
                .get() // sync get

        Timber.d("showBigTextNotification: channel=${data["channel"]}")

        val context: Context = this

        val ffhAccent = ContextCompat.getColor(context, R.color.colorAccent)
        // Builds an android.resource URI from the package name and the raw resource id of the
        // notification sound.
        val mySoundUri: Uri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://${packageName}/" + R.raw.ffh_notification_sound)

        // No other child of this channel is showing, so the message is posted as a single
        // notification with no summary.
        if (groupNotifications.isEmpty()) {
            // post the first real one
            val notificationManager = NotificationManagerCompat.from(context)
            // Removes any summary left for this channel under its hash id, since a lone
            // notification needs none.
            notificationManager.cancel(data["channel"]?.hashCode() ?: 0)
            // uptimeMillis is truncated to Int. For example, 3,000,000,000 ms becomes
            // -1,294,967,296, which is still a valid notification id.
            val notificationId = SystemClock.uptimeMillis().toInt()

            // On Android 8 and later, sound and priority come from the channel named here, so
            // setSound and setPriority affect only older versions.
            NotificationCompat.Builder(context, getString(R.string.default_push_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setSubText(data["header"])
                    .setColor(ffhAccent)
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(data["title"])
                    .setContentText(data["message"])
                    .setAutoCancel(true)
                    .setSound(mySoundUri) // This sets the sound to play
                    .setContentIntent(getPendingIntent(notificationId, data["smartlink"], data["channel"], data["title"]))
                    .setLargeIcon(bitmap)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
                    .addAction(android.R.drawable.ic_menu_preferences, getString(R.string.notification_settings_action_button),
                            getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
                    .build().also {
                        NotificationManagerCompat.from(context).notify(notificationId, it)
                    }
        } else {
            // Grouped path: this new child is built without sound. The summary posted after it
            // carries the sound instead.
            val notificationId = SystemClock.uptimeMillis().toInt()

            val newPush = NotificationCompat.Builder(context, getString(R.string.default_push_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSubText(data["header"])
                    .setColor(ffhAccent)
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(data["title"])
                    .setContentText(data["message"])
                    .setAutoCancel(true)
                    .setContentIntent(getPendingIntent(notificationId, data["smartlink"], data["channel"], data["title"]))
                    .setLargeIcon(bitmap)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
                    .addAction(android.R.drawable.ic_menu_preferences, getString(R.string.notification_settings_action_button),
                            getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
                    .build()

            // Lists the titles of the children already showing. The new child's title is not added
            // as a line.
            val inboxStyle = NotificationCompat.InboxStyle()
            groupNotifications.forEach {
                val text = it.notification.extras.getString("android.title")
                inboxStyle.addLine(text)
            }
            // The count includes the new child. For example, two children already showing give "3
            // neue Benachrichtigungen".
            inboxStyle.setSummaryText("${groupNotifications.size + 1} neue Benachrichtigungen")

            // setGroupSummary(true) makes this the collapsed header for every notification sharing
            // data["channel"] as group key.
            val groupPush = NotificationCompat.Builder(context, getString(R.string.default_push_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSubText(data["header"])
                    .setSound(mySoundUri)
                    .setAutoCancel(true)
                    .setColor(ffhAccent)
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setGroupSummary(true)
                    .setLargeIcon(bitmap)
                    .setStyle(inboxStyle)
                    .build()

            val notificationManager = NotificationManagerCompat.from(context)
            // The child is posted first and the summary afterwards. Each later push of the channel
            // then updates the same summary.
            notificationManager.notify(notificationId, newPush)
            Timber.d("showBigTextNotification: group ${data["channel"]} hash ${data["channel"]?.hashCode() ?: 0}")
            // The summary id is the channel's hash, 0 without a channel. Every summary for "news",
            // for example, reuses one id and replaces the previous summary.
            notificationManager.notify(data["channel"]?.hashCode() ?: 0, groupPush)
        }
    }

    /**
     * Follows the same flow as showBigTextNotification. It loads a second, larger image for
     * BigPictureStyle, and both posted children here set DEFAULT_SOUND.
     */
    private fun showBigPictureNotification(data: Map<String, String>, groupNotifications: List<StatusBarNotification>) {
        val bitmap = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(data["thumbnail"])
                    .submit()
                    .get() // sync get
        } catch (t: Throwable) {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(R.drawable.push_default_thumbnail)
                    .submit()
                    .get() // sync get
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                .asBitmap()
                .load(R.drawable.push_default_thumbnail)
                .submit()
                .get() // sync get
        // A failed or missing "picture" URL falls back to the bundled default picture, and a null
        // result does too.
        val picture = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(data["picture"])
                    .submit()
                    .get() // sync get
        } catch (t: Throwable) {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                    .asBitmap()
                    .load(R.drawable.push_default_picture)
                    .submit()
                    .get() // sync get
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext)
                .asBitmap()
                .load(R.drawable.push_default_picture)
                .submit()
                .get() // sync get

        val mySoundUri: Uri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://${packageName}/" + R.raw.ffh_notification_sound)

        val context: Context = this

        val ffhAccent = ContextCompat.getColor(context, R.color.colorAccent)
        Timber.d("showBigPictureNotification: channel=${data["channel"]}")
        // No child of this channel is showing, so any old summary is cancelled and the
        // notification is posted alone.
        if (groupNotifications.isEmpty()) {
            // post the first real one
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(data["channel"]?.hashCode() ?: 0)
            // A truncated uptime value serves as the id, as in the big-text path. It also keys the
            // content PendingIntent.
            val notificationId = SystemClock.uptimeMillis().toInt()

            val builder = NotificationCompat.Builder(context, getString(R.string.default_push_notification_channel_id))

            val notification = builder
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setColor(ffhAccent)
                    .setSound(mySoundUri) // This sets the sound to play
                    .setSubText(data["header"])
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(data["title"])
                    .setContentText(data["message"])
                    .setAutoCancel(true)
                    .addAction(android.R.drawable.ic_menu_preferences, getString(R.string.notification_settings_action_button),
                            getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
                    .setContentIntent(getPendingIntent(notificationId, data["smartlink"], data["channel"], data["title"]))
                    .setLargeIcon(bitmap)
                    .setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(picture)
                            .bigLargeIcon(bitmap))
                    .build()

            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } else {
            // post sum notification
            val notificationId = SystemClock.uptimeMillis().toInt()

            val newPush = NotificationCompat
                    .Builder(context, getString(R.string.default_push_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setColor(ffhAccent)
                    .setSubText(data["header"])
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(data["title"])
                    .setContentText(data["message"])
                    .setAutoCancel(true)
                    .addAction(android.R.drawable.ic_menu_preferences, getString(R.string.notification_settings_action_button),
                            getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
                    .setContentIntent(getPendingIntent(notificationId, data["smartlink"], data["channel"], data["title"]))
                    .setLargeIcon(bitmap)
                    .setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(picture)
                            .bigLargeIcon(bitmap))
                    .build()

            // The inbox lines hold the titles of the children already showing, taken from the
            // "android.title" extra.
            val inboxStyle = NotificationCompat.InboxStyle()
            groupNotifications.forEach {
                val text = it.notification.extras.getString("android.title")
                inboxStyle.addLine(text)
            }
            // As in the big-text path, existing children plus the new one are counted; one
            // existing child gives "2 neue Benachrichtigungen".
            inboxStyle.setSummaryText("${groupNotifications.size + 1} neue Benachrichtigungen")

            val groupPush = NotificationCompat.Builder(context, getString(R.string.default_push_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSubText(data["header"])
                    .setColor(ffhAccent)
                    .setSound(mySoundUri)
                    .setGroup(data["channel"])
                    .setSmallIcon(R.drawable.ic_notification)
                    .setGroupSummary(true)
                    .setLargeIcon(bitmap)
                    .setStyle(inboxStyle)
                    .build()

            val notificationManager = NotificationManagerCompat.from(context)
            // The new child is posted under its time-based id, then the summary under the channel
            // hash, so the summary appears above the grouped children.
            notificationManager.notify(notificationId, newPush)
            Timber.d("showBigPictureNotification: group ${data["channel"]} hashCode ${data["channel"]?.hashCode() ?: 0}")
            notificationManager.notify(data["channel"]?.hashCode() ?: 0, groupPush)
        }
    }
}
