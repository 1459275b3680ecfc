package ch.dunes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	@Test
	public void stringUtilChecksTextAndHashes() {
		assertTrue(StringUtil.hasText(" a "));
		assertFalse(StringUtil.hasText("  "));
		assertFalse(StringUtil.hasText(null));
		assertEquals("5d41402abc4b2a76b9719d911017c592", StringUtil.toMd5("hello"));
	}
}
