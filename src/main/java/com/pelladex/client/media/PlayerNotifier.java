/*
 * Builds the single audio-player notification and replaces it on every call. showNotification
 * covers playing or paused, showDownloadNotification covers the time a file loads, and
 * hideNotification removes it. All three use the same notification id, so whichever was shown last
 * is the one replaced or cancelled. Buttons are service pending intents from createServiceIntent,
 * and the body opens AudioPlayerActivity through createBuilder.
 */
package com.pelladex.client.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;

/**
 * Shows the audio player in the notification area: the title, whether it plays, and buttons that
 * send their action to PlayerService. A tap opens the audio player.
 */
public class PlayerNotifier {

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public PlayerNotifier(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(boolean isPlaying, String title) {
        // The small icon shows the current state, play while playing. The notification is ongoing
        // only while playing, so a paused one can be swiped away. The middle button sends pause or
        // resume to match.
        NotificationCompat.Builder builder = createBuilder(title)
                .setSmallIcon(isPlaying ? R.drawable.ic_play_arrow_black_24dp :
                        R.drawable.ic_pause_black_24dp)
                .setContentText(mContext.getString(isPlaying ? R.string.notify_player_text_playing :
                        R.string.notify_player_text_paused))
                .setOngoing(isPlaying)
                .addAction(R.drawable.ic_skip_previous_black_24dp,
                        mContext.getString(R.string.notify_player_action_previous),
                        createServiceIntent(PlayerService.ACTION_PREVIOUS))
                .addAction(isPlaying ? R.drawable.ic_pause_black_24dp :
                                R.drawable.ic_play_arrow_black_24dp,
                        mContext.getString(isPlaying ? R.string.notify_player_action_pause :
                                R.string.notify_player_action_resume),
                        createServiceIntent(isPlaying ? PlayerService.ACTION_PAUSE :
                                PlayerService.ACTION_RESUME))
                .addAction(R.drawable.ic_skip_next_black_24dp,
                        mContext.getString(R.string.notify_player_action_next),
                        createServiceIntent(PlayerService.ACTION_NEXT));
        // Notifying with an id already shown updates that notification in place rather than adding
        // a second one.
        mNotificationManager.notify(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER,
                builder.build());
    }

    public void showDownloadNotification(String fileName) {
        // Progress 0 of 0 with indeterminate set draws a running bar without a value. The only
        // button sends stop.
        NotificationCompat.Builder builder = createBuilder(fileName)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentText(mContext.getString(R.string.notify_player_text_loading))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop_black_24dp,
                        mContext.getString(R.string.notify_player_action_stop),
                        createServiceIntent(PlayerService.ACTION_STOP));
        mNotificationManager.notify(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER,
                builder.build());
    }

    public void hideNotification() {
        // Cancelling by the shared id removes the playing form and the download form alike.
        mNotificationManager.cancel(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER);
    }

    private NotificationCompat.Builder createBuilder(String title) {
        Intent intent = new Intent(mContext, AudioPlayerActivity.class);
        // The intent has no extras, so the activity only shows what the service plays. With
        // request code 0 and FLAG_UPDATE_CURRENT, every notification reuses one pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setShowWhen(false);
    }

    private PendingIntent createServiceIntent(String action) {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(action);
        // The action tells the intents apart, so each button keeps its own.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
