package org.dalvavia.vie_scolaire;

import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Plain data holders: a Class owns its Student list, a Course points at one Class together with
 * its day and times, and each Student carries its roll-call state and current tag view.
 */
public class VS {
  public static class Class {
    String id;
    String name;
    List<Student> students;
  }

  public static class Course {
    int day_id;
    String day_name;
    GregorianCalendar date;
    String start;
    String end;
    Class clas;

    void set_day_id() {
      // Index 0 is null, so values run from 1 (dim) to 7 (sam), the same numbering as Calendar's
      // SUNDAY to SATURDAY; for example, "mer" gives 4, and an unknown name throws.
      String [] d = new String [] { 
        null, "dim", "lun", "mar", "mer", "jeu", "ven", "sam"
      };
      for (int i = 1; i <= 7; ++i)
        if (day_name.equals(d[i])) {
          day_id = i;
          return;
        }
      throw new RuntimeException("Unknown day: " + day_name);  
    }
  }

  public static class Student implements Comparable<Student> {
    String id;
    String name;
    int state;
    TextView view_tag;

    @Override
    public int compareTo(Student s) {
      // Orders students by name.
      return name.compareTo(s.name);
    }
  }


}
