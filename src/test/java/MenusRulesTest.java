/*
 * Checks the record, player-slot, prize and key rules by calling GameCanvas members straight
 * through GameDriver's reflection, with keys used only in the multi-tap test. Each test gets a new
 * MIDlet with in-memory records: @Before waits for game state 2 and @After ends the MIDlet, so no
 * test sees another's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the menus and training rest on, run in the game's own classes. */
public class MenusRulesTest {
    GameDriver g;

    @Before
    public void start() {
        g = GameDriver.start();
        // State 2 is where GameDriver.toMenu answers the sound question; waiting for it means the
        // game loop runs before any field is read or planted.
        g.awaitState(2);
    }

    @After
    public void stop() {
        g.stop();
    }

    /**
     * Per-player byte arrays indexed by player; field f of this list gets value(p, f) in slot p.
     */
    static final String[] BYTES = {"starCounts", "playerRanks", "prizeMasks", "savedQuestionState", "savedQuestionSub",
        "savedScore", "savedSelected", "savedQuestionIndex", "savedPrevState", "savedRank", "savedUsedCount", "savedMode",
        "savedPendingAnswer", "savedAnswer", "savedPicked", "savedRow", "savedCol"};
    static final String[] ROWS = {"savedMastered", "savedUsedSlots", "savedBoardSlots", "savedSubjectOrder"};

    /** A value for player p that differs between players and fields. */
    static byte value(int p, int field) {
        // Worked values: value(1, 2) = 31 + 14 + 3 = 48; value(2, 16) = 62 + 112 + 3 = 177, which
        // the byte cast turns into -79, so negative bytes take part in the round trip too.
        return (byte) (p * 31 + field * 7 + 3);
    }

    @Test
    public void recordsKeepEveryFieldOfThreePlayers() {
        String[] names = (String[]) g.get("GameCanvas", "playerNames");
        int[] money = (int[]) g.get("GameCanvas", "playerScores");
        int[] won = (int[]) g.get("GameCanvas", "savedLevelScore");
        boolean[] hint = (boolean[]) g.get("GameCanvas", "savedHintShown");
        byte[][][] progress = (byte[][][]) g.get("GameCanvas", "prizeProgress");
        byte[][][] flags = (byte[][][]) g.get("GameCanvas", "questionFlags");
        for (int p = 0; p < 3; p++) {
            names[p] = "P" + p + "\u00d1AME";
            // Money is 9999000, 8764433 and 7529866, values needing more than two bytes; level
            // scores are 0, -70000 and -140000, so the sign must survive the save.
            money[p] = 9999000 - p * 1234567;
            won[p] = -p * 70000;
            hint[p] = p == 1;
            for (int f = 0; f < BYTES.length; f++) {
                ((byte[]) g.get("GameCanvas", BYTES[f]))[p] = value(p, f);
            }
            for (int f = 0; f < ROWS.length; f++) {
                byte[] row = ((byte[][]) g.get("GameCanvas", ROWS[f]))[p];
                for (int k = 0; k < row.length; k++) {
                    row[k] = value(p, f + k);
                }
            }
            for (int c = 0; c < progress[p].length; c++) {
                for (int k = 0; k < progress[p][c].length; k++) {
                    progress[p][c][k] = value(p, c + k);
                }
            }
            for (int s = 0; s < flags[p].length; s++) {
                // Only even-indexed bytes are written here and compared after loading; the
                // assertion below calls them flag byte 0 of each question.
                for (int k = 0; k < flags[p][s].length; k += 2) {
                    flags[p][s][k] = value(p, s * 3 + k);
                }
            }
        }
        // These settings get non-default values before the save and the opposite values before the
        // load, so each one read back must come from the record.
        g.set("GameCanvas", "currentPlayer", 2);
        g.set("GameCanvas", "playerCount", 3);
        g.set("GameCanvas", "trainingDone", true);
        g.set("GameCanvas", "optionFlags", (byte) 2);
        g.set("GameCanvas", "urlMissing", false);
        g.call("GameCanvas", "saveRecords", true);
        String[] namesBefore = names.clone();
        int[] moneyBefore = money.clone();
        int[] wonBefore = won.clone();
        byte[][] bytesBefore = new byte[BYTES.length][];
        for (int f = 0; f < BYTES.length; f++) {
            bytesBefore[f] = ((byte[]) g.get("GameCanvas", BYTES[f])).clone();
            // Each array is zeroed after its copy is taken, so a load that skipped a field would
            // leave zeros and fail the comparison.
            java.util.Arrays.fill((byte[]) g.get("GameCanvas", BYTES[f]), (byte) 0);
        }
        byte[][][] rowsBefore = new byte[ROWS.length][3][];
        for (int f = 0; f < ROWS.length; f++) {
            for (int p = 0; p < 3; p++) {
                byte[] row = ((byte[][]) g.get("GameCanvas", ROWS[f]))[p];
                rowsBefore[f][p] = row.clone();
                java.util.Arrays.fill(row, (byte) 0);
            }
        }
        byte[][][] progressBefore = deepCopy(progress);
        byte[][][] flagsBefore = deepCopy(flags);
        for (int p = 0; p < 3; p++) {
            names[p] = "";
            money[p] = won[p] = 0;
            hint[p] = false;
            for (byte[] r : progress[p]) {
                java.util.Arrays.fill(r, (byte) 0);
            }
            for (byte[] r : flags[p]) {
                java.util.Arrays.fill(r, (byte) 0);
            }
        }
        g.set("GameCanvas", "currentPlayer", 0);
        g.set("GameCanvas", "playerCount", 0);
        g.set("GameCanvas", "trainingDone", false);
        g.set("GameCanvas", "optionFlags", (byte) 0);
        g.set("GameCanvas", "urlMissing", true);

        // The call with false is expected to read the records back; names, money and level scores
        // are fetched anew, but hint, progress and flags are checked through the arrays held
        // before, so those must be refilled in place.
        g.call("GameCanvas", "saveRecords", false);

        assertArrayEquals(namesBefore, (String[]) g.get("GameCanvas", "playerNames"));
        assertArrayEquals(moneyBefore, (int[]) g.get("GameCanvas", "playerScores"));
        assertArrayEquals(wonBefore, (int[]) g.get("GameCanvas", "savedLevelScore"));
        assertTrue(hint[1] && !hint[0] && !hint[2]);
        for (int f = 0; f < BYTES.length; f++) {
            assertArrayEquals(BYTES[f], bytesBefore[f], (byte[]) g.get("GameCanvas", BYTES[f]));
        }
        for (int f = 0; f < ROWS.length; f++) {
            for (int p = 0; p < 3; p++) {
                assertArrayEquals(ROWS[f], rowsBefore[f][p], ((byte[][]) g.get("GameCanvas", ROWS[f]))[p]);
            }
        }
        for (int p = 0; p < 3; p++) {
            for (int c = 0; c < progress[p].length; c++) {
                assertArrayEquals(progressBefore[p][c], progress[p][c]);
            }
            for (int s = 0; s < flags[p].length; s++) {
                for (int k = 0; k < flags[p][s].length; k += 2) {
                    assertEquals("flag byte 0 of each question", flagsBefore[p][s][k], flags[p][s][k]);
                }
            }
        }
        assertEquals(2, g.i("GameCanvas", "currentPlayer"));
        assertEquals(3, g.i("GameCanvas", "playerCount"));
        assertTrue(g.b("GameCanvas", "trainingDone"));
        assertEquals(2, g.i("GameCanvas", "optionFlags"));
        assertFalse(g.b("GameCanvas", "urlMissing"));
    }

