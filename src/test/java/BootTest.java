/*
 * Boots the MIDlet and checks the loaded sprite frames, the tile cache width and the seven main
 * entries ending in Exit. Then two '8' presses reach entry 2, '2' steps back to 1, two more '2'
 * presses wrap past 0 to 6, and '5' on Exit opens the confirmation menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
	@Test
	public void bootsToTheMainMenuAndMovesThroughItsEntries() throws Exception
	{
		Midlet.start();
		GameStage stage = Midlet.stage();
		// every frame of the general and the menu sprites has its image
		for( byte[] set : new byte[][] {DeviceImage.SGFX_GENERAL, DeviceImage.SGFX_MENU} )
			for( byte id : set )
				for( DeviceImage frame : DeviceImage.sprites[id] )
					assertNotNull("sprite " + id, frame.image);
		assertSame(DeviceImage.sprites[12], DeviceImage.body_blue);
		assertEquals(GameStage.gl_tilesInCache * InGame.TILE_WIDTH, GameStage.glCacheImage.getWidth());
		assertEquals(7, stage.menu_items.length);
		assertEquals(OObject.TXT_EXIT, stage.menu_items[6]);
		Midlet.keys("88");
		assertEquals(2, stage.menu_sel);
		Midlet.press('2');
		assertEquals(1, stage.menu_sel);
		Midlet.keys("22");
		assertEquals(6, stage.menu_sel);
		Midlet.press('5');
		assertEquals(GameStage.MENU_SURE, stage.menu_id);
	}
}
