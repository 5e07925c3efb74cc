package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the game under Robolectric and plays a script on it, one command a line:
 * {@code tap X Y}, {@code back}, {@code wait MS}, {@code pause}, {@code resume}, {@code shot NAME}
 * (writes NAME.png of the screen into the folder named by -Dshots). -Dscript names the script;
 * -Dprefs names a file that keeps the app's saved preferences between runs. Toasts are printed.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            File shots = new File(System.getProperty("shots", "shots"));
            String prefsName = System.getProperty("prefs");
            File prefs = prefsName == null || prefsName.isEmpty() ? null : new File(prefsName);
            Device device = Device.start(prefs);
            for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath(),
                    StandardCharsets.UTF_8)) {
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "tap": device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                    case "back": device.back(); break;
                    case "wait": device.waitMs(Long.parseLong(w[1])); break;
                    case "pause": device.pause(); break;
                    case "resume": device.resume(); break;
                    case "shot":
                        File png = new File(shots, w[1] + ".png");
                        device.shot(png);
                        System.out.println("shot: " + png);
                        break;
                    default: break;
                }
                if (device.activity.isFinishing())
                    break;
            }
            if (prefs != null)
                device.close(prefs);
        }
    }
}