    static byte[][][] deepCopy(byte[][][] a) {
        byte[][][] c = new byte[a.length][][];
        for (int i = 0; i < a.length; i++) {
            c[i] = new byte[a[i].length][];
            for (int j = 0; j < a[i].length; j++) {
                c[i][j] = a[i][j].clone();
            }
        }
        return c;
    }

    @Test
    public void copyPlayerMovesOrClearsASlot() {
        String[] names = (String[]) g.get("GameCanvas", "playerNames");
        int[] money = (int[]) g.get("GameCanvas", "playerScores");
        byte[][][] progress = (byte[][][]) g.get("GameCanvas", "prizeProgress");
        names[1] = "BEN";
        money[1] = 42000;
        ((byte[]) g.get("GameCanvas", "starCounts"))[1] = 4;
        ((byte[]) g.get("GameCanvas", "savedRank"))[1] = 5;
        ((byte[][]) g.get("GameCanvas", "savedBoardSlots"))[1][7] = 9;
        progress[1][3][2] = 1;
        g.call("GameCanvas", "copyPlayer", 1, 0);
        assertEquals("BEN", names[0]);
        assertEquals(42000, money[0]);
        assertEquals(4, g.at("GameCanvas", "starCounts", 0));
        assertEquals(5, g.at("GameCanvas", "savedRank", 0));
        assertEquals(9, g.at("GameCanvas", "savedBoardSlots", 0, 7));
        assertEquals(1, progress[0][3][2]);
        // A source of -1 resets slot 1 to a fresh player: the name stays, money and stars become
        // 0, rank 99 marks no game to continue, question index -1, saved score 20, board slots
        // 100, subject order and used slots -1.
        g.call("GameCanvas", "copyPlayer", -1, 1);
        assertEquals("the name stays", "BEN", names[1]);
        assertEquals(0, money[1]);
        assertEquals(0, g.at("GameCanvas", "starCounts", 1));
        assertEquals("no game to continue", 99, g.at("GameCanvas", "savedRank", 1));
        assertEquals(-1, g.at("GameCanvas", "savedQuestionIndex", 1));
        assertEquals(20, g.at("GameCanvas", "savedScore", 1));
        assertEquals(100, g.at("GameCanvas", "savedBoardSlots", 1, 7));
        assertEquals(-1, g.at("GameCanvas", "savedSubjectOrder", 1, 0));
        assertEquals(-1, g.at("GameCanvas", "savedUsedSlots", 1, 4));
        assertEquals(0, progress[1][3][2]);
    }

