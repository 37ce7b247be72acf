/*
 * Builds and registers an Android notification channel whose id, name, importance, description,
 * badge flag and sound all come from static fields of MxpBaseProperties. It wraps a Context to
 * reach resources, the package name and the notification service. createChannel is the public
 * entry; the private helpers apply the configured sound to a given channel, delete the configured
 * channel or fetch it, all keyed by the same id and needing API level 26.
 */
package com.solvador.command;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class MXPNotificationChannel extends ContextWrapper {

    public MXPNotificationChannel(Context base) {
        super(base);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final NotificationChannel createChannel() {
        // A null or empty id means no channel is configured, so nothing is registered and null is
        // returned.
        if (MxpBaseProperties.notificationChannelId != null &&
                !"".equals(MxpBaseProperties.notificationChannelId)) {
            // Create Channel
            NotificationChannel channel = new NotificationChannel(MxpBaseProperties.notificationChannelId,
                    MxpBaseProperties.notificationChannelName,
                    MxpBaseProperties.notificationChannelImportance);
            // Channel Customize
            channel.enableLights(true);
            channel.enableVibration(true);
            // Alternating wait and vibrate times in milliseconds: wait 100, vibrate 200, wait 100,
            // vibrate 200.
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            channel.setDescription(MxpBaseProperties.notificationChannelDescription);
            channel.setShowBadge(MxpBaseProperties.notificationChannelSetShowBadge);

            if (MxpBaseProperties.notificationChannelSound != null &&
                    !"".equals(MxpBaseProperties.notificationChannelSound)) {
                String resourceName;
                // The sound setting is a file name; everything from the last dot on is dropped to
                // get the raw resource name, e.g. "alert.mp3" becomes "alert" and "a.b.wav"
                // becomes "a.b".
                if (MxpBaseProperties.notificationChannelSound.contains(".")) {
                    resourceName = MxpBaseProperties.notificationChannelSound.substring(0, MxpBaseProperties.notificationChannelSound.lastIndexOf('.'));
                } else {
                    resourceName = MxpBaseProperties.notificationChannelSound;
                }
                // getIdentifier returns 0 when no raw resource has that name, so a missing sound
                // leaves the channel's default sound.
                int soundId = this.getResources().getIdentifier(resourceName, "raw", this.getPackageName());
                if (soundId > 0) {
                    Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId);
                    AudioAttributes sound = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    channel.setSound(soundUri, sound);
                }
            }

            // Create Channel(Call Once Per Channel)
            NotificationManager manager = getNotificationManager();
            // For an id already registered, the system keeps the sound and most other settings
            // from the first registration.
            manager.createNotificationChannel(channel);
            return channel;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel changeSettingChannel(NotificationChannel channel) {
        if (MxpBaseProperties.notificationChannelSound != null &&
                !"".equals(MxpBaseProperties.notificationChannelSound)) {
            String resourceName;
            if (MxpBaseProperties.notificationChannelSound.contains(".")) {
                resourceName = MxpBaseProperties.notificationChannelSound.substring(0, MxpBaseProperties.notificationChannelSound.lastIndexOf('.'));
            } else {
                resourceName = MxpBaseProperties.notificationChannelSound;
            }
            int soundId = this.getResources().getIdentifier(resourceName, "raw", this.getPackageName());
            if (soundId > 0) {
                Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId);
                AudioAttributes sound = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                channel.setSound(soundUri, sound);
            }
        }
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void deleteChannel() {
        // Does nothing when the configured id is null or empty.
        if (MxpBaseProperties.notificationChannelId != null &&
                !"".equals(MxpBaseProperties.notificationChannelId)) {
            NotificationManager manager = getNotificationManager();
            manager.deleteNotificationChannel(MxpBaseProperties.notificationChannelId);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getChannel() {
        // Null when no id is configured; the manager also returns null for an id never registered.
        if (MxpBaseProperties.notificationChannelId != null &&
                !"".equals(MxpBaseProperties.notificationChannelId)) {
            NotificationManager manager = getNotificationManager();
            return manager.getNotificationChannel(MxpBaseProperties.notificationChannelId);
        } else {
            return null;
        }
    }

    private NotificationManager getNotificationManager() {
        return ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
