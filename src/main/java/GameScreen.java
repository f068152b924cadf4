import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The pet view ("Show Pet"), and the background that every menu screen draws through draw() and
 * ticks through update(). It shows the animation for the pet's condition, and once the pet is
 * born without a name it offers the naming form.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

    private MobilePet midlet = null;
    private GameStats pet = null;
    private ResourceManager resources = null;

    /** Animation folders by condition: not born, well, hungry, naughty, weak. */
    private String[] animationPaths = { "/boot-up", "/pet/well", "/pet/hungry", "/pet/naughty", "/pet/weak" };
    private PetAnimation animation = null;
    /**
     * -1 matches no condition, so the first update always loads an animation.
     */
    private int animationCondition = -1;

    /** Time of the last update, 0 before the first. */
    private long lastUpdate = 0;

    private Form nameForm = null;
    private ChoiceGroup genderChoice = null;
    private TextField nameField = null;

    public Thread thread = null;

    public GameScreen(MobilePet midlet, GameStats pet, ResourceManager resources) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.pet = pet;
        this.resources = resources;
    }

    /**
     * Advances the pet's clock by the time since the last update and switches the animation when
     * the pet's condition changes.
     */
    public final synchronized void update() {
        long now = System.currentTimeMillis();
        // The first update only records the time; ticking with lastUpdate at 0 would age the pet
        // by the whole system clock.
        if (lastUpdate > 0) {
            pet.tick(now - lastUpdate);
        }
        lastUpdate = now;

        if (pet.condition != animationCondition) {
            if (animation != null) {
                // The old animation is purged before it is replaced, so only one condition's
                // images stay loaded.
                animation.purge();
            }
            animationCondition = pet.condition;
            // condition indexes animationPaths, so it must stay in 0..4.
            animation = new PetAnimation(resources, animationPaths[animationCondition]);
            animation.load();
            animation.start();
        }
    }

    /**
     * Draws the scene: the sky and the current frame of the pet's animation, its anchor placed at
     * the centre of the screen.
     */
    public final synchronized void draw(Graphics g) {
        g.setColor(0x0099CCFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (animation != null && animation.currentImage() != null) {
            g.drawImage(animation.currentImage(), getWidth() / 2, getHeight() / 2, animation.getAnchorX() | animation.getAnchorY());
        }
    }

    public final void paint(Graphics g) {
        draw(g);

        int y = 4;
        // Before the first update there is no animation, and the text is empty.
        String text = (animation == null) ? "" : animation.message;
        if (!pet.isBorn()) {
            text += "\n" + pet.getCountdown();
        }
        // The text is wrapped 10 pixels inside each edge, then split again so each line can be
        // centred on its own.
        String[] lines = BitmapFont.split("\n", resources.outlineFont.wrapText(text, getWidth() - 20));
        for (int i = 0; i < lines.length; i++) {
            resources.outlineFont.drawString(g, lines[i], (getWidth() - resources.outlineFont.stringWidth(lines[i])) / 2, y);
            y += resources.outlineFont.lineHeight;
        }

        resources.drawLeftLabel(g, this, "Menu");
    }

    public final void keyPressed(int keyCode) {
        // The menu key is -6, or -21 or 21 when resources.altKeys is set.
        if ((!resources.altKeys && keyCode == -6) || (resources.altKeys && (keyCode == -21 || keyCode == 21))) {
            midlet.showMainMenu();
        }
    }

    /**
     * Shows the form that asks for the new pet's gender and name.
     */
    private void showNameForm() {
        // The form is built once and reused, so a second showing keeps what was typed before.
        if (nameForm == null) {
            nameForm = new Form("New Pet");
            nameForm.append(resources.newPetMessage);
            genderChoice = new ChoiceGroup("Gender", ChoiceGroup.EXCLUSIVE, new String[] { "Male", "Female" }, null);
            nameForm.append(genderChoice);
            nameField = new TextField("Name", "", 12, TextField.ANY);
            nameForm.append(nameField);
            nameForm.addCommand(new Command("OK", Command.OK, 1));
            nameForm.setCommandListener(this);
        }
        resources.display.setCurrent(nameForm);
    }

    /**
     * OK on the naming form: an empty name keeps the form up, otherwise the pet takes the name and
     * gender and the pet view comes back.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The form has only the OK command, so every call here is OK.
        String name = nameField.getString().trim();
        if (name.length() == 0) {
            return;
        }
        pet.name = name;
        pet.gender = genderChoice.getSelectedIndex();
        // Showing the canvas again calls showNotify, which starts a new loop thread; the one that
        // showed the form has already stopped.
        resources.display.setCurrent(this);
    }

    private void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void stopThread() {
        // run checks this field each pass, so clearing it ends the loop after its current pass.
        thread = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        while (thread == currentThread) {
            update();
            if (pet.isBorn() && !pet.hasName()) {
                // The loop is stopped before the form shows, so the form is shown only once; the
                // pass still repaints and sleeps before the loop ends.
                thread = null;
                showNameForm();
            }
            repaint();
            serviceRepaints();

            // The 50 ms pause gives about 20 updates a second.
            try { Thread.sleep(50); }
            catch (Exception e) {}
        }
    }

    public final void showNotify() { startThread(); }
    public final void hideNotify() { stopThread(); }
}
