/*
 * Runs the Appel activity under Robolectric the way a teacher would use it, against the HTTPS
 * school server started once for the class. Each test reaches a known screen through a chain of
 * helpers: start() builds the activity and settles it, configured() fills the first-run form and
 * restarts, and then load_classes(), pick_course(), tap_student() and click() drive the app. Every
 * helper ends with Appel_start.settle, so the worker thread has finished and its messages are
 * handled before any assertion. dialog(), rows() and students() read back what the screen shows.
 */
package org.dalvavia.vie_scolaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import la_vie_scolaire.Server;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Appel, run as the teacher does: Appel started as Android starts it, its buttons,
 * dialogs, list and menu clicked, the school's service being the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppelTest {
  /**
   * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is never used. On a
   * Monday it gives 2, which picks "lun", the day word the tests write into service.txt.
   */
  static final String today = new String[] { null, "dim", "lun", "mar", "mer", "jeu", "ven", "sam" }
    [new GregorianCalendar().get(Calendar.DAY_OF_WEEK)];

  /**
   * Each test gets its own empty folder. It is typed into the form as the working directory, and
   * it holds service.txt.
   */
  @Rule
  public TemporaryFolder work_dir = new TemporaryFolder();

  /**
   * Runs once per test class. Server.start returns at once if the server is already running, so
   * other classes in the same JVM share it.
   */
  @BeforeClass
  public static void start_server() throws Exception {
    Server.start("stubs/school.txt");
  }

  /** Starts (or restarts) the app on what it has stored, with a fresh screen. */
  Appel start() throws Exception {
    // Clearing the recorded dialogs and toasts means dialog() and showedToast only see what this
    // start shows.
    ShadowDialog.reset();
    ShadowToast.reset();
    // setup() takes the activity through create, start and resume, as a launch does.
    Appel appel = Robolectric.buildActivity(Appel.class).setup().get();
    Appel_start.settle(appel);
    return appel;
  }

  /** A fresh install with this service.txt, set up by the teacher, then restarted. */
  Appel configured(String password, String... service) throws Exception {
    // Each argument becomes one line of the file.
    Files.write(new File(work_dir.getRoot(), "service.txt").toPath(), Arrays.asList(service));
    Appel appel = start();
    // The values go into the form fields in order. The last one points the app at the folder
    // holding service.txt.
    String[] values = { "prof", password, "demo", work_dir.getRoot().getPath() };
    AlertDialog config = dialog("Appel\u00a0: configuration");
    // Labels and fields alternate in the form, so field i is child 2*i+1. For example, i=3 gives
    // child 7, the field right after the label at child 6.
    for (int i = 0; i < values.length; ++i)
      ((EditText) ((ViewGroup) shadowOf(config).getView()).getChildAt(2 * i + 1)).setText(values[i]);
    click(appel, config.getButton(DialogInterface.BUTTON_POSITIVE));
    // The settings take effect only after a restart, which the return line then does.
    assertEquals("Relancer l'application", shadowOf(dialog("Appel")).getMessage());
    return start();
  }

  /** The latest dialog still open with this title, or null. */
  static AlertDialog dialog(String title) {
    // Walking from the end finds the most recent dialog. Dismissed dialogs are skipped through
    // isShowing.
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; --i)
      if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
          && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
        return (AlertDialog) shown.get(i);
    return null;
  }

  /**
   * Each list row is read back as its item's string. For the course list that looks like "3A
   * 08h00-09h00".
   */
  static String[] rows(AlertDialog d) {
    Adapter adapter = d.getListView().getAdapter();
    String[] rows = new String[adapter.getCount()];
    for (int i = 0; i < rows.length; ++i)
      rows[i] = String.valueOf(adapter.getItem(i));
    return rows;
  }

  /** The students' rows: mark, then name. */
  static String[] students(Appel appel) {
    // Each row view is built fresh from the adapter. An unmarked student therefore reads "|Name".
    String[] rows = new String[appel.view_list.getCount()];
    for (int i = 0; i < rows.length; ++i) {
      ViewGroup row = (ViewGroup) appel.view_list.getAdapter().getView(i, null, appel.view_list);
      rows[i] = ((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText();
    }
    return rows;
  }

  static void click(Appel appel, View view) throws Exception {
    // performClick returns true only if a click listener ran, so a button with no listener fails
    // the test here.
    assertTrue(view.performClick());
    Appel_start.settle(appel);
  }

  static void load_classes(Appel appel) throws Exception {
    // The options menu holds the one item "Charger classes", added with no id.
    assertTrue(appel.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.NONE, 0));
    // Loading classes goes through the worker, so the settle is needed before checking toasts or
    // dialogs.
    Appel_start.settle(appel);
  }

  static void pick_course(Appel appel, int index) throws Exception {
    shadowOf(dialog("Cours")).clickOnItem(index);
    Appel_start.settle(appel);
  }

  static void tap_student(Appel appel, int pos) throws Exception {
    // The row position is also passed as its id. No view is given.
    assertTrue(appel.view_list.performItemClick(null, pos, pos));
    Appel_start.settle(appel);
  }

  @Test
  public void start_on_fresh_install_asks_config_and_lists_no_course() throws Exception {
    Appel appel = start();
    assertTrue(appel.getDatabasePath("info").exists());
    assertEquals("Cours", appel.button_courses.getText().toString());
    assertEquals("Envoyer", appel.button_send.getText().toString());
    assertEquals(0, appel.view_list.getCount());
    ViewGroup fields = (ViewGroup) shadowOf(dialog("Appel\u00a0: configuration")).getView();
    assertEquals("Nom d'utilisateur\u00a0:", ((TextView) fields.getChildAt(0)).getText().toString());
    assertEquals("R\u00e9pertoire de travail\u00a0:", ((TextView) fields.getChildAt(6)).getText().toString());
    assertTrue(ShadowToast.showedToast("Pas de service"));
    assertTrue(ShadowToast.showedToast("Erreurs de service"));
    assertEquals(0, rows(dialog("Cours")).length);
  }

  @Test
  public void settings_are_stored_and_asked_no_more() throws Exception {
    Appel appel = configured("secret", "cours " + today + " 08h00 09h00 3A");
    assertNull(dialog("Appel\u00a0: configuration"));
    assertEquals("demo", appel.vs_thread.config_items[2][2]);
    assertEquals(work_dir.getRoot(), appel.vs_thread.work_dir);
    assertEquals("3A 08h00-09h00", rows(dialog("Cours"))[0]);
  }

  @Test
  public void timetable_lists_today_and_reports_errors() throws Exception {
    String other = today.equals("lun") ? "mar" : "lun";
    configured("secret", "# mon service", "cours " + today + " 10h15 11h15 4B",
      "cours " + other + " 08h00 09h00 5C", "cours " + today + " 08h00 09h00 3A", "cours 3A");
    assertTrue(ShadowToast.showedToast("Erreurs de service"));
    assertEquals(Arrays.asList("4B 10h15-11h15", "3A 08h00-09h00"), Arrays.asList(rows(dialog("Cours"))));

    // A full day name is not accepted. It produces an Erreur dialog naming the day.
    Files.write(new File(work_dir.getRoot(), "service.txt").toPath(), Arrays.asList("cours lundi 08h00 09h00 3A"));
    start();
    assertTrue(String.valueOf(shadowOf(dialog("Erreur")).getMessage()).contains("Unknown day: lundi"));
  }

  @Test
  public void load_classes_stores_the_service_classes() throws Exception {
    Appel appel = configured("secret", "cours " + today + " 08h00 09h00 3A", "cours " + today + " 10h15 11h15 4B",
      "cours " + today + " 11h15 12h15 6Z");
    load_classes(appel);
    assertTrue(ShadowToast.showedToast("Classes charg\u00e9es"));
    assertEquals("java.lang.Exception: Classe inconnue: 6Z", shadowOf(dialog("Erreur")).getMessage());
    // A course picked right after the load shows the students just loaded.
    click(appel, appel.button_courses);
    pick_course(appel, 0);
    assertEquals(3, appel.view_list.getCount());

    VS_thread stored = start().vs_thread;
    assertEquals(Arrays.asList("3A", "4B"), Arrays.asList(stored.class_by_name.keySet().toArray()));
    assertEquals("402", stored.class_by_name.get("4B").id);
    assertEquals(2, stored.class_by_name.get("4B").students.size());
    assertEquals(Arrays.asList(3, "10h15", "11h15"), Arrays.asList(stored.vie_scolaire_periods[3]));
  }

  @Test
  public void picking_a_course_shows_its_students_and_taps_mark_them() throws Exception {
    Appel appel = configured("secret", "cours " + today + " 08h00 09h00 3A");
    load_classes(appel);
    click(appel, appel.button_courses);
    pick_course(appel, 0);
    assertEquals(Arrays.asList("|Lucas Petit", "|Zo\u00e9 Martin", "|\u00c9lodie Bernard"),
      Arrays.asList(students(appel)));
    tap_student(appel, 1);
    assertEquals("A|Zo\u00e9 Martin", students(appel)[1]);
    tap_student(appel, 1);
    assertEquals("P|Zo\u00e9 Martin", students(appel)[1]);
    tap_student(appel, 1);
    assertEquals("|Zo\u00e9 Martin", students(appel)[1]);
  }

  @Test
  public void send_posts_the_register() throws Exception {
    Appel appel = configured("secret", "cours " + today + " 09h00 11h15 3A", "cours " + today + " 10h15 09h00 3A");
    load_classes(appel);
    click(appel, appel.button_courses);
    pick_course(appel, 0);
    tap_student(appel, 0);
    tap_student(appel, 2);
    tap_student(appel, 2);
    click(appel, appel.button_send);
    assertTrue(ShadowToast.showedToast("Envoy\u00e9"));
    Map<String, String> marks = new TreeMap<>();
    marks.put("1003", "absent");
    marks.put("1002", "pr\u00e9sent");
    // %1$ reuses the one calendar argument for day, month and year, giving dd/mm/yyyy.
    String date = String.format("%1$td/%1$tm/%1$tY", new GregorianCalendar());
    assertEquals(marks, Server.registers.get("301 " + date + " 09h00-11h15"));

    // The service refuses a register that ends before it starts.
    click(appel, appel.button_courses);
    // The second course ends at 09h00 but starts at 10h15. The server answers KO, and the app
    // shows that as an Erreur dialog.
    pick_course(appel, 1);
    click(appel, appel.button_send);
    assertTrue(String.valueOf(shadowOf(dialog("Erreur")).getMessage()).contains("Posting failed"));
  }

  @Test
  public void an_error_of_the_service_keeps_the_app_running() throws Exception {
    Appel appel = configured("wrong", "cours " + today + " 08h00 09h00 3A");
    // The wrong password gets the login form again, and each load tries to log in anew.
    for (int i = 0; i < 2; ++i) {
      load_classes(appel);
      assertTrue(String.valueOf(shadowOf(dialog("Erreur")).getMessage()).contains("Unexpected status: 200"));
      dialog("Erreur").dismiss();
    }
    click(appel, appel.button_courses);
    assertEquals("3A 08h00-09h00", rows(dialog("Cours"))[0]);
    assertTrue(start().vs_thread.class_by_name.isEmpty());
  }
}
