/*
 * Pairs one question with its answers. The answer list starts empty rather than null.
 */
package ru.mivavik.agrikhno.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A question with its answers.
 */
public class QuestionAnswer {

    private Question question;
    private List<Answer> answers = new ArrayList<>();

    public Question getQuestion() {
        return question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }
}
