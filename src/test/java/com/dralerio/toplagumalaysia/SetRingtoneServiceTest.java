/*
 * Runs SetRingtoneService's onHandleIntent synchronously for an asset track and checks what it
 * leaves behind. That means a copy in the public folder for the sound type, and a media store
 * insert with that copy's path and only the matching IS_ flag set. It also means a system setting
 * that points into the external media URI. set returns the last RINGTONE_SET or ERROR broadcast,
 * so each call yields one outcome.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    /**
     * Starts the service the way the activity does and gives the action it broadcast. The app
     * targets API 28, where the media store takes the file path (_data); Robolectric's media
     * provider follows scoped storage and refuses it, so the plain recording resolver stands in.
     */
    private String set(AudioItem item, int type) {
        // With no provider under the media authority, inserts fall to the shadow resolver, which
        // keeps them as InsertStatements for the test to read.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Each call registers another receiver while earlier ones stay registered, so one
        // broadcast can be recorded several times. Taking the last entry still gives this call's
        // outcome.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra(SetRingtoneService.AUDIO_ITEM, item)
            .putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null)
            .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create runs onCreate, and onHandleIntent is then called directly, so the work finishes
        // on the test thread before the looper is idled.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions.remove(actions.size() - 1);
    }

    @Test
    public void setsAssetAsRingtoneNotificationAndAlarmSound() {
        AudioItem item = new AudioItem("silence.wav", "Silence", "", AudioItem.Source.ASSET);
        // These four arrays run in parallel: index i pairs a ringtone type with its public folder,
        // its system setting and its media store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, set(item, types[i]));

            // The copy keeps the asset's file name inside the folder for that type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "silence.wav");
            assertTrue(copy.length() > 0);
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
            // Inserts build up across rounds, so the last one belongs to this round.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                // Exactly one flag, the one for this type, is true, and the other two are false.
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
            String ringtone = Settings.System.getString(context.getContentResolver(), settings[i]);
            // The setting's value is passed as the message, so a failure shows what was stored.
            assertTrue(ringtone, ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
    }

    @Test
    public void unreadableItemReportsError() {
        // The asset does not exist, so the copy cannot be made and the service broadcasts ERROR
        // instead of RINGTONE_SET.
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);

        assertEquals(SetRingtoneService.ERROR, set(item, RingtoneManager.TYPE_RINGTONE));
    }
}
