package com.dalnoren.videoedit.editUI.parser;

import com.dalnoren.videoedit.editUI.ClipInfo;
import com.dalnoren.videoedit.editUI.TextInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a project or edit-buffer file written by VideoXmlManager: a Videos root holding Video and
 * Text elements. Each list keeps document order, so its indices are the ones the writers use.
 */
public class EditXmlParser {

    public static List<ClipInfo> parseVideos(String xmlPath) throws Exception {
        NodeList nodes = parse(xmlPath).getElementsByTagName("Video");
        List<ClipInfo> videos = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String[] v = readFields((Element) nodes.item(i), ClipInfo.FIELD_NAMES);
            videos.add(new ClipInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                    v[10], v[11], v[12]));
        }
        return videos;
    }

    public static List<TextInfo> parseTexts(String xmlPath) throws Exception {
        NodeList nodes = parse(xmlPath).getElementsByTagName("Text");
        List<TextInfo> texts = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String[] v = readFields((Element) nodes.item(i), TextInfo.FIELD_NAMES);
            texts.add(new TextInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                    v[10], v[11], v[12], v[13], v[14]));
        }
        return texts;
    }

    static Document parse(String xmlPath) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath));
    }

    /**
     * The text of the first child element with each name, in the order of names; null where the
     * element has no such child.
     */
    static String[] readFields(Element element, String[] names) {
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            NodeList field = element.getElementsByTagName(names[i]);
            values[i] = field.getLength() > 0 ? field.item(0).getTextContent() : null;
        }
        return values;
    }
}
