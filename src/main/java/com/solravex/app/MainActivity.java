/*
 * Hosts the home and profile screens in one container and swaps in a fresh fragment on each
 * bottom-nav tap, so each screen reloads its data when shown.
 */
package com.solravex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** 启动页：底部导航在 首页 / 我的 之间切换 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_main);
        findViewById(R.id.navHome).setOnClickListener(v -> show(new HomeFragment()));
        findViewById(R.id.navProfile).setOnClickListener(v -> show(new ProfileFragment()));
        // After a re-creation the fragment manager restores the screen that was shown.
        if (s == null) show(new HomeFragment());
    }

    private void show(Fragment f) {
        // replace removes whatever fragment is in the container and adds no back-stack entry, so
        // Back leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
    }
}
