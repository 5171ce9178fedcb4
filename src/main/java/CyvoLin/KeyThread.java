/*
 * Sleeps 700 ms, then sets the panel's menuOpen and repaints; an interrupt during the wait instead
 * replays Panel.key as DOWN then UP.
 */
package CyvoLin;

public class KeyThread extends Thread {

    KeyThread(Panel panel) {
        this.panel = panel;
    }

    public void run() {
        try {
            Thread.sleep(700L);
            panel.menuOpen = true;
            panel.repaint();
        } catch (InterruptedException e) {
            panel.DOWN(Panel.key);
            panel.UP(Panel.key);
        }
    }
    private Panel panel;
}
