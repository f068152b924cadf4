/*
 * Checks the rules that the screens rest on without going through any screen. A game started once
 * supplies its ResourceManager, and a separate GameStats built on it is shared by the pet tests,
 * each of which calls reset first. The cases cover BitmapFont wrapping, splitting and clipping,
 * the shop records, sound lookup, the parsing of animation settings, the suitcase, how condition
 * follows the stats, the clock, and saving and loading the pet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in the game's own ResourceManager and pet. */
public class RulesTest {

    private static ResourceManager resources;
    /**
     * Kept apart from the game's own pet, so these tests don't change what the screens show.
     */
    private static GameStats pet;

    @BeforeClass
    public static void startGame() throws Exception {
        MobilePet game = Host.startWithPet();
        resources = (ResourceManager) Host.get(game, "resources");
        pet = new GameStats(resources);
    }

    @Test
    public void fontWrapsAtSpacesKeepsLineBreaksAndRestoresTheClip() {
        BitmapFont font = resources.outlineFont;
        assertEquals(6, font.stringWidth("a"));
        // A word that would cross 60 px starts a new line at the space before it.
        assertEquals("the quick\nbrown fox", font.wrapText("the quick brown fox", 60));
        assertEquals("a\nb c", font.wrapText("a\nb c", 60));
        // A word wider than 30 px keeps a line of its own rather than being cut.
        assertEquals("to\nextraordinary\nends", font.wrapText("to extraordinary ends", 30));

        Graphics g = Image.createImage(50, 50).getGraphics();
        g.setClip(1, 2, 30, 40);
        font.drawString(g, "Hi~", 5, 5);
        assertArrayEquals(new int[] { 1, 2, 30, 40 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }

    @Test
    public void splitKeepsInnerEmptyPiecesAndDropsTheOneAfterAFinalDelimiter() {
        assertArrayEquals(new String[] { "a", "b", "", "c" }, BitmapFont.split(",", "a,b,,c"));
        // A delimiter at the very end yields no empty last piece, while an empty string still
        // gives one empty piece.
        assertArrayEquals(new String[] { "x", "y" }, BitmapFont.split("\n", "x\ny\n"));
        assertArrayEquals(new String[] { "" }, BitmapFont.split("\n", ""));
    }

    @Test
    public void shopLoadsBackToBackRecords() {
        // Seven records in this order; ShopTest relies on the lead at index 0 costing 100 and
        // being single.
        String[] names = { "Sports Lead", "Stopwatch", "Power Collar", "Extra Ball", "Dog Biscuit", "Squeaky Toy", "Vitamins" };
        assertEquals(names.length, resources.shopItems.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((ShopItem) resources.shopItems.elementAt(i)).name);
        }
        ShopItem lead = (ShopItem) resources.shopItems.elementAt(0);
        ShopItem vitamins = (ShopItem) resources.shopItems.elementAt(6);
        assertEquals(100, lead.cost);
        assertFalse(lead.repeatable || lead.usable);
        assertTrue(vitamins.repeatable && vitamins.usable);
        assertEquals(20, vitamins.health);
    }

    @Test
    public void soundsAreFoundByAnyPartOfTheirNameAndOnlyWhenEnabled() {
        // playSound reports what it can't play on System.out, so the output is captured. The
        // finally block turns sound off and restores the console even if a step fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            resources.soundEnabled = false;
            resources.playSound("bark");
            assertEquals("", printed.toString());
            resources.soundEnabled = true;
            // Spaces and case don't stop the fanfare from being found, while "bark" is reported as
            // unplayable.
            resources.playSound(" FanFare ");
            resources.playSound("bark");
        } finally {
            resources.soundEnabled = false;
            System.setOut(console);
        }
        assertFalse(printed.toString().indexOf("Unable to play  FanFare") >= 0);
        assertTrue(printed.toString().indexOf("Unable to play bark") >= 0);
    }

