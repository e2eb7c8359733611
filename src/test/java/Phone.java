import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as the host does (one per test JVM) and plays it: keys go to the
 * GameCanvas, frames are painted into an offscreen image. While the canvas clock is stopped, tick
 * does what one turn of its loop does in state 10.
 */
final class Phone {
    static Love_MIDlet midlet;
    static GameCanvas canvas;
    static final String[] START = {"--appclassloader", "system", "--resizableDevice", "240", "320", "Love_MIDlet"};
    private static Image screen;

    static GameCanvas start() {
        if (canvas == null) {
            Headless.main(START);
            until(() -> MIDletBridge.getCurrentMIDlet() instanceof Love_MIDlet && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
            midlet = (Love_MIDlet)MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
            screen = Image.createImage(240, 320);
        }
        return canvas;
    }

    /** Polls until cond holds; fails after ms. */
    static void until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void stopClock() throws InterruptedException {
        canvas.bStart = false;
        canvas.mlet.join();
    }

    static void startClock() {
        canvas.bStart = true;
        canvas.mlet = new Thread(canvas);
        canvas.mlet.start();
    }

    static void enter(int state) throws InterruptedException {
        stopClock();
        canvas.state = state;
        canvas.enterState();
    }

    static Image frame() {
        canvas.paint(screen.getGraphics());
        return screen;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            frame();
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; ++i) {
            if (canvas.state == 10) {
                canvas.gameScreen.update();
            }
            frame();
        }
    }

    /** Ticks until cond holds; fails after n ticks. */
    static void tickUntil(BooleanSupplier cond, int n) {
        for (int i = 0; !cond.getAsBoolean(); ++i) {
            if (i == n) {
                throw new AssertionError("not reached in " + n + " ticks");
            }
            tick(1);
        }
    }

    /** From the main menu, starts a new game with the clock running, then stops the clock in the first dialogue. */
    static GameScreen newGame() throws InterruptedException {
        return play(0);
    }

    /** Confirms main menu entry 0 (new game) or 1 (continue) and waits, with the clock running, for the game's first dialogue. */
    static GameScreen play(int entry) throws InterruptedException {
        enter(2);
        canvas.menuOption = entry;
        startClock();
        canvas.keyPressed(5);
        until(() -> canvas.state == 10, 15000);
        stopClock();
        return canvas.gameScreen;
    }

    /** The running GameScreen, after a new game when the last test left it for the title. */
    static GameScreen inGame() throws InterruptedException {
        return canvas.state == 10 ? canvas.gameScreen : newGame();
    }

    /** Runs the in-game transition to scene next and its wipe. */
    static void scene(int next) {
        GameScreen game = canvas.gameScreen;
        game.transitionActive = true;
        game.nextScene = next;
        tickUntil(() -> !game.transitionActive && !game.wipeActive, 100);
    }

    /** Shows the current line in full and, after the box has opened, presses confirm to go on. */
    static void confirmLine() {
        GameScreen game = canvas.gameScreen;
        tickUntil(() -> game.textDone, 100);
        if (GameScreen.typedPos < game.dialogText.length()) {
            press(5);
            tickUntil(() -> GameScreen.typedPos == game.dialogText.length(), 300);
        }
        press(5);
    }
}
