import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator (shared/host.md) and drives it by keys. The game's
 * classes live in the emulator's class loader, so their static fields are reached by reflection.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    final MIDlet midlet;
    final ClassLoader loader;
    final DisplayAccess display;

    private GameDriver(String[] args) {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A fresh game with an empty record store in memory. */
    static GameDriver start() {
        return new GameDriver(new String[] {"--rms", "memory", "--propertiesjad", "GloftSMNP.jad", "GloftSMNP"});
    }

    static GameDriver start(String... args) {
        return new GameDriver(args);
    }

    Field field(String cls, String name) {
        try {
            Field f = loader.loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new AssertionError(cls + "." + name, e);
        }
    }

    Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    int at(String cls, String name, int... index) {
        Object o = get(cls, name);
        for (int k : index) {
            o = Array.get(o, k);
        }
        return ((Number) o).intValue();
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String cls, String method, Object... args) {
        try {
            for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(cls + "." + method, e);
        }
        throw new AssertionError("no " + cls + "." + method);
    }

    int state() {
        return i("GameCanvas", "gameState");
    }

    int qs() {
        return i("QuestionState", "state");
    }

    int sub() {
        return i("QuestionState", "subState");
    }

    /** One press: down for a few frames, then up, so that one frame sees the edge. */
    void press(int code) {
        display.keyPressed(code);
        sleep(130);
        display.keyReleased(code);
        sleep(90);
    }

    void press(int code, int times) {
        for (int k = 0; k < times; k++) {
            press(code);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, failing after a time. */
    void await(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (game state " + state() + ", question state "
                        + qs() + "/" + sub() + ")");
            }
            sleep(20);
        }
    }

    void awaitState(int s) {
        await("game state " + s, () -> state() == s);
    }

    void awaitQs(int s, int sub) {
        await("question state " + s + "/" + sub, () -> state() == 7 && qs() == s && sub() == sub);
    }

    /** Presses fire until the condition holds. */
    void fireUntil(String what, Condition c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fire never led to " + what + " (game state " + state() + ", question state "
                        + qs() + "/" + sub() + ")");
            }
            press(FIRE);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
