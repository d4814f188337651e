package au.com.calterex.MyScrapbook.js;

import static au.com.calterex.MyScrapbook.js.AppTest.LOG_IN;
import static au.com.calterex.MyScrapbook.js.AppTest.lines;
import static au.com.calterex.MyScrapbook.js.AppTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import uploadserver.UploadServer;

/** Send, through the app's console, to the upload server's replacement on a free port. */
public class UploadTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private Path photo;

	/**
	 * Chooses the photo and sends straight away, leaving the caption as it is.
	 */
	static final String CHOOSE_AND_SEND = "imageControl.fireEvent('click'); sendButton.fireEvent('click')";
	static final String DONE = "[INFO] got my response, http status code 200";

	@Before
	public void startServer() throws Exception
	{
		photo = folder.newFile("beach.jpg").toPath();
		Files.write(photo, new byte[] {1, 2, 3});
		System.setProperty("titanium.media.gallery", photo.toString());
		// Port 0 lets the system pick a free port, and getPort then reads the one it chose.
		server = UploadServer.start(0, folder.newFolder("uploads").toPath(), Map.of("ann@example.com", "pw1"));
		// Only the scheme, host and port come from this setting; the path stays the one the app
		// passed to open.
		System.setProperty("titanium.network.base", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer()
	{
		// stop(0) stops at once, without waiting for exchanges still in progress.
		server.stop(0);
		System.clearProperty("titanium.media.gallery");
		System.clearProperty("titanium.network.base");
	}

	@Test
	public void sendPostsThePhotoWithItsTitle() throws Exception
	{
		// Three sends: a typed caption, the hint text and an empty caption. No output is checked,
		// so the first line needs no trailing undefined.
		run(LOG_IN, "imageControl.fireEvent('click'); caption.fireEvent('change', {value: 'At the beach'})", "sendButton.fireEvent('click')",
				"imageControl.fireEvent('click'); caption.fireEvent('change', {value: caption.hintText})", "sendButton.fireEvent('click')",
				"imageControl.fireEvent('click'); caption.fireEvent('change', {value: ''})", "sendButton.fireEvent('click')");
		List<String> titles = new ArrayList<>();
		// Uploads are saved under the user's email, with titles in .txt files; every other file
		// must hold the three photo bytes.
		for (Path saved : Files.list(folder.getRoot().toPath().resolve("uploads/ann@example.com")).collect(Collectors.toList()))
			if (saved.toString().endsWith(".txt"))
				titles.add(Files.readString(saved));
			else
				assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved));
		// Sorting makes the check independent of listing order. The hint text and the empty
		// caption are both saved as a single space.
		Collections.sort(titles);
		assertEquals(List.of(" ", " ", "At the beach"), titles);
	}

	@Test
	public void successShowsDoneThenTheChooser()
	{
		// After Done!, the bar is hidden at 0 and result is showing. The sleep lets the timer come
		// due, and the next line runs it before being evaluated.
		assertEquals(lines(DONE, "Done! false 0 true", "false true"), run(LOG_IN + "; undefined", CHOOSE_AND_SEND,
				"resultLabel.text + ' ' + ind.visible + ' ' + ind.value + ' ' + result.visible",
				"java.lang.Thread.sleep(2100)", "result.visible + ' ' + chooser.visible"));
	}

	@Test
	public void errAnswerAlertsItsMessage() throws Exception
	{
		// An empty photo still gets status 200, and the server's message reaches an alert.
		Files.write(photo, new byte[0]);
		assertEquals(lines(DONE, "[ALERT] Well, this is awkward... | Error: The image is empty", "false true"), run(LOG_IN + "; undefined",
				CHOOSE_AND_SEND, "java.lang.Thread.sleep(2100)", "result.visible + ' ' + chooser.visible"));
	}

	@Test
	public void wrongPasswordAsksToLogInAgain()
	{
		// A wrong password also gets 200, then an alert and the login view instead of the chooser.
		assertEquals(lines(DONE, "[ALERT] Upload error | We had a problem posting your image. Please exit the app and login again.", "true false"),
				run(LOG_IN.replace("pw1", "pw2") + "; undefined", CHOOSE_AND_SEND, "java.lang.Thread.sleep(2100)",
						"loginView.visible + ' ' + chooser.visible"));
	}

	@Test
	public void noServerShowsTheConfirmationAgain()
	{
		// With the server stopped, the connection is refused. Result never shows and stays at 500,
		// while the confirmation and caption stay up.
		server.stop(0);
		assertEquals(lines("[INFO] STATUS 0 Connection refused", "[INFO] ", "[ALERT] Well, this is awkward... | We had a problem posting your image - please try again",
				"false 500 true true"), run(LOG_IN + "; undefined", CHOOSE_AND_SEND,
						"result.visible + ' ' + result.top + ' ' + (confirmation.top < 480) + ' ' + caption.visible"));
	}
}
