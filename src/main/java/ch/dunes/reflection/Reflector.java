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
 * class to dynamically execute code through java reflection
 */
public class Reflector {

    public static final String sourceIsNullText = "source is null";

    /**
     * interpret and report ognl internal errors
     * 
     * @throws ReflectorException
     */
    public static void ognlExceptionHandler(Exception e) throws ReflectorException {

        if (e instanceof OgnlException) {

            OgnlException ognlException = (OgnlException) e;
            if (ognlException instanceof ExpressionSyntaxException) {
                throw new ReflectorParsingException("ExpressionSyntaxException : " + ognlException.getMessage(),
                        ognlException.getReason());
            } else if (ognlException instanceof InappropriateExpressionException) {
                throw new ReflectorParsingException(
                        "InappropriateExpressionException : " + ognlException.getMessage(), ognlException.getReason());
            } else if (ognlException instanceof NoSuchPropertyException) {
                throw new ReflectorInvokingException("NoSuchPropertyException : " + ognlException.getMessage(),
                        ognlException.getReason());
            } else if (ognlException instanceof MethodFailedException) {
                throw new ReflectorInvokingException("MethodFailedException : " + ognlException.getMessage(),
                        ognlException.getReason());
            } else {
                /*
                 * a null source is only recognizable by its characteristic message
                 */
                if (ognlException.getMessage().startsWith(sourceIsNullText)) {
                    throw new ReflectorNullException(ognlException.getMessage(), ognlException.getCause());
                } else {
                    throw new ReflectorException(ognlException.getMessage(), ognlException.getCause());
                }

            }
        } else if (e instanceof NullPointerException) {

            throw new ReflectorNullException(e.getMessage(), e.getCause());
        } else if (e != null) {

            throw new ReflectorException(e.getMessage(), e.getCause());
        }
    }

    /**
     * @param expression
     * @param target
     * @return the returned value if any
     * @throws ReflectorException
     */
    public static Object invokeExpressionOnTarget(String expression, Object target) throws ReflectorException {
        try {
            return Ognl.getValue(expression, target);
        } catch (Exception e) {
            ognlExceptionHandler(e);
            return null;
        }

    }

    /**
     * @param expression
     * @param target
     * @return the returned value if any
     * @throws ReflectorException
     */
    public static Object invokeExpressionOnTarget(String expression, Object target, Map context)
            throws ReflectorException {
        try {
            return Ognl.getValue(expression, context, target);
        } catch (Exception e) {
            ognlExceptionHandler(e);
            return null;
        }
    }

    /**
     * @param tree
     * @param target
     * @return the returned value if any
     * @throws ReflectorException
     */
    public static Object invokeExpressionOnTarget(Object tree, Object target) throws ReflectorException {
        try {
            return Ognl.getValue(tree, target);
        } catch (Exception e) {
            ognlExceptionHandler(e);
            return null;
        }
    }

    /**
     * get an object tree for the given expression. that can be later be used to run the expression
     * 
     * @param expression
     *            the expression
     * @return the parsed expression tree
     * @throws ReflectorException
     */
    public static Object parseExpression(String expression) throws ReflectorException {

        try {
            return Ognl.parseExpression(expression);
        } catch (Exception e) {
            ognlExceptionHandler(e);
            return null;
        }
    }

    /**
     * Generic reflection through Java method invocation
     */
    public static Object invokeMethodOnTarget(String methodName, Object target, Object[] args)
            throws InvocationTargetException, ReflectorException {

        if (target == null) {
            return null;
        }
        try {
            Class[] params = null;
            if (args != null && args.length > 0) {
                params = new Class[args.length];
                for (int t = 0; t < args.length; t++) {
                    params[t] = args[t] != null ? args[t].getClass() : null;
                }
            }
            // Takes the closest public method the arguments fit, also through supertypes,
            // interfaces and boxing; null when none fits.
            Method selector = MethodUtils.getMatchingAccessibleMethod(target.getClass(), methodName, params);
            if (selector == null) {
                throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
            }
            return selector.invoke(target, args);
        } catch (Exception e) {
            throw new ReflectorParsingException(
                    "Error while dynamically invoking method '" + methodName + "' on target '"
                            + target.getClass().getName() + "' \nNative Exception is : " + e,
                    e);
        }
    }

}
