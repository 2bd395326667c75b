/*
 * Gives the Robolectric tests one way to drive MainActivity. start and open reach its private
 * worker field and openWorkspace method by reflection, the view helpers walk the window's view
 * tree for texts and buttons, and settle waits on both the worker executor and the main looper.
 * Document URIs are served by the nested Documents provider from a cache folder, so pick can
 * answer the activity's picker intent with them. Note helpers read and write folders under
 * filesDir/notes and the "current" preference in the "tingji" file. Any step that queues worker
 * tasks needs settle before its results are checked.
 */
package com.alritec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part for the tests: start, the document picker and provider, and waiting. */
final class Host {
    /**
     * The key open hands to openWorkspace, and the one ActivationTest types in full.
     */
    static final String KEY = "sk-tingji-0123456789abcdefghijklmnopqrstuvwxyzABCDEFG";

    private Host() {
    }

    /** Starts MainActivity and lets its saved-key check finish on the activation screen. */
    static MainActivity start() throws Exception {
        // setup takes the activity through create, start and resume; settle then lets the start-up
        // check finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Opens the workspace behind the licence check, as a test alone may. */
    static MainActivity workspace() throws Exception {
        return open(start());
    }

    static MainActivity open(MainActivity activity) throws Exception {
        // openWorkspace is private and reached by reflection, so renaming it or changing its
        // String parameter breaks every test that opens the workspace.
        Method open = MainActivity.class.getDeclaredMethod("openWorkspace", String.class);
        open.setAccessible(true);
        open.invoke(activity, KEY);
        return activity;
    }

    /** Waits until the single worker has run every queued task and the UI has taken the results. */
    static void settle(Activity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        // Each pass waits for an empty task, which runs after all tasks already queued when the
        // executor runs one task at a time in order, then drains the main looper. The second pass
        // catches a worker task queued by the first pass's UI callbacks; work chained deeper than
        // that is not waited for.
        for (int pass = 0; pass < 2; pass++) {
            ((ExecutorService) field.get(activity)).submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static TextView view(Activity activity, String name) throws Exception {
        // Reads a private field by name and casts it, so the field must hold a TextView or
        // subclass.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (TextView) field.get(activity);
    }

    static String status(Activity activity) throws Exception {
        return view(activity, "status").getText().toString();
    }

    /** Every view of a type in the activity, in view order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Pre-order walk: a matching group is added before its children.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Every text shown in the activity, in view order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    static Button button(Activity activity, String label) {
        // The first button whose text equals the label exactly wins; with none, the failure lists
        // every text on screen.
        for (Button button : views(activity, Button.class)) {
            if (button.getText().toString().equals(label)) return button;
        }
        throw new AssertionError("no button " + label + " in " + texts(activity));
    }

    static void click(Activity activity, String label) throws Exception {
        button(activity, label).performClick();
        // Idling the main looper runs UI work the click posted, but not worker tasks, which need
        // settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // Uses the most recently shown dialog, which must exist.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file the document provider serves under its own name. */
    static Uri document(Activity activity, String name, byte[] data) throws Exception {
        // Registers the provider under AUTHORITY so the URI returned below resolves.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        File file = new File(Documents.folder(activity), name);
        // With null data the file is left as it is and not created.
        if (data != null) Files.write(file.toPath(), data);
        // The name is URI-encoded so names such as 采访.mp4 survive; the provider reads it back with
        // getLastPathSegment, which decodes it.
        return Uri.parse("content://" + Documents.AUTHORITY + "/" + Uri.encode(name));
    }

    /** Clicks a picker button and answers the picker with the document. */
    static void pick(MainActivity activity, String label, Uri document) throws Exception {
        click(activity, label);
        // Takes the intent the click started for a result and answers it as though the document
        // had been chosen.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        settle(activity);
    }

    /** Makes a note folder the current one and opens the workspace on it. */
    static void openNote(MainActivity activity, File dir) throws Exception {
        // The preference must be written before open so the workspace loads this folder.
        activity.getSharedPreferences("tingji", 0).edit().putString("current", dir.getName()).commit();
        open(activity);
    }

    /** The folder of the note the workspace shows. */
    static File currentNote(Activity activity) {
        // With no "current" preference the path is the notes folder itself.
        return new File(notes(activity), activity.getSharedPreferences("tingji", 0).getString("current", ""));
    }

    /** The note the workspace shows, as saved on disk. */
    static JSONObject savedNote(Activity activity) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(currentNote(activity), "note.json").toPath()), "UTF-8"));
    }

    static File notes(Activity activity) {
        return new File(activity.getFilesDir(), "notes");
    }

    /** Writes a note folder the way the app names and saves it, with optional 16-bit audio. */
    static File writeNote(Activity activity, long time, String title, String transcript,
                          String summary, long frames, short[] audio) throws Exception {
        // The folder name is the timestamp plus a fixed suffix, the name openNote later stores as
        // "current".
        File dir = new File(notes(activity), time + "-0badc0de");
        dir.mkdirs();
        Files.write(new File(dir, "note.json").toPath(), new JSONObject().put("title", title)
                .put("transcript", transcript).put("summary", summary).put("frames", frames)
                .toString().getBytes("UTF-8"));
        if (audio != null) {
            byte[] bytes = new byte[audio.length * 2];
            for (int i = 0; i < audio.length; i++) {
                // High byte first: each sample is stored big-endian in two bytes.
                bytes[2 * i] = (byte) (audio[i] >> 8);
                bytes[2 * i + 1] = (byte) audio[i];
            }
            Files.write(new File(dir, "audio.pcm").toPath(), bytes);
        }
        return dir;
    }

    static short[] tone(int samples, double amplitude) {
        short[] values = new short[samples];
        // A sine with a period of 2π / 0.2, about 31.4 samples; amplitude sets the level, and
        // AudioTest uses 8000 as loud and 40 as quiet.
        for (int i = 0; i < samples; i++) values[i] = (short) (amplitude * Math.sin(i * 0.2));
        return values;
    }

    static void assertStatus(Activity activity, String expected) throws Exception {
        assertEquals(expected, status(activity));
    }

    /** The document picker's provider: files in one folder, named by the last path segment. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "com.alritec.mobile.test.documents";

        static File folder(android.content.Context context) {
            File folder = new File(context.getCacheDir(), "documents");
            folder.mkdirs();
            return folder;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] arguments, String order) {
            // One row holding only the display name, taken from the URI's last segment, whatever
            // projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file of that name in folder with the caller's mode, so reads and writes,
            // as for an export, go straight to that file.
            return ParcelFileDescriptor.open(new File(folder(getContext()), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Only query and openFile serve data; these return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }
}
