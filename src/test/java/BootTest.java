import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
	@Test
	public void bootsToTheMainMenuAndMovesThroughItsEntries() throws Exception
	{
		Midlet.start();
		GameStage stage = Midlet.stage();
		assertNotNull(DeviceImage.sprites[12][0].image);
		assertNotNull(DeviceImage.sprites[65][0].image);
		assertEquals(7, stage.menu_items.length);
		Midlet.keys("88");
		assertEquals(2, stage.menu_sel);
		Midlet.press('2');
		assertEquals(1, stage.menu_sel);
	}
}
