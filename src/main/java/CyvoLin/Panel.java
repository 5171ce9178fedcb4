/*
 * Full-screen canvas base that subclasses extend through draw, UP and DOWN, with a three-item
 * pop-up menu and a download view layered on top. keyPressed sends keys to DownLoadView while
 * downLoadMode is set, to the menu while it is open, and otherwise starts a KeyThread for the menu
 * key or passes the key to DOWN. paint follows the same order: the download view alone, or draw
 * followed by the menu overlay.
 */
package CyvoLin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Panel extends Canvas {
	// menu
	boolean menuOpen;
	boolean downLoadMode = false;
	private int menuX, menuY, menuWidth, menuHeight;
	private int menuIndex;
	// async key
	private Thread keyThread;
	// menu key
	public static int key = Canvas.KEY_NUM0;
	// font
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Panel() {
		super.setFullScreenMode(true);
		int width = super.getWidth();
		int height = super.getHeight();
		DownLoadView.instance.setSize(width, height);
		// menu
		menuWidth = font.stringWidth("Background") + 6;
		menuHeight = font.getHeight() * 3 + 6;
		// Centres the menu; >> binds looser than -, so this is (width - menuWidth) / 2.
		menuX = width - menuWidth >> 1;
		menuY = height - menuHeight >> 1;
	}

	protected void draw(Graphics g) {
	}
	protected void UP(int key) {
	}
	protected void DOWN(int key) {
	}

	protected void keyPressed(int key) {
		if (downLoadMode) {
			DownLoadView.instance.keyPressed(key, this);
			return;
		}
		if (menuOpen) {
			// UP and DOWN wrap around items 0 to 2; any other key that is not FIRE closes the
			// menu.
			switch (getGameAction(key)) {
				case Canvas.UP :
					if (menuIndex > 0) {
						menuIndex--;
						break;
					}
					menuIndex = 2;
					break;
				case Canvas.DOWN :
					if (menuIndex < 2) {
						menuIndex++;
						break;
					}
					menuIndex = 0;
					break;
				case Canvas.FIRE :
					menuOpen = false;
					switch (menuIndex) {
						case 0 :
							downLoadMode = true;
							break;
						case 1 :
							// Background item: clears the current screen and tells the platform
							// the MIDlet is paused.
							MIDlet.display.setCurrent(null);
							MIDlet.m.notifyPaused();
							break;
						case 2 :
							MIDlet.showSettings(this);
							break;
					}
					repaint();
					return;
				default :
					menuOpen = false;
			}
			repaint();
			return;
		}
		// Pressing the menu key starts a KeyThread, and keyReleased interrupts it when the key
		// comes up.
		if (key == Panel.key) {
			(keyThread = new KeyThread(this)).start();
			return;
		}
		DOWN(key);
	}
	protected void keyReleased(int key) {
		if (!menuOpen && !downLoadMode) {
			if (Panel.key == key && keyThread != null) {
				keyThread.interrupt();
				return;
			}
			UP(key);
		}
	}

	protected void paint(Graphics g) {
		// Removes any translation left from earlier drawing so that painting starts at the screen
		// origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		int w = super.getWidth();
		int h = super.getHeight();
		g.setClip(0, 0, w, h);
		if (downLoadMode) {
			DownLoadView.instance.paint(g);
			return;
		}
		draw(g);
		if (menuOpen) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.translate(menuX, menuY);
			g.setFont(font);
			g.setColor(0);
			g.fillRect(0, 0, menuWidth, menuHeight);
			int rowHeight = (font.getHeight() + 1);
			g.setColor(0x999911);
			// Highlights the selected row, moved down by the row height times menuIndex.
			g.fillRoundRect(0, rowHeight * menuIndex + 1, menuWidth, rowHeight, 10, rowHeight);
			g.setColor(0xFFFFFF);
			g.drawString("Task details", menuWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Background", menuWidth >> 1, rowHeight + 1, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Settings", menuWidth >> 1, (rowHeight << 1) + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
