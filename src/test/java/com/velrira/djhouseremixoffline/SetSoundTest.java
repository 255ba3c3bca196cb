/*
 * Exercises setting a track as ringtone, notification or alarm sound through SetRingtoneService
 * under Robolectric. A context-menu choice on the Audio213377 screen starts the service,
 * nextSoundIntent picks out that intent, and host.deliver with AppHost.idle runs it. The last
 * broadcast then reports RINGTONE_SET or ERROR, and the new default URI is read back through the
 * content resolver. Other tests walk the write-settings and storage-permission dialogs, the
 * refusal toasts and sharing. setUp mounts external storage and grants the storage permission, so
 * each test that needs a refusal changes that state first.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    private Audio213377 screen;

    @Before
    public void setUp() {
        // Services are bound before the activity is built; bindScreenServices returns the host,
        // which allows the chained call.
        host = new AppHost().bindScreenServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen = Robolectric.buildActivity(Audio213377.class).setup().get();
    }

    @Test
    public void eachSoundTypeEndsAsThatDefaultPointingAtTheCopy() throws IOException {
        // Parallel arrays indexed by i. Context group i+1 picks the sound type and item id i picks
        // the track; each type must land in its folder, set its flag column to 1, and hold the
        // asset's exact bytes.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] assets = {"deep_house_intro.wav", "club_groove.wav", "sunset_remix.wav"};
        for (int i = 0; i < 3; i++) {
            screen.onContextItemSelected(item(i + 1, i));
            host.deliver(nextSoundIntent());
            AppHost.idle();

            // The service's last broadcast tells whether the sound was set.
            assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // The row at the default URI must sit under the type's folder and have that type's
            // flag stored as 1.
            try (Cursor row = host.app.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null)) {
                row.moveToFirst();
                assertEquals(folders[i], row.getString(0));
                assertEquals(1, row.getInt(1));
            }
            assertArrayEquals(bytes(host.app.getAssets().open(assets[i])),
                    bytes(host.app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void aFileIsCopiedAndAMissingAssetEndsInError() throws IOException {
        // A FILE item is read from its path; three known bytes let the copy be compared byte for
        // byte.
        File track = new File(host.app.getFilesDir(), "mine.wav");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        host.deliver(soundIntent(new AudioItem(track.getPath(), AudioItem.TrackType.FILE, "Mine", ""),
                RingtoneManager.TYPE_ALARM));
        AppHost.idle();
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM))));

        // An asset name absent from the assets makes the copy fail: the service broadcasts ERROR
        // and the ringtone default stays null.
        host.deliver(soundIntent(new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Gone", ""),
                RingtoneManager.TYPE_RINGTONE));
        AppHost.idle();
        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aWebTrackIsReadFromItsAddress() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ep1.wav", exchange -> {
            // The declared length of 3 matches the three bytes written, and close ends the
            // exchange.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{4, 5, 6});
            exchange.close();
        });
        server.start();
        try {
            // The download has to happen within deliver, because the server is stopped before idle
            // runs.
            host.deliver(soundIntent(new AudioItem("http://localhost:" + server.getAddress().getPort() + "/ep1.wav",
                    AudioItem.TrackType.URL, "Episode 1", ""), RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        AppHost.idle();
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
        assertArrayEquals(new byte[]{4, 5, 6}, bytes(host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    @Test
    public void settingATrackAgainKeepsOneCopy() {
        // Setting the same track (index 2, sunset_remix.wav) as ringtone twice must leave one
        // MediaStore row by that name in Ringtones/, not two.
        for (int i = 0; i < 2; i++) {
            screen.onContextItemSelected(item(1, 2));
            host.deliver(nextSoundIntent());
            AppHost.idle();
            assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
        }
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{"sunset_remix.wav", "Ringtones/"}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    /**
     * Without write-settings the explanation leads to the settings screen; its grant resumes the
     * request with the storage permission, whose rationale and grant resume it again.
     */
    @Test
    public void grantsAfterTheDialogsResumeTheRequest() {
        // Group 2, item 1 is Club Groove as notification sound. This screen asks for storage with
        // request code 2, and a granted result for that code resumes the request, so the service
        // intent is started.
        assertEquals(2, requestThroughWriteSettings(screen, 2, 1, R.string.file_save_permission_request));
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent intent = nextSoundIntent();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Club Groove", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);

        // Audio248666 asks with request code 3. With no rationale shown, it goes straight from the
        // write-settings grant to the storage request.
        Audio248666 other = Robolectric.buildActivity(Audio248666.class).setup().get();
        assertEquals(3, requestThroughWriteSettings(other, 3, 0, 0));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        // Reflection reaches the screen's private playlist field to turn the first track into a
        // LIVE_STREAM, which the alarm choice refuses with a toast.
        Field field = Audio213377.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(screen)).getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        screen.onContextItemSelected(item(3, 0));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // PHONE_TYPE_NONE makes the device report no phone, so the ringtone choice is refused with
        // the wifi message.
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(item(1, 1));
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed the notification choice is refused too. A null nextSoundIntent
        // shows that none of the three refusals started the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(item(2, 1));
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNull(nextSoundIntent());
    }

    @Test
    public void shareSendsTheTrackOrNowPlayingText() {
        // Group 4 shares the chosen track (index 2), while the toolbar share item shares the track
        // now playing, Deep House Intro here.
        screen.onContextItemSelected(item(4, 2));
        assertShared("Listening to Sunset Remix");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertShared("Listening to Deep House Intro");
    }

    /**
     * Chooses the sound of the given context group with write-settings refused, confirms the
     * dialogs (the storage rationale when rationaleId is not 0) and grants write-settings; answers
     * the request code of the storage permission request that follows.
     */
    private int requestThroughWriteSettings(Activity activity, int group, int index, int rationaleId) {
        // Write-settings is refused through its app-op (MODE_ERRORED) and storage is denied, so
        // the menu choice first shows the write-settings explanation.
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        // rationaleId decides whether the storage rationale dialog appears once write-settings is
        // granted.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationaleId != 0);
        activity.onContextItemSelected(item(group, index));
        confirm(R.string.write_settings_permission_request);

        ShadowActivity shadow = shadowOf(activity);
        // Confirming opens the system write-settings screen for a result with request code 50. The
        // app-op is allowed before the result is fed back, so the result handler finds it granted.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        if (rationaleId != 0) {
            confirm(rationaleId);
        }
        // The last requested permission is the storage request that followed the write-settings
        // grant.
        return shadow.getLastRequestedPermission().requestCode;
    }

    private void confirm(int messageId) {
        // Checks that the latest dialog shows the expected message, presses its positive button,
        // and idles so the work the click queued runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void assertShared(String text) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static RoboMenuItem item(int group, int index) {
        // The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, as the
        // tests use them) and the item id picks the track index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private Intent soundIntent(AudioItem item, int type) {
        // Builds the service intent directly, which bypasses the screen and its permission checks,
        // for items that are in no playlist.
        return new Intent(host.app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    }

    /**
     * The next intent given to startService for SetRingtoneService; the others are skipped.
     */
    private Intent nextSoundIntent() {
        Intent intent;
        // Started services are consumed in order. Others started by the screen are skipped until
        // the class matches; the result is null when none is left.
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }

    private String lastBroadcast() {
        // Only the action of the final broadcast is returned, which is what the status checks
        // compare.
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // try-with-resources closes the stream after it has been read whole.
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }
}
