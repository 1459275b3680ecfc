/*
 * Reads a plugin descriptor in one forward pass of a StAX stream reader and fills a new
 * PluginInfo. parseVsoXml walks start and end tags and tracks whether it is inside
 * scripting-objects or finders. It hands the first module, description and finder-datasources
 * element found outside both sections to a helper. All helpers read from the same reader at its
 * current position, and the two that move it forward leave the cursor where the main loop resumes.
 */
package com.vmware.o11n.plugins.util;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses a plugin descriptor file.
 */
public class PluginVsoXmlUtil {

   /**
    * Parses the provided {@code vso.xml} input stream.
    *
    * @param vsoXmlInputStream the input stream.
    * @return parsed {@code vso.xml}.
    * @throws XMLStreamException cannot parse the file.
    */
   public static PluginInfo parseVsoXml(final InputStream vsoXmlInputStream) throws XMLStreamException {
      final PluginInfo pluginVsoInfo = new PluginInfo();

      final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
      // Coalescing merges adjacent text and CDATA into one characters event, so the single getText
      // in processDescription sees the whole description.
      xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
      // descriptors come from uploaded archives, so no DTDs or external entities are processed
      xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      XMLStreamReader xmlStreamReader = null;
      try {
         xmlStreamReader = xmlInputFactory.createXMLStreamReader(vsoXmlInputStream);

         boolean moduleProcessed = false;
         boolean descriptionProcessed = false;
         boolean finderDatasourcesProcessed = false;
         // Both flags start true because reading begins outside either section; they turn false
         // only between the matching start and end tags.
         boolean outsideScriptingObjects = true;
         boolean outsideFinders = true;

         // Stops at end of document or once all three sections are read, so a descriptor with all
         // three near the top is not read further.
         while (xmlStreamReader.hasNext() && !(moduleProcessed && descriptionProcessed && finderDatasourcesProcessed)) {
            if (xmlStreamReader.isStartElement()) {
               if ("scripting-objects".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                  outsideScriptingObjects = false;
               } else if ("finders".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                  outsideFinders = false;
               } else if (outsideFinders && outsideScriptingObjects) {
                  if (!moduleProcessed && "module".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                     processModule(xmlStreamReader, pluginVsoInfo);
                     moduleProcessed = true;
                  } else if (!descriptionProcessed && "description".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                     processDescription(xmlStreamReader, pluginVsoInfo);
                     descriptionProcessed = true;
                  } else if (!finderDatasourcesProcessed && "finder-datasources".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                     processFinderDatasources(xmlStreamReader, pluginVsoInfo);
                     finderDatasourcesProcessed = true;
                  }
               }
            } else if (xmlStreamReader.isEndElement()) {
               if ("scripting-objects".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                  outsideScriptingObjects = true;
               } else if ("finders".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                  outsideFinders = true;
               }
            }
            // Advancing after dispatch means the first event checked is the reader's initial
            // state, and after a helper the event it stopped on is stepped past.
            xmlStreamReader.next();
         }
      } finally {
         // Close errors are swallowed so they cannot replace a parse result or an exception
         // already thrown.
         if (xmlStreamReader != null) {
            try {
               xmlStreamReader.close();
            } catch (final Exception e) {
               // ignored
            }
         }
      }

      return pluginVsoInfo;
   }

   private static void processModule(final XMLStreamReader xmlStreamReader, final PluginInfo info) {
      // A null namespace matches attributes by local name; an absent attribute leaves its field
      // null.
      info.setPluginName(xmlStreamReader.getAttributeValue(null, "name"));
      info.setVersion(xmlStreamReader.getAttributeValue(null, "version"));
      info.setBuildNumber(xmlStreamReader.getAttributeValue(null, "build-number"));
      info.setImage(xmlStreamReader.getAttributeValue(null, "image"));
      info.setPlatformVersion(xmlStreamReader.getAttributeValue(null, "platform-version"));
      info.setPluginPackage(xmlStreamReader.getAttributeValue(null, "plugin-package"));
   }

   private static void processDescription(final XMLStreamReader xmlStreamReader, final PluginInfo info) throws XMLStreamException {
      try {
         // Any characters event ends the scan, so an empty description picks up the next text
         // found after it, such as whitespace.
         while (xmlStreamReader.hasNext() && !xmlStreamReader.isCharacters()) {
            xmlStreamReader.next();
         }
         // At end of document there is no current text, so getText throws IllegalStateException,
         // rethrown here with the expected format.
         info.setDescription(xmlStreamReader.getText());
      } catch (final IllegalStateException e) {
         throw new IllegalStateException("Cannot extract description from <description> tag. Expected format is <description>some example description</description>.", e);
      }
   }

   private static void processFinderDatasources(final XMLStreamReader xmlStreamReader, final PluginInfo info) throws XMLStreamException {
      try {
         // Scans forward to the first finder-datasource start tag; later ones are not read.
         while (xmlStreamReader.hasNext() && !(xmlStreamReader.isStartElement() && "finder-datasource".equalsIgnoreCase(xmlStreamReader.getLocalName()))) {
            xmlStreamReader.next();
         }
         // If none was found the reader sits at end of document and this throws
         // IllegalStateException, which parseDar turns into an IOException.
         info.setAdaptorClass(xmlStreamReader.getAttributeValue(null, "adaptor-class"));
      } catch (final IllegalStateException e) {
         throw new IllegalStateException("Cannot extract adaptor-class from <finder-datasources> tag. Expected format is <finder-datasources><finder-datasource adaptor-class=\"example\"></finder-datasource></finder-datasources>.", e);
      }
   }

}
