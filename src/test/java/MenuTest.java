/*
 * Opens the pet menu from the pet view with key -6 and checks three things. The selection wraps at
 * both ends. Each game refuses with a message while the pet is unborn, unnamed or in a bad
 * condition. The sound entry flips the shared ResourceManager flag and its label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    private static final int FEED = 1, PLAY = 2, EXERCISE = 3, DISCIPLINE = 4, SOUND = 6;

    private PetMenuCanvas menu;

    /** Selects a game and returns the message that blocks it, or null when it opens. */
    private String blocked(int index) {
        // A message counts only while showingMessage is set, and it is read after one more key has
        // cleared it.
        Host.set(menu, "selectedIndex", new Integer(index));
        menu.keyPressed(-7);
        if (!((Boolean) Host.get(menu, "showingMessage")).booleanValue()) {
            return null;
        }
        menu.keyPressed(-7);
        assertFalse("any key dismisses the message", ((Boolean) Host.get(menu, "showingMessage")).booleanValue());
        return (String) Host.get(menu, "message");
    }


    @Test
    public void listWrapsGamesAreBlockedByTheConditionAndSoundToggles() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        Host.press(-6);
        menu = Host.screen(PetMenuCanvas.class);
        Host.paint(menu);

        // Up from the first entry wraps to the last, index 8, and Down wraps back to 0.
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        assertEquals(8, Host.get(menu, "selectedIndex"));
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        assertEquals(0, Host.get(menu, "selectedIndex"));

        pet.reset();
        for (int i = FEED; i <= DISCIPLINE; i++) {
            assertTrue(blocked(i).indexOf("born") >= 0);
        }
        pet.tick(GameStats.BIRTH_TIME);
        for (int i = FEED; i <= DISCIPLINE; i++) {
            assertTrue(blocked(i).indexOf("name") >= 0);
        }
        pet.name = "Rex";

        // Hunger 20, strength 70, training 10 gives condition 3, which blocks Feed; strength 10
        // with training 70 gives 4 and blocks Play.
        Host.setStats(pet, 20, 70, 10);
        assertEquals(3, pet.condition);
        assertTrue(blocked(FEED).indexOf("naughty") >= 0);
        Host.setStats(pet, 20, 10, 70);
        assertEquals(4, pet.condition);
        assertTrue(blocked(PLAY).indexOf("weak") >= 0);
        // At hunger 60, with the other stats fine, condition is 2: Play is blocked but Feed opens
        // the feeding screen.
        Host.setStats(pet, 60, 70, 70);
        assertEquals(2, pet.condition);
        assertTrue(blocked(PLAY).indexOf("tummy") >= 0);
        assertNull(blocked(FEED));
        Host.screen(FeedingCanvas.class);

        game.showMainMenu();
        menu = Host.screen(PetMenuCanvas.class);
        ResourceManager resources = (ResourceManager) Host.get(game, "resources");
        // The flag is compared with its starting value, since other tests share it. After a toggle
        // the label shows the new state, and a second toggle restores the first one.
        boolean sound = resources.soundEnabled;
        assertNull(blocked(SOUND));
        assertEquals(!sound, resources.soundEnabled);
        assertEquals(sound ? "Sound: Off" : "Sound: On", ((String[]) Host.get(menu, "menuItems"))[SOUND]);
        assertNull(blocked(SOUND));
        assertEquals(sound, resources.soundEnabled);
    }
}
