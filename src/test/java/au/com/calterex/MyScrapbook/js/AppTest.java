/*
 * Tests the login, chooser, caption and cancel behaviour of the app's screens. run swaps System.in
 * and System.out around one start of app.main, and lines builds the matching expected text;
 * UploadTest reuses both, along with LOG_IN. Settings go in as system properties that the runtime
 * reads at each start, and each test clears them afterwards.
 */
package au.com.calterex.MyScrapbook.js;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test starts the app as its main does, types on its console and reads what it prints. */
public class AppTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fills both fields and fires the Login click. The values match the one user UploadTest gives
	 * the server.
	 */
	static final String LOG_IN = "emailField.value = 'ann@example.com'; passwordField.value = 'pw1'; loginButton.fireEvent('click')";

	/**
	 * The gallery returns this three-byte file at every image click, so tests can compare
	 * theImage.bytes with [1, 2, 3].
	 */
	@Before
	public void gallery() throws Exception
	{
		Path photo = folder.newFile("beach.jpg").toPath();
		Files.write(photo, new byte[] {1, 2, 3});
		System.setProperty("titanium.media.gallery", photo.toString());
	}

	/**
	 * Clearing osname stops a test that set iphone from making the next start run with isAndroid
	 * false.
	 */
	@After
	public void clearSettings()
	{
		System.clearProperty("titanium.media.gallery");
		System.clearProperty("titanium.platform.osname");
	}

	/**
	 * Returns once the app has read every line and run any remaining timers. The old streams are
	 * restored in finally even when main throws.
	 */
	static String run(String... lines)
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			app.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Adds the final newline, because println ends every printed line.
	 */
	static String lines(String... lines)
	{
		return String.join("\n", lines) + "\n";
	}

	@Test
	public void startShowsTheLoginUnderTheHeader()
	{
		// true false true means showLogin showed the login, hid the chooser and open made the
		// window visible; 5 true means five views, with the header last.
		assertEquals(lines("true false true", "5 true"), run(
				"loginView.visible + ' ' + chooser.visible + ' ' + win.visible",
				"win.children.length + ' ' + (win.children[4] === headerView)"));
	}

	@Test
	public void logInKeepsTheTypedValuesAndShowsTheChooser()
	{
		// The first line's value is undefined, which the console does not print, so only the
		// second line appears.
		assertEquals(lines("ann@example.com pw1 true false"), run(LOG_IN + "; undefined",
				"usernameVal + ' ' + passwordVal + ' ' + chooser.visible + ' ' + loginView.visible"));
	}

	@Test
	public void headerClickShowsTheLoginAgain()
	{
		assertEquals(lines("true false"), run(LOG_IN + "; undefined", "headerView.fireEvent('click')",
				"loginView.visible + ' ' + chooser.visible"));
	}

	@Test
	public void choosingAPhotoShowsTheConfirmation()
	{
		// The photo's bytes reach theImage, and showConfirmation has raised the confirmation,
		// shown the caption and hidden the image control.
		assertEquals(lines("[1, 2, 3] true true false"), run(LOG_IN + "; undefined", "imageControl.fireEvent('click')",
				"java.util.Arrays.toString(theImage.bytes) + ' ' + (confirmation.top < 480) + ' ' + caption.visible + ' ' + imageControl.visible"));
	}

	@Test
	public void captionFollowsItsEventsAndThePlatform()
	{
		assertEquals(lines("At the beach", "[INFO] Helping Android along...", "true", "false", "true", "false", "40 54 0"), run(
				"caption.fireEvent('change', {value: 'At the beach'})", "photoCaption",
				"caption.fireEvent('touchstart')", "caption.focused",
				"caption.fireEvent('return')", "caption.focused",
				"caption.focus(); caption.focused", "chooser.fireEvent('click'); caption.focused",
				"caption.height + ' ' + caption.top + ' ' + caption.borderRadius"));
		// Set before the second run because osname and isAndroid are read at start. On iphone,
		// touchstart leaves the caption unfocused and the caption gets other sizes.
		System.setProperty("titanium.platform.osname", "iphone");
		assertEquals(lines("false", "30 49 15"), run("caption.fireEvent('touchstart'); caption.focused === true",
				"caption.height + ' ' + caption.top + ' ' + caption.borderRadius"));
	}

	@Test
	public void cancelRevertsTheImageControls()
	{
		// 500 is parkedTop, restored by revertImageControls after the Cancel click.
		assertEquals(lines("500 false true"), run(LOG_IN + "; undefined", "imageControl.fireEvent('click')",
				"cancelButton.fireEvent('click')", "confirmation.top + ' ' + caption.visible + ' ' + imageControl.visible"));
	}
}
