/*
 * Imitates game-canvas calls on Panel: drawing goes to one off-screen image made at panel size on
 * first getGraphics, draw copies it to the screen, and flushGraphics only requests a repaint.
 */
package CyvoLin;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GamePanel extends Panel {

    public void flushGraphics() {
        repaint();
    }

    public void flushGraphics(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    protected Graphics getGraphics() {
        if (buffer == null)
            buffer = Image.createImage(super.getWidth(), super.getHeight());
        return buffer.getGraphics();
    }

    public void draw(Graphics g) {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Static, so every instance shares the one image.
     */
    private static Image buffer;

    public int getKeyStates() {
        return 0;
    }

    public GamePanel(boolean flag) {

    }
}
