/*
 * Runs the JokoSoko MIDlet headless in MicroEmulator before every test, then drives it the way a
 * player would and checks the results by reading the game's own fields. startGame launches the
 * emulator with the Phone device, takes the running MIDlet from the bridge and waits past the
 * splash screen until the main list shows. The helpers pick, newGame and play reach a level by
 * selecting list entries and by sending key codes to the canvas. Reflection reads private state:
 * the board's tile matrix, sound clips and player position, and the command vector of a
 * Displayable. With "--rms memory", the record store named highScores is held in memory rather
 * than on disk.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.*;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Starts JokoSoko in MicroEmulator, headless, for every test, and drives its screens and keys as
 * a player does.
 */
public class JokoSokoTest {

    /**
     * Each string is a move sequence for play, one letter per key. LEVEL_1 has 44 letters, which
     * is the move count the result form reports after it is played.
     */
    static final String LEVEL_1 = "RURRDDRRDRRULLLULULLDDDRRUURULLRDDDLLLUUUURD";
    static final String LEVEL_6 = "DDRDRDLLUUDDLLUUUDDLLURDRUDDRRRUUUULLLLRRRRDDLDDLLUUUDDDRRRUUUULLULLDRRRRR";
    static final String LEVEL_10 = "LULLDLDLDRDRRULLUURRURRDDDLLRRUUULLDRLLLDDDRRULRRRUURULLDLLLDLLDDRULURLURRRRRURDLLLURR";

    /**
     * Both fields are set again by each startGame. board is the game's jokoSokoCanvas, read once
     * the main list has shown.
     */
    JokoSoko game;
    JokoSokoCanvas board;

    @Before
    public void startGame() throws Exception {
        // The jad path is relative to the working directory, so the tests must run from the
        // project root. Loading with the system class loader makes JokoSoko the same class the
        // test compiles against, so the cast on the next line can hold.
        org.microemu.app.Headless.main(new String[] {"--device", Phone.class.getName(), "--rms", "memory", "--appclassloader", "system",
                "JokoSoko", "--propertiesjad", "src/main/jad/JokoSoko.jad"});
        // The MIDlet may still be loading when main returns, and dismissSplash waits for that.
        game = (JokoSoko) org.microemu.MIDletBridge.getCurrentMIDlet();
        dismissSplash();
    }

