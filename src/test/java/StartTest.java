/*
 * Starts the game through GamePlay and checks that it opens on screen id 0, with a current screen
 * and a 176 by 204 view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletStartsOnTheLanguageChoice() throws Exception
	{
		GameScreen game = GamePlay.start();
		assertEquals(0, game.screenId);
		assertNotNull(GamePlay.screen());
		assertEquals(176, game.getViewW());
		assertEquals(204, game.getViewH());
	}
}
