package app.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.citycentral.AppMain;

public class StartupTest {

    @Test
    public void newPlayerReachesRegistrationAfterLogosAndSoundQuestion() throws Exception {
        GameHarness.start(false);
        GameHarness.answerSound(false);
        GameHarness.waitFor("registration screen 37", () -> Hud.screen == 37);
        assertFalse(AppMain.soundOn);
    }
}
