/*
 * Drives whole jobs by keys from the first screen: training purchases and prizes, the link offer,
 * options, players, help, about, more games, key sequences and saving on exit. Each test starts
 * its own MIDlet through GameDriver, reaches screens by game state numbers and menu string ids,
 * and reads or plants fields by reflection, e.g. giving money so a purchase can succeed. Tests
 * whose records must outlive the MIDlet keep them in files and start a second driver after the
 * first ended through confirmEnd.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The jobs of training and the menus, each driven by keys from the start. */
public class MenusTest {
    GameDriver g;

    @After
    public void stop() {
        // g is null when a test failed before starting a game, and instance is already null once
        // confirmEnd has ended the MIDlet.
        if (g != null && g.get("GloftSMNP", "instance") != null) {
            g.stop();
        }
    }

    /** A game whose records are kept in files (under the tests' user.home), starting empty. */
    static GameDriver startWithFiles(String jad, boolean clear) {
        // Clearing deletes the emulator's record folder so earlier runs leave nothing behind;
        // false keeps what the previous MIDlet wrote, which the restart checks then read.
        if (clear) {
            File dir = new File(System.getProperty("user.home"), ".microemulator");
            deleteAll(dir);
        }
        return GameDriver.start("--rms", "file", "--propertiesjad", jad, "GloftSMNP");
    }

    /**
     * Children go first, since File.delete does not remove a non-empty folder; listFiles gives
     * null for a plain file, which ends the recursion.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    /** To the main menu with one player, made through New game and then quit. */
    void menuWithPlayer() {
        g.toMenu(false);
        g.press(GameDriver.FIRE);
        g.awaitState(14);
        // Keys '2' and '9' type A and W, so the player is named AW, the name later tests expect;
        // quitToMenu then saves the game.
        g.enterName("29");
        g.awaitState(7);
        g.quitToMenu();
    }

    /** In training, from the chapter list: opens chapter c (0-based). */
    void openChapter(int c) {
        g.fireUntil("the chapter list", () -> g.qs() == 5 && g.sub() == 2);
        g.press(GameDriver.DOWN, c);
        g.press(GameDriver.FIRE);
        g.await("the chapter's entries", () -> g.qs() == 6 && g.sub() == 1);
    }

    @Test
    public void trainingBuysPractisesAndWinsAChapterPrize() {
        g = GameDriver.start();
        menuWithPlayer();
        g.choose(18);
        g.awaitState(7);
        assertEquals(1, g.i("GameCanvas", "mode"));
        openChapter(0);
        // too little money: the way to the menu is offered
        g.press(GameDriver.FIRE);
        g.awaitQs(6, 2);
        // Fire on 6/2 leads to 6/4 while money is short, and the right soft key goes back to the
        // entries at 6/1.
        g.press(GameDriver.FIRE);
        g.awaitQs(6, 4);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitQs(6, 1);
        int[] money = (int[]) g.get("GameCanvas", "playerScores");
        // 10000 covers every entry at 1000 each: after buying entry k the money is 10000 - 1000 *
        // (k + 1), e.g. 7000 after the third; in prize progress 2 marks bought and 1 solved.
        money[0] = 10000;
        byte[] sizes = ((byte[][]) g.get("GameCanvas", "levelCounts"))[0];
        for (int entry = 0; entry < sizes.length; entry++) {
            g.press(GameDriver.FIRE);
            g.awaitQs(6, 2);
            g.press(GameDriver.FIRE);
            g.awaitQs(6, 1);
            assertEquals("bought", 2, ((byte[][][]) g.get("GameCanvas", "prizeProgress"))[0][0][entry]);
            assertEquals(10000 - 1000 * (entry + 1), money[0]);
            g.press(GameDriver.FIRE);
            g.awaitQs(7, 1);
            for (int q = 0; q < sizes[entry]; q++) {
                final int unit = q;
                // Waiting for currentUnit to reach q keeps answer from acting on the previous
                // question while it is still shown.
                g.await("question " + q, () -> g.qs() == 7 && g.sub() == 1 && g.i("QuestionState", "currentUnit") == unit);
                g.answer(true);
            }
            g.awaitQs(12, 1);
            assertEquals(sizes[entry], g.i("QuestionState", "attempts"));
            assertEquals("solved", 1, ((byte[][][]) g.get("GameCanvas", "prizeProgress"))[0][0][entry]);
            // Fire leads either back to the entries or, after the last entry, to the prize page
            // 12/4; DOWN below then moves to the next entry, not yet bought.
            g.fireUntil("the entries", () -> g.qs() == 6 || g.qs() == 12 && g.sub() == 4);
            if (entry < sizes.length - 1) {
                assertEquals(6, g.qs());
                g.awaitQs(6, 1);
                g.press(GameDriver.DOWN);
            }
        }
        assertEquals("the prize page", 4, g.sub());
        assertEquals("the chapter's prize", 1, g.at("GameCanvas", "prizeMasks", 0));
        g.press(GameDriver.FIRE);
        g.awaitQs(6, 1);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitQs(5, 2);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(15);
    }

