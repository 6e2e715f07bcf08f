/*
 * Keeps a video editing project as an XML file at DCIM/VideoEditor/<name>.xml, whose <Videos> root
 * holds one <Video> element per clip plus <Text> elements for text overlays. The constructor fixes
 * the file location in static fields; createFolder makes the folder and, through createXml and
 * createXmlFile, seeds a new file with a single clip. Each instance edit method parses the file
 * into a fresh DOM and passes it to the static method of the same name, which changes the DOM and
 * rewrites the whole file. parseVideos and parseTexts read the file back through EditXmlParser.
 */
package com.dalnoren.videoedit.editUI;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.dalnoren.videoedit.editUI.parser.EditXmlParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

public class VideoXmlManager {

    /**
     * Static and overwritten by every constructor call, so all instances and the static helpers
     * read and write the file of the most recently constructed manager.
     */
    private static File editFile;
    private static String editPath;
    /**
     * Same folder the constructor builds its file paths in; createFolder makes it when it is
     * absent.
     */
    private static final File VIDEO_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor");
    private String path;
    /**
     * Stored as an int and turned into strings only when createXml seeds the first clip.
     */
    private int duration;

    private String[] DEFAULT_VIDEOS = {

            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/20161018_112104_003.mp4",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/20161019_101913_005.mp4",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/SID/Videos/i20161008_141904.mp4",

    };

    /**
     * Set only when createXml creates a new file; it stays null when the file already existed.
     */
    ClipInfo currentVideo;

