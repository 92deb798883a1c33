package com.dalritix.arsoccer;

import org.junit.Test;

/**
 * Starts the app under Robolectric from MainMenuActivity and reports the screen it reached. Run it
 * with: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		launchToMainMenu();
		System.out.println("Screen reached: " + screen().getClass().getSimpleName());
	}
}
