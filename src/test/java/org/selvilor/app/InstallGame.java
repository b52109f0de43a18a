package org.selvilor.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: installs the game from the folder that -Dgame names, as a player would on a device.
 * Its name keeps it out of a plain "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
public class InstallGame {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host h = new Host();
        h.nextQuestion();
        h.choose(new File(System.getProperty("game")));
        // The question comes back only with an error; then the player quits.
        if (h.nextQuestion() != null)
            h.quit();
        System.out.println("pickGameFolder returned " + h.result());
        for (String f : Host.files(h.mTarget))
            System.out.println(f);
    }
}
