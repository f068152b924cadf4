import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The pet: its name, stats, money and suitcase, and the clock of running time that ages it. The
 * whole pet is kept in one record of the "MobilePet" record store.
 */
public final class GameStats {

    /** Running time before the pet is born, in milliseconds. */
    public static final long BIRTH_TIME = 10000;
    /** Running time of one pet day. */
    public static final long DAY_TIME = 300000;
    /** Running time between two steps of the stats. */
    public static final long STEP_TIME = 20000;

    private static final String STORE_NAME = "MobilePet";

    public String name = "";
    /** 0 male, 1 female. */
    public int gender = 0;
    public int money = 0;
    /** 0 not born, 1 well, 2 hungry, 3 naughty, 4 weak. */
    public int condition = 0;

    private ResourceManager resources = null;

    /** Running time since the pet was made, in milliseconds. */
    private long clock = 0;

    // Stats, each 0..100
    private int hunger;
    private int happiness;
    private int strength;
    private int training;
    private int health;

    /** The suitcase: each entry is {shop index, quantity}, in the order bought. */
    private Vector suitcase = new Vector();

    public GameStats(ResourceManager resources) {
        this.resources = resources;
        reset();
    }

    /**
     * A new pet: not born, no name, start stats, no money and an empty suitcase.
     */
    public final void reset() {
        name = "";
        gender = 0;
        money = 0;
        condition = 0;
        clock = 0;
        hunger = 20;
        happiness = 70;
        strength = 70;
        training = 70;
        health = 100;
        suitcase.removeAllElements();
    }

    public final boolean isBorn() {
        return clock >= BIRTH_TIME;
    }

    public final boolean hasName() {
        return name.length() > 0;
    }

    /** Whole seconds left before the pet is born. */
    public final int getCountdown() {
        // Rounds up, so the count reaches 0 only at birth: with clock 8500, (1500 + 999) / 1000
        // gives 2.
        return isBorn() ? 0 : (int) ((BIRTH_TIME - clock + 999) / 1000);
    }

    /** Whole pet days since birth. */
    public final int getAge() {
        // With clock 610000, 600000 ms since birth is 2 whole days.
        return isBorn() ? (int) ((clock - BIRTH_TIME) / DAY_TIME) : 0;
    }

    /**
     * Advances the clock by millis of running time. Every step after birth the pet grows hungrier,
     * its happiness, strength and training fall, and its health falls while it is starving.
     */
    public final void tick(long millis) {
        long before = clock;
        clock += millis;

        if (isBorn()) {
            // Counts the STEP_TIME boundaries after birth that this tick crosses, so a tick of any
            // length loses no step and counts none twice. Before 25000 and clock 52000 give 42000
            // / 20000 - 15000 / 20000 = 2 - 0 = 2. The max keeps a tick that starts before birth
            // counting from birth.
            long steps = (clock - BIRTH_TIME) / STEP_TIME - Math.max(0, before - BIRTH_TIME) / STEP_TIME;
            for (long i = 0; i < steps; i++) {
                // Health is checked before hunger rises, so the step that takes hunger from 79 to
                // 80 costs no health.
                if (hunger >= 80) {
                    health = clamp(health - 1);
                }
                hunger = clamp(hunger + 1);
                happiness = clamp(happiness - 1);
                strength = clamp(strength - 1);
                training = clamp(training - 1);
            }
        }
        updateCondition();
    }

    /**
     * Naughty comes first, then hungry, then weak, so the game that mends each one is open while
     * it shows.
     */
    private void updateCondition() {
        if (!isBorn()) {
            condition = 0;
        } else if (training < 20) {
            condition = 3;
        } else if (hunger >= 50) {
            condition = 2;
        } else if (strength < 20) {
            condition = 4;
        } else {
            condition = 1;
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 100 ? 100 : value);
    }

    public final int getHunger(int scale) {
        // Integer division rounds down: hunger 45 on a scale of 60 gives 27.
        return hunger * scale / 100;
    }

    public final int getHappiness(int scale) {
        return happiness * scale / 100;
    }

    public final int getStrength(int scale) {
        return strength * scale / 100;
    }

    public final int getTraining(int scale) {
        return training * scale / 100;
    }

    public final int getHealth(int scale) {
        return health * scale / 100;
    }

    // GAME RESULTS

    public final void addMoney(int amount) {
        money += amount;
    }

    /** Food from the feeding game lowers hunger and makes the pet happier. */
    public final void addFood(int food) {
        hunger = clamp(hunger - food);
        happiness = clamp(happiness + food / 2);
        updateCondition();
    }

    /** Distance run on walkies, 100 to the metre, trains the pet and makes it happy and hungry. */
    public final void addDistance(int distance) {
        // distance 30000 gives 30 points: training and happiness +30, hunger +15.
        int points = distance / 1000;
        training = clamp(training + points);
        happiness = clamp(happiness + points);
        hunger = clamp(hunger + points / 2);
        updateCondition();
    }

