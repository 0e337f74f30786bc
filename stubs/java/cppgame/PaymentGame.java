/*
 * Stand-in for the C++ game (not rebuilt), its Java face: loads the game's JNI library
 * (stubs/native/paymentgame.c, built by Maven into target/native) and prints and keeps each
 * ListenerTargetCPP callback that the library reports.
 */
package cppgame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PaymentGame {

    /** Every callback, as "callback(arguments)", oldest first. */
    public static final List<String> callbacks = new ArrayList<>();

    public static void load() {
        System.load(new File("target/native/libpaymentgame.so").getAbsolutePath());
    }

    static void received(String line) {
        System.out.println(line);
        synchronized (callbacks) {
            callbacks.add(line);
        }
    }
}
