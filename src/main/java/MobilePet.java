/*
 * Builds the game once, moves the player between its screens and keeps only the shown screen's
 * resources loaded. The first startApp makes the shared ResourceManager, loads the saved pet into
 * one GameStats, and gives both to every screen, so all games change the same pet. Each show
 * method loads its screen's resources if they were purged, then passes it to show(). show() makes
 * that screen current and purges the one left behind. The pet is saved in destroyApp, which
 * exitGame also calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the resources and the pet, makes every screen and moves between them. A screen
 * has its resources loaded when it is shown and purged when it is left.
 */
public final class MobilePet extends MIDlet {

    /**
     * Null until the first startApp, so it also marks whether the game has been built.
     */
    private ResourceManager resources = null;
    private GameStats pet = null;

    private GameScreen gameScreen = null;
    private LogoSplashCanvas logoSplash = null;
    private PetMenuCanvas menu = null;
    private PetInfoCanvas petInfo = null;
    private PetHelpCanvas help = null;
    private ShopScreen shop = null;
    private FeedingCanvas feeding = null;
    private PlayGameCanvas walkies = null;
    private StrengthGameCanvas exercise = null;
    private DisciplineGameCanvas discipline = null;

    /** The screen shown last, purged when another is shown. */
    private Displayable current = null;

    protected final void startApp() {
        // startApp runs again when a paused MIDlet resumes; returning here keeps the live pet and
        // screens instead of reloading the saved pet over them.
        if (resources != null) {
            return;
        }
        resources = new ResourceManager();
        // Screens reach the display through resources, as GameScreen does for its naming form, so
        // it is set before any screen is made.
        resources.display = Display.getDisplay(this);
        resources.loadResources();

        pet = new GameStats(resources);
        // The constructor has already reset the pet, so when no record is saved, load leaves a new
        // pet that is not yet born.
        pet.load();

        gameScreen = new GameScreen(this, pet, resources);
        menu = new PetMenuCanvas(this, pet, resources);
        petInfo = new PetInfoCanvas(this, pet, resources);
        help = new PetHelpCanvas(this, pet, resources);
        shop = new ShopScreen(this, pet, resources);
        feeding = new FeedingCanvas(this, pet, resources);
        walkies = new PlayGameCanvas(this, pet, resources);
        exercise = new StrengthGameCanvas(this, pet, resources);
        discipline = new DisciplineGameCanvas(this, pet, resources);

        // The splash is given the pet view's size, since the pet view fills the screen.
        logoSplash = new LogoSplashCanvas(this, 3000, gameScreen.getWidth(), gameScreen.getHeight());
        logoSplash.loadImages();
        show(logoSplash);
    }

    protected final void pauseApp() {
    }

    /** Saves the pet whenever the MIDlet ends. */
    protected final void destroyApp(boolean unconditional) {
        if (pet != null) {
            pet.save();
        }
    }

    /** The logo splash has ended: the title shows over the pet view. */
    public final synchronized void splashFinished() {
        // logoSplash is cleared below, so a repeated call does nothing and shows no second title.
        if (logoSplash == null) {
            return;
        }
        logoSplash = null;
        SplashCanvas title = new SplashCanvas("/title.png", this, true);
        title.screen = gameScreen;
        show(title);
    }

    /** A key on the title: it is released and the pet view shows. */
    public final void showScreen(SplashCanvas splash) {
        splash.release();
        show(gameScreen);
    }

    public final void showMainMenu() {
        if (menu.isResourcesPurged()) {
            menu.loadResources();
        }
        // The menu is handed the pet view that it draws behind itself.
        menu.petView = gameScreen;
        show(menu);
    }

    public final void closeMenu() {
        show(gameScreen);
    }

    public final void showPetInfo() {
        if (petInfo.isPurged()) {
            petInfo.loadResources();
        }
        petInfo.petSprite = gameScreen;
        show(petInfo);
    }

    public final void showHelp() {
        if (help.isPurged()) {
            help.loadResources();
        }
        help.petSprite = gameScreen;
        show(help);
    }

    public final void openShop() {
        if (shop.isUnloaded()) {
            shop.loadImages();
        }
        shop.scene = gameScreen;
        show(shop);
    }

    /** The feeding game starts itself when it is shown. */
    public final void feed() {
        if (feeding.isImagesReleased()) {
            feeding.loadImages();
        }
        show(feeding);
    }

    public final void play() {
        if (walkies.isUnloaded()) {
            walkies.loadResources();
        }
        // Each of the three games is restarted before it shows, so every visit begins a fresh
        // round.
        walkies.startGame();
        show(walkies);
    }

    public final void exercise() {
        if (exercise.isPurged()) {
            exercise.loadResources();
        }
        exercise.startGame();
        show(exercise);
    }

    public final void discipline() {
        if (discipline.isResourcesPurged()) {
            discipline.loadResources();
        }
        discipline.startGame();
        show(discipline);
    }

    /** Saves the pet and ends the MIDlet. */
    public final void exitGame() {
        // notifyDestroyed does not call destroyApp, so the pet is saved here before the MIDlet
        // ends.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Shows next and purges the screen left behind.
     */
    private void show(Displayable next) {
        Displayable previous = current;
        current = next;
        resources.display.setCurrent(next);

        // Showing the screen that is already current must not purge it, or it would lose the
        // resources it is using.
        if (previous == next) {
            return;
        }
        // The pet view and the splash screens are not in this chain, so leaving them purges
        // nothing.
        if (previous == menu) {
            menu.purgeResources();
        } else if (previous == petInfo) {
            petInfo.purgeResources();
        } else if (previous == help) {
            help.purgeResources();
        } else if (previous == shop) {
            shop.unloadImages();
        } else if (previous == feeding) {
            feeding.releaseImages();
        } else if (previous == walkies) {
            walkies.purgeResources();
        } else if (previous == exercise) {
            exercise.purgeResources();
        } else if (previous == discipline) {
            discipline.purgeResources();
        }
    }
}
