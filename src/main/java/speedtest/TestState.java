/*
 * Lifecycle of a test worker; run ends in COMPLETED or FAILED.
 */
package speedtest;

public enum TestState {
    CREATED,
    RUNNING,
    COMPLETED,
    FAILED;
}
