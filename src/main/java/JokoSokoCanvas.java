/*
 * Runs a pot-pushing puzzle on a full-screen Nokia canvas. init(level) fills a 10 by 8 grid of
 * JokoSokoTile cells for one of ten built-in levels, keyPressed moves the smily and pushes pots,
 * and paint draws the grid through an off-screen image. The grid matrix, the smily's column and
 * row pX and pY, score and end are shared by all of these methods. Every key press handled while
 * end is 0 ends in checkIfGameIsOver, which counts the press into score. When the count of targets
 * holding a BRICK equals the level's numTargets, it stores a lower move count in the midlet's
 * highScores array and the highScores record store and shows the result form. init must run before
 * the first paint, because the constructor leaves every cell of matrix null.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Tile shapes are JokoSokoTile's constants: BRICK and OBSTACLE are pushable pots, and only BRICK counts on a target
public class JokoSokoCanvas extends FullCanvas
{    
    /**
     * Current pose passed to every tile's drawTile; it starts at 3, which is D1, and keyPressed
     * sets it to one of the eight constants below.
     */
    private int smilyPos = 3;
    /**
     * Eight smily poses, two per direction; the 1 and 2 variant of a direction alternate on
     * successive key presses through armsFlag.
     */
    final static int U1 = 0, R1 = 1, L1 = 2, D1 = 3, U2 = 4, R2 = 5, L2 = 6, D2 = 7;
    /**
     * Chooses between the 1 and 2 pose for the next direction key; keyPressed flips it after every
     * key it handles, whether or not the smily moved.
     */
    private boolean armsFlag = true;
    /**
     * Grid size in cells; init always makes the outer ring of this grid WALL.
     */
    final private int COLS = 10;
    final private int ROWS = 8;
    /**
     * Board size in pixels, cellWidth times ROWS and COLS: 136 high by 170 wide with 17-pixel
     * cells.
     */
    private int width, height;
    private int screenWidth, screenHeight;
    private int cellWidth, halfCellWidth;
    private int diam, x, y, xx, yy;
    /**
     * Column and row of the smily in matrix; init sets them per level and keyPressed moves them
     * together with the SMILY shape, so they must always name the cell whose shape is SMILY.
     */
    private int pX, pY;
    /**
     * Fields used as loop counters by both init and checkIfGameIsOver; no other method reads them.
     */
    private int cols, rows;
    /**
     * Indexed [column][row], so matrix[pX][pY] is the smily's cell; the constructor allocates COLS
     * by ROWS null entries and init fills each one with a new tile.
     */
    private JokoSokoTile[][] matrix;
    /**
     * Number of targets the level declares; checkIfGameIsOver wins the level when exactly this
     * many targets hold a BRICK, so it must match the target tiles init places.
     */
    private int numTargets;
    /**
     * end is 0 while a level is being played and 1 once every target holds a BRICK;
     * keyPressed ignores direction keys while it is 1.
     */
    int end, level, score;
    private boolean first;
    private String resultStr;
    private JokoSoko midlet;
    /**
     * sound starts true and gates every Sounds call in this class.
     */
    boolean sound, bPattern;
    /**
     * Off-screen buffer the size of the screen and its Graphics; paint draws everything into img
     * through g and then copies img to the screen in one drawImage.
     */
    private Graphics g;
    private Image img, background;
    /**
     * Pixel offset of the board's top-left corner, computed once in the constructor.
     */
    private int moveRight, moveDown;
    
    private Sounds sounds;
    
    /**
     * Loads the background, builds the off-screen buffer and derives the board geometry from the
     * screen size; the grid cells stay null until init runs.
     */
    JokoSokoCanvas (JokoSoko midlet)
    {
        sounds = new Sounds();
        
        try
        {            
            // A failed load is swallowed, leaving background null.
            background = Image.createImage("/background.png");
        }
        catch (IOException ioe) {}
        
        this.midlet = midlet;        
        bPattern = false;
        sound = true;
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The buffer is sized once here from getWidth and getHeight.
        img = Image.createImage(screenWidth, screenHeight);
        g = img.getGraphics();
                    
        // Fixed at 17 pixels rather than derived from the screen; board size, offsets and tile
        // drawing all scale from it.
        cellWidth = 17;
        System.out.println("cellWidth = " + cellWidth);
            
        height = cellWidth * ROWS;
        width = cellWidth * COLS;
        
        diam = cellWidth - 2;
        matrix = new JokoSokoTile[COLS][ROWS];       
        
        // Centres the board horizontally: on a 176-pixel-wide screen, (176 - 170) / 2 gives 3.
        // moveDown centres it vertically and shifts it 10 pixels lower, e.g. (208 - 136) / 2 + 10
        // = 46 on a 208-pixel-high screen.
        moveRight = ((screenWidth - width) / 2);
        moveDown = ((screenHeight - height) / 2) +10;
    }
    
    
    
    /**
     * Rebuilds every cell of matrix for the given level, resets end and score, places the smily at
     * the level's pX, pY, then requests a repaint. The border ring becomes WALL; each interior
     * cell takes the first matching branch of its level's if-else chain, so an earlier branch wins
     * over any later list that repeats the same cell.
     */
    public void init(int level)
    {
        end = 0;
        first = true;
        
        this.level = level;
        
        // score counts calls to checkIfGameIsOver, so it restarts at 0 for each level.
        score = 0;
        for (rows = 0; rows < ROWS; rows++)
        {
            for (cols = 0; cols < COLS; cols++)
            {
                // make walls around the level
                if (cols == 0 || rows == 0 || cols == 9 || rows == 7)
                {
                    // Column 9 and row 7 are COLS - 1 and ROWS - 1. Pots start inside this ring
                    // and only move onto EMPTY cells, so every pX ± 2 and pY ± 2 lookup in
                    // keyPressed stays inside the array.
                    matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                }
                else
                // depending on the level, tell which tiles are walls, targets and positions
                {
                // Each case sets pX, pY and numTargets again for every interior cell; the values
                // are the same each time within a case.
                switch (level)
                {
                case 1:
                {
                    pX = 1; pY = 3; // smily position
                    numTargets = 1;
                    
                    // Level 1: one BRICK at (5,4) and one target at (2,3). The target branch runs
                    // before the wall list, which also names (2,3), so that cell stays a target.
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if (cols == 2 && rows == 3)
                    {
                        // true builds a target cell, which checkIfGameIsOver counts only while its
                        // shape is BRICK.
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if (cols == 5 && rows == 4)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 2 && rows == 3) || (cols == 3 && rows == 1) || 
                             (cols == 3 && rows == 3) || (cols == 3 && rows == 4) || 
                             (cols == 6 && rows == 1) || (cols == 6 && rows == 2) ||
                             (cols == 6 && rows == 3) || (cols == 5 && rows == 5) || 
                             (cols == 5 && rows == 6) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;
                    }
                case 2:
                {
                    pX = 1; pY = 3; // smily position
                    // Level 2: BRICKs at (4,3) and (5,5) for targets at (7,3) and (7,5); the
                    // OBSTACLE at (6,4) can be pushed but never scores.
                    numTargets = 2;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 4 && rows == 3) || (cols == 5 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 7 && rows == 3) || (cols == 7 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if (cols == 6 && rows == 4)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 2 && rows == 3) || (cols == 3 && rows == 1) || 
                             (cols == 3 && rows == 3) || (cols == 3 && rows == 4) || 
                             (cols == 6 && rows == 2) || (cols == 6 && rows == 3) ||
                             (cols == 6 && rows == 5) || (cols == 6 && rows == 6) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;
                    }
                case 3:
                {
                    pX = 2; pY = 4; // smily position
                    // Level 3: three BRICKs in column 4, rows 3 to 5, for three targets in column
                    // 6, rows 2 to 4.
                    numTargets = 3;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 4 && rows == 3) || (cols == 4 && rows == 4) || (cols == 4 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 6 && rows == 2) || (cols == 6 && rows == 3) || (cols == 6 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    
                    else if ((cols == 1 && rows == 6) || (cols == 2 && rows == 2) || (cols == 2 && rows == 3) || 
                             (cols == 3 && rows == 3) || (cols == 5 && rows == 2) || (cols == 5 && rows == 3) ||
                             (cols == 5 && rows == 5) || (cols == 5 && rows == 6) || (cols == 7 && rows == 4) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;
                    }
                case 4:
                {
                    pX = 2; pY = 3; // smily position
                    // Level 4: the wall list names (2,3), the smily's start, but the smily branch
                    // comes first and takes the cell.
                    numTargets = 3;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 2 && rows == 2) || (cols == 2 && rows == 4) || (cols == 7 && rows == 3))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 2 && rows == 6) || (cols == 6 && rows == 3) || (cols == 8 && rows == 6))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 1 && rows == 5) || (cols == 3 && rows == 5) || (cols == 4 && rows == 3) ||
                             (cols == 5 && rows == 3) || (cols == 7 && rows == 5) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 2 && rows == 3) || (cols == 1 && rows == 1) || (cols == 2 && rows == 1) || 
                             (cols == 2 && rows == 5) || (cols == 5 && rows == 2) || (cols == 6 && rows == 2) ||
                             (cols == 5 && rows == 4) || (cols == 6 && rows == 4) || (cols == 8 && rows == 3) ||
                             (cols == 8 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }
                case 5:
                {
                    pX = 3; pY = 5; // smily position
                    // Level 5: BRICKs at (3,2), (5,2) and (7,4) for targets (5,3), (6,3) and
                    // (6,4); the wall list names (4,3) twice, which changes nothing.
                    numTargets = 3;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 3 && rows == 2) || (cols == 5 && rows == 2) || (cols == 7 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 5 && rows == 3) || (cols == 6 && rows == 3) || (cols == 6 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 1) || (rows == 6) || (cols == 4 && rows == 2))
                    {
                        // Fills all of column 1 and all of row 6 with OBSTACLE pots, except cells
                        // already claimed by the earlier branches.
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 2 && rows == 4) || (cols == 2 && rows == 5) || (cols == 4 && rows == 3) || 
                             (cols == 4 && rows == 3) || (cols == 6 && rows == 1) || (cols == 6 && rows == 2) ||
                             (cols == 7 && rows == 3) || (cols == 7 && rows == 1) || (cols == 7 && rows == 2) || 
                             (cols == 8 && rows == 1) || (cols == 8 && rows == 2) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }                    
                case 6:
                {
                    pX = 5; pY = 2; // smily position
                    // Level 6: BRICKs at (2,4), (3,4) and (5,4) for targets (1,2), (8,2) and
                    // (5,3); (2,3) appears twice in the wall list with no effect.
                    numTargets = 3;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 2 && rows == 4) || (cols == 3 && rows == 4) || (cols == 5 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 5 && rows == 1) || (cols == 5 && rows == 2) || (cols == 6 && rows == 3) ||
                             (cols == 6 && rows == 5) || (cols == 7 && rows == 5))
                    {
                        // (5,2) also appears in the wall list below; it is the smily's start,
                        // and the smily branch comes first, so it takes the cell.
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 1 && rows == 2) || (cols == 8 && rows == 2) || (cols == 5 && rows == 3))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 2 && rows == 3) || (cols == 1 && rows == 1) || (cols == 8 && rows == 1) || 
                             (cols == 5 && rows == 2) || (cols == 1 && rows == 6) || (cols == 8 && rows == 6) ||
                             (cols == 4 && rows == 3) || (cols == 4 && rows == 4) || (cols == 4 && rows == 5) || 
                             (cols == 1 && rows == 3) || (cols == 2 && rows == 3) || (cols == 7 && rows == 3) ||
                             (cols == 8 && rows == 3))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }                    
                case 7:
                {
                    pX = 1; pY = 4; // smily position
                    // Level 7: four BRICKs for the 2 by 2 block of targets in columns 2 and 3,
                    // rows 5 and 6; the OBSTACLE at (2,4) sits right of the smily's start and just
                    // above that block.
                    numTargets = 4;
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 2 && rows == 2) || (cols == 4 && rows == 3) || (cols == 6 && rows == 4) || 
                             (cols == 7 && rows == 2))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 2 && rows == 5) || (cols == 2 && rows == 6) || (cols == 3 && rows == 5) ||
                             (cols == 3 && rows == 6))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 2 && rows == 4))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 1 && rows == 1) || (cols == 1 && rows == 2) || (cols == 1 && rows == 5) || 
                             (cols == 1 && rows == 6) || (cols == 3 && rows == 2) || (cols == 4 && rows == 2) ||
                             (cols == 5 && rows == 2) || (cols == 4 && rows == 4) || (cols == 4 && rows == 5) ||
                             (cols == 4 && rows == 6) || (cols == 7 && rows == 1) || (cols == 8 && rows == 1) ||
                             (cols == 8 && rows == 4) || (cols == 8 && rows == 5) || (cols == 8 && rows == 6) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }
                case 8:
                {
                    pX = 8; pY = 2; // smily position
                    // Level 8: the smily starts at (8,2), and three BRICKs must reach the targets
                    // stacked in column 2, rows 3 to 5.
                    numTargets = 3;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 3 && rows == 4) || (cols == 4 && rows == 3) || (cols == 6 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 2 && rows == 3) || (cols == 2 && rows == 4) || (cols == 2 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 7 && rows == 3) || (cols == 5 && rows == 4) || (cols == 4 && rows == 5))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 1 && rows == 1) || (cols == 1 && rows == 2) || (cols == 1 && rows == 3) || 
                             (cols == 1 && rows == 6) || (cols == 2 && rows == 1) || (cols == 2 && rows == 2) ||
                             (cols == 2 && rows == 6) || (cols == 3 && rows == 1) || (cols == 3 && rows == 2) ||
                             (cols == 3 && rows == 6) || (cols == 4 && rows == 1) || (cols == 4 && rows == 6) ||
                             (cols == 5 && rows == 1) || (cols == 5 && rows == 3) || (cols == 5 && rows == 6) ||
                             (cols == 6 && rows == 1) || (cols == 6 && rows == 3) || (cols == 7 && rows == 1) ||
                             (cols == 8 && rows == 1) || (cols == 8 && rows == 4) || (cols == 8 && rows == 5) ||
                             (cols == 8 && rows == 6) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }
                case 9:
                {
                    pX = 1; pY = 2; // smily position
                    // Level 9: BRICKs at (2,2), beside the smily, and in a line from (4,2) to
                    // (7,2); the five targets are (1,5), (2,5), (3,5), (6,5) and (5,6).
                    numTargets = 5;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 2 && rows == 2) || (cols == 4 && rows == 2) || (cols == 5 && rows == 2)
                            ||(cols == 6 && rows == 2) || (cols == 7 && rows == 2))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 1 && rows == 5) || (cols == 2 && rows == 5) || (cols == 3 && rows == 5) ||
                             (cols == 5 && rows == 6) || (cols == 6 && rows == 5) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if ((cols == 5 && rows == 1) || (cols == 1 && rows == 4) || (cols == 2 && rows == 4) || 
                             (cols == 3 && rows == 4) || (cols == 4 && rows == 4) || (cols == 6 && rows == 4) ||
                             (cols == 7 && rows == 4) || (cols == 1 && rows == 6) || (cols == 2 && rows == 6) ||
                             (cols == 3 && rows == 6) || (cols == 7 && rows == 6) || (cols == 8 && rows == 6))
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }
                case 10:
                {
                    pX = 7; pY = 2; // smily position
                    // Level 10: the smily at (7,2) starts between targets (7,1) and (7,3); five
                    // BRICKs match five targets.
                    numTargets = 5;
                    
                    if (cols == pX && rows == pY)
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.SMILY );
                    }
                    else if ((cols == 2 && rows == 2) || (cols == 5 && rows == 2) || (cols == 2 && rows == 4)
                            ||(cols == 4 && rows == 4) || (cols == 6 && rows == 4) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.BRICK );
                    }
                    else if ((cols == 7 && rows == 1) || (cols == 7 && rows == 3) || (cols == 3 && rows == 3) || 
                             (cols == 3 && rows == 4) || (cols == 3 && rows == 5) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( true );
                    }
                    else if (rows == 6)
                    {
                        // Fills the whole interior of row 6 with OBSTACLE pots.
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.OBSTACLE );
                    }
                    else if ((cols == 1 && rows == 1) || (cols == 2 && rows == 1) || (cols == 3 && rows == 1) || 
                             (cols == 4 && rows == 3) || (cols == 5 && rows == 3) || (cols == 6 && rows == 3) ||
                             (cols == 6 && rows == 5) || (cols == 7 && rows == 5) || (cols == 8 && rows == 3) ||
                             (cols == 8 && rows == 4) || (cols == 8 && rows == 5) )
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.WALL );
                    }
                    else
                    {
                        matrix[cols][rows] = new JokoSokoTile( JokoSokoTile.EMPTY );
                    }
                    break;                    
                    }
                // Any level outside 1 to 10 leaves interior cells as they were, so they keep the
                // previous level's tiles or, before any level, stay null.
                default:
                {
                    break;
                    }
                } // end switch level
                } // end else walls
            } // end 2nd for
        } // end 1st for
        // Only schedules a paint; the board appears once the platform calls paint.
        repaint();
        } // end init()
    
    /**
     * Called at the end of every handled key press. It adds one to score, scans all 80 cells and
     * counts targets whose shape is BRICK. When that count equals numTargets it shows the final
     * board, sets end, records a new best score, and switches the display to the midlet's result
     * form with its next and back commands.
     */
    private void checkIfGameIsOver()
    {
       // Counts every handled key press, blocked steps and non-direction keys included, so the
       // total shown and stored is the number of presses.
       score++;
       int targetsOnPlace = 0;
       for (rows = 0; rows < ROWS; rows++)
       {
           for (cols = 0; cols < COLS; cols++)
           {
               // Only BRICK pots count. An OBSTACLE on a target does not, so the level cannot
               // be won with it.
               if (matrix[cols][rows].target && matrix[cols][rows].shape == JokoSokoTile.BRICK)
               {
	         targetsOnPlace++;
               }
           }
       }
            
       // Example: level 2 has numTargets 2, so both (7,3) and (7,5) must hold a BRICK; one BRICK
       // and one OBSTACLE on them give a count of 1 and play goes on.
       if (targetsOnPlace == numTargets)
       {
           // repaint followed by serviceRepaints forces the last push onto the screen before the
           // 800 ms pause, so the finished board is visible before the result form replaces it.
           repaint();
           serviceRepaints();
           try 
           {
               Thread.sleep(800);
           }
           catch (InterruptedException e) { ; }
           
           // From here keyPressed ignores every key but the soft keys until init starts a level
           // again.
           end = 1;
           
           // save high score to RMS
           if (score < JokoSoko.highScores[(level-1)])
           {
               // highScores is 0-based, so level 1 uses index 0. A score is stored only when
               // strictly lower, so a tie keeps the old record.
               JokoSoko.highScores[(level-1)] = score;
               
               RecordStore recStore = null;
               byte[] rec = new byte[2];
               
               try
               {
                   // false means the store is not created here. If it does not exist, the open
                   // throws a RecordStoreException, which is printed, and only the in-memory
                   // highScores entry changes.
                   recStore = RecordStore.openRecordStore("highScores", false); // open the Record Store
                   rec = JokoSoko.calcScore(score);   // convert the highscore to bytes to save        
                   // Record IDs in a record store start at 1, so level n is written to record n as
                   // the two bytes from calcScore; the record must already exist for setRecord to
                   // succeed.
                   recStore.setRecord(level, rec, 0, 2); // set the proper record of the array with the new one
               } 
               catch (RecordStoreException rse) { rse.printStackTrace(); }               
               finally 
               {
                   try
                   {
                      // The null check covers a failed open; a failure while closing is ignored.
                      if (recStore != null)
                          recStore.closeRecordStore(); 
                   }
                   catch(RecordStoreException rse) { ; }                   
               }
               
               resultStr = "Congratulations!\nBest result in level " + level + "!\nYou did it in " + score + " moves!";
           }
           else
           {
               resultStr = "Congratulations!\nYou did it in " + score + " moves!";
           }
           
           // Level 10 is the last level, so its message also says the game is over.
           if (level == 10)
              resultStr += "\nGAME OVER!";
           
           // Records the result form as the midlet's current screen before showing it.
           midlet.currentDisplayable = midlet.resultForm;
           
           // The form is reused for every level; removing item 0 drops the previous message before
           // the new one is appended.
           if (midlet.resultForm.size() > 0)
               midlet.resultForm.delete(0);
           
           midlet.resultForm.append(resultStr);
           
           // After the last level, 10, only the back command is added; every other level also
           // gets the next command.
           if (level == 10)
           {
               midlet.resultForm.addCommand(midlet.backCommand);
           }
           else
           {
               // In MIDP, adding a command a displayable already has does nothing, so repeated
               // wins do not duplicate these commands.
               midlet.resultForm.addCommand(midlet.nextCommand);
               midlet.resultForm.addCommand(midlet.backCommand);
           }
           
           if (sound)
               sounds.playsecondSound();
           
           midlet.resultForm.setTitle("Level " + level + " results");
           midlet.display.setCurrent(midlet.resultForm);
       }
   }
    
    /**
     * Double-buffered drawing: the background is drawn over the whole buffer, clearing the last
     * frame. Then the grid and the level and score readouts are drawn into img through the field
     * g. The graphics parameter is used only for the final copy to the screen.
     */
    public void paint( Graphics graphics )
    {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawBoard(g);
        g.setColor(255, 200, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        // Level number right-aligned 2 pixels from the right edge and score left-aligned at x 38,
        // both 19 pixels above the bottom of the screen.
        g.drawString(String.valueOf(level), screenWidth-2, screenHeight-19, Graphics.RIGHT | Graphics.TOP);
        g.drawString(String.valueOf(score), 38, screenHeight-19, Graphics.LEFT | Graphics.TOP);
        
        graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        
    }
    
    /**
     * Draws the grid lines, then every tile on top; the parameter g shadows the field g, and paint
     * passes that same off-screen Graphics.
     */
    public void drawBoard(Graphics g)
    {
        g.setColor (170, 170, 220);
            
        // Loops run from 1 to COLS - 1 and 1 to ROWS - 1, so only the 9 inner vertical and 7 inner
        // horizontal lines are drawn, each 5 pixels shorter than the board.
        for (int i = 1; i < COLS; i++)
            g.drawLine(moveRight + (i * cellWidth), moveDown,  moveRight + (i * cellWidth), moveDown + height - 5);
        for (int i = 1; i < ROWS; i++)
            g.drawLine(moveRight, moveDown + (i * cellWidth), moveRight + width - 5, moveDown + (i * cellWidth));
        
        for (int j = 0; j < ROWS; j++)
        {
            for (int i = 0; i < COLS; i++)
            {                   
               // Each tile draws itself from its column and row, the cell size and the board
               // offset; smilyPos goes to every tile, not only the smily's.
               matrix[i][j].drawTile(i, j, cellWidth, moveRight, moveDown, g, smilyPos);
            }
        }
    }
    
    /**
     * Soft keys return to the main list at any time. Otherwise, while end is 0, a direction key
     * either steps the smily onto an EMPTY cell or pushes a BRICK or OBSTACLE one cell on. Every
     * such press, moved or not, then goes through checkIfGameIsOver, repaint and the armsFlag
     * flip. The four directions share one pattern and differ only in which index changes and its
     * sign.
     */
    protected void keyPressed(int keyCode)
    {
        // left and right soft keys go back to the main list
        if ( (keyCode == -6 || keyCode == -7))
        {
            midlet.display.setCurrent(midlet.mainList);
        }
        else if (end == 0)
        {
            
            // getGameAction maps whatever key the device assigns to a game action, so the
            // direction does not depend on one fixed key code.
            if (getGameAction(keyCode) == RIGHT)
            {
                // The pose is set before the move is tested, so the smily turns even when blocked.
                // armsFlag starts true, so two right presses from the start give R1, then R2.
                smilyPos = R2;
                if (armsFlag == true)
                {
                    smilyPos = R1;
                }
                // A step only goes onto EMPTY. A target tile can be entered only when its shape
                // is EMPTY, and its target flag stays on the tile.
                if (matrix[pX+1][pY].shape == JokoSokoTile.EMPTY)
                {
                    // The smily moves by rewriting the two cells' shapes; the tile objects, and
                    // with them their target flags, stay where they are.
                    matrix[pX+1][pY].shape = JokoSokoTile.SMILY;
                    matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                    pX++;   
                    if (sound)
                      sounds.playfirstSound();
                } // end if
                
                else if ((matrix[pX+1][pY].shape == JokoSokoTile.BRICK || matrix[pX+1][pY].shape == JokoSokoTile.OBSTACLE) && 
                          matrix[pX+2][pY].shape == JokoSokoTile.EMPTY)
                {
                    // A push needs the cell beyond the pot to be EMPTY, so a pot can never be
                    // pushed into a wall, another pot or the smily.
                    if (sound)
                      sounds.playthirdSound();
                    
                    // The pot's shape is copied to the far cell before the near cell is
                    // overwritten with the smily. Reversing the order would lose whether it was a
                    // BRICK or an OBSTACLE.
                    if (matrix[pX+1][pY].shape == JokoSokoTile.BRICK )
                      matrix[pX+2][pY].shape = JokoSokoTile.BRICK;
                    else if (matrix[pX+1][pY].shape == JokoSokoTile.OBSTACLE )
                      matrix[pX+2][pY].shape = JokoSokoTile.OBSTACLE;
                    
                    matrix[pX+1][pY].shape = JokoSokoTile.SMILY;
                    matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                    pX++;
                }                 
            } // end if
            
            
            else if (getGameAction(keyCode) == LEFT)
            {
                smilyPos = L2;
                if (armsFlag == true)
                {
                    smilyPos = L1;
                }
                
                // Mirror of the RIGHT case with pX - 1 and pX - 2. At pX 1 the cell to the left is
                // the column-0 WALL, so the && never reads pX - 2 there.
                if (matrix[pX-1][pY].shape == JokoSokoTile.EMPTY)
                {
                    matrix[pX-1][pY].shape = JokoSokoTile.SMILY;
                    matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                    pX--;
                    if (sound)
                      sounds.playfirstSound();
                } // end if
                
                else if ((matrix[pX-1][pY].shape == JokoSokoTile.BRICK || matrix[pX-1][pY].shape == JokoSokoTile.OBSTACLE) && 
                          matrix[pX-2][pY].shape == JokoSokoTile.EMPTY)
                {
                    if (sound)
                      sounds.playthirdSound();
                    
                    if (matrix[pX-1][pY].shape == JokoSokoTile.BRICK )
                      matrix[pX-2][pY].shape = JokoSokoTile.BRICK;
                    else if (matrix[pX-1][pY].shape == JokoSokoTile.OBSTACLE )
                      matrix[pX-2][pY].shape = JokoSokoTile.OBSTACLE;
                    
                    
                    matrix[pX-1][pY].shape = JokoSokoTile.SMILY;
                    matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                    pX--;
                }   
            }
        // A plain if rather than part of the RIGHT/LEFT chain, but getGameAction returns one
        // action per key, so at most one direction branch runs.
        if (getGameAction(keyCode) == UP)
        {
            smilyPos = U2;
            if (armsFlag == true)
            {
                smilyPos = U1;
            }
            // Same step-or-push pattern as RIGHT with pY - 1 and pY - 2; the all-WALL row 0 keeps
            // pY - 2 at 0 or above.
            if (matrix[pX][pY-1].shape == JokoSokoTile.EMPTY)
            {
                matrix[pX][pY-1].shape = JokoSokoTile.SMILY;
                matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                pY--;
                if (sound)
                  sounds.playfirstSound();
            } // end if
            
            else if ((matrix[pX][pY-1].shape == JokoSokoTile.BRICK || matrix[pX][pY-1].shape == JokoSokoTile.OBSTACLE) && 
                      matrix[pX][pY-2].shape == JokoSokoTile.EMPTY)
            {
                if (sound)
                  sounds.playthirdSound();
                
                if (matrix[pX][pY-1].shape == JokoSokoTile.BRICK )
                  matrix[pX][pY-2].shape = JokoSokoTile.BRICK;
                else if (matrix[pX][pY-1].shape == JokoSokoTile.OBSTACLE )
                  matrix[pX][pY-2].shape = JokoSokoTile.OBSTACLE;
                
                
                matrix[pX][pY-1].shape = JokoSokoTile.SMILY;
                matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                pY--;
            }
        }
        else if (getGameAction(keyCode) == DOWN)
        {
            smilyPos = D2;
            if (armsFlag == true)
            {
                smilyPos = D1;
            }
            // Mirror of UP; the all-WALL row 7 keeps pY + 2 at 7 or below, inside ROWS.
            if (matrix[pX][pY+1].shape == JokoSokoTile.EMPTY)
            {
                matrix[pX][pY+1].shape = JokoSokoTile.SMILY;
                matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                pY++;
                if (sound)
                  sounds.playfirstSound();
            } // end if
            
            else if ((matrix[pX][pY+1].shape == JokoSokoTile.BRICK || matrix[pX][pY+1].shape == JokoSokoTile.OBSTACLE) && 
                      matrix[pX][pY+2].shape == JokoSokoTile.EMPTY)
            {
                if (sound)
                  sounds.playthirdSound();
                
                if (matrix[pX][pY+1].shape == JokoSokoTile.BRICK )
                  matrix[pX][pY+2].shape = JokoSokoTile.BRICK;
                else if (matrix[pX][pY+1].shape == JokoSokoTile.OBSTACLE )
                  matrix[pX][pY+2].shape = JokoSokoTile.OBSTACLE;
                
                
                matrix[pX][pY+1].shape = JokoSokoTile.SMILY;
                matrix[pX][pY].shape = JokoSokoTile.EMPTY;
                pY++;
            }   
        }
        
        // Runs for every key except the soft keys while end is 0, so score counts presses, not
        // successful moves; it may set end to 1 and switch to the result form.
        checkIfGameIsOver();
        repaint();
        // Flipped after every handled key, so successive presses alternate between the 1 and 2
        // pose of each direction.
        armsFlag = !armsFlag;         
        }
            
    }

}
