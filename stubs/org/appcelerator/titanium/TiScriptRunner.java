/*
 * Stand-in of the Titanium mobile runtime, the host program that loads the app's compiled scripts.
 * It holds only the members that the scripts call. No screen is drawn: a view is an object holding
 * its properties, and standard input is the device, each line JavaScript run in the app's scope.
 */
package org.appcelerator.titanium;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.xml.sax.helpers.DefaultHandler;

public class TiScriptRunner
{
	/** The running app's scope; null while no app runs. */
	private static ScriptableObject appScope;
	/** The started script's package: Titanium.include('x.js') runs its class x. */
	private static String scriptPackage;
	/** The calls that setTimeout holds back: {time due in ms, function}. */
	private static final List<Object[]> timers = new ArrayList<>();
	private static Scriptable viewPrototype;
	private static Scriptable clientPrototype;

	private interface Body
	{
		Object run(Context cx, Scriptable self, Object[] args) throws Exception;
	}

	/** A photo's bytes, as the gallery hands them to the app. */
	public static class TiBlob
	{
		public final String name;
		public final byte[] bytes;

		TiBlob(String name, byte[] bytes)
		{
			this.name = name;
			this.bytes = bytes;
		}
	}

	/** A view, a window or Titanium.App: an object with the functions registered per event. */
	private static class Proxy extends NativeObject
	{
		final Map<String, List<Callable>> listeners = new HashMap<>();
	}

	/** Titanium.Network's HTTP client: what setTimeout and open were given. */
	private static class HTTPClient extends NativeObject
	{
		int timeout;
		String method;
		String url;
	}

