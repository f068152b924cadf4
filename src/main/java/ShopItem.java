/**
 * An item for sale in the shop, read from /shop/items.txt. Its five values are what using it does
 * to the pet; an item with none is not used up but works by being owned.
 */
public final class ShopItem {

    public String name;
    public String description;
    public int cost;
    /** A repeatable item may be bought again while one is owned. */
    public boolean repeatable;
    /** True when using the item changes the pet, so the suitcase offers "Use" for it. */
    public boolean usable = false;

    public int hunger = 0;
    public int happiness = 0;
    public int strength = 0;
    public int training = 0;
    public int health = 0;

    public ShopItem(String name, String description, int cost, boolean repeatable) {
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.repeatable = repeatable;
    }

    public final void setValues(int hunger, int happiness, int strength, int training, int health) {
        this.hunger = hunger;
        this.happiness = happiness;
        this.strength = strength;
        this.training = training;
        this.health = health;
        // usable is set only here, so an item whose values were never set stays unusable.
        usable = hunger != 0 || happiness != 0 || strength != 0 || training != 0 || health != 0;
    }
}
