import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts vsoft once under MicroEmulator's Headless on the 240x320 device and drives
 * the GameCanvas it shows, with the key codes of MicroEmulator.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int WIDTH = 240, HEIGHT = 320;
    /** The centres of the egg at the arrow tip and of the waiting egg, with the aim at 21. */
    static final int TIP_X = 86, TIP_Y = 294, WAITING_X = 123, WAITING_Y = 268;

    static vsoft midlet;
    static GameCanvas canvas;

    static GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "vsoft"});
            await(() -> MIDletBridge.getCurrentMIDlet() instanceof vsoft);
            midlet = (vsoft) MIDletBridge.getCurrentMIDlet();
            await(() -> current() instanceof GameCanvas);
            canvas = (GameCanvas) current();
        }
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    static Object get(Object owner, String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    static void set(String name, Object value) throws ReflectiveOperationException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static int screen() {
        return (Integer) get("screen");
    }

    static int state() {
        return (Integer) get("state");
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** True while a game-loop thread is inside GameCanvas.run. */
    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** Brings the title back from wherever the canvas is, once loading is over. */
    static void title() {
        start();
        await(() -> screen() != -1);
        if (current() != canvas) canvas.commandAction((Command) get("backCommand"), current());
        await(() -> current() == canvas);
        for (int i = 0; i < 4 && screen() != 0; i++) key(RIGHT_SOFT);
        await(() -> !loopRunning());
    }

    /** Starts a game from the title and waits until it takes a shot. */
    static void newGame() {
        title();
        key('1');
        await(() -> state() == 1);
    }

    /** Lays the board: walls in column 5 of the odd rows, then cell and face pairs. */
    static void board(int... cellsAndFaces) {
        int[] b = new int[60];
        for (int i = 11; i < 60; i += 12) b[i] = -1;
        for (int i = 0; i < cellsAndFaces.length; i += 2) b[cellsAndFaces[i]] = cellsAndFaces[i + 1];
        DiceGame.freeCells = cellsAndFaces.length / 2;
        DiceGame.board = b;
    }

    /** Row 0 holds two eggs of face 1 beside the landing cell 8 of a straight shot. */
    static final int[] BURST = {1, 1, 2, 1};
    /** The burst board with one egg of face 2 hanging below it. */
    static final int[] BURST_AND_DROP_1 = {1, 1, 2, 1, 7, 2};
    /** The burst board with 16 eggs of face 2 hanging below it, and nothing else. */
    static final int[] BURST_AND_DROP_16 = {1, 1, 2, 1, 6, 2, 7, 2, 12, 2, 13, 2, 18, 2, 19, 2, 24, 2,
            25, 2, 30, 2, 31, 2, 36, 2, 37, 2, 42, 2, 43, 2, 48, 2, 49, 2};
    /** A column of eggs in two alternating faces below the launcher, down to row 8. */
    static final int[] COLUMN_TO_ROW_8 = {3, 1, 8, 2, 15, 1, 20, 2, 27, 1, 32, 2, 39, 1, 44, 2, 51, 1};

    /** Fires with the egg of face current at the tip, then waits for the next shot or game over. */
    static void shoot(int current) {
        DiceGame.current = current;
        key(FIRE);
        await(() -> state() == 1 || state() == -2);
    }

    static void gameOver() {
        newGame();
        board(COLUMN_TO_ROW_8);
        shoot(3);
        await(() -> state() == -2);
    }

    /** Paints the canvas into an off-screen image and returns its pixels. */
    static int[] paint() {
        Image image = Image.createImage(WIDTH, HEIGHT);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[WIDTH * HEIGHT];
        image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return pixels;
    }

    static int at(int[] pixels, int x, int y) {
        return pixels[x + WIDTH * y] & 0xFFFFFF;
    }

    /** The flat colour of a placeholder image of the jar. */
    static int colour(String resource) {
        int[] pixel = new int[1];
        try {
            Image.createImage(resource).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pixel[0] & 0xFFFFFF;
    }

    /** The face whose egg image has the colour at x, y, or 0. */
    static int face(int[] pixels, int x, int y) {
        for (int f = 1; f <= 8; f++)
            if (colour("/awa" + f + ".png") == at(pixels, x, y)) return f;
        return 0;
    }

    /** Reads the score off the five digit slots; a slot with no digit reads as a space. */
    static String score() {
        int[] pixels = paint();
        String digits = "";
        for (int slot = 0; slot < 5; slot++) {
            String digit = " ";
            for (int d = 0; d < 10; d++)
                if (at(pixels, (int) (WIDTH * 0.792) + slot * 10 + 5, (int) (HEIGHT * 0.717) + 7)
                        == colour("/num" + d + ".png")) digit = "" + d;
            digits += digit;
        }
        return digits;
    }

    /** Record 1 of "pbRS": the best score and the sound flag. The store stays open for the game. */
    static DataInputStream record() {
        try {
            byte[] data = RecordStore.openRecordStore("pbRS", false).getRecord(1);
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }

    static int savedBest() {
        try {
            return record().readInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean savedSoundOff() {
        try {
            DataInputStream in = record();
            in.readInt();
            return in.readBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
