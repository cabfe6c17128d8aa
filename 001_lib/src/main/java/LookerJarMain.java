/*
 * Starts the application through JarMain, pointing the JVM temp directory at a relative ./.tmp
 * folder and setting JRuby encoding and invokedynamic properties first. The constructor prepares
 * the directory, and launchJRuby adds the properties before the superclass launch.
 */
import java.io.File;
import java.net.URL;

public class LookerJarMain extends JarMain {
  final static String LOOKER_TMP_DIR = "./.tmp";

  LookerJarMain(final String[] args) {
    super(args);
    // Looker uses its own ./.tmp directory in place of the system temp directory
    ensureTmpDir(LOOKER_TMP_DIR);
    // The property is set even if creation failed, and the relative path resolves against the
    // working directory.
    setSystemProperty("java.io.tmpdir", LOOKER_TMP_DIR);
  }

  public static void main(final String[] args) {
    doStart(new LookerJarMain(args));
  }

  @Override
  protected int launchJRuby(final URL[] urls) throws Exception {
    setSystemProperty("jruby.cli.encoding.external", "UTF-8");
    setSystemProperty("jruby.invokedynamic.yield", "false");

    // The properties are set before delegating so that the launch sees them.
    return super.launchJRuby(urls);
  }

  private void ensureTmpDir(String dirPath) {
    File file = new File(dirPath);

    // An existing path, even a plain file, is left as it is.
    if (! file.exists() ) {
      boolean created = false;
      try {
        created = file.mkdir();
      } catch(SecurityException e) {
        System.out.println("error while creating .tmp directory for looker: " + e);
      }
      // After a SecurityException, created is still false, so both messages print; startup goes on
      // either way.
      if (! created) {
        System.out.println(">> ERROR: could not create " + dirPath + " directory in looker folder");
      }
    }
  }
}
