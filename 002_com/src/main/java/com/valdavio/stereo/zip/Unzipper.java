/*
 * Extracts a zip stream into a new temporary directory and returns the directory's absolute path.
 * Entries are read in order from one ZipInputStream, and each is created beneath that directory.
 * Any IOException, including a rejected entry, is rethrown as an unchecked RuntimeException.
 */
package com.valdavio.stereo.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
  public static Path unzipToTemp(InputStream zipFileResourceStream) {
    try {
      // The path is made absolute because each entry's path, built from this string, must share
      // its prefix for the containment check below.
      Path unzippedDirPath = Files.createTempDirectory("stereo_unzip_target").toAbsolutePath();
      try (ZipInputStream inputStream = new ZipInputStream(zipFileResourceStream)) {
        while (true) {
          ZipEntry zipEntry = inputStream.getNextEntry();
          if (zipEntry == null) {
            break;
          } else {
            File fileForUnzip = new File(unzippedDirPath.toString(), zipEntry.getName());
            // Reject entries that would resolve outside the target directory
            if (!fileForUnzip.toPath().normalize().startsWith(unzippedDirPath)) {
              throw new IOException("Zip entry outside of target directory");
            }
            if (zipEntry.isDirectory()) {
              Files.createDirectories(fileForUnzip.toPath());
            } else {
              // Parent directories are created here because a file entry may come with no earlier
              // directory entry for its folder.
              Files.createDirectories(fileForUnzip.getParentFile().toPath());
              try (FileOutputStream outputStream = new FileOutputStream(fileForUnzip)) {
                byte[] buffer = new byte[8192];
                // ZipInputStream.read returns -1 at the end of the current entry, not the whole
                // archive, so this loop copies exactly one entry.
                for (int length = inputStream.read(buffer); length >= 0; length = inputStream.read(buffer)) {
                  outputStream.write(buffer, 0, length);
                }
              }
            }
          }
        }
      }
      return unzippedDirPath;
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  private Unzipper() {}
}
