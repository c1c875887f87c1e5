import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* starts the MIDlet Main in MicroEmulator headless, with the system class loader so that
   the tests read the state of the classes that the emulator runs, and drives it by its keys */
public class Midlet
{
	/**
	 * Negative codes, so they never clash with the character codes that keys() sends for digits.
	 */
	public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

	public static void start(String... options) throws Exception
	{
		// Caller options go first, so the MIDlet class name "Main" stays the last argument.
		String[] args = {"--usesystemclassloader", "--device", "device/device.xml", "Main"};
		String[] all = new String[options.length + args.length];
		System.arraycopy(options, 0, all, 0, options.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		Headless.main(all);
		// Returns only once the main menu is up in mode 2, waiting up to 20 s; tests may send keys
		// straight away.
		if( !waitFor(20000, () -> stage() != null && stage().menu_id == GameStage.MENU_MAIN && stage().mode == 2) )
			throw new AssertionError("the main menu did not come up");
	}

	public static GameStage stage()
	{
		return DeviceUtils.instance == null ? null : DeviceUtils.instance.currentGameStage;
	}

	public static InGame game()
	{
		GameStage stage = stage();
		return stage instanceof InGame ? (InGame) stage : null;
	}

	/* a key press and release, each seen by a tick of the game */
	public static void press(int keyCode) throws Exception
	{
		DeviceUtils.instance.keyPressed(keyCode);
		// A full press takes about 180 ms, so keys("8885") takes about 720 ms.
		Thread.sleep(90);
		DeviceUtils.instance.keyReleased(keyCode);
		Thread.sleep(90);
	}

	/* phone keys; '>' is the right soft key */
	public static void keys(String keys) throws Exception
	{
		// Digits are sent as their char codes; for example '8' is 56.
		for( int i = 0 ; i < keys.length() ; i++ )
			press(keys.charAt(i) == '>' ? SOFT_RIGHT : keys.charAt(i));
	}

	/* types the text into the TextBox on screen and gives its command of that type */
	public static void textBox(String text, int commandType) throws Exception
	{
		if( !waitFor(5000, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox) )
			throw new AssertionError("no TextBox");
		TextBox box = (TextBox) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		box.setString(text);
		// getCommands is not public, so it is read by reflection. Every command of the given type
		// is fired, and none is fired if no type matches.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for( Object c : (Vector<?>) commands.invoke(box) )
			if( ((Command) c).getCommandType() == commandType )
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, box);
		// The result is ignored: after 5 s this returns even if the game screen is not back.
		waitFor(5000, () -> DeviceUtils.tickAllowed && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == DeviceUtils.instance);
	}

	/**
	 * Polls every 20 ms and checks once more after the deadline. Exceptions from cond propagate to
	 * the caller.
	 */
	public static boolean waitFor(long ms, Callable<Boolean> cond) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while( System.currentTimeMillis() < end )
		{
			if( Boolean.TRUE.equals(cond.call()) )
				return true;
			Thread.sleep(20);
		}
		return Boolean.TRUE.equals(cond.call());
	}

	/* opens a story level (0..11) or a skirmish map (0..3) through GameStage's loading stage */
	public static InGame play(boolean skirmish, int index) throws Exception
	{
		GameStage.game_mode = skirmish ? InGame.LEVEL_MODE_SKIRMISH : InGame.LEVEL_MODE_STORY;
		if( skirmish )
			GameStage.skirmish_map = index;
		else
			GameStage.selectedLevel = index;
		// Needs a current stage, so start() must have run.
		stage().level_start();
		if( !waitFor(20000, () -> game() != null) )
			throw new AssertionError("the level did not load");
		return game();
	}
}
