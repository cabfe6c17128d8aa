/*
 * Class loader that returns JdbcDriverDescriptor's isolated driver class whenever a known driver
 * class name is requested. Any other name goes to the wrapped loader (the thread's context loader
 * at construction time by default), or to the standard parent chain when that loader is null.
 */
package com.valdavio.jdbc;

import java.util.HashMap;

public class IsolatedDriverClassLoader extends ClassLoader {
  /**
   * Maps each driver class name to its enum constant name, filled once from every constant in the
   * constructor.
   */
  private HashMap<String, String> classLookup = new HashMap<>();
  private ClassLoader wrappedClassLoader;

  public IsolatedDriverClassLoader() {
    this(Thread.currentThread().getContextClassLoader());
  }

  public IsolatedDriverClassLoader(ClassLoader wrappedClassLoader) {
    for (JdbcDriverDescriptor val : JdbcDriverDescriptor.values()) {
      classLookup.put(val.driverClassName(), val.name());
    }
    this.wrappedClassLoader = wrappedClassLoader;
  }

  @Override
  public Class loadClass(String className) throws ClassNotFoundException {
    String enumNameForClassName = classLookup.get(className);
    if (enumNameForClassName != null) {
      return JdbcDriverDescriptor.valueOf(enumNameForClassName).isolatedDriverClass();
    } else if (wrappedClassLoader != null) {
      return wrappedClassLoader.loadClass(className);
    } else {
      return super.loadClass(className);
    }
  }
}
