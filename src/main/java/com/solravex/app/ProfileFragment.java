/*
 * Shows either a login entry or the signed-in user's name, avatar and VIP line, decided by Session
 * each time render runs. onResume renders from stored data at once. When the user is signed in, it
 * then loads the avatar and asks the server for the current VIP state, stores that in Session and
 * renders again. Logout clears Session and renders the logged-out box.
 */
package com.solravex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solravex.app.api.ApiClient;
import com.solravex.app.util.ImageLoader;
import com.solravex.app.util.Session;

import org.json.JSONObject;

/** 我的：未登录显示登录入口；已登录显示用户名、头像、VIP 状态与退出 */
public class ProfileFragment extends Fragment {

    private View loginBox, userBox;
    private ImageView avatar;
    private TextView userName, vip;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle s) {
        View v = inf.inflate(R.layout.fragment_profile, parent, false);
        loginBox = v.findViewById(R.id.loginBox);
        userBox = v.findViewById(R.id.userBox);
        avatar = v.findViewById(R.id.ivAvatar);
        userName = v.findViewById(R.id.tvUserName);
        vip = v.findViewById(R.id.tvVip);
        v.findViewById(R.id.btnLogin).setOnClickListener(x -> startActivity(new Intent(getActivity(), LoginActivity.class)));
        v.findViewById(R.id.btnLogout).setOnClickListener(x -> {
            new Session(requireContext()).clear();
            render();
        });
        v.findViewById(R.id.btnOpenSite).setOnClickListener(x ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docs.example/"))));
        return v;
    }

    /** Runs on first show and on return from LoginActivity. */
    @Override
    public void onResume() {
        super.onResume();
        Session session = new Session(requireContext());
        render();
        // Logged-out users need no avatar and no server call.
        if (!session.isLogin()) return;
        ImageLoader.load(avatar, session.userAvatar());
        ApiClient.userinfo(session.token(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject user) {
                // The reply's VIP fields replace the stored ones, so render reads them from
                // Session rather than from the reply.
                session.updateVip(user.optInt("vip"), user.optString("vip_end_time"));
                render();
            }
            @Override public void onError(String msg) {
                if (getContext() != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void render() {
        // A reply can arrive after the fragment is detached; without a context there is no session
        // to read.
        if (getContext() == null) return;
        // A fresh Session on every call, so it reflects a logout or the onResume update.
        Session session = new Session(getContext());
        boolean in = session.isLogin();
        loginBox.setVisibility(in ? View.GONE : View.VISIBLE);
        userBox.setVisibility(in ? View.VISIBLE : View.GONE);
        if (!in) return;
        userName.setText(session.userName());
        // isVip chooses between the expiry line and the plain-user line.
        vip.setText(session.isVip() ? "VIP 会员，到期 " + session.vipEndTime() : "普通用户");
    }
}
