package app.context;

import java.util.Random;

/**
 * Generates simulated network traffic counters and demo measurement values.
 * <p>
 * The counters wrap like real interface counters.
 */
public abstract class TrafficSimulator {

    /**
     * Simulated interface counter range, wrapping at 2^32.
     */
    private static final long COUNTER_MODULUS = (long) Math.pow(2, 32);

    /**
     * Random jitter source for variance in traffic patterns.
     */
    private static final Random random = new Random();

    /**
     * Cumulative receive byte counter.
     */
    private static long rxCounter = random.nextInt(100);

    /**
     * Cumulative transmit byte counter.
     */
    private static long txCounter = random.nextInt(100);

    /**
     * Convert megabits/second to bytes over a given duration.
     * 1 Mbps = 1,000,000 bits/s = 125,000 bytes/s
     *
     * @param mbps    speed in megabits per second
     * @param seconds duration
     * @return whole bytes transferred
     */
    public static long toBytes(double mbps, double seconds) {

        // 8 Mbps for 2 s gives 8 × 1,000,000 × 2 / 8 = 2,000,000 bytes. The cast truncates toward
        // zero, so fractions of a byte are dropped.
        return (long) (mbps * 1000.0 * 1000.0 * seconds / 8.0);
    }

    /**
     * Current simulated TX counter value.
     */
    public static long getTxCounter() {
        return txCounter;
    }

    /**
     * Current simulated RX counter value.
     */
    public static long getRxCounter() {
        return rxCounter;
    }

    /**
     * Sample a throughput value using demo data.
     *
     * @return traffic value from demo data
     */
    public static double sampleThroughput() {

        return DemoDataProvider.nextThroughput();
    }

    /**
     * Sample a day value using demo data.
     *
     * @return value from demo data
     */
    public static int sampleDayValue() {

        return DemoDataProvider.nextDayValue();
    }

    /**
     * Sample a latency value using demo data.
     *
     * @return value from demo data
     */
    public static double sampleLatency() {

        return DemoDataProvider.nextLatency();
    }

    /**
     * Sample a jitter value using demo data.
     *
     * @return value from demo data
     */
    public static double sampleJitter() {

        return DemoDataProvider.nextJitter();
    }

    /**
     * Calculate a random number between min and max.
     *
     * @param min minimum value
     * @param max maximum value
     * @return random number
     */
    private static long randomBetween(long min, long max) {

        // nextDouble is below 1, so the result lies in [min, max). For randomBetween(1, 5) that
        // means 1 to 4.
        return min + (long) (random.nextDouble() * (max - min));
    }

    /**
     * Increment the cumulative TX counter.
     *
     * @param bytesDelta bytes since last call
     */
    public static void incrementTx(long bytesDelta) {

        // Adds 1 to 4 percent of the delta, using integer division. With delta 1000 and factor 3
        // this adds 30, and a delta under 25 never adds anything.
        long jitterBytes = bytesDelta * randomBetween(1, 5) / 100;
        // Keeps the counter below 2^32 for non-negative deltas. Java's % keeps the sign, so a
        // negative total would stay negative.
        txCounter = (txCounter + bytesDelta + jitterBytes) % COUNTER_MODULUS;
    }

    /**
     * Increment the cumulative RX counter.
     *
     * @param bytesDelta bytes since last call
     */
    public static void incrementRx(long bytesDelta) {

        // Same 1 to 4 percent integer jitter as the TX counter.
        long jitterBytes = bytesDelta * randomBetween(1, 5) / 100;
        rxCounter = (rxCounter + bytesDelta + jitterBytes) % COUNTER_MODULUS;
    }
}
