/*
 * Runs a ball-shooting puzzle game on a full-screen MIDP canvas, with images scaled to the screen,
 * MMAPI players for music and effects, and a record store holding the best score and the sound
 * flag. startLoading starts a thread that loads every resource and shows the title. A key press
 * there calls startGame, which starts the loop thread that steps the shot, group removal, scoring
 * and level counters on DiceGame's static board. The loop thread draws the board into the
 * off-screen boardImage through drawGrid, and paint composites that image with the overlays on the
 * UI thread. Both threads read and write the same fields (state, screen, aimIndex, running,
 * paused), and only the state switch into shooting and the recentre flag are set under the canvas
 * lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas runs the whole game: loading splash, title, options and play screens, plus the
 * game-loop thread. screen picks the view: -1 is the splash, 0 the title, 1 play and 2 options.
 * state is the play phase stepped by run(). 0 means just started and 1 is waiting for a shot. 2
 * moves the shot, 3 runs removeGroup, 4 runs clearFlagged, 5 does level bookkeeping and 6 checks the
 * bottom row. -1 is the game-over animation and -2 means game over.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    // Public game fields
    public static int scrollStep = 1;
    /**
     * Its methods are called statically, so this instance only holds a reference.
     */
    public ImageScaler scaler = new ImageScaler();
    /**
     * Scale percentages and source sizes, reused by each image loader in turn. After
     * loadBoardImages they hold the foot image's values, which the dialog, right-wall and egg-pile
     * sprites then reuse.
     */
    public static float scaleX;
    public static float scaleY;
    public static float imageW;
    public static float imageH;
    /**
     * Width of the first scaled ball image. It is set in loadBubbleImages and is the cell size and
     * the base of the aim geometry.
     */
    public static int ballDiameter;
    /**
     * True when width divided by height lies strictly between 0.90 and 1.10; for example, 240×240
     * gives 1.0. Square screens move balls, digits and walls right by a further half ball.
     */
    public static boolean squareScreen = false;
    /**
     * Flipped on every splash paint, so the loading text alternates between its two lengths each
     * time the loader calls repaint.
     */
    public static boolean loadingBlink = false;
    public Image backgroundImage;
    /**
     * Mutable off-screen buffer with the scaled sky's size. The loop thread draws into it through
     * boardGraphics, and paint copies it to the screen.
     */
    public Image boardImage;
    public Image footImage;
    public Graphics boardGraphics;
    public Image skyImage;
    public Image[] bombImages;
    public Image[] bombFlashImages;
    public Image[] ballImages;
    public Image[] bubbleImages;
    public Image[] arrowImages;
    public Image[] numberImages;
    public Image rightWallImage;
    public Image dialogImage;
    public Image eggPileImage;
    /**
     * Players built by loadSounds. The two music players loop endlessly; each of the four effect
     * players plays once per start.
     */
    public Player titleMusic = null;
    public Player menuMusic = null;
    public Player eggLandsSound = null;
    public Player rubberShotSound = null;
    public Player breakEggSound = null;
    public Player mamaSound = null;

    // Game state
    private int state;
    private int screen;
    private int previousScreen;
    private int level;
    private int frameCounter;
    /**
     * Row of two-bit fields in levelPattern. It wraps back into 0..9 when it passes 9.
     */
    private int levelIndex;
    /**
     * Shots fired since the last reshuffle. keyPressed adds one per shot and state 5 resets it to
     * 0.
     */
    private int levelPattern;
    /**
     * Aim step from 0 to 42, with 21 meaning straight ahead. It indexes DiceGame's sine and cosine
     * tables and is handed to DiceGame.phase on each shot.
     */
    private int aimIndex;
    /**
     * Which of the 4 and 6 keys is held while aimKeyHeld is true; the loop steps aimIndex in that
     * direction on every tick.
     */
    private int lastKey;
    /**
     * Index into bubbleImages. The idle logic in run sets it, drawAimer uses it to lift the
     * waiting ball, and paint puts it back to 0 after drawing it.
     */
    private int bubbleType;
    private int idleTicks;
    /**
     * Balls cleared toward the next level. Each level costs 47 and the remainder carries over.
     */
    private int progress;
    private int score;
    private int bestScore;
    private int totalCleared;
    private int totalChain;
    private int animFrame;
    private int ballSize;
    /**
     * Options selection: 0 is the sound row, 1 the help row, and 2 means the help form is on
     * display.
     */
    private int menuIndex;
    /**
     * Loop condition for the game thread. Losing (a ball in the bottom row) or quitting sets it to
     * false.
     */
    private boolean running;
    /**
     * The newest game-loop thread. An older loop that wakes after a quit and a new start ends here.
     */
    private Thread loopThread;
    /**
     * Set only by quitting from play, so that the ended loop skips the game-over animation.
     */
    private boolean quitRequested;
    /**
     * When true, the next play-screen paint stops the title music and clears the flag. The idle
     * logic, the options exit, the help back command and resumeDisplay all set it.
     */
    private boolean needsRedraw;
    /**
     * While true the game thread sleeps in 100 ms steps without changing state. The options screen
     * and hideNotify set it.
     */
    private boolean paused;
    /**
     * True between a press and a release of 4 or 6. Each loop tick steps aimIndex by one while it
     * is set.
     */
    private boolean aimKeyHeld;
    /**
     * Set from keyPressed under the canvas lock and consumed by drawAimer on the loop thread,
     * which puts the aim back to 21.
     */
    private boolean recentreRequested;
    /**
     * Recomputed by every drawGrid call: true when any ball is drawn in a row numbered above 5.
     */
    private boolean danger;
    /**
     * When false the menu music plays and the effects are skipped. When true the menu music is
     * stopped and the shot, landing, break and chain effects play. It is saved with the best
     * score.
     */
    private boolean soundOff;

    // Graphics objects
    private Font font = Font.getDefaultFont();
    private Image titleImage;
    private Image splashImage;
    private Image backImage;
    private Image optionImage;
    private Image exitImage;
    private Image retryImage;
    private Image titleTextImage;

    // Help screen
    private Form helpForm;
    /**
     * One StringItem per helpTexts entry, appended to helpForm in the same order. The first entry
     * is a lone newline.
     */
    private StringItem[] helpItems;
    private Command backCommand;
    private String[] helpTexts = {"\n",
            "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043f\u0440\u0430\u0432\u0443\u044e \u0438 \u043b\u0435\u0432\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0438 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a\u0430 \u0434\u043b\u044f \u0442\u043e\u0447\u043d\u043e\u0433\u043e \u043d\u0430\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u0438\u043b\u0438 4 \u0438 6 \u0434\u043b\u044f \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e.\n\n",
            "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0446\u0435\u043d\u0442\u0440\u0430\u043b\u044c\u043d\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a\u0430 \u0434\u043b\u044f \u0432\u044b\u0441\u0442\u0440\u0435\u043b\u0430 \u0438\u043b\u0438 \u0446\u0438\u0444\u0440\u0443 5.\n\n",
            "\u042f\u0439\u0446\u0430 \u0432\u0437\u043e\u0440\u0432\u0443\u0442\u044c\u0441\u044f \u043a\u043e\u0433\u0434\u0430 \u0442\u0440\u0438 \u0438\u043b\u0438 \u0431\u043e\u043b\u0435\u0435, \u043e\u0434\u043d\u043e\u0433\u043e \u0446\u0432\u0435\u0442\u0430 \u043d\u0430\u0445\u043e\u0434\u044f\u0442\u0441\u044f \u043d\u0430 \u043e\u0434\u043d\u043e\u0439 \u043b\u0438\u043d\u0438\u0438.\n\n",
            "\u0415\u0441\u043b\u0438 \u044f\u0439\u0446\u0430 \u043f\u0435\u0440\u0435\u0441\u0435\u043a\u0443\u0442 \u0447\u0435\u0440\u0442\u0443, \u0442\u043e \u0432\u043e\u0446\u0430\u0440\u0438\u0442\u0441\u044f \u044d\u043f\u043e\u0445\u0430 \u0434\u0438\u043d\u043e\u0437\u0430\u0432\u0440\u043e\u0432!\n"};

    /**
     * Created by the first startGame and then kept.
     */
    private DiceGame grid;
    /**
     * The MIDlet; keyPressed asks it to exit, and it gives the Display used to switch between the
     * canvas and the help form.
     */
    private vsoft midlet;
    /**
     * Store "pbRS", opened in loadResources. If the open fails it stays null and saveState and
     * loadState return at once.
     */
    private RecordStore recordStore;

    /**
     * Only switches to full-screen mode and keeps the MIDlet. The record store, images and sounds
     * are loaded later by the loader thread that startLoading starts.
     */
    public GameCanvas(vsoft appMidlet) {
        setFullScreenMode(true);
        needsRedraw = false;
        recordStore = null;
        midlet = appMidlet;
    }

    /**
     * Builds six players, each in two steps: the resource is read into a fixed-size buffer and
     * wrapped in a byte stream, then the stream is handed to Manager.createPlayer. Any failure is
     * caught and printed or ignored, so loading carries on with the next sound.
     */
    private void loadSounds() {
        InputStream astream = null;
        ByteArrayInputStream _in = null;
        RecordStore rs;
        Player player;
        int read;
        try {
            astream = getClass().getResourceAsStream("/Deep.mid");
            byte[] buffer = new byte[80960];
            // Reads 1024 bytes at a time, moving offset by each count. The loop stops when read
            // returns -1 at end of stream (or 0). The player's stream covers the whole buffer, not
            // just the bytes read.
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            // Opens the "adrms" store, creating it if it is missing, and closes it at once;
            // nothing is written to it here.
            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/midi");
            titleMusic = player;
            titleMusic.realize();
            // A loop count of -1 makes the music repeat until stop is called.
            titleMusic.setLoopCount(-1);
        }
        catch (MediaException me) {}
        catch (IOException me) {}
        try {
            astream = getClass().getResourceAsStream("/Queen.mid");
            byte[] buffer = new byte[80960];
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/midi");
            menuMusic = player;
            menuMusic.realize();
            menuMusic.setLoopCount(-1);
        }
        catch (MediaException me) {}
        catch (IOException me) {}
        try {
            astream = getClass().getResourceAsStream("/EggLands.wav");
            byte[] buffer = new byte[4096];
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/x-wav");
            eggLandsSound = player;
            // Only this effect is realized up front. The rest are left unrealized, and MMAPI
            // realizes and prefetches a player implicitly on its first start.
            eggLandsSound.realize();
        }
        catch (MediaException me) {}
        catch (IOException me) {}
        try {
            astream = getClass().getResourceAsStream("/cached_rubbershot.wav");
            byte[] buffer = new byte[49152];
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/x-wav");
            rubberShotSound = player;
        }
        catch (MediaException me) {}
        catch (IOException me) {}
        try {
            astream = getClass().getResourceAsStream("/BreakEgg.wav");
            byte[] buffer = new byte[8192];
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/x-wav");
            breakEggSound = player;
        }
        catch (MediaException me) {}
        catch (IOException me) {}
        try {
            astream = getClass().getResourceAsStream("/cached_mama1.wav");
            byte[] buffer = new byte[8192];
            for (int offset = 0; (read = astream.read(buffer, offset, 1024)) > 0; offset += read) {
            }
            astream.close();

            rs = RecordStore.openRecordStore("adrms", true);
            rs.closeRecordStore();
            _in = new ByteArrayInputStream(buffer);
            System.out.println("create a new record store");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            player = Manager.createPlayer(_in, "audio/x-wav");
            mamaSound = player;
        }
        catch (MediaException me) {}
        catch (IOException me) {}
    }

    /**
     * Scales the ball, digit, bomb, bubble and arrow sprites to the screen height, and decides
     * squareScreen. Returns false at the first failure, leaving the later arrays unfilled.
     */
    private boolean loadBubbleImages() {
        // Aspect ratio as a float; for example, 240×320 gives 0.75, which is not square.
        float width = getWidth();
        float height = getHeight();
        float aspectRatio = width / height;
        if (aspectRatio > 0.90 && aspectRatio < 1.10) {
            squareScreen = true;
        } else {
            squareScreen = false;
        }

        // scale percentage for the ball images, derived from the screen height
        int k = (int) (getHeight() * 0.088 / 26.0 * 100.0) + 1;

        try {
            Image image = null;
            ballImages = new Image[8];
            for (int i = 0; i < ballImages.length; i++) {
                image = Image.createImage("/awa" + (i + 1) + ".png");
                image = ImageScaler.scale(k, k, image);
                // Creating an image from an image gives an immutable copy of the scaled result.
                image = Image.createImage(image);
                // Repaints during loading hit the splash branch of paint, so the loading text
                // blinks while images scale.
                repaint();
                ballImages[i] = image;
            }

            // Taken from the scaled width, so later layout follows the real sprite size and not k.
            ballDiameter = ballImages[0].getWidth();
            int numberSize;
            if (squareScreen) {
                // Digits are a quarter larger on square screens; for example, k = 109 gives 136
                // percent.
                numberSize = (int) (k * 1.25F);
            } else {
                numberSize = k;
            }
            numberImages = new Image[10];
            for (int i = 0; i < numberImages.length; i++) {
                image = Image.createImage("/num" + i + ".png");
                image = ImageScaler.scale(numberSize, numberSize, image);
                image = Image.createImage(image);
                repaint();
                numberImages[i] = image;
            }
            // Single-element arrays; drawGrid reads only index 0 of each.
            bombImages = new Image[1];
            image = Image.createImage("/bom1.png");
            image = ImageScaler.scale(k, k, image);
            bombImages[0] = image;
            bombFlashImages = new Image[1];
            image = Image.createImage("/bom11.png");
            image = ImageScaler.scale(k, k, image);
            bombFlashImages[0] = image;

            // No arrow is loaded into index 2. paint draws arrows 0, 1, 3 and 4.
            bubbleImages = new Image[5];
            arrowImages = new Image[5];
            repaint();
            image = Image.createImage("/bub1.png");
            image = ImageScaler.scale(k, k, image);
            bubbleImages[0] = image;
            image = Image.createImage("/ar1.png");
            image = ImageScaler.scale(k, k, image);
            arrowImages[0] = image;
            image = Image.createImage("/bub2.png");
            image = ImageScaler.scale(k, k, image);
            bubbleImages[1] = image;
            image = Image.createImage("/ar2.png");
            image = ImageScaler.scale(k, k, image);
            arrowImages[1] = image;
            image = Image.createImage("/bub3.png");
            image = ImageScaler.scale(k, k, image);
            bubbleImages[2] = image;
            repaint();
            image = Image.createImage("/bub4.png");
            image = ImageScaler.scale(k, k, image);
            bubbleImages[3] = image;
            image = Image.createImage("/ar4.png");
            image = ImageScaler.scale(k, k, image);
            arrowImages[3] = image;
            image = Image.createImage("/bub5.png");
            image = ImageScaler.scale(k, k, image);
            bubbleImages[4] = image;
            image = Image.createImage("/ar5.png");
            image = ImageScaler.scale(k, k, image);
            arrowImages[4] = image;
        } catch (Exception exception) {
            // Any failure aborts the rest, so the arrays created up to that point keep null
            // entries.
            return false;
        }
        return true;
    }

    /**
     * Scales each board layer to the screen by percentage, screen size ÷ source size × 100,
     * truncated. A 208-pixel-high image on a 320-pixel screen gives 153 percent. Returns false on
     * the first failure.
     */
    private boolean loadBoardImages() {
        try {
            backgroundImage = Image.createImage("/bgH.png");
            scaleX = getWidth();
            scaleY = getHeight();
            imageH = backgroundImage.getHeight();
            imageW = backgroundImage.getWidth();
            scaleY = (scaleY / imageH) * 100;
            scaleX = (scaleX / imageW) * 100;
            backgroundImage = ImageScaler.scale((int) scaleX, (int) scaleY, backgroundImage);
            backgroundImage = Image.createImage(backgroundImage);
            repaint();

            // Truncating the percentage can leave the background a pixel short. If so, it is
            // rescaled from the source at one percent more, first in height and then in width.
            if (backgroundImage.getHeight() < getHeight()) {
                scaleY = scaleY + 1;
                backgroundImage = Image.createImage("/bgH.png");
                backgroundImage = ImageScaler.scale((int) scaleX, (int) scaleY, backgroundImage);
                backgroundImage = Image.createImage(backgroundImage);
            }
            repaint();
            if (backgroundImage.getWidth() < getWidth()) {
                scaleX = scaleX + 1;
                backgroundImage = Image.createImage("/bgH.png");
                backgroundImage = ImageScaler.scale((int) scaleX, (int) scaleY, backgroundImage);
                backgroundImage = Image.createImage(backgroundImage);
            }

            skyImage = Image.createImage("/sg.png");
            scaleX = getWidth();
            scaleY = getHeight();
            imageH = skyImage.getHeight();
            imageW = skyImage.getWidth();
            scaleY = (scaleY / imageH) * 100;
            scaleX = (scaleX / imageW) * 100;
            skyImage = ImageScaler.scale((int) scaleX, (int) scaleY, skyImage);
            skyImage = Image.createImage(skyImage);
            // The off-screen board gets the sky's scaled size, and drawGrid starts each frame by
            // drawing the sky into it.
            boardImage = Image.createImage(skyImage.getWidth(), skyImage.getHeight());
            boardGraphics = boardImage.getGraphics();
            repaint();

            // The percentages computed for the foot image stay in scaleX and scaleY and are reused
            // for the three sprites below it.
            footImage = Image.createImage("/foot.png");
            scaleX = getWidth();
            scaleY = getHeight();
            imageH = footImage.getHeight();
            imageW = footImage.getWidth();
            scaleY = (scaleY / imageH) * 100;
            scaleX = (scaleX / imageW) * 100;
            footImage = ImageScaler.scale((int) scaleX, (int) scaleY, footImage);
            footImage = Image.createImage(footImage);

            dialogImage = Image.createImage("/dialog.png");
            // The dialog takes the foot's percentages with 10 points less in width.
            dialogImage = ImageScaler.scale(((int) scaleX) - 10, (int) scaleY, dialogImage);
            dialogImage = Image.createImage(dialogImage);

            rightWallImage = Image.createImage("/rightwall.png");
            rightWallImage = ImageScaler.scale((int) scaleX, ((int) scaleY), rightWallImage);
            rightWallImage = Image.createImage(rightWallImage);

            eggPileImage = Image.createImage("/eggpilesheet.png");
            eggPileImage = ImageScaler.scale((int) scaleX, ((int) scaleY), eggPileImage);
            eggPileImage = Image.createImage(eggPileImage);
            repaint();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Sets screen to -1 before starting the thread, so run takes its loading branch and paint
     * shows the splash. A failed splash load is ignored.
     */
    public final void startLoading() {
        screen = -1;
        Thread thread;
        try {
            if (splashImage == null)
                splashImage = Image.createImage("/vsoft.png");
        } catch (Exception exception) {
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Runs on the loader thread. The store must open before loadState can read it. The images load
     * before the sounds, and the help form is built last with this canvas as its command listener.
     */
    private void loadResources() {
        try {
            recordStore = RecordStore.openRecordStore("pbRS", true);
        } catch (Exception exception) {
        }
        loadState();

        loadBubbleImages();
        loadBoardImages();
        // Each loadSounds call replaces all six player fields, so the players from the last call
        // are the ones kept.
        loadSounds();
        loadSounds();
        loadSounds();

        helpItems = new StringItem[helpTexts.length];
        for (int i = 0; i < helpTexts.length; i++) {
            helpItems[i] = new StringItem("", helpTexts[i]);
        }

        // A BACK command with priority 1; commandAction matches it by identity to return from
        // help.
        backCommand = new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 1);
        helpForm = new Form("\u0421\u043F\u0440\u0430\u0432\u043A\u0430");
        for (int i = 0; i < helpTexts.length; i++) {
            helpForm.append(helpItems[i]);
        }

        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
    }

    /**
     * Switches to the title screen and loads the title sprites once each. The title picture is
     * scaled from its current size to the screen plus one percent on each axis, so truncation does
     * not leave a gap. Errors are ignored.
     */
    private void loadTitleImages() {
        screen = 0;
        previousScreen = 0;
        try {
            if (titleImage == null)
                titleImage = Image.createImage("/pbTitle.png");

            scaleX = getWidth();
            scaleY = getHeight();
            imageH = titleImage.getHeight();
            imageW = titleImage.getWidth();
            scaleY = (scaleY / imageH) * 100;
            scaleX = (scaleX / imageW) * 100;

            titleImage = ImageScaler.scale((int) scaleX + 1, (int) scaleY + 1, titleImage);
            if (backImage == null)
                backImage = Image.createImage("/backW.png");
            if (optionImage == null)
                optionImage = Image.createImage("/optionW.png");
            if (exitImage == null)
                exitImage = Image.createImage("/exitW.png");
            if (retryImage == null)
                retryImage = Image.createImage("/retryW.png");
            if (titleTextImage == null)
                titleTextImage = Image.createImage("/titleW.png");
        } catch (Exception exception) {
        }
        font = Font.getDefaultFont();
    }

    /**
     * Resets the per-game counters and starts a new game-loop thread; i becomes bestScore and flag
     * becomes soundOff. It needs ballImages and boardGraphics to be set up already. A restart is
     * only reached at state -2, after the previous loop has ended. A loop still asleep after a quit
     * ends once it sees loopThread is not its own, so only one loop runs at a time.
     */
    private void startGame(int i, boolean flag) {
        state = 0;

        level = 0;
        levelIndex = 0;
        progress = 0;
        frameCounter = 0;
        animFrame = 0;
        // Two bits per levelIndex, read as (levelPattern >> levelIndex * 2) & 3. They set how many
        // shots pass before state 5 calls DiceGame.reshuffle.
        levelPattern = 768865;

        // Aim starts at the middle of the 0..42 range.
        aimIndex = 21;
        aimKeyHeld = false;
        quitRequested = false;
        score = 0;
        totalCleared = 0;
        totalChain = 0;
        bubbleType = 0;
        idleTicks = 0;
        recentreRequested = false;
        danger = false;

        bestScore = i;
        soundOff = flag;
        // Needs loadBubbleImages to have succeeded, or this throws on a null array.
        ballSize = ballImages[0].getWidth();
        if (grid == null) {
            grid = new DiceGame();
        }
        setGridOffsets(getWidth(),
                getHeight());
        // newGame before prepareTurn: the board is reset first, then the current and next balls
        // are chosen for the first shot.
        DiceGame.newGame();
        DiceGame.prepareTurn();

        // Draws the starting board into the buffer before the thread starts, so the first play
        // paint already has the grid.
        drawGrid(boardGraphics, 0);
        // running and loopThread are set before start, so the new thread passes its loop test on
        // its first check.
        running = true;
        Thread thread = new Thread(this);
        loopThread = thread;
        thread.start();
    }

    /**
     * Redraws the board buffer: the sky, then rows 9 down to 0 of DiceGame.board (6 cells per row,
     * cell l + 6k), then the aimer. i is the first row that gets the foot image during the
     * game-over animation. Cells at 0 or below are skipped.
     */
    private void drawGrid(Graphics graphics, int i) {
        // If the level's two-bit field is 1, animFrame starts to advance once frameCounter reaches
        // 2.
        boolean advanceFrame = frameCounter >= (levelPattern >> (levelIndex * 2) & 3) + 1;
        // animFrame counts from 0 to 240 and then resets to 0.
        int j = animFrame & 0xff;
        if (advanceFrame)
            if (j < 240)
                animFrame++;
            else
                animFrame = 0;
        graphics.drawImage(skyImage, 0, 0, 20);
        danger = false;
        for (int k = 9; k >= 0; k--) {
            int offsetX = 0;
            // odd rows are shifted by half a ball
            if (DiceGame.board[5 + 6 * k] == -1)
                offsetX = ballSize / 2;
            for (int l = 0; l < 6; l++) {
                int cellIndex = l + 6 * k;
                int cellValue = DiceGame.board[cellIndex];
                if (cellValue > 0) {
                    // Bit 0x10 marks a flagged cell. In state 4 it is drawn as a column of bombs
                    // from row k up to row 0 plus a ring of flash sprites; in other states as the
                    // eighth ball image.
                    if ((cellValue & 0x10) == 16) {
                        if (state == 4) {
                            scrollStep++;
                            for (int n = k; n >= 0; n--)
                                graphics.drawImage(bombImages[0], l * ballSize + offsetX,
                                        scrollStep * n * ballSize + ballSize / 2, 20);

                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + (ballSize / 4),
                                    k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + (ballSize / 4),
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX - (ballSize / 4),
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + (ballSize / 2),
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX - (ballSize / 2),
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + ballSize,
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX - ballSize,
                                    scrollStep * k * ballSize - (ballSize / 4), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + (ballSize / 2),
                                    scrollStep * k * ballSize - (ballSize / 2), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX - (ballSize / 2),
                                    scrollStep * k * ballSize - (ballSize / 2), 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX + ballSize,
                                    scrollStep * k * ballSize - ballSize, 20);
                            graphics.drawImage(bombFlashImages[0], l * ballSize + offsetX - ballSize,
                                    scrollStep * k * ballSize - ballSize, 20);
                        } else {
                            graphics.drawImage(ballImages[7], l * ballSize
                                    + offsetX, k * ballSize + ballSize / 2, 20);
                        }
                        // Each flagged cell is pushed to the screen at once and then cleared from
                        // the board, so it is drawn once only.
                        repaint();
                        serviceRepaints();
                        DiceGame.clearCell(cellIndex);
                    } else {
                        // The low four bits hold the colour, starting at 1, so 3 selects
                        // ballImages[2].
                        int imgIdx = cellValue & 0xf;
                        if (state == -1) {
                            // During the game-over animation (state -1) balls are not drawn. Each
                            // row at or below i gets the foot image, shifted up by k balls, and
                            // the menu music is stopped.
                            if (k >= i) {
                                graphics.drawImage(footImage, -ballSize, -k * ballSize, 20);
                                if (state == -1) {
                                    try {
                                        menuMusic.stop();
                                    } catch (MediaException me) {
                                    }
                                }
                            }
                        } else {
                            // The x offset here (a full ball on square screens, half a ball
                            // otherwise) matches where paint puts the right wall.
                            if (squareScreen) {
                                graphics.drawImage(ballImages[imgIdx - 1], l * ballSize
                                        + offsetX + ballSize, k * ballSize + ballDiameter / 2, 20);
                            } else {
                                graphics.drawImage(ballImages[imgIdx - 1], l * ballSize
                                        + offsetX + (ballSize / 2), k * ballSize + (ballDiameter / 2), 20);
                            }
                            // Any ball in rows 6 to 9 sets danger, which drives the idle bubble in
                            // run.
                            if (k > 5)
                                danger = true;
                        }
                    }
                }
            }
        }

        drawAimer(graphics);
    }

    /**
     * Draws the score in digit sprites and records a new best. A new best updates bestScore and
     * rewrites the record on every paint while the score stays above the old best.
     */
    private void drawScore(Graphics graphics) {
        int score;
        int z, count;
        int x, y;

        score = this.score;
        // Display is capped at five digits, matching the five digit slots.
        if (score > 99999)
            score = 99999;
        if (this.score > bestScore) {
            bestScore = this.score;
            applyStoredState(bestScore, soundOff);
            saveState();
        }
        try {
            char digits[] = Integer.toString(score).toCharArray();
            count = digits.length;
            for (z = 0; z < count; z++) {
                if (squareScreen) {
                    x = (int) (getWidth() * 0.792);
                    y = (int) (getHeight() * 0.717);
                } else {
                    x = (int) (getWidth() * 0.792);
                    y = (int) (getHeight() * 0.717);
                }

                // Digits are right-aligned in five slots: slot = 5 - (count - z). For a score of
                // 340, count is 3, so the digits fill slots 2, 3 and 4.
                graphics.drawImage(numberImages[Character.digit(digits[z], 10)], x + (5 - (count - z))
                        * numberImages[Character.digit(digits[z], 10)].getWidth(),
                        y, 20);
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Game-over banner: two lines of red text over a white rounded box and triangle. The font is
     * the small proportional one.
     */
    private void drawEraBanner(Graphics graphics) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(255, 255, 255);
        int fontMax = font.getHeight();
        // The box is one text width wide and two lines high, from one pixel above the second line.
        // With a 14-pixel font it spans y 27 to 55.
        graphics.fillRoundRect((getWidth()
                - font.stringWidth(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 ")) / 4,
                font.getHeight() * 2 - 1,
                font.stringWidth(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 "),
                font.getHeight() + fontMax, 20, 20);

        graphics.fillTriangle((getWidth()
                - font.stringWidth(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 ")) / 4,
                font.getHeight() * 2 - 1,
                font.stringWidth(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 "),
                font.getHeight() + fontMax,
                font.stringWidth(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 ")
                        + 3 * fontMax, font.getHeight() + 3 * fontMax);

        // Both lines are drawn in red at a quarter of the spare width, one font height apart.
        graphics.setColor(0xff0000);
        graphics.drawString(" \u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 ",
                (getWidth()
                        - font.stringWidth("\u041d\u0410\u0421\u0422\u0423\u041f\u0418\u041b\u0410 \u042d\u0420\u0410 ")) / 4,
                font.getHeight() * 2, 20);
        graphics.drawString(" \u0414\u0418\u041d\u041e\u0417\u0410\u0412\u0420\u041e\u0412... ",
                (getWidth()
                        - font.stringWidth(" \u0414\u0418\u041d\u041e\u0417\u0410\u0412\u0420\u041e\u0412... ")) / 4,
                font.getHeight() * 2 + fontMax, 20);
    }

    /**
     * Draws the current ball near the launcher, the aim arrow with its guide lines, and the next
     * ball. sinTable and cosTable hold thousandths. Each is multiplied by a pixel length before the
     * division by 1000, so little precision is lost; for example, 500 × 40 / 1000 = 20.
     */
    private void drawAimer(Graphics graphics) {
        // next and current are colour numbers starting at 1, hence the -1.
        int i = DiceGame.next - 1;

        // The waiting ball is hidden during a shot (state 2) and the game-over animation. When the
        // speech bubble is taller than the previous one, the ball is raised by the height
        // difference. The threshold is above 1 on square screens and above 2 otherwise.
        if ((state != 2) && (state != -1)) {
            if (squareScreen) {
                if (bubbleType > 1) {
                    graphics.drawImage(ballImages[i], boardImage.getWidth()
                            - ballSize * 5 - ballSize, boardImage.getHeight() - ballSize * 2 - ballSize / 2
                            - (bubbleImages[bubbleType].getHeight() - bubbleImages[bubbleType - 1].getHeight()), 20);
                } else {
                    graphics.drawImage(ballImages[i], boardImage.getWidth()
                            - ballSize * 5 - ballSize, boardImage.getHeight() - ballSize * 2 - ballSize / 2, 20);
                }
            } else {
                if (bubbleType > 2) {
                    graphics.drawImage(ballImages[i], boardImage.getWidth()
                            - ballSize * 5, boardImage.getHeight() - ballSize * 2 - ballSize / 2
                            - (bubbleImages[bubbleType].getHeight() - bubbleImages[bubbleType - 1].getHeight()), 20);
                } else {
                    graphics.drawImage(ballImages[i], boardImage.getWidth()
                            - ballSize * 5, boardImage.getHeight() - ballSize * 2 - ballSize / 2, 20);
                }
            }
        }

        // The recentre request is handled here because drawAimer runs on the loop thread inside
        // drawGrid.
        if (recentreRequested) {
            aimIndex = 21;
            recentreRequested = false;
        }

        int xtgt;
        int ytgt;
        // Arrow tail: 41.5 percent of the width, offset by the sine at aimIndex times a radius of
        // an eighth of the screen height. On a 240-wide screen the base is 99 pixels before the
        // ball-size terms.
        int xarr = (int) (getWidth() * 0.415) + ballDiameter / 2
                + DiceGame.sinTable[aimIndex]
                * ((int) (getHeight() * 0.125))
                / 1000 + -(ballDiameter / 2);

        int yarr = getHeight()
                - ballDiameter + DiceGame.cosTable[aimIndex]
                * ((int) (getHeight() * 0.125)) / 1000
                + -(ballDiameter / 2);

        // Arrow head: it uses the mirrored index 42 - aimIndex and a radius of one ball diameter,
        // with the cosine term negated. At aimIndex 0 it reads entry 42; at 21 both ends use entry
        // 21.
        xtgt = (int) (getWidth() * 0.415) + ballDiameter / 2
                + (DiceGame.sinTable[21 - aimIndex + 21] * ballDiameter
                / 1000 + -(ballDiameter / 2));

        ytgt = getHeight() - ballDiameter
                + DiceGame.cosTable[21 - aimIndex + 21] * (-ballDiameter) / 1000
                + -(ballDiameter / 2);

        graphics.setColor(255, 255, 0);
        graphics.setStrokeStyle(Graphics.SOLID);

        if ((state != 2) && (state != -1)) {
            // Two filled triangles from the tail to the head form the arrow. Their third corners
            // are 0.192 ball diameters to either side; a 26-pixel ball gives 4 pixels.
            graphics.fillTriangle(xarr - ballSize / 2, yarr, xtgt - ballSize / 2, ytgt, xtgt + (int) (ballDiameter * 0.192)
                    - ballSize / 2, ytgt + (int) (ballDiameter * 0.192) - ballSize / 2);
            graphics.fillTriangle(xarr - ballSize / 2, yarr, xtgt - ballSize / 2, ytgt, xtgt - (int) (ballDiameter * 0.192)
                    - ballSize / 2, ytgt - (int) (ballDiameter * 0.192) - ballSize / 2);

            // Two guide lines run from fixed points at 45.8 and 22.9 percent of the width, 77.9
            // percent of the height, toward the arrow head. Each is drawn twice, one pixel apart,
            // to make it two pixels thick.
            graphics.setColor(0x990000);
            graphics.drawLine((int) (getWidth() * 0.458),
                    (int) (getHeight() * 0.779), xtgt - ballSize / 4, ytgt - ballSize / 4);
            graphics.drawLine((int) (getWidth() * 0.458) + 1,
                    (int) (getHeight() * 0.779) + 1, xtgt - ballSize / 4, ytgt - ballSize / 4);
            graphics.drawLine((int) (getWidth() * 0.229),
                    (int) (getHeight() * 0.779), xtgt - ballSize, ytgt - ballSize / 2);
            graphics.drawLine((int) (getWidth() * 0.229) + 1,
                    (int) (getHeight() * 0.779) + 1, xtgt - ballSize
                    + 1, ytgt - ballSize / 2 + 1);
        } else {
            // During a shot the guide lines are drawn straight between the two fixed points
            // instead.
            if (state != -1) {
                graphics.setColor(0x990000);
                graphics.drawLine((int) (getWidth() * 0.229),
                        (int) (getHeight() * 0.779),
                        (int) (getWidth() * 0.458),
                        (int) (getHeight() * 0.779));
                graphics.drawLine((int) (getWidth() * 0.229) + 1,
                        (int) (getHeight() * 0.779) + 1,
                        (int) (getWidth() * 0.458) + 1,
                        (int) (getHeight() * 0.779) + 1);
            }
        }

        // While aiming, the next ball sits at the arrow tip. During a shot it follows posX and
        // posY.
        if (running && (state < 3)) {
            int j = DiceGame.current - 1;
            if (state == 2) {
                if (squareScreen) {
                    graphics.drawImage(ballImages[j], DiceGame.posX - ballSize / 2
                            + ballSize, DiceGame.posY - ballSize / 2, 20);
                } else {
                    graphics.drawImage(ballImages[j], DiceGame.posX - ballSize / 2
                            + ballSize / 2, DiceGame.posY - ballSize / 2, 20);
                }
            } else {
                graphics.drawImage(ballImages[j], xtgt - ballSize,
                        ytgt - ballSize, 20);
            }
        } else if (state == 0) {
            int y = DiceGame.current - 1;
            graphics.drawImage(ballImages[y], DiceGame.posX
                    - ballSize / 2, DiceGame.posY + 46
                    - ballSize / 2, 20);
        }
    }

    /**
     * Paints the view chosen by screen. On the title screen it stops the menu music and starts the
     * title music on every call; MMAPI ignores start on a player that is already started. Anchor
     * 20 is TOP|LEFT, 33 is HCENTER|BOTTOM and 36 is BOTTOM|LEFT.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        // Splash: blue fill, the centred logo, and a loading string whose length alternates with
        // each paint.
        if (screen == -1) {
            Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font1);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(0, 0, getWidth(),
                    getHeight());
            graphics.drawImage(splashImage, (getWidth() -
                    splashImage.getWidth()) / 2,
                    (getHeight() - splashImage
                            .getHeight()) / 2, 20);

            graphics.setColor(0xffffff);
            if (loadingBlink) {
                graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A"
                                + "\u0430........", getWidth() / 2,
                        graphics.getClipHeight() - font1.getHeight(), 33);
                loadingBlink = false;
            } else {
                graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A"
                                + "\u0430...", getWidth() / 2,
                        graphics.getClipHeight() - font1.getHeight(), 33);
                loadingBlink = true;
            }
        } else if (screen == 0) {
            Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font1);
            // The two prompt lines straddle the middle of the screen: the first is anchored by its
            // bottom 2 pixels above it, the second by its top 2 pixels below it.
            int i = 0;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(titleImage, 0, 0, 20);
            graphics.drawImage(exitImage, getWidth() -
                    exitImage.getWidth(), getHeight() -
                    exitImage.getHeight(), 20);
            graphics.drawImage(optionImage, 0, getHeight()
                    - optionImage.getHeight(), 20);
            i = getHeight() / 2;
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u041D\u0410\u0416\u041C\u0418\u0422\u0415"
                            + " \u0414\u0416\u041E\u0419\u0421\u0422\u0418"
                            + "\u041A", (getWidth() - font1.stringWidth(
                            "\u041D\u0410"
                                    + "\u0416\u041C\u0418\u0422\u0415 "
                                    + "\u0414\u0416\u041E"
                                    + "\u0419\u0421\u0422"
                                    + "\u0418\u041A"))
                            / 2, i - 2, 36);

            graphics.drawString("\u0414\u041B\u042F \u041D\u0410\u0427"
                            + "\u0410\u041B\u0410 \u0418\u0413\u0420"
                            + "\u042B", (getWidth()
                            - font1.stringWidth("\u0414\u041B\u042F \u041D"
                            + "\u0410\u0427\u0410\u041B\u0410 "
                            + "\u0418\u0413\u0420\u042B"))
                            / 2, i + 2, 20);

            // Stops the menu music and starts the title music on each title paint. Errors are
            // ignored.
            try {
                menuMusic.stop();
                titleMusic.prefetch();
                titleMusic.start();
            } catch (MediaException me) {
            }
        } else if (screen == 2) {
            graphics.setColor(0, 0, 255);
            graphics.fillRect(0, 0, getWidth(),
                    getHeight());
            graphics.drawImage(backImage, getWidth()
                            - backImage.getWidth(),
                    getHeight() - backImage.getHeight(), 20);
            // While the help form is showing (menuIndex 2) only the blue fill and the back image
            // are drawn.
            if (menuIndex < 2) {
                graphics.setColor(0xff0000);
                if (menuIndex == 0) {
                    // A red bar behind the selected row: the sound row at four font heights, the
                    // help row at six.
                    graphics.fillRect((getWidth() - font
                                    .stringWidth("\u041C\u0443\u0437\u044B\u043A"
                                            + "\u0430 - \u041D\u0415\u0422"
                                            + " / \u0417\u0432\u0443\u043A"
                                            + " - \u041D\u0415\u0422")) / 2,
                            font.getHeight() * 4 - 1, font
                                    .stringWidth("\u041C\u0443\u0437\u044B\u043A"
                                            + "\u0430 - \u041D\u0415\u0422 "
                                            + "/ \u0417\u0432\u0443\u043A"
                                            + " - \u041D\u0415\u0422"), font
                                    .getHeight());
                } else if (menuIndex == 1) {
                    graphics.fillRect((getWidth()
                                    - font.stringWidth("\u041F\u043E"
                                    + "\u043A\u0430\u0437\u0430\u0442\u044C "
                                    + "\u0441\u043F\u0440"
                                    + "\u0430\u0432\u043A"
                                    + "\u0443")) / 2,
                            font.getHeight() * 6 - 1, font.stringWidth(" \u041F"
                                    + "\u043E\u043A\u0430\u0437\u0430\u0442\u044C "
                                    + "\u0441\u043F\u0440\u0430\u0432\u043A\u0443"), font.getHeight());
                }
                graphics.setColor(0xffffff);

                graphics.drawString(" \u041E\u041F\u0426"
                                + "\u0418\u0418 ", (getWidth()
                                - font.stringWidth(" \u041E\u041F\u0426"
                                + "\u0418\u0418 ")) / 2,
                        font.getHeight() * 2, 20);
                // The sound row's text depends on soundOff.
                if (!soundOff) {
                    graphics.drawString("\u041C\u0443\u0437\u044B"
                                    + "\u043A\u0430 - \u0414\u0410 "
                                    + "/ \u0417\u0432\u0443\u043A"
                                    + " - \u041D\u0415\u0422",
                            (getWidth() - font.stringWidth("\u041C"
                                    + "\u0443\u0437\u044B\u043A\u0430 "
                                    + "- \u0414\u0410 / \u0417\u0432\u0443\u043A"
                                    + " - \u041D\u0415\u0422")) / 2,
                            font.getHeight() * 4, 20);
                } else {
                    graphics.drawString("\u041C\u0443\u0437\u044B"
                                    + "\u043A\u0430 - \u041D\u0415\u0422 / "
                                    + "\u0417\u0432\u0443\u043A - \u0414\u0410",
                            (getWidth()
                                    - font.stringWidth("\u041C\u0443\u0437\u044B"
                                    + "\u043A\u0430 - \u041D\u0415\u0422"
                                    + " / \u0417\u0432\u0443\u043A - "
                                    + "\u0414\u0410")) / 2,
                            font.getHeight() * 4, 20);
                }

                graphics.drawString("\u041F\u043E\u043A\u0430\u0437\u0430\u0442"
                                + "\u044C \u0441\u043F\u0440\u0430\u0432"
                                + "\u043A\u0443", (getWidth()
                                - font.stringWidth("\u041F\u043E\u043A\u0430"
                                + "\u0437\u0430\u0442\u044C "
                                + "\u0441\u043F\u0440"
                                + "\u0430\u0432\u043A"
                                + "\u0443")) / 2,
                        font.getHeight() * 6, 20);

                // Leaving the title stops its music. The menu music then follows soundOff, as on
                // the title and play screens.
                try {
                    titleMusic.stop();
                } catch (MediaException me) {
                }
                if (!soundOff) {
                    try {
                        menuMusic.start();
                        return;
                    } catch (MediaException me) {
                    }
                } else {
                    try {
                        menuMusic.stop();
                    } catch (MediaException me) {
                    }
                }
            }
        } else {
            // The first play paint after startGame moves state 0 to 1. Fire needs state 1, so no
            // shot can start before the board has been shown once.
            if (state == 0 || needsRedraw) {
                try {
                    titleMusic.stop();
                } catch (MediaException me) {
                }
                if (state == 0)
                    state = 1;
                needsRedraw = false;
            }
            // Layers go bottom to top: the title text and option or retry sprite, the board
            // buffer, the right wall, the arrows, the speech bubble, the dialog, the egg pile, the
            // score, and last the background over everything.
            graphics.drawImage(titleTextImage, getWidth()
                    - titleTextImage.getWidth(), getHeight()
                    - titleTextImage.getHeight(), 20);
            if (state < 0)
                graphics.drawImage(retryImage, 0, getHeight()
                        - retryImage.getHeight(), 20);
            else
                graphics.drawImage(optionImage, 0, getHeight() - optionImage.getHeight(), 20);
            graphics.drawImage(boardImage, 0, 0, 20);
            if (squareScreen)
                graphics.drawImage(rightWallImage, ballSize + ballSize
                        * 6, 0, 20);
            else
                graphics.drawImage(rightWallImage, ballSize / 2 + ballSize
                        * 6, 0, 20);

            // In state 5 the second arrow replaces the first. States 3 and 4 draw the fourth and
            // fifth arrows over the first.
            if (state >= 0) {
                if (state == 5)
                    graphics.drawImage(arrowImages[1], (int) (getWidth() * 0.7F), boardImage.getHeight()
                                    - (int) (arrowImages[0].getHeight() * 2.3),
                            20);
                else
                    graphics.drawImage(arrowImages[0], (int) (getWidth() * 0.7F), boardImage.getHeight()
                                    - (int) (arrowImages[0].getHeight() * 2.3),
                            20);
                if (state == 3)
                    graphics.drawImage(arrowImages[3], (int) (getWidth() * 0.7F), boardImage.getHeight()
                                    - (int) (arrowImages[0].getHeight() * 2.3),
                            20);
                if (state == 4)
                    graphics.drawImage(arrowImages[4], (int) (getWidth() * 0.7F), boardImage.getHeight()
                                    - (int) (arrowImages[0].getHeight() * 2.3),
                            20);
            }
            if (state >= 0 && state != 2) {
                graphics.drawImage(bubbleImages[bubbleType], (int) (getWidth() * 0.5F), boardImage
                        .getHeight()
                        - bubbleImages[bubbleType].getHeight(), 20);
                // Resetting after the draw means a raised bubble shows until this paint, and run
                // must set it again for it to stay.
                if (bubbleType > 0)
                    bubbleType = 0;
            }
            // During a shot the fifth bubble is shown in place of the idle one.
            if (state == 2)
                graphics.drawImage(bubbleImages[4], (int) (getWidth() * 0.5F), boardImage
                        .getHeight()
                        - bubbleImages[4].getHeight(), 20);
            if (squareScreen)
                graphics.drawImage(dialogImage, ballSize * 2 + ballSize
                        * 6, getHeight()
                        - dialogImage.getHeight() - ballSize * 2, 20);
            else
                graphics.drawImage(dialogImage, ballSize / 2 + ballSize
                        * 6, getHeight()
                        - dialogImage.getHeight() - ballSize * 2, 20);

            graphics.drawImage(eggPileImage, ballSize * 2,
                    boardImage.getHeight() - eggPileImage.getHeight() + ballSize / 2, 20);

            // drawScore can write the record store as a side effect.
            drawScore(graphics);
            graphics.drawImage(backgroundImage, 0, 0, 20);

        }
    }

    /**
     * Game loop. The first thread (screen -1) waits 3 s on the splash, loads, shows the title and
     * ends, because running is still false. Threads started by startGame advance the state machine
     * once per tick, while they are loopThread. A tick sleeps 10 ms, or 200 ms in states 4 and 5.
     * Once the loop stops, these threads play the game-over animation.
     */
    public final void run() {
        int i = 0;

        // Only the loader thread starts with screen -1. It sleeps 3 s on the splash, loads
        // everything and switches to the title.
        if (screen == -1) {
            try {
                Thread.sleep(3000L);
            } catch (Exception exception) {
            }
            loadResources();
            loadTitleImages();
            repaint();
        }
        // An older thread that wakes after a newer startGame fails the identity test here and
        // leaves.
        while (running && loopThread == Thread.currentThread()) {
            // Options and a hidden canvas hold the loop here with state untouched.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
            }
            // States 4 and 5 tick at 200 ms, so the flashes and bookkeeping stay on screen; other
            // states tick every 10 ms.
            try {
                if (state == 4) {
                    Thread.sleep(200L);
                } else if (state == 5)
                    Thread.sleep(200L);
                else
                    Thread.sleep(10L);
            } catch (Exception exception) {
            }
            // Up to 8 movePiece steps per tick. A result below 2 ends this tick's stepping: 0 moves
            // on to state 3, while 1 stays in state 2.
            if (state == 2) {
                int j = 0;
                do {
                    if (j >= 8)
                        break;
                    int k = DiceGame.movePiece();
                    if (k < 2) {
                        if (k == 0)
                            state = 3;
                        break;
                    }
                    j++;
                } while (true);
            } else if (state == 3) {
                // Each removed ball is worth 10: removing 4 adds 40 and moves to state 4. Nothing
                // removed goes straight to state 5.
                int l = DiceGame.removeGroup();
                if (l <= 0 && soundOff)
                    try {
                        rubberShotSound.stop();
                        eggLandsSound.start();
                    } catch (MediaException me) {
                    }
                if (l > 0) {
                    totalCleared += l;
                    progress += l;
                    score += l * 10;
                    state = 4;
                    if (soundOff)
                        try {
                            rubberShotSound.stop();
                            breakEggSound.start();
                        } catch (MediaException me) {
                        }
                } else {
                    state = 5;
                }
            } else if (state == 4) {
                // Chain bonus is 10 << n with n capped at 12: 3 balls give 80, and 15 give 10 <<
                // 12 = 40960. State 5 follows either way.
                int i1 = DiceGame.clearFlagged();
                if (i1 > 0) {
                    totalChain += i1;
                    progress += i1;
                    if (i1 > 12)
                        i1 = 12;
                    score += 10 << i1;
                    if (soundOff)
                        try {
                            mamaSound.start();
                        } catch (MediaException me) {
                        }
                }
                state = 5;
            } else if (state == 5) {
                // Same two-bit field as in drawGrid. After f + 3 shots the counter resets and
                // reshuffle(levelIndex) runs.
                if (frameCounter >= 3 + (levelPattern >> (levelIndex * 2) & 3)) {
                    frameCounter = 0;
                    DiceGame.reshuffle(levelIndex);
                }
                // A freeCells of 0 adds 5000 × (level + 1); for example, 10000 when level is 1.
                if (DiceGame.freeCells == 0)
                    score += 5000 * (level + 1);
                // A level is gained only on a tick where frameCounter is 0. progress keeps its
                // excess; for example, 50 leaves 3.
                if (progress >= 47 && frameCounter == 0) {
                    level++;
                    levelIndex++;
                    // Past 9 the index wraps to level modulo 10; level 10 gives 0.
                    if (levelIndex > 9)
                        levelIndex = level - (level / 10) * 10;
                    progress -= 47;
                }
                state = 6;
            } else if (state == 6) {
                // Cells 54 to 59 are row 9, the bottom row. A ball in any of them ends the loop
                // after this tick, though the next turn is still prepared.
                for (int i1 = 59; i1 >= 54; i1--) {
                    if (DiceGame.board[i1] > 0)
                        running = false;
                }

                DiceGame.prepareTurn();
                state = 1;
            }
            // With a key held, aim moves one step per tick, so going from 21 to 0 takes 21 ticks.
            if (aimKeyHeld) {
                if (lastKey == KEY_NUM4 && aimIndex > 0)
                    aimIndex--;
                else if (lastKey == KEY_NUM6 && aimIndex < 42)
                    aimIndex++;
            }
            // scrollStep goes back to 1 before each redraw so the bomb offsets start fresh each
            // frame.
            if (state > 0) {
                scrollStep = 1;
                drawGrid(boardGraphics, 0);
                repaint();
                serviceRepaints();
            }
            // Idle cycle for the speech bubble. The local i goes 0 to 1 to 2 to 0: after 10 ticks
            // type 1 shows, after 10 more type 2 shows until idleTicks reaches 30, then it starts
            // again. When danger is set it shows type 3 instead, without moving i.
            if (idleTicks >= 10) {
                // Each pass through here sets needsRedraw, so the next play paint stops the title
                // music again.
                needsRedraw = true;
                if (danger) {
                    bubbleType = 3;
                    if (idleTicks >= 30) {
                        idleTicks = 0;
                    } else {
                        idleTicks++;
                    }
                } else if (i == 1) {
                    i = 2;
                    bubbleType = 2;
                    idleTicks = 0;
                } else if (i == 2) {
                    if (idleTicks >= 30) {
                        i = 0;
                        idleTicks = 0;
                    } else {
                        bubbleType = 2;
                        idleTicks++;
                    }
                } else {
                    i = 1;
                    bubbleType = 1;
                    idleTicks = 0;
                }
            } else {
                idleTicks++;
                if (i == 2) {
                    bubbleType = 2;
                }
            }
        }
        // The game-over animation only runs on the play screen, for the newest loop. A quit
        // (quitRequested) skips straight to -2.
        if (screen == 1 && loopThread == Thread.currentThread()) {
            state = -1;
            if (!quitRequested) {
                // Nine frames, with j1 from 8 down to 0. Each covers more rows with the foot
                // image, and the last adds the banner.
                for (int j1 = 8; j1 >= 0; j1--) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception exception1) {
                    }
                    drawGrid(boardGraphics, j1);
                    if (j1 == 0)
                        drawEraBanner(boardGraphics);
                    repaint();
                    serviceRepaints();
                }
            }
            // State -2 is what keyPressed checks before it allows a restart.
            state = -2;
        }
    }

    /**
     * i is the key code and j the game action. Negative codes are device-specific keys.
     */
    public final void keyPressed(int i) {
        int j = 0;
        try {
            // getGameAction can throw IllegalArgumentException for a code with no key, so j stays
            // 0 then.
            j = getGameAction(i);
        } catch (Exception exception) {}
        if (screen == 0) {
            // On the title, -6 opens options, remembering the title as the screen to return to,
            // and -7 asks the MIDlet to exit.
            if (i == -6) {
                previousScreen = 0;
                screen = 2;
                menuIndex = 0;
                repaint();

                return;
            }
            if (i == -7) {
                midlet.exitApp();
                return;
            }
            if (i == KEY_NUM1 || j == FIRE) {
                // startGame must run before screen becomes 1, so paint finds ballSize and the
                // board ready.
                startGame(bestScore, soundOff);
                screen = 1;
                repaint();

                if (!soundOff) {
                    try {
                        menuMusic.start();
                    } catch (MediaException me) {
                    }
                } else {
                    try {
                        menuMusic.stop();
                    } catch (MediaException me) {
                    }
                }

            }
        } else if (screen == 2) {
            // From options, -7 resets menuIndex to 0 if it is 2 and otherwise returns to
            // previousScreen. Going back to play unpauses the loop and asks paint to stop the
            // title music.
            if (i == -7) {
                if (menuIndex == 2) {
                    menuIndex = 0;
                } else {
                    screen = previousScreen;
                }
                if (screen == 1) {
                    paused = false;
                    needsRedraw = true;
                }
                repaint();
                serviceRepaints();
                return;
            }
            // -2 moves the selection down from the sound row and -1 moves it up; there are only
            // rows 0 and 1.
            if (i == -2) {
                if (menuIndex == 0)
                    menuIndex = 1;
                repaint();
            } else if (i == -1) {
                if (menuIndex == 1)
                    menuIndex = 0;
                repaint();
            } else {
                if (j == FIRE) {
                    if (menuIndex == 0) {
                        // Toggling the flag saves it at once with the current best score.
                        soundOff = !soundOff;
                        applyStoredState(bestScore, soundOff);
                        saveState();
                        repaint();
                    } else if (menuIndex == 1) {
                        // menuIndex 2 marks the help form as showing until its back command or -7
                        // resets it.
                        menuIndex = 2;
                        Display.getDisplay(midlet).setCurrent(helpForm);
                    }
                }
            }
        } else if (screen == 1) {
            // After game over, -6 restarts with the same best score and sound flag. The menu music
            // follows soundOff.
            if (state == -2) {
                if (i == -6) {

                    if (!soundOff) {
                        try {
                            menuMusic.start();
                        } catch (MediaException me) {
                        }
                    } else {
                        try {
                            menuMusic.stop();
                        } catch (MediaException me) {
                        }
                    }
                    restartGame();
                }
            } else if (i == -6) {
                previousScreen = 1;
                screen = 2;
                paused = true;
                menuIndex = 0;
                repaint();
            }

            // '2' or -1 recentres the aim through recentreRequested, which is set under the canvas
            // lock.
            if (i == KEY_NUM2 || i == -1) {
                if (running) {
                    synchronized (this) {
                        recentreRequested = true;
                    }
                }
                return;
            } else if (i == -3 || i == -4) {
                if (running) {
                    if (i == -3 && aimIndex > 0)
                        aimIndex--;
                    else if (i == -4 && aimIndex < 42)
                        aimIndex++;
                }
            } else if (i == KEY_NUM4 || i == KEY_NUM6) {
                // 4 and 6 start continuous aiming; the loop does the stepping and keyReleased
                // stops it.
                if (running && !aimKeyHeld) {
                    lastKey = i;
                    aimKeyHeld = true;
                }
                return;
            } else if (i == KEY_NUM5 || j == FIRE) {
                // A shot is accepted only in state 1. The shot sound restarts from the other
                // effects only when soundOff is true.
                if (running && state == 1) {
                    System.gc();
                    aimKeyHeld = false;
                    if (soundOff) {
                        try {
                            rubberShotSound.stop();
                            breakEggSound.stop();
                            eggLandsSound.stop();
                            mamaSound.stop();
                            rubberShotSound.start();
                        } catch (MediaException me) {
                        }
                    }
                    // State 2 is set under the canvas lock, matching the lock used for the
                    // recentre request.
                    synchronized (this) {
                        state = 2;
                    }
                    // DiceGame takes the aim for this shot from here.
                    DiceGame.phase = aimIndex;
                    // Counts the shot toward the level's reshuffle threshold in state 5.
                    frameCounter++;
                    return;
                }
            } else if (i == -7) {
                // Quitting from play saves the best score and sound flag first.
                applyStoredState(bestScore, soundOff);
                saveState();
                if (state == -2) {
                    loadTitleImages();
                    screen = 0;
                    repaint();

                } else {
                    // quitRequested makes the ending loop skip its game-over animation. The 10 ms
                    // sleep gives that loop a tick to see running turn false before the title
                    // loads.
                    quitRequested = true;
                    running = false;
                    try {
                        Thread.sleep(10L);
                    } catch (Exception exception1) {
                    }

                    try {
                        menuMusic.stop();
                    } catch (MediaException me) {
                    }

                    loadTitleImages();
                    screen = 0;
                    repaint();
                }

            }
        }
    }

    /**
     * Releasing either aim key stops stepping, whichever of the two was pressed.
     */
    public final void keyReleased(int i) {
        if (i == KEY_NUM4 || i == KEY_NUM6)
            aimKeyHeld = false;
    }

    /**
     * Keeps the best score and sound flag across the restart.
     */
    private void restartGame() {
        startGame(bestScore, soundOff);
        repaint();
    }

    /**
     * Restores the view after the canvas is shown again. After game over the buffer is redrawn
     * with the banner, so the losing board stays visible.
     */
    public final void resumeDisplay() {
        if (screen == 1) {
            needsRedraw = true;
            if (state < 0) {
                drawGrid(boardGraphics, 0);
                drawEraBanner(boardGraphics);
            }
            repaint();
            serviceRepaints();
        } else {
            repaint();
        }
    }

    /**
     * Sets both saved fields; callers follow it with saveState.
     */
    private void applyStoredState(int i, boolean flag) {
        bestScore = i;
        soundOff = flag;
    }

    /**
     * Overwrites record 1 with a 5-byte body: an int for the best score, then a boolean for the
     * sound flag. loadState must have created record 1 first. Write errors are ignored.
     */
    private void saveState() {
        if (recordStore == null)
            return;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeInt(bestScore);
            dataOut.writeBoolean(soundOff);
        } catch (IOException e) {
        }
        byte data[] = byteOut.toByteArray();
        try {
            recordStore.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A new store gets one record holding 0 and false, the first record in a new store taking ID
     * 1, and the fields keep their defaults. Otherwise record 1 is read back in the same
     * int-then-boolean order saveState writes. Any error leaves the fields as they were.
     */
    private void loadState() {
        if (recordStore == null)
            return;
        try {
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                try {
                    dataOut.writeInt(0);
                    dataOut.writeBoolean(false);
                } catch (IOException e) {
                }
                byte data[] = byteOut.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                return;
            }
            byte record[] = recordStore.getRecord(1);
            if (record != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                bestScore = dataIn.readInt();
                soundOff = dataIn.readBoolean();
            }
            else {
                bestScore = 0;
                soundOff = false;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Back from help returns the display to this canvas with the options selection reset to the
     * sound row.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand && displayable == helpForm) {
            menuIndex = 0;
            needsRedraw = true;
            Display.getDisplay(midlet).setCurrent(this);
            repaint();
        }
    }

    /**
     * Hiding the canvas (for example, when the help form replaces it) holds the game loop.
     */
    public final void hideNotify() {
        paused = true;
    }

    /**
     * Showing the canvas again lets the loop continue and redraws the current screen.
     */
    public final void showNotify() {
        paused = false;
        resumeDisplay();
    }

    /**
     * DiceGame uses one ball diameter per cell and half a diameter as its offset. The width and
     * height arguments are not read.
     */
    private void setGridOffsets(int width, int height) {
        DiceGame.cellSize = ballDiameter;
        DiceGame.boardOffset = ballDiameter / 2;
    }
}
