/*
 * Runs the roll-call screen. It starts a VS_thread worker on its own thread, with a Handler bound
 * to this activity, and shows whatever that worker sends back. Each reply arrives in handleMessage
 * as a name and an argument array. It is dispatched by reflection to the matching msg_ method,
 * which shows a toast, a dialog, a progress box or the course picker. Buttons, the menu and
 * dialogs are wired through Closure objects that name the click_ handler to run, and most of those
 * handlers ask the worker for more work. The chosen course is held by the Students_list adapter,
 * and taps on the list cycle each student's state.
 */
package org.dalvavia.vie_scolaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class Appel extends Activity implements Handler.Callback {

  ListView view_list;
  Button button_courses;
  Button button_send;
  MenuItem menu_item_load;
  VS_thread vs_thread;
  Thread vs_thread_thread;
  ProgressDialog progress_indicator;
  Students_list students_list;

  /**
   * Each Closure resolves its method by name when it is built, so a misspelt or overloaded handler
   * name throws as soon as the activity is instantiated.
   */
  Closure closure_button_courses = new Closure(this, "click_button_courses");
  Closure closure_button_send = new Closure(this, "click_button_send");
  Closure closure_dialog_exit = new Closure(this, "click_dialog_exit");
  Closure closure_dialog_course = new Closure(this, "click_dialog_course");
  Closure closure_dialog_config = new Closure(this, "click_dialog_config");
  Closure closure_view_list = new Closure(this, "click_view_list");

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // The Handler is created here on the main thread, so messages the worker posts through it are
    // handled on the UI thread, where the msg_ methods can show dialogs.
    vs_thread = new VS_thread(this, new Handler(this));
    vs_thread_thread = new Thread(vs_thread);
    vs_thread_thread.start();

    setContentView(R.layout.appel);

    students_list = new Students_list(this);
    view_list = (ListView) findViewById(R.id.appel_list);
    button_courses = (Button) findViewById(R.id.appel_button_courses);
    button_send = (Button) findViewById(R.id.appel_button_send);

    view_list.setAdapter(students_list);
    view_list.setOnItemClickListener(closure_view_list);
    button_courses.setOnClickListener(closure_button_courses);
    button_send.setOnClickListener(closure_button_send);

    // initial course fetch
    vs_thread.do_get_courses();
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      // Only type 70 is expected, and its obj is { name suffix, Object[] arguments }; for example
      // { "progress", { "Loading" } } ends in msg_progress("Loading"). Any other type throws on
      // the UI thread.
      case 70:
        // { method name suffix, arguments } dispatched to msg_<name>
        Object[] call = (Object[]) msg.obj;
        new Closure(this, "msg_" + call[0]).call((Object[]) call[1]);
        return false;
      default:
        throw new RuntimeException("Unknown message type " + msg.what);
    }
  }

  void msg_message(String s) {
    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
  }

  void msg_error(Exception ex) {
    // Closes any open progress box first, so a failed operation does not leave it showing under
    // the error.
    msg_progress(null);
    new AlertDialog.Builder(this).
      setTitle("Erreur").
      setMessage(ex.toString()).
      setPositiveButton("Ok", null).
      show();
  }

  /**
   * The dialog's Ok button runs click_dialog_exit, which ends the whole process.
   */
  void msg_exit(String msg) {
    new AlertDialog.Builder(this).
      setTitle("Appel").
      setMessage(msg).
      setPositiveButton("Ok", closure_dialog_exit).
      show();
  }

  void msg_courses_list(List<VS.Course> courses) {
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
        android.R.layout.select_dialog_item);
    for (VS.Course c: courses) {
      // Each row reads as the class name followed by start-end.
      String s = String.format("%s %s-%s", c.clas.name, c.start, c.end); 
      adapter.add(s);
    }
    // Rows are added in the same order as courses, so the index the picker reports is also an
    // index into courses; cset_args binds the list, so click_dialog_course receives (courses,
    // dialog, index).
    new AlertDialog.Builder(this).
      setTitle("Cours").
      setAdapter(adapter, closure_dialog_course.cset_args(courses)).
      show();
  }

  /**
   * Each cfg row is read at [1] for its label and at [2] for its current value, and column 0 is
   * not used here; entries keeps one EditText per row in the same order, so the Ok handler can
   * copy the values back by index.
   */
  void msg_config_ask(String cfg[][]) {
    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);
    EditText[] entries = new EditText[cfg.length];
    for (int i = 0; i < cfg.length; ++i) {
      TextView vl = new TextView(this);
      vl.setText(cfg[i][1] + "\u00a0:");
      v.addView(vl);
      entries[i] = new EditText(this);
      entries[i].setText(cfg[i][2]);
      v.addView(entries[i]);
    }
    new AlertDialog.Builder(this).
      setTitle("Appel\u00a0: configuration").
      setView(v).
      setPositiveButton("Ok", closure_dialog_config.cset_args(cfg, entries)).
      show();
  }

  /**
   * Passing null only closes the current box, while a string replaces it with a new one, so at
   * most one progress dialog exists at a time.
   */
  void msg_progress(String str) {
    if (progress_indicator != null) {
    	progress_indicator.dismiss();
    	progress_indicator = null;
    }
    if (str != null) {
      progress_indicator = new ProgressDialog(this);
      progress_indicator.setMessage(str + "...");
      progress_indicator.show();
    }
  }

  void msg_course(VS.Course c) {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu_item_load = menu.add("Charger classes");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Compared by identity against the item created in onCreateOptionsMenu.
    if (item == menu_item_load) {
      menu_command_load();
    } else {
      warn("Unknown menu item selected: %s", item.getTitle());
    }
    return true;
  }

  void menu_command_load() {
    vs_thread.do_load_all();
  }

  void click_button_courses(View view) {
    vs_thread.do_get_courses();
  }

  void click_button_send(View view) {
    vs_thread.do_post_absent(students_list.course);
  }

  /**
   * Writes the edited texts back into the same cfg array in place, then hands that array to the
   * worker.
   */
  void click_dialog_config(String[][] cfg, EditText[] entries, DialogInterface d, int id) {
    for (int i = 0; i < cfg.length; ++i) {
      cfg[i][2] = entries[i].getText().toString();
    }
    vs_thread.do_save_config(cfg);
  }

  void click_dialog_course(List<VS.Course> courses, DialogInterface d, int id) {
    // id is the tapped row of the course picker, which matches the order of courses.
    VS.Course c = courses.get(id);
    students_list.set_course(c);
  }

  void click_dialog_exit(DialogInterface d, int id) {
    System.exit(0);
  }

  void click_view_list(AdapterView parent, View view, int pos, long id) {
    // A delta of 1 advances the tapped student's tag by one step.
    students_list.toggle(pos, 1);
  }

  public void warn(String fmt, Object... args) {
    Log.i("Vie_scolaire", String.format(fmt, args));
  }

  /**
   * List adapter over the selected course's students; each Student keeps its own state and a
   * reference to the tag TextView last built for it.
   */
  class Students_list extends BaseAdapter {
    Context context;
    VS.Course course;
    String [] state_tag = new String[] { "", "A", "P" };

    Students_list(Context ctx) {
      this.context = ctx;
    }

    void set_course(VS.Course c) {
      this.course = c;
      notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View conv_view, ViewGroup parent) {
      // getCount is 0 until set_course is called, so this method and toggle only run once a course
      // exists.
      VS.Student st = course.clas.students.get(pos);
      LinearLayout view = new LinearLayout(this.context);
      view.setOrientation(LinearLayout.HORIZONTAL);
      // Converts 48 dp to pixels; the tag column is half that wide.
      int height = (int) 
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, 
          Appel.this.getResources().getDisplayMetrics());
      LinearLayout.LayoutParams p = 
              new LinearLayout.LayoutParams(height / 2, height);
      TextView vtag = new TextView(this.context);
      view.addView(vtag, p);
      // Stores the tag view on the student so later taps can update it; toggle with delta 0 only
      // paints the current state.
      st.view_tag = vtag;
      toggle(pos, 0);
      p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, height);
      TextView vname = new TextView(this.context);
      vname.setText(st.name);
      view.addView(vname, p);
      return view;
    }

    @Override
    public int getCount() {
      return course == null ? 0 : course.clas.students.size();
    }

    @Override
    public Object getItem(int pos) {
      return pos;
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }

    void toggle(int pos, int delta) {
      VS.Student st = course.clas.students.get(pos);
      // state cycles 0, 1, 2 over "", "A" and "P"; for example, state 2 plus 1 gives 3 % 3 = 0,
      // which shows a blank tag.
      st.state = (st.state + delta) % state_tag.length;
      if (st.view_tag != null)
        st.view_tag.setText(state_tag[st.state]);
    }
  }

  class List_item extends BaseAdapter {
    Context context;

    List_item(Context ctx) {
      this.context = ctx;
    }

    @Override
    public View getView(int pos, View conv_view, ViewGroup parent) {
      TextView tview = new TextView(this.context);
      tview.setText("pos = " + pos);
      return tview;
    }

    @Override
    public int getCount() {
      return 42;
    }

    @Override
    public Object getItem(int pos) {
      return pos;
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }
  }
}
