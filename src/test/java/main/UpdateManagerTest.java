package main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The farm's version answer is compared number by number with the running version. */
public class UpdateManagerTest {

	@Test
	public void comparesVersionsNumerically() {
		assertTrue(UpdateManager.compareVersions("2.3.14", "2.3.9") > 0);
		assertTrue(UpdateManager.compareVersions("2.4", "2.3.14") > 0);
		assertTrue(UpdateManager.compareVersions("2.3.14.0", "2.3.14") == 0);
		// an empty or garbled answer never counts as newer
		assertTrue(UpdateManager.compareVersions("", "2.3.14") < 0);
		assertTrue(UpdateManager.compareVersions("<html>", "2.3.14") < 0);
	}
}
