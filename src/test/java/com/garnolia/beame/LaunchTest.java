/*
 * Checks two start-up paths: the splash screen forwards to login and finishes, and a login attempt
 * with an empty user name sets the required-field error and starts nothing.
 */
package com.garnolia.beame;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashForwardsToLoginAndFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes only after its own work, so waitFor polls for it; only after that is
        // the started intent read.
        assertTrue(waitFor(splash::isFinishing));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginWithEmptyUserNameShowsRequiredErrorAndStartsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.password)).setText("Secret123");
        ((Button) login.findViewById(R.id.login)).performClick();

        EditText userName = login.findViewById(R.id.userName);
        // The error is set on the user name field and matches the app's required-field string.
        assertEquals(login.getString(R.string.error_field_required), userName.getError().toString());
        // No activity starts while the user name is missing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
