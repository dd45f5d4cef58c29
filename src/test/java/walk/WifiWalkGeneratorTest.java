/*
 * Checks WifiWalkGenerator's three ways of reducing a measurement's speed samples on one worked
 * list, and checks that DemoWalkGenerator keeps reporting id changes across a restart.
 */
package walk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The ways a walk measurement's per-second speed samples are reduced to one value. */
@RunWith(RobolectricTestRunner.class)
public class WifiWalkGeneratorTest {

    @Test
    public void samplesAreReducedByTheChosenMethod() {
        WifiWalkGenerator generator = new WifiWalkGenerator();
        ArrayList<Double> samples = new ArrayList<>(Arrays.asList(10.0, 50.0, 52.0, 51.0, 90.0, 20.0));
        // For 10, 50, 52, 51, 90, 20 the values are: mean 273 / 6 = 45.5; last third 90 and 20,
        // giving 55; and, of the five consecutive pairs, 52 and 51 differ least, giving 51.5.
        assertEquals(45.5, generator.meanSpeed(samples), 1e-9);
        // The last third of the samples.
        assertEquals(55.0, generator.finalWindowSpeed(samples), 1e-9);
        // The third of the samples, anywhere, that varies least.
        assertEquals(51.5, generator.stableWindowSpeed(samples), 1e-9);
        // No samples reduce to 0 rather than failing.
        assertEquals(0.0, generator.stableWindowSpeed(new ArrayList<>()), 1e-9);
    }

    /** The demo generator reports id changes again after a restart in the pause that follows one. */
    @Test
    public void demoWalkReportsChangesAfterARestartDuringThePause() {
        ArrayList<String> changes = new ArrayList<>();
        WalkGenerator.Callback callback = new WalkGenerator.Callback() {
            public void onMeasurement(int value) {}
            public void onBssidChange(String oldId, String newId) { changes.add(oldId + ">" + newId); }
        };
        DemoWalkGenerator generator = new DemoWalkGenerator();
        for (int run = 0; run < 2; run++) {
            generator.start(callback, 1, 1);
            // The first flush reports one change per run.
            generator.onTick(generator.TIMER_FLUSH);
            // As after an empty measurement: the next flush takes a new id and pauses.
            generator.needsNewId = true;
            generator.onTick(generator.TIMER_FLUSH);
        }
        // The second run goes on from id 3 instead of starting again at 1 or reporting nothing, so
        // the id count survives the restart.
        assertEquals(Arrays.asList("1>2", "3>4"), changes);
    }
}
