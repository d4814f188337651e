/*
 * Runs as one Rhino script class that serves both the top-level body and each of its nested
 * functions: call picks the code by functionId, and every instance except the body is built with a
 * parent scope and a parentScript that points at the body. The body has to run first, through main
 * or exec, because it binds the functions and every global that the handlers and the included
 * scripts look up by name. From then on, control moves through events. The Login click copies the
 * typed values and shows the chooser, the image click opens the gallery, and the gallery's success
 * stores the photo in theImage and shows the confirmation. The helpers share state through names
 * in the app scope, such as usernameVal, passwordVal, theImage and the views, and they look these
 * up again on every call.
 */
package au.com.calterex.MyScrapbook.js;

import org.appcelerator.titanium.TiScriptRunner;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * The app's start: defines the names that header, confirm and result read, builds the login view
 * and the chooser, includes the three scripts in this scope and puts every view on the window.
 * functionId 0 is the script body; 1 to 6 are the declared functions trace, showLogin,
 * showChooser, showConfirmation, revertImageControls and showResult; 7 is the Login button's click,
 * 8 the image control's click and 9 the gallery's success.
 */
public class app extends NativeFunction implements Script
{
	/**
	 * Views below the 60-high header fill the rest of the 320 by 480 window.
	 */
	private static Integer viewWidth = new Integer(320);
	private static Integer viewHeight = new Integer(420);
	private static Integer viewTop = new Integer(60);
	private static Integer fieldWidth = new Integer(260);
	private static Integer fieldHeight = new Integer(40);
	private static Integer buttonWidth = new Integer(280);
	/**
	 * The Login button at thirdRowTop ends at 128 + 46 = 174, and the image control at firstRowTop
	 * ends at 28 + 46 = 74, so both sit inside the 420-high view.
	 */
	private static Integer buttonHeight = new Integer(46);
	/**
	 * Rows of the login view, 50 apart; the image control takes the first row of the chooser.
	 */
	private static Integer firstRowTop = new Integer(28);
	private static Integer secondRowTop = new Integer(78);
	private static Integer thirdRowTop = new Integer(128);
	/**
	 * The confirmation's Send button (its top 28) then lies below the caption, which ends at
	 * 60 + 54 + 40 = 154 on Android.
	 */
	private static Integer confirmationShownTop = new Integer(130);
	/**
	 * The top at which confirm and result park their views, below the window.
	 */
	private static Integer parkedTop = new Integer(500);

	// the script that created this nested function
	private app parentScript;
	/**
	 * Set once by a constructor: the no-argument constructor gives 0, and call sends 0 and any id
	 * outside 1 to 9 to runScript.
	 */
	private int functionId;

