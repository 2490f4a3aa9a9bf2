/*
 * Adapts Android click, dialog and list-item listeners into a reflective call of one method on a
 * target object. The method is resolved once, by name or as a given Method. Optional bound
 * arguments are put before the listener's own arguments, and exceptions from the call are rethrown
 * unchecked.
 */
package org.dalvavia.vie_scolaire;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// an ugly hack...
public class Closure
implements 
  View.OnClickListener, 
  DialogInterface.OnClickListener,
  AdapterView.OnItemClickListener
{
  Object target;
  Method method;
  Object[] args;

  Closure(Object target, Method method) {
    this.method = method;
    this.target = target;
  }

  /**
   * Searches only the methods declared by the target's own class, not inherited ones; finding
   * none, or more than one with this name, throws at construction.
   */
  Closure(Object target, String method) {
    Method [] methods = target.getClass().getDeclaredMethods();
    Method method_ = null;
    for (Method m: methods) {
      if (m.getName().equals(method))
        if (method_ == null)
          method_ = m;
        else
          throw new RuntimeException("Ambiguous method: " + method);
    }
    if (method_ == null)
      throw new RuntimeException(new NoSuchMethodException(method));
    this.method = method_;
    this.target = target;
  }

  Object call(Object... args) {
    try {
      // Bound arguments go first: with bound (courses) and a dialog click (d, 2), the call becomes
      // method(courses, d, 2).
      if (this.args != null) {
        Object newargs[] = new Object[this.args.length + args.length];
        int i = 0;
        for (Object o: this.args)
          newargs[i++] = o;
        for (Object o: args)
          newargs[i++] = o;
        args = newargs;
      }
      return this.method.invoke(this.target, args);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Unwraps the invoked method's own exception, so a RuntimeException it throws surfaces
      // unchanged.
      Throwable c = e.getCause();
      if (c instanceof RuntimeException)
        throw (RuntimeException) c;
      else
        throw new RuntimeException(c);
    }
  }

  /**
   * Changes this instance, so it affects every listener that shares it.
   */
  Closure set_args(Object... args) {
    this.args = args;
    return this;
  }

  /**
   * Leaves this closure untouched and returns a copy, so one shared field closure can be bound
   * separately for each dialog.
   */
  Closure cset_args(Object... args) {
    Closure c = new Closure(this.target, this.method);
    c.args = args;
    return c;
  }

  @Override
  public void onClick(DialogInterface d, int id) {
    call(d, id);
  }

  @Override
  public void onClick(View v) {
    call(v);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int pos, long id) {
    call(parent, view, pos, id);
  }

}
