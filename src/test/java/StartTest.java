import static org.junit.Assert.*;

import org.junit.Test;

import CyvoLin.Host;

public class StartTest {

	@Test
	public void menuStartsTheGameSetsOptionsAndExits() throws Exception {
		MainMidlet midlet = (MainMidlet) Host.start(StartTest.class);
		assertTrue(Host.current() instanceof MenuCanvas);
		Host.press(-2);
		Host.press(-2);
		Host.press(-5);
		assertEquals("1", MenuCanvas.settings[2]);
	}
}
