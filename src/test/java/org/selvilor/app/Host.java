package org.selvilor.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the host, the native game and the player around pickGameFolder, for the start and tests. */
final class Host {
    static final String kAuthority = "com.android.externalstorage.documents";

    final BmxActivity mActivity;
    final File mTarget;
    private final FutureTask<Boolean> mPick;
    private AlertDialog mSeen;

    Host() {
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(kAuthority);
        mActivity = Robolectric.buildActivity(BmxActivity.class).setup().get();
        mTarget = new File(mActivity.getFilesDir(), "game");
        // The native game calls from a thread of its own, never the UI thread.
        mPick = new FutureTask<>(() -> BmxActivity.pickGameFolder(mTarget.getPath()));
        new Thread(mPick).start();
    }

    /** Prints each new dialog until the question shows: its message, or null once the pick returned. */
    String nextQuestion() throws Exception {
        // The other threads post to the paused main looper, so it is idled while they run.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != mSeen) {
                mSeen = d;
                ShadowAlertDialog s = shadowOf(d);
                System.out.println(s.getTitle() + ": " + s.getMessage());
                // Only the question has buttons; the progress dialog has none.
                if (d.getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
                    return s.getMessage().toString();
            }
            if (mPick.isDone())
                return null;
            Thread.sleep(10);
        }
        throw new AssertionError("Neither a dialog nor a result came in time.");
    }

    /** Taps "Choose folder" and answers the picker with the folder's tree, or cancels for null. */
    void choose(File folder) {
        mSeen.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity a = shadowOf(mActivity);
        Intent pick = a.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        if (folder == null)
            a.receiveResult(pick, Activity.RESULT_CANCELED, null);
        else
            a.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(kAuthority, folder.getAbsolutePath())));
    }

    void quit() {
        mSeen.getButton(BUTTON_NEGATIVE).performClick();
    }

    boolean result() throws Exception {
        assertNull(nextQuestion());
        return mPick.get();
    }

    /** The files below root, as sorted relative paths. */
    static List<String> files(File root) throws IOException {
        if (!root.isDirectory())
            return List.of();
        try (Stream<Path> s = Files.walk(root.toPath())) {
            return s.filter(Files::isRegularFile)
                .map(p -> root.toPath().relativize(p).toString())
                .sorted()
                .collect(Collectors.toList());
        }
    }
}
