package ch.dunes.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;

public class XmlTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Writes down what the reader hands to its hooks. */
	static class Recorder extends BasicXmlReader {
		final List<String> events = new ArrayList<String>();

		@Override
		protected void processStartElement(String localName, Attributes atts) {
			events.add(localName + (atts.getLength() > 0 ? atts.getValue("x") : ""));
		}

		@Override
		protected void processEndElement(String localName) {
			events.add("/" + localName);
		}

		@Override
		protected void postProcessDocument() {
			events.add("end");
		}

		@Override
		protected void preProcessDocument() {
			events.add("start");
		}
	}

	@Test
	public void readerParsesFromEverySource() throws Exception {
		Recorder reader = new Recorder();
		assertEquals(0, reader.parseWithContent("<a x=\"1\"><b/></a>"));
		assertEquals("[start, a1, b, /b, /a, end]", reader.events.toString());

		File file = temp.newFile("doc.xml");
		Files.write(file.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><f\u00e9/>".getBytes(StandardCharsets.ISO_8859_1));
		reader = new Recorder();
		assertEquals(0, reader.parseWithPath(file.getPath()));
		assertEquals(0, reader.parseFromInputStream(new ByteArrayInputStream("<\u00e9/>".getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1"));
		assertEquals(0, reader.parseWithResource("xmltest.xml"));
		assertEquals("[start, f\u00e9, /f\u00e9, end, start, \u00e9, /\u00e9, end, start, bundled, /bundled, end]", reader.events.toString());

		assertEquals(-1, reader.parseWithContent("<a>"));
		assertTrue(reader.hasError());
		assertEquals(-1, reader.parseWithResource("missing.xml"));
		assertEquals(0, reader.parseWithContent("<a/>"));
		assertFalse(reader.hasError());
	}

	@Test
	public void anOverrideFileIsReadInsteadOfTheResource() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", temp.getRoot().getPath());
		try {
			File override = new File(temp.newFolder(".vmware"), "xmltest.xml");
			Files.write(override.toPath(), "<override/>".getBytes(StandardCharsets.UTF_8));
			Recorder reader = new Recorder();
			assertEquals(0, reader.parseWithName("xmltest.xml"));
			assertEquals("[start, override, /override, end]", reader.events.toString());

			assertTrue(override.delete());
			reader = new Recorder();
			assertEquals(0, reader.parseWithName("xmltest.xml"));
			assertEquals("[start, bundled, /bundled, end]", reader.events.toString());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void encodingHelperDropsCharactersXmlForbids() {
		assertTrue(XmlEncodingHelper.isValideXmlString("a\tb\r\n\u00e9\uE000"));
		assertFalse(XmlEncodingHelper.isValideXmlString("a\u0001"));
		assertFalse(XmlEncodingHelper.isValideXmlString("\uFFFE"));
		assertTrue(XmlEncodingHelper.isValideXmlString("a\uD83D\uDE00"));
		assertFalse(XmlEncodingHelper.isValideXmlString("a\uD83D"));
		assertEquals("ab\uD83D\uDE00", XmlEncodingHelper.convertToValideXmlString("a\u0001b\uFFFF\uD83D\uDE00\uDE00"));
		StringBuffer buffer = new StringBuffer("<![CDATA[");
		XmlEncodingHelper.appendValideCDATA(buffer, "x\u0000y]]>\uD83D\uDE00");
		assertEquals("<![CDATA[xy]]]]><![CDATA[>\uD83D\uDE00", buffer.toString());
	}

	@Test
	public void propertyElementParsesAndWritesBack() {
		XmlPropertyElement parsed = new XmlPropertyElement("<TEST v=\"a&amp;b\"/>");
		assertEquals("a&b", parsed.getValue("v"));
		assertEquals("<TEST v=\"a&#38;b\"/>", parsed.getXmlString());
		assertEquals("a&b", new XmlPropertyElement(parsed.getXmlString()).getValue("v"));

		Hashtable<String, Object> content = new Hashtable<String, Object>();
		content.put("size", 3);
		XmlPropertyElement built = new XmlPropertyElement("E", content);
		assertEquals("<E size=\"3\"/>", built.getXmlString());
		built.setValue("size", "4");
		assertEquals("<E size=\"4\"/>", built.getXmlString());
		built.setValue("say", "\"hi\" <b>\tc\r\nd");
		assertEquals("\"hi\" <b>\tc\r\nd", new XmlPropertyElement(built.getXmlString()).getValue("say"));

		XmlPropertyElement streamed = new XmlPropertyElement(new ByteArrayInputStream("<S k=\"v\"/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("<S k=\"v\"/>", streamed.getXmlString());
		assertTrue(new XmlPropertyElement("<broken k=\"v\"").isEmpty());
	}
}
