/*
 * Contract of the demo and raw testers: start begins one measurement whose outcome comes back
 * through the Listener.
 */
package lanspeed;

/**
 * One Wi-Fi speed measurement against the router on the local network, reported in Mbps.
 */
public interface SpeedTest {
    interface Listener {
        void onSpeedResult(double mbps);
        void onSpeedError(String message);
    }

    void start(Listener listener);
}
