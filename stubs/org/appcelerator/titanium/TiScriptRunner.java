/*
 * Stand-in of the Titanium mobile runtime, the host program that loads the app's compiled scripts.
 * It holds only the members that the scripts call. No screen is drawn: a view is an object holding
 * its properties, and standard input is the device, each line JavaScript run in the app's scope.
 */
package org.appcelerator.titanium;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class TiScriptRunner
{
	/** The running app's scope; null while no app runs. */
	private static ScriptableObject appScope;
	/** The started script's package: Titanium.include('x.js') runs its class x. */
	private static String scriptPackage;
	/** The calls that setTimeout holds back: {time due in ms, function}. */
	private static final List<Object[]> timers = new ArrayList<>();
	private static Scriptable viewPrototype;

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
		platform.put("osname", platform, System.getProperty("titanium.platform.osname", "android"));
		Scriptable media = cx.newObject(appScope);
		method(media, "openPhotoGallery", TiScriptRunner::openPhotoGallery);

		Scriptable titanium = cx.newObject(appScope);
		titanium.put("UI", titanium, ui);
		titanium.put("App", titanium, app);
		titanium.put("API", titanium, api);
		titanium.put("Platform", titanium, platform);
		titanium.put("Media", titanium, media);
		method(titanium, "include", TiScriptRunner::include);
		appScope.put("Titanium", appScope, titanium);
		appScope.put("Ti", appScope, titanium);
		method(appScope, "alert", (c, self, a) -> print("[ALERT] " + Arrays.stream(a).map(Context::toString).collect(Collectors.joining(" | "))));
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
		Path file = Paths.get(System.getProperty("titanium.media.gallery", ""));
		Scriptable event = cx.newObject(appScope);
		event.put("media", event, Context.javaToJS(new TiBlob(String.valueOf(file.getFileName()), Files.readAllBytes(file)), appScope));
		Callable success = (Callable) ScriptableObject.getProperty((Scriptable) args[0], "success");
		return success.call(cx, appScope, self, new Object[] {event});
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
