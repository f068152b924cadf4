import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PetInfoTest {

    /** Columns of the happiness gauge that its bar fills, in a screen painted by Pet Info. */
    private static int happinessBar(Image screen) {
        // The panel is centred: its happiness row starts 9 + 3 rows of 11 px below the panel top,
        // and the bar one pixel into the gauge, 62 px into the panel.
        int[] row = new int[50];
        // Worked numbers: x = 13 + 63 = 76 and y = 30 + 9 + 33 + 1 = 73, for a 150x160 panel
        // centred on 176x220.
        screen.getRGB(row, 0, 50, (176 - 150) / 2 + 63, (220 - 160) / 2 + 9 + 3 * 11 + 1, 50, 1);
        int filled = 0;
        for (int i = 0; i < row.length; i++) {
            // Alpha is masked off; only the background colour counts as empty.
            if ((row[i] & 0xFFFFFF) != 0xFAFAFA) {
                filled++;
            }
        }
        return filled;
    }

    @Test
    public void statsComeFromThePetAndAnItemIsUsedFromTheSuitcase() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        Host.set(pet, "happiness", new Integer(42));
        game.showPetInfo();
        PetInfoCanvas info = Host.screen(PetInfoCanvas.class);
        // Happiness 42 fills 21 of the 50 columns, one column for two points.
        assertEquals(21, happinessBar(Host.paint(info)));

        // Two dog biscuits: hunger -20, happiness +5 each
        pet.money = 40;
        // Each biscuit costs 20, so the 40 is spent.
        pet.purchase(4, 20);
        pet.purchase(4, 20);
        info.keyPressed(-7);
        Host.paint(info);
        info.keyPressed(-7);
        info.keyPressed(-7);
        // The fresh pet's hunger of 20 drops to 0 after one biscuit.
        assertEquals(0, pet.getHunger(100));
        assertEquals(47, pet.getHappiness(100));
        assertEquals(1, pet.getQuantity(4));

        info.keyPressed(-7);
        Host.paint(info);
        info.keyPressed(-7);
        info.keyPressed(-7);
        assertEquals(52, pet.getHappiness(100));
        // The last biscuit empties the suitcase.
        assertEquals(0, pet.getItemCount());
    }
}
