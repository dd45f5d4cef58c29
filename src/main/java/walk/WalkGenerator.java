/*
 * Contract for a measurement source: started with a callback and active and idle seconds, then
 * stopped.
 */
package walk;

public interface WalkGenerator {
    public void start(Callback callback, int activeSec, int idleSec);
    public void stop();

    public interface Callback {
        void onMeasurement(int value);
        void onBssidChange(String oldId, String newId);
    }
}
