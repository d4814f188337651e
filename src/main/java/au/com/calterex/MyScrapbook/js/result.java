/*
 * Builds a Titanium upload-status panel and, when the app fires a "postClicked" event, posts the
 * user's email, password, caption and image over HTTP while showing send progress. One class
 * serves as the top-level script and as five nested JavaScript functions. The functionId chosen at
 * construction decides which static body call() runs and what parameter metadata the getters
 * report. The top-level body defines result, resultLabel and ind, then registers function 1 as the
 * listener. Function 1 creates xhr and attaches functions 2, 3 and 5 as its error, load and
 * send-progress handlers, and function 3 may schedule function 4 after a delay.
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
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * Extends NativeFunction and implements Script, so one type can run as a whole script through exec
 * or be invoked as a JavaScript function through call.
 */
public class result extends NativeFunction implements Script
{
	/**
	 * Function object that created this one; runScript sets it to itself on function 1, and later
	 * handlers copy their creator's owner along.
	 */
	private result owner;
	private Object[] extraArgs;
	/**
	 * Selects the body and metadata: 0 (or any unlisted id) is the top-level script, 1 the
	 * postClicked listener, 2 onerror, 3 onload, 4 the delayed showChooser call and 5
	 * onsendstream.
	 */
	private int functionId;
	/**
	 * Shared numbers passed into JavaScript object literals; viewSize is both the panel width and
	 * the side of the Android image view.
	 */
	private static Integer viewSize = new Integer(320);
	private static Integer viewHeight = new Integer(420);
	/**
	 * Top position given to the panel at creation and again after an upload error.
	 */
	private static Integer hiddenTop = new Integer(500);
	private static Integer fontSize = new Integer(18);
	private static Integer rowHeight = new Integer(50);
	private static Integer shadowOffset = new Integer(2);
	private static Integer barWidth = new Integer(200);
	private static Integer barTop = new Integer(60);
	/**
	 * Passed to xhr.setTimeout before the request is opened.
	 */
	private static Integer timeoutMillis = new Integer(40000);
	/**
	 * Delay passed to setTimeout before the chooser is shown after a successful load.
	 */
	private static Integer retryDelay = new Integer(2000);
	/**
	 * Top-level body: creates the panel at top hiddenTop, puts a label and a progress bar in it,
	 * then listens for "postClicked" on Titanium.App and returns what addEventListener returns.
	 */
	private static Object runScript(result self, Context _cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Declares the script's variables in scope first, so the setName calls below find the
		// bindings for result, resultLabel and ind.
		ScriptRuntime.initScript(self, thisObj, _cx, scope, false);
		// getPropFunctionAndThis records the receiver it looked up (here Titanium.UI), and
		// lastStoredScriptable hands that receiver back as `this` for the call that follows.
		ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope, "result"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope, "Titanium"), "UI", _cx, scope), "createView", _cx, scope), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.newObjectLiteral(new Object[]{"width", "height", "top", "left"}, new Object[]{viewSize, viewHeight, hiddenTop, OptRuntime.zeroObj}, new int[]{0, 0, 0, 0}, _cx, scope), _cx, scope), _cx, scope, "result");
		ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope, "resultLabel"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope, "Ti"), "UI", _cx, scope), "createLabel", _cx, scope), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.newObjectLiteral(new Object[]{"text", "textAlign", "font", "height", "width", "color", "top", "shadowColor", "shadowOffset"}, new Object[]{"Uploading...", "center", ScriptRuntime.newObjectLiteral(new Object[]{"fontSize", "fontWeight"}, new Object[]{fontSize, "bold"}, new int[]{0, 0}, _cx, scope), "auto", "auto", "#fff", rowHeight, "#000", ScriptRuntime.newObjectLiteral(new Object[]{"x", "y"}, new Object[]{shadowOffset, shadowOffset}, new int[]{0, 0}, _cx, scope)}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0}, _cx, scope), _cx, scope), _cx, scope, "resultLabel");
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope, "result"), "add", _cx, scope), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.name(_cx, scope, "resultLabel"), _cx, scope);
		// The bar runs from 0 to 1 starting at 0, and onUploadProgress writes e.progress straight
		// into value, so a progress of 0.25 puts the bar a quarter of the way along.
		ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope, "ind"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope, "Titanium"), "UI", _cx, scope), "createProgressBar", _cx, scope), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.newObjectLiteral(new Object[]{"width", "height", "min", "max", "value", "top", "message", "font", "color"}, new Object[]{barWidth, rowHeight, OptRuntime.zeroObj, OptRuntime.oneObj, OptRuntime.zeroObj, barTop, "", ScriptRuntime.newObjectLiteral(new Object[]{"fontSize", "fontWeight"}, new Object[]{fontSize, "bold"}, new int[]{0, 0}, _cx, scope), "#fff"}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0}, _cx, scope), _cx, scope), _cx, scope, "ind");
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope, "result"), "add", _cx, scope), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.name(_cx, scope, "ind"), _cx, scope);
		Callable addEventListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope, "Titanium"), "App", _cx, scope), "addEventListener", _cx, scope);
		Scriptable listenerThis;
		Object listener;
		listenerThis = ScriptRuntime.lastStoredScriptable(_cx);
		// The listener gets the top-level scope as its parent, so it can resolve result, ind and
		// the other globals.
		result postClickedFn = new result(scope, _cx, 1);
		postClickedFn.owner = self;
		listener = postClickedFn;
		// Registers the listener for the event named "postClicked".
		return OptRuntime.call2(addEventListener, listenerThis, "postClicked", listener, _cx, scope);
	}
	/**
	 * Listener body: builds and sends the upload request with its handlers attached; its own
	 * variables live in a fresh activation scope.
	 */
	private static Object postClicked(result self, Context _cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// The activation holds this function's variables e, xhr and myTestView, as
		// getParamOrVarName reports for id 1.
		Scriptable scope_off = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args);
		ScriptRuntime.enterActivationFunction(_cx, scope_off);
		try
		{
			// Calls the global showResult before the request is built.
			OptRuntime.callName0("showResult", _cx, scope_off);
			// Loose equality against the caption field's hintText or "" swaps in a single space,
			// so an untouched or empty caption is posted as " ".
			if (ScriptRuntime.eq(ScriptRuntime.name(_cx, scope_off, "photoCaption"), ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope_off, "caption"), "hintText", _cx, scope_off)) || ScriptRuntime.eq(ScriptRuntime.name(_cx, scope_off, "photoCaption"), ""))
				ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "photoCaption"), " ", _cx, scope_off, "photoCaption");
			// xhr binds to this activation's variable, which the handlers below reach through
			// their parent scope.
			ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "xhr"), OptRuntime.callProp0(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope_off, "Titanium"), "Network", _cx, scope_off), "createHTTPClient", _cx, scope_off), _cx, scope_off, "xhr");
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "xhr"), "setTimeout", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), timeoutMillis, _cx, scope_off);
			Object errorTarget;
			Object errorHandler;
			// Handlers are created with scope_off as their parent scope; that is how onUploadError
			// finds xhr and how all three reach ind and result further up the chain.
			result errorFn = new result(scope_off, _cx, 2);
			errorFn.owner = self.owner;
			errorHandler = errorFn;
			errorTarget = ScriptRuntime.name(_cx, scope_off, "xhr");
			// The error, load and send-stream handlers are assigned before open and send, so they
			// are in place for every event the request raises.
			ScriptRuntime.setObjectProp(errorTarget, "onerror", errorHandler, _cx);
			Object loadTarget;
			Object loadHandler;
			result loadFn = new result(scope_off, _cx, 3);
			loadFn.owner = self.owner;
			loadHandler = loadFn;
			loadTarget = ScriptRuntime.name(_cx, scope_off, "xhr");
			ScriptRuntime.setObjectProp(loadTarget, "onload", loadHandler, _cx);
			Object progressTarget;
			Object progressHandler;
			result progressFn = new result(scope_off, _cx, 5);
			progressFn.owner = self.owner;
			progressHandler = progressFn;
			progressTarget = ScriptRuntime.name(_cx, scope_off, "xhr");
			ScriptRuntime.setObjectProp(progressTarget, "onsendstream", progressHandler, _cx);
			// Opens a POST to the upload page; the fields go in the send call below.
			OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "xhr"), "open", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "POST", "https://uploads.example/MyScrapbook/Mobile/ScrapbookUpload.aspx", _cx, scope_off);
			// On Android, the image is drawn into a viewSize-by-viewSize image view, and theImage
			// is replaced by that view's blob wherever the name is bound.
			if (ScriptRuntime.toBoolean(ScriptRuntime.name(_cx, scope_off, "isAndroid")))
			{
				ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "myTestView"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_cx, scope_off, "Titanium"), "UI", _cx, scope_off), "createImageView", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.newObjectLiteral(new Object[]{"image", "width", "height"}, new Object[]{ScriptRuntime.name(_cx, scope_off, "theImage"), viewSize, viewSize}, new int[]{0, 0, 0}, _cx, scope_off), _cx, scope_off), _cx, scope_off, "myTestView");
				ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "theImage"), OptRuntime.callProp0(ScriptRuntime.name(_cx, scope_off, "myTestView"), "toBlob", _cx, scope_off), _cx, scope_off, "theImage");
			}
			// Sends the four form fields from usernameVal, passwordVal, photoCaption and theImage.
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "xhr"), "send", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), ScriptRuntime.newObjectLiteral(new Object[]{"FormFieldEmail", "FormFieldPassword", "FormFieldTitle", "FormFieldImageFile"}, new Object[]{ScriptRuntime.name(_cx, scope_off, "usernameVal"), ScriptRuntime.name(_cx, scope_off, "passwordVal"), ScriptRuntime.name(_cx, scope_off, "photoCaption"), ScriptRuntime.name(_cx, scope_off, "theImage")}, new int[]{0, 0, 0, 0}, _cx, scope_off), _cx, scope_off);
			Object returnValue = org.mozilla.javascript.Undefined.instance;
			return returnValue;
		} finally
		{
			// Runs in finally so the context's activation is exited even when one of the calls
			// above throws.
			ScriptRuntime.exitActivationFunction(_cx);
		}
	}
	/**
	 * Error handler: traces the status and response, moves the panel back to hiddenTop, alerts the
	 * user and calls showConfirmation.
	 */
	private static Object onUploadError(result self, Context _cx, Scriptable scope, Scriptable _thisObj, Object[] _args)
	{
		Scriptable scope_off = self.getParentScope();
		// padArguments fills a missing event argument with undefined instead of indexing past the
		// array.
		Object e = (_args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args)[0];
		// Resolves to postClicked's xhr through the parent scope this handler was created with.
		Object xhr = ScriptRuntime.name(_cx, scope_off, "xhr");
		Object status = ScriptRuntime.getObjectProp(xhr, "status", _cx, scope_off);
		Object statusPrefix = ScriptRuntime.add("STATUS ", status);
		Object statusWithSpace = ScriptRuntime.add(statusPrefix, " ");
		Object error = ScriptRuntime.getObjectProp(e, "error", _cx, scope_off);
		// Builds the trace text, e.g. status 500 with error "timeout" gives "STATUS 500 timeout".
		Object message = ScriptRuntime.add(statusWithSpace, error, _cx);
		Object[] traceArgs = new Object[] {message};
		OptRuntime.callName(traceArgs, "trace", _cx, scope_off);
		// Reads responseText from the object the handler is invoked on, not from the xhr name.
		Object responseText = ScriptRuntime.getObjectProp(_thisObj, "responseText", _cx);
		Object[] responseTraceArgs = new Object[] {responseText};
		OptRuntime.callName(responseTraceArgs, "trace", _cx, scope_off);
		Object resultView = ScriptRuntime.name(_cx, scope_off, "result");
		OptRuntime.callProp0(resultView, "hide", _cx, scope_off);
		Object resultViewForTop = ScriptRuntime.name(_cx, scope_off, "result");
		// Uses the same top as at creation, so the panel returns to where runScript first placed
		// it.
		Object top = hiddenTop;
		ScriptRuntime.setObjectProp(resultViewForTop, "top", top, _cx);
		Object[] alertArgs = new Object[] {"Well, this is awkward...", "We had a problem posting your image - please try again"};
		OptRuntime.callName(alertArgs, "alert", _cx, scope_off);
		OptRuntime.callName0("showConfirmation", _cx, scope_off);
		Object returnValue = org.mozilla.javascript.Undefined.instance;
		return returnValue;
	}
	/**
	 * Load handler: marks the upload done, then inspects the response for an err element or the
	 * word "Success" before deciding whether to schedule the chooser.
	 */
	private static Object onUploadLoad(result self, Context _cx, Scriptable scope, Scriptable _thisObj, Object[] args)
	{
		// The activation holds doc and canShowChooser, the two variables listed for id 3.
		Scriptable scope_off = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args);
		ScriptRuntime.enterActivationFunction(_cx, scope_off);
		try
		{
			Object statusMessage = ScriptRuntime.add("got my response, http status code ", ScriptRuntime.getObjectProp(_thisObj, "status", _cx));
			Object[] traceArgs = new Object[] {statusMessage};
			OptRuntime.callName(traceArgs, "trace", _cx, scope_off);
			Object indicator = ScriptRuntime.name(_cx, scope_off, "ind");
			Object hidden = Boolean.FALSE;
			// Sets the progress bar's visible property to false once the response arrives.
			ScriptRuntime.setObjectProp(indicator, "visible", hidden, _cx);
			Object label = ScriptRuntime.name(_cx, scope_off, "resultLabel");
			Object doneText = "Done!";
			ScriptRuntime.setObjectProp(label, "text", doneText, _cx);
			// Sets a global success flag, whatever the response content turns out to be.
			ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "loadSuccess"), Boolean.TRUE, _cx, scope_off, "loadSuccess");
			ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "doc"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(_thisObj, "responseXML", _cx), "documentElement", _cx, scope_off), _cx, scope_off, "doc");
			// Defaults to showing the chooser; only the missing-"Success" branch clears it.
			ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "canShowChooser"), Boolean.TRUE, _cx, scope_off, "canShowChooser");
			// First lookup only guards against null or undefined; the length test in the condition
			// repeats the lookup.
			Object errorNodes = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "doc"), "getElementsByTagName", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "err", _cx, scope_off);
			// cmp_LT(0, length) means at least one err element exists.
			if ((errorNodes != null && errorNodes != Undefined.instance && ScriptRuntime.cmp_LT(OptRuntime.zeroObj, ScriptRuntime.getObjectProp(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "doc"), "getElementsByTagName", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "err", _cx, scope_off), "length", _cx, scope_off))))
			{
				// Shows the msg attribute of the first err element, e.g. msg="Bad login" gives
				// "Error: Bad login".
				Object[] alertArgs = new Object[] {"Well, this is awkward...", ScriptRuntime.add("Error: ", OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_cx, scope_off, "doc"), "getElementsByTagName", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "err", _cx, scope_off), "item", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), OptRuntime.zeroObj, _cx, scope_off), "getAttribute", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "msg", _cx, scope_off))};
				OptRuntime.callName(alertArgs, "alert", _cx, scope_off);
			} else
			if (ScriptRuntime.cmp_LT(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(_thisObj, "responseText", _cx), "indexOf", _cx, scope_off), ScriptRuntime.lastStoredScriptable(_cx), "Success", _cx, scope_off), OptRuntime.zeroObj))
			{
				// Reached when there is no err element and indexOf("Success") is -1, which is
				// below zero.
				Object[] loginAlertArgs = new Object[] {"Upload error", "We had a problem posting your image. Please exit the app and login again."};
				OptRuntime.callName(loginAlertArgs, "alert", _cx, scope_off);
				OptRuntime.callName0("showLogin", _cx, scope_off);
				// Stops the delayed chooser for this response, since the user is sent to the login
				// screen instead.
				ScriptRuntime.setName(ScriptRuntime.bind(_cx, scope_off, "canShowChooser"), Boolean.FALSE, _cx, scope_off, "canShowChooser");
			}
			Object indicatorForReset = ScriptRuntime.name(_cx, scope_off, "ind");
			Object zero = OptRuntime.zeroObj;
			// Resets the bar to 0 after the response has been handled.
			ScriptRuntime.setObjectProp(indicatorForReset, "value", zero, _cx);
			if (ScriptRuntime.toBoolean(ScriptRuntime.name(_cx, scope_off, "canShowChooser")))
			{
				Object chooserCallback;
				Object chooserHandler;
				// Function 4 gets this activation as its parent, so it resolves showChooser
				// through the same chain.
				result chooserFn = new result(scope_off, _cx, 4);
				chooserFn.owner = self.owner;
				chooserHandler = chooserFn;
				chooserCallback = chooserHandler;
				Object[] timeoutArgs = new Object[] {chooserCallback, retryDelay};
				OptRuntime.callName(timeoutArgs, "setTimeout", _cx, scope_off);
			}
			Object returnValue = org.mozilla.javascript.Undefined.instance;
			return returnValue;
		} finally
		{
			ScriptRuntime.exitActivationFunction(_cx);
		}
	}
	/**
	 * Delayed callback: resolves and calls showChooser through its parent scope with no arguments.
	 */
	private static Object showChooserLater(result self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		Scriptable scope_off = self.getParentScope();
		OptRuntime.callName0("showChooser", cx, scope_off);
		Object returnValue = org.mozilla.javascript.Undefined.instance;
		return returnValue;
	}
	/**
	 * Send-progress handler: copies the event's progress into the bar; the value is not
	 * range-checked.
	 */
	private static Object onUploadProgress(result self, Context _cx, Scriptable scope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope_off = self.getParentScope();
		Object e = (_args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args)[0];
		Object indicator = ScriptRuntime.name(_cx, scope_off, "ind");
		Object progress = ScriptRuntime.getObjectProp(e, "progress", _cx, scope_off);
		ScriptRuntime.setObjectProp(indicator, "value", progress, _cx);
		Object returnValue = org.mozilla.javascript.Undefined.instance;
		return returnValue;
	}
	/**
	 * Top-level instance with id 0, used by main; unlike the other constructor it does not call
	 * initScriptFunction.
	 */
	public result()
	{
		functionId = 0;
	}
	/**
	 * Nested-function constructor: stores the id, then runs the matching init helper to attach the
	 * given parent scope.
	 */
	public result(Scriptable scope, Context cx, int id)
	{
		functionId = id;
		switch (functionId)
		{
			case 2: 
				initOnError(cx, scope);
				break;
			case 3: 
				initOnLoad(cx, scope);
				break;
			case 4: 
				initRetry(cx, scope);
				break;
			case 5: 
				initProgress(cx, scope);
				break;
			case 1: 
				initPostClicked(cx, scope);
				break;
			default: 
				initScript(cx, scope);
				break;
		}
	}
	/**
	 * Every init helper makes the same initScriptFunction call with the given context and scope.
	 */
	private final void initScript(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	private final void initPostClicked(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	private final void initOnError(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	private final void initOnLoad(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	private final void initRetry(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	private final void initProgress(Context cx, Scriptable scope)
	{
		this.initScriptFunction(cx, scope);
	}
	/**
	 * Hands the top-level script instance to TiScriptRunner along with the command-line arguments.
	 */
	public static void main(String[] args)
	{
		TiScriptRunner.main(new result(), args);
	}
	/**
	 * Dispatches to the body for functionId; without an active top call, doTopCall sets one up and
	 * re-enters this method.
	 */
	public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		if (!ScriptRuntime.hasTopCall(cx))
			return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args);
		switch (functionId)
		{
			case 2: 
				return result.onUploadError(this, cx, scope, thisObj, args);
			case 3: 
				return result.onUploadLoad(this, cx, scope, thisObj, args);
			case 4: 
				return result.showChooserLater(this, cx, scope, thisObj, args);
			case 5: 
				return result.onUploadProgress(this, cx, scope, thisObj, args);
			case 1: 
				return result.postClicked(this, cx, scope, thisObj, args);
			default: 
				return result.runScript(this, cx, scope, thisObj, args);
		}
	}
	/**
	 * Runs as a script with scope also used as `this` and no arguments; runScript does not read
	 * args.
	 */
	public final Object exec(Context cx, Scriptable scope)
	{
		return call(cx, scope, scope, null);
	}
	/**
	 * Every id returns the empty string, so none of these functions reports a name.
	 */
	public String getFunctionName()
	{
		switch (functionId)
		{
			case 2: 
				return "";
			case 3: 
				return "";
			case 4: 
				return "";
			case 5: 
				return "";
			case 1: 
				return "";
			default: 
				return "";
		}
	}
	/**
	 * Declared parameter count: 1 for ids 1, 2 and 5, 0 for the rest.
	 */
	public int getParamCount()
	{
		switch (functionId)
		{
			case 2: 
				return 1;
			case 3: 
				return 0;
			case 4: 
				return 0;
			case 5: 
				return 1;
			case 1: 
				return 1;
			default: 
				return 0;
		}
	}
	/**
	 * Size of the parameter and variable list per id, e.g. 3 for id 1 (e, xhr, myTestView) and 2
	 * for id 3 (doc, canShowChooser).
	 */
	public int getParamAndVarCount()
	{
		switch (functionId)
		{
			case 2: 
				return 1;
			case 3: 
				return 2;
			case 4: 
				return 0;
			case 5: 
				return 1;
			case 1: 
				return 3;
			default: 
				return 3;
		}
	}
	/**
	 * Maps a slot to its name for each id; out-of-range indexes fall back to the first name, and
	 * id 4 returns null for every index.
	 */
	public String getParamOrVarName(int index)
	{
		switch (functionId)
		{
			case 2: 
				switch (index)
				{
					case 0: 
						return "e";
					default: 
						return "e";
				}
			case 3: 
				switch (index)
				{
					case 0: 
						return "doc";
					case 1: 
						return "canShowChooser";
					default: 
						return "doc";
				}
			case 4: 
				switch (index)
				{
					default: 
						return null;
				}
			case 5: 
				switch (index)
				{
					case 0: 
						return "e";
					default: 
						return "e";
				}
			case 1: 
				switch (index)
				{
					case 0: 
						return "e";
					case 1: 
						return "xhr";
					case 2: 
						return "myTestView";
					default: 
						return "e";
				}
			default: 
				switch (index)
				{
					case 0: 
						return "result";
					case 1: 
						return "resultLabel";
					case 2: 
						return "ind";
					default: 
						return "result";
				}
		}
	}
	/**
	 * Every branch returns false, so no parameter or variable of any id is const.
	 */
	public boolean getParamOrVarConst(int index)
	{
		switch (functionId)
		{
			case 2: 
			case 4: 
			case 5: 
				switch (index)
				{
					default: 
						return false;
				}
			case 3: 
				switch (index)
				{
					default: 
						return false;
				}
			case 1: 
				switch (index)
				{
					default: 
						return false;
				}
			default: 
				switch (index)
				{
					default: 
						return false;
				}
		}
	}
	/**
	 * Reports language version 0.
	 */
	public int getLanguageVersion()
	{
		return 0;
	}
}
