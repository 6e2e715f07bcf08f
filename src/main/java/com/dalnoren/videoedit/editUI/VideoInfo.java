/*
 * Holds a video's title, date and path; only the title can be changed after construction.
 */
package com.dalnoren.videoedit.editUI;

/**
 * 视频信息
 *
 */
public class VideoInfo {
    /**
     * Names the three fields in the same order as the constructor parameters.
     */
    public static final String FIELD_NAMES[] = new String[]{"title", "date","path"};
    private String title;
    private String date;
    private String path;

    public VideoInfo(String title, String date, String path){
        this.title=title;
        this.date=date;
        this.path=path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

}
