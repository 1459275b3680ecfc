/*
 * Checks the Reflector expression evaluator and MethodFinder's overload choice against a small
 * Bean holding a child chain and three overloads of take. Evaluations cover property paths, method
 * calls, context variables written with #, and trees parsed in advance; failures are sorted into
 * null, parsing and invoking exceptions.
 */
package ch.dunes.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReflectionTest {

	/**
	 * The test instance chains parent to child to null, so one-step paths resolve, child.child is
	 * null, and a step beyond that hits a null.
	 */
	public static class Bean {
		private final String name;
		private final Bean child;

		public Bean(String name, Bean child) {
			this.name = name;
			this.child = child;
		}

		public String getName() {
			return name;
		}

		public Bean getChild() {
			return child;
		}

		public String take(String value) {
			return "string";
		}

		/**
		 * The raw List and Collection parameters let an ArrayList argument fit two overloads; the
		 * tests expect the List one for a single argument and the Collection one when an Integer
		 * follows.
		 */
		public String take(List value) {
			return "list";
		}

		public String take(Collection value, Integer count) {
			return "collection";
		}
	}

	private final Bean bean = new Bean("parent", new Bean("child", null));

	@Test
	public void evaluatesExpressionsOnBeans() throws Exception {
		assertEquals("child", Reflector.invokeExpressionOnTarget("child.name", bean));
		assertEquals(6, Reflector.invokeExpressionOnTarget("name.length()", bean));
		Map<String, Object> context = new HashMap<>();
		context.put("suffix", "!");
		assertEquals("parent!", Reflector.invokeExpressionOnTarget("name + #suffix", bean, context));
		Object tree = Reflector.parseExpression("child.child");
		// A path that ends on a null value returns null, while walking through a null, as in the
		// next test, throws ReflectorNullException.
		assertNull(Reflector.invokeExpressionOnTarget(tree, bean));
		assertEquals("string", Reflector.invokeMethodOnTarget("take", bean, new Object[] { "x" }));
		assertEquals("list", Reflector.invokeMethodOnTarget("take", bean, new Object[] { new ArrayList<>() }));
		// A null first argument still selects the Collection overload, the only take with two
		// parameters.
		assertEquals("collection", Reflector.invokeMethodOnTarget("take", bean, new Object[] { null, 1 }));
		// substring(int) on a String is found with an Integer argument, so boxed arguments match
		// primitive parameters.
		assertEquals("rent", Reflector.invokeMethodOnTarget("substring", "parent", new Object[] { 2 }));
	}

	@Test
	public void reportsNullsAndBadExpressions() throws Exception {
		try {
			Reflector.invokeExpressionOnTarget("child.child.name", bean);
			fail("null in the path");
		} catch (ReflectorNullException expected) {
		}
		try {
			Reflector.invokeExpressionOnTarget("name +", bean);
			fail("bad expression");
		} catch (ReflectorParsingException expected) {
		}
		try {
			Reflector.invokeExpressionOnTarget("nothing", bean);
			fail("no such property");
		} catch (ReflectorInvokingException expected) {
		}
		try {
			// No take accepts an Integer; invokeMethodOnTarget reports this as a parsing exception
			// whose cause is the NoSuchMethodException naming the method.
			Reflector.invokeMethodOnTarget("take", bean, new Object[] { 1 });
			fail("no method takes an Integer");
		} catch (ReflectorParsingException expected) {
			assertTrue(expected.getCause() instanceof NoSuchMethodException);
			assertTrue(expected.getCause().getMessage().contains("take"));
		}
	}

	@Test
	public void methodFinderPicksMatchingOverload() throws Exception {
		Method m = MethodFinder.getBestMatchingMethod(Bean.class, "take", new Class[] { ArrayList.class });
		assertEquals(List.class, m.getParameterTypes()[0]);
		m = MethodFinder.getBestMatchingMethod(Bean.class, "take", new Class[] { ArrayList.class, Integer.class });
		assertEquals(Collection.class, m.getParameterTypes()[0]);
		try {
			MethodFinder.getBestMatchingMethod(Bean.class, "take", new Class[] { Integer.class });
			fail("no overload takes an Integer");
		} catch (NoSuchMethodException expected) {
		}
	}
}
