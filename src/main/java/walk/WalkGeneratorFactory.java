/*
 * Picks a generator by name: "demo" gives the demo one, and anything else, null included, gives
 * the WiFi one.
 */
package walk;

public abstract class WalkGeneratorFactory {
    public static WalkGenerator create(String method) {
        if ("demo".equals(method)) {
            return new DemoWalkGenerator();
        }
        else {
            return new WifiWalkGenerator();
        }
    }
}
