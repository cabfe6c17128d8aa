/*
 * Keeps a Ruby script's serialized IR in a string and decodes it into an IRScope, which main runs
 * in a fresh JRuby runtime and loadIR returns for a caller's runtime.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

 public class license_controller {
  private static final String scriptIr = new StringBuilder()
.append("").toString();


   public static void main(String[] args) {
     try {
      

      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char into exactly one byte, so the string's chars come back as the
      // IR bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/controllers/license_controller.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

   public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T)throwable;
  }
 }
