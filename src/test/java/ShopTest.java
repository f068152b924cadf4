/*
 * Opens the shop with 150 money and walks a purchase: key -7 asks, a second -7 pays and adds the
 * item, and a third closes the question. A single item already owned and one that costs too much
 * open no question at all, and -6 leads back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

    private static boolean confirming(ShopScreen shop) {
        return ((Boolean) Host.get(shop, "confirming")).booleanValue();
    }

    @Test
    public void buyingAsksThenPaysAndFillsTheSuitcase() throws Exception {
        MobilePet game = Host.startWithPet();
        GameStats pet = Host.pet(game);
        pet.money = 150;
        game.openShop();
        ShopScreen shop = Host.screen(ShopScreen.class);
        Host.paint(shop);

        // The first item, the Sports Lead, costs 100 and is single
        shop.keyPressed(-7);
        assertTrue(confirming(shop));
        assertEquals(150, pet.money);
        shop.keyPressed(-7);
        assertEquals(50, pet.money);
        assertEquals(1, pet.countOwned(0));
        shop.keyPressed(-7);
        assertFalse(confirming(shop));

        pet.money = 500;
        shop.keyPressed(-7);
        assertFalse("a single item already owned", confirming(shop));

        pet.money = 10;
        // Down moves to the second item, the Stopwatch, which must cost more than the 10 left.
        shop.keyPressed(shop.getKeyCode(ShopScreen.DOWN));
        shop.keyPressed(-7);
        assertFalse("not enough money", confirming(shop));

        shop.keyPressed(-6);
        Host.screen(PetMenuCanvas.class);
    }
}
