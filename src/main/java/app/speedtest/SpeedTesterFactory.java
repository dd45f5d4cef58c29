/*
 * Chooses a tester by name: "sr-script-1" gets the URL-driven WAN tester, "demo" the simulated
 * one, and any other name gets null.
 */
package app.speedtest;

public abstract class SpeedTesterFactory {
    public static SpeedTester create(String name, String[] downUrls, String[] upUrls) {
        if ("sr-script-1".equals(name)) {
            return new WanSpeedTester(downUrls, upUrls);
        }
        if ("demo".equals(name)) {
            return new DemoSpeedTester();
        }
        return null;
    }

}
