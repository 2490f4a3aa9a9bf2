/*
 * Stand-in for a school's "la vie scolaire" web service, not the real one: a small HTTPS server
 * written from what Vie_scolaire sends and reads, for the tests. It serves the school of a text
 * file (stubs/school.txt is one) on 127.0.0.1:443 for any name that resolves there (stubs/hosts).
 */
package la_vie_scolaire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class Server {
  /** Period ids count the days from this date, 30 ids a day: (days * 30) + slot. */
  static final LocalDate origin = LocalDate.of(2013, 7, 15);
  static final DateTimeFormatter date_format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
  static Server server;

  /**
   * The registers received, by "class date start-end": each student id marked gives "absent" or
   * "présent".
   */
  public static final Map<String, Map<String, String>> registers = new ConcurrentHashMap<>();

  String username;
  String password;
  Map<Integer, String[]> periods = new TreeMap<>();
  Map<String, String> classes = new LinkedHashMap<>();
  Map<String, Map<String, String>> students = new HashMap<>();
  Set<String> sessions = ConcurrentHashMap.newKeySet();

  /**
   * Starts the server once for this JVM, with the school of the given file.
   */
  public static synchronized void start(String school_file) throws Exception {
    if (server != null)
      return;
    server = new Server();
    for (String line : Files.readAllLines(Paths.get(school_file), StandardCharsets.UTF_8)) {
      String[] f = line.trim().split("\\s+", 4);
      if (f[0].equals("user")) {
        server.username = f[1];
        server.password = f[2];
      } else if (f[0].equals("period")) {
        server.periods.put(Integer.parseInt(f[1]), new String[] { f[2], f[3] });
      } else if (f[0].equals("class")) {
        server.classes.put(f[1], line.trim().split("\\s+", 3)[2]);
        server.students.put(f[1], new LinkedHashMap<String, String>());
      } else if (f[0].equals("student")) {
        server.students.get(f[1]).put(f[2], f[3]);
      }
    }
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    https.createContext("/", server::handle);
    https.start();
  }

  void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> form = parse_form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String login_page = "/cas/login?" + ex.getRequestURI().getRawQuery();
    if (path.equals("/cas/login") && ex.getRequestMethod().equals("POST")
        && username.equals(form.get("username")) && password.equals(form.get("password"))) {
      String session = UUID.randomUUID().toString();
      sessions.add(session);
      ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
      redirect(ex, "https://" + ex.getRequestHeaders().getFirst("Host") + "/vsn.main/");
    } else if (path.equals("/cas/login")) {
      reply(ex, 200, "<html><body><form id=\"fm1\" action=\"" + login_page + "\" method=\"post\">"
        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
        + "<input type=\"hidden\" name=\"lt\" value=\"e1s1\"/></form></body></html>");
    } else if (!sessions.contains(session(ex))) {
      redirect(ex, "/cas/login?service=" + ex.getRequestURI());
    } else if (path.equals("/vsn.main/")) {
      reply(ex, 200, "<html><body>Vie scolaire</body></html>");
    } else if (path.equals("/vsn.main/absence/getHoraires")) {
      long day = days(form.get("date"));
      StringBuilder s = new StringBuilder();
      for (Map.Entry<Integer, String[]> p : periods.entrySet())
        s.append(s.length() == 0 ? "" : ",").append("{\"id\":" + (day * 30 + p.getKey())
          + ",\"heureDebut\":\"" + p.getValue()[0] + "\",\"heureFin\":\"" + p.getValue()[1] + "\"}");
      reply(ex, 200, "{\"sequences\":[" + s + "]}");
    } else if (path.equals("/vsn.main/absence/changeGrpEtDIvlist")) {
      StringBuilder s = new StringBuilder("<select><option value=\"null\">Choisir</option>");
      for (Map.Entry<String, String> c : classes.entrySet())
        s.append("<option value=\"" + c.getKey() + "\">" + c.getValue() + "</option>");
      reply(ex, 200, s + "</select>");
    } else if (path.equals("/vsn.main/absence/getEleveList")) {
      StringBuilder s = new StringBuilder("<table>");
      Map<String, String> list = students.getOrDefault(form.get("idGrpDiv"), Collections.emptyMap());
      for (Map.Entry<String, String> st : list.entrySet())
        s.append("<tr><td class=\"nom\" id=\"nom_" + st.getKey() + "\">" + st.getValue() + "</td></tr>");
      reply(ex, 200, s + "</table>");
    } else if (path.equals("/vsn.main/absence/enregistrer")) {
      reply(ex, 200, record(form));
    } else {
      reply(ex, 404, "Not found");
    }
  }

  /**
   * Keeps a register if its class, students and periods are known, and answers as the service does.
   */
  String record(Map<String, String> form) {
    String clas = form.get("selGrpEtDiv");
    long day = days(form.get("dateCal"));
    long start = Long.parseLong(form.get("heureDeb"));
    long end = Long.parseLong(form.get("heureFin"));
    if (!classes.containsKey(clas) || start / 30 != day || end / 30 != day || start > end
        || !periods.containsKey((int) (start % 30)) || !periods.containsKey((int) (end % 30)))
      return "{\"responseCode\":\"KO\",\"message\":\"Saisie invalide\"}";
    Map<String, String> marks = new TreeMap<>();
    for (Map.Entry<String, String> f : form.entrySet()) {
      if (!f.getKey().startsWith("pre"))
        continue;
      String id = f.getKey().substring(3);
      if (!students.get(clas).containsKey(id) || !f.getValue().matches("col[12]"))
        return "{\"responseCode\":\"KO\",\"message\":\"Élève inconnu : " + id + "\"}";
      marks.put(id, f.getValue().equals("col1") ? "présent" : "absent");
    }
    registers.put(clas + " " + form.get("dateCal") + " " + periods.get((int) (start % 30))[0] + "-"
      + periods.get((int) (end % 30))[1], marks);
    return "{\"responseCode\":\"OK\",\"message\":\"Saisie enregistrée\"}";
  }

  static long days(String date) {
    return ChronoUnit.DAYS.between(origin, LocalDate.parse(date, date_format));
  }

  static String session(HttpExchange ex) {
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    return cookie == null ? "" : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
  }

  static Map<String, String> parse_form(String body) {
    Map<String, String> form = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty())
        continue;
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
        kv.length < 2 ? null : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return form;
  }

  static void redirect(HttpExchange ex, String location) throws IOException {
    ex.getResponseHeaders().add("Location", location);
    reply(ex, 302, "Redirection");
  }

  /** Pages are UTF-8 bytes, under a Content-Type that names no charset. */
  static void reply(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "text/html");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
