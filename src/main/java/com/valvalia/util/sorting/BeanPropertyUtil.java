/*
 * Reads a named JavaBean property from any object by reflection, caching the getter under a
 * class-and-name key so later reads skip introspection; getProperty reports every failure as
 * IllegalArgumentException.
 */
package com.valvalia.util.sorting;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public class BeanPropertyUtil {
  private BeanPropertyUtil() {}

  private static Map map = new WeakHashMap();

  public static Object getProperty(String name, Object instance)
    throws IllegalArgumentException
  {
    try {
      Method read = getReadMethod(name, instance);
      if (read == null)
      {
        throw new IllegalArgumentException("Cannot find instance with property '" + name + "'");
      }
      return read.invoke(instance, null);
    } catch (Exception e) {
      // Every failure, including a null instance, a missing getter or an exception from the
      // getter, is rewrapped here, keeping only the original message.
      throw new IllegalArgumentException("Problem accessing property '" + name + "': " + e.getMessage());
    }
  }

  private static Method getReadMethod(String name, Object instance) throws IllegalArgumentException, IntrospectionException {
    // For a java.util.Date instance and "time", the key is "class java.util.Date#time".
    String id = instance.getClass() + "#" + name;
    Method read = (Method)map.get(id);
    if (read == null) {
      // Any BeanInfo class the bean or its superclasses declare is used.
      BeanInfo info = Introspector.getBeanInfo(instance.getClass(), Introspector.USE_ALL_BEANINFO);

      PropertyDescriptor[] pds = info.getPropertyDescriptors();
      for (int i = 0; i < pds.length; i++) {
        PropertyDescriptor pd = pds[i];
        if (name.equals(pd.getName())) {
          read = pd.getReadMethod();
          map.put(id, read);
          break;
        }
      }

    }

    // A property without a read method leaves read null, so it also ends up here.
    if (read == null) {
      throw new IllegalArgumentException("Cannot find instance with property '" + name + "'");
    }
    return read;
  }
}
