// Stand-in for the launcher base class JarMain, which no registry serves. It gathers the
// program's jars (every jar in the folder that holds its own jar), runs org.jruby.Main over
// them with the program's arguments, and exits with JRuby's status.
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class JarMain {
  protected final String[] args;

  public JarMain(final String[] args) {
    this.args = args;
  }

  public static void doStart(final JarMain main) {
    int status;
    try {
      status = main.start();
    } catch (Throwable t) {
      t.printStackTrace();
      status = 1;
    }
    System.exit(status);
  }

  protected void setSystemProperty(final String key, final String value) {
    System.setProperty(key, value);
  }

  protected int start() throws Exception {
    File dir = new File(JarMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    List<URL> urls = new ArrayList<>();
    File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
    if (jars != null) {
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
    }
    return launchJRuby(urls.toArray(new URL[0]));
  }

  protected int launchJRuby(final URL[] urls) throws Exception {
    ClassLoader loader = new URLClassLoader(urls, JarMain.class.getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    Class<?> main = loader.loadClass("org.jruby.Main");
    Object status = main.getMethod("run", String[].class).invoke(main.getConstructor().newInstance(), (Object) args);
    return (Integer) status.getClass().getMethod("getStatus").invoke(status);
  }
}
