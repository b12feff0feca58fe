package ru.mivavik.agrikhno.model;

/**
 * An answer to a question: its HTML, author, date and likes.
 */
public class Answer {

    private String answer;
    private String added;
    private int likeCount;
    private QAUser user;

    public String getAnswer() {
        return answer;
    }

    public String getAdded() {
        return added;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public QAUser getUser() {
        return user;
    }
}
