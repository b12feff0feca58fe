/*
 * Builds one vertical layout in code and reuses its image, title and button for every page, chosen
 * by the page index.
 */
package com.stephentuso.welcome;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for com.stephentuso.welcome's WelcomeActivity (that library is not served): shows the
 * configured pages one after another and, after the last, finishes with RESULT_OK. Back finishes
 * with RESULT_CANCELED.
 */
public abstract class WelcomeActivity extends AppCompatActivity {
    private WelcomeConfiguration configuration;
    private ImageView image;
    private TextView title;
    private Button next;
    private int page;

    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = configuration();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        next = new Button(this);
        // Pages change only through this button; the library's pages can also be swiped.
        next.setOnClickListener(v -> {
            if (++page < configuration.titles.size()) {
                showPage();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(image);
        layout.addView(title);
        layout.addView(next);
        setContentView(layout);
        showPage();
    }

    private void showPage() {
        image.setImageResource(configuration.images.get(page));
        title.setText(configuration.titles.get(page));
        next.setText(page + 1 < configuration.titles.size() ? "Далее" : "Готово");
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
