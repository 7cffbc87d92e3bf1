/*
 * Drives the ROM and cover-image pickers: the static pick call starts an ACTION_OPEN_DOCUMENT
 * activity, the test answers it through Robolectric's shadow as the system would, and the poll
 * call then reports a count once. Picked documents are fake content URIs whose display name and
 * bytes come from a RoboCursor and a registered stream; results land in roms/ and covers/ under
 * the app's files directory.
 */
package com.landetia.allstars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

/** The game starts a pick and polls; the test answers as the system picker. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
    private SmasActivity act;

    @Before
    public void start() {
        act = Robolectric.buildActivity(SmasActivity.class).setup().get();
    }

    /** A picked document: the picker's display name and bytes. */
    private Uri doc(String name, byte[] bytes) {
        // Encoding keeps names with slashes, such as ../a\b.sfc, in a single URI path segment.
        Uri uri = Uri.parse("content://docs/" + Uri.encode(name));
        RoboCursor c = new RoboCursor();
        // Supplies the DISPLAY_NAME row that a query on this URI returns.
        c.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        c.setResults(new Object[][] {{name}});
        shadowOf(act.getContentResolver()).setCursor(uri, c);
        shadowOf(act.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the picker the activity started, as Android does. */
    private Intent answer(String type, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(type, started.intent.getType());
        // Delivers the result under the request code the activity used, so it reaches its
        // onActivityResult.
        shadowOf(act).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private File file(String path) {
        return new File(act.getFilesDir(), path);
    }

    @Test
    public void importsSeveralRomsAtOnce() throws Exception {
        SmasActivity.pickRoms();
        // -1 means no result yet; a second poll also gives it once a result has been read.
        assertEquals(-1, SmasActivity.pollPickResult());
        Intent data = new Intent();
        // Several documents arrive as ClipData items, the form a multiple-selection picker uses.
        data.setClipData(new ClipData("roms", new String[] {"*/*"},
                new ClipData.Item(doc("one.sfc", new byte[] {1}))));
        data.getClipData().addItem(new ClipData.Item(doc("two.smc", new byte[] {2, 2})));
        Intent picker = answer("*/*", Activity.RESULT_OK, data);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(2, SmasActivity.pollPickResult());
        assertEquals(-1, SmasActivity.pollPickResult());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file("roms/one.sfc").toPath()));
        assertArrayEquals(new byte[] {2, 2}, Files.readAllBytes(file("roms/two.smc").toPath()));
    }

    @Test
    public void romRules() throws Exception {
        SmasActivity.pickRoms();
        answer("*/*", Activity.RESULT_CANCELED, null);
        assertEquals(0, SmasActivity.pollPickResult());

        SmasActivity.pickRoms();
        answer("*/*", Activity.RESULT_OK, new Intent().setData(
                doc("big.sfc", new byte[16 * 1024 * 1024 + 1])));
        assertEquals(0, SmasActivity.pollPickResult());
        // A ROM over 16 MiB is refused and nothing is written, yet the roms directory must exist,
        // since Arrays.asList would throw on a null listing.
        assertEquals(Collections.emptyList(), Arrays.asList(file("roms").list()));

        SmasActivity.pickRoms();
        answer("*/*", Activity.RESULT_OK, new Intent().setData(
                doc("../a\\b.sfc", new byte[] {7})));
        assertEquals(1, SmasActivity.pollPickResult());
        // Both kinds of slash become underscores while the dots stay, so the file lands directly
        // in roms/.
        assertArrayEquals(new String[] {".._a_b.sfc"}, file("roms").list());
    }

    @Test
    public void savesCoverImageAsPng() throws Exception {
        file("covers").mkdirs();
        // A cover stored earlier under another extension, which the new pick must replace.
        Files.write(file("covers/smb1.jpg").toPath(), new byte[] {9});
        SmasActivity.pickImage("smb1");
        assertEquals(-1, SmasActivity.pollImageResult());
        answer("image/*", Activity.RESULT_OK, new Intent().setData(
                doc("cover.png", new byte[] {4, 5})));
        assertEquals(1, SmasActivity.pollImageResult());
        assertEquals(-1, SmasActivity.pollImageResult());
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(file("covers/smb1.png").toPath()));
        // The image is saved as <key>.png whatever its bytes, and the older jpg for that key is
        // deleted.
        assertFalse(file("covers/smb1.jpg").exists());
    }

    @Test
    public void imageCancelledOrTooBigGivesZero() {
        SmasActivity.pickImage("a/b");
        answer("image/*", Activity.RESULT_CANCELED, null);
        assertEquals(0, SmasActivity.pollImageResult());

        SmasActivity.pickImage("a/b");
        answer("image/*", Activity.RESULT_OK, new Intent().setData(
                doc("huge.png", new byte[48 * 1024 * 1024 + 1])));
        assertEquals(0, SmasActivity.pollImageResult());
        // Images over 48 MiB are refused; covers/ exists but stays empty.
        assertArrayEquals(new String[0], file("covers").list());
    }

    @Test
    public void noPickerOnTheDeviceGivesZero() {
        // Makes startActivity fail when nothing resolves the intent, so each pick reports 0 at the
        // first poll.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SmasActivity.pickRoms();
        assertEquals(0, SmasActivity.pollPickResult());
        SmasActivity.pickImage("smb1");
        assertEquals(0, SmasActivity.pollImageResult());
    }
}
