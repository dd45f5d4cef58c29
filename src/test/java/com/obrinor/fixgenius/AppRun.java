/*
 * Launches the app in a PageHost and plays a script of steps against it, printing what the app
 * calls after each. Launch takes the deep link, referrer and install-begin time from system
 * properties; each script line is echoed, dispatched on its first word, then followed by 300 ms of
 * host time and a print of the top page and the calls taken from the host.
 */
package com.obrinor.fixgenius;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start under Robolectric, the host here. Run it as the README shows:
 *   -Dlink=URL            a deep link to launch with
 *   -Dreferrer=URL        the install referrer the store hands over, with
 *   -DreferrerBegin=SECS  its install-begin time (default: now)
 *   -Dcommands=FILE       one line a step: a page command (a JSON array), "wait SECONDS", or what
 *                         the user and the device do (back, up, dialog ok|cancel, prompt
 *                         grant|deny, click NAME, frame W H ORIENTATION, bssid ADDRESS,
 *                         relaunch [LINK])
 *   -Dlogs=true           the app's log on the console, from its start
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Seconds, not milliseconds: the default divides the current time by 1000.
        long begin = Long.getLong("referrerBegin", System.currentTimeMillis() / 1000);
        PageHost host = PageHost.launch(System.getProperty("link"), System.getProperty("referrer"), begin);
        print(host);

        String commands = System.getProperty("commands");
        // Without -Dcommands only the launch is printed.
        List<String> lines = (commands != null) ? Files.readAllLines(Paths.get(commands)) : List.of();
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped as comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Split on runs of whitespace, so "frame 640 480 90" gives four words.
            String[] words = line.split("\\s+");
            try {
                // A line starting with [ goes to the page unchanged, and its answer is printed
                // after "< ".
                if (line.startsWith("[")) {
                    System.out.println("< " + host.command(line));
                } else if (words[0].equals("wait")) {
                    // Fractional seconds are allowed: "wait 1.5" runs 1500 ms of host time.
                    host.runFor((long) (Double.parseDouble(words[1]) * 1000));
                } else if (words[0].equals("back")) {
                    host.back();
                } else if (words[0].equals("up")) {
                    host.up();
                } else if (words[0].equals("dialog")) {
                    // Anything but ok counts as cancel; for prompt below, anything but grant
                    // counts as deny.
                    host.dialog(words[1].equals("ok"));
                } else if (words[0].equals("prompt")) {
                    host.answerPrompt(words[1].equals("grant"));
                } else if (words[0].equals("click")) {
                    host.click(words[1]);
                } else if (words[0].equals("frame")) {
                    HostCamera.frame(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                } else if (words[0].equals("bssid")) {
                    HostNetwork.connect(words[1]);
                } else if (words[0].equals("relaunch")) {
                    host.relaunch(words.length > 1 ? words[1] : null);
                } else {
                    System.out.println("! unknown line");
                }
            } catch (RuntimeException ex) {
                System.out.println("! " + ex);
            }
            // Runs even after an error, so every step gets the same settle time.
            host.runFor(300);
            print(host);
        }
    }

    private static void print(PageHost host) {
        // Prints the top page's class or "no page", then each call taken from the host.
        System.out.println("  [" + (host.activities().isEmpty() ? "no page" : host.top().getClass().getSimpleName()) + "]");
        for (String call : host.takeCalls()) System.out.println("  " + call);
    }
}
