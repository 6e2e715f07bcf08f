/*
 * Maintains DCIM/VideoEditor/ProjectList.xml, an index of projects kept as a Projects root that
 * holds Project elements, each with title, date and path children. Each instance method parses the
 * whole file into a DOM and passes it to a static helper, which edits the tree and rewrites the
 * entire file through a Transformer. Positions count Project elements in document order.
 * ensureProjectFile and createProjectFileIfMissing create the directory and an empty list,
 * loadProjects reads the file back through ProjectListParser, and writeProjectList writes a full
 * list with XmlSerializer.
 */
package com.dalnoren.videoedit.editUI;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.dalnoren.videoedit.editUI.parser.ProjectListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ProjectManager {

    private static final File VIDEO_EDITOR_DIR = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor");
    private static final File PROJECT_LIST_FILE = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/ProjectList.xml");
    private static final File TEST_FILE = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/Test.xml");

    private String[] sampleVideoPaths = {

            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/20161018_112104_003.mp4",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/20161019_101913_005.mp4",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/i20161008_141904.mp4"
    };

    /**
     * pos counts Project elements in document order; NodeList.item returns null for an index out
     * of range, so a bad pos throws NullPointerException before the file is written.
     */
    public static void deleteProjectNode(Document doc, int pos) throws TransformerException {
        NodeList projectNodes = doc.getElementsByTagName("Project");

        Node node = projectNodes.item(pos);

        node.getParentNode().removeChild(node);

        // The whole document is written over PROJECT_LIST_FILE; the file is left unchanged only if
        // the steps before this throw.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(PROJECT_LIST_FILE);
        Source input = new DOMSource(doc);

        transformer.transform(input, output);
    }

    /**
     * The new node goes before the pos-th Project and takes its index: with three projects and pos
     * 1, the old entries 1 and 2 become 2 and 3. pos must name an existing Project, so adding at
     * the end goes through appendProjectNode.
     */
    public static void insertProjectNode(Document doc, int pos, String title, String date, String path) throws TransformerException {
        NodeList projectNodes = doc.getElementsByTagName("Project");

        Element new_project = doc.createElement("Project");

        Element new_title = doc.createElement("title");
        new_title.setTextContent(title);
        new_project.appendChild(new_title);

        Element new_date = doc.createElement("date");
        new_date.setTextContent(date);
        new_project.appendChild(new_date);

        Element new_path = doc.createElement("path");
        new_path.setTextContent(path);
        new_project.appendChild(new_path);

        projectNodes.item(pos).getParentNode().insertBefore(new_project, projectNodes.item(pos));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(PROJECT_LIST_FILE);
        Source input = new DOMSource(doc);

        transformer.transform(input, output);
    }

    /**
     * Picks the pos-th element with tag name anywhere in the document, which matches the pos-th
     * project only while each Project has exactly one child with that tag.
     */
    public static void setProjectField(Document doc, String name, int pos, String value) throws TransformerException {
        NodeList fieldNodes = doc.getElementsByTagName(name);
        fieldNodes.item(pos).setTextContent(value);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(PROJECT_LIST_FILE);
        Source input = new DOMSource(doc);

        transformer.transform(input, output);
    }

    /**
     * Appends to the first Projects element, so the file must already have that root, which
     * createProjectFileIfMissing writes.
     */
    public static void appendProjectNode(Document doc, String title, String date, String path) throws TransformerException {
        NodeList rootNodes = doc.getElementsByTagName("Projects");

        Element new_project = doc.createElement("Project");

        Element new_title = doc.createElement("title");
        new_title.setTextContent(title);
        new_project.appendChild(new_title);

        Element new_date = doc.createElement("date");
        new_date.setTextContent(date);
        new_project.appendChild(new_date);

        Element new_path = doc.createElement("path");
        new_path.setTextContent(path);
        new_project.appendChild(new_path);

        rootNodes.item(0).appendChild(new_project);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(PROJECT_LIST_FILE);
        Source input = new DOMSource(doc);

        transformer.transform(input, output);
    }

    /**
     * Both branches end in createProjectFileIfMissing; the directory is made first because the
     * list file lives inside it.
     */
    public void ensureProjectFile() {

        if (!VIDEO_EDITOR_DIR.exists()) {
            VIDEO_EDITOR_DIR.mkdir();
            createProjectFileIfMissing();
        } else {
            createProjectFileIfMissing();
        }
    }

    public void deleteProject(int pos) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(PROJECT_LIST_FILE);

        deleteProjectNode(doc, pos);
    }

    public void addProject(int pos, String title, String date, String path) throws
            IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(PROJECT_LIST_FILE);

        insertProjectNode(doc, pos, title, date, path);
    }

    public void updateProjectField(String name, int pos, String value) throws
            IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(PROJECT_LIST_FILE);

        setProjectField(doc, name, pos, value);
    }

    public void appendProject(String title, String date, String path) throws
            IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(PROJECT_LIST_FILE);

        appendProjectNode(doc, title, date, path);
    }

    /**
     * Overwrites filename with a full list. If the stream cannot be opened, fos stays null, the
     * serializer steps below fail, and the catch logs the error.
     */
    public void writeProjectList(String filename, List<VideoInfo> videoInfo) {

        FileOutputStream fos = null;
        File file = new File(filename);

        try {
            fos = new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "cannot create mFileOutputStream because of File not finding");
        }

        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {

            xmlSerializer.setOutput(fos, "UTF-8");
            xmlSerializer.startDocument(null, true);

            xmlSerializer.startTag(null, "Projects");

            for (VideoInfo project : videoInfo) {

                xmlSerializer.startTag(null, "Project");

                // Values are paired by index with VideoInfo.FIELD_NAMES, so that array must name
                // title, date and path in this order and have no more than three entries.
                String[] nodeValues = {project.getTitle(), String.valueOf(project.getDate()),
                        String.valueOf(project.getPath())};

                for (int i = 0; i < project.FIELD_NAMES.length; i++) {
                    xmlSerializer.startTag(null, project.FIELD_NAMES[i]);
                    xmlSerializer.text(nodeValues[i]);
                    xmlSerializer.endTag(null, project.FIELD_NAMES[i]);
                }

                xmlSerializer.endTag(null, "Project");
            }

            xmlSerializer.endTag(null, "Projects");
            xmlSerializer.flush();

            // The stream is closed only on this success path.
            fos.close();
        } catch (Exception e) {
            Log.e("XmlParserUtil", "createXmlFile error");
        }
    }

    //init project xml file
    public void createProjectFileIfMissing() {

        try {
            if (!PROJECT_LIST_FILE.exists()) {
                // createNewFile leaves an empty file, and writeProjectList then fills it with an
                // empty Projects root, which appendProjectNode needs.
                Boolean isFileCreated = PROJECT_LIST_FILE.createNewFile();
                List<VideoInfo> videoInfo = new ArrayList<VideoInfo>();

                writeProjectList(PROJECT_LIST_FILE.getPath(), videoInfo);
            }
        } catch (IOException e) {
            Log.d("IOException", "cannot create file");
        }
    }

    /**
     * Any exception from parsing is logged and an empty list is returned, so callers cannot tell a
     * missing or broken file from a list with no projects.
     */
    public List<VideoInfo> loadProjects() {
        List<VideoInfo> projects = new ArrayList<>();
        try {
            projects = ProjectListParser.parse(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DCIM) + "/VideoEditor/ProjectList.xml");

        } catch (Exception e) {
            Log.e("ProjectManager", e.getMessage());
        }
        return projects;
    }
}
