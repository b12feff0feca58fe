/*
 * Shows one library article, passed in the "articleContent" argument, as a column of native
 * Android views built from its HTML, with a text-size menu and links to other articles. onCreate
 * logs the open event, builds the Retrofit LibraryService and three text-size profiles.
 * onCreateView parses the HTML with jsoup and turns each child of the content holder into
 * paragraph, list, table-row, title, quote, picture or video views, adding each to a per-type
 * list. When the size dialog stores a new profile index, onSharedPreferenceChanged restyles every
 * view in those lists. Link taps and read-more taps fetch content and open a new ArticleFragment,
 * and the user-visible hint (set in onResume, cleared in onPause) decides whether a late network
 * result is still applied.
 */
package ru.mivavik.agrikhno.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.style.RobotoTypefaceSpan;
import com.devspark.robototextview.widget.RobotoTextView;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.ArticleReadMoreRecyclerViewAdapter;
import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.ArticleItem;
import ru.mivavik.agrikhno.model.ArticleTextViewProfile;
import ru.mivavik.agrikhno.model.ReadMoreArticleItem;
import ru.mivavik.agrikhno.service.LibraryService;
import ru.mivavik.agrikhno.support.ItemClickSupport;
import ru.mivavik.agrikhno.view.ArticleVideoView;

/**
 * Plays four callback roles at once: the size dialog's single-choice callback, the preference
 * listener, the read-more list's item-click listener and the Retrofit callback for ArticleContent.
 * Both the read-more path and the link path end in the same onResponse and onFailure, so the
 * spinner and in-progress state they clear are shared by both.
 */
public class ArticleFragment extends Fragment implements MaterialDialog.ListCallbackSingleChoice, SharedPreferences.OnSharedPreferenceChangeListener, ItemClickSupport.OnItemClickListener, Callback<ArticleContent> {
    /**
     * Preference key holding an index into articleTextViewProfiles (0 big, 1 default, 2 small).
     * onSelection writes it; onCreate and onSharedPreferenceChanged read it, both with 0 as the
     * default.
     */
    private static final String SELECTED_ARTICLE_PROFILE_KEY = "selectedArticleProfile";
    /**
     * Formats the view count with Russian digit grouping, so 12345 is shown as "12 345" rather
     * than "12345".
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(new Locale("ru", "RU"));

    private LibraryService libraryService;
    private SharedPreferences preference;

    private MaterialDialog fontSizeMaterialDialog;

    /**
     * Each create* factory appends the view it builds to the matching list, so that a later size
     * change can restyle views that are already on screen.
     */
    private List<TextView> paragraphTextViewList = new ArrayList<>();
    private List<TextView> paragraphTitleTextViewList = new ArrayList<>();
    private List<TextView> quoteTextViewList = new ArrayList<>();
    private List<TextView> markedListTextViewList = new ArrayList<>();
    private List<ImageView> imageViewList = new ArrayList<>();
    /**
     * Every embedded video view, kept so that stopArticleVideoPlayback can reach each one when the
     * fragment pauses.
     */
    private List<ArticleVideoView> clickableVideoViewList = new ArrayList<>();

    /**
     * Filled in onCreate in the order big, default, small. The index must match the order of the
     * dialog items and the stored preference, because all three use the same number.
     */
    private List<ArticleTextViewProfile> articleTextViewProfiles = new ArrayList<>();

    /**
     * Current index into articleTextViewProfiles. Views are built with the profile in force at
     * creation time, and onSharedPreferenceChanged updates this field before it restyles them.
     */
    private int selectedArticleProfile;
    private int articleTextColor;

    private MaterialProgressBar articleProgressBar;
    /**
     * Spinner inside the read-more row tapped last. Each tap overwrites it, and endLoading,
     * onResponse and onFailure hide only that one.
     */
    private MaterialProgressBar readMoreItemProgressBar;

    private Typeface timesNewRomanTypeFace;
    /**
     * A single span instance, applied to the term part of each table row in createTableRowsList.
     */
    private RobotoTypefaceSpan robotoRegularTypefaceSpan;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * The content id as a string, set only when an ArticleContent argument is present. It becomes
     * CONTENT_ID in the scroll-to-end event.
     */
    private String articleId;
    /**
     * One-shot flag, so that the scroll-to-end event is logged at most once per fragment instance.
     */
    private boolean scrollToEndEvent;

    /**
     * Blocks a second link load while one is running. It is set in loadArticle and cleared on
     * every completion path, including endLoading.
     */
    private boolean loadInfoByUrlInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joda-Time on Android needs this init before time-zone lookups such as DateTimeZone.forID
        // in onCreateView.
        JodaTimeAndroid.init(getContext());
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Arguments are read without a null check. "from" names the screen that opened the article
        // and goes into the analytics bundle.
        Bundle args = getArguments();
        String articleOpenFrom = args.getString("from", "");
        boolean isReplayArticle = args.getBoolean("isReplayArticle", false);
        ArticleContent articleContent = args.getParcelable("articleContent");

        Bundle eventBundle = new Bundle();
        eventBundle.putString("article_open_from", articleOpenFrom);
        // Type, URL and content id are added only when content was passed. articleId is remembered
        // here for the scroll event.
        if (articleContent != null) {
            eventBundle.putString("article_type", isReplayArticle ? "replay" : "regular");
            eventBundle.putString("article_url", articleContent.getUrl());
            articleId = String.valueOf(articleContent.getId());
            eventBundle.putString("CONTENT_ID", articleId);
        }
        // The user id is attached only when one is stored, so the event carries no empty id field.
        if (preference.contains("FIREBASE_USER_ID")) {
            eventBundle.putString("FIREBASE_USER_ID", preference.getString("FIREBASE_USER_ID", ""));
        }
        firebaseAnalytics.logEvent("article_open_event", eventBundle);

