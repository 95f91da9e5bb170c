/*
 * Picks the title's sixth entry and checks that the MIDlet is destroyed and that frameTime no
 * longer advances.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTest {
	@Test
	public void exitFromTheTitleEndsTheMidlet() throws Exception {
		titleEntry(5);
		engine.keyPressed(FIRE);
		waitFor(() -> destroyed(), 2000);
		long last = engine.frameTime;
		Thread.sleep(300);
		assertEquals("the loop has ended", last, engine.frameTime);
	}
}
