/*
 * Checks under Robolectric that launching the app starts BmxActivity with the SDL libraries and
 * the scene argument, and that pickGameFolder installs a chosen folder or asks again. Host runs
 * the pick on a thread of its own. Each test calls nextQuestion before choose or quit, since both
 * press buttons on the dialog nextQuestion last saw. A test calls result only once the pick should
 * have ended, because result asserts that no question remains.
 */
package org.selvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BmxActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void launchHandsSdlTheLibrariesAndTheScene() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.selvilor.app");
        assertEquals(BmxActivity.class.getName(), launch.getComponent().getClassName());
        BmxActivity a = Robolectric.buildActivity(BmxActivity.class, launch).setup().get();
        // The SDL log records what native code would receive: the libraries joined by commas, then
        // the arguments joined by spaces.
        assertEquals(List.of("Loading libraries: SDL3, main", "Starting main with arguments: Scene.Txt"),
            ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).collect(Collectors.toList()));
        // The manifest's theme makes the game full-screen.
        assertNotEquals(0,
            a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void installCopiesTheFolderWithoutExeAndReplacesAnEarlierCopy() throws Exception {
        File game = folder("Scene.Txt", "Assets/Bike.dat", "Game.exe");
        Host h = new Host();
        // Old.txt plays a file left by an earlier install; its absence from the listing below
        // shows the target is replaced rather than merged.
        File old = new File(h.mTarget, "Old.txt");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        h.nextQuestion();
        h.choose(game);
        assertTrue(h.result());
        // Game.exe is skipped and Old.txt is gone; Host.files sorts, so "Assets/Bike.dat" precedes
        // "Scene.Txt".
        assertEquals(List.of("Assets/Bike.dat", "Scene.Txt"), Host.files(h.mTarget));
        assertEquals("Assets/Bike.dat",
            Files.readString(new File(h.mTarget, "Assets/Bike.dat").toPath()));
        // The install leaves no "game.part" sibling of the target behind.
        assertFalse(new File(h.mTarget + ".part").exists());
    }

    @Test
    public void cancelAsksAgainAFolderWithoutSceneShowsTheErrorAndQuitGivesFalse()
            throws Exception {
        Host h = new Host();
        h.nextQuestion();
        // Cancelling the picker brings the question back instead of ending the pick.
        h.choose(null);
        assertTrue(h.nextQuestion().startsWith("Open Freestyle BMX needs"));
        h.choose(folder("Readme.txt"));
        assertTrue(h.nextQuestion().startsWith("That folder does not contain the game"));
        h.quit();
        // Quitting from the error question ends the pick with false.
        assertFalse(h.result());
    }

    /** A new folder holding the given files, each with its own path as content. */
    private File folder(String... paths) throws Exception {
        File root = mTmp.newFolder();
        for (String p : paths) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            // Each file holds its own path, so the Bike.dat check shows that the content was
            // copied unchanged.
            Files.writeString(f.toPath(), p);
        }
        return root;
    }
}
