/*
 * Integration tests that run the built jar in a child JVM inside a fresh temporary directory, then
 * check its exit code and its combined output. start builds the java -jar command, runs it with
 * that directory as the working directory, captures stdout and stderr into output, and returns the
 * exit code. The assertions read output, so start must run before them. The tests cover a Ruby
 * script run through JRuby, loading a path that is not compiled Ruby, and JDBC drivers loaded in
 * isolated class loaders.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookerJarMainIT {
  @TempDir Path dir;

  /**
   * Combined stdout and stderr of the last start call, passed as the assertion message so that a
   * failure shows what the child printed.
   */
  private String output;

  private int start(String... args) throws Exception {
    // The first three slots hold the running JDK's java launcher, -jar and the jar path, and the
    // caller's args are copied in from index 3.
    String[] command = new String[args.length + 3];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    command[1] = "-jar";
    // The jar path resolves against the test JVM's working directory rather than dir, because the
    // child process runs in dir.
    command[2] = new File("target/001_lib.jar").getAbsolutePath();
    System.arraycopy(args, 0, command, 3, args.length);
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot stall on a full pipe, and stderr is
    // merged in so one stream holds everything.
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  @Test
  void runsAScriptThroughJRubyWithItsOwnTmpDir() throws Exception {
    Path script = dir.resolve("script.rb");
    Files.writeString(script, String.join("\n",
        "puts java.lang.System.getProperty('java.io.tmpdir')",
        "puts Java::ComValdavioNumeric::Numeric.isNumericString('12.5')",
        "exit 3"));
    assertEquals(3, start(script.toString()), output);
    // The script prints the JVM's temp directory, expected as ./.tmp relative to dir, then true
    // for isNumericString('12.5'), and the exit 3 above must come back as the process exit code.
    assertTrue(output.contains("./.tmp\ntrue\n"), output);
    assertTrue(Files.isDirectory(dir.resolve(".tmp")));
  }

  @Test
  void loadingAScriptClassReachesItsEmptyIR() throws Exception {
    assertNotEquals(0, start("-e", "load 'lib/helltool/version.class'"));
    assertTrue(output.contains("lib/helltool/version.class is not compiled Ruby"), output);
  }

  @Test
  void loadsAVendorDriverIsolatedFromTheProgramsClassPath() throws Exception {
    // A path relative to the test's working directory, handed to getCustomDriver as a jar to load
    // the named driver class from.
    String trinoJar = new File("../007_jdbc/target/driver/trino-dependencies.jar").getAbsolutePath();
    assertEquals(0, start("-e", String.join("\n",
        "jdbc = Java::ComValdavioJdbc",
        "k = jdbc::JdbcDriverDescriptor::TRINO.isolatedDriverClass",
        "puts k.getName, k.getClassLoader.getParent == java.lang.ClassLoader.getPlatformClassLoader",
        "puts k.newInstance.acceptsURL('jdbc:trino://127.0.0.1:1')",
        "puts jdbc::JdbcDriverDescriptor::PRESTO.getCustomDriver('" + trinoJar + "', 'io.trino.jdbc.TrinoDriver').getClass.getName",
        "begin; jdbc::JdbcDriverDescriptor::HIVE.isolatedDriverClass; rescue java.lang.NullPointerException; puts 'no hive2_v0_x jar'; end")), output);
    // The lines in order: the wrapper class name, its loader's parent being the platform loader,
    // acceptsURL, the custom driver's class, and the rescue message for HIVE.
    assertTrue(output.contains("com.valdavio.jdbc.TrinoWrapper\ntrue\ntrue\nio.trino.jdbc.TrinoDriver\nno hive2_v0_x jar\n"), output);
  }
}
