/*
 * Runs login, registration and password reset on one screen. show keeps exactly one of three form
 * boxes visible and sets the title to match. Each action reads trimmed field text and refuses
 * empty required fields with a toast before any request. It then calls the matching ApiClient
 * method and toasts the server message on error. Login stores the returned token and user in
 * Session and closes the screen; a successful register or reset returns to the login box so the
 * user can sign in. Both code requests go through sendCode, where "reg" or "reset" chooses the
 * purpose.
 */
package com.solravex.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solravex.app.api.ApiClient;
import com.solravex.app.util.Session;

import org.json.JSONObject;

/** 登录 / 注册 / 找回密码，三个表单同页切换 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The three form containers; show compares against them by identity.
     */
    private View boxLogin, boxReg, boxReset;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_login);
        // Enables the up arrow that onOptionsItemSelected handles.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boxLogin = findViewById(R.id.boxLogin);
        boxReg = findViewById(R.id.boxReg);
        boxReset = findViewById(R.id.boxReset);
        findViewById(R.id.linkToReg).setOnClickListener(v -> show(boxReg, "注册"));
        findViewById(R.id.linkToReset).setOnClickListener(v -> show(boxReset, "找回密码"));
        findViewById(R.id.linkRegBack).setOnClickListener(v -> show(boxLogin, "登录"));
        findViewById(R.id.linkResetBack).setOnClickListener(v -> show(boxLogin, "登录"));

        findViewById(R.id.btnDoLogin).setOnClickListener(v -> login());
        // The register and reset forms each have their own e-mail field, read at click time.
        findViewById(R.id.btnRegCode).setOnClickListener(v -> sendCode(text(R.id.rgEmail), "reg"));
        findViewById(R.id.btnResetCode).setOnClickListener(v -> sendCode(text(R.id.rsEmail), "reset"));
        findViewById(R.id.btnDoReg).setOnClickListener(v -> register());
        findViewById(R.id.btnDoReset).setOnClickListener(v -> resetPass());
        // Starts on the login form whatever visibilities the layout declares.
        show(boxLogin, "登录");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void show(View box, String title) {
        boxLogin.setVisibility(box == boxLogin ? View.VISIBLE : View.GONE);
        boxReg.setVisibility(box == boxReg ? View.VISIBLE : View.GONE);
        boxReset.setVisibility(box == boxReset ? View.VISIBLE : View.GONE);
        setTitle(title);
    }

    private String text(int id) {
        // Trimmed so that input of only spaces counts as empty in the checks below.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void login() {
        String uname = text(R.id.lgUname), upass = text(R.id.lgUpass);
        if (uname.isEmpty() || upass.isEmpty()) { toast("请输入用户名和密码"); return; }
        ApiClient.login(uname, upass, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // optString gives "" and optJSONObject gives null when the reply lacks them;
                // Session receives them as they are.
                new Session(LoginActivity.this).save(data.optString("token"), data.optJSONObject("user"));
                toast("登录成功");
                // Closing returns to the previous screen, which can reread the session when it
                // resumes.
                finish();
            }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    private void sendCode(String email, String type) {
        if (email.isEmpty()) { toast("请输入邮箱"); return; }
        ApiClient.sendCode(email, type, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { toast("验证码已发送，请查收邮件"); }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    private void register() {
        String uname = text(R.id.rgUname), email = text(R.id.rgEmail);
        String code = text(R.id.rgCode), upass = text(R.id.rgUpass);
        // All four fields are required; checking the code is left to the server.
        if (uname.isEmpty() || email.isEmpty() || code.isEmpty() || upass.isEmpty()) { toast("请填写完整信息"); return; }
        ApiClient.register(uname, email, upass, code, new ApiClient.Callback() {
            // Switching to login keeps the typed values in the hidden register fields.
            @Override public void onSuccess(JSONObject data) { toast("注册成功，请登录"); show(boxLogin, "登录"); }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    private void resetPass() {
        String email = text(R.id.rsEmail), code = text(R.id.rsCode), upass = text(R.id.rsUpass);
        if (email.isEmpty() || code.isEmpty() || upass.isEmpty()) { toast("请填写完整信息"); return; }
        // Arguments go e-mail, new password, code, matching register's password-before-code order.
        ApiClient.resetPass(email, upass, code, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { toast("密码已重置，请登录"); show(boxLogin, "登录"); }
            @Override public void onError(String msg) { toast(msg); }
        });
    }
}
