/*
 * Base of the form tests. Each test gets a new temporary folder and a ShopServices storing into
 * it, and the helpers read those files back. pick and pickFromCloud answer a form's gallery intent
 * through Robolectric, and awaitReply pumps the main looper until the submit's progress dialog
 * closes. Tests run in the order pick, fill, submit, awaitReply, then assert.
 */
package tn.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServices;

/** Starts the stand-in of stubs/ for each test and picks images as the gallery would. */
public abstract class FormTest {
    /**
     * The rule creates the folder before startServices runs, and makes a new one for each test, so
     * submissions are numbered from 1 again.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected ShopServices services;

    @Before
    public void startServices() throws Exception {
        // Binds ports 80 and 443 for each test; the tls.ks system property must name a PKCS12 key
        // store, because the constructor opens it.
        services = new ShopServices(folder.getRoot().toPath(), 80, 443, System.getProperty("tls.ks"), "changeit");
    }

    @After
    public void stopServices() {
        // Frees both ports so the next test's server can bind them.
        services.stop();
    }

    /** Adds an image to the media store, taps the button and answers the pick with it; returns the file's path. */
    protected String pick(Activity activity, int button, String name, String bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The row's uri is what the form receives; its DATA column, read below, is the path the
        // form must resolve it to.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        // The file is written before the result is delivered, so it exists whenever the form reads
        // it.
        new File(path).getParentFile().mkdirs();
        Files.write(Path.of(path), bytes.getBytes(StandardCharsets.US_ASCII));
        // Answers the pick with RESULT_OK and the row's uri, as a gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return path;
    }

    /** Answers the pick with an item of a gallery that gives no file path, as a cloud one does. */
    protected void pickFromCloud(Activity activity, int button) {
        Robolectric.setupContentProvider(CloudGallery.class, "cloud");
        activity.findViewById(button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud/1")));
    }

    /**
     * Every query gets one row of nulls in whatever columns it asks for, so the file path column
     * comes back null; the write methods do nothing.
     */
    public static class CloudGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /** After a submit: the progress dialog shows while the request runs off the UI thread; waits for its outcome. */
    protected void awaitReply() throws InterruptedException {
        // The dialog must already be showing after the tap, so call this only after a submit that
        // passed validation.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs up to 1000 rounds of 10 ms, about ten seconds, and each idle runs what the request
        // posted to the main thread. On timeout it returns quietly and the later asserts fail.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Checks what the stand-in stored for the first submission to the service: part names (file parts as name/file) and values. */
    protected void assertStored(String service, String... partsAndValues) throws Exception {
        for (int i = 0; i < partsAndValues.length; i += 2) {
            // Always reads submission 1, since the folder is new for each test. The part name is
            // the failure message, and an odd argument count throws.
            Path part = folder.getRoot().toPath().resolve(service + "/1/" + partsAndValues[i]);
            assertEquals(partsAndValues[i], partsAndValues[i + 1], new String(Files.readAllBytes(part), StandardCharsets.UTF_8));
        }
    }

    protected boolean storedNothing(String service) {
        // ShopServices creates this folder only when a multipart POST reaches its storing step, so
        // its absence means none did.
        return !Files.exists(folder.getRoot().toPath().resolve(service));
    }
}
