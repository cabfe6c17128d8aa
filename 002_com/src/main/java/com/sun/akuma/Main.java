/*
 * Exercises daemonizing with a marker file. The non-daemonized process deletes the marker, calls
 * daemonize() and then polls every 200 ms until the marker exists. The daemonized process calls
 * init(), waits one second and creates the marker, which ends that polling.
 */
package com.sun.akuma;

import java.io.File;

public class Main {

  // test function
  public static void main(String[] args) throws Exception {
    Daemon d = new Daemon.WithoutChdir();
    JavaVMArguments.current();
    File indicator = new File("/Users/exampleuser/tmp/tmp_file_yay");
    if (indicator.exists()) {
      indicator.delete();
      System.out.println("deleting");
    }

    if (!d.isDaemonized()) {
      System.out.println("daemonizing");

      d.daemonize();
      // now the parent process should quit
      while (true) {
        if (indicator.exists()) {
          break;
        }
        Thread.sleep(200);
        System.out.println(".");
      }
      return;
    } else {

      System.out.println("YAY");

      // any server initialization
      d.init();
      Thread.sleep(1000);
      indicator.createNewFile();

    }
  }
}