    /**
     * MicroEmulator's default phone, except that its event queue takes a paint request under the
     * lock that its event thread holds while it hands the previous one on. Without that lock, a
     * request from another thread, such as a gauge step on the game's loading thread, now and then
     * finds the previous one half taken and throws a NullPointerException, and the game stays on
     * its loading form.
     */
    public static class Phone extends J2SEDevice {
        public UIFactory getUIFactory() {
            UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher queue = new EventDispatcher() {
                        // This initializer runs after the EventDispatcher constructor, so it picks
                        // up the queue's own lock object, the same one its event thread uses.
                        final Object lock = serviceRepaintsLock(this);

                        public void put(Event event) {
                            synchronized (lock) {
                                super.put(event);
                            }
                        }
                    };
                    // The factory returns the queue already running. It must start the Runnable
                    // itself, and it makes the thread a daemon so that it does not keep the JVM
                    // alive once the tests end.
                    Thread thread = new Thread(queue, EventDispatcher.EVENT_DISPATCHER_NAME);
                    thread.setDaemon(true);
                    thread.start();
                    return queue;
                }
                // Every screen type other than the event queue is built by the default factory,
                // unchanged.
                public AlertUI createAlertUI(Alert alert) { return ui.createAlertUI(alert); }
                public CanvasUI createCanvasUI(Canvas canvas) { return ui.createCanvasUI(canvas); }
                public CommandUI createCommandUI(Command command) { return ui.createCommandUI(command); }
                public FormUI createFormUI(Form form) { return ui.createFormUI(form); }
                public ListUI createListUI(List list) { return ui.createListUI(list); }
                public TextBoxUI createTextBoxUI(TextBox box) { return ui.createTextBoxUI(box); }
            };
        }

        /**
         * Reads the private field by name. If the library has no such field, the
         * IllegalStateException makes startGame fail.
         */
        static Object serviceRepaintsLock(EventDispatcher queue) {
            try {
                Field lock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
                lock.setAccessible(true);
                return lock.get(queue);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s, for the loading thread to create the splash
     * canvas. The shows call then fails the test if the canvas never appears. Key 5 on the splash
     * leads to the main list.
     */
    void dismissSplash() throws Exception {
        for (int i = 0; i < 500 && game.splashCanvas == null; i++)
            Thread.sleep(20);
        shows(game.splashCanvas);
        game.splashCanvas.keyPressed(Canvas.KEY_NUM5);
        shows(game.mainList);
        board = game.jokoSokoCanvas;
    }

    /**
     * Gives an asynchronous screen change up to 100 × 20 ms, that is 2 s, to take effect. It then
     * asserts identity, so an equal but different screen does not pass.
     */
    void shows(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100 && game.display.getCurrent() != screen; i++)
            Thread.sleep(20);
        assertSame(screen, game.display.getCurrent());
    }

    /**
     * Every entry with a matching label gets selected. The assertion catches a missing entry
     * before the select command is sent straight to commandAction, as an implicit list selection
     * would be.
     */
    void pick(String entry) {
        for (int i = 0; i < game.mainList.size(); i++)
            if (game.mainList.getString(i).equals(entry))
                game.mainList.setSelectedIndex(i, true);
        assertEquals(entry, game.mainList.getString(game.mainList.getSelectedIndex()));
        game.commandAction(List.SELECT_COMMAND, game.mainList);
    }

    /**
     * Levels are counted from 1 and the level list from 0, so level 4 is index 3.
     */
    void newGame(int level) {
        pick("Level");
        game.levelList.setSelectedIndex(level - 1, true);
        game.commandAction(List.SELECT_COMMAND, game.levelList);
        pick("New Game");
    }

    /**
     * Each letter's place in "RLUD" picks a game action, e.g. 'U' is index 2, which is Canvas.UP.
     * The board supplies the key code for that action, so keyPressed gets what a real key would
     * send. Any other letter gives index -1 and throws ArrayIndexOutOfBoundsException.
     */
    void play(String moves) {
        for (int i = 0; i < moves.length(); i++)
            board.keyPressed(board.getKeyCode(new int[] {Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.DOWN}
                    ["RLUD".indexOf(moves.charAt(i))]));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field that a superclass
     * declares is not found.
     */
    Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The matrix is indexed [col][row]. The border test shows 10 columns and 8 rows.
     */
    int shape(int col, int row) throws Exception {
        return ((JokoSokoTile[][]) field(board, "matrix"))[col][row].shape;
    }

    /**
     * getCommands is not public, so it is looked up on Displayable and invoked on any subclass.
     */
    Vector commands(Displayable screen) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(screen);
    }

    /**
     * Assumes that the form's first item is a StringItem holding all of its text.
     */
    String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    /**
     * Follows two private fields, the board's sounds object and then the named clip in it, and
     * returns that clip's state.
     */
    int clip(String name) throws Exception {
        return ((Sound) field(field(board, "sounds"), name)).getState();
    }

    /** startGame has shown the splash and dismissed it with a key. */
    @Test
    public void startShowsTheLoadingGaugeThenTheSplashThenTheMainList() {
        // The loading form's first item is the gauge, left at value 5 once loading is done.
        assertSame(game.gauge, game.loadingForm.get(0));
        assertEquals(5, game.gauge.getValue());
        assertEquals("JokoSoko", game.mainList.getTitle());
        String[] entries = new String[game.mainList.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = game.mainList.getString(i);
        assertArrayEquals(new String[] {"New Game", "Level", "High Scores", "Sound on", "Help", "About"}, entries);
    }

    @Test
    public void newGameStartsTheLevelAfreshAndAddsContinueOnce() throws Exception {
        pick("New Game");
        shows(board);
        assertEquals(1, board.level);
        play("D");
        // Key code -6 on the board returns to the main list, as the next shows call checks.
        board.keyPressed(-6);
        shows(game.mainList);
        pick("New Game");
        assertEquals(0, board.score);
        // "D" had moved the player to (1,4), as the Continue test shows. Finding shape 1 back at
        // (1,3) means the level was rebuilt.
        assertEquals(1, shape(1, 3));
        assertEquals("Continue", game.mainList.getString(0));
        assertEquals(7, game.mainList.size());
    }

    @Test
    public void keysMoveThePlayerAndPushBlocksOntoFreeFloorOnly() throws Exception {
        // Level 4 trace: U and the second R leave the player in place, with shapes 3 and 5 unmoved
        // ahead of it. DD moves from (3,3) to (3,5) and pushes a 5 to (3,6). UL reaches (2,4) and
        // pushes a 3 to (1,4).
        newGame(4);
        play("U");
        assertEquals(1, shape(2, 3));
        assertEquals(3, shape(2, 2));
        play("R");
        assertEquals(1, shape(3, 3));
        assertEquals(0, shape(2, 3));
        play("R");
        assertEquals(1, shape(3, 3));
        assertEquals(5, shape(4, 3));
        play("DD");
        assertEquals(1, shape(3, 5));
        assertEquals(5, shape(3, 6));
        play("UL");
        assertEquals(1, shape(2, 4));
        assertEquals(3, shape(1, 4));
        // Seven keys give a score of 7, even though two of them moved nothing, so the score counts
        // each direction key.
        assertEquals(7, board.score);
    }

    @Test
    public void softKeysShowTheMainListAndContinueResumes() throws Exception {
        pick("New Game");
        play("D");
        board.keyPressed(-6);
        shows(game.mainList);
        pick("Continue");
        shows(board);
        // Key code -7 also leaves the board for the main list, and Continue resumes with the same
        // score and position.
        board.keyPressed(-7);
        shows(game.mainList);
        pick("Continue");
        shows(board);
        assertEquals(1, board.score);
        assertEquals(1, shape(1, 4));
    }

    @Test
    public void levelListPreselectsTheLevelAndSetsTheNextNewGame() throws Exception {
        pick("Level");
        shows(game.levelList);
        // At first, level 1 (index 0) is preselected. After index 2 is chosen, New Game starts
        // level 3, and the list reopens on index 2.
        assertEquals(0, game.levelList.getSelectedIndex());
        game.levelList.setSelectedIndex(2, true);
        game.commandAction(List.SELECT_COMMAND, game.levelList);
        shows(game.mainList);
        pick("New Game");
        assertEquals(3, board.level);
        board.keyPressed(-6);
        pick("Level");
        assertEquals(2, game.levelList.getSelectedIndex());
    }

    @Test
    public void winningShowsTheResultSavesTheBestAndOffersNextUntilTheLastLevel() throws Exception {
        newGame(1);
        play(LEVEL_1);
        shows(game.resultForm);
        assertEquals("Level 1 results", game.resultForm.getTitle());
        assertTrue(text(game.resultForm).endsWith("You did it in 44 moves!"));
        RecordStore store = RecordStore.openRecordStore("highScores", false);
        // Record 1 holds level 1's best result, packed by calcScore.
        assertArrayEquals(JokoSoko.calcScore(44), store.getRecord(1));
        store.closeRecordStore();
        assertTrue(commands(game.resultForm).contains(game.nextCommand));
        game.commandAction(game.nextCommand, game.resultForm);
        shows(board);
        assertEquals(2, board.level);
        assertEquals(0, board.score);

        board.keyPressed(-6);
        newGame(10);
        play(LEVEL_10);
        shows(game.resultForm);
        assertTrue(text(game.resultForm).endsWith("GAME OVER!"));
        // The last level offers only one command, and no next level.
        assertEquals(1, commands(game.resultForm).size());
        game.commandAction(game.backCommand, game.resultForm);
        shows(game.mainList);
        // After game over, Continue is taken off the list, leaving the six starting entries.
        assertEquals("New Game", game.mainList.getString(0));
        assertEquals(6, game.mainList.size());
    }

    @Test
    public void highScoresAreListedKeptAcrossStartsAndRebuiltFromABadStore() throws Exception {
        // Deleting record 10 and adding one more gives the new record a fresh id. The ids then
        // have a gap, and loadHighScore has to cope with that.
        RecordStore store = RecordStore.openRecordStore("highScores", false);
        store.deleteRecord(10);
        store.addRecord(JokoSoko.calcScore(9999), 0, 2);
        store.closeRecordStore();
        game.loadHighScore();
        newGame(1);
        play(LEVEL_1);
        shows(game.resultForm);
        game.commandAction(game.backCommand, game.resultForm);
        game.loadHighScore();
        store = RecordStore.openRecordStore("highScores", false);
        assertArrayEquals(JokoSoko.calcScore(9999), store.getRecord(10));
        // An eleventh record is added. After the next load the store holds exactly 10 records,
        // each 9999, so the 44 saved for level 1 is not kept either.
        store.addRecord(JokoSoko.calcScore(5), 0, 2);
        store.closeRecordStore();
        game.loadHighScore();
        store = RecordStore.openRecordStore("highScores", false);
        assertEquals(10, store.getNumRecords());
        for (int i = 1; i <= 10; i++)
            assertArrayEquals(JokoSoko.calcScore(9999), store.getRecord(i));
        store.closeRecordStore();

        newGame(1);
        play(LEVEL_1);
        shows(game.resultForm);
        game.commandAction(game.backCommand, game.resultForm);
        shows(game.mainList);
        pick("High Scores");
        // The alert lists one line per level, each "level N : M moves", joined by newlines.
        String expected = "level 1 : 44 moves";
        for (int level = 2; level <= 10; level++)
            expected += "\nlevel " + level + " : 9999 moves";
        assertEquals(expected, ((Alert) game.display.getCurrent()).getString());

        // Clears the static array so that the values seen after restart must come from the record
        // store.
        java.util.Arrays.fill(JokoSoko.highScores, 0);
        game.destroyApp(true);
        game.startApp();
        dismissSplash();
        assertEquals(44, JokoSoko.highScores[0]);
        assertEquals(9999, JokoSoko.highScores[9]);
    }

    @Test
    public void soundEntrySwitchesTheSoundOffAndOn() throws Exception {
        pick("Sound on");
        // The sound entry sits at index 3 before Continue is added and at index 4 after, and its
        // label shows the action it will take next.
        assertEquals("Sound off", game.mainList.getString(3));
        pick("Sound off");
        assertEquals("Sound on", game.mainList.getString(3));
        pick("New Game");
        play("D");
        // Sound was switched back on, so a step starts firstSound. After DRRRUR a shape 3 sits at
        // (6,4) and the clip is no longer playing.
        assertEquals(Sound.SOUND_PLAYING, clip("firstSound"));
        play("DRRRUR");
        assertEquals(3, shape(6, 4));
        assertNotEquals(Sound.SOUND_PLAYING, clip("firstSound"));

        board.keyPressed(-6);
        pick("Sound on");
        assertEquals("Sound off", game.mainList.getString(4));
        pick("Continue");
        play("L");
        // With sound switched off, a step leaves the clip silent. Switching back on sets
        // board.sound.
        assertNotEquals(Sound.SOUND_PLAYING, clip("firstSound"));
        board.keyPressed(-6);
        pick("Sound off");
        assertEquals("Sound on", game.mainList.getString(4));
        assertTrue(board.sound);
    }

    @Test
    public void helpBeginsWithTheDescriptionAndBackReturns() throws Exception {
        pick("Help");
        shows(game.helpForm);
        // The help text starts with the jad's MIDlet-Description property followed by " Move".
        assertTrue(text(game.helpForm).startsWith(game.getAppProperty("MIDlet-Description") + " Move"));
        game.commandAction(game.backCommand, game.helpForm);
        shows(game.mainList);
    }

    @Test
    public void aboutNamesTheGameAndBackReturns() throws Exception {
        pick("About");
        shows(game.aboutForm);
        assertTrue(text(game.aboutForm).startsWith("JokoSoko, version 1.0.0\n"));
        assertTrue(text(game.aboutForm).contains("Developed by Sample Studio Co. http://"));
        game.commandAction(game.backCommand, game.aboutForm);
        shows(game.mainList);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        game.commandAction(game.exitCommand, game.mainList);
        // Exit clears the game's display and replaces the emulator's current MIDlet.
        assertNull(game.display);
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void resumeShowsTheScreenThatWasShowing() throws Exception {
        pick("New Game");
        shows(board);
        play("D");
        // Between pause and resume another screen is made current. startApp still shows the board
        // with the score unchanged, so the game restores its own screen.
        game.pauseApp();
        game.display.setCurrent(game.helpForm);
        shows(game.helpForm);
        game.startApp();
        shows(board);
        assertEquals(1, board.score);
    }

    @Test
    public void calcScorePacksHundredsAndRemainderAndCapsAt9999() {
        // 1234 packs as hundreds 12 and remainder 34. 10000 is capped to 9999, which gives {99,
        // 99}.
        assertArrayEquals(new byte[] {12, 34}, JokoSoko.calcScore(1234));
        assertArrayEquals(new byte[] {99, 99}, JokoSoko.calcScore(10000));
    }

    @Test
    public void aPinkObstacleOnATargetDoesNotWin() throws Exception {
        newGame(2);
        // The moves end with shape 5 at (7,3) and shape 3 at (7,5). end stays 0 and the board is
        // still showing, so no win was declared.
        play("URRRRDDRLUUURRRDDDDLUUDLLLDDRULURRLUUURRRDDLDRUUULD");
        assertEquals(5, shape(7, 3));
        assertEquals(3, shape(7, 5));
        assertEquals(0, board.end);
        shows(board);
    }

    @Test
    public void everyLevelIsWalledRoundWithThePlayerAtItsStartAndItsTargets() throws Exception {
        JokoSokoTile[][] matrix = (JokoSokoTile[][]) field(board, "matrix");
        for (int level = 1; level <= 10; level++) {
            // init is called directly for each level on one board, without the game's screens. The
            // matrix array read above is the one it refills.
            board.init(level);
            int players = 0, targets = 0;
            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < 8; row++) {
                    if (col == 0 || row == 0 || col == 9 || row == 7)
                        assertEquals(2, matrix[col][row].shape);
                    players += matrix[col][row].shape == 1 ? 1 : 0;
                    targets += matrix[col][row].target ? 1 : 0;
                }
            }
            assertEquals(1, players);
            assertEquals(1, shape((Integer) field(board, "pX"), (Integer) field(board, "pY")));
            // field returns a boxed Integer, and assertEquals(Object, Object) compares it with
            // targets boxed the same way.
            assertEquals(field(board, "numTargets"), targets);
        }
    }

    @Test
    public void levelSixIsWonFromItsStart() throws Exception {
        newGame(6);
        // Level 6 starts with the player's shape 1 at (5,2), and LEVEL_6 from there ends on the
        // result form.
        assertEquals(1, shape(5, 2));
        play(LEVEL_6);
        shows(game.resultForm);
        assertEquals("Level 6 results", game.resultForm.getTitle());
    }
}