    @Test
    public void animationSettingsAreParsed() throws Exception {
        PetAnimation animation = new PetAnimation(resources, "/test-anim");
        animation.load();
        assertEquals("Testing", animation.message);
        assertEquals(Graphics.RIGHT, animation.getAnchorX());
        assertEquals(Graphics.TOP, animation.getAnchorY());
        // Rows: image, delay, vertical anchor, horizontal anchor, random upper bound
        assertTrue(animation.toString().endsWith("frame_settings\n"
            + "0, 100, 16, 8, 300\n"
            + "0, 50, 32, 4, 0\n"
            + "0, 75, 2, 1, 0\n"));
        animation.purge();

        // With no settings to load, the animation's thread ends instead of spinning
        PetAnimation missing = new PetAnimation(resources, "/none");
        missing.load();
        missing.start();
        // The thread is checked before purge, so that purge ending it can't hide a loop that
        // spins; join waits at most 2 s.
        Thread loop = (Thread) Host.get(missing, "thread");
        loop.join(2000);
        boolean spinning = loop.isAlive();
        missing.purge();
        assertFalse(spinning);
    }

    @Test
    public void suitcaseBuysUsesAndFindsItemsByName() {
        pet.reset();
        pet.money = 100;
        // purchase takes an item id and a price: 100 - 20 - 50 - 20 leaves 10. The two biscuits,
        // id 4, share one slot, so there are two slots.
        pet.purchase(4, 20);
        pet.purchase(0, 50);
        pet.purchase(4, 20);
        assertEquals(10, pet.money);
        assertEquals(2, pet.getItemCount());
        assertEquals(2, pet.getQuantity(4));
        assertEquals(1, pet.getItemCount("SPORTS LEAD"));
        assertEquals(0, pet.getItemCount("stopwatch"));

        // The biscuit takes hunger from 20 to 0, and no further
        assertEquals(1, pet.useItem(0));
        assertEquals(0, pet.useItem(0));
        assertEquals(0, pet.getHunger(100));
        assertEquals(1, pet.getItemCount());
        assertEquals(0, pet.getItemId(0));
    }


    @Test
    public void conditionFollowsTheStatsNaughtyFirstThenHungryThenWeak() {
        pet.reset();
        pet.tick(GameStats.BIRTH_TIME);
        // Hunger 50 and up is hungry (2), and strength below 20 is weak (4). Training 10 is
        // naughty (3) and wins over both, while training 20 is not naughty. Hunger 49 with
        // strength and training at 20 stays fine (1).
        assertEquals(1, pet.condition);
        Host.setStats(pet, 49, 20, 20);
        assertEquals(1, pet.condition);
        Host.setStats(pet, 50, 10, 10);
        assertEquals(3, pet.condition);
        Host.setStats(pet, 50, 10, 20);
        assertEquals(2, pet.condition);
        Host.setStats(pet, 49, 19, 20);
        assertEquals(4, pet.condition);
    }

    @Test
    public void clockBearsThePetThenAgesItAndStarvingHurtsHealth() {
        pet.reset();
        // One millisecond short of BIRTH_TIME the pet is unborn with condition 0, and the last
        // millisecond bears it at age 0.
        pet.tick(GameStats.BIRTH_TIME - 1);
        assertFalse(pet.isBorn());
        assertEquals(0, pet.condition);
        pet.tick(1);
        assertTrue(pet.isBorn());
        assertEquals(0, pet.getAge());

        // Over a day, each step adds one hunger and takes one training from the reset values 20
        // and 70, while health stays 100.
        long steps = GameStats.DAY_TIME / GameStats.STEP_TIME;
        pet.tick(GameStats.DAY_TIME);
        assertEquals(1, pet.getAge());
        assertEquals(20 + steps, pet.getHunger(100));
        assertEquals(70 - steps, pet.getTraining(100));
        assertEquals(100, pet.getHealth(100));

        // At hunger 80 a single step costs one point of health.
        Host.setStats(pet, 80, 70, 70);
        pet.tick(GameStats.STEP_TIME);
        assertEquals(99, pet.getHealth(100));
    }

    @Test
    public void savedPetLoadsWhole() {
        pet.reset();
        pet.name = "Bess";
        pet.gender = 1;
        pet.money = 5;
        pet.purchase(6, 0);
        // Birth plus one day makes age 1, so the loaded age is checked too; vitamins, id 6, are
        // bought for 0.
        pet.tick(GameStats.BIRTH_TIME + GameStats.DAY_TIME);
        pet.save();

        GameStats loaded = new GameStats(resources);
        loaded.load();
        assertEquals("Bess", loaded.name);
        assertEquals(1, loaded.gender);
        assertEquals(5, loaded.money);
        assertEquals(1, loaded.getAge());
        assertEquals(pet.getHunger(100), loaded.getHunger(100));
        assertEquals(1, loaded.getItemCount("vitamins"));
        assertEquals(pet.condition, loaded.condition);
    }
}
