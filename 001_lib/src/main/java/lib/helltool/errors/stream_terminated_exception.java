/*
 * Turns a byte-encoded JRuby scope held in a string into an IRScope, running it under a new
 * runtime from main or returning it unexecuted from loadIR.
 */
package lib.helltool.errors;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * <p>
 * 컴파일된 Ruby 스크립트 lib/helltool/errors/stream_terminated_exception.rb 의 IR 을 불러와 실행합니다.
 * </p>
 */
public class stream_terminated_exception {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/errors/stream_terminated_exception.rb"));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The type parameter named Throwable shadows java.lang.Throwable, so the cast is erased and
     * checked exceptions, such as the encoding error from getBytes, leave undeclared; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <Throwable extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable cause) throws Throwable {
        throw (Throwable) cause;
    }
}
