/*
 * Runs the first step of a payment form. The user picks a training, any completed levels, a pay
 * method and whether to pay in two steps, and sees the matching tax and cost. onCreate fetches
 * remote config and parses its "pay_data" JSON into PayFormData, which fills the name lists and
 * builds the two choice dialogs. Dialog callbacks write the shared selection fields, then call
 * showPaymentTaxAndDescription. That method resolves the PayMethod and TrainingCost and stores the
 * cost in selectedCost. The next button copies this state into arguments for
 * PayFormStepTwoFragment, and onResume clears the selections whenever the fragment comes back to
 * the foreground.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.robototextview.widget.RobotoCheckBox;
import com.devspark.robototextview.widget.RobotoTextView;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.PayFormData;
import ru.mivavik.agrikhno.model.PayMethod;
import ru.mivavik.agrikhno.model.Training;
import ru.mivavik.agrikhno.model.TrainingCost;
import ru.mivavik.agrikhno.model.TrainingDiscount;

public class PayFormStepOneFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, and used by onResume and onPause, so the host
     * activity must implement MainActivityContainer or attaching throws ClassCastException.
     */
    private MainActivityContainer mainActivityContainer;
    /**
     * Stays null until a fetched "pay_data" string parses; while it is null, neither dialog is
     * built.
     */
    private PayFormData payFormData = null;
    /**
     * The inflated layout that setDiscounts and setPayByTwoStepCheckBoxState look their views up
     * through.
     */
    private View rootView;
    /**
     * Index into both trainingList and selectableTrainings, or -1 when no training is chosen; the
     * next button refuses any negative value.
     */
    int selectedTraining = -1;
    /**
     * Index into payMethodList, or -1 when no pay method is chosen.
     */
    int selectedPayMethod = -1;
    /**
     * Names of every training whose type is not "tm", in data order; these are the items of the
     * trainings dialog.
     */
    ArrayList<String> trainingList = new ArrayList<>();
    /** The trainings that trainingList names, in its order. */
    private List<Training> selectableTrainings = new ArrayList<>();
    /**
     * Names of the first training's pay methods, taken after the USD-zone filtering, in the order
     * the pay method dialog lists them.
     */
    private ArrayList<String> payMethodList = new ArrayList<>();
    private RobotoCheckBox payByTwoStepCheckBox;
    /**
     * Set by the level checkboxes in the trainings dialog; together with the two-step box they
     * select which cost getter showPaymentTaxAndDescription uses.
     */
    boolean firstLevelIsDone, secondLevelIsDone;
    MaterialDialog trainingsMaterialDialog;
    RobotoTextView payFormStepOneTrainingTextView;
    private MaterialDialog payMethodMaterialDialog;
    RobotoTextView payFormStepOnePayMethodTextView;
    /**
     * The cost currently shown, or null when the current choices give none; a null value makes the
     * next button show the pay method hint instead of moving on.
     */
    private TrainingCost selectedCost;
    /**
     * The selected training's own PayMethod whose name matches the chosen one, set by
     * showPaymentTaxAndDescription; the next button reads its type.
     */
    private PayMethod payMethod;
    /**
     * Empty until the pay data parses, and setDiscounts does nothing while it is empty.
     */
    private List<TrainingDiscount> discounts = new ArrayList<>();
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each creation logs one "pay_form_step_one_open_event" to the analytics loggers, tagged
        // with "pay_form_param" and, when stored, the saved FIREBASE_USER_ID, before the config
        // fetch starts.
        super.onCreate(savedInstanceState);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("pay_form_param", "true");
        if (preferences.contains("FIREBASE_USER_ID")) {
            bundle.putString("FIREBASE_USER_ID", preferences.getString("FIREBASE_USER_ID", ""));
        }
        // Read once here and captured by the listener. It defaults to true when never stored, so
        // the pay method filter below applies unless the preference was saved as false.
        boolean userRegionIsUsdZone = preferences.getBoolean("USER_LOCATION_USD_ZONE", true);
        firebaseAnalytics.logEvent("pay_form_step_one_open_event", bundle);
        YandexMetrica.reportEvent("pay_form_step_one_open_event");
        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
        logger.logEvent("pay_form_step_one_open_event", bundle);

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Values from the XML defaults resource are used for keys that the active config does not
        // supply.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener is bound to the activity, so it stops firing once that activity stops. Both
        // dialogs are built only when fetching succeeds while this fragment is attached, and the
        // pay data can be read. Until then they stay null, and tapping either field shows the
        // connection error.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(getActivity(), task -> {
            if (task.isSuccessful() && getContext() != null) {
                // получаем данные по тренингам и т.п. из config
                String payData = firebaseRemoteConfig.getString("pay_data");
                // On a parse failure the stack trace is printed and the listener returns, so the
                // lists, discounts and dialogs stay as they were.
                try {
                    payFormData = objectMapper.readValue(payData, PayFormData.class);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Replaces the empty list with the parsed discounts and shows them right away;
                // setDiscounts runs again from onViewCreated.
                discounts = payFormData.getDiscounts();
                setDiscounts();

                List<String> mentorTrainings = new ArrayList<>();
                // trainingList and selectableTrainings are appended in the same pass, so one index
                // means the same training in both. Example: types [a, tm, b] give two entries, and
                // index 1 is the third training.
                for (Training training : payFormData.getTrainings()) {
                    if (!training.getType().equals("tm")) {
                        trainingList.add(training.getName());
                        selectableTrainings.add(training);
                    }

                    if (training.getType().equals("tm") && training.isAdditionalProduct()) {
                        mentorTrainings.add(training.getName());
                    }
                }

                // для пользователей из USD-зоны оставляем только способы оплаты paypal и webmoney-z
                if (userRegionIsUsdZone) {
                    // Each training's list is replaced by a new one that keeps only the "paypal"
                    // and "webmoney-z" entries in their original order. A training with neither
                    // ends up with an empty list, which later resolves to no cost.
                    for (Training training : payFormData.getTrainings()) {
                        List<PayMethod> payMethods = new ArrayList<>();
                        for (PayMethod payMethod : training.getPayMethods()) {
                            if (payMethod.getType().equals("paypal") || payMethod.getType().equals("webmoney-z")) {
                                payMethods.add(payMethod);
                            }
                        }
                        training.setPayMethods(payMethods);
                    }
                }

                // The pay method names come from the first training only. The selected training's
                // own pay method of the chosen name is looked up later.
                for (PayMethod payMethod : payFormData.getTrainings().get(0).getPayMethods()) {
                    payMethodList.add(payMethod.getName());
                }

                Context context = getContext();
                // Index 0 is the first-level label and index 1 the second-level label; the
                // multi-choice callback below relies on these positions.
                List<String> levels = Arrays.asList(context.getResources().getString(R.string.pay_form_step_one_checkbox_first_level), context.getResources().getString(R.string.pay_form_step_one_checkbox_second_level));

                // One dialog carries both the single-choice training list and the multi-choice
                // level items, each with its own callback. The always-call options make both
                // callbacks run on every tap, not only on the positive button.
                trainingsMaterialDialog = new MaterialDialog.Builder(getContext())
                        .isPayFormDialog(true)
                        .title(R.string.pay_form_step_one_training_dialog_title)
                        .items(trainingList)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Если элемент не выбран, значит тренинг сброшен в null ("Выберите тренинг") и текст в поле выбора устанавливается на плейсхолдер
                                // иначе на выбранный элемент (тренинг)
                                selectedTraining = which;
                                if (TextUtils.isEmpty(text)) {
                                    payFormStepOneTrainingTextView.setText(getText(R.string.pay_form_step_one_spinner_trainings_hint));
                                } else {
                                    payFormStepOneTrainingTextView.setText(text);
                                    showPaymentTaxAndDescription();
                                }
                                return true;
                            }
                        })
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] indices, CharSequence[] items) {
                                // indices are the checked level positions. With none checked, the
                                // first-level flag is cleared.
                                if (indices.length == 0) {
                                    trainingsMaterialDialog.setFirstLevelIsSet(false);
                                } else {
                                    // A lone index 1 means either the first level was just
                                    // unticked, which clears both, or the second was just ticked,
                                    // which ticks the first as well. Trace: ticking the second
                                    // level from nothing gives [1] with the flag false, so {0,1}
                                    // is set and the flag becomes true.
                                    if (1 == indices.length && 1 == indices[0]) { // отмечен только второй уровень
                                        if (trainingsMaterialDialog.isFirstLevelIsSet()) { // первый уровень сняли - сбрасываем оба
                                            trainingsMaterialDialog.clearSelectedIndices(false);
                                            trainingsMaterialDialog.setFirstLevelIsSet(false);
                                        } else { // второй уровень отмечает и первый
                                            trainingsMaterialDialog.setSelectedIndices(new Integer[]{0, 1});
                                            trainingsMaterialDialog.setFirstLevelIsSet(true);
                                        }
                                    }
                                    if (indices[0] == 0) {
                                        trainingsMaterialDialog.setFirstLevelIsSet(true);
                                    }
                                }
                                // Without the first level, a selected training past index 1 is
                                // moved back to index 0, and its name is written into the field.
                                if (!trainingsMaterialDialog.isFirstLevelIsSet()) {
                                    if (trainingsMaterialDialog.getSelectedIndex() > 1) {
                                        trainingsMaterialDialog.setSelectedIndex(0);
                                        selectedTraining = 0;
                                        payFormStepOneTrainingTextView.setText(trainingList.get(0));
                                    }
                                }

                                firstLevelIsDone = trainingsMaterialDialog.isFirstLevelIsSet();
                                // The second level counts when both are checked, or when only
                                // index 1 is reported while the first level is set. In the trace
                                // above, [1] with firstLevelIsDone true gives true. After
                                // unticking the first level it gives false.
                                secondLevelIsDone = 2 == indices.length || 1 == indices.length && 1 == indices[0] && firstLevelIsDone;
                                // Level changes alter which cost applies, so the display is
                                // recomputed even when no training or method is chosen; in that
                                // case it only disables the checkbox.
                                showPaymentTaxAndDescription();
                                return true;
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .alwaysCallSingleChoiceCallback()
                        .trainingLevelsItems(levels)
                        .build();

                // A single-choice list over payMethodList. Its index is only a name position; the
                // matching PayMethod is looked up per training when the cost is computed.
                payMethodMaterialDialog = new MaterialDialog.Builder(getContext())
                        .title(R.string.pay_form_step_one_spinner_pay_methods_hint)
                        .items(payMethodList)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.ok)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Same -1 handling as the trainings dialog: an empty text puts
                                // back the hint and leaves the cost as it is.
                                selectedPayMethod = which;
                                if (TextUtils.isEmpty(text)) {
                                    payFormStepOnePayMethodTextView.setText(getText(R.string.pay_form_step_one_spinner_pay_methods_hint));
                                } else {
                                    payFormStepOnePayMethodTextView.setText(text);
                                    showPaymentTaxAndDescription();
                                }
                                return true;
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .alwaysCallSingleChoiceCallback()
                        .build();


            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Tags crash reports with this fragment's class name while its view exists.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        // Inflated without attaching to the container, as the fragment manager adds it; kept in
        // rootView for later view lookups.
        rootView = inflater.inflate(R.layout.pay_form_step_one, container, false);
        return rootView;
    }

    /**
     * True when an active network exists and is connected or connecting; no active network gives
     * false. getActivity is used, so it is only valid while attached.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The italic font is loaded from the app assets and applied to both discount labels and
        // the next button.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");
        ((TextView) view.findViewById(R.id.payFormStepOneFirstDiscount)).setTypeface(font);
        ((TextView) view.findViewById(R.id.payFormStepOneSecondDiscount)).setTypeface(font);

        Button nextButton = (Button) view.findViewById(R.id.payFormStepOneNextButton);
        nextButton.setTypeface(font);

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.totalInfoRelativeLayout);
        // A long press copies the stored "FirebaseInstanceId" preference to the clipboard as plain
        // text, using the value as both label and text. It does nothing when the preference is
        // unset, and returns true so the press is consumed.
        relativeLayout.setOnLongClickListener(v -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String firebaseInstanceId = preferences.getString("FirebaseInstanceId", null);

            if (firebaseInstanceId != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(firebaseInstanceId, firebaseInstanceId);
                clipboard.setPrimaryClip(clip);
            }
            return true;
        });

        // Rebound on every view creation, because the dialog callbacks write into these fields and
        // must reach the current view's widgets.
        payFormStepOneTrainingTextView = (RobotoTextView) view.findViewById(R.id.payFormStepOneTrainingTextView);
        payFormStepOnePayMethodTextView = (RobotoTextView) view.findViewById(R.id.payFormStepOnePayMethodTextView);

        // при возврате к форме устанавливаем значения полей
        if (trainingsMaterialDialog != null && trainingsMaterialDialog.getSelectedIndex() >= 0 && !trainingList.isEmpty()) {
            payFormStepOneTrainingTextView.setText(trainingList.get(trainingsMaterialDialog.getSelectedIndex()));
        }

        if (payMethodMaterialDialog != null && payMethodMaterialDialog.getSelectedIndex() >= 0 && !payMethodList.isEmpty()) {
            payFormStepOnePayMethodTextView.setText(payMethodList.get(payMethodMaterialDialog.getSelectedIndex()));
        }

        payByTwoStepCheckBox = (RobotoCheckBox) view.findViewById(R.id.payFormStepOnePayByTwoStepCheckBox);
        // Kept disabled and dimmed until a cost with a two-step option is computed.
        setPayByTwoStepCheckBoxEnabled(false);

        // Repeated here so that discounts parsed before this view existed are shown on it; while
        // the list is empty nothing changes.
        setDiscounts();

        // The checked state selects the two-step cost, so each toggle recomputes the display.
        payByTwoStepCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentTaxAndDescription();
            }
        });

        //обработка нажатия на кнопку перехода к следующему шагу
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: connection, training, then pay method and cost. The first
                // failure shows its message and the form stays.
                if (!isOnline()) {
                    MainActivity.showError(R.string.internet_connection_error, getView());
                } else {
                    if (selectedTraining < 0) {
                        MainActivity.showError(R.string.pay_form_step_one_spinner_trainings_hint, getView());
                    } else if (selectedPayMethod < 0 || selectedCost == null) {
                        MainActivity.showError(R.string.pay_form_step_one_spinner_pay_methods_hint, getView());
                    } else {

                        Bundle args = new Bundle();
                        // The type id and type are read from the training of the shown name.
                        args.putInt("themeTrainingTypeId", selectableTrainings.get(selectedTraining).getTypeId());
                        args.putString("trainingType", selectableTrainings.get(selectedTraining).getType());
                        args.putBoolean("payByTwoSteps", payByTwoStepCheckBox.isChecked());
                        args.putBoolean("firstLevelIsDone", firstLevelIsDone);
                        args.putBoolean("secondLevelIsDone", secondLevelIsDone);
                        args.putString("trainingName", trainingList.get(selectedTraining));
                        args.putString("payMethod", payMethodList.get(selectedPayMethod));
                        // payMethod is non-null here, because selectedCost is only set non-null
                        // after a PayMethod was resolved in showPaymentTaxAndDescription.
                        args.putString("payMethodType", payMethod.getType());
                        // selectedCost is the cost on screen; without one the pay method hint is
                        // shown above.
                        args.putString("tax", selectedCost.getTax());
                        args.putString("description", selectedCost.getDescription());
                        args.putInt("cost", selectedCost.getCost());

                        PayFormStepTwoFragment fragment = new PayFormStepTwoFragment();
                        fragment.setArguments(args);

                        // Replaces this fragment in the container and records it on the back
                        // stack, so going back returns here and onResume clears the form again.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, fragment, null)
                                .addToBackStack(null)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                    }
                }
            }
        });

        RelativeLayout trainingsRelativeLayout = (RelativeLayout) view.findViewById(R.id.payFormStepOneTrainingRelativeLayout);
        trainingsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing dialog means the config was not yet fetched or parsed, and the user is
                // told to check the connection.
                if (trainingsMaterialDialog == null) {
                    MainActivity.showError(R.string.internet_connection_error, getView());
                } else {
                    trainingsMaterialDialog.show();
                }
            }
        });

        RelativeLayout payMethodsRelativeLayout = (RelativeLayout) view.findViewById(R.id.payFormStepOnePayMethodRelativeLayout);
        payMethodsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payMethodMaterialDialog == null) {
                    MainActivity.showError(R.string.internet_connection_error, getView());
                } else {
                    payMethodMaterialDialog.show();
                }
            }
        });

        // With nothing selected yet, this only disables the two-step checkbox.
        showPaymentTaxAndDescription();
    }

    /**
     * Disables the checkbox first, so every early return leaves it disabled. It then resolves the
     * PayMethod and passes the cost for the current levels and checkbox state to
     * setPayByTwoStepCheckBoxState.
     */
    final void showPaymentTaxAndDescription() {
        setPayByTwoStepCheckBoxEnabled(false);

        if (selectedTraining < 0 || selectedPayMethod < 0) {
            return;
        }

        // selectedTraining indexes trainingList, which skips "tm" entries, and so does
        // selectableTrainings. The pay method is that training's own of the chosen name; a
        // training without it shows no cost.
        payMethod = null;
        // If names repeat within a training, the last match wins.
        for (PayMethod method : selectableTrainings.get(selectedTraining).getPayMethods()) {
            if (method.getName().equals(payMethodList.get(selectedPayMethod))) payMethod = method;
        }
        if (payMethod == null) {
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, null, null);
            return;
        }

        // Read before any update, because setPayByTwoStepCheckBoxState may uncheck the box.
        boolean payByTwoStepCheckBoxIsChecked = payByTwoStepCheckBox.isChecked();
        // Each level case has two forms. Unchecked passes the plain cost as shown and the two-step
        // cost only to enable the box; checked passes the two-step cost for both. Example: first
        // level done, second not, box unchecked gives getFirstLevelIsDoneCost on screen, and the
        // box is enabled only if getPayByTwoStepFirstLevelCost is non-null. If no branch matches,
        // nothing is updated and the box stays disabled.
        if (!firstLevelIsDone && !secondLevelIsDone && !payByTwoStepCheckBoxIsChecked) {
            TrainingCost cost = payMethod.getBaseCost();
            TrainingCost twoStepCost = payMethod.getPayByTwoStepBaseCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, cost, twoStepCost);
        } else if (!firstLevelIsDone && !secondLevelIsDone) {
            TrainingCost twoStepCost = payMethod.getPayByTwoStepBaseCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, twoStepCost, twoStepCost);
        } else if (firstLevelIsDone && !secondLevelIsDone && !payByTwoStepCheckBoxIsChecked) {
            TrainingCost cost = payMethod.getFirstLevelIsDoneCost();
            TrainingCost twoStepCost = payMethod.getPayByTwoStepFirstLevelCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, cost, twoStepCost);
        } else if (firstLevelIsDone && !secondLevelIsDone) {
            TrainingCost twoStepCost = payMethod.getPayByTwoStepFirstLevelCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, twoStepCost, twoStepCost);
        } else if (firstLevelIsDone && !payByTwoStepCheckBoxIsChecked) {
            TrainingCost cost = payMethod.getSecondLevelIsDoneCost();
            TrainingCost twoStepCost = payMethod.getPayByTwoStepSecondLevelCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, cost, twoStepCost);
        } else if (firstLevelIsDone) {
            TrainingCost twoStepCost = payMethod.getPayByTwoStepSecondLevelCost();
            setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, twoStepCost, twoStepCost);
        }
    }

    /**
     * A null two-step cost disables and unchecks the box. A null cost blanks both texts and clears
     * selectedCost, so the next button asks for another choice.
     */
    private void setPayByTwoStepCheckBoxState(CheckBox payByTwoStepCheckBox, TrainingCost cost, TrainingCost twoStepCost) {
        // Example: a null twoStepCost disables the box, draws it at 30% opacity and unchecks it,
        // so a two-step price cannot stay selected without a two-step option.
        setPayByTwoStepCheckBoxEnabled(null != twoStepCost);

        if (null == twoStepCost) {
            payByTwoStepCheckBox.setChecked(false);
        }

        String tax = "";
        String description = "";
        // Stored before the texts change; null empties both text views.
        selectedCost = cost;
        if (cost != null) {
            tax = cost.getTax();
            description = cost.getDescription();
        }
        final TextView taxValue = (TextView) rootView.findViewById(R.id.payFormStepOneTaxValue);
        final TextView costValue = (TextView) rootView.findViewById(R.id.payFormStepOneTrainigCostValue);
        taxValue.setText(tax);
        costValue.setText(description);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title to item 6 of the drawer titles array and turns off toolbar
        // scrolling while this form is shown.
        String[] drawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(drawerTitles[6]);
        }
        mainActivityContainer.setToolbarScrollFlagsEnabled(false);

        setUserVisibleHint(true);

        // Runs on every resume, including a return from step two, so levels, training and pay
        // method all go back to unselected.
        firstLevelIsDone = false;
        secondLevelIsDone = false;
        selectedTraining = -1;
        selectedPayMethod = -1;

        payFormStepOnePayMethodTextView.setText(getText(R.string.pay_form_step_one_spinner_pay_methods_hint));
        payFormStepOneTrainingTextView.setText(getText(R.string.pay_form_step_one_spinner_trainings_hint));
        // Null for both clears selectedCost and the texts, and unchecks and disables the two-step
        // box.
        setPayByTwoStepCheckBoxState(payByTwoStepCheckBox, null, null);

        if (payMethodMaterialDialog != null) {
            // Clears the pay method dialog's own selection to match the reset fields.
            payMethodMaterialDialog.setSelectedIndex(-1);
        }
    }

    @Override
    public void onPause() {
        // Turns toolbar scrolling back on and dismisses any open dialog before the fragment stops
        // being visible.
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);

        if (trainingsMaterialDialog != null && trainingsMaterialDialog.isShowing()) {
            trainingsMaterialDialog.dismiss();
        }

        if (payMethodMaterialDialog != null && payMethodMaterialDialog.isShowing()) {
            payMethodMaterialDialog.dismiss();
        }
        setUserVisibleHint(false);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement MainActivityContainer makes this cast throw.
        mainActivityContainer = (MainActivityContainer) context;
    }

    /**
     * Shows at most the first two discounts; any further entries are ignored. A red flag swaps the
     * label background, and nothing here reverts it or hides labels that were already shown.
     */
    private void setDiscounts() {
        if (!discounts.isEmpty()) {
            TrainingDiscount first = discounts.get(0);
            TextView firstDiscount = (TextView) rootView.findViewById(R.id.payFormStepOneFirstDiscount);
            RobotoTextView firstDescription = (RobotoTextView) rootView.findViewById(R.id.payFormStepOneFirstDiscountDescription);

            firstDiscount.setText(first.getPercent());
            firstDescription.setText(first.getDescription());
            if (first.isRed()) {
                firstDiscount.setBackgroundResource(R.drawable.pay_form_discount_box_red);
            }
            firstDiscount.setVisibility(View.VISIBLE);
            firstDescription.setVisibility(View.VISIBLE);

            if (discounts.size() > 1) {
                TrainingDiscount second = discounts.get(1);
                TextView secondDiscount = (TextView) rootView.findViewById(R.id.payFormStepOneSecondDiscount);
                RobotoTextView secondDescription = (RobotoTextView) rootView.findViewById(R.id.payFormStepOneSecondDiscountDescription);

                secondDiscount.setText(second.getPercent());
                secondDescription.setText(second.getDescription());
                if (second.isRed()) {
                    secondDiscount.setBackgroundResource(R.drawable.pay_form_discount_box_red);
                }
                secondDiscount.setVisibility(View.VISIBLE);
                secondDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A disabled box is drawn at 30% opacity, and an enabled one at full opacity.
     */
    private void setPayByTwoStepCheckBoxEnabled(boolean enabled) {
        payByTwoStepCheckBox.setEnabled(enabled);
        payByTwoStepCheckBox.setAlpha(enabled ? 1f : 0.3f);
    }
}
