/*
 * Shows the library as a list of category cards, each with a title, an optional picture and a grid
 * of its subcategories. The constructor reads the photo setting and starts an asynchronous request
 * for the whole category tree. The result arrives on the main thread in onResponse or onFailure,
 * which add any categories through addItems and then report to the LoadDataCallBack. The photo
 * flag, fixed at construction, picks the card layout, whether pictures are loaded and the grid
 * cell background. Tapping a subcategory opens a LibraryCategoryFragment for that category with
 * the tapped index, unless there is no network.
 */
package ru.mivavik.agrikhno.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.fragments.LibraryCategoryFragment;
import ru.mivavik.agrikhno.model.LibraryCategory;
import ru.mivavik.agrikhno.model.LibrarySubcategory;
import ru.mivavik.agrikhno.service.LibraryService;
import ru.mivavik.agrikhno.view.WrapContentGridView;

public class LibraryRecyclerViewAdapter
        extends RecyclerView.Adapter<LibraryRecyclerViewAdapter.ViewHolder>
        implements Callback<List<LibraryCategory>> {
    /**
     * Categories in display order; the list starts empty and only grows through addItems.
     */
    private List<LibraryCategory> libraryTree = new ArrayList<>();
    private Context context;
    private LoadDataCallBack loadDataCallBack;
    /**
     * Read once in the constructor, so a later change to the preference only shows in a newly
     * built adapter.
     */
    private boolean articlesPhotoIsEnabled;

    public LibraryRecyclerViewAdapter(SharedPreferences sharedPreferences, Context context,
                                      LoadDataCallBack loadDataCallBack) {
        this.context = context;
        this.loadDataCallBack = loadDataCallBack;
        // Defaults to true when the preference has never been set.
        articlesPhotoIsEnabled = sharedPreferences.getBoolean("articles_photo_is_enabled", true);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.app.example/v1/")
                .addConverterFactory(JacksonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
        // The request starts as soon as the adapter is built, with this adapter as its callback,
        // so the list stays empty until a response arrives.
        retrofit.create(LibraryService.class).getLibraryTree().enqueue(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts are bound through the same ViewHolder ids; the picture view is only used
        // when photos are enabled.
        if (articlesPhotoIsEnabled) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.library_card_item_big_photo, parent, false);

            return new ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.library_card_item_no_photo, parent, false);

            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final LibraryCategory libraryCategory = libraryTree.get(position);
        holder.categoryTitle.setText(libraryCategory.getTitle());
        if (articlesPhotoIsEnabled) {
            // The picture name is appended to a fixed base address and loaded asynchronously into
            // the recycled image view.
            Picasso.get().load("https://www.app.example/" + libraryCategory.getPictureName())
                    .into(holder.libraryCategoryPicture);
        }
        // A category with an empty subcategory list gets no grid adapter and no click listener, so
        // a recycled row drops the ones it had. The list itself must not be null.
        if (!libraryCategory.getLibrarySubcategoryList().isEmpty()) {
            holder.librarySubCategoryGridView.setAdapter(
                    new LibrarySubcategoryArrayAdapter(context, R.layout.library_subcategory_grid_view_item,
                            libraryCategory.getLibrarySubcategoryList(), articlesPhotoIsEnabled));
            holder.librarySubCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Checked when the cell is tapped, not when it is bound, so the grid stays
                    // tappable while offline and shows an error instead of navigating.
                    if (!isOnline()) {
                        MainActivity.showError(R.string.internet_connection_error, v);
                        return;
                    }
                    LibraryCategoryFragment libraryCategoryFragment = new LibraryCategoryFragment();
                    Bundle args = new Bundle();
                    // The fragment receives the category id and title, plus the tapped grid
                    // position as the selected subcategory index; this position is the grid's and
                    // shadows the card position.
                    args.putInt("categoryId", libraryCategory.getId());
                    args.putInt("selectedSubCategory", position);
                    args.putString("categoryTitle", libraryCategory.getTitle());
                    // Arguments are set before the transaction, which replaces the main container
                    // and goes on the back stack so Back returns to this list; context must be an
                    // AppCompatActivity for the cast to succeed.
                    libraryCategoryFragment.setArguments(args);
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, libraryCategoryFragment, libraryCategoryFragment.getClass().getSimpleName())
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            });
        } else {
            holder.librarySubCategoryGridView.setAdapter(null);
            holder.librarySubCategoryGridView.setOnItemClickListener(null);
        }
    }

    /**
     * Returns true when there is an active network that is connected or still connecting; with no
     * active network it returns false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void addItems(List<LibraryCategory> items) {
        libraryTree.addAll(items);
        // Notifies only the appended range: with 3 existing items and 2 new ones, the size becomes
        // 5 and positions 3 to 4 are reported as inserted. An empty list adds nothing and reports
        // a zero-length range.
        notifyItemRangeInserted(libraryTree.size() - items.size(), items.size());
    }

    @Override
    public int getItemCount() {
        return libraryTree.size();
    }

    public LibraryCategory getItemBy(int position) {
        // Returns null instead of throwing when the position is at or past the end.
        if (libraryTree.size() > position) {
            return libraryTree.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onResponse(Call<List<LibraryCategory>> call, Response<List<LibraryCategory>> response) {
        // A failed, null or empty response adds nothing; only a failed one comes with an error
        // message.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            addItems(response.body());
        }
        // A result of 0 means the HTTP call succeeded, whether or not anything was added; a
        // non-2xx status reports the connection error message.
        loadDataCallBack.dataIsLoaded(response.isSuccessful() ? 0 : R.string.internet_connection_error);
    }

    @Override
    public void onFailure(Call<List<LibraryCategory>> call, Throwable t) {
        // Network or conversion errors are recorded to Crashlytics and reported with the same
        // message as an HTTP error; the list stays unchanged.
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

    /**
     * Caches the three views of a category card, so binding does no view lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        WrapContentGridView librarySubCategoryGridView;
        ImageView libraryCategoryPicture;
        TextView categoryTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            librarySubCategoryGridView = itemView.findViewById(R.id.librarySubcategoryGridView);
            libraryCategoryPicture = itemView.findViewById(R.id.libraryCategoryPicture);
            categoryTitle = itemView.findViewById(R.id.libraryCategoryTitle);
        }
    }

    /**
     * Feeds one card's subcategory grid. It is static, so it holds no reference to the outer
     * adapter, and a new instance is made each time a non-empty card is bound.
     */
    private static class LibrarySubcategoryArrayAdapter extends ArrayAdapter<LibrarySubcategory> {
        private LayoutInflater inflater;
        private final boolean articlesPhotoIsEnabled;
        private int articleCountColor;
        private int photoEnabledBackgroundColor;
        private int photoDisabledBackgroundColor;

        LibrarySubcategoryArrayAdapter(Context context, int resource, List<LibrarySubcategory> objects, boolean articlesPhotoIsEnabled) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            this.articlesPhotoIsEnabled = articlesPhotoIsEnabled;
            // Colors are resolved once for each adapter instead of once for each cell.
            articleCountColor = ContextCompat.getColor(context, R.color.library_subcategory_grid_view_title_count_color);
            photoEnabledBackgroundColor = ContextCompat.getColor(context, R.color.library_subcategory_grid_view_photo_enabled_background_color);
            photoDisabledBackgroundColor = ContextCompat.getColor(context, R.color.library_subcategory_grid_view_photo_disabled_background_color);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only new cells are inflated and given a tagged holder; recycled cells reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.library_subcategory_grid_view_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            LibrarySubcategory librarySubcategory = getItem(position);
            String title = librarySubcategory.getTitle();
            String articleCount = librarySubcategory.getArticleCount();
            // end of the "title (count)" text: title, space, both brackets and the count
            int countEndIndex = title.length() + articleCount.length() + 3;
            Spannable spannable = new SpannableString(String.format("%s (%s)", title, articleCount));
            // For title Soil and count 12, the text is Soil (12) with length 9. countEndIndex is 4
            // + 2 + 3 = 9 and the span starts at 9 - 4 = 5, so only (12) with its brackets is
            // coloured.
            spannable.setSpan(new ForegroundColorSpan(articleCountColor),
                    countEndIndex - (articleCount.length() + 2), countEndIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.librarySubcategoryTitle.setText(spannable);
            // Both branches set a background, so a recycled cell never keeps the colour from its
            // previous use.
            if (articlesPhotoIsEnabled) {
                viewHolder.librarySubcategoryGridViewItemLayout.setBackgroundColor(photoEnabledBackgroundColor);
            } else {
                viewHolder.librarySubcategoryGridViewItemLayout.setBackgroundColor(photoDisabledBackgroundColor);
            }
            return convertView;
        }

        private static class ViewHolder {
            private final RobotoTextView librarySubcategoryTitle;
            private final FrameLayout librarySubcategoryGridViewItemLayout;

            private ViewHolder(View v) {
                librarySubcategoryTitle = v.findViewById(R.id.librarySubcategoryTitle);
                librarySubcategoryGridViewItemLayout = v.findViewById(R.id.librarySubcategoryGridViewItemLayout);
            }
        }
    }
}
