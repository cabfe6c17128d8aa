/*
 * Maps each supported JDBC driver to the bundled jar it comes from and to its driver class, and
 * loads that class in its own URLClassLoader whose parent is the system loader's parent, so
 * application classes stay out of the driver's view. isolatedDriverClass copies the bundled
 * dependencies jar, plus an optional sidecar jar, from the classpath root into a new temp
 * directory. It caches the loaded class per constant until resetDriverClass clears it. Constants
 * reporting isCustomDriverRequired instead take a driver from a user-supplied jar or directory
 * through getCustomDriver and getDriverClassFromPath. Methods touching the cached classes
 * synchronize on the constant itself.
 */
package com.valdavio.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Enumerates known jdbc driver dependencies. */
public enum JdbcDriverDescriptor {
  /**
   * Needs both a user-supplied driver and its bundled wrapper: the wrapper class is loaded in
   * isolation and wraps the user's driver instance.
   */
  SPANNER {
    @Override
    protected String projectDirName() {
      return "spanner";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.SpannerWrapper";
    }

    // Loads the user's driver class, instantiates it, and passes it to the first declared
    // constructor of the isolated wrapper class, so the wrapper is expected to declare a single
    // constructor taking that driver. Unlike the inherited version, this one does not store the
    // loaded class in customDriverClass.
    @Override
    public synchronized Driver getCustomDriver(String fileSystemPath, String className) {
      Class driverClassFromJar = getDriverClassFromPath(fileSystemPath, className);
      Class driverWrapper = isolatedDriverClass();

      // the driver from the custom jar is passed to the isolated wrapper's constructor
      try {
        // newInstance calls the public no-argument constructor; any reflective or constructor
        // failure is printed and rethrown unchecked below.
        Driver driverFromCustomJAR = (Driver) driverClassFromJar.newInstance();

        return (Driver)
            driverWrapper.getDeclaredConstructors()[0].newInstance(driverFromCustomJAR);
      } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  HIVE {
    @Override
    protected String projectDirName() {
      return "hive2_v0_x";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.ThreadedHiveDriver";
    }
  },
  HIVE1PLUS {
    @Override
    protected String projectDirName() {
      return "hive2_v1_x";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.ThreadedHiveDriverV1Plus";
    }
  },
  /**
   * Each constant whose projectDirName returns null also overrides isCustomDriverRequired to
   * return true.
   */
  IMPALA {
    @Override
    protected String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.cloudera.impala.jdbc41.Driver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  AS400 {
    @Override
    protected String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.ibm.as400.access.AS400JDBCDriver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  TERADATA {
    @Override
    protected String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.teradata.jdbc.TeraDriver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  MONGOBI {
    @Override
    protected String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.mysql.jdbc.Driver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  SNOWFLAKE {
    @Override
    protected String projectDirName() {
      return "snowflake";
    }

    @Override
    public String driverClassName() {
      return "com.snowflake.client.jdbc.SnowflakeDriver";
    }
  },
  MARIA {
    @Override
    protected String projectDirName() {
      return "maria";
    }

    @Override
    public String driverClassName() {
      return "org.mariadb.jdbc.Driver";
    }
  },
  HANA {
    @Override
    protected String projectDirName() {
      return "hana";
    }

    @Override
    public String driverClassName() {
      return "com.sap.db.jdbc.Driver";
    }
  },
  BIGQUERY {
    @Override
    protected String projectDirName() {
      return "bigquery";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.BigQueryInterface";
    }
  },
  REDSHIFT {
    @Override
    protected String projectDirName() {
      return "redshift";
    }

    @Override
    public String driverClassName() {
      return "com.amazon.redshift.jdbc42.Driver";
    }
  },
  ORACLE {
    @Override
    protected String projectDirName() {
      return "oracle";
    }

    @Override
    public String driverClassName() {
      return "oracle.jdbc.driver.OracleDriver";
    }
  },
  PRESTO {
    @Override
    protected String projectDirName() {
      return "presto";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.UrlAuthenticatingPrestoDriver";
    }
  },
  POSTGRESQL {
    @Override
    protected String projectDirName() {
      return "postgresql";
    }

    @Override
    public String driverClassName() {
      return "org.postgresql.Driver";
    }
  },
  VERTICA {
    @Override
    protected String projectDirName() {
      return "vertica";
    }

    @Override
    public String driverClassName() {
      return "com.vertica.jdbc.Driver";
    }
  },
  DENODO {
    @Override
    protected String projectDirName() {
      return "denodo";
    }

    @Override
    public String driverClassName() {
      return "com.denodo.vdp.jdbc.Driver";
    }
  },
  DENODO7 {
    @Override
    protected String projectDirName() {
      return "denodo7";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.Denodo7Wrapper";
    }
  },
  DENODO8 {
    @Override
    protected String projectDirName() {
      return "denodo8";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.Denodo8Wrapper";
    }
  },
  DREMIO {
    @Override
    protected String projectDirName() {
      return "dremio";
    }

    @Override
    public String driverClassName() {
      return "com.dremio.jdbc.Driver";
    }
  },
  DRUID {
    @Override
    protected String projectDirName() {
      return "druid";
    }

    @Override
    public String driverClassName() {
      return "org.apache.calcite.avatica.remote.Driver";
    }
  },
  DATAVIRTUALITY {
    @Override
    protected String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.datavirtuality.dv.jdbc.Driver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  DB2 {
    @Override
    protected String projectDirName() {
      return "db2";
    }

    @Override
    public String driverClassName() {
      return "com.ibm.db2.jcc.DB2Driver";
    }
  },
  MSSQL {
    @Override
    protected String projectDirName() {
      return "mssql";
    }

    @Override
    public String driverClassName() {
      return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
  },
  ATHENA {
    @Override
    protected String projectDirName() {
      return "athena";
    }

    @Override
    public String driverClassName() {
      return "com.simba.athena.jdbc.Driver";
    }
  },
  QUBOLEPRESTO {
    @Override
    protected String projectDirName() {
      return "qubole";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.QubolePrestoDriver";
    }
  },
  /**
   * projectDirName is widened to public on this constant body; calls made through the enum type
   * still resolve to the protected declaration.
   */
  VECTOR {
    @Override
    public String projectDirName() {
      return null;
    }

    @Override
    public String driverClassName() {
      return "com.ingres.jdbc.IngresDriver";
    }

    @Override
    public boolean isCustomDriverRequired() {
      return true;
    }
  },
  NETEZZA {
    @Override
    protected String projectDirName() {
      return "netezza";
    }

    @Override
    public String driverClassName() {
      return "org.netezza.Driver";
    }
  },
  EXASOL {
    @Override
    protected String projectDirName() {
      return "exasol";
    }

    @Override
    public String driverClassName() {
      return "com.exasol.jdbc.EXADriver";
    }
  },
  CLICKHOUSE {
    @Override
    protected String projectDirName() {
      return "clickhouse";
    }

    @Override
    public String driverClassName() {
      return "ru.yandex.clickhouse.ClickHouseDriver";
    }
  },
  PRESTOSQL {
    @Override
    protected String projectDirName() {
      return "prestosql";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.PrestoSqlWrapper";
    }
  },
  TRINO {
    @Override
    protected String projectDirName() {
      return "trino";
    }

    @Override
    public String driverClassName() {
      return "com.valdavio.jdbc.TrinoWrapper";
    }
  },
  SPARK {
    @Override
    protected String projectDirName() {
      return "spark";
    }

    @Override
    public String driverClassName() {
      return "com.simba.spark.jdbc.Driver";
    }
  };

  /**
   * Default for constants that load from their bundled jar; SPANNER, IMPALA, AS400, TERADATA,
   * MONGOBI, DATAVIRTUALITY and VECTOR override it to return true.
   */
  public boolean isCustomDriverRequired() {
    return false;
  }

  /**
   * Name of the project used to build the driver jar
   *
   * @return project name
   */
  protected abstract String projectDirName();

  /**
   * Fully qualified name of the jdbc driver class
   *
   * @return driver class name
   */
  public abstract String driverClassName();

  /**
   * Cached result of isolatedDriverClass; null means the next call extracts the jars again. Each
   * constant has its own copy, guarded by that constant's monitor.
   */
  protected Class driverClass = null;
  /**
   * Class cached by getCustomDriver; once set, getDriverClassFromPath returns it whatever path or
   * class name it is given.
   */
  protected Class customDriverClass = null;

  /**
   * Resource name of the bundled jar, looked up at the classpath root; for example ORACLE gives
   * oracle-dependencies.jar.
   */
  public String jarFileName() {
    return projectDirName() + "-dependencies.jar";
  }

  /**
   * Optional second jar beside the main one, e.g. oracle-sidecar.jar; when the resource is absent
   * it is simply not copied or added to the classpath.
   */
  public String sidecarJarFileName() {
    return projectDirName() + "-sidecar.jar";
  }

  /**
   * The next isolatedDriverClass call then extracts into a new temp directory and builds a new
   * loader, yielding a distinct Class object.
   */
  public synchronized void resetDriverClass() {
    driverClass = null;
  }

  public synchronized Class isolatedDriverClass() {
    if (driverClass == null) {
      // A leading slash makes the lookup absolute, so the anonymous constant subclass's package
      // does not matter; getResourceAsStream returns null when the resource is absent, which is
      // how the sidecar is detected.
      InputStream jarResource = getClass().getResourceAsStream("/" + jarFileName());
      InputStream sidecarJarResource = getClass().getResourceAsStream("/" + sidecarJarFileName());
      String jarLibPath;
      try {
        // A fresh temp directory per extraction means Files.copy, which fails if the target
        // already exists, never meets an earlier copy.
        jarLibPath = Files.createTempDirectory("looker-tmp").toString();
        Path jarFileSystemPath = Paths.get(jarLibPath, jarFileName());
        Files.copy(jarResource, jarFileSystemPath);

        // If the sidecar jar exists, copy that too
        if (sidecarJarResource != null) {
          Path sidecarJarFileSystemPath = Paths.get(jarLibPath, sidecarJarFileName());
          Files.copy(sidecarJarResource, sidecarJarFileSystemPath);
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }

      // The main jar is listed first, so URLClassLoader, which searches its URLs in order, takes a
      // class present in both jars from the main jar.
      List<File> fileList = new ArrayList<>(Collections.singletonList(new File(jarLibPath, jarFileName())));
      if (sidecarJarResource != null) {
        fileList.add(new File(jarLibPath, sidecarJarFileName()));
      }
      // Cached only on success; if loading throws, driverClass stays null and the next call
      // extracts again.
      driverClass = loadDriverClass(generateClasspathFromJarList(fileList), driverClassName());
    }
    return driverClass;
  }

  /**
   * Obtains the class through getDriverClassFromPath (which reuses customDriverClass when already
   * set), stores it, and instantiates it with its no-argument constructor.
   */
  public synchronized Driver getCustomDriver(String fileSystemPath, String className) {
    customDriverClass = getDriverClassFromPath(fileSystemPath, className);
    try {
      return (Driver) customDriverClass.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * A directory contributes every visible .jar or .zip file directly inside it; any other path is
   * treated as one jar. Example: a directory holding a.jar, b.zip and notes.txt yields two URLs.
   */
  public synchronized Class getDriverClassFromPath(String fileSystemPath, String className) {
    Class classFromPath = customDriverClass;
    if (classFromPath == null) {
      File f = new File(fileSystemPath);
      URL[] urls;
      if (f.isDirectory()) {
        urls = generateClasspathFromDir(f);
      } else {
        urls = generateClasspathFromJarList(Collections.singletonList(f));
      }
      classFromPath = loadDriverClass(urls, className);
    }
    return classFromPath;
  }

  /**
   * Load the driver from a jar in the classpath filtered from the system class loader. There is no
   * security manager, beware the initialization code in jdbc drivers!
   *
   * @param urls classpath entries to load from
   * @param className fully qualified name of the driver class
   * @return class loaded from jar
   */
  protected Class loadDriverClass(URL[] urls, String className) {
    // The parent is the system loader's parent, so the application classpath is invisible and only
    // JDK classes and the given URLs resolve. Each call makes a new loader, so classes from
    // separate calls never share identity.
    URLClassLoader loader =
        new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
    try {
      // initialize=true runs the driver's static initializers now, inside this loader.
      return Class.forName(className, true, loader);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private static URL[] generateClasspathFromDir(File dir) {
    ArrayList<URL> urls = new ArrayList<>();

    // listFiles returns null when the path is not a readable directory or an I/O error occurs.
    File[] files = dir.listFiles();
    if (files == null) {
      throw new RuntimeException("Error scanning directory: " + dir.getAbsolutePath());
    }

    for (File file : files) {
      // Only regular, non-hidden files directly in dir count; subdirectories are not searched.
      if (file.isFile() && !file.isHidden()) {
        if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
          try {
            // Plain file: URLs here, unlike the jar: form that jarUrl builds for single files.
            urls.add(file.toURI().toURL());
          } catch (MalformedURLException murle) {
            throw new RuntimeException("Error building url for file: " + file.toString(), murle);
          }
        }
      }
    }

    return urls.toArray(new URL[1]);
  }

  private static URL[] generateClasspathFromJarList(List<File> files) {
    // One URL per file in the same order, so earlier files win on duplicate class names.
    URL[] urls = new URL[files.size()];
    for (int i = 0; i < files.size(); ++i) {
      urls[i] = jarUrl(files.get(i).getAbsolutePath());
    }

    return urls;
  }

  /**
   * Joins directory and file name first, e.g. ("/tmp/d", "x.jar") gives jar:file:/tmp/d/x.jar!/.
   */
  protected static URL jarUrl(String jarDirPath, String jarFileName) {
    return jarUrl(Paths.get(jarDirPath, jarFileName).toString());
  }

  protected static URL jarUrl(String fullPath) {
    try {
      // The !/ suffix points the jar: URL at the archive's root entry.
      return new URL("jar:file:" + fullPath + "!/");
    } catch (MalformedURLException e) {
      throw new RuntimeException("Why are we making invalid URLs for our jars?");
    }
  }
}
