/*
 * Exercises the three forms of LoginActivity against the backend, from local checks on empty
 * fields to server refusals and success. Registration and reset read the verification code the
 * backend recorded for an e-mail and type it in, so the tests follow the real flow without e-mail.
 * Each test gets a fresh activity through the field initializers.
 */
package com.solravex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solravex.app.util.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    /**
     * Field initializers run for each test instance, after AppTest's static setup, so every test
     * starts on a new activity.
     */
    private final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private final View root = a.getWindow().getDecorView();

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    private boolean shows(int box) {
        return root.findViewById(box).getVisibility() == View.VISIBLE;
    }

    /** Empty input asks first; an unknown user gets the server's refusal; a user is saved and the screen closes. */
    @Test
    public void loginSavesSessionAndCloses() {
        click(R.id.btnDoLogin);
        // Empty fields are refused locally, so the toast is there without waiting.
        assertEquals("请输入用户名和密码", toast());

        type(root, R.id.lgUname, "nobody");
        type(root, R.id.lgUpass, "whatever1");
        click(R.id.btnDoLogin);
        waitToast("用户名或密码错误");
        // A refused login keeps the screen open.
        assertFalse(a.isFinishing());

        // Only the user name changes; the password field keeps its earlier value.
        type(root, R.id.lgUname, "demo");
        click(R.id.btnDoLogin);
        waitFor(a::isFinishing);
        Session s = new Session(a);
        assertTrue(s.isLogin());
        assertEquals("demo", s.userName());
        // The login reply marks this user as VIP in Session.
        assertTrue(s.isVip());
    }

    /** A wrong code is refused, the code the stand-in sent registers, and the new user logs in. */
    @Test
    public void registerWithSentCodeThenLogIn() {
        click(R.id.linkToReg);
        assertTrue(shows(R.id.boxReg));
        assertFalse(shows(R.id.boxLogin));
        type(root, R.id.rgUname, "lin");
        type(root, R.id.rgEmail, "lin@mail.example");
        type(root, R.id.rgUpass, "lin-pass-1");
        click(R.id.btnDoReg);
        // The code field is still empty, so the local check refuses.
        assertEquals("请填写完整信息", toast());

        click(R.id.btnRegCode);
        waitToast("验证码已发送，请查收邮件");
        String code = BACKEND.code("reg", "lin@mail.example");
        // Picks a six-digit code that surely differs from the one sent.
        type(root, R.id.rgCode, code.equals("000000") ? "111111" : "000000");
        click(R.id.btnDoReg);
        waitToast("验证码错误或已过期");
        // A refused registration stays on the register form.
        assertTrue(shows(R.id.boxReg));

        // The other fields still hold their values.
        type(root, R.id.rgCode, code);
        click(R.id.btnDoReg);
        waitToast("注册成功，请登录");
        assertTrue(shows(R.id.boxLogin));

        type(root, R.id.lgUname, "lin");
        type(root, R.id.lgUpass, "lin-pass-1");
        click(R.id.btnDoLogin);
        waitFor(a::isFinishing);
        // Session now holds the newly registered user.
        assertEquals("lin", new Session(a).userName());
    }

    /** A code for an unknown e-mail is refused; a sent code sets the new password. */
    @Test
    public void resetPasswordWithSentCode() {
        click(R.id.linkToReset);
        assertTrue(shows(R.id.boxReset));
        type(root, R.id.rsEmail, "ghost@mail.example");
        click(R.id.btnResetCode);
        // The server refuses codes for unregistered e-mails.
        waitToast("该邮箱未注册");

        type(root, R.id.rsEmail, "demo@docs.example");
        click(R.id.btnResetCode);
        waitToast("验证码已发送，请查收邮件");
        type(root, R.id.rsCode, BACKEND.code("reset", "demo@docs.example"));
        type(root, R.id.rsUpass, "new-pass-2");
        click(R.id.btnDoReset);
        waitToast("密码已重置，请登录");
        assertTrue(shows(R.id.boxLogin));
        // Success swaps the reset form for the login form.
        assertFalse(shows(R.id.boxReset));
    }
}
