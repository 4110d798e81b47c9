/*
 * Foreground service that hands an alarm to the media playback service and then ends itself.
 * onStartCommand stores the alarm id, station key and volume in a shared Bundle, goes foreground,
 * and after 250 ms connects a Media3 MediaController to MediaPlayerService. Once connected, the
 * controller sends COMMAND_PLAY_ALARM with a copy of that Bundle. The service stops and releases
 * the controller when the player reports playing, when the 9 s fallback fires, on a
 * foreground-service timeout, or on destroy. All delayed work runs on a main-looper Handler.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.MediaPlayerService
import timber.log.Timber

class AlarmWakeupService : Service() {

    /**
     * Pending connection, kept so releaseController can cancel it before it completes or release
     * the controller it produced.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var alarmHandler: Handler? = null
    private var media3Controller: MediaController? = null
    /**
     * Fallback end, used when no playback start is seen within 9 s of a start command.
     */
    private val selfDestroyRunnable = Runnable {
        Timber.d("Self destroying AlarmWakeupService after timeout")
        stopSelf()
        releaseController()
    }
    /**
     * Filled on each start and cleared once the command is sent; the controller listener reads it,
     * so it must be filled before alarmRunnable runs.
     */
    private val alarmExtras = Bundle()

    companion object {
        const val NOTIF_ID = 999
        const val ACTION_PREPARE_ALARM = "prepareAlarm"
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("onCreate")
        alarmHandler = Handler(Looper.getMainLooper())
    }

    override fun onBind(intent: Intent?): IBinder? {
        // not used: set this class up to return null if bindService is called, so only client is an Intent
        Timber.d("onBind")
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand :: " + intent?.extras?.size())
        when (intent?.action) {
            ACTION_PREPARE_ALARM -> {
                // Missing extras fall back to id -1, an empty station key and 50 percent volume.
                val alarmId = intent?.getIntExtra(AlarmClockRepositoryImpl.EXTRAS_ALARM_ID, -1) ?: -1
                val alarmStation = intent?.getStringExtra(AlarmClockRepositoryImpl.EXTRAS_STATION_KEY) ?: ""
                val alarmVolume = intent?.getIntExtra(AlarmClockRepositoryImpl.EXTRAS_VOLUME_IN_PERCENT, 50) ?: 50

                Timber.d("AlarmWakeupService :: alarmId = $alarmId, station = $alarmStation, volume = $alarmVolume")

                alarmExtras.putInt(AlarmClockRepositoryImpl.EXTRAS_ALARM_ID, alarmId)
                alarmExtras.putString(AlarmClockRepositoryImpl.EXTRAS_STATION_KEY, alarmStation)
                alarmExtras.putInt(AlarmClockRepositoryImpl.EXTRAS_VOLUME_IN_PERCENT, alarmVolume)

                startForeground(NOTIF_ID, buildNotification())

                // call init controller after short timeout
                alarmHandler?.removeCallbacks(alarmRunnable)
                // Because the pending runnable is removed first, repeated starts within 250 ms
                // connect only once, using the latest extras.
                alarmHandler?.postDelayed(alarmRunnable, 250)

                // self destroy anyway after some time (if initController() fails or isn't called at all)
                alarmHandler?.postDelayed(selfDestroyRunnable, 9000)
            }
            else -> {
                // Any other or missing action stops the service at once.
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun buildNotification(): Notification {
        Timber.d("buildNotification and startForeground")
        val notificationChannelID = getString(R.string.default_misc_notification_channel_id)
        val notifBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, notificationChannelID)
            } else {
                Notification.Builder(this)
            }
        return notifBuilder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Wecker")
            .setContentText("Wecker vorbereiten...")
            .build()
    }

    // called from application thread
    private val alarmRunnable = Runnable {
        Timber.d("Inside Alarm Runnable -> run()")
        initController()
    }

    /**
     * Called by the system when the foreground service reaches its run-time limit; the service
     * stops and drops its controller.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        Timber.d("onTimeout")
        stopSelf()
        releaseController()
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
        // Dropping all handler callbacks keeps a pending alarmRunnable from reconnecting, or
        // selfDestroyRunnable from firing, after destroy.
        alarmHandler?.removeCallbacksAndMessages(null)

        releaseController()
    }

    // async initialization of media controller
    private fun initController() {
        Timber.d("initController")
        // Any earlier connection is released first, so only one controller is held at a time.
        releaseController()
        val applicationContext = this.applicationContext
        val sessionToken = SessionToken(applicationContext, ComponentName(applicationContext, MediaPlayerService::class.java))

        val connectionHints = Bundle()
        connectionHints.putBoolean("from_media3_controller_ui", true)

        val future = MediaController.Builder(applicationContext, sessionToken)
            .setConnectionHints(connectionHints)
            .buildAsync()
        controllerFuture = future

        // The direct executor runs this listener on whatever thread completes the future.
        future.addListener({
            // a released (cancelled) or rejected connection has no controller to send the alarm to
            media3Controller = try { future.get() } catch (e: Exception) { return@addListener }
            Timber.d("MediaController -> Controller connected :: " + media3Controller?.isConnected)

            // send custom command to player service
            val initAlarmAction = SessionCommand(MediaPlayerService.COMMAND_PLAY_ALARM, Bundle(alarmExtras))
            Timber.d("MediaController -> Controller - Sending Custom Command :: " + initAlarmAction.customAction)
            media3Controller?.sendCustomCommand(initAlarmAction, Bundle(alarmExtras))
            alarmExtras.clear()

            Timber.d("MediaController -> Controller - Player playWhenReady :: " + media3Controller?.playWhenReady)

            // Listening for playback lets the service end as soon as the alarm audio starts,
            // instead of waiting for the 9 s fallback.
            media3Controller?.addListener(playerListener)
        }, MoreExecutors.directExecutor())
    }

    private fun releaseController() {
        Timber.d("releaseController")
        // The listener is removed before release, so a late isPlaying change cannot post another
        // stop.
        media3Controller?.removeListener(playerListener)

        controllerFuture?.let{
            MediaController.releaseFuture(it)
        }
        // Both fields are nulled, so a second call, for example from onDestroy after stopSelf,
        // does nothing.
        media3Controller = null
        controllerFuture = null
    }

    private val playerListener = object: Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            Timber.d("MediaController -> Controller - isPlaying = $isPlaying")

            if (isPlaying) {
                Timber.d("MediaController -> Controller - Alarm is playing, controller can be released")
                // Stopping is posted to the handler rather than done inside the callback, so the
                // controller is not released from within its own listener call.
                alarmHandler?.post {
                    Timber.d("MediaController -> Controller - release controller async")
                    stopSelf()
                    releaseController()
                }
            }
        }

    }

}