    @Test
    public void theLinkOfferBeforeTraining() {
        g = startWithFiles("target/test-classes/link.jad", true);
        g.toMenu(false);
        g.choose(18);
        // choose(18) is training; with link.jad and empty records the offer (state 3, sub 2) comes
        // first, and fire here goes back to the main menu while LEFT then fire ends the MIDlet.
        g.await("the offer", () -> g.state() == 3 && g.i("GameCanvas", "subState") == 2);
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        g.choose(18);
        g.await("the offer", () -> g.state() == 3 && g.i("GameCanvas", "subState") == 2);
        g.confirmEnd(GameDriver.LEFT);
        // The restart keeps the file records: urlMissing is now true, and training opens straight
        // at the chapter list (question state 5).
        g = startWithFiles("target/test-classes/link.jad", false);
        g.toMenu(false);
        assertTrue("the link was followed once", g.b("GameCanvas", "urlMissing"));
        g.choose(18);
        g.awaitState(7);
        assertEquals(5, g.qs());
    }

    @Test
    public void optionsSoundTutorialProfileAndPrizes() {
        g = GameDriver.start();
        menuWithPlayer();
        g.choose(19);
        g.awaitState(23);
        // Each switch waits for sub state 0 before the next choice, so the following keys reach
        // the options menu.
        boolean muted = g.b("GameCanvas", "muted");
        g.choose(9);
        g.await("the sound switch", () -> g.b("GameCanvas", "muted") != muted);
        g.await("the options", () -> g.i("GameCanvas", "subState") == 0);
        int flags = g.i("GameCanvas", "optionFlags");
        g.choose(75);
        g.await("the tutorial switch", () -> g.i("GameCanvas", "optionFlags") != flags);
        // Option 75 flips bit 0 of optionFlags and sets bit 1: from 0 the flags become 0 ^ 1 | 2 =
        // 3, from 3 they become 2.
        assertEquals(flags ^ 1 | 2, g.i("GameCanvas", "optionFlags"));
        g.await("the options", () -> g.i("GameCanvas", "subState") == 0);
        g.choose(76);
        g.awaitState(27);
        g.press(GameDriver.FIRE);
        g.awaitState(13);
        assertEquals("the name to edit", "AW", g.get("GameCanvas", "inputBuffer").toString());
        // The two right soft presses are expected to empty AW, '4' types G, and three fires
        // confirm as in enterName.
        g.press(GameDriver.RIGHT_SOFT, 2);
        g.press('4');
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        g.awaitState(23);
        assertEquals("the name is edited", "G", ((String[]) g.get("GameCanvas", "playerNames"))[0]);
        // a won prize opens the browser
        byte[][][] progress = (byte[][][]) g.get("GameCanvas", "prizeProgress");
        // Only progress is set, not prizeMasks; chapters 1 and 4, fully solved, are expected to
        // fill the browser's slots 0 and 1.
        for (int c : new int[] {1, 4}) {
            java.util.Arrays.fill(progress[0][c], (byte) 1);
        }
        g.choose(76);
        g.awaitState(27);
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.awaitState(28);
        int[] slots = (int[]) g.get("QuestionState", "slots");
        assertEquals(1, slots[0]);
        assertEquals(4, slots[1]);
        g.press(GameDriver.RIGHT);
        g.await("the second prize", () -> g.i("QuestionState", "cursor") == 1);
        g.press(GameDriver.RIGHT);
        // The second RIGHT leaves the cursor on 1, the last prize; the right soft key goes back to
        // state 27.
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(27);
        assertEquals("the last prize is the end", 1, g.i("QuestionState", "cursor"));
    }