        Map<String, Object> yandexParams = new HashMap<>();
        yandexParams.put("article_type", !isReplayArticle ? "regular" : "replay");
        yandexParams.put("article_url", articleContent.getUrl());
        // The SDK is built and activated on each fragment creation, before the event is reported
        // below.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build();
        YandexMetrica.activate(getContext(), config);
        YandexMetrica.reportEvent("article_open_event", yandexParams);

        // A third logger receives the same bundle that Firebase got.
        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
        logger.logEvent("article_open_event", eventBundle);

        // Without this, onCreateOptionsMenu is never called and the font-size menu item does not
        // appear.
        setHasOptionsMenu(true);

        // The callback executor posts every Retrofit callback onto the main looper. This lets
        // onResponse and onFailure change views and progress bars directly.
        libraryService = new Retrofit.Builder()
                .baseUrl("https://api.portal.example/v1/")
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(LibraryService.class);

        robotoRegularTypefaceSpan = new RobotoTypefaceSpan(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);

        // Read before the dialog is built, so the dialog opens with the current profile
        // preselected.
        selectedArticleProfile = preference.getInt(SELECTED_ARTICLE_PROFILE_KEY, 0);
        // Italic face used by createQuoteTextView for quotes.
        timesNewRomanTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");
        articleTextColor = ContextCompat.getColor(getContext(), R.color.article_text_color);

