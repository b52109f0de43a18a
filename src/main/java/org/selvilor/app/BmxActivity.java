/*
 * Lets a caller on another thread block until the player installs the game data. pickGameFolder
 * stores the target path and a fresh latch in static fields, then has the UI thread show a dialog.
 * That dialog opens the system folder picker. onActivityResult starts a worker thread that checks
 * the chosen tree and copies it into a ".part" directory, then renames it onto the target.
 * finishPick records the outcome and releases the latch. The caller must not be the UI thread,
 * since every step it waits for runs there.
 */
package org.selvilor.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.libsdl.app.SDLActivity;

/**
 * Android shell around the SDL game. On request it asks the player for the
 * installed PC game folder (the one with Scene.Txt) via the document tree
 * picker and copies it into the app's storage, skipping .exe files.
 */
public class BmxActivity extends SDLActivity {
    /**
     * Marks the folder picker's result in onActivityResult; results with any other request code go
     * to SDLActivity.
     */
    private static final int kPickRequest = 0x4F46;

    /**
     * Read by copyGame on the worker thread, so it must be set before the dialog is shown.
     */
    private static String sTarget;
    private static CountDownLatch sDone;
    /**
     * Written by finishPick before the latch is counted down, so the waiting caller sees it once
     * await returns.
     */
    private static boolean sResult;
    /**
     * Running count of regular files copied in the current attempt; only the copy thread changes
     * it.
     */
    private int mCopied;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected String[] getArguments() {
        // The game is started with its scene file as argument.
        return new String[] { "Scene.Txt" };
    }

    /**
     * Blocks the calling thread until the player picked and copied the game
     * folder into the given target path, or quit.
     *
     * @return true once the game is fully installed
     */
    public static boolean pickGameFolder(String target) {
        // Without a live activity there is nothing to show a dialog on, so the call fails at once.
        final BmxActivity a = (BmxActivity) BmxActivity.mSingleton;
        if (a == null)
            return false;
        sTarget = target;
        sResult = false;
        // Each call gets its own latch, so a countDown left over from an earlier pick cannot
        // release this wait.
        final CountDownLatch done = new CountDownLatch(1);
        sDone = done;
        a.runOnUiThread(() -> a.ask(null));
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait with false even if the dialog is still on screen.
            return false;
        }
        return sResult;
    }

    /** Shows "pick the game folder" (first call) or an error (retry). */
    private void ask(String error) {
        String message =
            "Open Freestyle BMX needs the files of the PC game.\n\n"
            + "Copy the installed game folder (the one with Scene.Txt and the "
            + "Assets folder) to this device, then choose it in the next "
            + "screen. It is copied into the app once (about 250 MB).";
        // On a retry the reason for the failure is shown above the usual instructions.
        if (error != null)
            message = error + "\n\n" + message;
        // The dialog is not cancelable, so it only closes through a button. Quit releases the
        // waiting caller with false, and the other button opens the picker.
        new AlertDialog.Builder(this)
            .setTitle("Choose the game folder")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Choose folder", (d, w) ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), kPickRequest))
            .setNegativeButton("Quit", (d, w) -> finishPick(false))
            .show();
    }

    private static void finishPick(boolean ok) {
        sResult = ok;
        CountDownLatch done = sDone;
        if (done != null)
            done.countDown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != kPickRequest) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled or empty pick shows the dialog again, so only Quit or a finished copy ends
        // the wait.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            ask(null);
            return;
        }
        final Uri tree = data.getData();
        final AlertDialog progress = new AlertDialog.Builder(this)
            .setTitle("Copying the game files")
            .setMessage("Starting...")
            .setCancelable(false)
            .show();
        // The copy can be large, so it runs off the UI thread and posts its progress and its
        // outcome back.
        new Thread(() -> {
            String error = null;
            try {
                copyGame(tree, progress);
            } catch (Exception e) {
                // Some exceptions have no message; toString then still gives the retry dialog some
                // text.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String err = error;
            runOnUiThread(() -> {
                progress.dismiss();
                if (err == null)
                    finishPick(true);
                else
                    ask(err);
            });
        }).start();
    }

    /** Lists one document folder; rows are {documentId, displayName, mimeType}. */
    private List<String[]> children(ContentResolver cr,
                                    Uri tree, String parentDocId) {
        List<String[]> rows = new ArrayList<>();
        Uri dirUri =
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        String[] proj = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        // A null cursor yields an empty list; try-with-resources closes the cursor when one is
        // returned.
        try (Cursor c = cr.query(dirUri, proj, null, null, null)) {
            while (c != null && c.moveToNext())
                rows.add(new String[] {
                    c.getString(0), c.getString(1), c.getString(2)
                });
        }
        return rows;
    }

    private void copyGame(Uri tree, AlertDialog progress) throws Exception {
        ContentResolver cr = getContentResolver();
        String root = DocumentsContract.getTreeDocumentId(tree);
        // The chosen folder must directly contain Scene.Txt.
        boolean hasScene = false;
        // Only direct children are checked, and the name match ignores case, so "scene.txt" also
        // passes.
        for (String[] r : children(cr, tree, root))
            if (r[1] != null && r[1].equalsIgnoreCase("Scene.Txt"))
                hasScene = true;
        if (!hasScene)
            throw new Exception(
                "That folder does not contain the game (no Scene.Txt in it).");
        File target = new File(sTarget);
        // Copying into a side folder leaves the old target untouched if the copy throws; the next
        // attempt deletes the leftover before it starts.
        File tmp = new File(sTarget + ".part");
        deleteTree(tmp);
        mCopied = 0;
        copyFolder(cr, tree, root, tmp, progress);
        // The old copy is removed first so that the rename can put the new folder in its place.
        deleteTree(target);
        if (!tmp.renameTo(target))
            throw new Exception("Could not finish the copy (rename to " + target + ").");
    }

    private void copyFolder(ContentResolver cr, Uri tree,
                            String folderDocId, File dst, AlertDialog progress)
            throws Exception {
        if (!dst.isDirectory() && !dst.mkdirs())
            throw new Exception("Cannot create " + dst);
        for (String[] row : children(cr, tree, folderDocId)) {
            String name = row[1];
            // A name with separators or ".." would lead out of the copy folder.
            File file = new File(dst, name);
            // For the name "../x" the canonical parent is dst's parent, not dst, so the name is
            // rejected; "a/b" fails the same way, because its parent is dst/a.
            if (!dst.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                throw new Exception("Bad file name in that folder: " + name);
            // Subfolders are copied by recursing with their document id, which keeps the same tree
            // permission.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(row[2])) {
                copyFolder(cr, tree, row[0], file, progress);
                continue;
            }
            // Windows executables are not needed; everything else is copied.
            if (name.toLowerCase(Locale.ROOT).endsWith(".exe"))
                continue;
            Uri src = DocumentsContract.buildDocumentUriUsingTree(tree, row[0]);
            try (InputStream in = cr.openInputStream(src);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
            }
            // The count is taken into a local, so the posted message shows the value from this
            // step.
            int copied = ++mCopied;
            runOnUiThread(() -> progress.setMessage(copied + " files copied\n" + name));
        }
    }

    /**
     * Deletes depth-first; for a plain file or a missing path listFiles returns null, so only
     * delete runs, and failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        f.delete();
    }
}
