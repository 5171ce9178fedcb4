/*
 * Draws a five-row menu and changes it from key codes: UP and DOWN move the highlight with
 * wraparound, FIRE on row 0 loads options and begins through the midlet, on row 1 ends it, and on
 * the other rows flips a shared on/off flag. Each handled key redraws the whole screen.
 */
import CyvoLin.GamePanel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends GamePanel
{
	// entries 2 to 4 are the on/off options, "1" or "0" in settings
	private static final String entries[] = { "Start", "Exit", "Option 1", "Option 2", "Option 3" };
	/**
	 * A null entry marks a row drawn without an on/off suffix.
	 */
	public static String settings[] = { null, null, "0", "0", "0" };

	private MainMidlet midlet;
	private int selected;

	public MenuCanvas(MainMidlet midlet)
	{
		super(false);
		this.midlet = midlet;
		render();
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void DOWN(int key)
	{
		switch(getGameAction(key))
		{
		case Canvas.UP:
			// Adding the length before subtracting keeps the result non-negative, so row 0 wraps
			// to row 4.
			selected = (selected + entries.length - 1) % entries.length;
			break;
		case Canvas.DOWN:
			selected = (selected + 1) % entries.length;
			break;
		case Canvas.FIRE:
			if(selected == 0)
			{
				midlet.loadOptions();
				midlet.begin();
			}
			else if(selected == 1)
			{
				midlet.end();
				// Returns without redrawing.
				return;
			}
			else
			{
				settings[selected] = settings[selected].equals("1") ? "0" : "1";
			}
			break;
		default:
			// Actions not handled above skip the redraw.
			return;
		}
		render();
	}

	private void render()
	{
		Graphics g = getGraphics();
		int w = getWidth();
		int h = getHeight();
		Font font = Font.getDefaultFont();
		int rowHeight = font.getHeight() + 4;
		// Centers the rows vertically: a font height of 12 gives rows of 16, so with h = 200 the
		// first row starts at (200 - 80) / 2 = 60.
		int y = (h - rowHeight * entries.length) / 2;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		for(int i = 0; i < entries.length; i++, y += rowHeight)
		{
			if(i == selected)
			{
				g.setColor(0x999911);
				g.fillRect(0, y, w, rowHeight);
			}
			g.setColor(0xFFFFFF);
			String text = settings[i] == null ? entries[i] : entries[i] + (settings[i].equals("1") ? ": on" : ": off");
			g.drawString(text, w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		flushGraphics();
	}
}