	/**
	 * Called from the command line, plays the host: runs the script in a new app scope, then the
	 * console. Called while an app runs (Titanium.include), runs the script in that app's scope.
	 */
	public static void main(Script script, String[] args)
	{
		if (appScope != null) {
			script.exec(Context.getCurrentContext(), appScope);
			return;
		}
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			appScope = cx.initStandardObjects();
			scriptPackage = script.getClass().getPackage().getName();
			defineRuntime(cx);
			script.exec(cx, appScope);
			console(cx);
		} catch (Exception e) {
			throw Context.throwAsScriptRuntimeEx(e);
		} finally {
			appScope = null;
			timers.clear();
			Context.exit();
		}
	}

	private static void defineRuntime(Context cx)
	{
		viewPrototype = cx.newObject(appScope);
		method(viewPrototype, "add", (c, self, a) -> ScriptableObject.callMethod(c, (Scriptable) self.get("children", self), "push", a));
		method(viewPrototype, "addEventListener", TiScriptRunner::addEventListener);
		method(viewPrototype, "fireEvent", TiScriptRunner::fireEvent);
		method(viewPrototype, "show", flag("visible", true));
		method(viewPrototype, "open", flag("visible", true));
		method(viewPrototype, "hide", flag("visible", false));
		method(viewPrototype, "focus", flag("focused", true));
		method(viewPrototype, "blur", flag("focused", false));
		method(viewPrototype, "toBlob", (c, self, a) -> ScriptableObject.getProperty(self, "image"));

		Scriptable ui = cx.newObject(appScope);
		for (String name : new String[] {"createWindow", "createView", "createImageView", "createTextField", "createButton", "createLabel", "createProgressBar"})
			method(ui, name, TiScriptRunner::createView);
		for (String name : new String[] {"KEYBOARD_DEFAULT", "RETURNKEY_DEFAULT", "INPUT_BORDERSTYLE_ROUNDED"})
			ui.put(name, ui, name);
		Proxy app = new Proxy();
		app.setParentScope(appScope);
		method(app, "addEventListener", TiScriptRunner::addEventListener);
		method(app, "fireEvent", TiScriptRunner::fireEvent);
		Scriptable api = cx.newObject(appScope);
		method(api, "info", (c, self, a) -> print("[INFO] " + Context.toString(a[0])));
		Scriptable platform = cx.newObject(appScope);
		// Defaults to android unless the setting is given, whatever the machine; Titanium reports
		// the device's platform.
		platform.put("osname", platform, System.getProperty("titanium.platform.osname", "android"));
		Scriptable media = cx.newObject(appScope);
		method(media, "openPhotoGallery", TiScriptRunner::openPhotoGallery);
		clientPrototype = cx.newObject(appScope);
		method(clientPrototype, "setTimeout", (c, self, a) -> {
			((HTTPClient) self).timeout = (int) Context.toNumber(a[0]);
			return Undefined.instance;
		});
		method(clientPrototype, "open", (c, self, a) -> {
			((HTTPClient) self).method = Context.toString(a[0]);
			((HTTPClient) self).url = Context.toString(a[1]);
			return Undefined.instance;
		});
		method(clientPrototype, "send", TiScriptRunner::send);
		Scriptable network = cx.newObject(appScope);
		method(network, "createHTTPClient", (c, self, a) -> {
			HTTPClient client = new HTTPClient();
			client.setParentScope(appScope);
			client.setPrototype(clientPrototype);
			client.put("status", client, 0);
			client.put("responseText", client, "");
			return client;
		});

		Scriptable titanium = cx.newObject(appScope);
		titanium.put("UI", titanium, ui);
		titanium.put("App", titanium, app);
		titanium.put("API", titanium, api);
		titanium.put("Platform", titanium, platform);
		titanium.put("Media", titanium, media);
		titanium.put("Network", titanium, network);
		method(titanium, "include", TiScriptRunner::include);
		appScope.put("Titanium", appScope, titanium);
		appScope.put("Ti", appScope, titanium);
		// Prints one line joined by " | " instead of showing a dialog, unlike Titanium.
		method(appScope, "alert", (c, self, a) -> print("[ALERT] " + Arrays.stream(a).map(Context::toString).collect(Collectors.joining(" | "))));
		// Due calls run only before the next console line or at the end of input, unlike Titanium,
		// where they run on their own.
		method(appScope, "setTimeout", (c, self, a) -> {
			timers.add(new Object[] {System.currentTimeMillis() + (long) Context.toNumber(a[1]), a[0]});
			return Undefined.instance;
		});
	}

	private static void method(Scriptable owner, String name, Body body)
	{
		BaseFunction function = new BaseFunction() {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args)
			{
				try {
					return Context.javaToJS(body.run(cx, self, args), appScope);
				} catch (Exception e) {
					throw Context.throwAsScriptRuntimeEx(e);
				}
			}
		};
		ScriptRuntime.setFunctionProtoAndParent(function, appScope);
		owner.put(name, owner, function);
	}

	private static Body flag(String name, boolean value)
	{
		return (c, self, a) -> {
			self.put(name, self, value);
			return Undefined.instance;
		};
	}

	private static Object print(String line)
	{
		System.out.println(line);
		return Undefined.instance;
	}

	/** Every create function: an object holding the given properties, with the view's functions. */
	private static Object createView(Context cx, Scriptable self, Object[] args)
	{
		Proxy view = new Proxy();
		view.setParentScope(appScope);
		view.setPrototype(viewPrototype);
		Scriptable properties = (Scriptable) args[0];
		for (Object id : properties.getIds())
			view.put(id.toString(), view, properties.get(id.toString(), properties));
		view.put("children", view, cx.newArray(appScope, 0));
		return view;
	}

	private static Object addEventListener(Context cx, Scriptable self, Object[] args)
	{
		((Proxy) self).listeners.computeIfAbsent(Context.toString(args[0]), name -> new ArrayList<>()).add((Callable) args[1]);
		return Undefined.instance;
	}

	private static Object fireEvent(Context cx, Scriptable self, Object[] args)
	{
		Object event = args.length > 1 && args[1] != Undefined.instance ? args[1] : cx.newObject(appScope);
		for (Callable listener : new ArrayList<>(((Proxy) self).listeners.getOrDefault(Context.toString(args[0]), List.of())))
			listener.call(cx, appScope, self, new Object[] {event});
		return Undefined.instance;
	}

	/** The phone's gallery: hands the file named by titanium.media.gallery to the success function. */
	private static Object openPhotoGallery(Context cx, Scriptable self, Object[] args) throws Exception
	{
		// Hands over the configured file at once and calls success before returning; Titanium
		// waits for the user's choice, which may also be a cancel.
		Path file = Paths.get(System.getProperty("titanium.media.gallery", ""));
		Scriptable event = cx.newObject(appScope);
		event.put("media", event, Context.javaToJS(new TiBlob(String.valueOf(file.getFileName()), Files.readAllBytes(file)), appScope));
		Callable success = (Callable) ScriptableObject.getProperty((Scriptable) args[0], "success");
		return success.call(cx, appScope, self, new Object[] {event});
	}

	/**
	 * Posts the entries of the dictionary as multipart/form-data, a blob as a file part and anything
	 * else as text, to the URL given to open, its scheme, host and port replaced by the setting
	 * titanium.network.base when set. Calls onsendstream as the body is written, then onload, or
	 * onerror on a status of 400 or more or an I/O error; this is the client.
	 */
	private static Object send(Context cx, Scriptable self, Object[] args) throws Exception
	{
		// Runs the whole request before returning, so onload or onerror is called inside send; in
		// Titanium send returns at once and the handlers come later.
		HTTPClient client = (HTTPClient) self;
		String boundary = "TiBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Scriptable entries = (Scriptable) args[0];
		for (Object id : entries.getIds()) {
			Object value = entries.get(id.toString(), entries);
			value = value instanceof Wrapper ? ((Wrapper) value).unwrap() : value;
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + id + "\"";
			byte[] content = value instanceof TiBlob ? ((TiBlob) value).bytes : Context.toString(value).getBytes(StandardCharsets.UTF_8);
			if (value instanceof TiBlob)
				head += "; filename=\"" + ((TiBlob) value).name + "\"\r\nContent-Type: application/octet-stream";
			body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		byte[] bytes = body.toByteArray();
		String base = System.getProperty("titanium.network.base");
		Scriptable event = cx.newObject(appScope);
		try {
			URL url = new URL(base == null ? client.url : base + new URL(client.url).getFile());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(client.timeout);
			connection.setReadTimeout(client.timeout);
			connection.setRequestMethod(client.method);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream()) {
				for (int sent = 0; sent < bytes.length;) {
					int length = Math.min(8192, bytes.length - sent);
					out.write(bytes, sent, length);
					sent += length;
					Scriptable progress = cx.newObject(appScope);
					progress.put("progress", progress, (double) sent / bytes.length);
					callHandler(cx, client, "onsendstream", progress);
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] answer = in == null ? new byte[0] : in.readAllBytes();
			client.put("status", client, status);
			client.put("responseText", client, new String(answer, StandardCharsets.UTF_8));
			client.put("responseXML", client, Context.javaToJS(parseXML(answer), appScope));
			if (status < 400)
				return callHandler(cx, client, "onload", event);
			event.put("error", event, status + " " + connection.getResponseMessage());
		} catch (IOException e) {
			event.put("error", event, e.getMessage());
		}
		return callHandler(cx, client, "onerror", event);
	}

	private static Object callHandler(Context cx, Scriptable client, String name, Scriptable event)
	{
		Object handler = ScriptableObject.getProperty(client, name);
		return handler instanceof Callable ? ((Callable) handler).call(cx, appScope, client, new Object[] {event}) : Undefined.instance;
	}

	/** The answer's parsed document, or null when it is not XML. */
	private static Object parseXML(byte[] answer)
	{
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(answer));
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs each named script ('x.js') of the started script's package, in order. */
	private static Object include(Context cx, Scriptable self, Object[] args) throws Exception
	{
		for (Object name : args)
			Class.forName(scriptPackage + "." + Context.toString(name).replaceFirst("\\.js$", "")).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		return Undefined.instance;
	}

	/**
	 * Each line of standard input is evaluated in the app's scope, after the setTimeout calls that
	 * are due. At the end of input it waits for those still pending.
	 */
	private static void console(Context cx) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			runTimers(cx, false);
			String source = line;
			report(() -> {
				Object value = cx.evaluateString(appScope, source, "console", 1, null);
				if (value != Undefined.instance)
					print(Context.toString(value));
			});
		}
		runTimers(cx, true);
	}

	private static void runTimers(Context cx, boolean wait) throws InterruptedException
	{
		for (;;) {
			Object[] next = null;
			for (Object[] timer : timers)
				if (next == null || (long) timer[0] < (long) next[0])
					next = timer;
			if (next == null)
				return;
			long delay = (long) next[0] - System.currentTimeMillis();
			if (delay > 0 && !wait)
				return;
			Thread.sleep(Math.max(delay, 0));
			timers.remove(next);
			Callable function = (Callable) next[1];
			report(() -> function.call(cx, appScope, appScope, new Object[0]));
		}
	}

	/** A script error is printed as one line, and the console goes on. */
	private static void report(Runnable work)
	{
		try {
			work.run();
		} catch (RhinoException e) {
			print("[ERROR] " + e.details());
		}
	}
}
