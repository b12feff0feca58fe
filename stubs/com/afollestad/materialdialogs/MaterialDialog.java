/*
 * Builds an AppCompat AlertDialog whose body stacks the content text, a progress bar, a
 * single-choice ListView and level check boxes. List taps, box clicks and button presses are
 * routed to the builder's callbacks.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for material-dialogs, on AppCompat's AlertDialog: the app calls a variant of that
 * library that no registry serves (the pay-form dialog: a single-choice list of items and, below
 * it, a multi-choice list of training levels). A dialog shows a title, content, an indeterminate
 * progress bar, a single-choice list and level boxes, each only when given, and up to two buttons.
 * Tapping the chosen item again clears the choice (index -1, empty text).
 */
public class MaterialDialog {
    private final Builder builder;
    private final AlertDialog dialog;
    private final ListView listView;
    private final List<CheckBox> levelBoxes = new ArrayList<>();
    private int selectedIndex;
    private boolean firstLevelIsSet;

    private MaterialDialog(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        selectedIndex = builder.selectedIndex;
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding / 2, padding, 0);
        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            body.addView(content);
        }
        if (builder.progress) {
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            body.addView(progressBar);
        }
        if (builder.items != null) {
            listView = new ListView(context);
            listView.setId(android.R.id.list);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, builder.items));
            // Only the tapped position is passed on: tapping the selected row again becomes -1.
            listView.setOnItemClickListener((parent, view, position, id) -> selectItem(view, position == selectedIndex ? -1 : position));
            body.addView(listView);
            showSelectedIndex();
        } else {
            listView = null;
        }
        if (builder.levels != null) {
            for (String level : builder.levels) {
                CheckBox box = new CheckBox(context);
                box.setText(level);
                box.setOnClickListener(v -> onLevelsChanged());
                levelBoxes.add(box);
                body.addView(box);
            }
            setSelectedIndices(builder.selectedIndices == null ? new Integer[0] : builder.selectedIndices);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context).setView(body);
        if (builder.title != null) alert.setTitle(builder.title);
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, (d, which) -> onPositive());
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, (d, which) -> {
                if (builder.onNegative != null) builder.onNegative.onClick(this, DialogAction.NEGATIVE);
            });
        }
        dialog = alert.create();
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        if (builder.dismissListener != null) dialog.setOnDismissListener(builder.dismissListener);
    }

    private void selectItem(View itemView, int index) {
        selectedIndex = index;
        showSelectedIndex();
        if (builder.alwaysCallSingleChoiceCallback && builder.singleChoiceCallback != null) {
            // The callback's boolean result is ignored here, so every tap is accepted. In
            // material-dialogs, with alwaysCallSingleChoiceCallback, a false result keeps the
            // selection from changing.
            builder.singleChoiceCallback.onSelection(this, itemView, index, index < 0 ? "" : builder.items.get(index));
        }
    }

    private void onLevelsChanged() {
        if (builder.alwaysCallMultiChoiceCallback && builder.multiChoiceCallback != null) {
            // The multi-choice callback's result is ignored as well, unlike material-dialogs,
            // where a false result there keeps the boxes from changing.
            sendLevels();
        }
    }

    private void sendLevels() {
        List<Integer> indices = new ArrayList<>();
        List<CharSequence> texts = new ArrayList<>();
        for (int i = 0; i < levelBoxes.size(); i++) {
            if (levelBoxes.get(i).isChecked()) {
                indices.add(i);
                texts.add(levelBoxes.get(i).getText());
            }
        }
        builder.multiChoiceCallback.onSelection(this, indices.toArray(new Integer[0]), texts.toArray(new CharSequence[0]));
    }

    private void onPositive() {
        if (!builder.alwaysCallSingleChoiceCallback && builder.singleChoiceCallback != null) {
            builder.singleChoiceCallback.onSelection(this, null, selectedIndex,
                    selectedIndex < 0 ? "" : builder.items.get(selectedIndex));
        }
        if (!builder.alwaysCallMultiChoiceCallback && builder.multiChoiceCallback != null) {
            sendLevels();
        }
        if (builder.onPositive != null) builder.onPositive.onClick(this, DialogAction.POSITIVE);
    }

    private void showSelectedIndex() {
        if (listView == null) return;
        listView.clearChoices();
        if (selectedIndex >= 0) listView.setItemChecked(selectedIndex, true);
        listView.requestLayout();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        showSelectedIndex();
    }

    public void setSelectedIndices(Integer[] indices) {
        for (CheckBox box : levelBoxes) box.setChecked(false);
        for (Integer index : indices) levelBoxes.get(index).setChecked(true);
    }

    public void clearSelectedIndices(boolean sendCallback) {
        setSelectedIndices(new Integer[0]);
        if (sendCallback && builder.multiChoiceCallback != null) sendLevels();
    }

    public boolean isFirstLevelIsSet() {
        return firstLevelIsSet;
    }

    public void setFirstLevelIsSet(boolean firstLevelIsSet) {
        this.firstLevelIsSet = firstLevelIsSet;
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private boolean progress, canceledOnTouchOutside = true, payFormDialog;
        private boolean alwaysCallSingleChoiceCallback, alwaysCallMultiChoiceCallback;
        private List<CharSequence> items;
        private List<String> levels;
        private int selectedIndex = -1;
        private Integer[] selectedIndices;
        private ListCallbackSingleChoice singleChoiceCallback;
        private ListCallbackMultiChoice multiChoiceCallback;
        private SingleButtonCallback onPositive, onNegative;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * Both arguments are ignored here, so the bar is always indeterminate and has no maximum.
         * In material-dialogs, indeterminate false gives a determinate bar up to max.
         */
        public Builder progress(boolean indeterminate, int max) {
            progress = true;
            return this;
        }

        /**
         * Ignored here, so the bar keeps the default circular look. material-dialogs shows a
         * horizontal bar when horizontal is true.
         */
        public Builder progressIndeterminateStyle(boolean horizontal) {
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceled) {
            canceledOnTouchOutside = canceled;
            return this;
        }

        public Builder items(Collection<?> collection) {
            items = new ArrayList<>();
            for (Object item : collection) items.add(String.valueOf(item));
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            singleChoiceCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            multiChoiceCallback = callback;
            return this;
        }

        public Builder alwaysCallSingleChoiceCallback() {
            alwaysCallSingleChoiceCallback = true;
            return this;
        }

        public Builder alwaysCallMultiChoiceCallback() {
            alwaysCallMultiChoiceCallback = true;
            return this;
        }

        /** The pay-form variant: the level boxes given by trainingLevelsItems show below the items. */
        public Builder isPayFormDialog(boolean payFormDialog) {
            this.payFormDialog = payFormDialog;
            return this;
        }

        public Builder trainingLevelsItems(List<String> levels) {
            this.levels = levels;
            return this;
        }

        public MaterialDialog build() {
            if (!payFormDialog) levels = null;
            return new MaterialDialog(this);
        }
    }
}