        // The three items correspond, in order, to profile indices 0, 1 and 2.
        // alwaysCallSingleChoiceCallback makes onSelection run on every tap, not only on the
        // positive button, so text resizes live while the dialog is open. The positive button only
        // dismisses the dialog.
        fontSizeMaterialDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.article_font_size_menu_item_title)
                .items(Arrays.asList("Большой", "Стандартный", "Уменьшенный"))
                .itemsCallbackSingleChoice(selectedArticleProfile, this)
                .alwaysCallSingleChoiceCallback()
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        Resources resources = getResources();
        //1 big size profile
        ArticleTextViewProfile bigSizeArticleTextViewProfile = new ArticleTextViewProfile(resources);
        // Text sizes are later applied as dp through COMPLEX_UNIT_DIP. Line spacings are
        // multipliers passed as setLineSpacing(0f, value). The big profile uses 18 dp paragraphs
        // and 22 dp titles.
        bigSizeArticleTextViewProfile.setParagraphTextViewSize(18);
        bigSizeArticleTextViewProfile.setParagraphTextViewLineSpacing(1.5f);
        bigSizeArticleTextViewProfile.setParagraphTitleTextViewSize(22);
        bigSizeArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.2f);
        bigSizeArticleTextViewProfile.setQuoteTextViewSize(18);
        bigSizeArticleTextViewProfile.setQuoteTextViewLineSpacing(1.5f);

        bigSizeArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 22);
        bigSizeArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 10);
        bigSizeArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 26);
        bigSizeArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 6);
        articleTextViewProfiles.add(bigSizeArticleTextViewProfile);

        //2 default size profile
        ArticleTextViewProfile defaultSizeArticleTextViewProfile = new ArticleTextViewProfile(resources);
        // The default profile drops paragraphs to 16 dp and titles to 20 dp, but keeps quotes at
        // 18 dp like the big profile.
        defaultSizeArticleTextViewProfile.setParagraphTextViewSize(16);
        defaultSizeArticleTextViewProfile.setParagraphTextViewLineSpacing(1.3f);
        defaultSizeArticleTextViewProfile.setParagraphTitleTextViewSize(20);
        defaultSizeArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.1f);
        defaultSizeArticleTextViewProfile.setQuoteTextViewSize(18);
        defaultSizeArticleTextViewProfile.setQuoteTextViewLineSpacing(1.3f);

        defaultSizeArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 18);
        defaultSizeArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 8);
        defaultSizeArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 22);
        defaultSizeArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 9);
        articleTextViewProfiles.add(defaultSizeArticleTextViewProfile);

        //3 small size profile
        ArticleTextViewProfile smallSizeArticleTextViewProfile = new ArticleTextViewProfile(resources);
        // The small profile uses 14 dp paragraphs, 18 dp titles and 17 dp quotes, with the
        // tightest spacing (1.0 for titles).
        smallSizeArticleTextViewProfile.setParagraphTextViewSize(14);
        smallSizeArticleTextViewProfile.setParagraphTextViewLineSpacing(1.1f);
        smallSizeArticleTextViewProfile.setParagraphTitleTextViewSize(18);
        smallSizeArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.0f);
        smallSizeArticleTextViewProfile.setQuoteTextViewSize(17);
        smallSizeArticleTextViewProfile.setQuoteTextViewLineSpacing(1.1f);

        smallSizeArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 14);
        smallSizeArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 6);
        smallSizeArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 18);
        smallSizeArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 7);
        articleTextViewProfiles.add(smallSizeArticleTextViewProfile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Tags crash reports with the class name of the screen that was showing.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", this.getClass().getSimpleName());

        // This listener is removed again in onPause and registered again in onResume.
        preference.registerOnSharedPreferenceChangeListener(this);

        View view = inflater.inflate(R.layout.article_layout, container, false);

        ViewGroup registrationFooter = view.findViewById(R.id.registrationFooter);
        // The footer button and text keep their layout contents until remote config completes.
        // Only a successful fetch changes them.
        final Button freeLectureRegistrationButton = (Button) registrationFooter.findViewById(R.id.freeLectureRegistrationButton);
        final RobotoTextView freeLectureRegistrationText = (RobotoTextView) registrationFooter.findViewById(R.id.freeLectureRegistrationText);
        Typeface timesNewRomanItalicTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");

        freeLectureRegistrationButton.setTypeface(timesNewRomanItalicTypeface);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The XML defaults give getString below a value even when the fetch returns nothing new.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Passing the activity ties the listener to its lifecycle. On an unsuccessful task the
        // footer keeps its layout text and gets no click handler.
        remoteConfig.fetchAndActivate().addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // The "marketing_footer_box" value must parse as a JSON object. Each missing
                    // field falls back to an empty string.
                    JsonObject boxContentJson = Json.parse(remoteConfig.getString("marketing_footer_box")).asObject();
                    final String boxType = boxContentJson.getString("type", "");
                    String boxButtonJsonText = boxContentJson.getString("button_text", "");
                    String boxDescriptionJsonText = boxContentJson.getString("box_text", "");

                    freeLectureRegistrationButton.setText(boxButtonJsonText);
                    freeLectureRegistrationText.setText(boxDescriptionJsonText);
                    freeLectureRegistrationButton.setOnClickListener(v -> {
                        // "registration" opens the registration form and "pay" opens the first
                        // payment step. Any other type, including an empty one, leaves the click
                        // with no effect.
                        Fragment nextFragment = boxType.equals("registration") ? new RegistrationFormFragment() : boxType.equals("pay") ? new PayFormStepOneFragment() : null;
                        if (nextFragment == null) return;
                        Bundle nextFragmentArgs = new Bundle();
                        nextFragmentArgs.putString("from", "article");
                        nextFragment.setArguments(nextFragmentArgs);
                        // The form replaces the fragment container and is pushed onto the back
                        // stack, so Back returns to this article.
                        getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .replace(R.id.fragment_container, nextFragment)
                            .commit();
                    });
                }
            }
        });

        articleProgressBar = (MaterialProgressBar) view.findViewById(R.id.articleProgressBar);

        // Read again here, not taken from onCreate; the rest of this method assumes it is
        // non-null.
        ArticleContent articleContent = getArguments().getParcelable("articleContent");

        // A null or empty read-more list hides the whole block. Otherwise each row tap reaches
        // onItemClicked through ItemClickSupport.
        if (articleContent.getReadMore() == null || articleContent.getReadMore().isEmpty()) {
            view.findViewById(R.id.articleReadMoreLinearLayout).setVisibility(View.GONE);
        } else {
            RecyclerView readMoreRecyclerView = (RecyclerView) view.findViewById(R.id.articleReadMoreRecyclerView);
            readMoreRecyclerView.setHasFixedSize(true);
            readMoreRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            readMoreRecyclerView.setAdapter(new ArticleReadMoreRecyclerViewAdapter(articleContent.getReadMore()));
            ItemClickSupport.addTo(readMoreRecyclerView).setOnItemClickListener(this);
        }

        // Default text for the "date" placeholder. The switch below replaces it depending on the
        // stored campaign day and the current Moscow hour.
        String dateText = "сегодня";
        int replayCampaignDay = preference.getInt("REPLAY_CAMPAIGN_DAY", 0);
        int replayCampaignLastDay = preference.getInt("REPLAY_CAMPAIGN_LAST_DAY", 0);
        // "dd MMMM" with the Russian locale gives a two-digit day and a full month name.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM", new Locale("ru"));
        // The time is taken in the Moscow zone, so the 9 o'clock cutoffs below do not depend on
        // the device's zone.
        LocalDateTime localDateTime = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow"));
        int moscowHour = localDateTime.getHourOfDay();
        // Day 0 always shows tomorrow and the day after. Day 1 does the same only before 09:00.
        // Day 2 keeps the default. Day 3 from 09:00 on shows today plus (last − 3) days. Any other
        // day shows today plus (last − day) days, except on the last day after 09:00, where the
        // default stays. Example: day 5, last 7, any hour gives the date two days ahead.
        switch (replayCampaignDay) {
            case 0:
                dateText = String.format("%s и %s", dateFormatter.format(localDateTime.plusDays(1).toDate()), dateFormatter.format(localDateTime.plusDays(2).toDate()));
                break;
            case 1:
                if (moscowHour < 9) {
                    dateText = String.format("%s и %s", dateFormatter.format(localDateTime.plusDays(1).toDate()), dateFormatter.format(localDateTime.plusDays(2).toDate()));
                }
                break;
            case 2:
                break;
            case 3:
                if (moscowHour >= 9) {
                    dateText = dateFormatter.format(localDateTime.plusDays(replayCampaignLastDay - replayCampaignDay).toDate());
                }
                break;
            default:
                if (replayCampaignDay == replayCampaignLastDay) {
                    if (moscowHour <= 9) {
                        dateText = dateFormatter.format(localDateTime.plusDays(replayCampaignLastDay - replayCampaignDay).toDate());
                    }
                } else {
                    dateText = dateFormatter.format(localDateTime.plusDays(replayCampaignLastDay - replayCampaignDay).toDate());
                }
        }

        // The first stored name found by getUserName is used, otherwise a fixed guest word.
        String userName = getUserName() != null ? getUserName() : "Гость";

        // String.replace swaps every occurrence of the literal words "username" and "date" in the
        // raw HTML before parsing, wherever they appear.
        Document articleDocument = Jsoup.parseBodyFragment(articleContent.getArticleHtml()
                .replace("username", userName)
                .replace("date", dateText));

        LinearLayout articleTextContainer = (LinearLayout) view.findViewById(R.id.articleTextContainer);
        RobotoTextView articleAuthorTextView = (RobotoTextView) view.findViewById(R.id.articleAuthorTextView);
        // An empty or null author falls back to the portal name resource.
        articleAuthorTextView.setText(TextUtils.isEmpty(articleContent.getAuthor()) ?
                getResources().getString(R.string.portal_svp) : articleContent.getAuthor());
        ((TextView) view.findViewById(R.id.articleCopyRight)).setTypeface(timesNewRomanItalicTypeface);

        // The same RecyclerView as the read-more block. It gets a layout manager here even when
        // the block is hidden.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.articleReadMoreRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Prefers the first element with class content-holder. If there is none, it uses the
        // element whose id is "node-" followed by the content id, for example "node-42".
        Elements jsoupElements = articleDocument.getElementsByClass("content-holder");
        Element articleHolderElement = jsoupElements == null || jsoupElements.isEmpty() ?
                articleDocument.getElementById("node-" + articleContent.getId()) : jsoupElements.get(0);

        // With neither holder found, the view is returned with no body, no header data from
        // createArticleImageBlock and no scroll listener.
        if (articleHolderElement == null)
            return view;

        // Text replacement turns ordered lists into unordered ones, so they go through the ul
        // branch below and get dash markers instead of numbers.
        String replaceOrderedListString = articleHolderElement.html()
                .replace("<ol",
                        "<ul").replace("ol>",
                        "ul>");
        articleHolderElement.html(replaceOrderedListString);

        // Header fields come from ArticleContent. The passed text-box elements are not read by
        // createArticleImageBlock.
        createArticleImageBlock(view, articleDocument.getElementsByClass("text-box"), articleContent);

        // Each direct child is tested against every branch independently. One element can add
        // views from several branches; for example, a p with class quote yields both a paragraph
        // and a quote.
        for (Element articleChildrenElement : articleHolderElement.children()) {
            if ("ul".equals(articleChildrenElement.tagName())) {
                // An li that holds p elements turns each non-blank p into a paragraph view. An li
                // without p becomes one marked-list line from its own HTML.
                for (Element liTag : articleChildrenElement.getElementsByTag("li")) {
                    Elements markedListElements = liTag.getElementsByTag("p");
                    if (markedListElements != null && !markedListElements.isEmpty()) {
                        int addedParagraphs = 0;
                        for (Element pTag : markedListElements) {
                            String pTagString = pTag.html().replace("&nbsp;", " ");
                            pTagString = pTagString.trim();
                            if (!TextUtils.isEmpty(pTagString)) {
                                // Only the first added paragraph of an item gets the dash prefix
                                // (addedParagraphs++ == 0 is true once), so a multi-paragraph item
                                // reads as one dashed entry.
                                articleTextContainer.addView(createParagraphTextView(pTagString, addedParagraphs++ == 0));
                            }
                        }
                    } else {
                        // Non-breaking-space entities become spaces before trimming, so an item
                        // holding only an entity is skipped.
                        String pTagString = liTag.html().replace("&nbsp;", " ").trim();
                        if (!TextUtils.isEmpty(pTagString)) {
                            articleTextContainer.addView(createMarkedList(pTagString));
                        }
                    }
                }
            }

            // Each <tr> that has <td> cells becomes one "term - definition" line.
            // createTableRowsList reads cells 0 and 1; a row of one cell shows that cell alone, and
            // any further cells are ignored.
            if ("table".equals(articleChildrenElement.tagName())) {
                // The continue skips all remaining branches for a table that has no rows.
                Elements trTags = articleChildrenElement.select("tr");

                if (trTags == null || trTags.isEmpty()) {
                    continue;
                }
                for (Element trTag : trTags) {
                    Elements tdTags = trTag.select("td");

                    if (tdTags != null && !tdTags.isEmpty()) {
                        View markedList = createTableRowsList(tdTags);
                        articleTextContainer.addView(markedList);
                    }
                }
            }

            // Removes empty Word "o:p" tags and nbsp entities. A paragraph whose HTML contains
            // "img" anywhere is left out here, and any picture in it is handled only if the
            // picture branch matches.
            if ("p".equals(articleChildrenElement.tagName())) {
                String articleChildrenElementHtml = articleChildrenElement.html().replaceAll("&nbsp;", " ")
                        .replaceAll("<o:p></o:p>", "").trim();
                if (articleChildrenElement.hasText() && !TextUtils.isEmpty(articleChildrenElementHtml) &&
                        !articleChildrenElementHtml.contains("img")) {
                    articleTextContainer.addView(createParagraphTextView(articleChildrenElementHtml, false));
                }
            }

            // Plain text only; markup and links inside the quote are dropped. The quote sits
            // between a red line above and one below.
            if (articleChildrenElement.hasClass("quote")) {
                String articleText = articleChildrenElement.text().trim();
                if (!TextUtils.isEmpty(articleText)) {
                    TextView articleQuote = createQuoteTextView(articleText);
                    articleTextContainer.addView(createRedLineView(true));
                    articleTextContainer.addView(articleQuote);
                    articleTextContainer.addView(createRedLineView(false));
                }
            }

            // Matches h2 tags and elements with class typeh2. Html.fromHtml(...).toString() strips
            // inline markup, so the title is plain text.
            if ("h2".equals(articleChildrenElement.tag().getName()) || articleChildrenElement.hasClass("typeh2")) {
                String articleText = articleChildrenElement.html();
                articleText = articleText.replace("&nbsp;", " ").trim();
                articleText = Html.fromHtml(articleText).toString();
                if (!TextUtils.isEmpty(articleText)) {
                    articleTextContainer.addView(createParagraphTitleTextView(articleText));
                }
            }

            // Only the first img with a src is shown, even when the element holds several.
            if (articleChildrenElement.hasClass("picture") || articleChildrenElement.hasClass("rtecenter") || articleChildrenElement.hasClass("rtejustify")) {
                Elements imgElements = articleChildrenElement.select("img[src]");
                if (imgElements != null && !imgElements.isEmpty()) {
                    String imgSrcUrl = imgElements.get(0).attr("src").trim();
                    if (!TextUtils.isEmpty(imgSrcUrl)) {
                        articleTextContainer.addView(createArticlePicture(imgSrcUrl));
                    }
                }
            }

            // select searches all descendants, not only the element itself. Only the first iframe
            // is used, and only youtube.com sources become video views.
            if (articleChildrenElement.select("iframe").size() > 0) {
                String videoFileName = articleChildrenElement.select("iframe").get(0).attr("src").trim();
                if (videoFileName.contains("youtube.com")) {
                    articleTextContainer.addView(createVideoView(videoFileName));
                }
            }
        }

        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.articleScrollView);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Fires once the scroll offset passes the content height minus 4000 px. For 10000 px
            // of content, that means scrollY above 6000. The flag is set even when no user id is
            // stored, so the event is never retried.
            if (!scrollToEndEvent && (scrollY > v.getChildAt(0).getMeasuredHeight() - 4000)) {
                scrollToEndEvent = true;
                if (preference.contains("FIREBASE_USER_ID")) {
                    String userId = preference.getString("FIREBASE_USER_ID", "");
                    Bundle bundle = new Bundle();
                    bundle.putString("CONTENT_ID", articleId);
                    bundle.putString("FIREBASE_USER_ID", userId);
                    firebaseAnalytics.logEvent("article_scroll_to_end_event", bundle);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu holds the single font-size item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.article_font_size, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.article_font_size_list:
                // The dialog is built in onCreate, so it exists whenever the menu does.
                if (fontSizeMaterialDialog != null) {
                    fontSizeMaterialDialog.show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is an AppCompatActivity. Without an action bar, the title is simply not
        // set.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.article);
        }
        // The network callbacks read this hint as "fragment is active". It is true from here until
        // onPause clears it.
        setUserVisibleHint(true);
        preference.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Videos are stopped and the hint cleared before super.onPause. Callbacks arriving after
        // this point then see the fragment as inactive.
        stopArticleVideoPlayback();
        setUserVisibleHint(false);
        preference.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Builds an inline article picture using the current profile's picture layout params. It is
     * added to imageViewList, so a size change can update its margins.
     */
    private ImageView createArticlePicture(String pictureSrc) {
        ImageView pictureImageView = new ImageView(getContext());
        pictureImageView.setLayoutParams(articleTextViewProfiles.get(selectedArticleProfile).getArticlePictureImageViewLayoutParams());
        pictureImageView.setAdjustViewBounds(true);
        String articleMainPagePicturePath;
        // A src without the portal domain is treated as site-relative and gets the site's https
        // origin in front. A protocol-relative "//host/path" gets "https:". A full URL is used
        // unchanged.
        if (!pictureSrc.contains("portal.example")) {
            articleMainPagePicturePath = "https://www.portal.example" + pictureSrc;
        } else {
            articleMainPagePicturePath = pictureSrc.startsWith("//") ? "https:" + pictureSrc : pictureSrc;
        }

        Picasso.get()
                .load(articleMainPagePicturePath)
                .into(pictureImageView);
        imageViewList.add(pictureImageView);

        return pictureImageView;
    }

    /**
     * Builds one table row as "term - definition" from td cells 0 and 1. Only the term is set in
     * the regular face; the rest stays light. It is styled like a marked-list line and tracked in
     * markedListTextViewList.
     */
    private RobotoTextView createTableRowsList(Elements tdTags) {
        ArticleTextViewProfile currentArticleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);

        RobotoTextView markedList = new RobotoTextView(getContext());
        Typeface lightTypeFace = RobotoTypefaces.obtainTypeface(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT);
        RobotoTypefaces.setUpTypeface(markedList, lightTypeFace);

        markedList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentArticleTextViewProfile.getParagraphTextViewSize());
        markedList.setTextColor(articleTextColor);
        markedList.setLayoutParams(currentArticleTextViewProfile.getArticleMarkedListViewLayoutParams());
        markedList.setLineSpacing(0f, currentArticleTextViewProfile.getParagraphTextViewLineSpacing());

        String termText = tdTags.get(0).text().trim();
        String definitionText = tdTags.size() > 1 ? tdTags.get(1).text().trim() : null;

        // A one-cell row shows just the term. With cells "A" and "B", the text is "A - B" and the
        // span covers index 0 to 1.
        SpannableString spannableString = new SpannableString(definitionText == null ? termText : String.format("%s - %s", termText, definitionText));
        spannableString.setSpan(robotoRegularTypefaceSpan, 0, termText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        markedList.setText(spannableString);
        markedListTextViewList.add(markedList);

        return markedList;
    }

    /**
     * Builds a list line from li HTML with a dash prefix whose first two characters are tinted in
     * the primary color. Links inside become in-app ClickableSpans through
     * createSpannableStringBuilderFromHTML.
     */
    private RobotoTextView createMarkedList(String tagPString) {
        ArticleTextViewProfile currentArticleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);
        RobotoTextView markedList = new RobotoTextView(getContext());
        Typeface lightTypeFace = RobotoTypefaces.obtainTypeface(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT);
        RobotoTypefaces.setUpTypeface(markedList, lightTypeFace);
        markedList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentArticleTextViewProfile.getParagraphTextViewSize());
        markedList.setTextColor(articleTextColor);
        markedList.setLayoutParams(currentArticleTextViewProfile.getArticleMarkedListViewLayoutParams());
        markedList.setLineSpacing(0f, currentArticleTextViewProfile.getParagraphTextViewLineSpacing());

        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        markedList.setLinksClickable(true);
        markedList.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder spannableStringBuilder = createSpannableStringBuilderFromHTML(String.format(" — %s", tagPString));
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        markedList.setText(spannableStringBuilder);
        markedListTextViewList.add(markedList);

        return markedList;
    }

    /**
     * Plain-text title view using the regular face and the profile's title size, spacing and
     * layout params. Tracked so a size change can restyle it.
     */
    private RobotoTextView createParagraphTitleTextView(String text) {
        ArticleTextViewProfile currentArticleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);
        RobotoTextView paragraphTitleTextView = new RobotoTextView(getContext());
        paragraphTitleTextView.setText(text);
        RobotoTypefaces.setUpTypeface(paragraphTitleTextView,
                RobotoTypefaces.obtainTypeface(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR));
        paragraphTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                currentArticleTextViewProfile.getParagraphTitleTextViewSize());
        paragraphTitleTextView.setTextColor(articleTextColor);
        paragraphTitleTextView.setLayoutParams(
                currentArticleTextViewProfile.getParagraphTitleTextViewLayoutParams());
        paragraphTitleTextView.setLineSpacing(0f,
                currentArticleTextViewProfile.getParagraphTitleTextViewLineSpacing());
        paragraphTitleTextViewList.add(paragraphTitleTextView);

        return paragraphTitleTextView;
    }

    /**
     * Paragraph view from HTML. When isSpecialTag is true it gets the same tinted dash prefix as a
     * list line; this is used for the first paragraph of a list item.
     */
    private RobotoTextView createParagraphTextView(String pTagString, boolean isSpecialTag) {
        ArticleTextViewProfile currentArticleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);
        int paragraphTextViewSize = currentArticleTextViewProfile.getParagraphTextViewSize();
        float paragraphTextViewLineSpacing = currentArticleTextViewProfile.getParagraphTextViewLineSpacing();

        RobotoTextView paragraphTextView = new RobotoTextView(getContext());
        RobotoTypefaces.setUpTypeface(paragraphTextView, RobotoTypefaces.obtainTypeface(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT));
        paragraphTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, paragraphTextViewSize);
        paragraphTextView.setTextColor(articleTextColor);
        paragraphTextView.setLayoutParams(currentArticleTextViewProfile.getParagraphTextViewLayoutParams());
        paragraphTextView.setLineSpacing(0f, paragraphTextViewLineSpacing);

        paragraphTextView.setLinksClickable(true);
        paragraphTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The tint covers indices 0 to 2 of the converted text, meaning the leading space and the
        // dash.
        if (isSpecialTag) {
            SpannableStringBuilder spannableStringBuilder = createSpannableStringBuilderFromHTML(String.format(" — %s", pTagString));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)),
                    0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            paragraphTextView.setText(spannableStringBuilder);
        } else {
            SpannableStringBuilder spannableStringBuilder = createSpannableStringBuilderFromHTML(pTagString);
            paragraphTextView.setText(spannableStringBuilder);
        }

        paragraphTextViewList.add(paragraphTextView);
        return paragraphTextView;
    }

    /**
     * Converts HTML to spans and replaces every URLSpan with a ClickableSpan over the same range
     * and with the same flags. This keeps taps inside the app instead of opening a browser.
     */
    private SpannableStringBuilder createSpannableStringBuilderFromHTML(String htmlText) {
        CharSequence htmlSequenceText = Html.fromHtml(htmlText);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(htmlSequenceText);

        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, htmlSequenceText.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            String urlString = urlSpan.getURL();
            int urlSpanStart = spannableStringBuilder.getSpanStart(urlSpan);
            int urlSpanEnd = spannableStringBuilder.getSpanEnd(urlSpan);
            int urlSpanFlags = spannableStringBuilder.getSpanFlags(urlSpan);

            // Protocol-relative links get "https:" in front, so the "/biblioteka/" test and
            // substring below see a full URL.
            if (urlString.startsWith("//")) {
                urlString = "https:" + urlString;
            }
            String finalUrlString = urlString;
            // Library links open inside the app, other links do nothing
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!finalUrlString.contains("/biblioteka/")) {
                        return;
                    }
                    // Keeps everything from "biblioteka" onward. For example, ".../biblioteka/a/b"
                    // becomes "biblioteka/a/b", which is passed to loadArticle.
                    String articleUrlPart = finalUrlString.substring(finalUrlString.indexOf("biblioteka"));
                    loadArticle(articleUrlPart);
                }
            }, urlSpanStart, urlSpanEnd, urlSpanFlags);
            // Removing the original span leaves only the ClickableSpan to handle a tap.
            spannableStringBuilder.removeSpan(urlSpan);
        }
        return spannableStringBuilder;
    }

    /**
     * Centered italic quote with fixed 18 dp side margins and no vertical margins. Because its
     * margins do not come from the profile, a size change updates only its size and spacing.
     */
    private TextView createQuoteTextView(String quoteText) {
        Resources resources = getResources();
        ArticleTextViewProfile currentArticleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);

        LinearLayout.LayoutParams quoteLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int defaultMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics()));
        int zeroMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics()));
        quoteLayoutParams.setMargins(defaultMargin, zeroMargin, defaultMargin, zeroMargin);

        TextView quoteTextView = new TextView(getContext());
        quoteTextView.setTypeface(timesNewRomanTypeFace);
        quoteTextView.setText(quoteText);
        quoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentArticleTextViewProfile.getQuoteTextViewSize());
        quoteTextView.setTextColor(articleTextColor);
        quoteTextView.setLayoutParams(quoteLayoutParams);
        quoteTextView.setLineSpacing(0f, currentArticleTextViewProfile.getQuoteTextViewLineSpacing());
        quoteTextView.setGravity(Gravity.CENTER);
        quoteTextViewList.add(quoteTextView);

        return quoteTextView;
    }

    /**
     * A 200 × 1 dp centered line in the primary color. Its top margin is 8 dp; its bottom margin
     * is 10 dp above a quote and 24 dp below one.
     */
    private View createRedLineView(boolean isAboveQuote) {
        Resources resources = getResources();
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, resources.getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        LinearLayout.LayoutParams redBorderLayoutParams = new LinearLayout.LayoutParams(width, height);
        redBorderLayoutParams.gravity = Gravity.CENTER;

        int zeroMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics()));
        int smallMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics()));
        int defaultMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isAboveQuote ? 10 : 24, resources.getDisplayMetrics()));
        redBorderLayoutParams.setMargins(zeroMargin, smallMargin, zeroMargin, defaultMargin);

        View redLine = new View(getContext());
        redLine.setLayoutParams(redBorderLayoutParams);
        redLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        return redLine;
    }

    /**
     * Passes this fragment and the iframe src to the video view, and registers the view for
     * stopArticleVideoPlayback.
     */
    private View createVideoView(String videoFileName) {
        ArticleVideoView articleVideoPlayerView = new ArticleVideoView(getContext(), this, videoFileName);
        clickableVideoViewList.add(articleVideoPlayerView);
        return articleVideoPlayerView;
    }

    /**
     * Fills the header (category, subcategory, title, date, comment and view counts) and loads the
     * main image scaled to the screen width. The first computed image height is stored so that
     * later articles can size the shadow overlay before their image loads.
     */
    private void createArticleImageBlock(View view, Elements imageBlockInfoElements, ArticleContent articleContent) {
        RobotoTextView articleCategoryTitle = view.findViewById(R.id.articleCategoryTitle);
        RobotoTextView articleSubCategoryTitle = view.findViewById(R.id.articleSubCategoryTitle);
        ImageView articleImage = view.findViewById(R.id.articleImage);
        RobotoTextView articleTitle = view.findViewById(R.id.articleTitle);
        RobotoTextView articleDate = view.findViewById(R.id.articleDate);
        RobotoTextView articleCommentCount = view.findViewById(R.id.articleCommentCount);
        RobotoTextView articleViewCount = view.findViewById(R.id.articleViewCount);
        final View articleImageShadowView = view.findViewById(R.id.articleImageShadowView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Width in physical pixels of the default display, used as the target bitmap width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        // Scales the image to the screen width and remembers the resulting height
        Transformation transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Keeps the aspect ratio. An 800 × 600 source on a 1080 px screen gives a ratio of
                // 0.75 and a 1080 × 810 result.
                double sourceHeight = source.getHeight();
                double sourceWidth = source.getWidth();
                double relation = sourceHeight / sourceWidth;

                final int scaledHeight = (int) (width * relation);
                Bitmap result = Bitmap.createScaledBitmap(source, width, scaledHeight, false);

                // Recycles the source only when a new bitmap was created, since a returned source
                // must stay usable.
                if (!result.equals(source)) {
                    source.recycle();
                }

                // Saves the height only the first time. Picasso runs transformations off the main
                // thread, so the view change and the save are posted to the main looper and
                // skipped if the fragment is no longer active.
                if (!preference.contains("DEVICE_ARTICLE_IMAGE_HEIGHT")) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (!getUserVisibleHint()) return;

                        RelativeLayout.LayoutParams articleImageShadowViewLayoutParams =
                                (RelativeLayout.LayoutParams) articleImageShadowView.getLayoutParams();
                        articleImageShadowViewLayoutParams.height = scaledHeight;

                        articleImageShadowView.setLayoutParams(articleImageShadowViewLayoutParams);
                        preference.edit().putInt("DEVICE_ARTICLE_IMAGE_HEIGHT", scaledHeight).apply();
                    });
                }
                return result;
            }

            @Override
            public String key() {
                return "articleImageTransformation";
            }
        };

        // The content's picture path is appended to the site origin with a slash in between.
        String pictureUrl = "https://www.portal.example/" + articleContent.getPictureUrl();
        Picasso.get()
                .load(pictureUrl)
                .transform(transformation)
                .into(articleImage);

        // Uses the height saved earlier, so the overlay has its size before the image arrives. On
        // the very first run it is sized by the posted code in transform.
        if (preference.contains("DEVICE_ARTICLE_IMAGE_HEIGHT")) {
            int articleImageHeight = preference.getInt("DEVICE_ARTICLE_IMAGE_HEIGHT", 0);
            RelativeLayout.LayoutParams articleImageShadowViewLayoutParams =
                    (RelativeLayout.LayoutParams) articleImageShadowView.getLayoutParams();
            articleImageShadowViewLayoutParams.height = articleImageHeight;
            articleImageShadowView.setLayoutParams(articleImageShadowViewLayoutParams);
        }

        articleCategoryTitle.setText(articleContent.getCategory());
        articleSubCategoryTitle.setText(articleContent.getSubCategory());
        articleTitle.setText(articleContent.getTitle());
        articleDate.setText(articleContent.getDate());
        articleCommentCount.setText(String.valueOf(articleContent.getCommentCount()));
        // See numberFormat: the view count is grouped, while the comment count is printed as a
        // plain number.
        articleViewCount.setText(numberFormat.format(articleContent.getViewCount()));
    }

    /**
     * True only when an active network exists and is connected or connecting. False when there is
     * no active network.
     */
    protected boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        preference.edit().putInt(SELECTED_ARTICLE_PROFILE_KEY, which).apply();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        selectedArticleProfile = sharedPreferences.getInt(SELECTED_ARTICLE_PROFILE_KEY, 0);
        ArticleTextViewProfile articleTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);

        // The handler is bound to the calling thread's looper; preference listeners are called on
        // the main thread, so the restyling runs there on a later loop pass.
        new Handler().post(() -> {
            for (TextView paragraphTextView : paragraphTextViewList) {
                paragraphTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, articleTextViewProfile.getParagraphTextViewSize());
                paragraphTextView.setLineSpacing(0f, articleTextViewProfile.getParagraphTextViewLineSpacing());
                paragraphTextView.setLayoutParams(articleTextViewProfile.getParagraphTextViewLayoutParams());
            }

            for (TextView paragraphTitleTextView : paragraphTitleTextViewList) {
                paragraphTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, articleTextViewProfile.getParagraphTitleTextViewSize());
                paragraphTitleTextView.setLineSpacing(0f, articleTextViewProfile.getParagraphTitleTextViewLineSpacing());
                paragraphTitleTextView.setLayoutParams(articleTextViewProfile.getParagraphTitleTextViewLayoutParams());
            }

            // Table rows and list lines share this list, so both get paragraph sizing and
            // marked-list params.
            for (TextView markedListTextView : markedListTextViewList) {
                markedListTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, articleTextViewProfile.getParagraphTextViewSize());
                markedListTextView.setLineSpacing(0f, articleTextViewProfile.getParagraphTextViewLineSpacing());
                markedListTextView.setLayoutParams(articleTextViewProfile.getArticleMarkedListViewLayoutParams());
            }

            for (TextView quoteTextView : quoteTextViewList) {
                quoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, articleTextViewProfile.getQuoteTextViewSize());
                quoteTextView.setLineSpacing(0f, articleTextViewProfile.getQuoteTextViewLineSpacing());
            }

            // Pictures change only their layout params; their size comes from the image.
            for (ImageView articleImageView : imageViewList) {
                articleImageView.setLayoutParams(articleTextViewProfile.getArticlePictureImageViewLayoutParams());
            }
        });
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View view) {
        ArticleReadMoreRecyclerViewAdapter adapter = (ArticleReadMoreRecyclerViewAdapter) recyclerView.getAdapter();
        ReadMoreArticleItem articleItem = adapter.getItem(position);

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        readMoreItemProgressBar = (MaterialProgressBar) viewHolder.itemView
                .findViewById(R.id.readMoreItemProgressBar);
        readMoreItemProgressBar.setVisibility(View.VISIBLE);
        libraryService.getArticleContentBy(articleItem.getId()).enqueue(this);
    }

    /**
     * Two-step load for an in-app link. It resolves the URL part to an item, then fetches content
     * by the item's node. The in-progress flag ignores further link taps until one of the
     * completion paths clears it.
     */
    private void loadArticle(String articleUrl) {
        if (loadInfoByUrlInProgress) {
            return;
        }

        if (articleProgressBar != null) {
            articleProgressBar.setVisibility(View.VISIBLE);
        }
        loadInfoByUrlInProgress = true;
        libraryService.getInfoByUrl(articleUrl).enqueue(new Callback<ArticleItem>() {

            @Override
            public void onResponse(Call<ArticleItem> call, Response<ArticleItem> response) {
                // Once the fragment is paused, the result is dropped and nothing further is
                // requested; links take taps again.
                if (!getUserVisibleHint()) {
                    endLoading();
                    return;
                }

                // A missing body ends the load silently: the spinner is hidden, the flag is
                // cleared and no error is shown.
                ArticleItem articleItem = response.body();
                if (articleItem == null) {
                    if (articleProgressBar != null) {
                        articleProgressBar.setVisibility(View.GONE);
                    }
                    loadInfoByUrlInProgress = false;
                    return;
                }

                // The second request uses the shared ArticleContent callback, so opening the
                // article and error handling are the same as for read-more taps.
                libraryService.getArticleContentBy(articleItem.getNode()).enqueue(ArticleFragment.this);
            }

            @Override
            public void onFailure(Call<ArticleItem> call, Throwable t) {
                // Every failure is recorded before the visibility check, so it reaches crash
                // reporting even when the fragment is paused.
                FirebaseCrashlytics.getInstance().recordException(t);
                if (!getUserVisibleHint()) {
                    endLoading();
                    return;
                }
                if (articleProgressBar != null) {
                    articleProgressBar.setVisibility(View.GONE);
                }
                loadInfoByUrlInProgress = false;
                MainActivity.showError(R.string.internet_connection_error, getView());
            }
        });
    }

    @Override
    public void onResponse(Call<ArticleContent> call, Response<ArticleContent> response) {
        // Once the fragment is paused, the article is not opened, and links take taps again.
        if (!getUserVisibleHint()) {
            endLoading();
            return;
        }

        ArticleContent articleContent = response.body();
        if (response.isSuccessful() && articleContent != null) {
            Fragment f = new ArticleFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("articleContent", articleContent);
            bundle.putString("from", "article");
            f.setArguments(bundle);
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.fragment_container, f, f.getClass().getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null).commit();
            loadInfoByUrlInProgress = false;
            if (readMoreItemProgressBar != null) {
                readMoreItemProgressBar.setVisibility(View.GONE);
            }
            if (articleProgressBar != null) {
                articleProgressBar.setVisibility(View.GONE);
            }
        } else {
            loadInfoByUrlInProgress = false;
            MainActivity.showError(R.string.internet_connection_error, getView());
            if (articleProgressBar != null) {
                articleProgressBar.setVisibility(View.GONE);
            }
            if (readMoreItemProgressBar != null) {
                readMoreItemProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFailure(Call<ArticleContent> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        // endLoading runs before the visibility check, so the flag and spinners are reset even
        // when no error is shown.
        endLoading();
        // A paused fragment shows no error.
        if (!getUserVisibleHint()) return;
        MainActivity.showError(R.string.internet_connection_error, getView());
    }

    /** Ends a load, finished or dropped: links take taps again and the spinners go. */
    private void endLoading() {
        loadInfoByUrlInProgress = false;
        if (readMoreItemProgressBar != null) {
            readMoreItemProgressBar.setVisibility(View.GONE);
        }
        if (articleProgressBar != null) {
            articleProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onPause. It calls the click handler of every registered video view.
     */
    public void stopArticleVideoPlayback() {
        for (ArticleVideoView clickableVideoView : clickableVideoViewList) {
            clickableVideoView.onVideoClick();
        }
    }

    /**
     * Returns the first name found, in this order: registration, free lecture, authorized QA,
     * anonymous QA. If none of these keys is stored, it returns null.
     */
    protected String getUserName() {
        if (preference.contains("REGISTRATION_NAME")) {
            return preference.getString("REGISTRATION_NAME", null);
        }
        if (preference.contains("FREE_LECTURE_NAME")) {
            return preference.getString("FREE_LECTURE_NAME", null);
        }
        if (preference.contains("QA_AUTHORIZED_NAME")) {
            return preference.getString("QA_AUTHORIZED_NAME", null);
        }
        if (preference.contains("QA_ANONYM_NAME")) {
            return preference.getString("QA_ANONYM_NAME", null);
        }
        return null;
    }
}
