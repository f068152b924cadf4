import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoSplashThenTitleOverPetViewThenPetScreen() throws Exception {
        MobilePet game = Host.start();
        Host.screen(LogoSplashCanvas.class);

        // The logo times out by itself; the title then shows over the pet view until a key.
        SplashCanvas title = Host.screen(SplashCanvas.class);
        // The title holds the game's own GameScreen, so a key shows that same instance, not a new
        // one.
        assertSame(Host.get(game, "gameScreen"), title.screen);

        Host.press(-5);
        assertSame(Host.get(game, "gameScreen"), Host.screen(GameScreen.class));
    }
}
