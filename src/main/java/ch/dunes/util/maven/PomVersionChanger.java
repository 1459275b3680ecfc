/*
 * Rewrites Maven version numbers across a directory tree. Starting at the root directory, it
 * recurses into non-hidden subdirectories, parses each file whose name starts with "pom" and ends
 * with ".xml", and replaces version text exactly equal to the old version with the new one.
 * Candidates are version descendants of parent, project and dependency elements and o11nVersion
 * descendants of properties elements. In test mode, the default, matches are only printed;
 * otherwise a changed document is serialized back over its source file through one shared, lazily
 * built Transformer.
 */
package ch.dunes.util.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PomVersionChanger
{
    private String oldVersion;

    private String newVersion;

    private File rootDir;

    /**
     * Defaults to true, so a fresh instance only reports matches until setTryIt(false) is called.
     */
    private boolean tryIt = true;

    private Transformer transformer;

    /**
     * Cleared at the start of each execute, so the printed count covers one run; it includes every
     * pom parsed without error, even when nothing in it changed.
     */
    private final Vector<File> treatedFile = new Vector<File>();

    public PomVersionChanger(String oldVersion, String newVersion)
    {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    /**
     * @return the newVersion
     */
    public String getNewVersion()
    {
        return newVersion;
    }

    /**
     * @return the oldVersion
     */
    public String getOldVersion()
    {
        return oldVersion;
    }

    /**
     * @param rootDir the rootDir to set
     */
    public void setRootDir(File rootDir)
    {
        this.rootDir = rootDir;
    }

    /**
     * @return the rootDir
     */
    public File getRootDir()
    {
        return rootDir;
    }

    /**
     * A test operation is not real 
     * @param tryIt the tryIt to set, true for test
     */
    public void setTryIt(boolean tryIt)
    {
        this.tryIt = tryIt;
    }

    /**
     * @return the tryIt
     */
    public boolean isTryIt()
    {
        return tryIt;
    }

    public void execute()
    {
        treatedFile.clear();
        // rootDir must be set before execute; a null root fails here with a NullPointerException.
        System.out.println("Applying changes on directory : " + rootDir.getAbsolutePath());
        checkAndChange(rootDir);

        System.out.println("Changed file count : " + treatedFile.size());
    }

    protected Transformer retriveTransformer()
    {
        // Built on the first write and reused for every later file; with INDENT set, rewritten
        // poms are re-indented by the serializer.
        if (transformer == null)
        {
            try
            {
                TransformerFactory factory = TransformerFactory.newInstance();
                transformer = factory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The failure is rethrown unchecked; inside computeMavenFile it lands in the
                // general catch, so that file is reported and skipped.
                throw new RuntimeException("Unable to create ransformer", e);
            }
        }
        return transformer;
    }

    private void checkAndChange(File file)
    {

        File[] children = file.listFiles();
        for (File child : children)
        {
            if (child.isDirectory())
            {
                // hidden directories are skipped
                if (matchMavenDirectory(child))
                {
                    checkAndChange(child);
                }
            }
            else
            {
                if (matchMavenFile(child))
                {
                    computeMavenFile(child);
                }
            }
        }
    }

    private boolean matchMavenDirectory(File file)
    {
        return !file.getName().startsWith(".");
    }

    private boolean matchMavenFile(File file)
    {
        // Example: "pom.xml" and "pom-release.xml" match, while "my-pom.xml" and "pom.xml.bak" do
        // not.
        return file.getName().startsWith("pom") & file.getName().endsWith(".xml");
    }

    private void computeMavenFile(File file)
    {
        DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
        InputStream in = null;
        try
        {
            // external entities are not resolved
            factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            in = new FileInputStream(file);
            DocumentBuilder builder = factoryBuilder.newDocumentBuilder();
            // Parse, I/O and write errors all land in the catch below, which prints and moves on,
            // so one bad pom never stops the walk and is not counted.
            Document xmlDocument = builder.parse(in);
            boolean needWrite = modifyPomDocument(file, xmlDocument);

            if (needWrite)
            {
                Source source = new DOMSource(xmlDocument);
                // Output goes back to the same file that was parsed, replacing its contents.
                Result result = new StreamResult(file);
                retriveTransformer().transform(source, result);

            }

            treatedFile.add(file);
        }
        catch (Exception ex)
        {
            System.out.println("Unable to change file : " + file.getAbsolutePath() + " : " + ex);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Realize change and return true if update maven file is necessary
     * @param currentFile
     * @param xmlDocument
     * @return true if something change
     */
    private boolean modifyPomDocument(File currentFile, Document xmlDocument)
    {
        int needWriting = 0;

        // getElementsByTagName searches at any depth, so dependency entries under
        // dependencyManagement or plugins are included too.
        NodeList elementList = xmlDocument.getElementsByTagName("parent");
        for (int i = 0; i < elementList.getLength(); i++)
        {
            Element elm = (Element) elementList.item(i);
            if (findAndReplaceVersion(currentFile, elm, "version"))
            {
                needWriting++;
            }

        }

        // The project's version search also sees every nested version, including the parent's, and
        // each call replaces at most one. Example: with both parent and project versions old and
        // parent listed first, the parent pass rewrites parent/version, then this pass skips it
        // (now new) and rewrites the project's own version.
        elementList = xmlDocument.getElementsByTagName("project");
        for (int i = 0; i < elementList.getLength(); i++)
        {
            Element elm = (Element) elementList.item(i);
            if (findAndReplaceVersion(currentFile, elm, "version"))
            {
                needWriting++;
            }
        }
        
        elementList = xmlDocument.getElementsByTagName("dependency");
        for (int i = 0; i < elementList.getLength(); i++)
        {
            Element elm = (Element) elementList.item(i);
            if (findAndReplaceVersion(currentFile, elm, "version"))
            {
                needWriting++;
            }
        }
        
        elementList = xmlDocument.getElementsByTagName("properties");
        for (int i = 0; i < elementList.getLength(); i++)
        {
            Element elm = (Element) elementList.item(i);
            if (findAndReplaceVersion(currentFile, elm, "o11nVersion"))
            {
                needWriting++;
            }
        }

        // Any single replacement marks the document for rewriting; in test mode the count stays
        // zero because matches return false.
        return needWriting > 0;
    }

    private boolean findAndReplaceVersion(File currentFile, Element element, String elementName)
    {        
        NodeList versionList = element.getElementsByTagName(elementName);

        for (int i = 0; i < versionList.getLength(); i++)
        {
            Element versionElement = (Element) versionList.item(i);
            String value = versionElement.getTextContent();
            // The comparison is exact and case-sensitive with no trimming, so a value with
            // surrounding whitespace is left alone.
            if (value != null && value.equals(oldVersion))
            {
                if (tryIt)
                {
                    System.out.println("(Test) Replacing version in element");
                    // Prints the ancestor chain from the matched container up to the document
                    // node, innermost first, to locate the match.
                    for (Node n = element; n != null; n = n.getParentNode())
                    {
                        System.out.print("<" + n.getNodeName() + "> ");
                    }
                    System.out.println("");
                    System.out.println("in file : " + currentFile.getAbsolutePath());
                    // Returning here also stops at the first match, so later matches inside the
                    // same element are neither reported nor counted.
                    return false;
                }
                else
                {
                    System.out.println("(REAL) Replacing version in element '" + element.getNodeName()
                            + "' in file : " + currentFile.getAbsolutePath());
                    versionElement.setTextContent(newVersion);
                    return true;
                }
            }
        }
        return false;
    }
    public static void main(String[] args)
    {
        PomVersionChanger changer = new PomVersionChanger("4.1.0-SNAPSHOT", "4.5.0-SNAPSHOT");
        // The root is resolved against the process working directory, two levels up, and the run
        // only prints.
        changer.setRootDir(new File("../.."));
        changer.setTryIt(true);
        changer.execute();
    }
}
