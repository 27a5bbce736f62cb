package com.game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator wired as a phone with no window, and the game started in it as the phone starts
 * it, with the frame loop stopped so that a test steps it.
 */
final class Host {
    static String requested;
    static boolean destroyed;
    static Common common;
    static GameState game;

    static GameState start() {
        // The emulator is wired once per JVM; later starts only reset the game's static state.
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay device = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return device; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                // The URL is kept so a test can check what the game asked the phone to open.
                public boolean platformRequest(String url) { requested = url; return false; }
            };
            common = new Common(context) {
                public void notifyDestroyed(MIDletContext midlet) {
                    // Exit only sets a flag, which a test then checks.
                    destroyed = true;
                }
            };
            // Record stores are kept in memory.
            common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            MIDletBridge.setThreadMIDletContext(null);
        }
        // Sound is off, so play never creates a player during tests.
        Sound.enabled = 0;
        // Statics outlive a test, so every field the title depends on is reset before the MIDlet
        // starts.
        GameState.state = 0;
        GameState.nextState = 0;
        GameState.status = 1;
        GameState.screen = 1;
        GameState.inputMode = 0;
        GameState.dataLoaded = 0;
        GameState.dialog = null; // the screens are made anew, as in a new run
        new GameMIDlet().startApp();
        game = GameState.instance;
        try {
            java.lang.reflect.Field loop = GameState.class.getDeclaredField("loop");
            loop.setAccessible(true);
            // The thread is taken before pausing. join then waits until it ends, so only the test
            // steps frames from here on.
            Thread frames = (Thread) loop.get(null);
            game.pause();
            frames.join();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return game;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            game.keyPressed(code);
            // One step between press and release lets the game see the key for exactly one frame.
            GameState.step();
            game.keyReleased(code);
        }
    }

    /** Keys as a player presses them, a frame drawn after each. */
    static void press(int... keys) {
        for (int key : keys) {
            keys(key);
            paint();
        }
    }

    static Role hero() {
        return Game.roles[0];
    }

    /** How many of the item the bag holds in the category. */
    static int count(int category, int id) {
        // Each category has 18 slots; an item not found counts 0.
        for (int i = 0; i < 18; i++) {
            if (hero().inventory.ids[category][i] == id) {
                return hero().inventory.counts[category][i];
            }
        }
        return 0;
    }

    /** Frames of the loop with no key. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameState.step();
        }
    }

    /** A new game from the title, on the map once the opening event is over. */
    static void newGame() {
        start();
        // Key 48 leaves the intro, and fire picks the first menu entry, the new game.
        keys(48, -5);
        // Fire is kept pressed through the opening event until status leaves 0 and screen is back
        // to 1.
        while (GameState.status == 0 || GameState.screen != 1) {
            paint();
            keys(-5);
        }
    }

    /** Paints one frame into an image the size of the screen. */
    static Image paint() {
        // Each call uses a new black image, so pixel checks see only this frame.
        Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        game.paint(g);
        return screen;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
