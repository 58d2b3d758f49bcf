/*
 * Drives one started MIDlet through the game's jobs under JUnit, with the tests sorted by name so
 * that job01 sees the first start and job15 ends the MIDlet. Each test works through Phone: it
 * presses and releases keys on the one canvas, paints it off-screen and compares pixels with the
 * flat colours of the jar's images, reads and writes canvas fields by reflection, and reads the
 * "pbRS" record back. The canvas, DiceGame's static board and the saved record carry over from
 * test to test, so each job first brings the canvas to a known screen with Phone.title or
 * Phone.newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, run in order on one started MIDlet: the first sees the
 * start, the last ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Pixels are compared on their low 24 bits only, because at() and the masks below drop the
     * alpha byte.
     */
    private static final int BLUE = 0x0000FF, RED = 0xFF0000, WHITE = 0xFFFFFF;

    /** The row of the first pixel of the options highlight. */
    private static int highlightRow(int[] pixels) {
        // The pixels are row-major, so the first RED pixel found gives the topmost row of the
        // highlight, and index / WIDTH turns it into a row (for example, index 2410 is row 10); -1
        // means that no RED pixel is shown.
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) == RED) return i / Phone.WIDTH;
        return -1;
    }

    /**
     * Only the first rows * WIDTH pixels are scanned, so count(end, RED, 80) looks at the top
     * 19200 pixels and ignores the rest of the screen.
     */
    private static int count(int[] pixels, int colour, int rows) {
        int n = 0;
        for (int i = 0; i < rows * Phone.WIDTH; i++)
            if ((pixels[i] & 0xFFFFFF) == colour) n++;
        return n;
    }

    private static boolean titleShows() {
        return Phone.at(Phone.paint(), 5, 5) == Phone.colour("/pbTitle.png");
    }

    private static int eggs() {
        int n = 0;
        for (int cell : DiceGame.board)
            if (cell > 0) n++;
        return n;
    }

    @Test
    public void job01StartShowsTheSplashThenLoadsAndShowsTheTitle() throws Exception {
        GameCanvas canvas = Phone.start();
        int[] splash = Phone.paint();
        // The splash is painted before loading ends: a BLUE background, with the logo's colour at
        // the centre.
        assertEquals(BLUE, Phone.at(splash, 2, 2));
        assertEquals(Phone.colour("/vsoft.png"), Phone.at(splash, Phone.WIDTH / 2, Phone.HEIGHT / 2));

        // Loading is over once screen reads 0 (the title) and no thread is left in GameCanvas.run.
        Phone.await(() -> Phone.screen() == 0 && !Phone.loopRunning());
        int[] title = Phone.paint();
        assertEquals(Phone.colour("/pbTitle.png"), Phone.at(title, 5, 5));
        assertEquals(Phone.colour("/optionW.png"), Phone.at(title, 2, Phone.HEIGHT - 2));
        assertEquals(Phone.colour("/exitW.png"), Phone.at(title, Phone.WIDTH - 2, Phone.HEIGHT - 2));
        assertTrue(count(title, WHITE, Phone.HEIGHT) > 0);
        // An empty store gets the default record: best score 0, sound flag false.
        assertEquals(1, RecordStore.openRecordStore("pbRS", false).getNumRecords());
        assertEquals(0, Phone.savedBest());
        assertFalse(Phone.savedSoundOff());
        // Loading creates all six players, which job13 later swaps for recorders.
        for (Player player : new Player[] {canvas.titleMusic, canvas.menuMusic, canvas.eggLandsSound,
                canvas.rubberShotSound, canvas.breakEggSound, canvas.mamaSound})
            assertNotNull(player);
    }

    @Test
    public void job02OptionsMoveToggleSaveAndGoBack() throws Exception {
        Phone.title();
        Phone.key(Phone.LEFT_SOFT);
        int[] options = Phone.paint();
        assertEquals(BLUE, Phone.at(options, 2, 2));
        // DOWN moves the highlight to a lower row, and UP brings it back to the exact row it
        // started on.
        int first = highlightRow(options);
        Phone.key(Phone.DOWN);
        assertTrue(highlightRow(Phone.paint()) > first);
        Phone.key(Phone.UP);
        assertEquals(first, highlightRow(Phone.paint()));

        // FIRE on the first option flips the sound flag and writes it to the record at once, so
        // two presses restore the flag that was saved before.
        boolean soundOff = Phone.savedSoundOff();
        Phone.key(Phone.FIRE);
        assertEquals(!soundOff, Phone.savedSoundOff());
        Phone.key(Phone.FIRE);
        assertEquals(soundOff, Phone.savedSoundOff());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(titleShows());

        // From play the options pause the shot in flight; going back resumes it.
        Phone.newGame();
        // On an empty board a shot of face 1 with the aim at 21 lands in cell 3. Opening the
        // options mid-flight must freeze posY: after a 50 ms settle, it stays the same for 300 ms.
        Phone.board();
        DiceGame.current = 1;
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(BLUE, Phone.at(Phone.paint(), 2, 2));
        Phone.pause(50);
        int y = DiceGame.posY;
        Phone.pause(300);
        assertEquals(y, DiceGame.posY);
        Phone.key(Phone.RIGHT_SOFT);
        // State 1 after going back shows that the paused shot finished and the game awaits the
        // next one.
        Phone.await(() -> Phone.state() == 1);
        assertEquals(1, DiceGame.board[3] & 0x0F);
    }

    @Test
    public void job03HelpShowsTheFormAndBackReturnsToTheOptions() {
        GameCanvas canvas = Phone.start();
        Phone.title();
        Phone.key(Phone.LEFT_SOFT);
        int first = highlightRow(Phone.paint());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(() -> Phone.current() instanceof Form);
        Form help = (Form) Phone.current();
        // The help form's title is compared with a fixed string.
        assertEquals("\u0421\u043F\u0440\u0430\u0432\u043A\u0430", help.getTitle());

        // backCommand is read by reflection and handed to commandAction, which is the call the
        // form's Back key would make.
        canvas.commandAction((Command) Phone.get("backCommand"), help);
        Phone.await(() -> Phone.current() == canvas);
        int[] options = Phone.paint();
        assertEquals(BLUE, Phone.at(options, 2, 2));
        // Coming back from help shows the options again, with the highlight on the first option's
        // row.
        assertEquals(first, highlightRow(options));
    }

    @Test
    public void job04NewGameLaysThreeRowsWithWallsAndRunsTheLoop() throws Exception {
        Phone.title();
        Phone.key('1');
        Phone.await(() -> Phone.state() == 1);
        // The 60 cells are 10 rows of 6. i % 12 == 11 is column 5 of each odd row, so cells 11,
        // 23, 35, 47 and 59 must be walls (-1). The other cells below 18, in rows 0 to 2, must
        // hold eggs of face 1 to 3, and all later cells must be empty.
        for (int i = 0; i < 60; i++) {
            int cell = DiceGame.board[i];
            if (i % 12 == 11) assertEquals(-1, cell);
            else if (i < 18) assertTrue(cell > 0 && (cell & 0x0F) <= 3);
            else assertEquals(0, cell);
        }
        assertTrue(Phone.loopRunning());
        Phone.pause(50);
        int[] pixels = Phone.paint();
        // Pixel (26, 26) falls inside the egg drawn for cell 0.
        assertEquals(DiceGame.board[0] & 0x0F, Phone.face(pixels, 26, 26));
        assertEquals(DiceGame.current, Phone.face(pixels, Phone.TIP_X, Phone.TIP_Y));
        assertEquals(DiceGame.next, Phone.face(pixels, Phone.WAITING_X, Phone.WAITING_Y));
    }

    @Test
    public void job05AimStepsHoldsAndRecentres() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newGame();
        // A new game aims at 21. Three LEFT presses give 18, and 30 RIGHT presses would reach 48
        // but stop at 42, the top of the range.
        assertEquals(21, Phone.get("aimIndex"));
        for (int i = 0; i < 3; i++) Phone.key(Phone.LEFT);
        assertEquals(18, Phone.get("aimIndex"));
        for (int i = 0; i < 30; i++) Phone.key(Phone.RIGHT);
        assertEquals(42, Phone.get("aimIndex"));
        Phone.key(Phone.UP);
        Phone.await(() -> (Integer) Phone.get("aimIndex") == 21);

        // Holding '4' steps the aim down until it stops at 0, and the 50 ms pause shows that it
        // stays at 0.
        canvas.keyPressed('4');
        Phone.await(() -> (Integer) Phone.get("aimIndex") == 0);
        Phone.pause(50);
        assertEquals(0, Phone.get("aimIndex"));
        canvas.keyReleased('4');
        // Holding '6' steps right; after the release, a 30 ms settle and a 100 ms wait must show
        // no further step.
        canvas.keyPressed('6');
        Phone.await(() -> (Integer) Phone.get("aimIndex") > 5);
        canvas.keyReleased('6');
        Phone.pause(30);
        Object held = Phone.get("aimIndex");
        Phone.pause(100);
        assertEquals(held, Phone.get("aimIndex"));
        Phone.key('2');
        Phone.await(() -> (Integer) Phone.get("aimIndex") == 21);
    }

    @Test
    public void job06ShootFliesTheTipEggAndIgnoresPressesDuringTheShot() {
        Phone.newGame();
        Phone.board();
        DiceGame.current = 1;
        DiceGame.next = 2;
        // Waits until a repaint shows face 1 at the arrow tip and face 2 waiting, so the fields
        // set above have been drawn.
        Phone.await(() -> {
            int[] pixels = Phone.paint();
            return Phone.face(pixels, Phone.TIP_X, Phone.TIP_Y) == 1
                    && Phone.face(pixels, Phone.WAITING_X, Phone.WAITING_Y) == 2;
        });

        // The LEFT presses and '5' come during the flight, yet the egg still lands in cell 3, as a
        // straight shot does, and it is the only egg. The waiting egg then moves up to the tip.
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 10; i++) Phone.key(Phone.LEFT);
        Phone.key('5');
        Phone.await(() -> Phone.state() == 1);
        assertEquals(1, DiceGame.board[3] & 0x0F);
        assertEquals(1, eggs());
        assertEquals(2, DiceGame.current);
    }

    @Test
    public void job07BurstDropAndClearedBoardScore() {
        Phone.newGame();
        Phone.board(Phone.BURST_AND_DROP_1);
        Phone.shoot(1);
        // 3 burst eggs give 30, 1 dropped egg 10 << 1, the empty board 5000.
        assertEquals(" 5050", Phone.score());
        // The burst, the drop and the cleared board leave no egg at all.
        assertEquals(0, eggs());
    }

    @Test
    public void job08PressurePushesARowAfterFourShotsAndFortySevenEggsMakeALevel() throws Exception {
        Phone.newGame();
        Phone.board();
        // Three shots on an empty board leave their three eggs and push no row, so cell 5 stays
        // free.
        for (int face = 1; face <= 3; face++) Phone.shoot(face);
        assertEquals(3, eggs());
        assertNotEquals(-1, DiceGame.board[5]);

        Phone.board(Phone.BURST_AND_DROP_1);
        // Progress starts at 43, so the four eggs cleared by the next shot (3 burst, 1 dropped)
        // bring it to 47, the count the test name gives for a level.
        Phone.set("progress", 43);
        Phone.shoot(1);
        // This fourth shot also pushes a row down, which swaps the indent: cells 5 and 17 become
        // walls, cell 11 does not, and row 0 gets fresh eggs in cells 0 to 4.
        assertEquals(-1, DiceGame.board[5]);
        assertEquals(-1, DiceGame.board[17]);
        assertNotEquals(-1, DiceGame.board[11]);
        for (int i = 0; i < 5; i++) assertTrue(DiceGame.board[i] > 0);
        assertEquals(1, Phone.get("level"));
    }

    @Test
    public void job09GameOverCoversTheBoardAndTheSoftKeysRestartOrLeave() {
        // gameOver fills a column down to row 8 and then shoots, which ends the game. The banner
        // puts RED and WHITE pixels in the top 80 rows, and /foot.png shows below.
        Phone.gameOver();
        int[] end = Phone.paint();
        assertEquals(Phone.colour("/foot.png"), Phone.at(end, 60, 200));
        assertTrue(count(end, RED, 80) > 0);
        assertTrue(count(end, WHITE, 80) > 0);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(titleShows());

        // LEFT_SOFT on the game-over screen starts a new game. Only the cells from 18 on are
        // checked, because rows 0 to 2 are filled again.
        Phone.gameOver();
        Phone.key(Phone.LEFT_SOFT);
        Phone.await(() -> Phone.state() == 1);
        for (int i = 18; i < 60; i++) assertTrue(DiceGame.board[i] <= 0);
    }

    @Test
    public void job10QuitDuringPlayStopsTheLoopAndSaves() throws Exception {
        Phone.newGame();
        int best = Phone.savedBest();
        boolean soundOff = Phone.savedSoundOff();
        // Overwrites the saved record with a best score of -1 (four 0xFF bytes read as an int) and
        // the opposite sound flag. The assertions below then pass only if quitting rewrites the
        // record from the game's own values.
        byte[] other = {-1, -1, -1, -1, (byte) (soundOff ? 0 : 1)};
        RecordStore.openRecordStore("pbRS", false).setRecord(1, other, 0, other.length);

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(titleShows());
        Phone.await(() -> !Phone.loopRunning());
        assertEquals(best, Phone.savedBest());
        assertEquals(soundOff, Phone.savedSoundOff());
    }

    @Test
    public void job11BestScoreIsSavedWhenPassedAndReadBackAtTheNextStart() {
        Phone.newGame();
        Phone.board(Phone.BURST_AND_DROP_16);
        Phone.shoot(1);
        // 30 for the burst, 10 << 12 for 16 dropped eggs, 5000 for the empty board.
        Phone.await(() -> Phone.savedBest() == 45990);
        boolean soundOff = Phone.savedSoundOff();

        // A second canvas on the same MIDlet loads the record again, and screen 0 shows that
        // loading has finished.
        GameCanvas next = new GameCanvas(Phone.midlet);
        next.startLoading();
        Phone.await(() -> (Integer) Phone.get(next, "screen") == 0);
        assertEquals(45990, Phone.get(next, "bestScore"));
        assertEquals(soundOff, Phone.get(next, "soundOff"));
    }

    @Test
    public void job12ScoreIsRightAlignedAndCappedAtFiveNines() {
        Phone.newGame();
        Phone.board(Phone.BURST);
        // Setting freeCells to 10 keeps the board from counting as cleared after the burst (10 + 1
        // - 3 = 8), so no 5000 bonus is added and the score reads 30, padded with spaces.
        DiceGame.freeCells = 10;
        Phone.shoot(1);
        assertEquals("   30", Phone.score());
        // Each pass adds 45990. After two passes the score is 92010, still under the cap; the
        // third pass would make 137010, which is shown as 99999.
        for (int i = 0; i < 3; i++) {
            Phone.board(Phone.BURST_AND_DROP_16);
            Phone.shoot(1);
        }
        assertEquals("99999", Phone.score());
    }

    /**
     * A Proxy player records each call as "name.method". It returns 0 or 0L for int and long
     * results, because a null could not be unboxed into those primitives.
     */
    private static Player recorder(String name, List<String> calls) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(name + "." + method.getName());
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
    }

    /**
     * FIRE on the first option toggles the sound flag; the soft key then goes back to the title.
     */
    private static void toggleSound() {
        Phone.title();
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void job13SoundPlaysTitleAndMenuMusicOrTheEffects() {
        GameCanvas canvas = Phone.start();
        Player[] players = {canvas.titleMusic, canvas.menuMusic, canvas.rubberShotSound,
                canvas.eggLandsSound, canvas.breakEggSound, canvas.mamaSound};
        List<String> calls = new Vector<>();
        canvas.titleMusic = recorder("title", calls);
        canvas.menuMusic = recorder("menu", calls);
        canvas.rubberShotSound = recorder("shot", calls);
        canvas.eggLandsSound = recorder("lands", calls);
        canvas.breakEggSound = recorder("burst", calls);
        canvas.mamaSound = recorder("drop", calls);
        try {
            Phone.title();
            // Makes sure the saved flag is false before the checks, because the music cases below
            // need that setting.
            if (Phone.savedSoundOff()) toggleSound();
            Phone.paint();
            assertTrue(calls.contains("title.start"));

            // Music on: the options start the menu music, and back on the title stops it.
            calls.clear();
            Phone.key(Phone.LEFT_SOFT);
            Phone.paint();
            Phone.key(Phone.RIGHT_SOFT);
            Phone.paint();
            assertTrue(calls.lastIndexOf("menu.start") >= 0);
            assertTrue(calls.lastIndexOf("menu.stop") > calls.lastIndexOf("menu.start"));

            // Music on: menu music in play, no effects.
            calls.clear();
            Phone.key('1');
            Phone.await(() -> Phone.state() == 1);
            Phone.board();
            Phone.shoot(1);
            assertTrue(calls.contains("menu.start"));
            assertFalse(calls.contains("shot.start") || calls.contains("lands.start"));

            // Sound on: the effects, and the menu music stopped.
            toggleSound();
            calls.clear();
            Phone.key('1');
            Phone.await(() -> Phone.state() == 1);
            assertTrue(calls.contains("menu.stop"));
            assertFalse(calls.contains("menu.start"));
            Phone.board();
            Phone.shoot(1);
            assertTrue(calls.contains("shot.start") && calls.contains("lands.start"));
            calls.clear();
            Phone.board(Phone.BURST_AND_DROP_16);
            Phone.shoot(1);
            assertTrue(calls.contains("burst.start") && calls.contains("drop.start"));
            assertFalse(calls.contains("lands.start"));
            // Toggling back leaves the flag false for later tests. The finally block puts the real
            // players back even if an assertion fails.
            toggleSound();
        } finally {
            canvas.titleMusic = players[0];
            canvas.menuMusic = players[1];
            canvas.rubberShotSound = players[2];
            canvas.eggLandsSound = players[3];
            canvas.breakEggSound = players[4];
            canvas.mamaSound = players[5];
        }
    }

    @Test
    public void job14HideNotifyPausesAndShowNotifyResumesAndRedraws() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newGame();
        Phone.board();
        DiceGame.current = 1;
        Phone.key(Phone.FIRE);
        // hideNotify freezes the shot in flight just as the options do, and showNotify lets it
        // finish in cell 3.
        canvas.hideNotify();
        Phone.pause(50);
        int y = DiceGame.posY;
        Phone.pause(300);
        assertEquals(y, DiceGame.posY);
        canvas.showNotify();
        Phone.await(() -> Phone.state() == 1);
        assertEquals(1, DiceGame.board[3] & 0x0F);

        // After game over showNotify draws the board and the banner again.
        Phone.gameOver();
        // The board's off-screen graphics are painted black, so /sg.png and the RED banner can
        // only come back if showNotify redraws them.
        canvas.boardGraphics.setColor(0);
        canvas.boardGraphics.fillRect(0, 0, Phone.WIDTH, Phone.HEIGHT);
        canvas.showNotify();
        int[] end = Phone.paint();
        assertEquals(Phone.colour("/sg.png"), Phone.at(end, 5, 200));
        assertTrue(count(end, RED, 80) > 0);
    }

    @Test
    public void job15ExitOnTheTitleEndsTheMidlet() {
        Phone.title();
        Phone.key(Phone.RIGHT_SOFT);
        // The MIDlet is known to have ended once MicroEmulator's current MIDlet is no longer this
        // one.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