    /**
     * name becomes the file name with ".xml" appended. path and duration are used only to seed the
     * first clip when createXml makes a new file.
     */
    public VideoXmlManager(String name, String path, int duration){
        Log.v("EditManager", "EditManager:");
        // editFile and editPath name the same file: the File is used for existence checks and DOM
        // parsing, the String as the Transformer output and the EditXmlParser input. Example: name
        // "clip" gives .../DCIM/VideoEditor/clip.xml.
        editFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + name + ".xml");
        editPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + name + ".xml";
        Log.d("EditManager", "EditManager: EditFile = "+editFile);
        // path and duration matter only if createXml has to make the file; an existing file is
        // never changed by them.
        this.path = path;
        this.duration = duration;
    }

    public void createFolder(){
        Log.v("EditManager", "CreateFolder:");
        // Both branches end in createXml, so the project file is checked whether or not the folder
        // was just made.
        if (!VIDEO_DIR.exists()) {
            Log.d("EditManager", "Folder doesn't exist, creating it...");
            // mkdir makes only the last path level and its result is only logged; if it returns
            // false, createNewFile in createXml throws an IOException that createXml catches and
            // logs.
            boolean isFolderCreated = VIDEO_DIR.mkdir();
            Log.d("EditManager", "Folder creation " + (isFolderCreated ? "success" : "failed"));
            createXml();
        } else {
            Log.d("EditManager", "Folder already exists.");
            createXml();
        }
    }

    /**
     * index counts <Video> elements in document order across the whole document and ignores <Text>
     * elements; item returns null for an index outside 0..count-1, and the removal on the next
     * line then throws NullPointerException.
     */
    public static void deleteVideo(Document document, int index) throws TransformerException {
        Node video = document.getElementsByTagName("Video").item(index);
        video.getParentNode().removeChild(video);

        // Serializes the whole modified DOM back over editPath; every static helper ends with
        // these same steps, so each edit is saved at once rather than batched.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        // A String given to StreamResult is taken as a system ID, so the output goes to the file
        // named by editPath.
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "delete done.");
    }

    //在第index个Video之前插入新的Video
    public static void insertVideo(Document document, int index, String videoPath, String totalTime, String trimStart,
                                   String trimEnd, String speed, String adjust0, String adjust1, String adjust2, String adjust3,
                                   String adjust4, String adjust5, String adjustHorizontal, String adjustVertical) throws TransformerException {
        // The new element goes before the index-th existing <Video>, inside that Video's parent:
        // with clips A, B, C and index 1 the order becomes A, new, B, C. index must name an
        // existing Video, so adding after the last clip needs appendVideo.
        NodeList videos = document.getElementsByTagName("Video");

        //创建新的标签<Video>
        Element Video = document.createElement("Video");

        //创建新的标签<path>,设置text内容
        Element path = document.createElement("path");
        // Thirteen children are created in the same order as the values array in createXmlFile:
        // path, totalTime, trimStart, trimEnd, speed, adjust0 to adjust5, adjustHorizontal and
        // adjustVertical.
        path.setTextContent(videoPath);
        Video.appendChild(path);

        Element Total_Time = document.createElement("totalTime");
        Total_Time.setTextContent(totalTime);
        Video.appendChild(Total_Time);

        Element Trim_Start = document.createElement("trimStart");
        Trim_Start.setTextContent(trimStart);
        Video.appendChild(Trim_Start);

        Element Trim_End = document.createElement("trimEnd");
        Trim_End.setTextContent(trimEnd);
        Video.appendChild(Trim_End);

        Element Speed = document.createElement("speed");
        Speed.setTextContent(speed);
        Video.appendChild(Speed);

        Element Adjust0 = document.createElement("adjust0");
        Adjust0.setTextContent(adjust0);
        Video.appendChild(Adjust0);

        Element Adjust1 = document.createElement("adjust1");
        Adjust1.setTextContent(adjust1);
        Video.appendChild(Adjust1);

        Element Adjust2 = document.createElement("adjust2");
        Adjust2.setTextContent(adjust2);
        Video.appendChild(Adjust2);


        Element Adjust3 = document.createElement("adjust3");
        Adjust3.setTextContent(adjust3);
        Video.appendChild(Adjust3);

        Element Adjust4 = document.createElement("adjust4");
        Adjust4.setTextContent(adjust4);
        Video.appendChild(Adjust4);

        Element Adjust5 = document.createElement("adjust5");
        Adjust5.setTextContent(adjust5);
        Video.appendChild(Adjust5);

        Element Adjust_Horizontal = document.createElement("adjustHorizontal");
        Adjust_Horizontal.setTextContent(adjustHorizontal);
        Video.appendChild(Adjust_Horizontal);

        Element Adjust_Vertical = document.createElement("adjustVertical");
        Adjust_Vertical.setTextContent(adjustVertical);
        Video.appendChild(Adjust_Vertical);

        //在Videos节点下插入新的Video节点
        videos.item(index).getParentNode().insertBefore(Video, videos.item(index));
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "insert done.");

    }

    /**
     * Picks the index-th element named elementName anywhere in the document, not a child of the
     * index-th Video. No child name used for Text here matches one used for Video, so
     * updateVideo("speed", 2, "2") sets the speed of the third <Video> written by these helpers.
     */
    public static void updateVideo(Document document, String elementName, int index, String value) throws TransformerException {
        Node field = document.getElementsByTagName(elementName).item(index);
        // setTextContent replaces every child of the element with one text node holding value.
        field.setTextContent(value);


        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "update done.");
    }

    //在<Videos>的末尾加入新的<Video>
    public static void appendVideo(Document document, String videoPath, String totalTime, String trimStart, String trimEnd,
                                   String speed, String adjust0, String adjust1, String adjust2, String adjust3,
                                   String adjust4, String adjust5, String adjustHorizontal, String adjustVertical) throws TransformerException {
        //取出<Videos>节点
        Node videos = document.getElementsByTagName("Videos").item(0);

        //创建新的标签<Video>
        Element Video = document.createElement("Video");

        //创建新的标签<path>,设置text内容
        Element path = document.createElement("path");
        // The file must already have a <Videos> element, as createXmlFile writes; the children
        // built here match insertVideo's thirteen in name and order.
        path.setTextContent(videoPath);
        Video.appendChild(path);

        Element Total_Time = document.createElement("totalTime");
        Total_Time.setTextContent(totalTime);
        Video.appendChild(Total_Time);

        Element Trim_Start = document.createElement("trimStart");
        Trim_Start.setTextContent(trimStart);
        Video.appendChild(Trim_Start);

        Element Trim_End = document.createElement("trimEnd");
        Trim_End.setTextContent(trimEnd);
        Video.appendChild(Trim_End);

        Element Speed = document.createElement("speed");
        Speed.setTextContent(speed);
        Video.appendChild(Speed);

        Element Adjust0 = document.createElement("adjust0");
        Adjust0.setTextContent(adjust0);
        Video.appendChild(Adjust0);

        Element Adjust1 = document.createElement("adjust1");
        Adjust1.setTextContent(adjust1);
        Video.appendChild(Adjust1);

        Element Adjust2 = document.createElement("adjust2");
        Adjust2.setTextContent(adjust2);
        Video.appendChild(Adjust2);


        Element Adjust3 = document.createElement("adjust3");
        Adjust3.setTextContent(adjust3);
        Video.appendChild(Adjust3);

        Element Adjust4 = document.createElement("adjust4");
        Adjust4.setTextContent(adjust4);
        Video.appendChild(Adjust4);

        Element Adjust5 = document.createElement("adjust5");
        Adjust5.setTextContent(adjust5);
        Video.appendChild(Adjust5);

        Element Adjust_Horizontal = document.createElement("adjustHorizontal");
        Adjust_Horizontal.setTextContent(adjustHorizontal);
        Video.appendChild(Adjust_Horizontal);

        Element Adjust_Vertical = document.createElement("adjustVertical");
        Adjust_Vertical.setTextContent(adjustVertical);
        Video.appendChild(Adjust_Vertical);

        //将父节点添加到videos节点下
        videos.appendChild(Video);

        // Appending puts the clip after every existing child of <Videos>, including any <Text>
        // elements.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "append done.");
    }


    //在<Videos>的末尾加入新的<Text>
    public static void appendText(Document document, String startTime, String endTime,
                        String shift, String colorR, String colorG, String colorB,
                        String colorA, String fonts, String content,
                        String positionX, String positionY, String rotateX,
                        String rotateY, String rotateZ, String scale) throws TransformerException {

        //取出<Videos>节点
        Node videos = document.getElementsByTagName("Videos").item(0);

        //创建新的标签<Text>
        Element text = document.createElement("Text");

        //创建新的标签<startTime>,设置text内容
        Element StartTime = document.createElement("startTime");
        // Text overlays go under the same <Videos> root after its existing children, so Video and
        // Text elements interleave in the order added; Video indices used by deleteVideo and
        // insertVideo count only <Video> tags and do not shift. Fifteen children are created, from
        // startTime to scale.
        StartTime.setTextContent(startTime);
        text.appendChild(StartTime);

        Element EndTime = document.createElement("endTime");
        EndTime.setTextContent(endTime);
        text.appendChild(EndTime);

        Element Shift = document.createElement("shift");
        Shift.setTextContent(shift);
        text.appendChild(Shift);

        Element ColorR = document.createElement("colorR");
        ColorR.setTextContent(colorR);
        text.appendChild(ColorR);

        Element ColorG = document.createElement("colorG");
        ColorG.setTextContent(colorG);
        text.appendChild(ColorG);

        Element ColorB = document.createElement("colorB");
        ColorB.setTextContent(colorB);
        text.appendChild(ColorB);

        Element ColorA = document.createElement("colorA");
        ColorA.setTextContent(colorA);
        text.appendChild(ColorA);

        Element Fonts = document.createElement("fonts");
        Fonts.setTextContent(fonts);
        text.appendChild(Fonts);

        Element Content = document.createElement("content");
        Content.setTextContent(content);
        text.appendChild(Content);

        Element PositionX = document.createElement("positionX");
        PositionX.setTextContent(positionX);
        text.appendChild(PositionX);

        Element PositionY = document.createElement("positionY");
        PositionY.setTextContent(positionY);
        text.appendChild(PositionY);


        Element RotateX = document.createElement("rotateX");
        RotateX.setTextContent(rotateX);
        text.appendChild(RotateX);

        Element RotateY = document.createElement("rotateY");
        RotateY.setTextContent(rotateY);
        text.appendChild(RotateY);

        Element RotateZ = document.createElement("rotateZ");
        RotateZ.setTextContent(rotateZ);
        text.appendChild(RotateZ);

        Element Scale = document.createElement("scale");
        Scale.setTextContent(scale);
        text.appendChild(Scale);
        //将父节点添加到videos节点下

        videos.appendChild(text);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "append done.");
    }

    /**
     * index counts <Text> elements in document order; as with deleteVideo, an index outside the
     * range makes item return null and the removal throw.
     */
    public static void deleteText(Document document, int index) throws TransformerException {
        Node text = document.getElementsByTagName("Text").item(index);
        text.getParentNode().removeChild(text);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "delete done.");
    }

    /**
     * Same selection as updateVideo: elementName is matched across the document, so
     * updateText("content", 0, s) changes the first overlay's content because only <Text> elements
     * here carry a content child.
     */
    public static void updateText(Document document, String elementName, int index, String value) throws TransformerException {
        Node field = document.getElementsByTagName(elementName).item(index);
        field.setTextContent(value);


        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(editPath);
        transformer.transform(domSource, streamResult);
        Log.v("EditManager", "update done.");
    }

    //创建剪辑工程
    public void createXml(){
        Log.v("EditManager", "CreateXml:");
        try {
            // An existing project file is left as it is, so the constructor's path and duration
            // only matter on first creation.
            if (!editFile.exists()) {
                // createNewFile makes an empty file that createXmlFile then overwrites through its
                // own stream.
                Boolean isCreateSuc = editFile.createNewFile();
                // Passes path, duration, "0", duration, "1" and then eight "0"; with duration 5000
                // the strings after the path are "5000", "0", "5000", "1".
                currentVideo = new ClipInfo(path, String.valueOf(duration), "0", String.valueOf(duration), "1", "0", "0", "0", "0", "0", "0", "0", "0");
                List<ClipInfo> videos= new ArrayList<ClipInfo>();
                videos.add(currentVideo);
                createXmlFile(editFile.getPath(), videos);
            }
            else
            {
                Log.d("EditManager", "File already exists.");
            }
        } catch (IOException e) {
            Log.d("IOException", "cannot create file");
        }
    }

    /**
     * Unlike the DOM helpers it needs no existing file: it streams a standalone UTF-8 document
     * with a <Videos> root and one <Video> per list entry; an empty list gives a root with no
     * children.
     */
    public void createXmlFile(String filename, List<ClipInfo> videos) {
        FileOutputStream mFileOutputStream = null;
        File mFile = new File(filename);
        try {
            // On FileNotFoundException only a log entry is made and the stream stays null; the try
            // below still runs, and its catch logs any exception that follows.
            mFileOutputStream = new FileOutputStream(mFile);
        } catch (FileNotFoundException e) {

            Log.e("FileNotFoundException", "cannot create mFileOutputStream because of File not finding");
        }
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(mFileOutputStream, "UTF-8");
            xmlSerializer.startDocument(null, true);
            xmlSerializer.startTag(null, "Videos");
            for (ClipInfo _video : videos) {
                xmlSerializer.startTag(null, "Video");
                // values[i] is written under FIELD_NAMES[i], so this array must list the getters
                // in the same order as ClipInfo.FIELD_NAMES and hold at least as many entries.
                String[] values = {_video.getPath(), String.valueOf(_video.getTotalTime()),
                        String.valueOf(_video.getTrimStart()), String.valueOf(_video.getTrimEnd()),
                        String.valueOf(_video.getSpeed()), String.valueOf(_video.getAdjust0()),
                        String.valueOf(_video.getAdjust1()), String.valueOf(_video.getAdjust2()),
                        String.valueOf(_video.getAdjust3()), String.valueOf(_video.getAdjust4()),
                        String.valueOf(_video.getAdjust5()), String.valueOf(_video.getAdjustHorizontal()),
                        String.valueOf(_video.getAdjustVertical())};
                for (int i = 0; i < ClipInfo.FIELD_NAMES.length; i++) {
                    xmlSerializer.startTag(null, ClipInfo.FIELD_NAMES[i]);
                    xmlSerializer.text(values[i]);
                    xmlSerializer.endTag(null, ClipInfo.FIELD_NAMES[i]);

                }
                xmlSerializer.endTag(null, "Video");
            }
            xmlSerializer.endTag(null, "Videos");
            // Flushes the serializer's buffered output into the stream before the stream is
            // closed.
            xmlSerializer.flush();
            mFileOutputStream.close();

        } catch (Exception e) {
            Log.e("XmlParserUtil", "createXmlFile error");
        }

    }




    /***
     * ***************************************************************
     * Call the above functions. Suggesting use these parts to call them.
     * ***************************************************************
     */

    public void deleteVideo(int index) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        // Each instance method parses editFile anew, so no DOM is kept between calls and every
        // edit starts from the previous one's saved result; parse and write errors go to the
        // caller.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        deleteVideo(document, index);

    }

    public void insertVideo(int index,  String videoPath, String totalTime, String trimStart,
            String trimEnd, String speed, String adjust0, String adjust1, String adjust2, String adjust3,
                                String adjust4, String adjust5, String adjustHorizontal, String adjustVertical) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        Log.d("EditManager", "insertVideo: ");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The index rule of the static insertVideo applies: the new clip lands before the index-th
        // existing <Video>.
        Document document = documentBuilder.parse(editFile);

        insertVideo(document, index, videoPath, totalTime, trimStart,
                trimEnd, speed, adjust0, adjust1, adjust2, adjust3,
                adjust4, adjust5, adjustHorizontal, adjustVertical);
    }

    public void updateVideo(String elementName, int index, String value) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // elementName and index select across the whole document, as described for the static
        // updateVideo.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        updateVideo(document, elementName, index, value);
    }

    public void appendVideo(String videoPath, String totalTime, String trimStart, String trimEnd,
                            String speed, String adjust0, String adjust1, String adjust2, String adjust3,
                            String adjust4, String adjust5, String adjustHorizontal, String adjustVertical) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The parsed file must contain a <Videos> element for the static appendVideo to attach the
        // clip to.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        appendVideo(document, videoPath, totalTime, trimStart, trimEnd, speed, adjust0, adjust1, adjust2,
                adjust3, adjust4, adjust5, adjustHorizontal, adjustVertical);
    }

    public void appendText(String startTime, String endTime,
                           String shift, String colorR, String colorG, String colorB,
                           String colorA, String fonts, String content,
                           String positionX, String positionY, String rotateX,
                           String rotateY, String rotateZ, String scale) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Like appendVideo, the overlay is added at the end of <Videos> and saved immediately.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        appendText(document, startTime, endTime, shift, colorR, colorG, colorB, colorA, fonts, content,
                positionX, positionY, rotateX, rotateY, rotateZ, scale);
    }

    public void deleteText(int index) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // index counts only <Text> elements, as in the static deleteText.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        deleteText(document, index);
    }

    public void updateText(String elementName, int index, String value) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Shares updateVideo's selection by element name and document-wide index.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(editFile);
        updateText(document, elementName, index, value);
    }
    /**
     * XML
     * 获取视频列表信息
     */
    public List<ClipInfo> parseVideos(){
        Log.v("EditManager", "ParserXmlUseDom:");
        List<ClipInfo> videos = new ArrayList<>();
        try {
            // Any exception from EditXmlParser is logged and the initial empty list is returned
            // instead.
            videos = EditXmlParser.parseVideos(editPath);
        } catch (Exception e) {
            Log.e("EditManager", e.getMessage() );
            Log.d("EditManager", "Exception!");
        }
        return videos;
    }

    public List<TextInfo> parseTexts(){
        Log.v("EditManager", "ParserTextXmlUseDom:");
        List<TextInfo> texts = new ArrayList<>();
        try {
            // Same handling as parseVideos: on any exception the empty list is returned.
            texts = EditXmlParser.parseTexts(editPath);
        } catch (Exception e) {
            Log.e("EditManager", e.getMessage() );
            Log.d("EditManager", "Exception!");
        }
        return texts;
    }

}
