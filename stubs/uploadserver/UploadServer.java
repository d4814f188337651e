/*
 * Replacement of the upload server that result.java posts the photo to, which no machine here can
 * reach. It takes the same form at the same path on 127.0.0.1, checks the account against those it
 * was started with, and keeps each photo, with its title beside it, under <folder>/<email>/.
 */
package uploadserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer
{
	/** Usage: UploadServer port folder email=password ... */
	public static void main(String[] args) throws IOException
	{
		Map<String, String> accounts = new HashMap<>();
		for (int i = 2; i < args.length; i++)
			accounts.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), accounts);
		System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Port 0 takes a free port; stop the server with its stop(0). */
	public static HttpServer start(int port, Path folder, Map<String, String> accounts) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MyScrapbook/Mobile/ScrapbookUpload.aspx", exchange -> {
			byte[] answer = answer(exchange, folder, accounts).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * A refused login answers neither an err element nor Success; a missing or empty image answers
	 * an err element whose msg says so.
	 */
	private static String answer(HttpExchange exchange, Path folder, Map<String, String> accounts) throws IOException
	{
		Map<String, String> fileNames = new HashMap<>();
		Map<String, byte[]> fields = fields(exchange, fileNames);
		String email = text(fields.get("FormFieldEmail"));
		if (!accounts.containsKey(email) || !accounts.get(email).equals(text(fields.get("FormFieldPassword"))))
			return "<upload><login>refused</login></upload>";
		if (!fileNames.containsKey("FormFieldImageFile"))
			return "<upload><err msg=\"No image was sent\"/></upload>";
		if (fields.get("FormFieldImageFile").length == 0)
			return "<upload><err msg=\"The image is empty\"/></upload>";
		Path dir = Files.createDirectories(folder.resolve(email));
		Path image = Files.createTempFile(dir, "photo-", "-" + Paths.get(fileNames.get("FormFieldImageFile")).getFileName());
		Files.write(image, fields.get("FormFieldImageFile"));
		Files.write(Paths.get(image + ".txt"), fields.getOrDefault("FormFieldTitle", new byte[0]));
		return "<upload><msg>Success</msg></upload>";
	}

	private static String text(byte[] field)
	{
		return field == null ? null : new String(field, StandardCharsets.UTF_8);
	}

	/** The multipart/form-data parts by name; the file parts' names go into fileNames. */
	private static Map<String, byte[]> fields(HttpExchange exchange, Map<String, String> fileNames) throws IOException
	{
		Map<String, byte[]> fields = new HashMap<>();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.contains("boundary="))
			return fields;
		// ISO-8859-1 maps each byte to one char and back, so a file part keeps its bytes.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			if (headEnd < 0 || !name.find() || name.start() > headEnd)
				continue;
			fields.put(name.group(1), part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			if (name.group(3) != null)
				fileNames.put(name.group(1), name.group(3));
		}
		return fields;
	}
}
