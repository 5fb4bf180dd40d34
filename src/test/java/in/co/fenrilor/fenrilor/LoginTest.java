package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.SignUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void unknownEmailOpensSignUpWithTheEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String email = TestSupport.newEmail("newcomer");
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        login.findViewById(R.id.btn_login).performClick();

        TestSupport.waitUntil("sign-up", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra(LoginActivity.USER_EMAIL));
    }
}
