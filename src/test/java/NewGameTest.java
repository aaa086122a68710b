import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the intro to the first answered question of a new game, by keys. */
public class NewGameTest {
    @Test
    public void introToFirstAnsweredQuestion() {
        GameDriver g = GameDriver.start();
        g.awaitState(2);
        assertEquals(13, g.i("GameCanvas", "nextState"));
        g.press(GameDriver.FIRE);
        g.awaitState(4);
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        g.press(GameDriver.FIRE);
        g.awaitState(14);
        g.press('2');
        g.press('9');
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        g.awaitState(7);
        assertEquals("AW", ((String[]) g.get("GameCanvas", "playerNames"))[0]);
        g.fireUntil("the choice of a child", () -> g.qs() == 1 && g.sub() == 1);
        g.fireUntil("the board", () -> g.qs() == 4 && g.sub() == 1);
        g.fireUntil("a question", () -> g.qs() == 7 && g.sub() == 1);
        g.fireUntil("the verdict", () -> g.qs() == 9);
        int picked = g.i("QuestionState", "pickedValue");
        assertTrue("an answer id 1 to 4", picked >= 1 && picked <= 4);
    }
}
