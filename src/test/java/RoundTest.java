/*
 * Plays whole rounds from the first key press and checks what each screen and choice leaves in the
 * game's fields. Tests move on with GameDriver key presses and waits on the game state (state),
 * the question state (qs) and its sub-state (sub), and read private fields by class and name to
 * check the outcome. toFirstQuestion, playRightUntil and verdict are shared steps that later tests
 * build on, so they must run in that order within a game. Every test starts its own game, and
 * @After stops it unless the test has already ended the game itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The jobs of a game round, each driven by keys from the start. */
public class RoundTest {
    /**
     * Left null by a test that ends the game itself, so stop() skips it.
     */
    GameDriver g;

    @After
    public void stop() {
        if (g != null) {
            g.stop();
        }
    }

    /** To the first question of a new game, with the tutorial skipped. */
    void toFirstQuestion() {
        g = GameDriver.start();
        g.toMenu(false);
        g.newGameToChild("29");
        // The board comes first; the question is only reached by going on from it.
        g.fireUntil("the board", () -> g.qs() == 4 && g.sub() == 1);
        g.fireUntil("a question", () -> g.qs() == 7 && g.sub() == 1);
    }

    /** Plays on with right answers, choosing children as offered, until the condition holds. */
    void playRightUntil(String what, GameDriver.Condition c) {
        // A three-minute deadline, so a round that never reaches the condition fails with its name
        // instead of hanging.
        long end = System.currentTimeMillis() + 180000;
        while (!c.holds()) {
            assertTrue("never reached " + what, System.currentTimeMillis() < end);
            // Only the question screen (state 7, qs 7, sub 1) is answered. Every other screen,
            // including the choice of child, is passed with FIRE, which takes whatever is offered.
            if (g.state() == 7 && g.qs() == 7 && g.sub() == 1) {
                g.answer(true);
            } else {
                g.press(GameDriver.FIRE);
            }
        }
    }

    /** From the chosen answer to its verdict, shown in full. */
    void verdict() {
        g.fireUntil("the verdict", () -> g.qs() == 9);
        // The verdict is shown in steps, and cursor reaching 3 marks the last one.
        g.await("the verdict in full", () -> g.i("QuestionState", "cursor") == 3);
    }

    @Test
    public void startShowsIntroSoundQuestionSplashAndMenu() {
        g = GameDriver.start();
        g.awaitState(2);
        // State 2 is a yes/no question, and nextState tells which one it is.
        assertEquals("the sound question", 13, g.i("GameCanvas", "nextState"));
        // UP selects yes before FIRE confirms it.
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.awaitState(4);
        assertFalse("yes leaves sound on", g.b("GameCanvas", "muted"));
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        byte[] menu = (byte[]) g.get("GameCanvas", "menuBuffer");
        assertEquals(17, menu[0]);
        // Once a game is saved, this second entry becomes 86 (Continue), as pauseMenu checks.
        assertEquals("no saved game: no Continue", 18, menu[1]);
        assertEquals(7, g.i("GameCanvas", "menuCount"));
    }

    @Test
    public void newGameAsksANameThenPlaysTheTutorialAndAQuestion() {
        g = GameDriver.start();
        g.toMenu(false);
        g.press(GameDriver.FIRE);
        g.awaitState(14);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        // Two FIRE presses on an empty name leave the game on the name entry.
        assertEquals("an empty name never confirms", 14, g.state());
        assertEquals(0, g.i("GameCanvas", "inputMode"));
        g.press('2');
        g.press('2');
        // The pause lets the B from two presses of '2' settle, so '3' starts a new letter and the
        // name reads "BD".
        GameDriver.sleep(1100);
        g.press('3');
        assertEquals("BD", g.get("GameCanvas", "inputBuffer").toString());
        g.press(GameDriver.FIRE);
        g.press(GameDriver.RIGHT);
        // RIGHT moves to the second look, which is stored as the player's rank.
        assertEquals("the second look", 1, g.i("GameCanvas", "currentRank"));
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        // Loading can pass too fast to be seen, so either state is accepted before waiting for 7.
        g.await("loading", () -> g.state() == 3 || g.state() == 7);
        g.awaitState(7);
        assertEquals("BD", ((String[]) g.get("GameCanvas", "playerNames"))[0]);
        assertEquals(1, g.at("GameCanvas", "playerRanks", 0));
        g.fireUntil("the ladder", () -> g.qs() == 2 && g.sub() == 2);
        assertTrue("the tutorial is pending", g.b("GameCanvas", "helpPending"));
        g.press(GameDriver.FIRE);
        g.awaitQs(3, 1);
        // LEFT_SOFT on the tutorial skips it, clears helpPending and leaves optionFlags at 3.
        g.press(GameDriver.LEFT_SOFT);
        g.await("the board after skipping", () -> g.qs() == 4);
        assertFalse("skipping marks the tutorial seen", g.b("GameCanvas", "helpPending"));
        assertEquals(3, g.i("GameCanvas", "optionFlags"));
        g.fireUntil("a question", () -> g.qs() == 7 && g.sub() == 1);
        g.answer(true);
        verdict();
        assertTrue(g.b("QuestionState", "correct"));
        g.fireUntil("the next question", () -> g.qs() == 7 && g.sub() == 1);
        g.answer(false);
        verdict();
        assertFalse(g.b("QuestionState", "correct"));
    }

