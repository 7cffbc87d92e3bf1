package com.landetia.allstars;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

public class SmasActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // SDL loads these in order, so SDL2 must come before the main library that links against
        // it.
        return new String[] {"SDL2", "main"};
    }

    /* ---- GitHub update check ----------------------------------------
     * Plain GET with 8 s timeouts; returns the body (capped near 1 MiB)
     * on HTTP 200, otherwise null. */
    public static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // GitHub's API media type; the User-Agent is set as well because GitHub rejects API
            // requests without one.
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            conn.setRequestProperty("User-Agent", "SuperMarioAllStars-port");
            // Any non-200 status, redirects included, yields null rather than a partial body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && out.size() < 1 << 20) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the connection is released even when null is
            // returned.
            if (conn != null) conn.disconnect();
        }
    }

    /* ---- ROM picker (plain Java wrapper around the Storage Access
     * Framework) */
    private static final int PICK_ROMS = 21325;
    private static volatile int pickResult = -1;   // -1 idle, n = roms imported

    // 16 MiB ceiling for an imported ROM
    private static final long MAX_FILE = 16 * 1024 * 1024;

    /** Opens the system file picker; picked ROMs are copied in through the
     * ContentResolver. */
    public static void pickRoms() {
        // Reset before launching so the poller cannot read the result of an earlier pick.
        pickResult = -1;
        final SDLActivity act = mSingleton;
        // The picker is started from the UI thread; the caller may be on another thread.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    act.startActivityForResult(i, PICK_ROMS);
                } catch (Exception e) {  // no file picker: concede
                    // Reports completion with zero imports so a poller waiting for a result is not
                    // left at -1.
                    pickResult = 0;
                }
            }
        });
    }

    /** Poll: -1 = no result yet, n = roms imported. */
    public static int pollPickResult() {
        // Reading a result resets it to -1, so each completed pick is reported once.
        int v = pickResult;
        if (v >= 0) pickResult = -1;
        return v;
    }

    /**
     * Distinct from PICK_ROMS so onActivityResult can tell the two pickers apart; any other code
     * goes to SDL.
     */
    private static final int PICK_IMAGE = 21326;
    private static volatile String imageName = "";
    private static volatile int imageResult = -1;   // -1 idle, 0 cancelled or failed, 1 saved

    /** Opens the system image picker for a cover image key. */
    public static void pickImage(String imgkey) {
        imageName = imgkey;
        imageResult = -1;
        final SDLActivity act = mSingleton;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                try {
                    act.startActivityForResult(i, PICK_IMAGE);
                } catch (Exception e) {
                    imageResult = 0;
                }
            }
        });
    }

    /** Poll image copy completion: -1 = not done, 0 = cancelled or failed, 1 = saved. */
    public static int pollImageResult() {
        int v = imageResult;
        if (v >= 0) imageResult = -1;
        return v;
    }

    /** Copies a picked image to the given file via a temp file + rename. */
    private boolean copyImage(Uri uri, File dst) {
        File tmp = new File(dst.getParentFile(), dst.getName() + ".tmp");
        try (InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(tmp)) {
            // 48 MiB cap: generous for any sane cover art
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // The check runs after each write, so the temp file may pass the cap by up to one
                // 64 KiB buffer before it is deleted.
                if (total > 48L * 1024 * 1024) throw new Exception("too big a picture");
            }
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        // File.renameTo is not guaranteed to replace an existing file, so the old one is removed
        // first.
        dst.delete();
        return tmp.renameTo(dst);
    }

    /** Display name of a picked file, or a generated one if it has none. */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor c = getContentResolver()
                .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The query may return null or an empty cursor; either way the generated name is used.
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) name = "rom_" + System.currentTimeMillis() + ".sfc";
        // a user-controlled name must not climb out of roms/
        return name.replace('/', '_').replace('\\', '_');
    }

    /** Copies a picked ROM in via a temp file + rename, so a half-copied
     * file never appears in the library. */
    private boolean copyIn(Uri uri, File dir) {
        File dst = new File(dir, displayName(uri));
        File tmp = new File(dir, dst.getName() + ".tmp");
        try (InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (total > MAX_FILE) throw new Exception("too big for an SNES ROM");
            }
        } catch (Exception e) {
            tmp.delete();   // interrupted or oversized: keep the roms dir clean
            return false;
        }
        // File.renameTo is not guaranteed to overwrite, so a same-named ROM is removed before the
        // rename.
        dst.delete();       // replacing an existing ROM
        return tmp.renameTo(dst);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            int result = 0;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                File covers = new File(getFilesDir(), "covers");
                covers.mkdirs();
                // one canonical name per key: drop any other extension
                String name = imageName.replace('/', '_').replace('\\', '_');
                for (String ext : new String[] {".jpg", ".jpeg"}) new File(covers, name + ext).delete();
                if (copyImage(data.getData(), new File(covers, name + ".png"))) result = 1;
            }
            imageResult = result;
            return;
        }
        if (requestCode != PICK_ROMS) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        int added = 0;
        // With multiple selection the picks arrive in ClipData; a single pick may arrive only in
        // getData().
        if (resultCode == RESULT_OK && data != null) {
            File dir = new File(getFilesDir(), "roms");
            dir.mkdirs();
            ArrayList<Uri> uris = new ArrayList<Uri>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) if (copyIn(uri, dir)) added++;
        }
        pickResult = added;
    }

    /* ---- TTF glyph rasterizer ------------------------------------------
     * Renders text with the system fonts, one A8 coverage bitmap per glyph.
     *
     *   codepoints: the chars to render
     *   layout:     [0..1] baseline + line height (px at the chosen size)
     *     then 5 ints per char: ADVANCE in 1/64 px (-1 = no glyph), bmpX,
     *     bmpY, bmpW, bmpH -- bmpX/bmpY are relative to the pen position
     *     on the baseline
     *   returns a packed A8 image: each drawn glyph's rows, width bmpW
     *     (tightly packed, in char order; draw with a surface pitch of W) */
    public static byte[] renderGlyphs(int[] codepoints, float textSize, boolean bold,
            boolean compact, int[] layout) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // The weighted Typeface.create only exists on API 28+; older releases
        // use plain bold.
        Typeface face = Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Weight 600 is semi-bold, lighter than the BOLD style used below API 28.
        if (bold && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) face = Typeface.create(Typeface.DEFAULT, 600, false);
        // Titles use the bundled Luckiest Guy font.
        // If the asset is missing, fall back to the default bold face.
        if (compact) {
            // Cached in a static field, so the asset is read at most once per process.
            if (titleFace == null) {
                try {
                    titleFace = Typeface.createFromAsset(mSingleton.getAssets(),
                            "LuckiestGuy-Regular.ttf");
                } catch (Exception e) {
                    titleFace = Typeface.DEFAULT_BOLD;
                }
            }
            face = titleFace;
        }
        paint.setTypeface(face);
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);   // white: only the A8 coverage matters

        // baseline = ceil(-ascent), line height = ceil(descent - ascent + leading)
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative; e.g. ascent -18.3 gives a baseline of 19 px.
        layout[0] = (int) Math.ceil(-fm.ascent);
        layout[1] = (int) Math.ceil(fm.descent - fm.ascent + fm.leading);

        ByteArrayOutputStream bmpAll = new ByteArrayOutputStream();
        Rect bounds = new Rect();
        // layout must hold at least 2 + 5 * codepoints.length ints.
        for (int ci = 0; ci < codepoints.length; ci++) {
            String ch = new String(Character.toChars(codepoints[ci]));
            // A space has no visible glyph, but it still needs an advance, so the hasGlyph test is
            // skipped for it.
            boolean space = codepoints[ci] == 32;
            int base = 2 + ci * 5;
            if (!space && !paint.hasGlyph(ch)) {
                layout[base] = -1;
                continue;
            }
            // advance in 26.6 fixed point
            layout[base] = Math.round(paint.measureText(ch) * 64f);
            paint.getTextBounds(ch, 0, ch.length(), bounds);
            // Empty bounds produce an advance only; W and H of 0 mean no rows are written for this
            // char.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                layout[base + 3] = 0; layout[base + 4] = 0;
                continue;
            }
            // 1 px margin on every side of the glyph's bounds
            int w = bounds.width() + 2, h = bounds.height() + 2;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bmp);
            // x places bounds.left at column 1. y is the baseline: top is negative, so e.g. top
            // -10 puts the baseline on row 11.
            canvas.drawText(ch, 1 - bounds.left, 1 - bounds.top, paint);
            // copy only the first w bytes of each row so the output is tightly packed
            ByteBuffer buf = ByteBuffer.allocate(bmp.getRowBytes() * h);
            // ALPHA_8 is one byte per pixel, but a row may be padded, so getRowBytes() can exceed
            // w.
            bmp.copyPixelsToBuffer(buf);
            byte[] px = buf.array();
            for (int y = 0; y < h; y++) bmpAll.write(px, y * bmp.getRowBytes(), w);
            bmp.recycle();
            // E.g. left 1, top -10, 8x10 bounds give bmpX 0, bmpY -11, W 10, H 12, margin
            // included.
            layout[base + 1] = bounds.left - 1;
            layout[base + 2] = bounds.top - 1;
            layout[base + 3] = w;
            layout[base + 4] = h;
        }
        return bmpAll.toByteArray();
    }

    private static Typeface titleFace;
}
