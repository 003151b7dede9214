package com.belnera;

import com.belnera.activities.initialization.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric with the backend stand-in, opens the launcher and
 * plays the steps of the file named by -Dsteps, one a line:
 * type ID TEXT, click ID-OR-TEXT, menu ID, choose TEXT, allow/deny PERMISSION, back, up, maptap LAT LNG,
 * location LAT LNG, pick FILE, push MESSAGE, swipe ID-OR-TEXT, wait MILLIS, show, shot NAME.
 * Not run by `mvn test`; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Driver driver = new Driver();
        driver.launch(LogInActivity.class);
        System.out.println(driver.show());
        String steps = System.getProperty("steps");
        if (steps != null) {
            for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] words = line.split(" ", 3);
                String rest = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
                switch (words[0]) {
                    case "type":
                        driver.type(id(driver, words[1]), words.length > 2 ? words[2] : "");
                        break;
                    case "click":
                    case "choose":
                        driver.click(rest);
                        break;
                    case "menu":
                        driver.menu(id(driver, rest));
                        break;
                    case "allow":
                    case "deny":
                        driver.answerPermission(rest, words[0].equals("allow"));
                        break;
                    case "back":
                        driver.back();
                        break;
                    case "up":
                        driver.up();
                        break;
                    case "maptap":
                        driver.maptap(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                        break;
                    case "location":
                        driver.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                        break;
                    case "push":
                        driver.push(rest);
                        break;
                    case "pick":
                        driver.pick(rest);
                        break;
                    case "swipe":
                        driver.swipe(rest);
                        break;
                    case "wait":
                        driver.idleFor(Long.parseLong(rest));
                        break;
                    case "shot":
                        System.out.println("wrote " + driver.shot(rest));
                        break;
                    default:
                        break;
                }
                System.out.println(driver.show());
            }
        }
        driver.stop();
    }

    private static int id(Driver driver, String name) {
        return driver.current().getResources().getIdentifier(name, "id", driver.current().getPackageName());
    }
}
