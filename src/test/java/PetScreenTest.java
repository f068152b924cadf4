/*
 * Starts from a reset, unborn pet, passes both splash screens and drives the clock by hand. A
 * second before birth the countdown reads 1 and the pet view paints it, and the last second bears
 * the pet and brings up a naming Form. OK is fed straight to the screen's commandAction, once with
 * the name empty and once with " Rex " and the second choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PetScreenTest {

    @Test
    public void countdownEndsInBirthAndTheFormNamesThePet() throws Exception {
        MobilePet game = Host.start();
        GameStats pet = Host.pet(game);
        pet.reset();
        Host.screen(LogoSplashCanvas.class);
        Host.press(-7);
        Host.screen(SplashCanvas.class);
        Host.press(-7);
        GameScreen screen = Host.screen(GameScreen.class);

        pet.tick(GameStats.BIRTH_TIME - 1000);
        assertFalse(pet.isBorn());
        assertEquals(1, pet.getCountdown());
        Host.paint(screen);

        pet.tick(1000);
        Form form = Host.screen(Form.class);
        assertTrue(pet.isBorn());
        assertEquals(1, pet.condition);

        Command ok = new Command("OK", Command.OK, 1);
        // With the name field empty, OK leaves the form up and the name unset.
        screen.commandAction(ok, form);
        assertEquals("", pet.name);
        assertSame(form, Host.current());

        ((TextField) form.get(2)).setString(" Rex ");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        screen.commandAction(ok, form);
        Host.screen(GameScreen.class);
        assertEquals("Rex", pet.name);
        assertEquals(1, pet.gender);
    }
}