    @Test
    public void playersNewSelectAndDelete() {
        g = GameDriver.start();
        menuWithPlayer();
        g.choose(19);
        g.awaitState(23);
        g.choose(77);
        g.awaitState(16);
        for (String name : new String[] {"3", "4"}) {
            g.choose(79);
            g.awaitState(14);
            g.enterName(name);
            g.awaitState(16);
        }
        assertEquals(3, g.i("GameCanvas", "playerCount"));
        // With three players the list is full, so its first entry is 80 rather than 79.
        assertEquals("full: no New", 80, ((byte[]) g.get("GameCanvas", "menuItems"))[0]);
        g.choose(80);
        g.awaitState(18);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        g.awaitState(16);
        assertEquals(1, g.i("GameCanvas", "currentPlayer"));
        int[] money = (int[]) g.get("GameCanvas", "playerScores");
        money[1] = 5000;
        money[2] = 7000;
        g.choose(81);
        g.awaitState(19);
        // In state 19 the two UP presses are expected to reach AW, the player removed; state 2
        // then asks with nextState 82, and UP then fire says yes.
        g.press(GameDriver.UP, 2);
        g.press(GameDriver.FIRE);
        g.awaitState(2);
        assertEquals(82, g.i("GameCanvas", "nextState"));
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        g.awaitState(16);
        String[] names = (String[]) g.get("GameCanvas", "playerNames");
        // The later players move down one slot with their money, the freed slot's money is 0, and
        // the current player becomes 0.
        assertEquals(2, g.i("GameCanvas", "playerCount"));
        assertEquals("D", names[0]);
        assertEquals("G", names[1]);
        assertEquals(5000, money[0]);
        assertEquals(7000, money[1]);
        assertEquals(0, money[2]);
        assertEquals(0, g.i("GameCanvas", "currentPlayer"));
    }