    @Test
    public void theChildsThreeHelps() {
        toFirstQuestion();
        // Kept so the check below can show that the first help leaves the question unchanged.
        int expected = g.i("QuestionState", "expectedValue");
        // help 0: the child tells its answer, the player still picks
        g.awaitAnswers();
        // Four DOWN presses reach the help entry under the answers, and FIRE opens the help list
        // (qs 8).
        g.press(GameDriver.DOWN, 4);
        g.press(GameDriver.FIRE);
        g.awaitQs(8, 1);
        assertEquals(0, g.i("QuestionState", "cursor"));
        g.press(GameDriver.FIRE);
        g.await("the child's answer", () -> g.qs() == 8 && g.sub() == 3);
        assertEquals(0, g.i("QuestionState", "choice"));
        assertEquals(1, g.at("QuestionState", "usedChoices", 0));
        g.fireUntil("the answers again", () -> g.qs() == 7 && g.sub() == 1);
        assertEquals(expected, g.i("QuestionState", "expectedValue"));
        g.answer(true);
        playRightUntil("the next question", () -> g.qs() == 7 && g.sub() == 1);
        // help 1: the child's answer is taken as the player's
        g.awaitAnswers();
        g.press(GameDriver.DOWN, 4);
        g.press(GameDriver.FIRE);
        g.awaitQs(8, 1);
        // The list starts on the first help not yet used.
        assertEquals("help 0 is used", 1, g.i("QuestionState", "cursor"));
        g.press(GameDriver.FIRE);
        g.await("the child's answer", () -> g.qs() == 8 && g.sub() == 3);
        assertEquals(1, g.i("QuestionState", "choice"));
        g.fireUntil("the verdict on the child's answer", () -> g.qs() == 9);
        assertEquals(g.i("QuestionState", "answer"), g.i("QuestionState", "pickedValue"));
        // help 2 is taken by itself after a wrong answer: the child answers in its place
        g.set("QuestionState", "choice", -1);
        playRightUntil("a question", () -> g.qs() == 7 && g.sub() == 1);
        // The third help is tried only on a question before the final one (counter below 20) while
        // it is still unused.
        if (g.i("QuestionState", "counter") < 20 && g.at("QuestionState", "usedChoices", 2) == 0) {
            g.answer(false);
            g.fireUntil("the second chance", () -> g.qs() == 8 && g.sub() == 3);
            assertEquals(2, g.i("QuestionState", "choice"));
            assertEquals(1, g.at("QuestionState", "usedChoices", 2));
            g.fireUntil("the child's verdict", () -> g.qs() == 9 && g.sub() == 5);
        }
    }

    @Test
    public void walkingAwayBanksTheRungBelow() {
        toFirstQuestion();
        g.awaitAnswers();
        // Walking away is refused on the first question, so the game stays on it.
        g.press(GameDriver.LEFT_SOFT);
        assertEquals("not on the first question", 7, g.qs());
        g.answer(true);
        playRightUntil("the second question", () -> g.qs() == 7 && g.sub() == 1);
        // difficulty is 3 on the fourth question; after walking away it falls to 2, the rung last
        // won, which banks 3000.
        playRightUntil("the fourth question", () -> g.qs() == 7 && g.sub() == 1 && g.i("QuestionState", "difficulty") == 3);
        g.awaitAnswers();
        g.press(GameDriver.LEFT_SOFT);
        g.awaitQs(10, 1);
        // The first LEFT_SOFT opens the walk-away screen (10, 1), and the second moves it on to
        // (10, 2).
        g.press(GameDriver.LEFT_SOFT);
        g.awaitQs(10, 2);
        assertEquals(2, g.i("QuestionState", "difficulty"));
        g.press(GameDriver.FIRE);
        g.awaitQs(14, 1);
        assertEquals("three right answers bank the third rung", 3000, g.at("GameCanvas", "playerScores", 0));
        g.fireUntil("the end screen", () -> g.state() == 24);
    }

