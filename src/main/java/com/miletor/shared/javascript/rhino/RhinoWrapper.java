/*
 * Hosts a Rhino JavaScript scope for one game session and carries events between its scripts and
 * the Java event service. The constructor fills the scope with console, scoreboard, event
 * prototypes and Java methods exposed as global functions (timers, addEventListener,
 * dispatchEvent). Scripts are then loaded with loadJSFile or evaluateScript and invoked through
 * callFunction. Inbound service events are filtered by session, renamed and passed to script
 * listeners and then Java listeners. A script's dispatchEvent goes through dispatchToJava back out
 * to the EventService. setGame and setEventService must be called before scripts register
 * listeners or dispatch events, and destroy (also reached through stop) tears down the timer and
 * listener maps, after which the instance is unusable.
 */
package com.miletor.shared.javascript.rhino;

import com.miletor.shared.javascript.Game;
import com.miletor.shared.javascript.JavascriptEvent;
import com.miletor.shared.javascript.JavascriptEventListener;
import com.miletor.shared.javascript.JavascriptWrapper;
import com.miletor.shared.javascript.Scoreboard;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class RhinoWrapper extends ScriptableObject implements JavascriptWrapper {
	private static final String TAG = RhinoWrapper.class.getSimpleName();
	
	/**
	 * Context last entered by openContext on whichever thread called it; timer callbacks overwrite
	 * it with the js-timer thread's context.
	 */
	Context js;
	/**
	 * Global scope shared by all scripts, bound objects and callbacks; null after destroy.
	 */
	Scriptable scope;
	Game game;
	EventService eventService;
	Timer timer;
	/**
	 * Next id handed out by setInterval, starting at 0 and never reused.
	 */
	int intervalIndex = 0;
	String sessionId;
	
	/**
	 * Interval tasks by id, so cancelInterval and destroy can cancel them; setTimeout tasks are
	 * not kept here.
	 */
	HashMap<Integer,TimerTask> timerTasks = new HashMap<Integer, TimerTask>();
	/**
	 * Script listeners per event type, in registration order; addEventListener and dispatchEvent
	 * call get(type) with no null check, relying on DefaultHashMap to supply a list.
	 */
	HashMap<String,List<Function>> eventListeners = new DefaultHashMap<String,List<Function>>(new LinkedList<Function>());
	HashMap<String,List<JavascriptEventListener>> javaEventListeners = new DefaultHashMap<String,List<JavascriptEventListener>>(new LinkedList<JavascriptEventListener>());
	
	
	
	public RhinoWrapper(String sessionId) {
		this.sessionId = sessionId;
		
		// The context stays entered through the bindings below; their own openContext/exitContext
		// pairs nest inside it.
		openContext();
		scope = js.initStandardObjects();
		bindJavaObjectAsJavascriptVariable("console", new Console());
		bindJavaObjectAsJavascriptVariable("scoreboard", new Scoreboard());
		timer = new Timer("js-timer");
		
		// defineClass lets scripts construct these event types.
		bindJavaClassAsJavascriptPrototype(Event.class);
		bindJavaClassAsJavascriptPrototype(CustomEvent.class);
		bindJavaClassAsJavascriptPrototype(GameEvent.class);

		// Found by name among this class's declared methods, so these names must stay
		// unoverloaded.
		bindJavaMethodAsJavascriptFunction("setTimeout");
		bindJavaMethodAsJavascriptFunction("setInterval");
		bindJavaMethodAsJavascriptFunction("cancelInterval");
		
		// Exact parameter types pick the script-facing overload over addEventListener(String,
		// JavascriptEventListener).
		bindJavaMethodAsJavascriptFunctionWithParams("addEventListener", String.class, Function.class);

		try {
			// Scripts call dispatchEvent but run dispatchToJava, which posts to the EventService
			// rather than to local listeners.
			bindJavaMethodAsJavascriptFunction("dispatchEvent", RhinoWrapper.class.getMethod("dispatchToJava", Event.class), this);
		} catch (NoSuchMethodException e) {
			Log.error(TAG, "Did not find method dispatchToJava");
			throw new IllegalStateException(e);
		}

		exitContext();
		
		// A dispatched "stop" event cancels the timer, discarding pending timeouts and intervals;
		// Timer then refuses any new scheduling.
		addEventListener("stop", new JavascriptEventListener() {
			
			@Override
			public void onEvent(JavascriptEvent event) {
				timer.cancel();
			}
		});
	}
	
	/**
	 * Only bubbling events reach scripts; each listener gets the scope as this and the event as
	 * its sole argument, and a script error in one is logged without stopping the rest.
	 */
	private void dispatchToJs(Event e) {
		if (! e.bubbles) {
			Log.debug(TAG, "Event does not bubble, not dispatching to JS");
			return;
		}
		List<Function> listeners = eventListeners.get(e.getType());
		
		if (listeners == null || listeners.isEmpty()) {
			Log.warn(TAG, "Event " + e.getType() + " has no listeners, not dispatching to JS");
			return;
		}
		
		openContext();

		for (Function listener : listeners) {
			try {
				listener.call(Context.getCurrentContext(), scope, scope, new Object[]{e});
			} catch (EcmaError err) {
				Log.debug(TAG, "There was an error occured while invoking listener " + listener);
				err.printStackTrace();
			} catch (EvaluatorException err) {
				Log.debug(TAG, "There was an error occured while invoking listener " + listener);
				err.printStackTrace();
			}
		}
		
		exitContext();
	}

	/**
	 * Manual harness: loads testgame.js from the classpath, calls init with the script function
	 * initCallback, fires a session start and, two seconds later, a made shot.
	 */
	public static void main(String[] args) throws InterruptedException {
		RhinoWrapper wrapper = new RhinoWrapper("dummy");
		wrapper.loadJSFile(RhinoWrapper.class.getResourceAsStream("/testgame.js"));

		// Bound after the script has loaded, so only code run later, such as init, can call it.
		wrapper.bindJavaMethodAsJavascriptFunction("setFormatter");
		
		wrapper.callFunction("init", new com.miletor.shared.javascript.Function() {
			@Override public String getName() {return "initCallback";}
		});
		
		wrapper.dispatchEvent(new Event("SessionStart"));
		
		Thread.sleep(2000);
		
		wrapper.dispatchEvent(new CustomEvent("Shot", new JavascriptMap(new HashMap<String, Object>() {{ put("made", new Boolean(true));}})));
	}
	
	/**
	 * Enters or re-enters this thread's Rhino context and resets interpreted mode, the
	 * intercepting wrap factory and JavaScript 1.8; each call must be matched by exitContext.
	 */
	private void openContext() {
		Context cx = Context.enter();
		js = cx;
		cx.setOptimizationLevel(-1);
		cx.setWrapFactory(new InterceptWrapFactory());
		cx.setLanguageVersion(Context.VERSION_1_8);
	}

	/**
	 * Script-facing: appends f and registers the type with the game, e.g. "Shot" becomes
	 * com.miletor.shared.equipment.action.Shot under the SESSION category; game must already be
	 * set.
	 */
	public void addEventListener(String eventType, Function f) {
		Log.debug(TAG, "addEventListener: " + eventType + " f: " + f.toString());
		eventListeners.get(eventType).add(f);
		game.addAction("com.miletor.shared.equipment.category.SESSION", actionName(eventType));
	}

	/**
	 * Failures are only printed, and the class then stays undefined in the scope.
	 */
	public void bindJavaClassAsJavascriptPrototype(Class<? extends ScriptableObject> c) {
		try {
			defineClass(scope, c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Binds the first method of that name declared directly on the runtime class, with this as
	 * target; with no match nothing is bound and no error is raised. getDeclaredMethods has no set
	 * order, so which overload is picked is not defined.
	 */
	public void bindJavaMethodAsJavascriptFunction(String name) {
		Log.debug(TAG, "binding method " + name);
		for (Method m : getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				bindJavaMethodAsJavascriptFunction(name, m, this);
				break;
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected void bindJavaMethodAsJavascriptFunctionWithParams(String name, Class ... params) {
		Method m = null;
		try {
			m = this.getClass().getMethod(name, params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		bindJavaMethodAsJavascriptFunction(name, m, this);
	}
	

	@Override
	public void bindJavaObjectAsJavascriptVariable(String varName, Object object) {
		Log.debug(TAG, "binding object " + varName);
		openContext();
		scope.put(varName, scope, object);
		exitContext();
	}

	@Override
	public Object callFunction(com.miletor.shared.javascript.Function f, Object ... args) {
		// Only WrappedFunction instances are accepted; any other implementation fails this cast
		// before a context is entered.
		Function jsFunction = ((WrappedFunction)f).getFunction();
		openContext();
		Object retVal = null;
		if(args == null) {
			args = new Object[0];
		} else {
			// Each shared Function argument is replaced, in the caller's array, by the scope value
			// named by getName(); a WrappedFunction argument resolves to the global
			// "wrappedFunction".
			for(int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg instanceof com.miletor.shared.javascript.Function) {
					args[i] = scope.get(((com.miletor.shared.javascript.Function) arg).getName(), scope);
				}
			}
		}
		
		// Script errors are logged and null returned, so null also signals failure.
		try {
			retVal = jsFunction.call(Context.getCurrentContext(), scope, scope, args);
		} catch (EcmaError err) {
			Log.error(TAG, "There was an error occured while invoking function " + jsFunction);
			err.printStackTrace();
		} catch (EvaluatorException err) {
			Log.error(TAG, "There was an error occured while invoking function " + jsFunction);
			err.printStackTrace();
		}
		exitContext();
		return retVal;
	}

	/**
	 * Unknown or already cancelled ids only trigger purge, which drops cancelled tasks from the
	 * timer's queue.
	 */
	public void cancelInterval(int id) {
		Log.debug(TAG, "Cancelling interval " + id);
		TimerTask tt = timerTasks.remove(id);
		if (tt != null) {
			tt.cancel();
		}
		timer.purge();
	}

	/**
	 * Each step catches its own exceptions, so a second call meets null fields, fails quietly and
	 * leaves them null; afterwards, methods using scope, the timer or the maps throw
	 * NullPointerException.
	 */
	public void destroy() {
		js = null;
		scope = null;
		try {
			timer.cancel();//cancel the timer before nulling
		}
		catch(Exception e) {
			//don't need anything here
		}
		finally {
			timer = null;
		}

		try {
			for (List<Function> list : eventListeners.values())
				list.clear();
		} catch (Exception e) {
			// don't need anything here
		} finally {
			if (eventListeners != null) {
				eventListeners.clear();
				eventListeners = null;
			}
		}
		
		try {
			for (List<JavascriptEventListener> list : javaEventListeners.values())
				list.clear();
		} catch (Exception e) {
			// don't need anything here
		} finally {
			if (javaEventListeners != null) {
				javaEventListeners.clear();
				javaEventListeners = null;
			}
		}
		
		try {
			for (TimerTask tt : timerTasks.values())
				tt.cancel();
		} catch (Exception e) {
			// don't need anything here
		} finally {
			if (timerTasks != null) {
				timerTasks.clear();
				timerTasks = null;
			}
		}
		
	}
	
	@Override
	public void dispatchEvent(com.miletor.shared.services.Event e) {
		// Events without a session extra are accepted; only a different session is rejected.
		Object eventSession = e.getValue("com.miletor.basketball.extra.SESSION_UUID");
		
		if (eventSession != null && ! eventSession.equals(sessionId)) {
			Log.warn(TAG, "Rejecting event not meant for this session, expected: " + sessionId + ", got: " + eventSession);
			return;
		}
		
		Map<String,Object> eventMap = new HashMap<String, Object>();
		// Keys whose last segments match after lowercasing collide, and whichever comes later in
		// keySet wins.
		for (Object key : e.getDetails().keySet()) {
			// Keeps the text after the last dot, lowercased:
			// "com.miletor.basketball.extra.SESSION_UUID" becomes "session_uuid".
			eventMap.put(key.toString().substring(key.toString().lastIndexOf('.') + 1).toLowerCase(), e.getValue(key.toString()));
		}
		
		// The action keeps its case, e.g. "com.miletor.basketball.action.Shot" becomes type
		// "Shot".
		dispatchEvent(new CustomEvent(
			e.getAction().substring(e.getAction().lastIndexOf('.') + 1),
			new JavascriptMap(eventMap)
		));
	}
	
	/**
	 * Expects a CustomEvent whose details become extras and whose "action" names the action, e.g.
	 * "Shot" posts com.miletor.basketball.action.Shot as a GAME_EVENT. Any failure, such as
	 * another event class, a missing action or an unset eventService, is logged and the event
	 * dropped.
	 */
	public void dispatchToJava(Event e) {
		try {
			Map<String, Object> eventData = new HashMap<String, Object>();
			ScriptableObject data = ((CustomEvent)e).details;
			for (Object idObj : data.getAllIds()) {
				String id = idObj.toString();
				if (id.equals("action")) {
					continue;
				}
				// Reverses the inbound mapping: id "made" becomes
				// "com.miletor.basketball.extra.MADE". "action" is skipped because it forms the
				// action name instead.
				eventData.put("com.miletor.basketball.extra." + id.toUpperCase(), data.get(id));
			}
			
			// Put after the loop, so it overwrites any session_uuid detail a script supplied.
			eventData.put("com.miletor.basketball.extra.SESSION_UUID", sessionId);
			com.miletor.shared.services.Event postEvent = eventService.createEvent("com.miletor.basketball.category.GAME_EVENT", "com.miletor.basketball.action." + e.get("action").toString(), eventData);
			eventService.fireEvent(postEvent);
		} catch (Exception ex) {
			Log.error(TAG, "Failed to dispatch event due to " + ex.getLocalizedMessage());
		}
	}
	
	@Override
	public void evaluateScript(String script) {
		openContext();
		try {
			// Only EcmaError is caught; other Rhino exceptions, such as syntax errors, propagate
			// after finally exits the context.
			Context.getCurrentContext().evaluateString(scope, script, "External Script", 1, null);
		}
		catch(EcmaError err) {//thrown by Rhino
			Log.error(TAG, "Failed to execute: "+ script + "\n" + err.details());
		}
		finally {
			exitContext();
		}
	}
	
	@Override
	public boolean isFunctionBound(String name) {
		openContext();
		// True for any property in scope, not only functions, e.g. "console".
		boolean retVal = scope.has(name, scope);
		exitContext();
		return retVal;
	}
	
	@Override
	public void loadJSFile(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			loadJSFile(in);
		} catch (FileNotFoundException e) {
			Log.error(TAG, "File " + path + " not found");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs f every interval ms after an equal first delay, e.g. 500 gives calls at 500, 1000, 1500
	 * ms; returns the id for cancelInterval. Timer rejects a non-positive interval, and null fails
	 * unboxing.
	 */
	public int setInterval(final Function f, final Integer interval) {
		Log.debug(TAG, "setInterval for " + f.toString() + " with timeout " + interval);
		final int id = intervalIndex;
		intervalIndex++;
		
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Runs on the js-timer thread, so it enters a context there; this is the wrapper,
				// not the scope as for event listeners.
				openContext();
				try {
					f.call(Context.getCurrentContext(), scope, RhinoWrapper.this, new Object[]{});
				} catch (Exception e) {
					Log.debug(TAG, "Failed to update timer\n" + e.getMessage());
				} finally {
					exitContext();
				}
			}
		};
		timerTasks.put(id, tt);
		timer.scheduleAtFixedRate(tt, interval, interval);
		return id;
	}
	
	/**
	 * One-shot with no id kept, so it can only be cancelled with the whole timer.
	 */
	public void setTimeout(final Function f, final Integer timeOut) {
		Log.debug(TAG, "setTimeout for " + f.toString() + " with timeout " + timeOut);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				openContext();
				try {
					f.call(Context.getCurrentContext(), scope, RhinoWrapper.this, new Object[]{});
				} catch (Exception e) {
					Log.debug(TAG, "Failed to run timeout\n" + e.getMessage());
				} finally {
					exitContext();
				}
			}
		}, timeOut);
		
	}
	
	/**
	 * Reads with the platform default charset under source name "game" and leaves the stream open
	 * for the caller. I/O errors are printed; runtime errors exit the context and are rethrown.
	 */
	@Override
	public void loadJSFile(InputStream f) {
		openContext();
		
		try {
			BufferedReader buff_rdr = new BufferedReader(new InputStreamReader(f));
			Context.getCurrentContext().evaluateReader(scope, buff_rdr, "game", 1, null); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			exitContext();
			throw e;
		}
		
		exitContext();
	}
	
	/**
	 * Java-side registration; unlike the script version it doesn't register anything with the
	 * game.
	 */
	@Override
	public void addEventListener(String eventType, JavascriptEventListener listener) {
		Log.debug(TAG, "addJavascriptEventListener: " + eventType + " f: " + listener.toString());
		javaEventListeners.get(eventType).add(listener);
		
	}
	
	@Override
	public void bindJavaMethodAsJavascriptFunction(String name, Object obj) {
		bindJavaMethodAsJavascriptFunction(name, obj, obj.getClass());
	}

	/**
	 * Wraps the first matching method with obj in a JavaMethodWrapper, so obj need not be a
	 * ScriptableObject; the wrapper takes the already-wrapped branch below.
	 */
	@Override
	public void bindJavaMethodAsJavascriptFunction(String name, Object obj, @SuppressWarnings("rawtypes") Class clazz) {
		Log.debug(TAG, "Wrapping method " + name);
		for (Method m : clazz.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				bindJavaMethodAsJavascriptFunction(name, m, new JavaMethodWrapper(obj, m));
				break;
			}
		}
	}

	/** Dispatches the event to the JS and Java listeners registered for its type */
	@Override
	public void dispatchEvent(JavascriptEvent e) {
		dispatchToJs((Event)e);
		// Java listeners run even for non-bubbling events, always after script listeners, so a
		// stop event reaches scripts before the timer is cancelled.
		for (JavascriptEventListener listener : javaEventListeners.get(((Event)e).getType())) {
			listener.onEvent(e);
		}
	}

	public void bindJavaMethodAsJavascriptFunction(String name, ScriptableObject obj) {
		for (Method m : obj.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				bindJavaMethodAsJavascriptFunction(name, m, obj);
				break;
			}
		}
	}
	
	/**
	 * Stores a FunctionObject under name in the global scope, replacing any earlier binding of
	 * that name.
	 */
	public void bindJavaMethodAsJavascriptFunction(String name, Method method, ScriptableObject obj) {
		openContext();
		
		FunctionObject fo;
		
		//Wrap methods that have a function as a param
		boolean wrapMethod = false;
		for (Class<?> c : method.getParameterTypes()) {
			if (c.equals(com.miletor.shared.javascript.Function.class)) {
				Log.debug(TAG, "Wrapping method " + name);
				wrapMethod = true;
				break;
			}
		}
		
		// Methods taking a shared Function parameter, such as setFormatter, are bound through a
		// JavaMethodWrapper's getMethod() with the wrapper as target.
		if (wrapMethod && ! (obj instanceof JavaMethodWrapper)) {
			JavaMethodWrapper mw = new JavaMethodWrapper(obj, method);
			fo = new FunctionObject(name, mw.getMethod(), mw);
		}
		else if (obj instanceof JavaMethodWrapper) {
			Log.debug(TAG, "Already wrapped method " + name);
			JavaMethodWrapper mw = (JavaMethodWrapper) obj;
			fo = new FunctionObject(name, mw.getMethod(), mw);
		}
		else {
			Log.debug(TAG, "Not wrapping method " + name);
			fo = new FunctionObject(name, method, obj);
		}
		
		scope.put(name, scope, fo);
		exitContext();
	}
	
	@Override
	public Object callFunction(String f, Object ... args) {
		openContext();

		Function jsFunction;
		try {
			// A missing name yields Scriptable.NOT_FOUND, so missing names and non-function values
			// both end in ClassCastException, thrown after exiting the context.
			jsFunction = ((Function) scope.get(f, scope));
		} catch (ClassCastException e) {
			exitContext();
			throw e;
		}
		if(args == null) {
			args = new Object[0];
		} else {
			for(int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg instanceof com.miletor.shared.javascript.Function) {
					args[i] = scope.get(((com.miletor.shared.javascript.Function) arg).getName(), scope);
				}
			}
		}
		Object retVal = null;
		try {
			retVal = jsFunction.call(Context.getCurrentContext(), scope, scope, args);
		} catch (EcmaError err) {
			Log.debug(TAG, "There was an error occured while invoking function " + f);
			err.printStackTrace();
		} catch (EvaluatorException err) {
			Log.debug(TAG, "There was an error occured while invoking function " + f);
			err.printStackTrace();
		}
		exitContext();
		return retVal;
	}
	
	/**
	 * e.g. "stop" becomes "com.miletor.shared.equipment.action.stop".
	 */
	private static String actionName(String actionBase) {
		return "com.miletor.shared.equipment.action." + actionBase;
	}

	private void exitContext() {
		// Decrements this thread's enter count; the context is released only when the count
		// reaches zero.
		Context.exit();
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public Game getGame() {
		return game;
	}
	
	public void setEventService(EventService es) {
		eventService = es;
	}
	
	/**
	 * Calls formatter with 1000 and logs the result; formatter must be a WrappedFunction for
	 * callFunction's cast.
	 */
	public void setFormatter(String arg, com.miletor.shared.javascript.Function formatter) {
		Object retVal = callFunction(formatter, 1000);
		Log.debug(TAG, "XXX: " + retVal);
	}
	
	@Override
	public void setGame(Game g) {
		this.game = g;
	}
	
	@Override
	public void stop() {
		// No stop event is dispatched, so Java and script stop listeners don't run; destroy
		// cancels the timer itself.
		destroy();
	}
}
