/*
 * Checks three rules of a round inside the running game: how the question board is drawn, how a
 * child's answer follows its record, and how money amounts are written. Each test starts the game
 * through GameDriver, brings it to the menu, then reads, writes and calls the game's own fields
 * and methods by class and member name. The first two tests change the game's tables in place
 * before the game uses them, so what they assert follows from the values they set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules a round rests on, run in the game's own classes. */
public class RoundRulesTest {
    GameDriver g;

    @After
    public void stop() {
        g.stop();
    }

    @Test
    public void theBoardTakesTenUnusedQuestionsAtMostTwoPerSubject() {
        g = GameDriver.start();
        g.toMenu(false);
        byte[][][] flags = (byte[][][]) g.get("GameCanvas", "questionFlags");
        byte[][] data = (byte[][]) g.get("GameCanvas", "questionData");
        // Each question is an 11-byte row of a subject's data, so data[0].length / 11 is the first
        // subject's question count; marking all of them used makes the board pass over that whole
        // subject.
        for (int q = 0; q < data[0].length / 11; q++) {
            flags[0][0][q * 2] = 1;
        }
        // Twenty boards are drawn so that the random choices are tried many times.
        for (int run = 0; run < 20; run++) {
            // loadStep calls it once a frame until it returns: a walk that runs past the end of a
            // tier's list throws, and the next frame builds the board anew
            for (boolean built = false; !built; ) {
                try {
                    g.call("GameCanvas", "buildQuestion");
                    built = true;
                } catch (AssertionError e) {
                    // The reflective call wraps the game's own exception twice; only an
                    // out-of-bounds walk counts as a retry, and any other failure fails the test.
                    assertTrue(e.getCause().getCause() instanceof ArrayIndexOutOfBoundsException);
                }
            }
            // Three bytes per slot: subject, question index and done flag, read for the ten slots.
            byte[] board = (byte[]) g.get("GameCanvas", "boardSlots");
            int[] perSubject = new int[data.length];
            for (int k = 0; k < 10; k++) {
                int subject = board[k * 3];
                int question = board[k * 3 + 1];
                // a used question is passed over, or its tier is cleared when every subject ran out
                assertEquals("unused", 0, flags[0][subject][question * 2]);
                // Byte 10 of a question's row holds its tier counted from 1, while tierOrder
                // counts from 0: a row ending in 3 must sit in a slot whose tier is 2.
                assertEquals("of the tier of its slot", data[subject][question * 11 + 10] - 1,
                        ((byte[]) g.get("GameCanvas", "tierOrder"))[k]);
                assertEquals("not done", 0, board[k * 3 + 2]);
                // The count runs across the ten slots, so a third question from one subject fails
                // here.
                assertTrue("at most two per subject", ++perSubject[subject] <= 2);
            }
            byte[] order = (byte[]) g.get("GameCanvas", "subjectOrder");
            for (int k = 0; k < 10; k++) {
                assertEquals("the child order lists the board's subjects", 10, order.length);
                assertTrue(order[k] >= 0 && order[k] < data.length);
            }
        }
    }

    @Test
    public void theChildAnswersByTheChanceOfItsRecord() {
        g = GameDriver.start();
        g.toMenu(false);
        g.newGameToChild("29");
        g.fireUntil("the board", () -> g.qs() == 4 && g.sub() == 1);
        // Nine bytes per child; as the second half of this test shows, byte 5 is compared with the
        // slot's subject, and bytes 7 and 8 are set to zero as its chances.
        byte[] children = (byte[]) g.get("GameCanvas", "childRecords");
        // The child on turn is childOrder's entry at QuestionState.targetIndex.
        int child = ((byte[]) g.get("GameCanvas", "childOrder"))[g.i("QuestionState", "targetIndex")];
        // away from its subjects, with no chance: the child's answer is wrong
        children[child * 9 + 5] = 99;
        children[child * 9 + 6] = 99;
        children[child * 9 + 7] = 0;
        children[child * 9 + 8] = 0;
        g.press(GameDriver.FIRE);
        // The answer is read only once stateTimer passes 30 in sub-state 5.
        g.await("the child's answer", () -> g.qs() == 4 && g.sub() == 5 && g.i("GameCanvas", "stateTimer") > 30);
        assertNotEquals(g.i("QuestionState", "expectedValue"), g.i("QuestionState", "answer"));
        g.fireUntil("the answers", () -> g.qs() == 7 && g.sub() == 1);
        g.answer(true);
        g.fireUntil("the board", () -> g.qs() == 4 && g.sub() == 1);
        // its first subject: always right, whatever the chances say
        byte[] board = (byte[]) g.get("GameCanvas", "boardSlots");
        // Copying the subject of the slot under the cursor into byte 5 makes the chosen slot one
        // of the child's subjects.
        children[child * 9 + 5] = board[g.i("QuestionState", "cursor") * 3];
        g.press(GameDriver.FIRE);
        g.await("the child's answer", () -> g.qs() == 4 && g.sub() == 5 && g.i("GameCanvas", "stateTimer") > 30);
        assertEquals(g.i("QuestionState", "expectedValue"), g.i("QuestionState", "answer"));
    }

    @Test
    public void moneyIsWrittenWithDotsAndTheCurrency() {
        g = GameDriver.start();
        g.toMenu(false);
        // Dots go every three digits from the right, and the currency sign follows: 1012000 groups
        // as 1|012|000, giving "1.012.000$". Zero gets no dot.
        String[][] cases = {{"0", "0$"}, {"1000", "1.000$"}, {"6000", "6.000$"}, {"12000", "12.000$"},
            {"300000", "300.000$"}, {"1012000", "1.012.000$"}, {"2300000", "2.300.000$"}, {"9999000", "9.999.000$"}};
        for (String[] c : cases) {
            assertEquals(c[1], g.call("QuestionState", "formatMoney", Integer.parseInt(c[0])));
        }
    }
}
