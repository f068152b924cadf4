/*
 * Opens the help screen over a pet from Host.startWithPet, picks entries by writing selectedIndex
 * and pressing key -7, then reads the screen's fields back by reflection. The scrolling check
 * stops the repaint thread and does its own painting, pressing Down while textOverflow stays true.
 * Entries 8 and 7 each ask a question first. Entry 8 then wipes the pet, and entry 7 exits, after
 * which a second Host.start loads the pet saved to the in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {

    private PetHelpCanvas help;

    /**
     * Setting selectedIndex skips the arrow keys, so each entry is opened straight from its index.
     */
    private void select(int index) {
        Host.set(help, "selectedIndex", new Integer(index));
        help.keyPressed(-7);
    }

    @Test
    public void topicTextScrollsOnlyWhileTextIsLeft() throws Exception {
        Host.startWithPet().showHelp();
        help = Host.screen(PetHelpCanvas.class);
        select(0);
        // The test is the only one that paints: the screen's repaint loop is stopped as when it is hidden.
        Host.await("repaint loop", () -> help.repaintThread != null);
        Thread loop = help.repaintThread;
        help.hideNotify();
        loop.join(5000);
        int down = help.getKeyCode(Canvas.DOWN);
        int scroll = 0;
        // textOverflow is read only after a paint, so each check sees the text laid out at the
        // current scroll.
        Host.paint(help);
        while (((Boolean) Host.get(help, "textOverflow")).booleanValue()) {
            help.keyPressed(down);
            // Each Down press must raise textScroll by exactly one.
            assertEquals(++scroll, Host.get(help, "textScroll"));
            Host.paint(help);
        }
        assertTrue(scroll > 0);
        // One more press past the end leaves textScroll where it was.
        help.keyPressed(down);
        assertEquals(scroll, Host.get(help, "textScroll"));
    }

    @Test
    public void resetAsksThenMakesANewPet() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        pet.money = 30;
        game.showHelp();
        help = Host.screen(PetHelpCanvas.class);
        select(8);
        // Opening the entry only asks: the pet keeps its name until the next press answers.
        assertTrue(pet.hasName());
        help.keyPressed(-7);
        assertFalse(pet.isBorn());
        assertEquals(0, pet.money);
        help.keyPressed(-7);
        help.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
    }

    @Test
    public void hibernateAsksThenExitsAndTheNextStartLoadsThePet() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        pet.money = 77;
        // Item 5 is bought for 0, so the money stays 77 and the saved pet must hold one squeaky
        // toy.
        pet.purchase(5, 0);
        game.showHelp();
        help = Host.screen(PetHelpCanvas.class);
        select(7);
        // The question keeps the menu below it still, so Down and Fire can't open Reset
        help.keyPressed(help.getKeyCode(Canvas.DOWN));
        help.keyPressed(help.getKeyCode(Canvas.FIRE));
        help.keyPressed(-7);
        help.keyPressed(-7);
        Host.await("exit", () -> Host.current() == null || !(Host.current() instanceof PetHelpCanvas));

        // Host.start reuses the emulator and starts the MIDlet again, so this pet comes from the
        // store, not from memory.
        GameStats next = Host.pet(Host.start());
        assertEquals("Rex", next.name);
        assertEquals(77, next.money);
        assertEquals(1, next.getItemCount("squeaky toy"));
        assertTrue(next.isBorn());
    }
}