    @Test
    public void helpTopicsAndPages() {
        g = GameDriver.start();
        g.toMenu(false);
        g.choose(21);
        g.awaitState(5);
        assertEquals(3, g.i("GameCanvas", "subMenu"));
        g.fireUntil("topic 0", () -> g.i("GameCanvas", "subMenu") == 0);
        // its text is longer than a bubble: fire shows the next page until the end
        String text = ((String[]) g.get("GameCanvas", "strings"))[193];
        // The wait compares by identity: the page shown must use the very string strings[193].
        g.await("the first page", () -> g.get("QuestionState", "pendingText") == text);
        int pages = 1;
        // Each fire shows the next page while textEnd is short of the text's length; typeStart
        // must grow every time, and pages counts the pages shown.
        for (int start = 0; g.i("GameCanvas", "textEnd") < text.length(); pages++) {
            g.press(GameDriver.FIRE);
            assertTrue("the next page", g.i("GameCanvas", "typeStart") > start);
            start = g.i("GameCanvas", "typeStart");
            g.await("the page drawn", () -> g.get("QuestionState", "pendingText") == text);
        }
        assertTrue(pages > 2);
        // Eight RIGHT presses stop at optionIndex 6, the last of seven pages, and LEFT goes back
        // to 5; topics 1 and 2 below stop at 1, two pages each.
        g.press(GameDriver.RIGHT, 8);
        assertEquals("topic 0 has seven pages", 6, g.i("GameCanvas", "optionIndex"));
        g.press(GameDriver.LEFT);
        assertEquals(5, g.i("GameCanvas", "optionIndex"));
        g.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, g.i("GameCanvas", "subMenu"));
        for (int topic = 1; topic < 3; topic++) {
            g.press(GameDriver.DOWN);
            g.fireUntil("topic " + topic, () -> g.i("GameCanvas", "subMenu") != 3);
            assertEquals(topic, g.i("GameCanvas", "subMenu"));
            g.press(GameDriver.RIGHT, 3);
            assertEquals(1, g.i("GameCanvas", "optionIndex"));
            g.press(GameDriver.RIGHT_SOFT);
        }
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(15);
    }

    @Test
    public void aboutScrollsTheVersion() {
        g = GameDriver.start();
        g.toMenu(false);
        g.choose(20);
        g.awaitState(6);
        String text = (String) g.get("GameCanvas", "versionText");
        assertTrue(text, text.contains("VERSION: 1.0.0|||INFO"));
        // Speed stops at 6 going up and at 1 going down: six DOWN presses from 6 end at 1, not 0.
        g.press(GameDriver.UP, 5);
        assertEquals("fastest", 6, g.i("GameCanvas", "scrollSpeed"));
        g.press(GameDriver.DOWN, 6);
        assertEquals("slowest", 1, g.i("GameCanvas", "scrollSpeed"));
        g.press(GameDriver.UP, 5);
        // The offset first passes 100 and then drops below 20, so the scroll starts over from the
        // top.
        g.await("scrolled", () -> g.i("GameCanvas", "scrollOffset") > 100);
        g.await("over from the start", () -> g.i("GameCanvas", "scrollOffset") < 20);
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(15);
    }

    @Test
    public void moreGamesOpensAndGoesBack() {
        g = GameDriver.start();
        g.toMenu(false);
        g.choose(27);
        g.awaitState(25);
        g.press(GameDriver.FIRE);
        assertNull("no link without URL-IGE", g.get("PromoScreen", "pendingUrl"));
        g.press(GameDriver.RIGHT_SOFT);
        g.awaitState(15);
    }

    @Test
    public void theKeySequencesOfTheMainMenu() {
        g = GameDriver.start();
        menuWithPlayer();
        for (char c : "2846".toCharArray()) {
            g.press(c);
        }
        assertEquals(9999000, g.at("GameCanvas", "playerScores", 0));
        // 1379 starts a game in mode 2 with answers hidden, leading to the subject browser at
        // 13/1.
        for (char c : "1379".toCharArray()) {
            g.press(c);
        }
        g.awaitState(7);
        g.fireUntil("the subject browser", () -> g.qs() == 13 && g.sub() == 1);
        assertEquals(2, g.i("GameCanvas", "mode"));
        assertFalse(g.b("GameCanvas", "showAnswers"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        // questionData[1] holds 11 bytes per question, so its length / 11 is the question count of
        // subject 1, the one DOWN picked.
        int count = ((byte[][]) g.get("GameCanvas", "questionData"))[1].length / 11;
        for (int q = 0; q < count; q++) {
            final int unit = q;
            g.await("question " + q, () -> g.qs() == 7 && g.sub() == 1 && g.i("QuestionState", "currentUnit") == unit);
            assertEquals(1, g.i("QuestionState", "levelIndex"));
            g.answer(q % 2 == 0);
        }
        g.awaitQs(13, 1);
        g.quitToMenu();
        // *#*# on the menu starts the same game, now with the right answer shown.
        for (int c : new int[] {GameDriver.STAR, GameDriver.POUND, GameDriver.STAR, GameDriver.POUND}) {
            g.press(c);
        }
        g.awaitState(7);
        g.fireUntil("the subject browser", () -> g.qs() == 13 && g.sub() == 1);
        assertTrue("the right answer is shown", g.b("GameCanvas", "showAnswers"));
        g.press(GameDriver.FIRE);
        g.awaitQs(7, 1);
    }

    @Test
    public void exitSavesAndTheNextStartReadsBack() {
        g = startWithFiles("GloftSMNP.jad", true);
        menuWithPlayer();
        int[] money = (int[]) g.get("GameCanvas", "playerScores");
        // These values are planted after quitToMenu saved, so only the exit below can write them
        // to the records.
        money[0] = 123000;
        ((byte[]) g.get("GameCanvas", "starCounts"))[0] = 3;
        ((byte[]) g.get("GameCanvas", "prizeMasks"))[0] = 5;
        ((byte[][][]) g.get("GameCanvas", "prizeProgress"))[0][2][1] = 4;
        // savedRank holds the game quitToMenu saved; the test expects it below 12, unlike the 99
        // of an empty slot.
        int saved = g.at("GameCanvas", "savedRank", 0);
        // Entry 4 asks whether to exit (state 2); confirmEnd with UP says yes and waits for the
        // MIDlet to end.
        g.choose(4);
        g.awaitState(2);
        g.confirmEnd(GameDriver.UP);
        g = startWithFiles("GloftSMNP.jad", false);
        g.awaitState(2);
        assertEquals(1, g.i("GameCanvas", "playerCount"));
        assertEquals("AW", ((String[]) g.get("GameCanvas", "playerNames"))[0]);
        assertEquals(123000, g.at("GameCanvas", "playerScores", 0));
        assertEquals(3, g.at("GameCanvas", "starCounts", 0));
        assertEquals(5, g.at("GameCanvas", "prizeMasks", 0));
        assertEquals(4, g.at("GameCanvas", "prizeProgress", 0, 2, 1));
        assertEquals("the tutorial option", 0, g.i("GameCanvas", "optionFlags"));
        assertEquals("the saved game", saved, g.at("GameCanvas", "savedRank", 0));
        assertTrue(saved < 12);
        g.toMenu(false);
        assertEquals(86, ((byte[]) g.get("GameCanvas", "menuBuffer"))[1]);
    }
}
