/*
 * Runs a block-pushing puzzle as a MIDlet. startApp builds the menus, forms and game canvas on a
 * background thread while a gauge counts from 0 to 5, then a splash canvas holds the screen until
 * a timer, key or tap hands over to the main list. commandAction routes each menu choice and soft
 * key by comparing the source screen and command, switching screens through display and recording
 * the shown one in currentDisplayable so pauseApp and startApp can restore it. The chosen level,
 * the sound flag and the result form are shared with JokoSokoCanvas through package fields, and
 * high scores persist as ten two-byte records loaded once at startup.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class JokoSoko extends MIDlet implements CommandListener {

    static final boolean REAL_DEVICE = true;

    Display display;
    /**
     * Screen to restore on resume; pauseApp writes it and startApp shows it again when display
     * already exists.
     */
    Displayable currentDisplayable;
    /**
     * Screen the help form's Back returns to, set to the main list or the game canvas just before
     * help is shown.
     */
    Displayable previousDisplayable;

    Form loadingForm;
    Form helpForm;
    Form aboutForm;
    Form resultForm;
    SplashCanvas splashCanvas;
    JokoSokoCanvas jokoSokoCanvas;
    private Thread thread;
    Gauge gauge;
    boolean firstTime;

    Command helpCommand;
    private Command patternCommand;
    private Command solveCommand;
    Command okCommand;
    Command exitCommand;
    private Command aboutCommand;
    Command backCommand;
    Command nextCommand;
    private Command soundOnCommand;
    private Command soundOffCommand;

    List mainList;
    List levelList;

    /**
     * Menu labels. commandAction matches selections by these exact strings, and mainList.size()
     * equal to this length (6) means the Continue entry has not been inserted yet.
     */
    String mainStr[] = {
            "New Game",
            "Level",
            "High Scores",
            "Sound on",
            "Help",
            "About"
    };

    /**
     * Entry index i selects level i+1, so the ten entries cover levels 1 to 10.
     */
    String levelStr[] = {
            "Level 1",
            "Level 2",
            "Level 3",
            "Level 4",
            "Level 5",
            "Level 6",
            "Level 7",
            "Level 8",
            "Level 9",
            "Level 10"
    };
    /**
     * Level the next New Game starts at, 1 to 10; the level list preselects index level-1 when
     * opened.
     */
    private byte level = 1;

    /**
     * Fewest moves per level at index level-1; 9999 is the value written for a level with no
     * stored score.
     */
    public static int[] highScores = new int[10];
    static Image[] smily;

    final String APP_VERSION;
    final String APP_NAME;
    final String APP_SPLASH;
    final String MAIN_STR;
    final String ABOUT_STR;
    final String HELP_STR;

    /**
     * Loads the eight smily frames into fixed slots 0 to 7 for JokoSokoTile.drawTile to index; an
     * IOException stops the sequence and leaves the later slots null. The text constants are built
     * from application descriptor attributes read with getAppProperty.
     */
    public JokoSoko() {
        try{
            smily = new Image[8];
            smily[0] = Image.createImage("/smily_u1.png");
            smily[1] = Image.createImage("/smily_r1.png");
            smily[2] = Image.createImage("/smily_l1.png");
            smily[3] = Image.createImage("/smily_d1.png");
            smily[4] = Image.createImage("/smily_u2.png");
            smily[5] = Image.createImage("/smily_r2.png");
            smily[6] = Image.createImage("/smily_l2.png");
            smily[7] = Image.createImage("/smily_d2.png");
        } catch (IOException ioe) {

        }
        APP_VERSION = "version " + getAppProperty("MIDlet-Version");
        APP_NAME = getAppProperty("MIDlet-Name");
        APP_SPLASH = "/JokoSokoSplash.png";
        MAIN_STR = getAppProperty("MIDlet-Description");
        ABOUT_STR = APP_NAME + ", version " + getAppProperty("MIDlet-Version") + "\n" +
                "Copyright 2003 Sample Studio Co. All rights reserved. " +
                "Developed by " + getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Info-URL") + "\n" +
                "Software is provided \"AS IS\" without warranty of any kind. In no event, shall we be liable for any claim, damages or other liability.";
        HELP_STR = getAppProperty("MIDlet-Description") + " " +
                "Move the joystick to the right/left/up/down to help JokoSoko to push the blocks to the target cells. "
                + "Target cells are marked with a red square and a dot inside it. "
                + "Blocks are blue squares. They should be pushed to the target cells. When placed in the target " +
                "cell blocks appear as square with X inside. "
                + "Pink squares can be pushed around but should not be placed into the target cells.";

    }

    /**
     * Implicit-list selections arrive with the list itself as the source, and are matched by their
     * text rather than their index because inserting Continue at index 0 shifts every later entry
     * by one.
     */
    public void commandAction(Command c, Displayable d) {
        if(c == exitCommand) {
            exit();
        }
        if(d == mainList) {
            if(mainList.getString(mainList.getSelectedIndex()).equals("New Game")) {
                // Continue is inserted only while the list still has its original six entries, so
                // repeated New Game choices add it once.
                if(mainList.size() == mainStr.length) {
                    mainList.insert(0, "Continue", null);
                }
                // init resets the canvas to the chosen level, so a game already in progress is
                // discarded.
                jokoSokoCanvas.init(level);
                currentDisplayable = jokoSokoCanvas;
                display.setCurrent(currentDisplayable);
            } else if(mainList.getString(mainList.getSelectedIndex()).equals("Continue")) {
                currentDisplayable = jokoSokoCanvas;
                display.setCurrent(currentDisplayable);
            } else if(mainList.getString(mainList.getSelectedIndex()).equals("Level")) {
                currentDisplayable = levelList;
                levelList.setSelectedIndex(level - 1, true);
                display.setCurrent(currentDisplayable);
            } else if(mainList.getString(mainList.getSelectedIndex()).equals("High Scores")) {
                // Builds ten lines of the form "level 1 : 9999 moves", with no newline after the
                // tenth.
                String s = "";
                for (int levelNo = 1; levelNo < 11; levelNo++) {
                    s = s + "level " + levelNo + " : " + highScores[levelNo - 1] + " moves";
                    if (levelNo < 10) {
                        s = s + "\n";
                    }
                }
                Alert alert = new Alert("High Scores:", s, null, AlertType.INFO);
                alert.setTimeout(4000);
                // The alert stays 4000 ms and then returns to the main list; the early return
                // skips the branches below.
                display.setCurrent(alert, mainList);
                return;
            }
            else if(mainList.getString(mainList.getSelectedIndex()).equals("Help")) {
                previousDisplayable = mainList;
                currentDisplayable = helpForm;
                display.setCurrent(currentDisplayable);
            }
            else if(mainList.getString(mainList.getSelectedIndex()).equals("About")) {
                currentDisplayable = aboutForm;
                display.setCurrent(currentDisplayable);
            }
            else if(mainList.getString(mainList.getSelectedIndex()).equals("Sound on")) {
                jokoSokoCanvas.sound = false;
                if(mainList.size() == mainStr.length) {
                    mainList.set(3, "Sound off", null);
                } else {
                    mainList.set(4, "Sound off", null);
                }
            }
            else if(mainList.getString(mainList.getSelectedIndex()).equals("Sound off")) {
                jokoSokoCanvas.sound = true;
                if(mainList.size() == mainStr.length) {
                    mainList.set(3, "Sound on", null);
                } else {
                    mainList.set(4, "Sound on", null);
                }
            }
        }else if(d == levelList) {
            // Selected index 0 to 9 becomes level 1 to 10; it takes effect at the next New Game,
            // not in a game already running.
            level = (byte) (levelList.getSelectedIndex()+1);
            display.setCurrent(mainList);
        }
        else if(d == helpForm && c == backCommand){
            currentDisplayable = previousDisplayable;
            display.setCurrent(currentDisplayable);
        }
        else if(d == aboutForm && c == backCommand){
            currentDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        }
        else if(c == okCommand){
            currentDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        }
        else if(d == jokoSokoCanvas){
            if(c == helpCommand){
                previousDisplayable = jokoSokoCanvas;
                currentDisplayable = helpForm;
                display.setCurrent(currentDisplayable);
            }
            else if(c == backCommand){
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
        }
        else if(d == resultForm){
            // Removes Next and Back from the shared result form and deletes index 0 of the main
            // list, the Continue entry that New Game inserted, so the finished game can no longer
            // be resumed.
            if(c == backCommand){
                resultForm.removeCommand(nextCommand);
                resultForm.removeCommand(backCommand);
                mainList.delete(0);
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
            else if(c == nextCommand){
                // Level 10 wraps to 0 before the increment, so Next after level 10 starts level 1;
                // lower levels advance by one.
                if(jokoSokoCanvas.level >= 10) jokoSokoCanvas.level = 0;
                resultForm.removeCommand(nextCommand);
                resultForm.removeCommand(backCommand);
                ++jokoSokoCanvas.level;
                jokoSokoCanvas.init(jokoSokoCanvas.level);
                currentDisplayable = jokoSokoCanvas;
                display.setCurrent(currentDisplayable);
            }
        }
        else if(c == soundOnCommand) {
            jokoSokoCanvas.sound = true;
            mainList.removeCommand(soundOnCommand);
            mainList.removeCommand(helpCommand);
            mainList.removeCommand(aboutCommand);
            mainList.addCommand(soundOffCommand);
            mainList.addCommand(helpCommand);
            mainList.addCommand(aboutCommand);
        }
        else if(c == soundOffCommand) {
            jokoSokoCanvas.sound = false;
            mainList.removeCommand(soundOffCommand);
            mainList.removeCommand(helpCommand);
            mainList.removeCommand(aboutCommand);
            mainList.addCommand(soundOnCommand);
            mainList.addCommand(helpCommand);
            mainList.addCommand(aboutCommand);
        }
    }

    /**
     * display is null on the first call and after destroyApp, which triggers a full build; any
     * other call is a resume that reshows the recorded screen.
     */
    public void startApp() {
        if(display == null) {
            // Building on a separate thread lets startApp return at once while the loading form
            // and its gauge stay visible and advance.
            thread = new Thread() {
                public void run() {
                    try {
                        display = Display.getDisplay(JokoSoko.this);
                        loadingForm = new Form("Loading...");
                        currentDisplayable = loadingForm;
                        gauge = new Gauge("Please wait", false, 5, 0);
                        loadingForm.append(gauge);
                        gauge.setValue(0);
                        display.setCurrent(loadingForm);
                        exitCommand = new Command("Exit", Command.EXIT, 2);
                        okCommand = new Command("Ok", Command.OK, 4);
                        helpCommand = new Command("Help", Command.HELP, 5);
                        nextCommand = new Command("Next", Command.SCREEN, 1);
                        backCommand = new Command("Back", Command.BACK, 2);
                        firstTime = true;

                        // Scores are read before the menus exist so the High Scores alert always
                        // has ten values to show.
                        loadHighScore();

                        gauge.setValue(1);

                        mainList = new List(APP_NAME, List.IMPLICIT, mainStr, null);
                        mainList.addCommand(exitCommand);
                        mainList.setCommandListener(JokoSoko.this);

                        levelList = new List("Choose Level", List.IMPLICIT, levelStr, null);
                        levelList.addCommand(okCommand);
                        levelList.setCommandListener(JokoSoko.this);

                        gauge.setValue(2);

                        resultForm = new Form(APP_NAME);
                        resultForm.setCommandListener(JokoSoko.this);

                        jokoSokoCanvas = new JokoSokoCanvas(JokoSoko.this);

                        gauge.setValue(3);

                        aboutForm = new Form("About");
                        aboutForm.append(ABOUT_STR);
                        aboutForm.addCommand(backCommand);
                        aboutForm.setCommandListener(JokoSoko.this);

                        gauge.setValue(4);

                        helpForm = new Form("Help");
                        helpForm.append(HELP_STR);
                        helpForm.addCommand(backCommand);
                        helpForm.setCommandListener(JokoSoko.this);

                        gauge.setValue(5);

                        // Set before the splash appears so a pause during the splash keeps the
                        // main list as the screen to restore, not the loading form.
                        currentDisplayable = mainList;

                        // Must come last: the SplashCanvas constructor reads display and makes
                        // itself the current screen.
                        splashCanvas = new SplashCanvas(JokoSoko.this);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } else
            display.setCurrent(currentDisplayable);
    }

    /**
     * Records the screen on display so startApp can reshow it; when the main list is already
     * recorded it is kept, which also covers a pause while the splash is showing.
     */
    public void pauseApp() {
        if(currentDisplayable != mainList)
            currentDisplayable = display.getCurrent();
    }

    public void exit() {
        // Releasing references first, then telling the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Drops references to screens, commands and images; with display null, a later startApp takes
     * the first-start path and rebuilds everything.
     */
    public void destroyApp(boolean unconditional) {
        display = null;
        currentDisplayable = null;
        helpForm = null;
        aboutForm = null;
        mainList = null;
        loadingForm = null;
        smily = null;
        gauge = null;
        helpCommand = null;
        nextCommand = null;
        okCommand = null;
        exitCommand = null;
        backCommand = null;
        patternCommand = null;
        aboutCommand = null;
        jokoSokoCanvas = null;
        splashCanvas = null;
        thread = null;
    }

    /**
     * Caps the score at 9999 and splits it into base-100 digits so each part fits in a signed
     * byte: 1234 becomes {12, 34}, and loadHighScore rebuilds 12*100 + 34 = 1234; 9999 becomes
     * {99, 99}.
     */
    static byte[] calcScore(int score) {
        byte[] scoreBytes = new byte[2];
        if (score > 9999)
            score = 9999;
        scoreBytes[0] = (byte) (score / 100);
        scoreBytes[1] = (byte) (score % 100);
        return scoreBytes;
    }

    /**
     * Reads record IDs 1 to 10 as levels 1 to 10 when exactly ten records exist. Any other count
     * deletes the store and refills it with ten records of 9999, matching highScores. The finally
     * block closes the handle left open by either path.
     */
    final void loadHighScore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("highScores", true);
            if (rs.getNumRecords() == 10) {
                for (int i = 1; i < 11; i++) {
                    byte[] raw = rs.getRecord(i);
                    highScores[i - 1] = (raw[0] * 100 + raw[1]);
                }
            } else {
                // A record store cannot be deleted while it is open, and it is closed in any case
                // so that opening it again below leaves only one handle to close.
                if (rs.getNumRecords() > 0){
                    rs.closeRecordStore();
                    deleteScoresDatabase();
                } else
                    rs.closeRecordStore();
                // Opening with create set to true makes a fresh store, whose first added record
                // gets ID 1, so the ten records line up with levels 1 to 10.
                rs = RecordStore.openRecordStore("highScores", true);
                for (int i = 1; i < 11; i++) {
                    rs.addRecord(calcScore(9999), 0, 2);
                    highScores[i - 1] = 9999;
                }
            }
        } catch (RecordStoreException ex) {
            // Deleting the store after an RMS error means the next load recreates it from scratch.
            // It is closed first, as an open store cannot be deleted.
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex1) {
            }
            deleteScoresDatabase();
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex1) {

            }
        }
    }

    /**
     * Removes the whole "highScores" store; a failure is only printed, so callers continue either
     * way.
     */
    private void deleteScoresDatabase() {
        try {
            RecordStore.deleteRecordStore("highScores");
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full-screen splash shown after loading. It makes itself current from its constructor and
     * hands the display to the main list after three seconds or on the first key press or tap.
     */
    static class SplashCanvas extends FullCanvas {
        private Timer timer;

        private Image splashImg;
        private int width;
        private int height;
        private int x;
        private int y1;
        private int y2;
        private int y3;

        private Font bigFont;
        private Font smallFont;

        private final JokoSoko game;

        SplashCanvas(JokoSoko game) {
            this.game = game;

            timer = new Timer();

            width = getWidth();
            height = getHeight();

            bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

            try {
                splashImg = Image.createImage(game.APP_SPLASH);
            }
            catch(IOException ioe){
                ioe.printStackTrace();
            }

            // With the centre anchors used in paint, this point puts the middle of the image at
            // the middle of the screen.
            x = getWidth() / 2;
            y1 = getHeight() / 2;
            y2 = splashImg.getHeight() / 2;

            game.display.setCurrent(this);
        }

        protected void showNotify() {
            // Each time the splash becomes visible, a one-shot task is scheduled to dismiss it
            // 3000 ms later.
            timer.schedule(new CountDown(this), 3000);
        }

        protected void keyPressed(int keyCode) {
            dismiss();
        }

        protected void pointerPressed(int x, int y) {
            dismiss();
        }

        protected void paint(Graphics g) {
            g.drawImage(splashImg, x, y1, Graphics.VCENTER | Graphics.HCENTER);
        }

        /**
         * Runs from the event thread on a key or tap and from the timer thread on timeout.
         * Cancelling the timer stops a pending CountDown from dismissing again after an early
         * dismissal and ends the timer's thread.
         */
        private void dismiss() {
            timer.cancel();
            game.currentDisplayable = game.mainList;
            game.display.setCurrent(game.currentDisplayable);
        }

        /**
         * One-shot timer task that dismisses the splash it was created for.
         */
        private static class CountDown extends TimerTask {
            private final SplashCanvas canvas;

            private CountDown(SplashCanvas canvas) {
                this.canvas = canvas;
            }

            public void run() {
                canvas.dismiss();
            }
        }
    }
}
