package ch.dunes.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import ognl.ExpressionSyntaxException;
import ognl.InappropriateExpressionException;
import ognl.MethodFailedException;
import ognl.NoSuchPropertyException;
import ognl.Ognl;
import ognl.OgnlException;
import org.apache.commons.lang.reflect.MethodUtils;

/**
 *	Small abstraction class to make it easier to call external libs (Apache Ognl is used here)
 *	
 */
public class Reflector {
	
	//if here, then the source of the target missed
	public static final String sourceIsNullText = "source is null";
	
	/******************************************************************************************************************
	* EXCEPTION HANDLING
	 *******************************************************************************************************************
	 *	Method to translate exception from ognl to home made exceptions subject of a more simple semantic
	 *
	 */
	public static void ognlExceptionHandler(Exception e) throws ReflectorException {
		// Always throws for any non-null exception; it never returns normally in that case.
		if(e instanceof OgnlException) {
			//Ognl exceptions
			OgnlException ognlException = (OgnlException)e;
			if(ognlException instanceof ExpressionSyntaxException) {
				//the expression cannot be parsed
				throw new ReflectorParsingException("ExpressionSyntaxException : " + ognlException.getMessage(), ognlException.getReason());
			} else if(ognlException instanceof InappropriateExpressionException) {
				//the expression cannot be applied to the target
				throw new ReflectorParsingException("InappropriateExpressionException : " + ognlException.getMessage(), ognlException.getReason());
			} else if(ognlException instanceof NoSuchPropertyException) {
				//the property desn't exist on target
				throw new ReflectorInvokingException("NoSuchPropertyException : " + ognlException.getMessage(), ognlException.getReason());
			} else if(ognlException instanceof MethodFailedException) {
				//the method has failed and cannot return properly 
				throw new ReflectorInvokingException("MethodFailedException : " + ognlException.getMessage(), ognlException.getReason());
			} else if(ognlException.getMessage().startsWith(sourceIsNullText)) {
				//the target object is null when the method is called (path expression cannot be executed anymore)
				throw new ReflectorNullException(ognlException.getMessage(), ognlException.getCause());
			} else {
				throw new ReflectorException(ognlException.getMessage(), ognlException.getCause());
			}
		} else if(e instanceof NullPointerException) {
			//add the NPE on failure to be able to catch it !
			throw new ReflectorNullException(e.getMessage(), e.getCause());
		} else {
			//generic exception translation
			if(e instanceof Exception ) {
				throw new ReflectorException(e.getMessage(), e.getCause());
			}
		}		
	}
	
	/******************************************************************************************************************
	Public methods
	********************************************************************************************************************
	*	Method to get a top level property of the target
	*
	* @exception ReflectorParsingException 	on a parsing error (Ognl translated)
	* @exception ReflectorInvokingException	on a invocation error (frequent, Ognl translated)
	* @exception ReflectorException 		on a generic error (Ognl translated)
	*/
	public static Object invokeExpressionOnTarget(String expression, Object target) throws ReflectorException {
		try {
			//do ognl get
			return Ognl.getValue(expression, target);
		} catch (Exception e) {
			
			//translated exception
			ognlExceptionHandler(e);
			// Never reached for a non-null exception, because the handler always throws; it only
			// satisfies the compiler.
			return null;
		}
	}

	/**
	*	Method to get a top level property of the target and to pass a context for the run
	*
	* @exception ReflectorParsingException 	on a parsing error (Ognl translated)
	* @exception ReflectorInvokingException	on a invocation error (frequent, Ognl translated)
	* @exception ReflectorException 		on a generic error (Ognl translated)
	*/
	public static Object invokeExpressionOnTarget(String expression, Object target, Map context) throws ReflectorException {
		try {
			//do ognl get
			return Ognl.getValue(expression, context, target);
		} catch (Exception e) {
			
			//translated exception
			ognlExceptionHandler(e);
			return null;
		}
	}

	

	/**
	 *	Method to invoke a pre-parsed expression on a target. Very efficient to use this method
	 *	if you want to create only the possibility of NPE and parsing error some times : 
	 * first parse it, if it succeeds do the getValue
	 *
	 * @exception ReflectorParsingException 	on a parsing error (Ognl translated)
	 * @exception ReflectorInvokingException	on a invocation error (frequent, Ognl translated)
	 * @exception ReflectorException 			on a generic error (Ognl translated)
	 */
	public static Object invokeExpressionOnTarget(Object tree, Object target) throws ReflectorException {
		try {
			//do ognl get
			return Ognl.getValue(tree, target);
		} catch (Exception e) {
			
			//translated exception
			ognlExceptionHandler(e);
			return null;
		}
	}

	/**
	 *	Will simply parse an expression and return the tree created to be used along side
	 *	with the method invokeExpressionOnTarget(Object tree, Object target)
	 *
	 * @param expression			the expression to parse
	 *
	 * @exception ReflectorParsingException 	on a parsing error (Ognl translated)
	 * @exception ReflectorInvokingException	on a invocation error (frequent, Ognl translated)
	 * @exception ReflectorException 			on a generic error (Ognl translated)
	 */
	public static Object parseExpression(String expression) throws ReflectorException {
		try {
			//do ognl get
			return Ognl.parseExpression(expression);
		} catch (Exception e) {
			
			//translated exception
			ognlExceptionHandler(e);
			return null;
		}
	}


	/**********************************************************************************************
	* Java invocations
	*************************************************************************************************
	 * will invoke the method specified with parameters given and return the result of the call.
	 * 
	 * @param	methodName		The method identifier to call on target
	 * @param	target			The object to call the method on
	 * @param	args			The arguments that are passed
	 * @return	Object			The return of the method, or null if the method is a void one or the target is null
	 * 
	 * @throws ReflectorParsingException	wrapping any error raised while looking up or invoking the method
	 */
	public static Object invokeMethodOnTarget(String methodName, Object target, Object[] args) throws InvocationTargetException, ReflectorException {
		
		//nothing to invoke on a null target
		if(target == null) { 
			return null;
		}
		
		Method selector = null;	
		Object result = null;
		
		try {
			Class[] params = null;
			
			//build all the parameters classes array
			if(args != null && args.length > 0) {
				
				params = new Class[args.length];
				int t=0;
				for(t=0; t<args.length; t++) {
					params[t] = args[t] != null ? args[t].getClass() : null;
				}
			}
			
			// Takes the closest public method the arguments fit, also through supertypes,
			// interfaces and boxing; null when none fits.
			selector = MethodUtils.getMatchingAccessibleMethod(target.getClass(), methodName, params);
			if(selector == null) {
				//we do that to test if the method is correct
				throw new NoSuchMethodException("No such method exception <<" + methodName + ">>");
			} else {
				
				result = selector.invoke(target, args);
			}
		} catch (Exception e) {
			// Every failure, including an exception thrown by the invoked method, comes out as
			// ReflectorParsingException, even though InvocationTargetException is declared.
			throw new ReflectorParsingException("Error while dynamically invoking method '" + methodName + 
					"' on target '" + target.getClass().getName() + "' " + "\nNative Exception is : " + e, e); 
		}
		return result;
	}
	
	
	
}
