/*
 * Builds a Titanium UI header: a dark 320 by 60 view at the top left with opacity 0.85, holding a
 * logo image view, plus a click listener that calls the global showLogin. One class plays two
 * roles, chosen by functionId: 0 runs the top-level script and 1 is the click handler. Execution
 * enters through exec or call, which dispatches on functionId. runScript creates the handler
 * instance, links it to the running script through parentScript, and gives it the script scope,
 * where onClick later finds showLogin.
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

public  class header extends NativeFunction implements Script {

    /**
     * Boxed constants are shared by every run, so the view's object literal carries them as
     * JavaScript numbers without new boxing.
     */
    private static Integer HEADER_HEIGHT = new Integer(60);
    private static Integer HEADER_WIDTH = new Integer(320);
    private static Double HEADER_OPACITY = OptRuntime.wrapDouble(0.85);

    // the script that created this nested function
    private header parentScript;
    private Object[] regExps;
    private int functionId;

    private static Object runScript(header header,Context _ctx, Scriptable _scope, Scriptable _this, Object[] _args) {
        ScriptRuntime.initScript(header,_this, _ctx, _scope, false);
        // Does headerView = Titanium.UI.createView({...}); the name and value arrays pair up by
        // index, and each 0 in the int array marks a plain property rather than a getter or
        // setter.
        ScriptRuntime.setName(ScriptRuntime.bind(_ctx, _scope, "headerView"),OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_ctx, _scope, "Titanium"),"UI",_ctx, _scope),"createView",_ctx, _scope),ScriptRuntime.lastStoredScriptable(_ctx),ScriptRuntime.newObjectLiteral(new Object[]{"backgroundColor","top","left","height","width","opacity"},new Object[]{"#252f30", OptRuntime.zeroObj, OptRuntime.zeroObj, HEADER_HEIGHT, HEADER_WIDTH, HEADER_OPACITY},new int[]{0,0,0,0,0,0},_ctx, _scope),_ctx, _scope),_ctx, _scope,"headerView");
        ScriptRuntime.setName(ScriptRuntime.bind(_ctx, _scope, "logo"),OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(_ctx, _scope, "Titanium"),"UI",_ctx, _scope),"createImageView",_ctx, _scope),ScriptRuntime.lastStoredScriptable(_ctx),ScriptRuntime.newObjectLiteral(new Object[]{"backgroundImage","left","top","opacity"},new Object[]{"images/add_to_my_scrapbook_header.png", OptRuntime.zeroObj, OptRuntime.zeroObj, OptRuntime.oneObj},new int[]{0,0,0,0},_ctx, _scope),_ctx, _scope),_ctx, _scope,"logo");
       	// getPropFunctionAndThis stores headerView as the receiver, and the next line reads it
       	// back with lastStoredScriptable before any other lookup can replace it.
       	Callable addFunction = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_ctx, _scope, "headerView"),"add",_ctx, _scope);
        OptRuntime.call1(addFunction,ScriptRuntime.lastStoredScriptable(_ctx),ScriptRuntime.name(_ctx, _scope, "logo"),_ctx, _scope);
       	Callable addEventListenerFunction = ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(_ctx, _scope, "headerView"),"addEventListener",_ctx, _scope);
        // Read right after the addEventListener lookup, so that the call on the return line uses
        // headerView as its receiver.
        Scriptable listenerThis = ScriptRuntime.lastStoredScriptable(_ctx);
        // functionId 1 makes this instance dispatch to onClick, and the scope passed here becomes
        // its parent scope.
        header clickHandler = new header(_scope, _ctx, 1);
        clickHandler.parentScript = header;
        // Whatever addEventListener returns becomes the script's result.
        return OptRuntime.call2(addEventListenerFunction,listenerThis,"click",clickHandler,_ctx, _scope);
    }; 

    private static Object onClick(header header,Context _ctx, Scriptable _scope, Scriptable _this, Object[] _args) {
        Scriptable parentScope = header.getParentScope();
        // Missing arguments are padded with undefined, so index 0 can be read even when the
        // listener is called with no event; e is not used after this.
        Object e= ((_args.length<1) ? ScriptRuntime.padArguments(_args,1) : _args)[0];
        OptRuntime.callName0("showLogin",_ctx, parentScope);
        return Undefined.instance;
    }; 

    /**
     * Used by main to create the top-level script instance, which has functionId 0.
     */
    public header() {
        functionId = 0;
    }

    public header(Scriptable _scope, Context _cx, int fid) {
        functionId = fid;
        initFunction(_cx,_scope);
    }

    private final void initFunction(Context _cx,Scriptable _scope) {
        initScriptFunction(_cx, _scope);
    }

    public static void main(String[] args) {
        TiScriptRunner.main(new header(), args);
    }

    public final Object call(Context _ctx, Scriptable _scope, Scriptable _thisObj, Object[] _args) {
        Object result;
        header header = this;
        // With no active top call, doTopCall sets one up and calls back into this method, which
        // then takes the else branch.
        if (!ScriptRuntime.hasTopCall(_ctx))
            result = ScriptRuntime.doTopCall(header, _ctx, _scope, _thisObj, _args);
        else {
            // Any functionId other than 1 runs the top-level script.
            result= functionId == 1 ? onClick(header,_ctx,_scope,_thisObj,_args) : runScript(header,_ctx,_scope,_thisObj,_args);
        }

        return result;
    }

    public final Object exec(Context _ctx, Scriptable scope) {
        // Runs as the top-level script, with the scope also serving as this and null arguments.
        return call(_ctx, scope, scope, null);
    }

    public String  getFunctionName() {
        switch (functionId) {
        }

        return "";
    }

    public int getLanguageVersion() {
        return 0;
    }

    /**
     * The script has two names, headerView and logo; the handler has one, its parameter e.
     */
    public int getParamAndVarCount() {
        switch(functionId) {
        case 1: return 1;
       	default: return 2;
        }

    }

    public int getParamCount() {
        switch(functionId) {
        case 1: return 1;
        }

        return 0;
    }

    public boolean getParamOrVarConst(int index) {
        switch(functionId) {
       	default:
            switch(index) {
            }

            break;
        case 1:
            break;
        }

        return false;
    }

    /**
     * For the script, index 1 maps to logo and any other index maps to headerView; the handler
     * returns e for any index.
     */
    public String getParamOrVarName(int index) {
        switch(functionId) {
       	default:
           	switch(index) {
            case 1: return "logo";
            default: return "headerView";
            }

        case 1:
            return "e";
        
        }
    
    }
    
   }
