package com.obrinor.fixgenius;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start under Robolectric, the host here. Run it as the README shows:
 *   -Dlink=URL            a deep link to launch with
 *   -Dreferrer=URL        the install referrer the store hands over, with
 *   -DreferrerBegin=SECS  its install-begin time (default: now)
 *   -Dcommands=FILE       page commands, one JSON array a line, or "wait SECONDS"
 *   -Dlogs=true           the app's log on the console
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("logs")) ShadowLog.stream = System.out;
        long begin = Long.getLong("referrerBegin", System.currentTimeMillis() / 1000);
        PageHost host = PageHost.launch(System.getProperty("link"), System.getProperty("referrer"), begin);
        print(host);

        String commands = System.getProperty("commands");
        List<String> lines = (commands != null) ? Files.readAllLines(Paths.get(commands)) : List.of();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("wait ")) {
                host.runFor((long) (Double.parseDouble(line.substring(5)) * 1000));
            } else {
                System.out.println("< " + host.command(line));
                host.runFor(300);
            }
            print(host);
        }
    }

    private static void print(PageHost host) {
        System.out.println("  [" + (host.activities().isEmpty() ? "no page" : host.top().getClass().getSimpleName()) + "]");
        for (String call : host.takeCalls()) System.out.println("  " + call);
    }
}
