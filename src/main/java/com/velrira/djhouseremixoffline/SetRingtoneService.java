/*
 * Each intent is handled on the IntentService worker thread. The track is opened from an asset, a
 * URL or a file, and media store values flagged for the requested type are built. The stream is
 * then copied through the media store (API 29 and up) or into a public folder file. Finally the
 * copy is made the default and checked. Everything from opening to checking sits in one try, so
 * any IOException or RuntimeException, including a missing item, leaves ERROR. Exactly one result
 * broadcast goes out per intent.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that sound type, adds the copy to the media store flagged as that type and sets it as
 * the type's default. Answers with RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist folder the track's assets lie in. When null or empty, the asset path is the uri
     * alone.
     */
    static final String AUDIO_FOLDER = "com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ values; when absent, TYPE_RINGTONE is used.
     */
    static final String RINGTONE_TYPE = "com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are the actions of the result broadcast, which carries
     * CATEGORY_DEFAULT.
     */
    static final String RINGTONE_SET = "com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.velrira.djhouseremixoffline.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that only a run reaching the end of the try reports RINGTONE_SET.
        String result = ERROR;
        try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            // The last path segment, for example "music/beat.mp3" gives "beat.mp3". It serves as
            // the file name, the display name and the input for guessing the MIME type.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // For an extension it does not know, guessContentTypeFromName gives null, and the
            // column is then put as null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true. Any other type value
            // leaves all three false, yet the copy still goes to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            String folderName = getFolderName(type);
            Uri uri = Build.VERSION.SDK_INT >= 29 ? addToMediaStore(in, name, folderName, values)
                    : addFile(in, new File(Environment.getExternalStoragePublicDirectory(folderName), name), values);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // setActualDefaultRingtoneUri ignores a uri it cannot use without saying so.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The default sound was not set to " + uri);
            }
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        // Sent outside the try, so it goes out on failure too.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Any type other than notification or alarm, including unknown values, maps to the Ringtones
     * folder.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Assets are opened inside the playlist's folder, as the screens open them; a track on a web
     * server is read from its address; any other track is a file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "mixes" and uri "a.mp3" open the asset "mixes/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isDownloadable()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * From Android 10 the media store places the file in the shared folder and the copy is written
     * through it.
     */
    private Uri addToMediaStore(InputStream in, String name, String folderName, ContentValues values)
            throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The query below uses the same trailing-slash form, so that it finds rows inserted here.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
        ContentResolver resolver = getContentResolver();
        // A copy made before goes, as in addFile, so the folder keeps one row of the name.
        try (Cursor old = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, folderName + "/"}, null)) {
            // ContentResolver.query may return null, which here means no rows to delete.
            while (old != null && old.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        old.getLong(0)), null, null);
            }
        }
        // The row exists before its bytes do. If the copy fails, the row stays and the IOException
        // reaches onHandleIntent.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // copy closes this output stream but not the input, which onHandleIntent closes.
        copy(in, resolver.openOutputStream(uri));
        return uri;
    }

    /**
     * Before Android 10 the copy is written as a file and the media store is told its path.
     */
    private Uri addFile(InputStream in, File file, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        // A copy made before has a row already, and the path may have one row only. The row goes
        // before the new copy is written, as deleting a row may delete its file too.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        // Creates the shared folder when it is missing. An IOException is thrown only when the
        // folder is neither there nor creatable.
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("Unable to create " + file.getParentFile());
        }
        copy(in, new FileOutputStream(file));
        // The path is set only after the bytes are written, so the media store row points at a
        // complete file.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream stream) throws IOException {
        try (OutputStream out = stream) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so the loop copies the stream to its
            // end.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
