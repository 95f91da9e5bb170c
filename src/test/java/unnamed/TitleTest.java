package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends GameTest {
	@Test
	public void launchReachesTitle() {
		assertEquals(1, top().screenType);
	}
}
