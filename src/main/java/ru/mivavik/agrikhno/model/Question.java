package ru.mivavik.agrikhno.model;

/**
 * A question of questions and answers: its subject and text, author, date and counts.
 */
public class Question {

    private int id;
    private String subject;
    private String body;
    private String added;
    private int commentCount;
    private int viewCount;
    private QAUser user;

    public int getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getAdded() {
        return added;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public QAUser getUser() {
        return user;
    }
}
