package galtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstallUpgradeCounterTest {
	/**
	 * updateProgress reloads only when the maximum changes, so each marker needs a maximum of its
	 * own; stages rise to 100 at the task's end and none passes the next one's start.
	 */
	@Test
	public void eachStageStartsWhereTheLastMayNotReachAndHasAMaximumOfItsOwn() {
		InstallUpgradeCounter counter = new InstallUpgradeCounter();
		for (int op = 0; op < 4; op++) {
			assertEquals(0, counter.getCurrent(op, 0), 0);
			assertEquals(100, counter.getCurrent(op, 15), 0);
			for (int marker = 0; marker < 15; marker++) {
				assertTrue(counter.getMax(op, marker) < counter.getCurrent(op, marker + 1));
				assertTrue(counter.getMax(op, marker) < counter.getMax(op, marker + 1));
				assertTrue(counter.getIF(op, marker) > 0);
			}
		}
	}
}
