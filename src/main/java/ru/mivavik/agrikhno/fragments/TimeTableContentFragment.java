/*
 * Shows a list of lections passed in through the fragment arguments: each row has the title in an
 * italic Times New Roman font and the start time printed in Russian for Moscow time, on
 * alternating grey shades. When the level argument is 0, a footer button is added whose label,
 * subtext and target form come from a remote config JSON value fetched while the view is created;
 * pressing it replaces the fragment container with a registration or payment form. newInstance
 * builds the bundle that onCreateView reads, so instances need its "level" and "lections" keys.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.devspark.robototextview.widget.RobotoTextView;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.Lection;

public class TimeTableContentFragment extends ListFragment {

    public TimeTableContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Tags crash reports with the concrete class name, so a crash can be traced to this
        // screen.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        View rootView = inflater.inflate(R.layout.time_table_item_list, container, false);

        Bundle args = getArguments();
        // Only the level 0 list gets the marketing footer; any other level shows the plain list.
        int fragmentLevel = args.getInt("level");
        if (fragmentLevel == 0) {
            final ListView listView = rootView.findViewById(android.R.id.list);
            // The list is passed as parent only for layout params and the view is not attached
            // here; addFooterView below attaches it, and it runs before setListAdapter at the end
            // of the method, which older ListView versions required for footers.
            final ViewGroup listFooter = (ViewGroup) inflater.inflate(R.layout.footer_registration_button, listView, false);
            final Button freeLectureRegistrationButton = listFooter.findViewById(R.id.freeLectureRegistrationButton);
            final RobotoTextView freeLectureRegistrationButtonSubtext = listFooter.findViewById(R.id.freeLectureRegistrationText);
            Typeface timesNewRomanTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");
            freeLectureRegistrationButton.setTypeface(timesNewRomanTypeFace);

            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The XML defaults give a value to read when no fetched value exists.
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // Registered against the activity, so the listener is dropped when the activity stops
            // and a late result does not touch the views.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(getActivity(), task -> {
                        // On failure the button keeps the text from its layout and gets no click
                        // listener, so pressing it does nothing.
                        if (task.isSuccessful()) {
                            String footerBoxStr = firebaseRemoteConfig.getString("marketing_footer_box");

                            // The value must be a JSON object with the keys type, button_text and
                            // box_text; a missing key becomes an empty string, so for example
                            // {"type":"pay"} gives an empty label that opens
                            // PayFormStepOneFragment.
                            JsonObject buttonConfig = Json.parse(footerBoxStr).asObject();
                            final String buttonType = buttonConfig.getString("type", "");
                            final String buttonTextContent = buttonConfig.getString("button_text", "");
                            final String buttonSubContent = buttonConfig.getString("box_text", "");

                            freeLectureRegistrationButton.setText(buttonTextContent);
                            freeLectureRegistrationButtonSubtext.setText(buttonSubContent);

                            freeLectureRegistrationButton.setOnClickListener(v -> {
                                Fragment fragment = null;
                                if (buttonType.equals("registration")) {
                                    fragment = new RegistrationFormFragment();
                                } else if (buttonType.equals("pay")) {
                                    fragment = new PayFormStepOneFragment();
                                }
                                // Any type other than "registration" or "pay", including an empty
                                // one, leaves the click without effect.
                                if (fragment == null) {
                                    return;
                                }
                                Bundle fragmentArgs = new Bundle();
                                fragmentArgs.putString("from", "time_table");
                                fragment.setArguments(fragmentArgs);
                                // The transaction goes on the back stack, so back returns to the
                                // timetable; the fragment_container id must exist in the host
                                // activity's layout.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .replace(R.id.fragment_container, fragment)
                                        .commit();
                            });
                        }
                    });
            listView.addFooterView(listFooter);
        }

        // Read under the same key that newInstance writes; the list backs the adapter directly.
        ArrayList<Lection> lectionArrayList = args.getParcelableArrayList("lections");
        TimeTableArrayAdapter adapter = new TimeTableArrayAdapter(getActivity(), R.layout.time_table_item, lectionArrayList);

        setListAdapter(adapter);
        return rootView;
    }

    /**
     * Factory that packs the level and the lections into the argument bundle read by onCreateView.
     */
    public static TimeTableContentFragment newInstance(int level, ArrayList<Lection> lectionArrayList) {
        TimeTableContentFragment f = new TimeTableContentFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("level", level);
        bdl.putParcelableArrayList("lections", lectionArrayList);
        f.setArguments(bdl);
        return f;
    }


    /**
     * Binds each Lection to a row of title and Moscow date, reusing recycled rows through a
     * ViewHolder kept in the row tag.
     */
    private static class TimeTableArrayAdapter extends ArrayAdapter<Lection> {

        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups.
         */
        private static class ViewHolder {
            private final TextView timeTableItemLectionName;
            private final TextView timeTableItemLectionDate;
            private final RelativeLayout timeTableItemsLayout;

            private ViewHolder(View rootView) {
                this.timeTableItemLectionName = (TextView) rootView.findViewById(R.id.timeTableItemLectionName);
                this.timeTableItemLectionDate = (TextView) rootView.findViewById(R.id.timeTableItemLectionDate);
                this.timeTableItemsLayout = (RelativeLayout) rootView.findViewById(R.id.timeTableItemsLayout);
            }
        }

        private LayoutInflater inflater;
        private final Typeface timesNewRomanTypeFace;
        private final static List<String> months = Arrays.asList("января", "февраля",
                "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря");
        private final static List<String> daysOfWeek = Arrays.asList("понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье");

        TimeTableArrayAdapter(Context context, int textViewResourceId, List<Lection> lectionsList) {
            super(context, textViewResourceId, lectionsList);
            this.inflater = LayoutInflater.from(context);

            // The font is loaded once per adapter instead of once per row.
            timesNewRomanTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/TimesNewRomanItalic.ttf");
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final View rowView;
            // A new row is inflated and tagged only when no recycled view is offered; otherwise
            // the holder is taken from the tag set here.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.time_table_item, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            Lection lection = getItem(pos);
            // The date is taken as seconds since the epoch and turned into milliseconds; the L
            // suffix keeps the product in long arithmetic, so 1,600,000,000 seconds becomes
            // 1,600,000,000,000 ms without overflow.
            DateTime date = new DateTime(new Date(lection.getDate() * 1000L));
            // Prints the day without a leading zero, the full month and weekday names in Russian
            // and 24-hour time, followed by the bracketed suffix as literal text; the fixed Moscow
            // zone keeps the shown time independent of the device time zone.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("d MMMM / EEEE HH:mm (мск)")
                    .withLocale(new Locale("ru"))
                    .withZone(DateTimeZone.forID("Europe/Moscow"));

            holder.timeTableItemLectionName.setText(lection.getTitle());
            holder.timeTableItemLectionName.setTypeface(timesNewRomanTypeFace);
            holder.timeTableItemLectionDate.setText(dtf.print(date));

            // Even positions get the lighter grey and odd ones the darker, so neighbouring rows
            // always differ; a recycled row is recoloured for its new position.
            if (pos % 2 == 0) {
                holder.timeTableItemsLayout.setBackgroundColor(0xfff0f0f0);
            } else {
                holder.timeTableItemsLayout.setBackgroundColor(0xffe6e6e6);
            }

            return rowView;
        }

    }

}
