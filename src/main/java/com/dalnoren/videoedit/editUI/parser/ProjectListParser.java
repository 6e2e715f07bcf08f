package com.dalnoren.videoedit.editUI.parser;

import com.dalnoren.videoedit.editUI.VideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads DCIM/VideoEditor/ProjectList.xml as ProjectManager writes it: a Projects root with one
 * Project (title, date, path) per entry. The list keeps document order, which is the position
 * ProjectManager edits by.
 */
public class ProjectListParser {

    public static List<VideoInfo> parse(String xmlPath) throws Exception {
        NodeList nodes = EditXmlParser.parse(xmlPath).getElementsByTagName("Project");
        List<VideoInfo> projects = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String[] v = EditXmlParser.readFields((Element) nodes.item(i), VideoInfo.FIELD_NAMES);
            projects.add(new VideoInfo(v[0], v[1], v[2]));
        }
        return projects;
    }
}
