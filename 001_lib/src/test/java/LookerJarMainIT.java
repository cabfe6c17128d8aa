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

  private String output;

  private int start(String... args) throws Exception {
    String[] command = new String[args.length + 3];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    command[1] = "-jar";
    command[2] = new File("target/001_lib.jar").getAbsolutePath();
    System.arraycopy(args, 0, command, 3, args.length);
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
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
    assertTrue(output.contains("./.tmp\ntrue\n"), output);
    assertTrue(Files.isDirectory(dir.resolve(".tmp")));
  }

  @Test
  void aFailingScriptExitsWithAnErrorStatus() throws Exception {
    assertNotEquals(0, start("-e", "raise 'boom'"));
    assertTrue(output.contains("boom"), output);
  }

  @Test
  void loadingAScriptClassReachesItsEmptyIR() throws Exception {
    assertNotEquals(0, start("-e", "load 'lib/helltool/version.class'"));
    assertTrue(output.contains("lib/helltool/version.class is not compiled Ruby"), output);
  }
}