    /** Accuracy of the fetch game, 0..100, builds strength and training and makes the pet hungry. */
    public final void recordAccuracy(int skill) {
        // skill 90 gives strength +30, training +9, hunger +10.
        strength = clamp(strength + skill / 3);
        training = clamp(training + skill / 10);
        hunger = clamp(hunger + 10);
        updateCondition();
    }

    /** Score of the discipline game, 0..100, trains the pet but makes it less happy. */
    public final void recordScore(int percent) {
        // percent 70 gives training +23 and happiness -10.
        training = clamp(training + percent / 3);
        happiness = clamp(happiness - 10);
        updateCondition();
    }

    // SUITCASE

    public final int getItemCount() {
        return suitcase.size();
    }

    /** The shop index of suitcase entry i. */
    public final int getItemId(int i) {
        return ((int[]) suitcase.elementAt(i))[0];
    }

    public final ShopItem getItem(int i) {
        // Suitcase entries hold positions in resources.shopItems, so saved pets depend on that
        // list's order.
        return (ShopItem) resources.shopItems.elementAt(getItemId(i));
    }

    public final int getQuantity(int shopIndex) {
        return countOwned(shopIndex);
    }

    public final int countOwned(int shopIndex) {
        int[] entry = findEntry(shopIndex);
        return entry == null ? 0 : entry[1];
    }

    /** Owned count of the shop item of that name, case ignored. */
    public final int getItemCount(String itemName) {
        for (int i = 0; i < resources.shopItems.size(); i++) {
            if (((ShopItem) resources.shopItems.elementAt(i)).name.equalsIgnoreCase(itemName)) {
                // The first item with a matching name decides the count.
                return countOwned(i);
            }
        }
        return 0;
    }

    public final void purchase(int shopIndex, int cost) {
        money -= cost;
        int[] entry = findEntry(shopIndex);
        if (entry == null) {
            // A new entry starts at 1 and goes at the end, which keeps the suitcase in buying
            // order.
            suitcase.addElement(new int[] { shopIndex, 1 });
        } else {
            entry[1]++;
        }
    }

    /**
     * Applies the effects of suitcase entry i to the pet and takes one away; the entry goes when
     * none is left. Returns the quantity left.
     */
    public final int useItem(int i) {
        int[] entry = (int[]) suitcase.elementAt(i);
        // The item is fetched by position before the entry can be removed.
        ShopItem item = getItem(i);

        // Item values are added as they stand, so a negative value lowers the stat.
        hunger = clamp(hunger + item.hunger);
        happiness = clamp(happiness + item.happiness);
        strength = clamp(strength + item.strength);
        training = clamp(training + item.training);
        health = clamp(health + item.health);
        updateCondition();

        // Removing an entry moves every later entry down one place, so indices past i change.
        entry[1]--;
        if (entry[1] == 0) {
            suitcase.removeElementAt(i);
        }
        // 0 means the entry is gone.
        return entry[1];
    }

    private int[] findEntry(int shopIndex) {
        for (int i = 0; i < suitcase.size(); i++) {
            int[] entry = (int[]) suitcase.elementAt(i);
            if (entry[0] == shopIndex) {
                return entry;
            }
        }
        return null;
    }

    // SAVE AND LOAD

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This order is the record's layout; load reads the fields in the same order, so both
            // must change together.
            out.writeUTF(name);
            out.writeInt(gender);
            out.writeInt(money);
            out.writeLong(clock);
            out.writeInt(hunger);
            out.writeInt(happiness);
            out.writeInt(strength);
            out.writeInt(training);
            out.writeInt(health);
            out.writeInt(suitcase.size());
            for (int i = 0; i < suitcase.size(); i++) {
                int[] entry = (int[]) suitcase.elementAt(i);
                out.writeInt(entry[0]);
                out.writeInt(entry[1]);
            }
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The pet is always record 1, the first record added to an empty store.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // Failures are only logged, so exitGame still ends the MIDlet when saving fails.
            resources.logMessage("Unable to save the pet: " + e, false);
        }
    }

    /**
     * Loads the saved pet; with none saved the pet stays new.
     */
    public final void load() {
        try {
            // Passing true makes the first run open an empty store instead of failing.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                name = in.readUTF();
                gender = in.readInt();
                money = in.readInt();
                clock = in.readLong();
                hunger = in.readInt();
                happiness = in.readInt();
                strength = in.readInt();
                training = in.readInt();
                health = in.readInt();
                suitcase.removeAllElements();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    suitcase.addElement(new int[] { in.readInt(), in.readInt() });
                }
                // condition is not saved; it is worked out again from the loaded stats and clock.
                updateCondition();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // Fields read before a failure keep their loaded values; the rest keep what they held.
            resources.logMessage("Unable to load the pet: " + e, false);
        }
    }
}
