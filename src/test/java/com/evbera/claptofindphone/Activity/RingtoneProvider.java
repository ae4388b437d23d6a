/*
 * Test content provider registered under the media authority. It answers RingtoneManager's query
 * for internal audio with one row per entry in TITLES, with ids 1 and 2. Any other URI gets an
 * empty cursor with the same columns. register() also gives ShadowMediaPlayer an entry for each of
 * those URIs and for the default ringtone, and the tests call it in @Before.
 */
package com.evbera.claptofindphone.Activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media store as RingtoneManager queries it: the ringtones below on internal
 * storage, none on external. register() also makes them and the default ringtone playable.
 */
public class RingtoneProvider extends ContentProvider {
    static final String[] TITLES = {"Bells", "Chimes"};

    static void register() {
        // Binds this class to the authority "media", which MediaStore URIs use, so content
        // resolver queries for them come here.
        Robolectric.setupContentProvider(RingtoneProvider.class, "media");
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        for (int i = 0; i < TITLES.length; i++) {
            playable(uri(i));
        }
    }

    static Uri uri(int index) {
        // Row ids start at 1, so index 1 gives the internal audio URI ending in /2, which is the
        // row for Chimes.
        return Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + (index + 1));
    }

    private static void playable(Uri uri) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The title column is listed twice, and each row fills both with the same text, so a
        // reader gets the title at either index.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "title", "title_key"});
        // Only the exact internal audio URI gets rows; external audio and every other URI come
        // back with an empty cursor.
        if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
            for (int i = 0; i < TITLES.length; i++) {
                cursor.addRow(new Object[]{i + 1, TITLES[i], TITLES[i], TITLES[i]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
