/*
 * Plays a scripted session against a GameHost, so a run can be driven and inspected from a text
 * file. Each line is split into a command word and its arguments and dispatched to the matching
 * host method. After each command the host's state is printed. Blank lines are skipped and an
 * unknown word stops the run.
 */
package com.rendarel.z1_gamewalkonwater;

import android.view.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game under Robolectric and plays the session file named by -Dsession, one command
 * a line: still SECONDS, walk SECONDS STEPS_PER_SECOND, tap X Y, key NAME (VOLUME_UP, ...),
 * back, pause, resume, shot NAME (target/frames/NAME.png). Each command prints the game state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void play() throws Exception {
        GameHost host = new GameHost();
        System.out.println("start -> " + host.state());
        // The session file comes from the session system property, or session.txt in the working
        // directory if the property is not set.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "session.txt")))) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "still":
                    host.still(Double.parseDouble(words[1]));
                    break;
                case "walk":
                    host.walk(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "tap":
                    host.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    break;
                case "key":
                    // The key name is turned into a KeyEvent.KEYCODE_ constant by reflection, so a
                    // misspelt name throws instead of sending a wrong key.
                    host.key(KeyEvent.class.getField("KEYCODE_" + words[1]).getInt(null));
                    break;
                case "back":
                    host.back();
                    break;
                case "pause":
                    host.pause();
                    break;
                case "resume":
                    host.resume();
                    break;
                case "shot":
                    host.shot(words[1]);
                    break;
                case "":
                    // continue skips the state print, so blank lines produce no output.
                    continue;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            System.out.println(line.trim() + " -> " + host.state());
        }
        // close runs only after every line has played; an exception on any line skips it.
        host.close();
    }
}