    @Test
    public void aChapterPrizeNeedsEveryEntrySolved() {
        byte[][] progress = ((byte[][][]) g.get("GameCanvas", "prizeProgress"))[0];
        assertEquals(0, g.call("GameCanvas", "countPrizes"));
        java.util.Arrays.fill(progress[2], (byte) 1);
        // One entry at 5 keeps the chapter unsolved: checkPrize returns false and the mask stays
        // 0.
        progress[2][1] = 5;
        assertEquals(false, g.call("GameCanvas", "checkPrize", 2));
        assertEquals(0, g.at("GameCanvas", "prizeMasks", 0));
        progress[2][1] = 1;
        // With every entry at 1 the chapter counts as won and bit 2 is set: the mask becomes 1 <<
        // 2 = 4.
        assertEquals(true, g.call("GameCanvas", "checkPrize", 2));
        assertEquals(4, g.at("GameCanvas", "prizeMasks", 0));
        java.util.Arrays.fill(progress[5], (byte) 1);
        g.call("GameCanvas", "checkPrize", 5);
        assertEquals(2, g.call("GameCanvas", "countPrizes"));
        g.set("GameCanvas", "currentPlayer", 1);
        assertEquals("per player", 0, g.call("GameCanvas", "countPrizes"));
    }

    @Test
    public void multiTapCyclesTheLettersOfAKey() {
        // Without UP the sound question takes its default; the next fire leaves state 4 for the
        // main menu (15), and a third opens the name entry (14).
        g.press(GameDriver.FIRE);
        g.awaitState(4);
        g.press(GameDriver.FIRE);
        g.awaitState(15);
        g.press(GameDriver.FIRE);
        g.awaitState(14);
        // Six presses of '2' with no pause between them cycle A, B, C, the accent, 2 and back to
        // A, all in one place.
        for (int k = 0; k < 6; k++) {
            g.press('2');
        }
        assertEquals("A, B, C, the accent, 2, then A again", "A", buffer());
        g.press('2');
        assertEquals("B", buffer());
        // A 1100 ms pause, the same one enterName uses, ends the letter, so the next '2' starts a
        // new place.
        GameDriver.sleep(1100);
        g.press('2');
        assertEquals("after a pause a new letter", "BA", buffer());
        // Four presses of '7' give S; because the key differs from the last one, the new place
        // starts without waiting.
        g.press('7');
        g.press('7');
        g.press('7');
        g.press('7');
        assertEquals("another key at once: a new letter", "BAS", buffer());
        g.press('0');
        g.press('1');
        assertEquals("BAS 1", buffer());
        // Trace: '0' and '1' made BAS 1 (five places); '5' adds J (six), '6' adds M (seven), and
        // '7' then overwrites the last place with P, so the buffer stays at seven.
        g.press('5');
        g.press('6');
        g.press('7');
        assertEquals("at seven letters a new key takes the last place", "BAS 1JP", buffer());
    }

    String buffer() {
        return g.get("GameCanvas", "inputBuffer").toString();
    }

    @Test
    public void keyCodesMapToTheirMasks() {
        // Pairs of key code and expected mask; a game key code and a small positive code share a
        // mask, e.g. -1 and 1 both give 1, and the digits shown follow 1 << (4 + digit): '0' (48)
        // gives 16, '5' (53) gives 512, '9' (57) gives 8192. Unknown codes 99 and -8 give 0.
        int[][] cases = {{-1, 1}, {1, 1}, {-2, 2}, {6, 2}, {-3, 4}, {2, 4}, {-4, 8}, {5, 8}, {-5, 262144}, {20, 262144},
            {-6, 65536}, {21, 65536}, {-7, 131072}, {22, 131072}, {42, 16384}, {35, 32768}, {48, 16}, {50, 64},
            {53, 512}, {57, 8192}, {99, 0}, {-8, 0}};
        for (int[] c : cases) {
            assertEquals("key code " + c[0], c[1], g.call("GameCanvas", "keyCodeToMask", c[0]));
        }
    }
}
