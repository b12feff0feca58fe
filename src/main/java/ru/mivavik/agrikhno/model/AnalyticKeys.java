/*
 * Gathers string constants for analytics event names and their parameter keys in one place. Each
 * is a compile-time constant, so Java copies the value into every class that uses it, and changing
 * a value takes effect there only after that class is recompiled too. The value string, not the
 * constant name, is what a caller passes on.
 */
package ru.mivavik.agrikhno.model;

public class AnalyticKeys {
    /**
     * Unlike most keys below, these two values are upper case and equal their constant names.
     */
    public static final String CONTENT_ID = "CONTENT_ID";
    public static final String FIREBASE_USER_ID = "FIREBASE_USER_ID";
    public static final String TRANSLATION_OPEN_EVENT = "translation_open_event";
    public static final String TRANSLATION_PARAM_FROM = "translation_open_from";
    public static final String TRANSLATION_PARAM_TYPE = "translation_type";
    public static final String LIBRARY_SUBCATEGORY_OPEN_EVENT = "library_subcategory_open_event";
    public static final String REVIEW_CATEGORY_OPEN_EVENT = "review_category_open_event";
    public static final String REVIEW_OPEN_EVENT = "review_open_event";
    public static final String REVIEW_SCROLL_TO_END_EVENT = "review_scroll_to_end_event";
    public static final String ARTICLE_TYPE = "article_type";
    public static final String ARTICLE_OPEN_EVENT = "article_open_event";
    public static final String ARTICLE_OPEN_FROM_PARAM = "article_open_from";
    public static final String ARTICLE_SCROLL_TO_END_EVENT = "article_scroll_to_end_event";
    public static final String ARTICLE_URL_PARAM = "article_url";
    public static final String FEED_OPEN_EVENT = "feed_open_event";
    public static final String COMPLETE_REG_FORM_OPEN_EVENT = "complete_reg_form_open_event";
    public static final String REG_FORM_OPEN_FROM_PARAM = "reg_form_open_from";
    public static final String REG_FORM_OPEN_EVENT = "reg_form_open_event";
    /**
     * This value does not follow the _event suffix used by the other event names.
     */
    public static final String REG_FORM_COMPLETE_FB_EVENT = "fb_mobile_complete_registration";
    public static final String PAY_FORM_STEP_ONE_OPEN_EVENT = "pay_form_step_one_open_event";
    public static final String PAY_FORM_STEP_TWO_OPEN_EVENT = "pay_form_step_two_open_event";
    public static final String PAY_FORM_COMPLETE_EVENT = "pay_form_complete_event";
    public static final String PAY_FORM_PARAM = "pay_form_param";
    /**
     * The replay keys pair a parameter name ending in _PARAM with a value name, all upper case
     * like the first two.
     */
    public static final String REPLAY_SKIN_TIMECODE_PARAM = "REPLAY_SKIN_TIMECODE_PARAM";
    public static final String REPLAY_SKIN_TIMECODE = "REPLAY_SKIN_TIMECODE";
    public static final String REPLAY_ANAL_TIMECODE_PARAM = "REPLAY_ANAL_TIMECODE_PARAM";
    public static final String REPLAY_ANAL_TIMECODE = "REPLAY_ANAL_TIMECODE";
    public static final String REPLAY_TIMECODE_EVENT = "REPLAY_TIMECODE_EVENT";
}
