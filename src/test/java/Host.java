import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MobilePet in MicroEmulator the way its headless launcher does: the default 176x220
 * device and an in-memory record store that lasts for the whole test run.
 */
final class Host {

    /**
     * Created on the first start and kept for the whole run, so the memory record store keeps
     * saves from one start to the next.
     */
    private static Common emulator;

    /**
     * Synchronized so two callers can't both create the emulator; every call starts the MIDlet
     * again on it.
     */
    static synchronized MobilePet start() {
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                // No window is drawn; screens are painted only through paint() below.
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // Resources come from the test classpath through Host's own class loader.
                public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            // The MIDlet is loaded by the system class loader, so it shares the classes the tests
            // use; the cast below and the field reads depend on that.
            args.add("--usesystemclassloader");
            args.add("MobilePet");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        return (MobilePet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the game with a born pet named Rex, fresh stats and no money, and goes past the two
     * splash screens with a key each, to the pet view.
     */
    static MobilePet startWithPet() throws InterruptedException {
        MobilePet game = start();
        GameStats pet = pet(game);
        // start() may load a pet saved by an earlier test in the shared store, so reset clears it
        // first.
        pet.reset();
        pet.name = "Rex";
        // A tick of BIRTH_TIME is exactly enough for birth.
        pet.tick(GameStats.BIRTH_TIME);
        // Screens change on the emulator's threads, so each step waits; each -7 passes one splash.
        await("logo splash", () -> current() instanceof LogoSplashCanvas);
        press(-7);
        await("title", () -> current() instanceof SplashCanvas);
        press(-7);
        await("pet view", () -> current() instanceof GameScreen);
        return game;
    }

    static GameStats pet(MobilePet game) {
        // Reads the private field named pet, so renaming that field breaks every test.
        return (GameStats) get(game, "pet");
    }

    /** Sets the stats that decide the pet's condition, and lets the pet's clock derive it. */
    static void setStats(GameStats pet, int hunger, int strength, int training) {
        set(pet, "hunger", new Integer(hunger));
        set(pet, "strength", new Integer(strength));
        set(pet, "training", new Integer(training));
        // A tick of zero recomputes the condition without advancing time.
        pet.tick(0);
    }

    /** Waits for the screen of that class and returns it. */
    static <T> T screen(Class<T> type) throws InterruptedException {
        await(type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key on the screen shown, as the phone's keypad does. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Waits up to five seconds for the condition, as screens change and games tick on their own threads. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms give the five seconds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Checked once more, so a condition that turns true during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField sees only the object's own class, so a field declared in a
            // superclass fails here.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            // Wraps the checked reflection exceptions so callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints a screen into a 176x220 mutable image, as the phone would. */
    static Image paint(Canvas screen) throws Exception {
        Image image = Image.createImage(176, 220);
        // getMethod finds only public methods, so a screen must declare paint public to be painted
        // here.
        Method paint = screen.getClass().getMethod("paint", Graphics.class);
        // A fresh image each call, so nothing from an earlier paint remains.
        paint.invoke(screen, image.getGraphics());
        return image;
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on this phone. */
    static int action(int gameAction) {
        // Valid only while a Canvas is the current screen; anything else fails the cast.
        return ((Canvas) current()).getKeyCode(gameAction);
    }
}
