/*
 * Builds a confirmation panel in a Titanium app by calling the Rhino runtime directly. The panel
 * is a view holding Send and Cancel buttons, plus a caption text field that is added to an outside
 * `chooser` view. One class serves as both the top-level script and each of its seven event
 * handlers: every instance carries a `functionId`, and `call` routes id 0 (or any unmatched id) to
 * `runScript` and ids 1–7 to the handlers. `runScript` creates the handler instances and registers
 * them as listeners. Each handler resolves names through the scope it was created with, so all of
 * them share the script-level globals such as `caption` and `photoCaption`.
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

public class confirm extends NativeFunction implements Script 
{

	/**
	 * Layout values for the panel and its controls, stored once as boxed `Integer`s so they can go
	 * straight into the object-literal value arrays.
	 */
	private static Integer confirmationWidth = new Integer(320);
	private static Integer confirmationHeight = new Integer(480);
	private static Integer confirmationTop = new Integer(500);
	/**
	 * Android gets a taller, lower caption (40 high at top 54, against 30 at 49) and a border
	 * radius of 0 instead of 15; `isAndroid` picks between them.
	 */
	private static Integer androidCaptionHeight = new Integer(40);
	private static Integer captionHeight = new Integer(30);
	private static Integer androidCaptionTop = new Integer(54);
	private static Integer captionTop = new Integer(49);
	private static Integer captionWidth = new Integer(260);
	private static Integer captionBorderRadius = new Integer(15);
	private static Integer sendButtonTop = new Integer(28);
	private static Integer buttonWidth = new Integer(280);
	private static Integer buttonHeight = new Integer(46);
	private static Integer buttonFontSize = new Integer(18);
	private static Integer cancelButtonTop = new Integer(78);
	/**
	 * Set on each handler instance to the script instance that created and registered it.
	 */
	private confirm parentScript;
	private Object[] reserved;
	/**
	 * Chooses what this instance runs when called: 0 is the script body and 1–7 are the handlers.
	 * It is fixed at construction.
	 */
	private int functionId;
	/**
	 * The steps run in dependency order: `confirmation` and `caption` must be bound before
	 * anything is added to them or listens on them. The globals `Titanium`, `isAndroid` and
	 * `chooser` must already be in scope, because looking up an unbound name throws a
	 * ReferenceError. The returned value is simply the result of the last `addEventListener` call.
	 */
	private static Object runScript(confirm self, Context cx, Scriptable scope, Scriptable thisObj, Object[] _args)
	{
		// Declares the five script variables named by `getParamOrVarName` in the scope before any
		// of them is assigned.
		ScriptRuntime.initScript(self, thisObj, cx, scope, false);
		Object retval = Undefined.instance;
		// The view is 320 wide and 480 high, placed at top 500 and left 0. It is bound to the
		// global `confirmation`.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "confirmation"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createView", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"width", "height", "top", "left"}, new Object[]{confirmationWidth, confirmationHeight, confirmationTop, OptRuntime.zeroObj}, new int[]{0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "confirmation");
		// Until a change event arrives, `photoCaption` holds a single space rather than the empty
		// string.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "photoCaption"), " ", cx, scope, "photoCaption");
		// The field starts empty with hint text, has autocorrect off and is created with visible
		// set to false. `isAndroid` is evaluated separately for each of height, top and border
		// radius.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "caption"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createTextField", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"color", "value", "height", "top", "width", "borderRadius", "hintText", "keyboardType", "returnKeyType", "borderStyle", "autocorrect", "visible"}, new Object[]{"#787878", "", (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isAndroid")) ? androidCaptionHeight : captionHeight), (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isAndroid")) ? androidCaptionTop : captionTop), captionWidth, (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isAndroid")) ? (Object) OptRuntime.zeroObj : captionBorderRadius), "Your title here...", ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "KEYBOARD_DEFAULT", cx, scope), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "RETURNKEY_DEFAULT", cx, scope), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "INPUT_BORDERSTYLE_ROUNDED", cx, scope), false, false}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "caption");
			// `getPropFunctionAndThis` stores the target object, and `lastStoredScriptable`
			// fetches it on the next line. Any other property lookup in between would replace it,
			// so each such pair must stay adjacent.
			Callable onReturn_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "caption"), "addEventListener", cx, scope);
			Scriptable onReturn_obj = ScriptRuntime.lastStoredScriptable(cx);
			// Id 1 makes this instance dispatch to `onReturn`. Ids 2–7 below map the same way,
			// following the switch in `call`.
			confirm onReturn_fun = new confirm(scope, cx, 1);
				onReturn_fun.parentScript = self;
			retval = OptRuntime.call2(onReturn_addListener, onReturn_obj, "return", onReturn_fun, cx, scope);
			Callable onChange_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "caption"), "addEventListener", cx, scope);
			Scriptable onChange_obj = ScriptRuntime.lastStoredScriptable(cx);
			confirm onChange_fun = new confirm(scope, cx, 2);
				onChange_fun.parentScript = self;
			retval = OptRuntime.call2(onChange_addListener, onChange_obj, "change", onChange_fun, cx, scope);
			// The `focusfix` and `touchstart` listeners exist only on Android. A touch fires
			// `focusfix`, which in turn focuses the caption.
			if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, scope, "isAndroid"))) {
				Callable onFocusFix_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "caption"), "addEventListener", cx, scope);
				Scriptable onFocusFix_obj = ScriptRuntime.lastStoredScriptable(cx);
				confirm onFocusFix_fun = new confirm(scope, cx, 3);
					onFocusFix_fun.parentScript = self;
				retval = OptRuntime.call2(onFocusFix_addListener, onFocusFix_obj, "focusfix", onFocusFix_fun, cx, scope);
				Callable onTouchStart_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "caption"), "addEventListener", cx, scope);
				Scriptable onTouchStart_obj = ScriptRuntime.lastStoredScriptable(cx);
				confirm onTouchStart_fun = new confirm(scope, cx, 4);
					onTouchStart_fun.parentScript = self;
				retval = OptRuntime.call2(onTouchStart_addListener, onTouchStart_obj, "touchstart", onTouchStart_fun, cx, scope);
			}
			// The caption goes into `chooser`, not into the confirmation view.
			retval = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "chooser"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "caption"), cx, scope);
				// The Send button sits at top 28 and is 280 wide by 46 high, with an 18-point bold
				// title.
				ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "sendButton"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createButton", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"top", "backgroundImage", "width", "height", "title", "font", "color"}, new Object[]{sendButtonTop, "images/white-but.png", buttonWidth, buttonHeight, "Send to MyScrapbook", ScriptRuntime.newObjectLiteral(new Object[]{"fontSize", "fontWeight"}, new Object[]{buttonFontSize, "bold"}, new int[]{0, 0}, cx, scope), "#000"}, new int[]{0, 0, 0, 0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "sendButton");
			Callable onSendClick_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "sendButton"), "addEventListener", cx, scope);
			Scriptable onSendClick_obj = ScriptRuntime.lastStoredScriptable(cx);
			confirm onSendClick_fun = new confirm(scope, cx, 5);
				onSendClick_fun.parentScript = self;
			retval = OptRuntime.call2(onSendClick_addListener, onSendClick_obj, "click", onSendClick_fun, cx, scope);
			retval = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "confirmation"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "sendButton"), cx, scope);
				// With Cancel at top 78 and Send at 28 with height 46, the two buttons are 4 units
				// apart (78 − 28 − 46).
				ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "cancelButton"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "UI", cx, scope), "createButton", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObjectLiteral(new Object[]{"top", "backgroundImage", "width", "height", "title", "font", "color"}, new Object[]{cancelButtonTop, "images/white-but.png", buttonWidth, buttonHeight, "Cancel", ScriptRuntime.newObjectLiteral(new Object[]{"fontSize", "fontWeight"}, new Object[]{buttonFontSize, "bold"}, new int[]{0, 0}, cx, scope), "#000"}, new int[]{0, 0, 0, 0, 0, 0, 0}, cx, scope), cx, scope), cx, scope, "cancelButton");
			Callable onCancelClick_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "cancelButton"), "addEventListener", cx, scope);
			Scriptable onCancelClick_obj = ScriptRuntime.lastStoredScriptable(cx);
			confirm onCancelClick_fun = new confirm(scope, cx, 6);
				onCancelClick_fun.parentScript = self;
			retval = OptRuntime.call2(onCancelClick_addListener, onCancelClick_obj, "click", onCancelClick_fun, cx, scope);
			retval = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "confirmation"), "add", cx, scope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, scope, "cancelButton"), cx, scope);
			// Tapping anywhere on the chooser blurs the caption field.
			Callable onChooserClick_addListener = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "chooser"), "addEventListener", cx, scope);
			Scriptable onChooserClick_obj = ScriptRuntime.lastStoredScriptable(cx);
			confirm onChooserClick_fun = new confirm(scope, cx, 7);
				onChooserClick_fun.parentScript = self;
			retval = OptRuntime.call2(onChooserClick_addListener, onChooserClick_obj, "click", onChooserClick_fun, cx, scope);
			return retval;
	}
	/**
	 * The scope comes from `getParentScope`, which is the scope given at construction, not
	 * `callScope`. This lets `caption` resolve to the script's global.
	 */
	private static Object onReturn(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "blur", cx, scope);
		return retval;
	}
	private static Object onChange(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		// Missing arguments are padded with undefined so that `e` always exists. Reading `e.value`
		// from undefined would still throw a TypeError.
		Object[] _argsLocal = _args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args;
		Object e = _argsLocal[0];
		// Each change overwrites the global `photoCaption` with the field's current text; this
		// global is how the caption gets out of the panel.
		ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "photoCaption"), ScriptRuntime.getObjectProp(e, "value", cx, scope), cx, scope, "photoCaption");
		return retval;
	}
	private static Object onFocusFix(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "focus", cx, scope);
		return retval;
	}
	private static Object onTouchStart(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		Object[] _argsLocal = _args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args;
		Object e = _argsLocal[0];
		// Logs a message, then fires `focusfix` on the caption. This reaches `onFocusFix` because
		// both listeners are registered together in the Android branch.
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Ti"), "API", cx, scope), "info", cx, scope), ScriptRuntime.lastStoredScriptable(cx), "Helping Android along...", cx, scope);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "caption"), "fireEvent", cx, scope), ScriptRuntime.lastStoredScriptable(cx), "focusfix", cx, scope);
		return retval;
	}
	private static Object onSendClick(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		Object[] _argsLocal = _args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args;
		Object e = _argsLocal[0];
// The app-wide `postClicked` event carries only its name. The caption has to be read from
// `photoCaption`.
OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Titanium"), "App", cx, scope), "fireEvent", cx, scope), ScriptRuntime.lastStoredScriptable(cx), "postClicked", cx, scope);
		return retval;
	}
	private static Object onCancelClick(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		Object[] _argsLocal = _args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args;
		Object e = _argsLocal[0];
		// `revertImageControls` is looked up as a global function by name when Cancel is clicked;
		// if that name is not bound, the call throws.
		OptRuntime.callName0("revertImageControls", cx, scope);
		return retval;
	}
	private static Object onChooserClick(confirm self, Context cx, Scriptable callScope, Scriptable thisObj, Object[] _args)
	{
		Scriptable scope = self.getParentScope();
		Object retval = Undefined.instance;
		Object[] _argsLocal = _args.length < 1 ? ScriptRuntime.padArguments(_args, 1) : _args;
		Object e = _argsLocal[0];
		OptRuntime.callProp0(ScriptRuntime.name(cx, scope, "caption"), "blur", cx, scope);
		return retval;
	}
	/**
	 * Builds the script-body instance (id 0) without `initScriptFunction`; its scope arrives later
	 * through `exec` or `call`.
	 */
	public confirm()
	{
		this.functionId = 0;
	}
	/**
	 * Any id other than 2–7 falls to `init1`. Every `init` method makes the same
	 * `initScriptFunction` call, which records `scope` as the parent scope that the handlers later
	 * read back.
	 */
	public confirm(Scriptable scope, Context cx, int _functionId)
	{
		this.functionId = _functionId;
		switch (functionId) {
			case 2: init2(cx,scope); break; case 3: init3(cx,scope); break; case 4: init4(cx,scope); break; case 5: init5(cx,scope); break; case 6: init6(cx,scope); break; case 7: init7(cx,scope); break; default: init1(cx,scope); break; 		}
	}
	private final void init1(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init2(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init3(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init4(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init5(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init6(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	private final void init7(Context cx, Scriptable scope)
	{
		initScriptFunction(cx, scope);
	}
	public static void main(String[] args) 
	{
		// Hands a script-body instance (id 0) to `TiScriptRunner`, so the entry point runs
		// `runScript`.
		TiScriptRunner.main(new confirm(), args);
	}
	// Dispatches to the script body or one of its event handlers by function id.
	@Override
	public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] _args)
	{
		Object retval = Undefined.instance;
		// Without an active top-level call, `doTopCall` sets one up and calls back into this
		// method, which then takes the switch.
		if (!ScriptRuntime.hasTopCall(cx)) return ScriptRuntime.doTopCall(this,cx,scope,thisObj,_args);
		switch (functionId) {
			default: retval = runScript(this, cx, scope, thisObj, _args); break;
			case 1: retval = onReturn(this, cx, scope, thisObj, _args); break;
			case 2: retval = onChange(this, cx, scope, thisObj, _args); break;
			case 3: retval = onFocusFix(this, cx, scope, thisObj, _args); break;
			case 4: retval = onTouchStart(this, cx, scope, thisObj, _args); break;
			case 5: retval = onSendClick(this, cx, scope, thisObj, _args); break;
			case 6: retval = onCancelClick(this, cx, scope, thisObj, _args); break;
			case 7: retval = onChooserClick(this, cx, scope, thisObj, _args); break;
		}
		return retval;
	}
	@Override
	public final Object exec(Context cx, Scriptable scope)
	{
		// Script entry point: `scope` serves as both the scope and `this`, and no arguments are
		// passed, which suits `runScript` since it ignores `_args`.
		return call(cx, scope, scope, null);
	}
	@Override
	public String getFunctionName()
	{
		// The switch has no cases, so every id reports an empty function name.
		String __retval = "";
		switch (functionId) {
		}
		return __retval;
	}
	@Override
	public int getLanguageVersion()
	{
		// 0 is Rhino's default language version.
		return 0;
	}
	@Override
	public int getParamAndVarCount()
	{
		// The script body reports 5, matching the five globals named in `getParamOrVarName`. Each
		// handler reports its single parameter `e`, or 0 for `onReturn` and `onFocusFix`.
		int __retval = 5;
		switch (functionId) {
			case 1: __retval = 0; break; case 2: __retval = 1; break; case 3: __retval = 0; break; case 4: __retval = 1; break; case 5: __retval = 1; break; case 6: __retval = 1; break; case 7: __retval = 1; break; 		}
		return __retval;
	}
	@Override
	public int getParamCount()
	{
		int __retval = 0;
		switch (functionId) {
			case 1: __retval = 0; break; case 2: __retval = 1; break; case 3: __retval = 0; break; case 4: __retval = 1; break; case 5: __retval = 1; break; case 6: __retval = 1; break; case 7: __retval = 1; break; 		}
		return __retval;
	}
	@Override
	public boolean getParamOrVarConst(int index)
	{
		// Returns false for every id and index, since no parameter or variable is declared const.
		switch (functionId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: break;
			default: switch (index) {
					}
		}
		return false;
	}
	@Override
	public String getParamOrVarName(int index)
	{
		// For handler ids, `index` is ignored: ids 1 and 3 return null because they take no
		// parameter, and the rest return `e`. For the script body, indexes 0–4 give the five
		// globals, and any other index keeps the initial "confirmation".
		String __retval = "confirmation";
		switch (functionId) {
			case 1: __retval = null; break; case 2: __retval = "e"; break; case 3: __retval = null; break; case 4: __retval = "e"; break; case 5: __retval = "e"; break; case 6: __retval = "e"; break; case 7: __retval = "e"; break; 			default: switch (index) {
					case 0: __retval = "confirmation"; break; case 1: __retval = "photoCaption"; break; case 2: __retval = "caption"; break; case 3: __retval = "sendButton"; break; case 4: __retval = "cancelButton"; break; 				}
		}
		return __retval;
	}
}
