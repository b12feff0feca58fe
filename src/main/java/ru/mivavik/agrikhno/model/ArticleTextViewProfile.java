/*
 * Collects layout and text settings for the views of an article: four LinearLayout params of full
 * width and wrap-content height, plus text sizes and line spacings for paragraphs, paragraph
 * titles and quotes. Margins come in as dp and are turned into pixels with the Resources passed at
 * construction, while sizes and spacings are stored as given. Each params getter returns the same
 * object every time, so setting a margin after a view received those params changes that view's
 * params as well.
 */
package ru.mivavik.agrikhno.model;

import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ArticleTextViewProfile {
    /**
     * Created once and final; callers share these instances rather than getting copies.
     */
    private final LinearLayout.LayoutParams paragraphTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams paragraphTitleTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams articlePictureImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams articleMarkedListViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Used only for display metrics in the margin setters; if it is null, each of them throws
     * NullPointerException.
     */
    private final Resources resources;

    /**
     * These sizes and spacings stay 0 until their setters run; nothing here checks or converts
     * them.
     */
    private int paragraphTextViewSize;
    private float paragraphTextViewLineSpacing;
    private int paragraphTitleTextViewSize;
    private float paragraphTitleTextViewLineSpacing;
    private int quoteTextViewSize;
    private float quoteTextViewLineSpacing;

    public ArticleTextViewProfile(Resources resources) {
        this.resources = resources;
    }

    public LinearLayout.LayoutParams getParagraphTextViewLayoutParams() {
        return paragraphTextViewLayoutParams;
    }

    public LinearLayout.LayoutParams getParagraphTitleTextViewLayoutParams() {
        return paragraphTitleTextViewLayoutParams;
    }

    public LinearLayout.LayoutParams getArticlePictureImageViewLayoutParams() {
        return articlePictureImageViewLayoutParams;
    }

    public LinearLayout.LayoutParams getArticleMarkedListViewLayoutParams() {
        return articleMarkedListViewLayoutParams;
    }

    public int getParagraphTextViewSize() {
        return paragraphTextViewSize;
    }

    public float getParagraphTextViewLineSpacing() {
        return paragraphTextViewLineSpacing;
    }

    public int getParagraphTitleTextViewSize() {
        return paragraphTitleTextViewSize;
    }

    public float getParagraphTitleTextViewLineSpacing() {
        return paragraphTitleTextViewLineSpacing;
    }

    public int getQuoteTextViewSize() {
        return quoteTextViewSize;
    }

    public float getQuoteTextViewLineSpacing() {
        return quoteTextViewLineSpacing;
    }

    public void setParagraphTextViewSize(int paragraphTextViewSize) {
        this.paragraphTextViewSize = paragraphTextViewSize;
    }

    public void setParagraphTextViewLineSpacing(float paragraphTextViewLineSpacing) {
        this.paragraphTextViewLineSpacing = paragraphTextViewLineSpacing;
    }

    public void setParagraphTitleTextViewSize(int paragraphTitleTextViewSize) {
        this.paragraphTitleTextViewSize = paragraphTitleTextViewSize;
    }

    public void setParagraphTitleTextViewLineSpacing(float paragraphTitleTextViewLineSpacing) {
        this.paragraphTitleTextViewLineSpacing = paragraphTitleTextViewLineSpacing;
    }

    public void setQuoteTextViewSize(int quoteTextViewSize) {
        this.quoteTextViewSize = quoteTextViewSize;
    }

    public void setQuoteTextViewLineSpacing(float quoteTextViewLineSpacing) {
        this.quoteTextViewLineSpacing = quoteTextViewLineSpacing;
    }

    /**
     * Converts each dp value with the current display density and rounds to the nearest pixel.
     * Example: at density 1.5, 5 dp is 7.5 px and becomes 8; at density 2, 8 dp becomes 16. Each
     * side reads the display metrics separately, at the time of the call.
     */
    public void setParagraphTextViewMargin(int left, int top, int right, int bottom) {
        paragraphTextViewLayoutParams.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, resources.getDisplayMetrics())));
    }

    /**
     * Same dp-to-pixel rounding as the paragraph margin, applied to the title params.
     */
    public void setParagraphTitleTextViewMargin(int left, int top, int right, int bottom) {
        paragraphTitleTextViewLayoutParams.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, resources.getDisplayMetrics())));
    }

    /**
     * Same dp-to-pixel rounding, applied to the picture params.
     */
    public void setArticlePictureImageViewMargin(int left, int top, int right, int bottom) {
        articlePictureImageViewLayoutParams.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, resources.getDisplayMetrics())));
    }

    /**
     * Same conversion; the name drops the article prefix, but this sets
     * articleMarkedListViewLayoutParams.
     */
    public void setMarkedListViewMargin(int left, int top, int right, int bottom) {
        articleMarkedListViewLayoutParams.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, resources.getDisplayMetrics())));
    }
}
