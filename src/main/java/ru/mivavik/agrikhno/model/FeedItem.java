/*
 * Holds one feed entry as plain fields. The full constructor sets them all at once; after the
 * no-argument constructor they keep their defaults. The getters only read. One class carries
 * fields for every kind of entry, from picture and node to author, profession, location and video
 * addresses, with type telling the kinds apart.
 */
package ru.mivavik.agrikhno.model;

/**
 * An item of the feed: an article, a video, a review or a video review, as its type says.
 */
public class FeedItem {

    private int id;
    private String title;
    private String categoryTitle;
    private String date;
    private String pictureUrl;
    private String url;
    private int node;
    private String type;
    private String author;
    private String profession;
    private String location;
    private String thumbnailUrl;
    private String videoUrl;
    private int viewCount;
    private int commentCount;

    /**
     * Leaves strings null and counts and ids 0, and nothing in this class assigns them afterwards.
     */
    public FeedItem() {
    }

    /**
     * Takes all fifteen values in field order, with viewCount before commentCount. Many
     * neighbouring parameters are Strings, so swapping two of them, say pictureUrl and url, still
     * compiles and shows up only as wrong data.
     */
    public FeedItem(int id, String title, String categoryTitle, String date, String pictureUrl, String url, int node, String type, String author, String profession, String location, String thumbnailUrl, String videoUrl, int viewCount, int commentCount) {
        this.id = id;
        this.title = title;
        this.categoryTitle = categoryTitle;
        this.date = date;
        this.pictureUrl = pictureUrl;
        this.url = url;
        this.node = node;
        this.type = type;
        this.author = author;
        this.profession = profession;
        this.location = location;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
        this.viewCount = viewCount;
        this.commentCount = commentCount;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getDate() {
        return date;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getNode() {
        return node;
    }

    /**
     * Returned unchanged; nothing here checks that it names one of the known kinds.
     */
    public String getType() {
        return type;
    }

    public String getAuthor() {
        return author;
    }

    public String getProfession() {
        return profession;
    }

    public String getLocation() {
        return location;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getCommentCount() {
        return commentCount;
    }
}