    @Test
    public void theFinalOfferAndWinning() {
        toFirstQuestion();
        playRightUntil("the final offer", () -> g.qs() == 11 && g.sub() == 2);
        assertEquals("the final question is drawn", 10, g.i("QuestionState", "difficulty"));
        // FIRE is pressed only once allDone shows the offer's buttons are ready.
        g.await("the offer's buttons", () -> g.b("QuestionState", "allDone"));
        g.press(GameDriver.FIRE);
        g.awaitQs(7, 1);
        assertEquals("the final question has no child", 20, g.i("QuestionState", "counter"));
        g.answer(true);
        verdict();
        g.fireUntil("the prize", () -> g.qs() == 11 && g.sub() == 4);
        assertEquals(1, g.at("GameCanvas", "starCounts", 0));
        g.fireUntil("the win", () -> g.state() == 9);
        assertEquals(300000, g.at("GameCanvas", "playerScores", 0));
        // 99 in savedRank is what rules out continuing this game.
        assertEquals("a won game cannot be continued", 99, g.at("GameCanvas", "savedRank", 0));
        g.fireUntil("the menu", () -> g.state() == 15);
    }

    @Test
    public void losingOffersARetry() {
        toFirstQuestion();
        g.answer(false);
        verdict();
        g.fireUntil("the end screen", () -> g.state() == 24);
        assertEquals(0, g.at("GameCanvas", "playerScores", 0));
        g.fireUntil("the retry question", () -> g.state() == 2);
        // On the second loss FIRE alone answers no and leads back to the menu, while here UP and
        // FIRE answer yes.
        assertEquals(173, g.i("GameCanvas", "nextState"));
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.awaitState(7);
        assertEquals("yes starts a new game", 0, g.qs());
        g.fireUntil("a question", () -> g.qs() == 7 && g.sub() == 1);
        g.answer(false);
        verdict();
        g.fireUntil("the retry question", () -> g.state() == 2);
        g.press(GameDriver.FIRE);
        g.awaitState(15);
    }

    @Test
    public void pauseMenu() {
        toFirstQuestion();
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(8);
        byte[] items = (byte[]) g.get("GameCanvas", "menuItems");
        // The first pause item resumes the game.
        assertEquals(8, items[0]);
        g.press(GameDriver.FIRE);
        g.await("resumed", () -> g.state() == 7 && g.qs() == 7);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(8);
        // The third item switches the sound. The test then waits for muted to flip and for
        // subState to return to the menu.
        g.press(GameDriver.DOWN, 2);
        boolean muted = g.b("GameCanvas", "muted");
        g.press(GameDriver.FIRE);
        g.await("the sound switch", () -> g.b("GameCanvas", "muted") != muted);
        g.await("the menu", () -> g.i("GameCanvas", "subState") == 0);
        g.press(GameDriver.DOWN);
        // The fourth item opens state 5, and RIGHT_SOFT returns from it to the pause menu.
        g.press(GameDriver.FIRE);
        g.awaitState(5);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(8);
        // Three UP presses then one DOWN land on the quit entry, whose yes/no question has
        // nextState 16.
        g.press(GameDriver.UP, 3);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        g.awaitState(2);
        assertEquals(16, g.i("GameCanvas", "nextState"));
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        assertEquals("quitting saves the game on its question", 7, g.at("GameCanvas", "savedQuestionState", 0));
        // Quitting stores the question state and a rank below 12, so Continue (86) comes back on
        // the menu.
        assertTrue(g.at("GameCanvas", "savedRank", 0) < 12);
        assertEquals("Continue is offered", 86, ((byte[]) g.get("GameCanvas", "menuBuffer"))[1]);
    }

    @Test
    public void exitFromThePauseMenu() {
        toFirstQuestion();
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(8);
        g.press(GameDriver.DOWN, 4);
        g.press(GameDriver.FIRE);
        g.awaitState(2);
        assertEquals(14, g.i("GameCanvas", "nextState"));
        // Confirming ends the program, so g is cleared and @After does not stop it a second time.
        g.confirmEnd(GameDriver.UP);
        g = null;
    }

