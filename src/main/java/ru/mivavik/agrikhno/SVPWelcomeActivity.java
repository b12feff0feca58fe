/*
 * Shows a welcome screen with a single page, the launcher icon and the app name, and closes itself
 * when the screen it started with request code 1 returns anything but RESULT_OK.
 */
package ru.mivavik.agrikhno;

import android.content.Intent;

import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

/**
 * Класс, который управляет стартовым окном приложения
 */
public class SVPWelcomeActivity extends WelcomeActivity{

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
      // Back leaves the started screen without a result intent.
      if (data != null) data.getStringExtra("welcome_screen_key");
      // A cancelled or failed result, including the back case with a null intent, ends this
      // activity too.
      if (resultCode != RESULT_OK) {
        finish();
      }
    }
  }

  @Override
  protected WelcomeConfiguration configuration() {
    return new WelcomeConfiguration.Builder(this)
        .page(R.drawable.ic_launcher, getString(R.string.app_name))
        .build();
  }

  public static String welcomeKey() {
    return "1.7";
  }

}
