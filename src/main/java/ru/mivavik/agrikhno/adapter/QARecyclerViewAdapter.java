/*
 * Shows a paged feed of questions as cards and fetches the next page from the portal's REST API
 * through Retrofit. loadMore sends the current item count as the offset. onResponse runs on the
 * main thread and appends non-empty pages through addItems, then reports the outcome to the
 * LoadDataCallBack as 0 or an error string resource. The AtomicBoolean passed in is shared with
 * the caller, and this adapter sets it to false only in addItems, that is, only when a page with
 * items arrives. A category id of 0 selects the service call without a category.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.Question;
import ru.mivavik.agrikhno.service.QAService;

public class QARecyclerViewAdapter extends RecyclerView.Adapter<QARecyclerViewAdapter.ViewHolder> implements Callback<List<Question>> {

    /**
     * Groups digits with the default locale's separator: a view count of 1234567 becomes
     * "1,234,567" in an English locale.
     */
    private static final NumberFormat numberFormat = new DecimalFormat("###,###");

    private final List<Question> questionList = new ArrayList<>();
    private final int qaFeedType;
    private final Integer questionCategoryId;
    private final LoadDataCallBack loadDataCallBack;
    /**
     * Owned by the caller, who is expected to set it before loading; this class only clears it.
     */
    private AtomicBoolean loadInProgress;
    private final QAService qaService;


    public QARecyclerViewAdapter(int qaFeedType, int questionCategoryId, AtomicBoolean loadInProgress, LoadDataCallBack loadDataCallBack) {
        this.qaFeedType = qaFeedType;
        this.questionCategoryId = questionCategoryId;
        this.loadDataCallBack = loadDataCallBack;
        this.loadInProgress = loadInProgress;

        // The callback executor posts each Retrofit callback to the main looper, so onResponse and
        // onFailure can touch the list and send RecyclerView notifications directly.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://www.portal.example/")
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        qaService = retrofit.create(QAService.class);
    }

    @NonNull
    @Override
    public QARecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.questions_and_answers_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QARecyclerViewAdapter.ViewHolder holder, int position) {
        Question question = questionList.get(position);
        holder.qaUserName.setText(question.getUser().getName());
        holder.qaQuestionSubject.setText(question.getSubject());
        holder.qaQuestionDate.setText(question.getAdded());
        holder.qaQuestionCommentCount.setText(String.valueOf(question.getCommentCount()));
        holder.qaQuestionViewCount.setText(numberFormat.format(question.getViewCount()));

        String userAvatarUrl = question.getUser().getAvatar();
        // Avatar URLs without a scheme, such as "//host/a.png", get "https:" added before Picasso
        // loads them.
        if(userAvatarUrl.startsWith("//")) {
            userAvatarUrl = "https:" + userAvatarUrl;
        }

        Picasso.get().load(userAvatarUrl).noFade().into(holder.userPicture);
    }

    @Override
    public int getItemCount() {
        return questionList.size();
    }

    /**
     * Items are appended, never merged, so the same question sent twice appears twice.
     */
    public void addItems(List<Question> items) {
        this.questionList.addAll(items);

        // The inserted range starts at the old size: with 20 rows and 10 new items the size is 30,
        // so rows 20 to 29 are announced.
        notifyItemRangeInserted(questionList.size() - items.size(), items.size());

        loadInProgress.set(false);
    }

    public void clearItems() {
        // The size is captured before clearing because afterwards it is 0 and the removal range
        // would be empty.
        final int size = questionList.size();
        questionList.clear();

        notifyItemRangeRemoved(0, size);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userPicture;
        RobotoTextView qaUserName;
        RobotoTextView qaQuestionSubject;
        RobotoTextView qaQuestionDate;
        RobotoTextView qaQuestionCommentCount;
        RobotoTextView qaQuestionViewCount;


        public ViewHolder(View view) {
            super(view);

            userPicture = view.findViewById(R.id.qaUserAvatar);
            qaUserName = view.findViewById(R.id.qaUserName);
            qaQuestionSubject = view.findViewById(R.id.qaQuestionSubject);
            qaQuestionDate = view.findViewById(R.id.qaQuestionDate);
            qaQuestionCommentCount = view.findViewById(R.id.qaQuestionCommentCount);
            qaQuestionViewCount = view.findViewById(R.id.qaQuestionViewCount);
        }
    }

    /**
     * The item count is the offset of the next page: with 20 questions loaded, the request asks
     * for items from 20 onward.
     */
    public void loadMore() {
        // A category id of 0 means no category filter
        if (questionCategoryId == 0) {
            qaService.getQuestionList(qaFeedType, this.getItemCount())
                    .enqueue(this);
        } else {
            qaService.getQuestionList(qaFeedType, questionCategoryId, this.getItemCount())
                    .enqueue(this);
        }
    }

    @Nullable
    public Question getItem(int position) {
        // Positions at or past the end return null instead of throwing; a negative position still
        // throws from the list.
        if (questionList.size() > position) {
            return questionList.get(position);
        }

        return null;
    }

    public int getQuestionId(int position) {
        // Unlike getItem, this has no bounds check and throws for any position outside the list.
        return questionList.get(position).getId();
    }

    @Override
    public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
        // Empty or unsuccessful responses add nothing; an unsuccessful one is reported as an error.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            addItems(response.body());
        }

        // A successful but empty reply still reports 0, so the caller sees success and no new rows
        // appear.
        loadDataCallBack.dataIsLoaded(response.isSuccessful() ? 0 : R.string.internet_connection_error);
    }

    @Override
    public void onFailure(Call<List<Question>> call, Throwable t) {
        // The failure is logged to Crashlytics before the generic connection error is shown.
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

}
