package org.dalvavia.vie_scolaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, by launching its launcher activity Appel (here under
 * Robolectric), and prints what the screen then shows. Run it with:
 * mvn -q test -Dtest=Appel_start
 */
@RunWith(RobolectricTestRunner.class)
public class Appel_start {

  @Test
  public void start() throws Exception {
    Appel appel = Robolectric.buildActivity(Appel.class).setup().get();
    settle(appel);
    System.out.println(screen(appel));
  }

  /**
   * Waits until the worker has run every queued command, then lets its messages through the main
   * looper.
   */
  static void settle(Appel appel) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    CountDownLatch done = new CountDownLatch(1);
    appel.vs_thread.commands.add(new Closure(done, "countDown"));
    long end = System.currentTimeMillis() + 60000;
    while (!done.await(100, TimeUnit.MILLISECONDS))
      if (!appel.vs_thread_thread.isAlive() || System.currentTimeMillis() > end)
        throw new AssertionError("VS_thread does not answer");
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The buttons, then each open dialog (title, message, fields or rows), then the toasts.
   */
  static String screen(Appel appel) {
    StringBuilder s = new StringBuilder();
    s.append("[" + appel.button_courses.getText() + "] " + appel.view_list.getCount()
      + " élèves [" + appel.button_send.getText() + "]\n");
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (!d.isShowing() || !(d instanceof AlertDialog))
        continue;
      ShadowAlertDialog shown = shadowOf((AlertDialog) d);
      s.append("Dialogue \"" + shown.getTitle() + "\"");
      if (shown.getMessage() != null && shown.getMessage().length() > 0)
        s.append(" : " + shown.getMessage());
      s.append("\n");
      if (shown.getView() instanceof ViewGroup)
        for (int i = 0; i < ((ViewGroup) shown.getView()).getChildCount(); ++i)
          if (!(((ViewGroup) shown.getView()).getChildAt(i) instanceof EditText))
            s.append("  " + ((TextView) ((ViewGroup) shown.getView()).getChildAt(i)).getText() + "\n");
      ListView rows = ((AlertDialog) d).getListView();
      for (int i = 0; rows != null && i < rows.getAdapter().getCount(); ++i)
        s.append("  - " + rows.getAdapter().getItem(i) + "\n");
    }
    for (Toast t : shadowOf(appel.getApplication()).getShownToasts())
      s.append("Toast : " + ReflectionHelpers.getField(shadowOf(t), "text") + "\n");
    return s.toString();
  }
}