    @Test
    public void continueResumesOnTheBoardAndOnTheFinalQuestion() {
        toFirstQuestion();
        g.answer(true);
        playRightUntil("the board", () -> g.qs() == 4 && g.sub() == 1);
        int cursor = g.i("QuestionState", "cursor");
        // A copy is kept because the game's own array is rewritten when a new board is built; the
        // two are compared as strings of the same bytes.
        byte[] board = ((byte[]) g.get("GameCanvas", "boardSlots")).clone();
        g.quitToMenu();
        g.choose(86);
        g.awaitState(7);
        g.await("the board again", () -> g.qs() == 4 && g.sub() == 1);
        assertEquals(cursor, g.i("QuestionState", "cursor"));
        assertEquals(new String(board), new String((byte[]) g.get("GameCanvas", "boardSlots")));
        // One answered question leaves difficulty at 0, where a fresh board below has -1.
        assertEquals("one question answered", 0, g.i("QuestionState", "difficulty"));
        playRightUntil("the final question", () -> g.qs() == 7 && g.sub() == 1 && g.i("QuestionState", "difficulty") == 10);
        // Both the question's text and its subject are kept to show the final question itself was
        // saved, not drawn again.
        String question = ((String[]) g.get("StringLoader", "strings"))[0];
        int subject = g.i("QuestionState", "levelIndex");
        g.quitToMenu();
        g.choose(86);
        g.await("the final question again", () -> g.state() == 7 && g.qs() == 7 && g.sub() == 1);
        assertEquals(10, g.i("QuestionState", "difficulty"));
        assertEquals(subject, g.i("QuestionState", "levelIndex"));
        assertEquals(question, ((String[]) g.get("StringLoader", "strings"))[0]);
        // New game with a saved game asks first: no goes back, yes starts anew
        g.quitToMenu();
        g.choose(17);
        g.await("the question", () -> g.state() == 3 && g.i("GameCanvas", "subState") == 1);
        // FIRE alone answers no and returns to the menu; LEFT then FIRE answers yes and starts
        // anew.
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        g.choose(17);
        g.await("the question", () -> g.state() == 3 && g.i("GameCanvas", "subState") == 1);
        g.press(GameDriver.LEFT);
        g.press(GameDriver.FIRE);
        g.awaitState(7);
        g.fireUntil("a new board", () -> g.qs() == 4 && g.sub() == 1);
        assertEquals(-1, g.i("QuestionState", "difficulty"));
    }

    @Test
    public void anInterruptionPausesTheGame() {
        toFirstQuestion();
        javax.microedition.lcdui.Displayable canvas = (javax.microedition.lcdui.Displayable) g.get("GloftSMNP", "gcanvas");
        javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) g.get("GloftSMNP", "display");
        // Showing another screen hides the canvas, as a call would, and the game answers by
        // opening the pause menu with paused set.
        display.setCurrent(new Form("call"));
        g.await("the pause menu", () -> g.state() == 8 && g.b("GameCanvas", "paused"));
        GameDriver.sleep(3000); // hidden a while, as by a call
        display.setCurrent(canvas);
        // Once the canvas is shown again, paused clears but the pause menu stays until FIRE
        // resumes play.
        g.await("going on", () -> !g.b("GameCanvas", "paused"));
        g.press(GameDriver.FIRE);
        g.await("the game", () -> g.state() == 7 && g.qs() == 7);
    }

    @Test
    public void soundPlaysUnlessMuted() {
        g = GameDriver.start();
        g.toMenu(true);
        // With sound on, the menu plays track 5, and the game records it as lastSound.
        g.await("the menu music", () -> g.get("SoundPlayer", "player") != null && g.i("SoundPlayer", "currentTrack") == 5);
        assertEquals(5, g.i("GameCanvas", "lastSound"));
        assertEquals(32, ((Object[]) g.get("SoundPlayer", "clips")).length);
        g.newGameToChild("29");
        g.await("the looping music", () -> g.get("SoundPlayer", "player") != null && g.i("SoundPlayer", "currentTrack") == 4);
        Object looping = g.get("SoundPlayer", "player");
        GameDriver.sleep(1500);
        // The same player object after 1.5 seconds shows the looping track kept playing instead of
        // being created again.
        assertTrue("the looping music is not restarted", looping == g.get("SoundPlayer", "player"));
        g.stop();
        g = GameDriver.start();
        g.toMenu(false);
        GameDriver.sleep(1500);
        // A game started muted creates no player, and currentTrack stays at -1.
        assertTrue("muted: no player", g.get("SoundPlayer", "player") == null);
        assertEquals(-1, g.i("SoundPlayer", "currentTrack"));
    }
}
