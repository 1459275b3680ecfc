package ch.dunes.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 *	Class used to find out Methods on objects
 */
public class MethodFinder {
	
	/**
	 *	will find the first method that match searched name and parameters. It's better if one of
	 *	the declared parameters is a sub-class of the provided ones (ie a new ArrayList() will be 
	 *	matched by a parameter declared as a List or a Collection).<br>
	 *	TO BE IMPROVED !
	 *
	 * @param theClass		the class to scan for method
	 * @param name 			the name that the method must have
	 * @param param			the array of class parameters
	 */
	public static Method getBestMatchingMethod(Class theClass, String name, Class[] param) throws NoSuchMethodException {
		   
		if(param == null) {
			// convert null to simple table
			param = new Class[0];
		}
		
		//get all the methods 
		Method[] ms = theClass.getMethods();
		for(int i=0; i<ms.length; i++) {
			Method m = ms[i];
			// The first match in getMethods order wins, so with several overloads the pick depends
			// on that order and not on the closest signature.
			if(m.getName().equals(name) && Modifier.isPublic(m.getModifiers())) {
				if(areParametersMatching(param, m.getParameterTypes())) {
					return m;
				}
			}
		}
		
		throw new NoSuchMethodException("Cannot find method : '" + name + "' for class : '" + theClass + "' with thos declared parameters");
	}
	
	
	/**
	 *	Tests if the arrays of parameters match. They match we all cases following are matching :
	 *	methodArg = class where class parameter = class
	 *	methodArg = class where class parameter is a sub-class of the parameter.
	 */
	public static boolean areParametersMatching(Class[] c, Class[] m) {
		if(c.length == m.length) {
			
			for(int i=0; i<m.length; i++) {
				Class declaredType = m[i];
				Class givenType = c[i];
				
				// Compares position by position, each declared type against the given one. Given
				// [ArrayList] matches a declared (List) but not a declared (String). A null entry
				// in c throws a NullPointerException.
				if(!givenType.equals(declaredType) && !declaredType.isAssignableFrom(givenType)) {
					return false;
				} 
			}
			return true;
		} else {
			return false;
		}	
	}
	
	public void setTest(Comparable value) {
	}
	
}
