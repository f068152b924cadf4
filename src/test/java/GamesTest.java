/*
 * Plays the fetch, walkies and discipline games from the MIDlet and checks the money and stat each
 * one gives the pet. Each test sets the game's private fields through Host to skip the waits or
 * fix the result. It then leaves the game with key -6 and waits for the pet menu. The expected
 * sums start from the new pet's stats of 70 and money of 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GamesTest {

    private static int intField(Object owner, String name) {
        return ((Integer) Host.get(owner, name)).intValue();
    }

    @Test
    public void exerciseEndsAfterThreeThrowsAndPaysItsAccuracy() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        game.exercise();
        StrengthGameCanvas fetch = Host.screen(StrengthGameCanvas.class);
        int fire = fetch.getKeyCode(Canvas.FIRE);
        fetch.keyPressed(-7);
        fetch.keyPressed(-7);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Setting the pause to 1 cuts the wait before the power bar starts.
            Host.set(fetch, "pauseTimer", new Integer(1));
            Host.await("power bar", () -> intField(fetch, "state") == 0);
            fetch.keyPressed(fire);
            if (attempt == 1) {
                // At 45 degrees the aiming line rises to the right of the ball: its tenth pixel
                // is 10 right and 10 up from the ball's centre.
                int[] pixel = new int[1];
                // The point is (24, 191); masking with 0xFFFFFF drops the alpha, so only the
                // colour must be red.
                Host.paint(fetch).getRGB(pixel, 0, 1, 10 + 4 + 10, 220 - 15 - 8 + 4 - 10, 1, 1);
                assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
            }
            // A flat throw lands quickly
            Host.set(fetch, "angleIndex", new Integer(20));
            fetch.keyPressed(fire);
            // State 8 means the ball has landed, and key -7 moves on to the next throw; after the
            // third throw the game must be in state 5.
            Host.await("landed", () -> intField(fetch, "state") == 8);
            fetch.keyPressed(-7);
        }
        assertEquals(5, intField(fetch, "state"));
        // An average miss of 10.0 m is 90% accurate
        Host.set(fetch, "totalError", new Integer(3 * 100));
        fetch.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
        // Accuracy 90 pays 180 money, and recordAccuracy(90) raises strength by 30 from 70 to 100.
        assertEquals(90 * 2, pet.money);
        assertEquals(70 + 90 / 3, pet.getStrength(100));
    }

    @Test
    public void extraBallGivesAFourthThrowThatTheAccuracyAverages() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        // Shop item 3, bought at no cost, gives a fourth throw; a total error of 400 over 4 throws
        // is the same 100 a throw, so the pay is again 180.
        pet.purchase(3, 0);
        game.exercise();
        StrengthGameCanvas fetch = Host.screen(StrengthGameCanvas.class);
        assertEquals(4, intField(fetch, "maxAttempts"));
        Host.set(fetch, "state", new Integer(5));
        Host.set(fetch, "totalError", new Integer(4 * 100));
        fetch.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
        assertEquals(90 * 2, pet.money);
    }

    @Test
    public void walkiesPaysTheMoneyItsResultShows() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        game.play();
        PlayGameCanvas walkies = Host.screen(PlayGameCanvas.class);
        walkies.keyPressed(-7);
        // Energy of 1 ends the run almost at once; the distance is set after the end, so the pay
        // comes from that value.
        Host.set(walkies, "energy", new Integer(1));
        Host.await("game over", () -> intField(walkies, "gameState") == 2);
        Host.set(walkies, "distance", new Integer(30000));
        walkies.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
        assertEquals(300, pet.money);
        // addDistance(30000) makes 30 points, taking training from 70 to 100.
        assertEquals(70 + 30, pet.getTraining(100));
    }

    @Test
    public void disciplineCountsHitsAndPaysTheSoakedPercentage() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        game.discipline();
        DisciplineGameCanvas soak = Host.screen(DisciplineGameCanvas.class);
        soak.keyPressed(-7);
        int[] pops = (int[]) Host.get(soak, "popTimers");
        // A positive timer on index 4 puts a target in the hole under key 5.
        pops[4] = 100;
        soak.keyPressed(Canvas.KEY_NUM5);
        soak.keyPressed(Canvas.KEY_NUM5);
        // The second press finds that hole no longer positive, so it adds no hit.
        assertEquals(1, Host.get(soak, "hitCount"));
        assertTrue(pops[4] < 0);

        Host.set(soak, "hitCount", new Integer(7));
        Host.set(soak, "popCount", new Integer(10));
        Thread loop = (Thread) Host.get(soak, "animThread");
        // A start time of 0 runs the game clock out, and the join waits up to five seconds for the
        // game thread to end.
        Host.set(soak, "startTime", new Long(0));
        loop.join(5000);
        assertTrue(((Boolean) Host.get(soak, "gameOver")).booleanValue());
        // The game's last pass may have counted one more pop-up that came due; its thread has ended now.
        Host.set(soak, "popCount", new Integer(10));
        soak.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
        // 7 hits out of 10 pop-ups is 70 percent: 70 money, and recordScore(70) adds 23 training,
        // giving 93.
        assertEquals(70, pet.money);
        assertEquals(70 + 70 / 3, pet.getTraining(100));
    }
}
