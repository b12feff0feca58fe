package ru.mivavik.agrikhno.model;

/**
 * The answer to QAService.authorize. Nothing in the app signs in to questions and answers yet, so
 * nothing of it is read.
 */
public class QAAuthorizationResponse {
}
