/*
 * Drives the two-step payment form in a Robolectric activity and checks what the user sees at each
 * step. Step one is filled in through its pick-list dialogs. openDialog clicks a row and takes the
 * latest dialog, and choose and tickLevel also dismiss that dialog so the next call finds a fresh
 * one. The cost line is read after each choice, and the Next button leads to step two. Step two
 * checks name, surname, email and agreement in a fixed order, and paying opens a browser and the
 * done screen. Tests that start on step one wait for the stored zone first.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.show;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.shownError;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.type;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.mivavik.agrikhno.fragments.PayFormIsDone;
import ru.mivavik.agrikhno.fragments.PayFormStepTwoFragment;

@RunWith(RobolectricTestRunner.class)
public class PayFormTest {

    /** Opens the pay form from the drawer, once the geo answer has set the user's zone. */
    private static View openStepOne(MainActivity activity) {
        // Polls until the zone key exists, whatever its value. The pay method list depends on it:
        // outsideTheRoubleZoneOnlyPaypalAndWebmoneyAreOffered changes the key and gets a shorter
        // list.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("USER_LOCATION_USD_ZONE"));
        View form = open(activity, 6).getView();
        return form;
    }

    /**
     * Returns whatever dialog Robolectric saw last, so if the click opened none this is an older
     * dialog or null; callers rely on each row opening one.
     */
    private static Dialog openDialog(View form, int layoutId) {
        form.findViewById(layoutId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the entries of the dialog's built-in list by their toString, in adapter order, so
     * tests can compare offered names and their count.
     */
    private static List<String> items(Dialog dialog) {
        ListView list = dialog.findViewById(android.R.id.list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    /**
     * Selects an entry the way a tap would: performItemClick needs an item view, so the adapter
     * makes a fresh one. The dialog is then dismissed so a later openDialog does not find it as
     * the latest. In the training list, 0 is Базовый тренинг and 2 is Видеокурс.
     */
    private static void choose(View form, int layoutId, int position) {
        Dialog dialog = openDialog(form, layoutId);
        ListView list = dialog.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.dismiss();
    }

    /**
     * Each call opens the training dialog anew and clicks the box at index level, so calling it
     * twice with the same index clicks that box twice.
     */
    private static void tickLevel(View form, int level) {
        Dialog dialog = openDialog(form, R.id.payFormStepOneTrainingRelativeLayout);
        levelBoxes(dialog).get(level).performClick();
        dialog.dismiss();
    }

    private static List<CheckBox> levelBoxes(Dialog dialog) {
        // The level check boxes share a parent with the list, so they are found by walking that
        // parent's children; index 0 is the first CheckBox in layout order.
        ViewGroup body = (ViewGroup) ((View) dialog.findViewById(android.R.id.list)).getParent();
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof CheckBox) boxes.add((CheckBox) body.getChildAt(i));
        }
        return boxes;
    }

    @Test
    public void paysForATrainingThroughBothStepsInRoubles() {
        MainActivity activity = launch();
        View form = openStepOne(activity);
        // Full price for the first training paid by the first method, the bank card, is 30000 ₽.
        // The same line shows again on step two and as total=30000 in the payment link.
        choose(form, R.id.payFormStepOneTrainingRelativeLayout, 0);
        choose(form, R.id.payFormStepOnePayMethodRelativeLayout, 0);
        assertEquals("Базовый тренинг", text(form, R.id.payFormStepOneTrainingTextView));
        assertEquals("Банковская карта", text(form, R.id.payFormStepOnePayMethodTextView));
        assertEquals("Полная стоимость: 30000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));

        form.findViewById(R.id.payFormStepOneNextButton).performClick();
        waitFor(() -> shown(activity) instanceof PayFormStepTwoFragment);
        PayFormStepTwoFragment stepTwo = (PayFormStepTwoFragment) shown(activity);
        View two = stepTwo.getView();
        assertEquals("Базовый тренинг", text(two, R.id.payFormStepTwoTrainingNameValue));
        assertEquals("Полная стоимость: 30000 ₽", text(two, R.id.payFormStepTwoPayMethodDescription));
        // The click is repeated on every poll until a dialog is showing, so the test does not
        // depend on when the offer text arrives.
        waitFor(() -> {
            two.findViewById(R.id.ofertaTextView).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        ShadowDialog.getLatestDialog().dismiss();

        type(two, R.id.stepTwoName, "Иван");
        type(two, R.id.stepTwoSurename, "Petrov");
        type(two, R.id.stepTwoEmail, "ivan@mail.ru");
        ((CheckBox) two.findViewById(R.id.stepTwoAgreenmentCheckBox)).setChecked(true);
        two.findViewById(R.id.stepTwoPayOnlineButton).performClick();
        waitFor(() -> shown(activity) instanceof PayFormIsDone);

        View done = shown(activity).getView();
        assertEquals("Иван, Ваша заявка получена", text(done, R.id.payFormIsDoneText1));
        assertTrue(text(done, R.id.payFormIsDoneText2).contains("ivan@mail.ru"));
        // Paying opens the payment page with an ACTION_VIEW intent whose query ends with the card
        // method and the 30000 total shown on step one.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://www.site.example/pay/"));
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("method=card&total=30000"));
    }

    @Test
    public void outsideTheRoubleZoneOnlyPaypalAndWebmoneyAreOffered() {
        MainActivity activity = launch();
        View form = openStepOne(activity);
        assertEquals(4, items(openDialog(form, R.id.payFormStepOnePayMethodRelativeLayout)).size());

        // commit writes at once, so the form opened on the next line reads the dollar zone. The
        // rouble zone offered 4 methods; this one offers 2.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("USER_LOCATION_USD_ZONE", true).commit();
        View usdForm = open(activity, 6).getView();
        assertEquals(List.of("PayPal", "WebMoney Z"), items(openDialog(usdForm, R.id.payFormStepOnePayMethodRelativeLayout)));
    }

    @Test
    public void levelBoxesAndTheTwoStepBoxChooseTheCost() {
        MainActivity activity = launch();
        View form = openStepOne(activity);
        assertEquals(List.of("Базовый тренинг", "Продвинутый тренинг", "Видеокурс"),
                items(openDialog(form, R.id.payFormStepOneTrainingRelativeLayout)));
        choose(form, R.id.payFormStepOneTrainingRelativeLayout, 0);
        choose(form, R.id.payFormStepOnePayMethodRelativeLayout, 0);
        CheckBox twoSteps = form.findViewById(R.id.payFormStepOnePayByTwoStepCheckBox);
        assertTrue(twoSteps.isEnabled());

        // Worked costs for the 30000 ₽ training: two steps alone make the first payment 16500, and
        // adding the first level makes it 13500. Without two steps, the first level gives 24000
        // and both levels give 18000; both levels with two steps give 10500. Every click flips
        // twoSteps, so the fourth click leaves it off.
        twoSteps.performClick();
        assertEquals("Первый платёж из двух: 16500 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        tickLevel(form, 0);
        assertEquals("Первый платёж из двух, первый уровень: 13500 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        twoSteps.performClick();
        assertEquals("Со скидкой за первый уровень: 24000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        tickLevel(form, 1);
        assertEquals("Со скидкой за два уровня: 18000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        twoSteps.performClick();
        assertEquals("Первый платёж из двух, два уровня: 10500 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        twoSteps.performClick();

        // Unticking the first level while both are set clears both.
        Dialog dialog = openDialog(form, R.id.payFormStepOneTrainingRelativeLayout);
        levelBoxes(dialog).get(0).performClick();
        assertFalse(levelBoxes(dialog).get(0).isChecked() || levelBoxes(dialog).get(1).isChecked());
        assertEquals("Полная стоимость: 30000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        // Ticking the second level alone ticks the first as well.
        levelBoxes(dialog).get(1).performClick();
        assertTrue(levelBoxes(dialog).get(0).isChecked() && levelBoxes(dialog).get(1).isChecked());
        assertEquals("Со скидкой за два уровня: 18000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        dialog.dismiss();
    }

    @Test
    public void aTrainingWithoutTwoStepCostsFallsBackWithoutTheFirstLevel() {
        MainActivity activity = launch();
        View form = openStepOne(activity);
        choose(form, R.id.payFormStepOnePayMethodRelativeLayout, 0);
        // The method is chosen first, then training 2. Видеокурс costs 12000 and has no two-step
        // price, so the two-step box is disabled.
        choose(form, R.id.payFormStepOneTrainingRelativeLayout, 2);
        assertEquals("Полная стоимость: 12000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        assertFalse(form.findViewById(R.id.payFormStepOnePayByTwoStepCheckBox).isEnabled());

        // After the first tick, Видеокурс is still chosen. After the second click on the same box,
        // the form shows Базовый тренинг at its full 30000.
        tickLevel(form, 0);
        assertEquals("Видеокурс", text(form, R.id.payFormStepOneTrainingTextView));
        tickLevel(form, 0);
        assertEquals("Базовый тренинг", text(form, R.id.payFormStepOneTrainingTextView));
        assertEquals("Полная стоимость: 30000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
    }

    @Test
    public void aTrainingWithoutTheChosenPayMethodShowsNoCostAndGoesNoFurther() {
        MainActivity activity = launch();
        View form = openStepOne(activity);
        choose(form, R.id.payFormStepOneTrainingRelativeLayout, 0);
        // Pay method 1 has a price for the first training, so 30000 shows. Training 2 has none for
        // that method, so the cost line is empty and Next gives the pay-method hint as an error.
        choose(form, R.id.payFormStepOnePayMethodRelativeLayout, 1);
        assertEquals("Полная стоимость: 30000 ₽", text(form, R.id.payFormStepOneTrainigCostValue));
        choose(form, R.id.payFormStepOneTrainingRelativeLayout, 2);
        assertEquals("", text(form, R.id.payFormStepOneTrainigCostValue));
        form.findViewById(R.id.payFormStepOneNextButton).performClick();
        assertEquals(activity.getString(R.string.pay_form_step_one_spinner_pay_methods_hint), shownError(activity));
        assertFalse(shown(activity) instanceof PayFormStepTwoFragment);
    }

    @Test
    public void leavingStepTwoBeforeItsOfferCameKeepsTheAppRunning() throws Exception {
        MainActivity activity = launch();
        // Step two gets an empty Bundle and is replaced at once, before anything it asked for can
        // come back.
        PayFormStepTwoFragment stepTwo = new PayFormStepTwoFragment();
        stepTwo.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, stepTwo).commitNow();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ru.mivavik.agrikhno.fragments.SettingFragment()).commitNow();
        // Forty rounds of 50 ms make about two seconds. Each round the main looper runs its due
        // tasks and the real sleep lets background threads finish, so any late answer arrives
        // while the settings screen is shown. The test passes only if none of that throws.
        for (int i = 0; i < 40; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertFalse(shown(activity) instanceof PayFormStepTwoFragment);
    }

    @Test
    public void stepTwoChecksTheFormInItsOrder() {
        MainActivity activity = launch();
        Bundle arguments = new Bundle();
        arguments.putString("trainingName", "Базовый тренинг");
        View two = show(activity, new PayFormStepTwoFragment(), arguments).getView();
        View pay = two.findViewById(R.id.stepTwoPayOnlineButton);
        // Each row is name, surname, email and the name of the string resource expected as the
        // error. Each row fixes the field that failed in the row before, so the checks are met one
        // by one. The last row has valid fields, and the agreement box is never ticked.
        String[][] steps = {
                {"", "", "", "pay_form_step_two_name_error"},
                {"Иван1", "", "", "pay_form_step_two_correct_name_error"},
                {"Иван", "", "", "pay_form_step_two_surename_error"},
                {"Иван", "Petrov2", "", "pay_form_step_two_correct_surename_error"},
                {"Иван", "Petrov", "", "pay_form_step_two_email_error"},
                {"Иван", "Petrov", "ivan@mail", "pay_form_step_two_correct_email_error"},
                {"Иван", "Petrov", "ivan@mail.ru", "pay_form_step_two_oferta_agreenment_error"},
        };
        for (String[] step : steps) {
            type(two, R.id.stepTwoName, step[0]);
            type(two, R.id.stepTwoSurename, step[1]);
            type(two, R.id.stepTwoEmail, step[2]);
            pay.performClick();
            // The resource is looked up by name at run time. An unknown name gives 0, and
            // getString then throws Resources.NotFoundException.
            int id = activity.getResources().getIdentifier(step[3], "string", activity.getPackageName());
            assertEquals(activity.getString(id), shownError(activity));
        }
        assertTrue(shown(activity) instanceof PayFormStepTwoFragment);
    }
}
