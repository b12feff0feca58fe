package ru.mivavik.agrikhno.model;

/**
 * A category of questions, as QAService.getCategoryList answers it. Nothing in the app calls that
 * list yet, so nothing of it is read.
 */
public class QuestionCategory {
}
