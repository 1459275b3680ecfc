/*
 * Checks how DunesQuery trees of And, Or, Not and comparison nodes print, how they compare for
 * equality, and when DunesQueryResult counts itself partial. A result is partial when its total is
 * unknown (-1) or larger than its element count.
 */
package ch.dunes.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class QueryTest {

	@Test
	public void queryRendersItsOperatorsAndExpressions() {
		QueryElement range = new QueryAnd(new QueryExpressionGreater("size", 10), new QueryExpressionSmallerEqual("size", 20));
		QueryElement names = new QueryOr(new QueryExpressionEqual("name", "a"), new QueryNot(new QueryExpressionLike("name", "b%")));
		QueryElement bounds = new QueryOr(new QueryExpressionGreaterEqual("age", 1), new QueryExpressionSmaller("age", 9));
		// Each And or Or is wrapped in parentheses, a Not is wrapped together with its operand,
		// and " LIMIT" with the limit is appended.
		assertEquals("((size > 10 AND size <= 20) OR (name = a OR (NOT name LIKE b%))) LIMIT 5",
				new DunesQuery(new QueryOr(range, names), 5).toString());
		assertEquals("(age >= 1 OR age < 9) LIMIT -1", new DunesQuery(bounds).toString());
		// Match-all and empty queries print nothing before the suffix, which leaves the leading
		// space, and the default limit is -1.
		assertEquals(" LIMIT -1", new DunesQuery(new MatchAllQuery()).toString());
		assertEquals(" LIMIT -1", new DunesQuery().toString());
		assertEquals("x == 1", new QueryTelkel("x == 1").toString());

		assertEquals("(cn=a*)", new QueryExpressionLdap("(cn=a*)").toString());
		QueryExpressionLdap search = new QueryExpressionLdap(QueryExpressionLdap.USER_AND_GROUP, "jo", "corp");
		// The mask-and-text form has no filter text, so toString gives null.
		assertNull(search.toString());
		// USER_AND_GROUP gives mask 3.
		assertEquals(3, search.getMask());
		assertEquals("jo", search.getInputText());
	}

	@Test
	public void treesBuiltAlikeAreEqual() {
		QueryElement tree = new QueryAnd(new QueryExpressionEqual("name", "a"), new QueryExpressionLdap("(uid=alice)"));
		QueryElement same = new QueryAnd(new QueryExpressionEqual("name", "a"), new QueryExpressionLdap("(uid=alice)"));
		assertEquals(tree, same);
		assertEquals(tree.hashCode(), same.hashCode());
		QueryElement swapped = new QueryAnd(new QueryExpressionLdap("(uid=alice)"), new QueryExpressionEqual("name", "a"));
		// And equality and hashCode ignore the order of operands.
		assertEquals(tree, swapped);
		assertEquals(tree.hashCode(), swapped.hashCode());
		// The operator counts, so And and Or over the same operands differ, as do Equal and Like
		// on the same values.
		assertNotEquals(tree, new QueryOr(new QueryExpressionEqual("name", "a"), new QueryExpressionLdap("(uid=alice)")));
		assertNotEquals(new QueryExpressionEqual("name", "a"), new QueryExpressionLike("name", "a"));
	}

	@Test
	public void resultIsPartialWhenTheTotalIsUnknownOrLarger() {
		assertFalse(new DunesQueryResult(Arrays.asList("a", "b")).isPartialResult());
		// A total of 5 against 2 elements makes the result partial.
		assertTrue(new DunesQueryResult(Arrays.asList("a", "b"), 5).isPartialResult());
		DunesQueryResult result = new DunesQueryResult(Arrays.asList("a", "b"), 2);
		assertFalse(result.isPartialResult());
		result.addElement("c");
		// addElement leaves the total at 2 with 3 elements, and a total below the count is not
		// partial.
		assertFalse(result.isPartialResult());
		result.setTotalCount(-1);
		assertTrue(result.isPartialResult());
		// Every element is followed by ", ", the last one included.
		assertEquals("<DunesQueryResult results='a, b, c, ' >", result.toString());
	}
}
