/*
 * Chooses the tester by launch mode and builds a new instance on every call, so no instance is
 * handed out twice.
 */
package lanspeed;

public abstract class SpeedTestFactory {
    /**
     * Any launch mode other than "demo", including null, gives the real test.
     */
    public static SpeedTest create(String launchMode) {
        if ("demo".equals(launchMode)) {
            return new DemoSpeedTest();
        }
        return new RawSpeedTest();
    }
}
