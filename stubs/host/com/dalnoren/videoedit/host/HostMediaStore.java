// Stands in for the device's media provider (authority "media") for MediaStore.Video.Media: the
// videos under the DCIM folder (Environment.getExternalStoragePublicDirectory(DIRECTORY_DCIM),
// recursively) and the files given to MediaScannerConnection.scanFile, read with Mp4File at each
// query, with _id, _data, title, width, height, duration (ms) and date_modified (s). Queries run in
// SQLite, so projection, selection with its arguments and sort order behave as on a device.
package com.dalnoren.videoedit.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostMediaStore extends ContentProvider {
    private static final Map<String, Long> IDS = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /** The row id a file has (or gets) in the store. */
    static long idOf(File file) {
        synchronized (IDS) {
            String path = file.getAbsolutePath();
            if (!IDS.containsKey(path))
                IDS.put(path, IDS.size() + 1L);
            return IDS.get(path);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // Only the video table's URI is served. The volume segment is not checked, and other
        // tables, or a URI with a row id appended, give null. The device's provider also answers
        // images, audio and single-row URIs.
        if (segments.size() != 3 || !segments.get(1).equals("video") || !segments.get(2).equals("media"))
            return null;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, width INTEGER,"
                    + " height INTEGER, duration INTEGER, date_modified INTEGER)");
            List<File> files = new ArrayList<>();
            collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
            for (String scanned : ShadowMediaScannerConnection.getSavedPaths())
                if (!files.contains(new File(scanned)))
                    files.add(new File(scanned));
            for (File f : files)
                add(db, f);
            Cursor rows = db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
                copy.addRow(row);
            }
            rows.close();
            return copy;
        } finally {
            db.close();
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File f : children) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory())
                collect(f, files);
            else if (name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".3gp") || name.endsWith(".mov"))
                files.add(f);
        }
    }

    private static void add(SQLiteDatabase db, File f) {
        Mp4File mp4;
        try {
            mp4 = new Mp4File(f);
        } catch (IOException e) {
            return;
        }
        Mp4File.Track video = mp4.track("video/");
        if (video == null)
            return;
        String name = f.getName();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media._ID, idOf(f));
        row.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());
        row.put(MediaStore.Video.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(MediaStore.Video.Media.WIDTH, video.width);
        row.put(MediaStore.Video.Media.HEIGHT, video.height);
        row.put(MediaStore.Video.Media.DURATION, mp4.durationUs() / 1000);
        row.put(MediaStore.Video.Media.DATE_MODIFIED, f.lastModified() / 1000);
        db.insert("video", null, row);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, unlike the device's provider, which names the type of each of its
        // URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, like the deletes and updates below, change nothing here, whereas on a device
        // they write to the store.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
