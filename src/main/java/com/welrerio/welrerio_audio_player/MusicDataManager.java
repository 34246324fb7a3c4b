/*
 * Queries the external audio collection for rows flagged as music, sorted by title, and turns each
 * row into a Music whose url is the row's content URI. The result is a new list, empty when the
 * query returns no cursor or no rows.
 */
package com.welrerio.welrerio_audio_player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import java.util.ArrayList;

/** Reads the music files of the device's media store; each plays from its content:// URI. */
public class MusicDataManager {

    public static ArrayList<Music> getMusicData(Context context) {
        ArrayList<Music> musics = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        // Columns are read by position, so indexes 0..3 follow the order of the columns array.
        // Try-with-resources closes the cursor even if a row throws, and it accepts a null cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                String url = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
                musics.add(new Music(cursor.getString(1), cursor.getString(2), url, cursor.getLong(3)));
            }
        }
        return musics;
    }
}
