/*
 * Drives a school-life web service over HTTP: it logs in through a CAS form, then posts forms to
 * list classes, students and the day's time slots, and records attendance. Every request goes
 * through one shared HttpClient, so the session cookies that login receives are reused by later
 * calls. Time slots live in period_origin, period_start and period_end, which init_data restores
 * from saved config and query_periods_for_date fills and cross-checks. period_id turns a date and
 * slot into the server's sequence number from that state. Any failure ends in die, which throws
 * the inner Error.
 */
package org.dalvavia.vie_scolaire;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Vie_scolaire
{
	Logger logger;
	/**
	 * Formats like String.format and logs the result at INFO level.
	 */
	public void	warn(String fmt, Object ... args) {
		logger.info(String.format(fmt, args));
	}

	String	username;
	String	password;
	String	prefix;
	/**
	 * Start year of the current school year, counted from August, so a date in March 2024 gives
	 * 2023.
	 */
	int	school_year;
	/**
	 * Day whose sequence ids start at zero; ids advance by 30 per day from it, so id 95 is slot 5
	 * three days later.
	 */
	GregorianCalendar	period_origin;
	/**
	 * Indexed by slot number within a day (id % 30), with 31 entries; a null entry means that
	 * slot's time is not yet known.
	 */
	String[]	period_start;
	String[]	period_end;
	HttpClient	httpclient;

	public Vie_scolaire(String u, String p, String d) {
		// Runs first so the logger and logging properties are set before anything else.
		init();
		username = u;
		password = p;
		prefix = "https://" + d + ".la-vie-scolaire.fr";

		GregorianCalendar	date = new GregorianCalendar();
		school_year = date.get(Calendar.YEAR);
		if (date.get(Calendar.MONTH) < Calendar.AUGUST)
			school_year--;

		httpclient = new DefaultHttpClient();
	}

	void	init()
	{
		// Sends commons-logging through SimpleLog and keeps HttpClient's own logging at ERROR.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime",    "true");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "ERROR");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire", "ERROR");
		logger = Logger.getLogger(getClass().getPackage().getName());
	}

	public void	debug()
	{
		// Raises HttpClient header and wire logging for tracing requests.
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "DEBUG");
		System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "DEBUG");
		java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel( java.util.logging.Level.FINEST );
		java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel( java.util.logging.Level.FINEST );
	}


	void	die(String fmt, Object ... args)
	{
		// Always throws, so code after a die call never runs.
		throw new Error(String.format(fmt, args));
	}

	/**
	 * Reads until read returns zero or end of stream (-1), allocating a fresh 64K-char buffer on
	 * each pass; the reader is left open.
	 */
	String	read_from_stream(InputStreamReader islr) throws IOException
	{
		StringBuilder	s = new StringBuilder();
		while (true)
		{
			char[]	buf = new char[1<<16];
			int	r = islr.read(buf);
			if (r <= 0)
				break;
			s.append(buf, 0, r);
		}
		return s.toString();
	}

	String	read_text_file(String path)
	{
		String	s;
		try
		{
			FileReader fr = new FileReader(path);
			s = read_from_stream(fr);
			fr.close();
		}
		catch (Exception e)
		{
			die("Exception reading " + path + ": " + e);
			// Only satisfies definite assignment, since die never returns.
			s = null;
		}
		return s;
	}

	/**
	 * Returns null if reading the entity fails.
	 */
	String	get_body(HttpResponse r)
	{
		String	s = null;
		try
		{
			InputStream is = r.getEntity().getContent();
			s = read_from_stream(new InputStreamReader(is));
		}
		catch (IOException ex)
		{
		}
		return s;
	}
		
	HttpResponse	process_request(HttpRequestBase req, int expected_status)
	{
		HttpResponse	response = null;
		try
		{
			// BasicResponseHandler throws for statuses of 300 and up, so a 302 reaches the catch.
			// expected_status is compared there, and below for the other statuses.
			BasicResponseHandler handler = new BasicResponseHandler();
			response = httpclient.execute(req);
			String body = handler.handleResponse(response);
			// handleResponse consumes the entity, so the body is stored back as a StringEntity to
			// let get_body read it again.
			response.setEntity(new StringEntity(body));
		}
		catch (HttpResponseException e)
		{
			get_body(response);
			if (e.getStatusCode() != expected_status)
				die("Unexpected status: " + e.getStatusCode() + ": " + e);
		}
		catch (Exception e)
		{
			die("Exception during request: " + e);
		}
		// Covers responses below 300, for example a 200 when 302 was expected.
		if (response.getStatusLine().getStatusCode() != expected_status)
			die("Unexpected status: " + response.getStatusLine().getStatusCode());
		return response;
	}

	/**
	 * fields is a flat list of name, value pairs, sent form-encoded in UTF-8 to prefix + path.
	 */
	HttpResponse	process_post_request(String path, String[] fields, int expected_status)
	{
		HttpPost post = new HttpPost(prefix + path);
		List<NameValuePair> pfields = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			pfields.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		try {
		  post.setEntity(new UrlEncodedFormEntity(pfields, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return process_request(post, expected_status);
	}

	/**
	 * Each match yields an array of groups 1 to cap; DOTALL lets the dot span line breaks.
	 */
	List<String[]>	find_all_matches(String in, int	cap, String re)
	{
		Matcher	m = Pattern.compile(re, Pattern.DOTALL).matcher(in);
		ArrayList<String[]>	result = new ArrayList<String[]>();
		while (m.find())
		{
			String[]	n = new String[cap];
			for (int i = 0; i < cap; i++)
				n[i] = m.group(i + 1);
			result.add(n);
		}

		return result;
	}

	/**
	 * Fatal unless the pattern matches exactly once.
	 */
	String[]	find_one_match(String in, int	cap, String re)
	{
		List<String[]>	result = find_all_matches(in, cap, re);
		if (result.size() != 1)
			die("Failed to find single match: " + re);

		return result.get(0);
	}


	/**
	 * Returns a flat name, value pair array in the same layout that init_data accepts.
	 */
	public String[]	config_get()
	{
		String[]	cfg = new String[2];
		cfg[0] = "date_origin";
		// Empty value while no origin is known; init_data reads it back as no origin.
		cfg[1] = period_origin == null ? "" : date_format(period_origin);

		return cfg;
	}

	/**
	 * config holds flat name, value pairs, and any name other than date_origin is fatal. Each
	 * periods entry is {index, start, end} with index 0 to 30. The slot tables are rebuilt empty
	 * first, so earlier entries are dropped.
	 */
	public void	init_data(String[] config, Object[][] periods)
	{
		for (int i = 0; i < config.length; i += 2)
		{
			if (config[i].equals("date_origin"))
				period_origin = config[i + 1].isEmpty() ? null : date_parse(config[i + 1]);
			else {
				die("Invalid config: %s=%s", config[i], config[i + 1]);
			}
		}

		period_start = new String[31];
		period_end = new String[31];
		for (Object[] p : periods)
		{
			if (p != null)
			{
				int	n = (int) p[0];
				period_start[n] = (String) p[1];
				period_end[n] = (String) p[2];
			}
		}
	}

	int	period_id(GregorianCalendar date, String start, String end)
	{
		long	ms = date.getTimeInMillis() - period_origin.getTimeInMillis();
		// Adding 12 hours before dividing rounds to the nearest whole day, so a one-hour
		// daylight-saving shift still counts as a full day.
		int	days = (int) ((43200000 + ms) / 86400000);

		int	delta = -1;
		// start is looked up in period_start, end in period_end, and the first index that matches
		// wins; giving neither selects slot 1, and giving both is fatal.
		if (start != null)
		{
			if (end != null)
				die("Duplicate period specification");
			for (int i = 0; i < period_start.length && delta < 0; i++)
			{
				if (period_start[i] != null && period_start[i].equals(start))
					delta = i;
			}
		}
		else if (end != null)
		{
			for (int i = 0; i < period_end.length && delta < 0; i++)
			{
				if (period_end[i] != null && period_end[i].equals(end))
					delta = i;
			}
		}
		else
			delta = 1;

		if (delta < 0)
		{
			die("Periode inconnue: %s-%s", start, end);
		}

		// For a date three days after the origin with the start found at index 5, this gives 3 *
		// 30 + 5 = 95.
		return days * 30 + delta;
	}

	public	void	login()
	{
		// Fetches the CAS login page, which must answer 200.
		HttpGet	get_login = new HttpGet(prefix + "/cas/login?service=https%3A%2F%2Fschool.example%2Fvsn.main%2F");
		HttpResponse	res_login = process_request(get_login, 200);
		String	login_page = get_body(res_login);
		
		// The action URL comes from the form with id fm1; a page without it is fatal.
		Matcher	m = Pattern.compile("<form\\s+id=\"fm1\"[^<>]*action=\"([^<>\"]*)\"[^<>]*>(.*?)</form>", Pattern.DOTALL).matcher(login_page);
		String act;
		if (!m.find())
			die("Form not found in login");
		act = m.group(1);
		
		String[]	login_form = {
			"username", username,
			"password", password,
			"lt", "e1s1",
			"_eventId", "submit"
		};
		// act is appended to prefix by process_post_request, and a correct login must answer 302.
		HttpResponse	res_post_login = process_post_request(act, login_form, 302);
		Header	h_redirect = res_post_login.getFirstHeader("Location");
		// A Location redirect is followed and its body is read. The client itself follows the
		// redirects of a GET, so this one ends with 200.
		if (h_redirect != null) {
			HttpGet	get_redirect = new HttpGet(h_redirect.getValue());
			HttpResponse	res = process_request(get_redirect, 200);
			get_body(res);

		} 
	}

	/**
	 * Unchecked exception thrown by die; inside this class the name refers to it rather than
	 * java.lang.Error.
	 */
	class Error extends RuntimeException {
		Error(String s) {
			super(s);
		}
	}

	/**
	 * Shared result record: classes and students fill key and val, and periods fill id, val
	 * (start) and val2 (end).
	 */
	public class Item {
		public int id;
		public String key;
		public String val;
		public String val2;
	}

	public List<Item>	query_classes()
	{
		String[]	form = {"chargeTous", "true"};

		HttpResponse	result = process_post_request("/vsn.main/absence/changeGrpEtDIvlist",  form, 200);
		String html = get_body(result);
		Matcher	m = Pattern.compile("<option[^<>]*value=\"([^\"<>]+)\"[^<>]*>([^<>]+)</option>",
			Pattern.DOTALL).matcher(html);
		ArrayList<Item>	list = new ArrayList<Item>();

		while (m.find())
		{
			String	code = m.group(1);
			String	name = m.group(2);
			// Options whose value is the literal text null are skipped.
			if (code.equals("null"))
				continue;
			Item	c = new Item();
			c.key = code;
			c.val = name;

			list.add(c);
		}
		return list;
	}

	public List<Item>	query_students(GregorianCalendar date, String divcode)
	{
		// With no start or end this is days * 30 + 1, so the request covers slots 1 to 2 of that
		// date, for example 1 and 2 on the origin day itself.
		int	period = period_id(date, null, null);
		String[]	form = {
			"idGrpDiv", divcode,
			"typeSaisie", "absence",
			"sequenceIdDebut", "" + period,
			"sequenceIdFin", "" + (period + 1),
			"date", date_format(date),
			"lieuId", "null"
		};

		HttpResponse	result = process_post_request("/vsn.main/absence/getEleveList", form, 200);
		String html = get_body(result);
		// Captures the id after nom_ and the cell text up to its last non-space character, which
		// drops trailing whitespace.
		Matcher	m = Pattern.compile("<td[^<>]+id=\"nom_(\\w+)\"[^<>]*>([^<>]*[^<>\\s])",
			Pattern.DOTALL).matcher(html);
		ArrayList<Item>	list = new ArrayList<Item>();
		while (m.find())
		{
			String	code = m.group(1);
			String	name = m.group(2);
			Item	c = new Item();
			c.key = code;
			c.val = name;

			list.add(c);
		}
		return list;
	}

	String	date_format(GregorianCalendar date)
	{
		// Gives dd/MM/yyyy, adding 1 because Calendar months start at 0, so 5 March 2024 becomes
		// 05/03/2024.
		return String.format("%02d/%02d/%04d", date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR));
	}

	GregorianCalendar	date_parse(String s)
	{
		// Anchored only at the start, so any text after the year is ignored.
		Matcher	m = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{4})").matcher(s);
		if (!m.find())
		{
			die("Invalid date: %s", s);
		}
	
		return new GregorianCalendar(Integer.parseInt(m.group(3)),
			Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)));
	}

	void	query_periods_for_date(GregorianCalendar date)
	{
		String[]	form = {"date", date_format(date)};

		HttpResponse	result = process_post_request("/vsn.main/absence/getHoraires",  form, 200);
		String html = get_body(result);
		// The sequences array is taken from the response by regex, and it must appear exactly
		// once.
		String seqs_text = find_one_match(html, 1, "\"sequences\":\\[([^\\[\\]]+)\\]")[0];
		List<String[]>	seqs = find_all_matches(seqs_text, 3, "\"id\":(\\d+),\"heureDebut\":\"(\\w+)\",\"heureFin\":\"(\\w+)\"");
		for (String[] seq : seqs)
		{
			int	id = Integer.parseInt(seq[0]);
			// For id 95 this gives delta 3 and index 5, so the origin is the queried date minus
			// three days.
			int	delta = id / 30;
			int	index = id % 30;
			GregorianCalendar	origin = (GregorianCalendar) date.clone();
			origin.add(Calendar.DATE, -delta);

			// The first slot ever seen fixes the origin, and every later slot must give the same
			// day.
			if (period_origin == null)
			{
				period_origin = origin;
				period_start = new String[31];
				period_end = new String[31];
			}
			if (origin.compareTo(period_origin) != 0)
				die("Origines incompatibles: %s != %s", date_format(origin), date_format(period_origin));

			// A slot's start and end times are set once, and any later mismatch for the same index
			// is fatal.
			if (period_start[index] == null)
				period_start[index] = seq[1];
			else if (!period_start[index].equals(seq[1]))
				die("Horaires incompatibles: %s != %s", period_start[index], seq[1]);

			if (period_end[index] == null)
				period_end[index] = seq[2];
			else if (!period_end[index].equals(seq[2]))
				die("Horaires incompatibles: %s != %s", period_end[index], seq[2]);
		}
	}

	/**
	 * Slots accumulate across calls, so the list holds every known slot and not only those of this
	 * date.
	 */
	public List<Item>	query_periods(GregorianCalendar date)
	{
		query_periods_for_date(date);

		ArrayList<Item>	list = new ArrayList<Item>();
		for (int i = 0; i < period_start.length; i++)
		{
			if (period_start[i] == null && period_end[i] == null)
				continue;

			Item	c = new Item();
			c.id = i;
			c.val = period_start[i];
			c.val2 = period_end[i];

			list.add(c);
		}
		return list;
	}

	// abs maps student ids to one of:
	// - "pre": student is present
	// - "abs": student is absent
	// - "ret": not supported yet
	public void	post_absent(GregorianCalendar date, String start, String end, String clas, Map<String, String> abs)
	{
		// The start is resolved through the start-time table and the end through the end-time
		// table, both on the same date.
		int	period_start = period_id(date, start, null);
		int	period_end = period_id(date, null, end);

		HttpPost	post_abs = new HttpPost(prefix + "/vsn.main/absence/enregistrer");
		List<NameValuePair> pfields = new ArrayList<NameValuePair>();
		pfields.add(new BasicNameValuePair("typeSaisie", "absence"));
		pfields.add(new BasicNameValuePair("dateCal", date_format(date)));
		pfields.add(new BasicNameValuePair("selGrpEtDiv", clas));
		pfields.add(new BasicNameValuePair("heureDeb", "" + period_start));
		pfields.add(new BasicNameValuePair("heureFin", "" + period_end));
		pfields.add(new BasicNameValuePair("certification", "checked"));

		// Each student gets a field named pre plus the id, set to col1 when present and col2 when
		// absent.
		for (Map.Entry<String, String> entry : abs.entrySet())
		{
			String	st = entry.getKey();
			String	ab = entry.getValue();
			if (ab.equals("pre"))
				pfields.add(new BasicNameValuePair("pre" + st, "col1"));
			else if (ab.equals("abs"))
				pfields.add(new BasicNameValuePair("pre" + st, "col2"));
			else if (ab.equals("ret"))
			{
				// The late fields are built before die is called, so a ret value always aborts the
				// whole post.
				pfields.add(new BasicNameValuePair("pre" + st, "col1"));
				pfields.add(new BasicNameValuePair("ret" + st, "ret" + st));
				die("ret not supported yet");
			}
			else
				die("Invalid absent value %s", ab);
		}

		try {
			post_abs.setEntity(new UrlEncodedFormEntity(pfields, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		HttpResponse result = process_request(post_abs, 200);
		String text = get_body(result);
		warn("text = '%s'", text);
		// String.matches must cover the whole body, and without DOTALL the dot does not cross line
		// breaks; success needs responseCode OK followed by Saisie enreg.
		if (!text.matches(".*responseCode.:.OK.*Saisie enreg.*"))
			die("Posting failed: %s", text);
	}
}
