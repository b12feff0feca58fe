/*
 * Drives the free-lecture registration form inside the running app under Robolectric. One test
 * fills the form and follows it to the completion screen. The other submits the form with one flaw
 * at a time and reads the error each click shows. Both tests start from openForm, which shows the
 * form with a "from" argument and waits until the lecture date and the seat count have text.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.show;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.shownError;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.type;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mivavik.agrikhno.fragments.RegistrationCompleteFragment;
import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFormTest {

    /**
     * Shows a fresh registration form on the given activity and returns its root view once the
     * lecture date and the user count have text. Any text assertion in the tests relies on this
     * readiness.
     */
    private static View openForm(MainActivity activity) {
        Bundle arguments = new Bundle();
        arguments.putString("from", "article");
        View form = show(activity, new RegistrationFormFragment(), arguments).getView();
        // Both fields must be non-empty before returning; reading them earlier could give empty
        // strings.
        waitFor(() -> text(form, R.id.lectionDate).length() > 0 && text(form, R.id.usersCount).length() > 0);
        return form;
    }

    @Test
    public void registersForTheFreeLecture() {
        MainActivity activity = launch();
        View form = openForm(activity);
        assertEquals("23 и 24 декабря, 19:00 по Москве", text(form, R.id.lectionDate));
        // Keeps only the digits of the count label, so words around the number don't reach
        // parseInt. A label with no digits at all would make parseInt throw.
        String count = text(form, R.id.usersCount).replaceAll("\\D", "");
        assertTrue(Integer.parseInt(count) >= 2);

        type(form, R.id.regFormName, "Вера");
        type(form, R.id.regFormEmail, "vera@mail.example");
        type(form, R.id.regFormPhoneNumber, "+7 999 123-45-67");
        form.findViewById(R.id.registrationButton).performClick();
        waitFor(() -> shown(activity) instanceof RegistrationCompleteFragment);

        View complete = shown(activity).getView();
        assertEquals("Вера, вы зарегистрированы!", text(complete, R.id.registrationCompleteTitle));
        assertEquals("Ждём вас на лекции: 23 и 24 декабря, 19:00 по Москве", text(complete, R.id.registrationCompleteDates));
        // A successful registration is expected to leave the email and phone in default shared
        // preferences under these keys.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("vera@mail.example", preferences.getString("REGISTRATION_EMAIL", null));
        assertEquals("+7 999 123-45-67", preferences.getString("REGISTRATION_PHONE", null));

        // Opening the form again reloads the count, which must have grown by exactly one: for
        // example, 5 before registration gives 6 now.
        View again = openForm(activity);
        assertEquals(Integer.parseInt(count) + 1, Integer.parseInt(text(again, R.id.usersCount).replaceAll("\\D", "")));
    }

    @Test
    public void checksTheFormInItsOrder() {
        MainActivity activity = launch();
        View form = openForm(activity);
        View button = form.findViewById(R.id.registrationButton);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline click.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the click must stop at the connection check before any field is
        // validated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals(activity.getString(R.string.internet_connection_error), shownError(activity));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // From here on, each click fixes one more field, which pins the order of the checks: name,
        // then email present, then email well-formed, then phone.
        button.performClick();
        assertEquals(activity.getString(R.string.pay_form_step_two_name_error), shownError(activity));
        type(form, R.id.regFormName, "Вера");
        button.performClick();
        assertEquals(activity.getString(R.string.pay_form_step_two_email_error), shownError(activity));
        type(form, R.id.regFormEmail, "vera@");
        button.performClick();
        assertEquals(activity.getString(R.string.pay_form_step_two_correct_email_error), shownError(activity));
        type(form, R.id.regFormEmail, "vera@mail.example");
        type(form, R.id.regFormPhoneNumber, "abc");
        button.performClick();
        assertEquals(activity.getString(R.string.pay_form_step_two_phone_correct_error), shownError(activity));
        // No submission succeeded, so the form must still be the shown fragment.
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
    }
}
