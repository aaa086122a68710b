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

    /** Waits until the game loop has begun two more frames, so that a whole frame has run. */
    void frames() {
        long first = ((Number) get("GameCanvas", "frameStart")).longValue();
        await("a frame", () -> ((Number) get("GameCanvas", "frameStart")).longValue() != first);
        long second = ((Number) get("GameCanvas", "frameStart")).longValue();
        await("a frame", () -> ((Number) get("GameCanvas", "frameStart")).longValue() != second);
    }

    /** One press: the key is down for a whole frame, then up for one, so one frame sees it. */
    void press(int code) {
        display.keyPressed(code);
        frames();
        display.keyReleased(code);
        frames();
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

    /** Ends the MIDlet the way the game's own exit does: run() leaves its loop and destroys it. */
    void stop() {
        set("GameCanvas", "exitRequested", true);
        await("the end of the MIDlet", () -> get("GloftSMNP", "instance") == null);
    }

    /** From the start to the main menu, answering the sound question with yes or no. */
    void toMenu(boolean sound) {
        awaitState(2);
        if (sound) {
            press(UP);
        }
        press(FIRE);
        awaitState(4);
        press(FIRE);
        awaitState(15);
    }

    /** On the name entry: types the name by multi-tap (one press per letter, first letter of each
     * key), then confirms the name and the first look. */
    void enterName(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
            sleep(1100);
        }
        press(FIRE);
        press(FIRE);
        press(FIRE);
    }

    /** In the game: the pause menu's quit, confirmed, which saves the game. */
    void quitToMenu() {
        press(RIGHT_SOFT);
        awaitState(8);
        choose(0);
        awaitState(2);
        press(UP);
        press(FIRE);
        awaitState(15);
    }

    /** On a question that ends the MIDlet: moves to yes, confirms, and waits for the end (no
     * frame follows to see the key go up). */
    void confirmEnd(int toYes) {
        press(toYes);
        display.keyPressed(FIRE);
        await("the end of the MIDlet", () -> get("GloftSMNP", "instance") == null);
    }

    /** From the main menu, a new game with a first player, up to the choice of a child. */
    void newGameToChild(String name) {
        press(FIRE);
        awaitState(14);
        enterName(name);
        awaitState(7);
        fireUntil("the choice of a child", () -> qs() == 1 && sub() == 1);
    }

    /** The index of the right answer among the four shown. */
    int rightRow() {
        short[] answerIds = (short[]) get("QuestionState", "answerIds");
        int expected = i("QuestionState", "expectedValue");
        for (int k = 0; k < 4; k++) {
            if (answerIds[k] == expected) {
                return k;
            }
        }
        throw new AssertionError("no right answer");
    }

    /** On a menu of GameCanvas (main, pause, options, players): moves to the entry with that
     * string id and chooses it. */
    void choose(int id) {
        frames();
        byte[] items = (byte[]) get("GameCanvas", state() == 15 ? "menuBuffer" : "menuItems");
        int target = -1;
        for (int k = 0; k < items.length; k++) {
            if (items[k] == id) {
                target = k;
                break;
            }
        }
        if (target < 0) {
            throw new AssertionError("no entry " + id + " on the menu of game state " + state());
        }
        while (i("GameCanvas", "menuIndex") > target) {
            press(UP);
        }
        while (i("GameCanvas", "menuIndex") < target) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits until the answers take keys: all shown, and the help button, if any, too. */
    void awaitAnswers() {
        await("the answers", () -> qs() == 7 && sub() == 1 && b("QuestionState", "allDone")
                && (!b("QuestionState", "canConfirm") || !b("QuestionState", "allowed")));
    }

    /** On the answers (question state 7): picks the right or a wrong one and confirms it. */
    void answer(boolean right) {
        awaitAnswers();
        int row = rightRow();
        if (!right) {
            row = row == 0 ? 1 : 0;
        }
        while (i("QuestionState", "cursor") < row) {
            press(DOWN);
        }
        while (i("QuestionState", "cursor") > row) {
            press(UP);
        }
        press(FIRE);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
