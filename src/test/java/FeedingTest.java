/*
 * Drives the feeding game from the MIDlet's feed() and checks both its rules and the reward it
 * gives the pet. Host reads and sets the canvas's fields, and waits for its own loop to reach each
 * state. The first test clears level one, then loses every life. The second test buys two items
 * and checks the longer level, the extra countdown second and the shorter bark cooldown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FeedingTest {

    /**
     * These must match the canvas's own state numbers, or the waits below never end.
     */
    private static final int PLAY = 2, WIN = 3, OVER = 4;

    private FeedingCanvas feeding;

    private int state() {
        return ((Integer) Host.get(feeding, "state")).intValue();
    }

    /** Ends the countdown that shows the bones, and waits for play. */
    private void skipCountdown() throws InterruptedException {
        // Moving the state's start a minute into the past lets the countdown run out on the
        // canvas's next pass.
        Host.set(feeding, "stateStartTime", new Long(System.currentTimeMillis() - 60000));
        Host.await("play", () -> state() == PLAY);
    }

    /** Puts the dog on each cell holding code, barks there and waits for the bark to resolve. */
    private void barkAt(int code, int count) throws InterruptedException {
        int[][] grid = (int[][]) Host.get(feeding, "grid");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // count falls only on matching cells, so at most count of them are barked at; 16
                // reaches every matching cell of the 4 by 4 grid.
                if (grid[row][col] == code && count-- > 0) {
                    Host.set(feeding, "dogRow", new Integer(row));
                    Host.set(feeding, "dogCol", new Integer(col));
                    feeding.keyPressed(feeding.getKeyCode(Canvas.FIRE));
                    final int r = row, c = col;
                    // The cell is done once its code has changed; r and c are copies because the
                    // lambda needs final values.
                    Host.await("bark", () -> grid[r][c] != code);
                }
            }
        }
    }

    @Test
    public void bonesWinTheLevelEmptyCellsEndTheGameAndTheRewardReachesThePet() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        game.feed();
        feeding = Host.screen(FeedingCanvas.class);
        feeding.keyPressed(-7);
        skipCountdown();

        barkAt(0, 16);
        Host.await("level won", () -> state() == WIN);
        feeding.keyPressed(-7);
        skipCountdown();

        barkAt(2, 3);
        Host.await("game over", () -> state() == OVER);
        assertEquals(0, Host.get(feeding, "lives"));
        feeding.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
        // Level one pays 20 food and 10 money
        assertEquals(0, pet.getHunger(100));
        assertEquals(80, pet.getHappiness(100));
        assertEquals(10, pet.money);
    }

    @Test
    public void sportsLeadShortensTheBarkAndStopwatchLengthensTheLevel() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        // A cost of 0 puts shop items 0 and 1 in the suitcase and leaves money at 0.
        pet.purchase(0, 0);
        pet.purchase(1, 0);
        game.feed();
        feeding = Host.screen(FeedingCanvas.class);
        // The level time is the base plus a third of it, 35 + 11 = 46, and the countdown gains one
        // second.
        assertEquals(35 + 35 / 3, ((Long) Host.get(feeding, "levelTime")).intValue());
        assertEquals(4 + 1, Host.get(feeding, "countdownSeconds"));

        feeding.keyPressed(-7);
        skipCountdown();
        feeding.keyPressed(feeding.getKeyCode(Canvas.FIRE));
        assertTrue(((Integer) Host.get(feeding, "barkCooldown")).intValue() <= 10 - 7);

        // With the quick bark, a second miss comes before the last life's message ends
        Host.await("bark", () -> !((Boolean) Host.get(feeding, "barking")).booleanValue());
        Host.set(feeding, "lives", new Integer(1));
        barkAt(2, 2);
        // Two misses take lives from 1 to -1.
        assertEquals(-1, Host.get(feeding, "lives"));
        Host.await("game over", () -> state() == OVER);
    }
}
