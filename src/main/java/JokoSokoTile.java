/*
 * Holds one board cell: shape says what occupies it, and target, kept apart from shape, marks a
 * goal cell, so a block standing on a goal is drawn differently from one elsewhere. drawTile maps
 * the cell's column and row to pixels and paints a background, then the shape's graphic.
 */
import javax.microedition.lcdui.Graphics;

class JokoSokoTile {

    /**
     * Shape codes used by drawTile's switch; a cell holds exactly one at a time.
     */
    static final int EMPTY = 0;
    static final int SMILY = 1;
    static final int WALL = 2;
    static final int BRICK = 3;
    static final int TARGET_PLACE = 4;
    static final int OBSTACLE = 5;

    int shape;
    /**
     * Goal marker, independent of shape, so it survives a block or the smily moving on and off the
     * cell.
     */
    boolean target;

    JokoSokoTile(int shape) {
        this.shape = shape;
        target = false;
    }

    JokoSokoTile(boolean target) {
        this.target = target;
        shape = EMPTY;
    }

    /**
     * x and y arrive as column and row and are reused as the pixel origin of an inner box of side
     * square-4. With square 12, shiftX 5 and column 3, x = 5 + 36 + 2 = 43 and w = 8, and the
     * background fill spans pixels 42 to 52. smily indexes JokoSoko.smily and only matters for the
     * SMILY shape.
     */
    public void drawTile(int x, int  y, int square, int shiftX, int shiftY, Graphics g, int smily) {
        int w = square - 4;
        int h = square - 4;
        x = (shiftX + x*square) + 2;
        y = (shiftY + y*square) + 2;
        g.setColor(255, 200, 0);
        g.fillRect(x - 1, y - 1, w + 3, h + 3);
        switch(shape) {
            case EMPTY:
                if(target) {
                    g.setColor(100, 0, 0);
                    g.drawRect(x, y, w, h);
                    g.drawRect(x + 2, y + 2, w - 4, h - 4);
                }
                break;
            case SMILY:
                g.drawImage(JokoSoko.smily[smily], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            case WALL:
                g.setColor(0, 160, 0);
                g.fillRect(x - 1, y - 1, w + 3, h + 3);
                g.setColor(0, 240, 0);
                g.drawLine(x, y - 1, (x + w) + 1, y - 1);
                g.drawLine(x - 2, y - 2, x - 2, (y + h) + 2);
                g.setColor(0, 0, 0);
                g.drawLine((x + w) + 2, y - 2, (x + w) + 2, (y + h) + 2);
                g.drawLine(x - 2, (y + h) + 2, (x + w) + 2, (y + h) + 2);
                break;
            case BRICK:
                g.setColor(170, 170, 200);
                // A brick on a target is drawn as an outline with an X instead of a raised block.
                if(!target) {
                    g.fillRect(x - 1, y - 1, w + 2, h + 2);
                    g.setColor(200, 200, 240);
                    g.drawLine(x - 1, y - 1, (x + w) + 1, y - 1);
                    g.drawLine(x - 1, y - 1, x - 1, (y + h) + 1);
                    g.setColor(70, 70, 100);
                    g.drawLine((x + w) + 1, y - 1, (x + w) + 1, (y + h) + 1);
                    g.drawLine(x - 1, (y + h) + 1, (x + w) + 1, (y + h) + 1);
                } else {
                    g.drawRect(x, y, w, h);
                    g.drawLine(x + 1, y + 1, (x + w), (y + h));
                    g.drawLine(x + 1, (y + h) - 1, (x + w) - 1, y + 1);
                }
                break;
            case OBSTACLE:
                g.setColor(255, 155, 255);
                // Starts at x - 2, the cell's own origin, and covers the full square.
                g.fillRect(x - 2, y - 2, square, square);
                g.setColor(255, 204, 255);
                g.drawLine(x - 1, y - 1, (x + w) + 2, y - 1);
                g.drawLine(x - 1, y - 1, x - 1, (y + h) + 1);
                g.setColor(155, 100, 155);
                g.drawLine((x + w) + 1, y - 1, (x + w) + 1, (y + h) + 1);
                g.drawLine(x - 1, (y + h) + 1, (x + w) + 1, (y + h) + 1);
                break;
        }
    }
}
