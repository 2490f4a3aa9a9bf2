/*
 * Background worker that keeps class rosters, period times and a weekly timetable, and sends
 * attendance for a course to a remote service. Public do_* methods run on the caller's thread and
 * only enqueue a Closure naming a run_* method. run() takes these from the queue one at a time, so
 * database, file and network work after startup happens on this loop in arrival order. Results,
 * progress text and errors go back to the UI Handler through send_call. data_load_from_server
 * fills class_by_name and global_periods, data_save_to_db stores them, and the timetable is then
 * parsed again against the reloaded classes.
 */
package org.dalvavia.vie_scolaire;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VS_thread implements Runnable
{
	/**
	 * Each row is key, label and value. Index 2 holds the default until run() replaces it with the
	 * stored value. login reads rows 0 to 2 and work_dir uses row 3, so the row order matters.
	 */
	String[][] config_items =
	{
		{ "username",		"Nom d'utilisateur",	""	 		},
		{ "password",		"Mot de passe",		""	 		},
		{ "domain",		"Domaine", "exampledomain"	},
		{ "workdir",		"Répertoire de travail", "/sdcard/misc/vie_scolaire"	},
	};
	Handler client;
	Database db_opener;
	SQLiteDatabase db;
	ArrayBlockingQueue<Closure> commands; 
	Vie_scolaire vie_scolaire;
	/**
	 * Indexed by period id, so ids read from the periods table must lie in 0..30. Slots with no
	 * row stay null.
	 */
	Object[][] vie_scolaire_periods;
	
	File work_dir;
	List<VS.Course> schedule;
	LinkedHashMap<String,VS.Class> class_by_name;
	List<Vie_scolaire.Item> global_periods;
	
	VS_thread(Context ctx, Handler h)
	{
		client = h;
		db_opener = new Database(ctx);
		// Holds 32 commands. The do_* methods use add, which throws IllegalStateException when the
		// queue is full instead of waiting.
		commands = new ArrayBlockingQueue<Closure>(32);
	}
	
	public void run()
	{
		// Initialise la database
		db = db_opener.getReadableDatabase();
		
		// Counts the config keys that have no stored row.
		int fail = 0;
		
		for(int i=0; i<config_items.length; i++)
		{
			String cfg = config_get(config_items[i][0]);
			if(cfg == null) fail++;
			else config_items[i][2] = cfg;
		}
	
		// If any key is missing, the UI is asked for the settings and work_dir stays null; loading
		// from the cache still goes ahead.
		if(fail > 0)
			send_call("config_ask", (Object)config_items);
		else
			work_dir = new File(config_items[3][2]);
		
		// A failure here is reported, and the command loop still starts.
		try
		{
			data_load_from_db();
			schedule_file_load();
		}
		catch(Exception e)
		{
			send_call("error", e);
		}
	
		for(;;)
		{
			try
			{
				// take blocks until a command arrives, so the loop never ends on its own.
				Closure cmd = commands.take();
				cmd.call();
			}
			catch(Vie_scolaire.Error e)
			{
				send_call("error", e);
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	void data_load_from_db()
	{
		// Keyed by id, so each row of the join table can be turned into the matching objects.
		HashMap<String,VS.Class> classes = new HashMap<String, VS.Class>();
		HashMap<String,VS.Student> students = new HashMap<String, VS.Student>();
	
		String[] cols_clst = { "id", "name" };
	
		Cursor c = db.query("classes", cols_clst,
			null, null, null, null, "name");
		while(c.moveToNext())
		{	
			VS.Class cl = new VS.Class();
			cl.id = c.getString(0);
			cl.name = c.getString(1);
			cl.students = new ArrayList<VS.Student>();
			classes.put(cl.id, cl);
		}
		c.close();
	
		c = db.query("students", cols_clst,
			null, null, null, null, null);
		while(c.moveToNext())
		{	
			VS.Student st = new VS.Student();
			st.id = c.getString(0);
			st.name = c.getString(1);
			students.put(st.id, st);
		}
		c.close();
	
		String[] cols_inclass = { "class", "student" };
		c = db.query("student_in_class", cols_inclass,
			null, null, null, null, null);
		while(c.moveToNext())
		{
			VS.Class cl = classes.get(c.getString(0));
			VS.Student st = students.get(c.getString(1));
			// A student listed in two classes is added as the same object to both lists.
			cl.students.add(st);
		}
		c.close();
	
		// Insertion follows HashMap iteration over ids, so the query's name order is not kept.
		class_by_name = new LinkedHashMap<String,VS.Class>();
		for(VS.Class cl : classes.values())
		{
			Collections.sort(cl.students);
			class_by_name.put(cl.name, cl);
		}
	
		String[] cols_periods = { "id", "start", "end" };
		c = db.query("periods", cols_periods,
			null, null, null, null, "id");
		// 31 slots, indexed directly by period id.
		vie_scolaire_periods = new Object[31][];
		
		while(c.moveToNext())
		{
			int id = c.getInt(0);
			Object[] row = new Object[3];
			row[0] = id;
			row[1] = c.getString(1);
			row[2] = c.getString(2);
			vie_scolaire_periods[id] = row;
		}
		c.close();
	}
	
	void data_load_from_server()
	{
		// Only class names found in the current timetable are fetched, so schedule_file_load must
		// already have filled schedule.
		login();
		
		// On a Saturday or Sunday this gives Monday's date, so rosters and periods follow the next
		// school day.
		GregorianCalendar date = date_next_open();
	
		TreeSet<String> my_classes = new TreeSet<String>();
		for(VS.Course c : schedule) my_classes.add(c.clas.name);
	
		// Obtient les périodes pour la date en cours
		send_call("progress", "Chargement\np\u00e9riodes");
	
		global_periods = vie_scolaire.query_periods(date);
		
		// Obtient les classes du service
	
		send_call("progress", "Chargement\nclasses");
	
		List<Vie_scolaire.Item> all_classes = vie_scolaire.query_classes();
		ArrayList<VS.Class> classes = new ArrayList<VS.Class>();
	
		HashMap<String,String> cl_map = new HashMap<String,String>();
	
		// The server list is turned into a name-to-id map so that timetable names can be looked
		// up.
		for(Vie_scolaire.Item item : all_classes)
			cl_map.put(item.val, item.key);
	
		for(String cname : my_classes)
		{
			send_call("progress", "Chargement\n"+cname);
	
			VS.Class cl = new VS.Class();
			cl.name = cname;
			cl.id = cl_map.get(cl.name);
	
			// An unknown name is reported and skipped, and the other classes still load.
			if(cl.id == null)
			{
				send_call("error", new Exception("Classe inconnue: "+cl.name));
				continue;
			}
	
			cl.students = new ArrayList<VS.Student>();
	
			List<Vie_scolaire.Item> students = vie_scolaire.query_students(date, cl.id);
	
			warn("found %d students for %s",
				students.size(), cl.name);
			for(Vie_scolaire.Item item : students)
			{
				VS.Student st = new VS.Student();
				st.id = item.key;
				st.name = item.val;
				cl.students.add(st);
			}
	
			classes.add(cl);
		}
	
		// Replaces the whole map, so cached classes that are not in the timetable are dropped.
		class_by_name = new LinkedHashMap<String,VS.Class>();
		for(VS.Class cl : classes)
			class_by_name.put(cl.name, cl);
	}
	
	void data_save_to_db()
	{
		send_call("progress", "Enregistrement");
		SQLiteDatabase db = db_opener.getWritableDatabase();
		// A single transaction covers the config, the periods and the class lists.
		db.beginTransaction();

		// Enregistre les informations de config

		db.delete("vsconfig", null, null);
		String[] vsconfig = vie_scolaire.config_get();
		// The array is read as flat key, value pairs, two entries per row.
		for(int i=0; i<vsconfig.length; i+=2)
		{
			String[] bind = { vsconfig[i], vsconfig[i+1] };
			db.execSQL("INSERT INTO vsconfig VALUES (?, ?)", bind);
		}

		// Enregistre les périodes

		db.delete("periods", null, null);
		for(Vie_scolaire.Item item : global_periods)
		{
			// Stores id, start and end in the columns that data_load_from_db reads back into
			// vie_scolaire_periods.
			Object[] bind = { item.id, item.val, item.val2 };
			db.execSQL("INSERT INTO periods VALUES (?, ?, ?)", bind);
		}

		// Enregistre les listes de classes

		db.delete("student_in_class", null, null);
		db.delete("students", null, null);
		db.delete("classes", null, null);
		
		// A student who is in several classes is inserted into students once, while a membership
		// row is written for each class.
		HashMap<String,VS.Student> st_map = new HashMap<String,VS.Student>();
		for(VS.Class cl : class_by_name.values())
		{
			String[] bind = { cl.id, cl.name };
			db.execSQL("INSERT INTO classes VALUES (?, ?)", bind);
			for(VS.Student st : cl.students)
			{
				if(st_map.get(st.id) == null)
				{
					String[] bind2 = { st.id, st.name };
					db.execSQL("INSERT INTO students VALUES (?, ?)", bind2);
					st_map.put(st.id, st);
				}
				String[] bind3 = { cl.id, st.id };
				db.execSQL("INSERT INTO student_in_class VALUES (?, ?)", bind3);
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		
		// Reloads so that the in-memory classes have sorted student lists, as they do when read
		// from the cache.
		data_load_from_db();

		send_call("progress", (String)null);
		send_call("message", "Classes charg\u00e9es");
		// Writes a template only when no service.txt exists yet.
		schedule_file_create();
	}
	
	void schedule_file_load()
	{
		File serv_file = new File(work_dir, "service.txt");
	
		String service = "";
		try
		{
			FileReader f = new FileReader(serv_file);
			StringBuilder s = new StringBuilder();
			for(;;)
			{
				char[] buf = new char[65536];
				int r = f.read(buf);
				// read returns -1 at end of file, which ends the loop.
				if(r <= 0) break;
				s.append(buf, 0, r);
			}
			f.close();
			service = s.toString();
		}
		catch(Exception e)
		{
			send_call("message", "Pas de service");
		}
	
		schedule = new ArrayList<VS.Course>();
	
		int error = 0;
		for(String line : service.split("\n"))
		{
			// A line starting with # is skipped and not counted as an error.
			if(line.startsWith("#")) continue;
			// Example: "cours lundi 8h00 9h00 4 A" gives day "lundi", start "8h00", end "9h00" and
			// class "4 A". The class name may contain spaces, but both of its ends must be
			// non-space.
			Matcher m = Pattern.compile("^cours\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+(\\S.*\\S)\\s*$",
				Pattern.DOTALL).matcher(line);
			if(m.find())
			{
				VS.Course c = new VS.Course();
				c.day_name = m.group(1);
				c.start = m.group(2);
				c.end = m.group(3);
				c.clas = class_by_name.get(m.group(4));
				// A class missing from the cache gets a placeholder that has a name but no id and
				// no students, so data_load_from_server can still collect the name.
				if(c.clas == null)
				{
					c.clas = new VS.Class();
					c.clas.name = m.group(4);
				}
				// run_get_courses compares the resulting day_id with Calendar.DAY_OF_WEEK.
				c.set_day_id();
				schedule.add(c);
			}
			else error++;
		}
	
		if(error > 0) send_call("message", "Erreurs de service");
	}
	
	String config_get(String key)
	{
		String s = null;
		String[] cols = { "value" };
		String[] bind = { key };
		Cursor c = db.query("config", cols, "key = ?", bind, null, null, null);
		// Returns null unless exactly one row matches the key.
		if(c.getCount() == 1) { c.moveToNext(); s = c.getString(0); }
		c.close();
		return s;
	}
	
	void login()
	{
		// Connects once per thread life, and again after a failed login. Later calls reuse the session.
		if(vie_scolaire == null)
		{
			send_call("progress", "Connexion");
			Vie_scolaire vs = new Vie_scolaire(
				config_items[0][2], config_items[1][2], config_items[2][2]);
			String[] config = { "date_origin", "15/07/2013" };
			// The service object starts with the periods read from the local cache.
			vs.init_data(config, vie_scolaire_periods);
			vs.login();
			vie_scolaire = vs;
		}
	}

	GregorianCalendar date_today()
	{
		// The rebuilt calendar keeps only year, month and day, so its time is midnight local time.
		GregorianCalendar d = new GregorianCalendar();
		return new GregorianCalendar(d.get(Calendar.YEAR),
			d.get(Calendar.MONTH),
			d.get(Calendar.DAY_OF_MONTH));
	}
	
	GregorianCalendar date_next_open()
	{
		GregorianCalendar d = date_today();
		
		for(;;)
		{
			// Example: from a Saturday the date moves to Sunday, then to Monday, and Monday is
			// returned.
			switch(d.get(Calendar.DAY_OF_WEEK))
			{
			case Calendar.SATURDAY:
			case Calendar.SUNDAY:
				d.add(Calendar.DAY_OF_MONTH, 1);
				break;
			default:
				return d;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Commands
	////////////////////////////////////////////////////////////////

	void run_save_config(String[][] cfg)
	{
		// Replaces the whole config table with each row's key at index 0 and value at index 2,
		// matching the config_items layout. Settings are only read when run() starts, so the UI is
		// then told to restart.
		SQLiteDatabase db = db_opener.getWritableDatabase();
		db.beginTransaction();
		db.delete("config", null, null);
		for(int i=0; i<cfg.length; i++)
		{
			String[] bind = { cfg[i][0], cfg[i][2] };
			db.execSQL("INSERT INTO config VALUES (?, ?)", bind);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		send_call("exit", "Relancer l'application");
	}

	void run_load_all()
	{
		// The server load uses the current schedule. After saving, the timetable is parsed again
		// so that its courses point to the new classes.
		data_load_from_server();
		data_save_to_db();
		data_load_from_db();
		schedule_file_load();
	}
	
	void run_get_courses()
	{
		GregorianCalendar date = date_today();
		int week_day = date.get(Calendar.DAY_OF_WEEK);
		List<VS.Course> courses = new ArrayList<VS.Course>();
		// The matching Course objects from schedule get today's date and are handed to the UI as
		// they are, without copies.
		for(VS.Course c : schedule)
			if(c.day_id == week_day) { c.date = date; courses.add(c); }
		send_call("courses_list", courses);
	}
	
	void run_post_absent(VS.Course course)
	{
		// A student's state picks the entry: 0 sends nothing, 1 sends "abs" and 2 sends "pre".
		String[] state_cmd = { null, "abs", "pre" };
		LinkedHashMap<String,String> abs = new LinkedHashMap<String,String>();
		warn("post absent %s %s %s %s",
			course.date, course.start, course.end, course.clas.id);
		for(VS.Student st : course.clas.students)
		{
			String cmd = state_cmd[st.state];
			if(cmd == null) continue;
			abs.put(st.id, cmd);
		}
		login();
		send_call("progress", "Envoi");
		vie_scolaire.post_absent(course.date, course.start, course.end, course.clas.id, abs);
		send_call("progress", (String)null);
		send_call("message", "Envoy\u00e9");
	}
	
	void schedule_file_create()
	{
		work_dir.mkdirs();
		File serv_file = new File(work_dir, "service.txt");
		
		try
		{
			// createNewFile returns false if the file exists. The exception this throws is caught
			// silently, so an existing timetable is never overwritten.
			if(!serv_file.createNewFile()) throw new IOException();
			StringBuilder service = new StringBuilder();
			
			for(VS.Class cl : class_by_name.values())
				service.append("# cours jour XXhXX XXhXX "+cl.name+"\n");
			
			FileWriter w = new FileWriter(serv_file);
			w.write(service.toString());
			w.close();
			send_call("message", "Fichier service.txt cr\u00e9\u00e9");
		}
		catch(IOException e)
		{
		}
	}
	
	public void do_save_config(String[][] cfg)
	{
		// The config array is wrapped in an Object[] so that it is passed as one argument.
		commands.add(new Closure(this, "run_save_config").set_args(new Object[] { cfg }));
	}
	
	public void do_load_all()
	{
		commands.add(new Closure(this, "run_load_all"));
	}

	public void do_get_courses()
	{
		commands.add(new Closure(this, "run_get_courses"));
	}
	
	public void do_post_absent(VS.Course course)
	{
		commands.add(new Closure(this, "run_post_absent").set_args(course));
	}

	void send_message(int type, Object obj)
	{
		Message msg = client.obtainMessage(type, null);
		msg.obj = obj;
		msg.sendToTarget();
	}
	
	void send_call(String name, Object... args)
	{
		// The payload is a two-element array holding the name to call and its argument array.
		Object[] obj = { name, args };
		send_message(70, obj);
	}
	
	public void warn(String fmt, Object... args)
	{
		Log.i("Vie_scolaire", String.format(fmt, args));
	}
	
	class Database extends SQLiteOpenHelper
	{
		Database(Context context)
		{
			// Opens the database named "info" at schema version 1; onCreate builds the tables on
			// first use.
			super(context, "info", null, 1);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			throw new RuntimeException("Upgrade not implemented");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(
			"CREATE TABLE config "+
				"(key STRING PRIMARY KEY, "+
				"value STRING);");
			db.execSQL(
			"CREATE TABLE vsconfig "+
				"(key STRING PRIMARY KEY, "+
				"value STRING);");
			db.execSQL(
			"CREATE TABLE classes "+
				"(id STRING PRIMARY KEY, "+
				"name STRING);");
			db.execSQL(
			"CREATE TABLE students "+
				"(id STRING PRIMARY KEY, "+
				"name STRING);");
			// The join table has no key, so the same membership could be stored twice.
			db.execSQL(
			"CREATE TABLE student_in_class "+
				"(class REFERENCES classes(id), "+
				"student REFERENCES students(id));");
			db.execSQL(
			"CREATE TABLE periods "+
				"(id INTEGER, "+
				"start STRING, "+
				"end STRING);");
		}
	}
	
	class Course
	{
		String day;
		String start;
		String end;
		String cl;
	}
}
