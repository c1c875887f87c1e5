/*
 * Drives the emulated keypad to check three things: a profile name, player type and mute setting
 * come back after the MIDlet exits and starts again on a file record store; a blank name leaves
 * the old one in place; and the highscore tables keep sorted, capped rows. Every test shares the
 * one emulator started before the class, and each expects the main menu on screen.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProfileTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Gives the emulator a new empty home directory, so the file record store starts with
		// nothing saved from earlier runs.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Midlet.start("--rms", "file");
	}

	@Test
	public void profileAndSoundSurviveExitAndRestart() throws Exception
	{
		GameStage stage = Midlet.stage();
		Midlet.keys("8885");
		assertEquals(GameStage.MENU_PROFILE, stage.menu_id);
		Midlet.press('5');
		Midlet.textBox("Ripley", Command.OK);
		// The assertions below show that these two keys leave the name as typed and set player
		// type 1.
		Midlet.keys("86");
		assertEquals("Ripley", stage.getRealName(false));
		assertEquals(1, GameStage.player_type);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.keys("885");
		assertEquals(GameStage.MENU_SETTINGS, stage.menu_id);
		assertFalse(DeviceImage.muteSound);
		Midlet.press('5');
		assertTrue(DeviceImage.muteSound);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.keys("25");
		assertEquals(GameStage.MENU_SURE, stage.menu_id);
		Midlet.press('5');
		// Confirming on the sure menu ends the MIDlet, and the wait runs until the current MIDlet
		// is no longer a Main.
		assertTrue(Midlet.waitFor(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main)));

		// a new start is a new VM on a phone: what the record store keeps must come back
		Main.running = true;
		// Without clearing these statics, the checks after the restart would pass on values left
		// in memory rather than on what was saved.
		GameStage.profile_name = "";
		GameStage.player_type = 0;
		DeviceImage.muteSound = false;
		Midlet.start("--rms", "file");
		assertEquals("Ripley", Midlet.stage().getRealName(false));
		assertEquals(1, GameStage.player_type);
		assertTrue(DeviceImage.muteSound);
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception
	{
		// A known name set straight in the field, which the blank entry below must leave
		// untouched.
		GameStage.profile_name = "Hicks";
		Midlet.keys("8885");
		Midlet.press('5');
		// Three spaces count as an empty name.
		Midlet.textBox("   ", Command.OK);
		assertEquals("Hicks", Midlet.stage().getRealName(false));
		Midlet.press(Midlet.SOFT_RIGHT);
		assertEquals(GameStage.MENU_MAIN, Midlet.stage().menu_id);
	}

	@Test
	public void highscoreTablesKeepTheirOrderAndLength() throws Exception
	{
		GameStage stage = Midlet.stage();
		// Only the five highest scores stay, in descending order: 300, 100, 500, 200 and 400 fill
		// the table, 50 is below 100 and is dropped, and 600 enters at the top and pushes out 100.
		long[] scores = {300, 100, 500, 200, 400, 50, 600};
		for( long score : scores )
		{
			MovingObject.totalScore = score;
			stage.processHighScore(false);
		}
		MovingObject.totalScore = 70;
		// With true the score goes to the second table, which then holds this single row.
		stage.processHighScore(true);
		assertArrayEquals(new long[] {600, 500, 400, 300, 200}, GameStage.hs_scores[0]);
		assertEquals(70, GameStage.hs_scores[1][0]);
		assertNull(GameStage.hs_names[1][1]);
		Midlet.keys("88885");
		assertEquals(GameStage.MENU_HIGHSCORE, stage.menu_id);
		// Six lines, with the first score at index 1; '6' then shows the other table.
		assertEquals(6, stage.menu_text.length);
		assertTrue(stage.menu_text[1].endsWith("600"));
		Midlet.press('6');
		assertTrue(stage.menu_text[1].endsWith("70"));
		Midlet.press('5');
		assertEquals(GameStage.MENU_MAIN, stage.menu_id);
	}
}
