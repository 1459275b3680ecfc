/*
 * Runs a named public method on a target object by reflection, with at most one argument, so the
 * call can be handed to anything that takes a Runnable. The method is resolved once in the
 * constructor; run invokes it, keeps the return value for getResult, and then always runs the
 * optional callback.
 */
package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.lang.reflect.Method;
import java.util.List;

public class InvocationTask implements Runnable {

	private Object target = null;
	private Method call = null;
	private Object targetArgument;
	private Object result;
	private Runnable callback;

	public InvocationTask(Object target, String method) {
		this(target, method, null);
	}
	
	public InvocationTask(Object target, String method, Object taskData) {
		this(target, method, taskData, null);
	}

	public InvocationTask(Object target, String method, Object taskData, Runnable callback) {
		this.target = target;
		this.targetArgument = taskData;

		try {
			if (taskData == null) {
				this.call = target.getClass().getMethod(method);
			} else {
				if (taskData instanceof List) {
					this.call = target.getClass().getMethod(method, List.class);
				} else {
					// The lookup uses the argument's exact runtime class, so a method declared
					// with a supertype parameter is not found; only List arguments are matched to
					// a List parameter.
					this.call = target.getClass().getMethod(method, taskData.getClass());
				}
			}
		} catch (NoSuchMethodException e1) {
			System.err.println("NoSuchMethodException, task will be canceled! " + method + " data: " + taskData);
			IgnoredException.ignore("Invokation Task initialisation error NoSuchMethodException, task will be canceled !" + method + " data: " + taskData, e1);
			// A failed lookup leaves call null, and run then only prints an error and runs the
			// callback.
			call = null;
		}
		
		this.callback = callback;
	}

	@Override
	public void run() {
		try{
			if (this.call != null) {
				if (this.call.getParameterTypes().length == 1) {
					this.result = this.call.invoke(this.target, this.targetArgument);
				} else {
					this.result = this.call.invoke(this.target, null);
				}
			} else {
				System.err.println("Invokation Task error method is null, task canceled !");
			}

		} catch(Exception e) {
			// A failure of the invoked method is swallowed here, so result keeps its previous
			// value, null on a first run.
			IgnoredException.ignore("Invokation Task execution error method return an error", e);
		}
		finally
		{
			if (callback != null)
				callback.run();
		}
		
	}

	public Object getResult() {
		return this.result;
	}
}