	/**
	 * Runs once per app start. It sets up the script scope, binds the declared functions and the
	 * globals, builds the views, registers the handlers and ends by calling showLogin, whose
	 * undefined becomes its result.
	 */
	private static Object runScript(app self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		ScriptRuntime.initScript(self, thisObj, cx, scope, false);
		// The function declarations, ids 1 to 6, are bound before the first statement runs.
		for (int id = 1; id <= 6; id++) {
			// Each declared function gets the script scope as its parent, so call later runs it
			// against that scope whatever scope the caller passes.
			app declared = new app(scope, cx, id);
			declared.parentScript = self;
			ScriptRuntime.initFunction(cx, scope, declared, FunctionNode.FUNCTION_STATEMENT, false);
		}
		// isAndroid is worked out once here from Titanium.Platform.osname, so a later change of
		// platform has no effect until the body runs again.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "isAndroid"), ScriptRuntime.wrapBoolean(ScriptRuntime.eq(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "Platform", cx, scope), "osname", cx, scope), "android")), cx, scope, "isAndroid");
		// The credentials start as empty strings and are filled by the Login click, while theImage
		// stays null until a photo is chosen.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "usernameVal"), "", cx, scope, "usernameVal");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "passwordVal"), "", cx, scope, "passwordVal");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "theImage"), null, cx, scope, "theImage");
		// The login view: email, masked password and the Login button.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "loginView"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createView", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"width", "height", "top", "left"}, new Object[]{viewWidth, viewHeight, viewTop, OptRuntime.zeroObj}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "loginView");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "emailField"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createTextField", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"value", "top", "width", "height"}, new Object[]{"", firstRowTop, fieldWidth, fieldHeight}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "emailField");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "passwordField"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createTextField", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"value", "passwordMask", "top", "width", "height"}, new Object[]{"", true, secondRowTop, fieldWidth, fieldHeight}, new int[]{0, 0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "passwordField");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "loginButton"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createButton", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"title", "top", "width", "height"}, new Object[]{"Login", thirdRowTop, buttonWidth, buttonHeight}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "loginButton");
		// The adds run in this order, so the view's children list email, password and then the
		// button.
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "loginView"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "emailField"), cx, scope);
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "loginView"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "passwordField"), cx, scope);
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "loginView"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "loginButton"), cx, scope);
		// The handler is a new instance with id 7 whose parent is the script scope. call2 passes
		// the event name and the function, as loginButton.addEventListener('click', fn) would.
		Callable onLoginClick_thisObj = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "loginButton"), "addEventListener", cx, scope);
		Scriptable onLoginClick_obj = ScriptRuntime.lastStoredScriptable(cx);
		app onLoginClick_fun = new app(scope, cx, 7);
		onLoginClick_fun.parentScript = self;
		OptRuntime.call2(onLoginClick_thisObj, onLoginClick_obj, "click", onLoginClick_fun, cx, scope);
		// The chooser and its image control, a button that opens the photo gallery. confirm adds
		// the caption to the chooser.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "chooser"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createView", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"width", "height", "top", "left"}, new Object[]{viewWidth, viewHeight, viewTop, OptRuntime.zeroObj}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "chooser");
		// The image control shares firstRowTop with the email field, but it lives in the chooser,
		// which showLogin keeps hidden while the login shows.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "imageControl"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createButton", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"title", "top", "width", "height"}, new Object[]{"Choose a photo", firstRowTop, buttonWidth, buttonHeight}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "imageControl");
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "chooser"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "imageControl"), cx, scope);
		// The same pattern registers id 8 as the click handler of the image control.
		Callable onImageClick_thisObj = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "imageControl"), "addEventListener", cx, scope);
		Scriptable onImageClick_obj = ScriptRuntime.lastStoredScriptable(cx);
		app onImageClick_fun = new app(scope, cx, 8);
		onImageClick_fun.parentScript = self;
		OptRuntime.call2(onImageClick_thisObj, onImageClick_obj, "click", onImageClick_fun, cx, scope);
		// confirm reads chooser and isAndroid, so both are bound before the include.
		Callable include = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "Titanium"), "include", cx, scope);
		// Titanium.include runs each script in turn, in this scope, before the next statement. The
		// window below reads confirmation, result and headerView, which this body never binds, so
		// they must exist once the include returns.
		include.call(cx, scope, ScriptRuntime.lastStoredScriptable(cx), new Object[]{"confirm.js", "result.js", "header.js"});
		// The header is added last so it lies on top of the other views.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "win"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createWindow", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[0], new Object[0], new int[0], cx, scope), cx, scope), cx, scope, "win");
		// The order of this list sets the order of the window's children: five views, with
		// headerView at index 4.
		for (String view : new String[]{"loginView", "chooser", "confirmation", "result", "headerView"})
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "win"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, view), cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "win"), "open", cx, scope);
		// showLogin runs after open, so the app starts with the login shown and the chooser
		// hidden.
		return OptRuntime.callName0("showLogin", cx, scope);
	}

	/**
	 * Logs its single argument through Titanium.API.info. padArguments supplies undefined when
	 * trace is called with no argument, so trace() logs undefined instead of failing on args[0].
	 */
	private static Object trace(app self, Context cx, Scriptable scope, Object[] args)
	{
		Object msg = (args.length < 1 ? ScriptRuntime.padArguments(args, 1) : args)[0];
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "API", cx, scope), "info", cx, scope), ScriptRuntime.lastStoredScriptable(cx), msg, cx, scope);
		return Undefined.instance;
	}

	/**
	 * Touches only the login and the chooser, and leaves result, confirmation and the image
	 * controls as they were.
	 */
	private static Object showLogin(app self, Context cx, Scriptable scope)
	{
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "loginView"), "show", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "chooser"), "hide", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Leaves the image controls as revertImageControls does.
	 */
	private static Object showChooser(app self, Context cx, Scriptable scope)
	{
		// Hides result as well as the login, so the chooser is the content view left showing
		// whichever of the two was up.
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "loginView"), "hide", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "result"), "hide", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "chooser"), "show", cx, scope);
		OptRuntime.callName0("revertImageControls", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Raises the confirmation from parkedTop to 130 and swaps the image control for the caption.
	 * revertImageControls undoes exactly these three steps.
	 */
	private static Object showConfirmation(app self, Context cx, Scriptable scope)
	{
		ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "confirmation"), "top", confirmationShownTop, cx);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "show", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "imageControl"), "hide", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Parks the confirmation at 500, below the 480-high window, hides the caption and brings back
	 * the photo button.
	 */
	private static Object revertImageControls(app self, Context cx, Scriptable scope)
	{
		ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "confirmation"), "top", parkedTop, cx);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "hide", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "imageControl"), "show", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Parks the confirmation and brings the result view on screen; onUploadError in result parks
	 * it again.
	 */
	private static Object showResult(app self, Context cx, Scriptable scope)
	{
		ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "confirmation"), "top", parkedTop, cx);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "hide", cx, scope);
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "result"), "show", cx, scope);
		// Unlike the confirmation, which moves by top alone, result is both shown and moved to
		// viewTop, 60, directly under the header.
		ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope, "result"), "top", viewTop, cx);
		return Undefined.instance;
	}

	/**
	 * Copies what the fields hold at the moment of the click, so later edits leave usernameVal and
	 * passwordVal unchanged until the next click. Empty fields still lead to the chooser.
	 */
	private static Object onLoginClick(app self, Context cx, Scriptable scope)
	{
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "usernameVal"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "emailField"), "value", cx, scope), cx, scope, "usernameVal");
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "passwordVal"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "passwordField"), "value", cx, scope), cx, scope, "passwordVal");
		OptRuntime.callName0("showChooser", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Opens the gallery. It uses an activation because it holds the nested success function.
	 */
	private static Object onImageClick(app self, Context cx, Object[] args)
	{
		// The activation's parent is the script scope, so names missing from the activation, such
		// as Titanium, resolve there.
		Scriptable scope_off = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args);
		ScriptRuntime.enterActivationFunction(cx, scope_off);
		try
		{
			// The success function's parent is this activation, but its parentScript is the body,
			// not this handler.
			app successFn = new app(scope_off, cx, 9);
			successFn.parentScript = self.parentScript;
			// The gallery may call success before openPhotoGallery returns, as the console runtime
			// does, so showConfirmation can run inside this try.
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope_off, "Titanium"), "Media", cx, scope_off), "openPhotoGallery", cx, scope_off), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"success"}, new Object[]{successFn}, new int[]{0}, cx, scope_off), cx, scope_off);
			return Undefined.instance;
		} finally
		{
			// Running in finally pops the activation even when openPhotoGallery throws, for
			// example when the gallery file cannot be read, so later code does not run inside it.
			ScriptRuntime.exitActivationFunction(cx);
		}
	}

	/**
	 * Stores e.media, the chosen photo's blob, in the global theImage and then shows the
	 * confirmation. Called with no argument, e is undefined and reading media throws a TypeError.
	 */
	private static Object onGallerySuccess(app self, Context cx, Scriptable scope, Object[] args)
	{
		Object e = (args.length < 1 ? ScriptRuntime.padArguments(args, 1) : args)[0];
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "theImage"), ScriptRuntime.getObjectProp(e, "media", cx, scope), cx, scope, "theImage");
		OptRuntime.callName0("showConfirmation", cx, scope);
		return Undefined.instance;
	}

	/**
	 * Used by main. The instance gets id 0 and no scope, so exec must supply the scope the body
	 * runs in.
	 */
	public app()
	{
		functionId = 0;
	}

	/**
	 * Used for ids 1 to 9. initScriptFunction records scope as the parent scope, which call then
	 * hands to the function bodies.
	 */
	public app(Scriptable scope, Context cx, int id)
	{
		functionId = id;
		initScriptFunction(cx, scope);
	}

	/**
	 * Hands a body instance to TiScriptRunner, which runs it as the app or, while an app is
	 * already running, inside that app's scope.
	 */
	public static void main(String[] args)
	{
		TiScriptRunner.main(new app(), args);
	}

	/**
	 * Nested functions read names from the scope they were created in, not from the scope of the
	 * call.
	 */
	public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// On the first call into script code from Java, doTopCall sets up the top call and calls
		// back into this method, which then reaches the switch.
		if (!ScriptRuntime.hasTopCall(cx))
			return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args);
		switch (functionId)
		{
			case 1: return trace(this, cx, getParentScope(), args);
			case 2: return showLogin(this, cx, getParentScope());
			case 3: return showChooser(this, cx, getParentScope());
			case 4: return showConfirmation(this, cx, getParentScope());
			case 5: return revertImageControls(this, cx, getParentScope());
			case 6: return showResult(this, cx, getParentScope());
			case 7: return onLoginClick(this, cx, getParentScope());
			case 8: return onImageClick(this, cx, args);
			case 9: return onGallerySuccess(this, cx, getParentScope(), args);
			// Id 0, the body, is the one case that uses the passed scope and thisObj rather than a
			// parent scope.
			default: return runScript(this, cx, scope, thisObj, args);
		}
	}

	/**
	 * Runs the body with scope as both its scope and its this. args stays null, which runScript
	 * never reads.
	 */
	public final Object exec(Context cx, Scriptable scope)
	{
		return call(cx, scope, scope, null);
	}

	/**
	 * Ids 7 to 9 fall to the default and are unnamed, and so is the body, id 0.
	 */
	public String getFunctionName()
	{
		switch (functionId)
		{
			case 1: return "trace";
			case 2: return "showLogin";
			case 3: return "showChooser";
			case 4: return "showConfirmation";
			case 5: return "revertImageControls";
			case 6: return "showResult";
			default: return "";
		}
	}

	/**
	 * 0 is Rhino's VERSION_DEFAULT.
	 */
	public int getLanguageVersion()
	{
		return 0;
	}

	/**
	 * trace has msg; the three event handlers have e; the script body declares the names listed in
	 * getParamOrVarName.
	 */
	public int getParamCount()
	{
		switch (functionId)
		{
			case 1: case 7: case 8: case 9: return 1;
			default: return 0;
		}
	}

	/**
	 * The body's 17 are the entries of getParamOrVarName's list. Every function has just its one
	 * parameter or none.
	 */
	public int getParamAndVarCount()
	{
		switch (functionId)
		{
			case 0: return 17;
			default: return getParamCount();
		}
	}

	/**
	 * For the body, index must be below 17 or the array lookup throws; for the functions, the
	 * index is not read.
	 */
	public String getParamOrVarName(int index)
	{
		switch (functionId)
		{
			case 0:
				return new String[]{"isAndroid", "usernameVal", "passwordVal", "theImage", "trace", "loginView", "emailField", "passwordField", "loginButton", "chooser", "imageControl", "showLogin", "showChooser", "showConfirmation", "revertImageControls", "showResult", "win"}[index];
			case 1:
				return "msg";
			default:
				return "e";
		}
	}

	/**
	 * None of the parameters or variables is a constant.
	 */
	public boolean getParamOrVarConst(int index)
	{
		return false;
	}
}
