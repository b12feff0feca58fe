/*
 * Loads one question by its id and fills its subject, body, author line and answer list. The
 * answer adapter gets this fragment as its listener, so a tapped link comes back to onLinkClick,
 * which picks the screen by the link's type. Every new screen replaces the activity's
 * fragment_container with a back-stack entry, so Back returns to this question. A library article
 * link takes two requests: its path gives an article node, and the node gives the content. Both
 * Retrofit services are built once in onCreate and deliver their callbacks on the main thread.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.QAQuestionArrayAdapter;
import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.ArticleItem;
import ru.mivavik.agrikhno.model.QuestionAnswer;
import ru.mivavik.agrikhno.service.LibraryService;
import ru.mivavik.agrikhno.service.QAService;

/**
 * One question with its answers. A link in an answer opens what its kind says: a library article,
 * another question, the browser, the registration form or the timetable. Its argument is
 * "questionId".
 */
public class QuestionFragment extends Fragment implements QuestionFragmentOnClickEventListener {
    /**
     * Used for the question request; set up in onCreate before any view work.
     */
    private QAService qaService;
    /**
     * Used for the two-step article lookup in openArticle; it has a different base URL from
     * qaService.
     */
    private LibraryService libraryService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One main-looper handler serves as the callback executor of both services, so every
        // response updates views on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        qaService = new Retrofit.Builder().baseUrl("https://www.portal.example/")
                .callbackExecutor(handler::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(QAService.class);
        libraryService = new Retrofit.Builder().baseUrl("https://api.portal.example/v1/")
                .callbackExecutor(handler::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(LibraryService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Crashlytics records the simple class name as the current fragment, so later crash
        // reports show this screen.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.question_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MaterialProgressBar progressBar = view.findViewById(R.id.questionProgressBar);
        // The arguments bundle must exist. If it has no "questionId", getInt gives 0 and question
        // 0 is requested.
        qaService.getQuestion(getArguments().getInt("questionId")).enqueue(new Callback<QuestionAnswer>() {
            @Override
            public void onResponse(@NonNull Call<QuestionAnswer> call, @NonNull Response<QuestionAnswer> response) {
                // The response can arrive after the user has left the screen. getView() is then
                // null and the stale captured view is not touched.
                if (getView() == null) return;
                progressBar.setVisibility(View.GONE);
                QuestionAnswer questionAnswer = response.body();
                if (!response.isSuccessful() || questionAnswer == null) {
                    MainActivity.showError(R.string.internet_connection_error, view);
                    return;
                }
                ((TextView) view.findViewById(R.id.questionSubject)).setText(questionAnswer.getQuestion().getSubject());
                ((TextView) view.findViewById(R.id.questionBody)).setText(questionAnswer.getQuestion().getBody());
                ((TextView) view.findViewById(R.id.questionAuthor)).setText(String.format("%s, %s",
                        questionAnswer.getQuestion().getUser().getName(), questionAnswer.getQuestion().getAdded()));
                ((ListView) view.findViewById(R.id.questionAnswerList)).setAdapter(new QAQuestionArrayAdapter(getContext(),
                        R.layout.qa_question_list_item, questionAnswer.getAnswers(), QuestionFragment.this));
            }

            @Override
            public void onFailure(@NonNull Call<QuestionAnswer> call, @NonNull Throwable t) {
                // The failure is recorded before the view check, so it is logged even when the
                // screen is already gone.
                FirebaseCrashlytics.getInstance().recordException(t);
                if (getView() == null) return;
                progressBar.setVisibility(View.GONE);
                MainActivity.showError(R.string.internet_connection_error, view);
            }
        });
    }

    @Override
    public void onLinkClick(String linkValue, int linkType) {
        // The types are the listener interface's constants; a type not listed here does nothing.
        switch (linkType) {
            case ARTICLE_LINK:
                openArticle(linkValue);
                break;
            case ANSWER_LINK: {
                Bundle arguments = new Bundle();
                // For an answer link, the value must be a decimal question id, or parseInt throws.
                arguments.putInt("questionId", Integer.parseInt(linkValue));
                QuestionFragment questionFragment = new QuestionFragment();
                questionFragment.setArguments(arguments);
                open(questionFragment);
                break;
            }
            case OTHER_LINK:
                // If no installed app can handle the parsed URI, startActivity throws
                // ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkValue)));
                break;
            case REGISTRATION_LINK: {
                Bundle arguments = new Bundle();
                // "from" is set to "qa" to mark where the registration form was opened from.
                arguments.putString("from", "qa");
                RegistrationFormFragment registrationFormFragment = new RegistrationFormFragment();
                registrationFormFragment.setArguments(arguments);
                open(registrationFormFragment);
                break;
            }
            case TIMETABLE_LINK:
                open(new TimeTableFragment());
                break;
        }
    }

    /** Taps beside the links change nothing here. */
    @Override
    public void onClick(View view) {
    }

    /** Finds the library article at that path and opens it. */
    private void openArticle(String articleUrl) {
        // The first request maps the link path to an ArticleItem; its node then drives the content
        // request below.
        libraryService.getInfoByUrl(articleUrl).enqueue(new Callback<ArticleItem>() {
            @Override
            public void onResponse(@NonNull Call<ArticleItem> call, @NonNull Response<ArticleItem> response) {
                // Retrofit gives a null body for non-2xx responses, so both a bad status and an
                // empty body end up here.
                if (response.body() == null) {
                    MainActivity.showError(R.string.internet_connection_error, getView());
                    return;
                }
                libraryService.getArticleContentBy(response.body().getNode()).enqueue(new Callback<ArticleContent>() {
                    @Override
                    public void onResponse(@NonNull Call<ArticleContent> call, @NonNull Response<ArticleContent> response) {
                        // A null activity means the fragment is no longer attached, and open()
                        // would fail. Only the snackbar is attempted, and showError ignores a null
                        // view.
                        if (response.body() == null || getActivity() == null) {
                            MainActivity.showError(R.string.internet_connection_error, getView());
                            return;
                        }
                        Bundle arguments = new Bundle();
                        arguments.putParcelable("articleContent", response.body());
                        arguments.putString("from", "qa");
                        ArticleFragment articleFragment = new ArticleFragment();
                        articleFragment.setArguments(arguments);
                        open(articleFragment);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ArticleContent> call, @NonNull Throwable t) {
                        FirebaseCrashlytics.getInstance().recordException(t);
                        MainActivity.showError(R.string.internet_connection_error, getView());
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ArticleItem> call, @NonNull Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                MainActivity.showError(R.string.internet_connection_error, getView());
            }
        });
    }

    private void open(Fragment fragment) {
        // Needs an attached activity. The tag is the simple class name, and the back-stack entry
        // returns to this question on Back.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
}
