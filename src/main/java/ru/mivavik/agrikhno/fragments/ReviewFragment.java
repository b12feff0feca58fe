/*
 * Shows one text review, passed in the arguments, as a column of paragraph views, with a footer
 * button set by remote config and a menu for font size. onCreateView splits the review text on
 * line breaks. createParagraphTextView builds each paragraph with the profile at
 * selectedArticleProfile and keeps it in paragraphTextViewList. Picking a size in the dialog
 * stores its index in the default shared preferences. The listener registered in onCreate then
 * restyles every kept paragraph. Opening the review and scrolling near its end are logged as
 * analytics events that carry the review id.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.widget.RobotoTextView;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.ArticleTextViewProfile;
import ru.mivavik.agrikhno.model.ReviewContent;

/**
 * Acts as its own dialog list callback and preference listener, so a size choice reaches the views
 * only by way of the stored preference.
 */
public class ReviewFragment extends Fragment implements MaterialDialog.ListCallbackSingleChoice, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key for the chosen profile index, 0 to 2. onSelection writes it; onCreate and
     * onSharedPreferenceChanged read it, with 0 as the default.
     */
    private static final String SELECTED_ARTICLE_PROFILE_KEY = "selectedArticleProfile";

    private int reviewTextColor;
    private MaterialDialog fontSizeMaterialDialog;
    /**
     * Index into articleTextViewProfiles: 0 is the large profile, 1 the standard one and 2 the
     * smaller one, in the same order as the three dialog items.
     */
    private int selectedArticleProfile;

    /**
     * Holds every paragraph view made by createParagraphTextView, so a later profile change can
     * restyle views that are already laid out; onCreateView empties it before building new ones.
     */
    private List<TextView> paragraphTextViewList = new ArrayList<>();
    private List<ArticleTextViewProfile> articleTextViewProfiles = new ArrayList<>();

    private SharedPreferences preference;

    private String reviewId;
    /**
     * Set on the first scroll past the threshold and never cleared, so the scroll-to-end event is
     * logged at most once for each fragment instance, even when the view is made anew.
     */
    private boolean scrollToEndEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and removed in onDestroy, so a size change reaches the paragraphs for
        // the whole life of the fragment.
        preference.registerOnSharedPreferenceChangeListener(this);

        selectedArticleProfile = preference.getInt(SELECTED_ARTICLE_PROFILE_KEY, 0);

        reviewTextColor = ContextCompat.getColor(getContext(), R.color.article_text_color);

        // The stored index is the first checked item. alwaysCallSingleChoiceCallback makes
        // onSelection run on each tap, so a size takes effect at once; the OK button only closes
        // the dialog.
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

        // List of article text view profile
        Resources resources = getResources();

        // Sizes are taken in dp, since createParagraphTextView applies them with COMPLEX_UNIT_DIP.
        // Line spacing is a multiplier on the font's normal line height, so 1.5 spreads lines half
        // as far again as 1.0.
        ArticleTextViewProfile bigArticleTextViewProfile = new ArticleTextViewProfile(resources);

        bigArticleTextViewProfile.setParagraphTextViewSize(18);
        bigArticleTextViewProfile.setParagraphTextViewLineSpacing(1.5f);
        bigArticleTextViewProfile.setParagraphTitleTextViewSize(22);
        bigArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.2f);
        bigArticleTextViewProfile.setQuoteTextViewSize(18);
        bigArticleTextViewProfile.setQuoteTextViewLineSpacing(1.5f);

        bigArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 22);
        bigArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 10);
        bigArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 26);
        bigArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 6);

        // The order in which profiles are added fixes their indexes: this one becomes 0, the
        // default when nothing is stored.
        articleTextViewProfiles.add(bigArticleTextViewProfile);

        ArticleTextViewProfile mediumArticleTextViewProfile = new ArticleTextViewProfile(resources);

        mediumArticleTextViewProfile.setParagraphTextViewSize(16);
        mediumArticleTextViewProfile.setParagraphTextViewLineSpacing(1.3f);
        mediumArticleTextViewProfile.setParagraphTitleTextViewSize(20);
        mediumArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.1f);
        mediumArticleTextViewProfile.setQuoteTextViewSize(18);
        mediumArticleTextViewProfile.setQuoteTextViewLineSpacing(1.3f);

        mediumArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 18);
        mediumArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 8);
        mediumArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 22);
        mediumArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 9);

        articleTextViewProfiles.add(mediumArticleTextViewProfile);


        ArticleTextViewProfile smallArticleTextViewProfile = new ArticleTextViewProfile(resources);

        smallArticleTextViewProfile.setParagraphTextViewSize(14);
        smallArticleTextViewProfile.setParagraphTextViewLineSpacing(1.1f);
        smallArticleTextViewProfile.setParagraphTitleTextViewSize(18);
        smallArticleTextViewProfile.setParagraphTitleTextViewLineSpacing(1.0f);
        smallArticleTextViewProfile.setQuoteTextViewSize(17);
        smallArticleTextViewProfile.setQuoteTextViewLineSpacing(1.1f);

        smallArticleTextViewProfile.setParagraphTextViewMargin(18, 0, 18, 14);
        smallArticleTextViewProfile.setParagraphTitleTextViewMargin(18, 0, 18, 6);
        smallArticleTextViewProfile.setArticlePictureImageViewMargin(0, 2, 0, 18);
        smallArticleTextViewProfile.setMarkedListViewMargin(18, 0, 18, 7);

        articleTextViewProfiles.add(smallArticleTextViewProfile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        View rootView = inflater.inflate(R.layout.review_fragment, container, false);
        // A view made anew from the back stack drops the paragraphs of the one it replaces.
        paragraphTextViewList.clear();

        Bundle bundle = getArguments();
        // The caller must supply a ReviewContent under "reviewContent"; with no arguments or no
        // entry, the next lines throw a NullPointerException.
        ReviewContent reviewContent = bundle.getParcelable("reviewContent");
        String reviewText = reviewContent.getReviewText();

        ImageView reviewAuthorImageView = rootView.findViewById(R.id.reviewAuthorImage);
        // The thumbnail path is appended right after the host with no separator added; fit()
        // scales the image to the size of the image view.
        String reviewAuthorImageURL = "https://www.app-host.example" + reviewContent.getThumbnailUrl();

        Picasso.get().load(reviewAuthorImageURL).fit().into(reviewAuthorImageView);

        RobotoTextView reviewTitleTextView = rootView.findViewById(R.id.reviewTitle);
        reviewTitleTextView.setText(reviewContent.getTitle());

        RobotoTextView reviewAuthorTextView = rootView.findViewById(R.id.reviewAuthor);
        reviewAuthorTextView.setText(String.format("%s, %s. %s, %s", reviewContent.getAuthor(), reviewContent.getProfession(), reviewContent.getLocation(), reviewContent.getDate()));

        ViewGroup registrationFooterBox = rootView.findViewById(R.id.registrationFooter);

        Button marketingFooterButton = registrationFooterBox.findViewById(R.id.freeLectureRegistrationButton);
        RobotoTextView marketingFooterTextView = registrationFooterBox.findViewById(R.id.freeLectureRegistrationText);

        // The font for the footer button is loaded from the app's assets each time the view is
        // created.
        marketingFooterButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf"));

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Defaults are set before the fetch, so the key falls back to the value in the XML
        // resource when the remote config has none.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener is bound to the activity's lifecycle. If the task fails, the footer keeps
        // what the layout shows and gets no click handler here.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(getActivity(), task -> {
            if (task.isSuccessful()) {
                String marketingFooterBox = firebaseRemoteConfig.getString("marketing_footer_box");

                JsonObject jsonObject = Json.parse(marketingFooterBox).asObject();

                // Missing fields become empty strings, and an empty or unknown type makes the
                // button do nothing when tapped.
                String type = jsonObject.getString("type", "");
                String buttonText = jsonObject.getString("button_text", "");
                String content = jsonObject.getString("box_text", "");

                marketingFooterButton.setText(buttonText);
                marketingFooterTextView.setText(content);

                // The type is read once and fixed in this handler. "registration" opens the
                // registration form and "pay" opens the first payment step; both get "from" =
                // "text_review" in their arguments.
                marketingFooterButton.setOnClickListener(view -> {
                    Fragment fragment = null;

                    if (type.equals("registration")) {
                        fragment = new RegistrationFormFragment();
                    } else if (type.equals("pay")) {
                        fragment = new PayFormStepOneFragment();
                    }

                    if (fragment == null) {
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putString("from", "text_review");

                    fragment.setArguments(args);

                    // The new form replaces the whole fragment container and goes on the back
                    // stack, so Back returns to this review with a view made anew.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .replace(R.id.fragment_container, fragment)
                            .commit();
                });
            }
        });

         LinearLayout linearLayout = rootView.findViewById(R.id.reviewTextContainer);

         // Tags are normalized before the split: "<br/>" becomes "<br>", a double break collapses
         // to one, and bold tags are dropped. For "A<br/><br/>B<b>!</b>" this gives "A<br>B!",
         // which splits into "A" and "B!".
         String formatedReviewText = reviewText
                                        .replace("<br/>", "<br>")
                                        .replace("<br><br>", "<br>")
                                        .replaceAll("<b>", "")
                                        .replaceAll("</b>", "");

         // split drops trailing empty strings but keeps inner ones. Three breaks in a row become
         // "<br><br>" after the replacements, so "A<br><br><br>B" still splits into "A", "" and
         // "B".
         String[] paragraphs = formatedReviewText.split("<br>");

         for (String paragraph : paragraphs) {
             RobotoTextView robotoTextView = createParagraphTextView(paragraph);
             linearLayout.addView(robotoTextView);
         }

        reviewId = String.valueOf(reviewContent.getId());

        // Reads the same default preferences as the preference field. The user id is added only
        // when it is stored, while CONTENT_ID is always sent.
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle params = new Bundle();
        if (sharedPreferences.contains("FIREBASE_USER_ID")) {
            String firebaseId = sharedPreferences.getString("FIREBASE_USER_ID", "");
            params.putString("FIREBASE_USER_ID", firebaseId);
        }
        params.putString("CONTENT_ID", reviewId);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.logEvent("review_open_event", params);

        NestedScrollView reviewScrollView = rootView.findViewById(R.id.reviewScrollView);
        // Fires once the scroll offset passes the content height minus 4000 px; for content 10000
        // px tall, that is any scrollY above 6000. The flag is set either way, but the event,
        // which reuses the open event's params, is logged only when a user id is stored.
        reviewScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!scrollToEndEvent) {
                if (scrollY > view.getChildAt(0).getMeasuredHeight() - 4000) {
                    scrollToEndEvent = true;
                    if (preference.contains("FIREBASE_USER_ID")) {
                        firebaseAnalytics.logEvent("review_scroll_to_end_event", params);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the menu item that opens the font size dialog through onOptionsItemSelected.
        inflater.inflate(R.menu.article_font_size, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the font size item is handled here and reported as consumed; every other item goes
        // to the default handling.
        if (item.getItemId() == R.id.article_font_size_list) {
            if (fontSizeMaterialDialog != null) {
                fontSizeMaterialDialog.show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds one paragraph view with the current profile's text size, line spacing and layout
     * params. The view is recorded for later restyling before it is returned, and its text is set
     * as a plain string.
     */
    private RobotoTextView createParagraphTextView(String text) {
        // selectedArticleProfile has to stay between 0 and 2, the number of profiles minus one, or
        // get throws.
        ArticleTextViewProfile activeTextViewProfile = articleTextViewProfiles.get(selectedArticleProfile);

        RobotoTextView robotoTextView = new RobotoTextView(getContext());

        RobotoTypefaces.setUpTypeface(robotoTextView, RobotoTypefaces.obtainTypeface(getContext(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT));

        robotoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activeTextViewProfile.getParagraphTextViewSize());

        robotoTextView.setTextColor(reviewTextColor);

        robotoTextView.setLayoutParams(activeTextViewProfile.getParagraphTextViewLayoutParams());
        robotoTextView.setLineSpacing(0, activeTextViewProfile.getParagraphTextViewLineSpacing());
        robotoTextView.setLinksClickable(true);
        robotoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        robotoTextView.setText(text);

        paragraphTextViewList.add(robotoTextView);

        return robotoTextView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar mainActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mainActionBar != null) {
            mainActionBar.setTitle(getString(R.string.review_appbar_title));
        }

        // The hint is set on resume and cleared on pause, so it is true only while this fragment
        // is resumed.
        this.setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.setUserVisibleHint(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same default preferences used in onCreate, so later writes no
        // longer reach this fragment.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change of key re-reads the stored index, so a write to another key only applies the
        // same profile again.
        int selectedItem = sharedPreferences.getInt(SELECTED_ARTICLE_PROFILE_KEY, 0);
        // Paragraphs made later, when the view is made anew, take this profile too.
        selectedArticleProfile = selectedItem;

        final ArticleTextViewProfile activeTextViewProfile = articleTextViewProfiles.get(selectedItem);

        // The restyle is posted to the current thread's message queue rather than done inline.
        // Each kept paragraph gets the new size, spacing and layout params in the same way
        // createParagraphTextView sets them.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                for (TextView paragraph : paragraphTextViewList) {
                    paragraph.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activeTextViewProfile.getParagraphTextViewSize());
                    paragraph.setLineSpacing(0, activeTextViewProfile.getParagraphTextViewLineSpacing());
                    paragraph.setLayoutParams(activeTextViewProfile.getParagraphTextViewLayoutParams());
                }
            }
        });
    }

    // MaterialDialog.ListCallbackSingleChoice
    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only stores the choice, and the restyle follows through onSharedPreferenceChanged.
        // Returning true lets the dialog mark the tapped item as selected.
        sharedPreferences.edit().putInt(SELECTED_ARTICLE_PROFILE_KEY, which).apply();

        return true;
    }
}
