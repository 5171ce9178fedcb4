/*
 * Exercises the menu and game start-up through simulated key presses on the emulator. The tests
 * run in name order because the second continues from the menu state the first leaves. The MIDlet
 * returned by Host.start is kept in a static field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import CyvoLin.Host;
import CyvoLin.Panel;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	static MainMidlet midlet;

	@BeforeClass
	public static void startSuite() {
		midlet = (MainMidlet) Host.start(StartTest.class);
	}

	static DispatchThread dispatchLoop() {
		// Ten spare slots, because enumerate drops threads beyond the array's length; the search
		// wants the DispatchThread whose mode is -1.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i] instanceof DispatchThread && ((DispatchThread) threads[i]).mode == -1) {
				return (DispatchThread) threads[i];
			}
		}
		return null;
	}

	// the first line of the screen, painted from the menu's off-screen buffer, in the selection's color
	static int selectedLine() {
		Image screen = Image.createImage(MainMidlet.menu.getWidth(), MainMidlet.menu.getHeight());
		Host.display().paint(screen.getGraphics());
		int[] column = new int[screen.getHeight()];
		// Reads column x=2 from top to bottom, one pixel per row. The alpha byte is masked off
		// before the color is matched, and -1 means no row matched.
		screen.getRGB(column, 0, 1, 2, 0, 1, column.length);
		for (int y = 0; y < column.length; y++) {
			if ((column[y] & 0xffffff) == 0x999911) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void a_shortPressGoesToTheAppLongPressOpensTheMenu() throws Exception {
		assertTrue(Host.current() instanceof MenuCanvas);
		int start = selectedLine();
		assertTrue(start > 0);
		// Panel.key is set here and restored to KEY_NUM0 at the end of the test.
		Panel.key = -2;
		Host.press(new int[] { -2, -2, -5 });
		assertEquals("1", MenuCanvas.settings[2]);
		assertTrue(selectedLine() > start);
		Host.openMenu(2);
		assertEquals("Setting", Host.current().getTitle());
		Host.command("Back");
		Host.press(new int[] { -5, -1, -1 });
		assertEquals("0", MenuCanvas.settings[2]);
		Panel.key = Canvas.KEY_NUM0;
	}

	@Test
	public void b_menuStartsTheGameWithItsOptionsThenPauseResumeAndExit() throws Exception {
		Host.press(new int[] { -2, -2, -2, -5, -1, -1, -1, -5 });
		assertEquals("1", MenuCanvas.settings[3]);
		assertTrue(MainMidlet.started);
		assertEquals(2, MainMidlet.game.mode);
		DispatchThread loop = dispatchLoop();
		assertTrue(loop.isAlive());

		GameEngine game = MainMidlet.game;
		// Pausing and resuming the MIDlet must keep the same GameEngine instance.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Host.settle();
		Host.press(-5);
		assertSame(game, MainMidlet.game);

		// Two more presses leave the game, and the dispatch thread must then end within one
		// second.
		Host.press(new int[] { -2, -5 });
		assertFalse(MainMidlet.started);
		loop.join(1000);
		assertFalse(loop.isAlive());
		assertFalse(Host.current() instanceof MenuCanvas);
	}
}
