/*
 * Runs the quiz screens as a two-level state machine kept in static fields: update() reads key
 * presses and timers on each call and moves state and subState, while paintState(g) draws the
 * screen that the same pair selects. The two halves talk through shared flags. Paint code advances
 * sprite animations and, when one ends, sets actionReady, hintReady, confirmed or cursor, and
 * update waits on those before moving on. changeState and setSubState reset cursors, typing and
 * host animation on each move. startSlot loads one question and shuffles its four answers into
 * answerIds. Most messages are built in the shared textBuffer during paint by replacing marker
 * strings in templates.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class QuestionState
{

   /**
    * Random source for randomRange, created in the static initializer.
    */
   public static Random rng;
 
   /**
    * Subject index of the current question, set by startSlot; it selects the questionFlags row and
    * the subject name shown in the debug line and the state 11 text.
    */
   static int levelIndex;
 
   /**
    * Question number within the subject. Its record starts at slot * 11 in that subject's
    * questionData, and slot * 2 indexes its entry in questionFlags.
    */
   static int slot;
 
   /**
    * Holds the text index read from the question record just long enough for StringLoader.load().
    * startSlot then sets it to 0, and the screens draw StringLoader.strings[textIndex] as the
    * question.
    */
   static short textIndex;
 
   /**
    * Id of the correct answer. startSlot takes it from answerIds[0] before shuffling, so it is 1,
    * and StringLoader.strings[1] is the correct answer text.
    */
   static short expectedValue;
 
   /**
    * First wrong answer id in shuffled row order; a helper whose chance roll fails in state 4
    * gives this answer.
    */
   static short chosenValue;
 
   /**
    * Answer ids 1 to 4 in on-screen row order after the shuffle; row r shows
    * StringLoader.strings[answerIds[r]].
    */
   static short answerIds[] = new short[4];
 
   /**
    * Scratch buffer for composed messages. Every builder clears it first, and paint code rebuilds
    * it each frame instead of keeping it between screens.
    */
   static StringBuffer textBuffer = new StringBuffer();
 
   /**
    * Previous top-level state, saved by changeState; changeState(9) uses it to decide whose answer
    * to grade.
    */
   static int preState;
 
   /**
    * Current screen, 0 to 14, dispatched by both update and paintState.
    */
   static int state;
 
   /**
    * Step within the current screen; setSubState sets it and changeState resets it to 0 unless the
    * game is resuming.
    */
   static int subState;
 
   /**
    * Index of the board entry (three ints each in boardSlots) whose question is open; in modes 1
    * and 2 it counts the questions asked in the run.
    */
   static int currentUnit;
 
   /**
    * Selected helper's index into childOrder, or -1 once state 9 releases that helper. Several
    * paint paths index childSprites through it, so those screens need it to be 0 or more.
    */
   static int targetIndex;
 
   /**
    * Copy of difficulty taken when a helper is picked, compared with difficulty later to decide
    * when the helper leaves. A value of 20 or more, set in state 9 when no helper can be picked
    * and in state 11, turns off the helper view in paintBattle and the fifth answer option.
    */
   static int counter;
 
   /**
    * Highlighted item on whichever screen is active. Some screens reuse it: state 2 climbs the
    * ladder with it, state 9 subState 1 counts reveal steps 0 to 3, and in state 8 the value 3
    * highlights no option.
    */
   static int cursor;
 
   /**
    * Chapter shown in the prize browser (states 5, 6 and 12); it indexes prizeCosts, levelCounts
    * and prizeProgress.
    */
   static int chapter = 0;
 
   /**
    * Chapter of the last entry opened; state 6 restores lastIndex only when it matches chapter.
    */
   static int lastChapter = 0;
 
   /**
    * Entry last opened in the chapter, used for the practice bookkeeping in states 7 and 12 and in
    * paintScore.
    */
   static int lastIndex = 0;
 
   /**
    * Subject chosen on the mode 2 selector screen (state 13); mode 2 steps through its records.
    */
   static int selectedIndex;
 
   /**
    * Set when a practice entry first reaches all answers correct; state 12 uses it to check for a
    * finished chapter and clears it after the prize screen.
    */
   static boolean solved;
 
   /**
    * Lifeline taken for the current question: -1 for none, else the map option index 0 to 2.
    * startSlot resets it to -1 in mode 0 unless the game is resuming.
    */
   static int choice;
 
   /**
    * One byte per map option, set to 1 once that option has been used.
    */
   static byte usedChoices[];
 
   /**
    * Unit indices already picked as helpers, filled from the front through usedCount; paintGame
    * counts the places still below 0.
    */
   static byte usedSlots[];
 
   /**
    * Number of usedSlots places filled so far; state 9 stops offering new helpers at 5.
    */
   static byte usedCount;
 
   /**
    * Result of the last graded answer, set by changeState(9) and, in mode 1, by update at the
    * press.
    */
   static boolean correct;
 
   static boolean hintShown;
 
   /**
    * Correct answers in the current practice run (mode 1), compared with levelCounts on the result
    * screens.
    */
   static byte attempts;
 
   /**
    * Answer id credited to the helper: the correct id or chosenValue after the state 4 chance
    * roll. changeState(9) grades it when the previous state was not 7.
    */
   static int answer;
 
   /**
    * Answer id the player picked on the answer screen; changeState(9) grades it when coming from
    * state 7.
    */
   static int pickedValue;
 
   /**
    * Ladder level of the current question, 0 to 10, raised by startSlot in mode 0; 100 is written
    * when a game ends. levelSteps[10 - difficulty] is the amount for the level.
    */
   static int difficulty;
 
   /**
    * Text the last dialog drew; update compares textEnd with its length to decide whether a press
    * only finishes the typing.
    */
   static String pendingText;
 
   /**
    * Random pick 0 to 2 for message templates; in state 4 subState 4 it is reused as the fade
    * alpha, rising by 20 per update.
    */
   static int variant;
 
   /**
    * Price per chapter for unlocking one prize browser entry, taken from playerScores in state 6.
    */
   static int prizeCosts[] = {
      1000, 5000, 10000, 50000, 100000, 300000
   };
 
   /**
    * Set to -10 so the first paintState call logs the state triple.
    */
   static int lastPreState = -10;
 
   static int lastState = -10;
 
   static int lastSubState = -10;
 
   /**
    * Set by paint code when a press animation ends; update waits on it before leaving list, option
    * and answer screens. The paint paths clear it while the press animation still runs.
    */
   static boolean actionReady;
 
   /**
    * State 11 menu: true once a press arrives, so paintOptions plays the press frame and then
    * raises actionReady.
    */
   static boolean pressed;
 
   /**
    * Row picked in the state 11 two-option menu: 0 returns to the answer screen, 1 goes to state
    * 10.
    */
   static int menuChoice;
 
   /**
    * Rows visible at once in the scrolling lists; cursor moves keep cursor between scrollOffset
    * and scrollOffset + visibleRows - 1.
    */
   static int visibleRows = 4;
 
   /**
    * First visible list row. On the unit screen (state 1) it holds the unit carrying the hint
    * marker instead, or -1 for none.
    */
   static int scrollOffset;
 
   /**
    * Arrow press flags for the list arrows, set by update and cleared by paint when the arrow
    * animation ends.
    */
   static boolean scrollUpHeld;
 
   static boolean scrollDownHeld;
 
   /**
    * Screen positions of the five units' cursor markers and hint bubbles, one per unit index.
    */
   static final short xPositions[] = {
      33, 111, 206, 92, 172
   };
 
   static final short yPositions[] = {
      54, 54, 54, 48, 48
   };
 
   /**
    * Unit the cursor moves to once both arrow animations finish; update stores the target here and
    * keeps cursor unchanged until paintGame copies it over.
    */
   static int pendingCursor;
 
   /**
    * Left and right arrow press flags on the unit screen, cleared when their animation ends.
    */
   static boolean prevHeld;
 
   static boolean nextHeld;
 
   /**
    * Set by update when a screen's message is done; paintText skips the correct or wrong mark
    * animation while it is true, and paintDialog clears it.
    */
   static boolean messageDone;
 
   /**
    * Holds back footer and banner text until the under-bar animation finishes; setSubState and
    * changeState clear it.
    */
   static boolean textReady;
 
   /**
    * Moves the centre of the header text block from y 52 to y 76 when set.
    */
   static boolean wideText;
 
   /**
    * True once the host's entrance animation in style 0 dialogs has played; state 0 clears it.
    */
   static boolean introShown;
 
   /**
    * Prize ladder amounts, top prize first. Level d is worth levelSteps[10 - d], so difficulty 3
    * gives index 7, 4000. paintQuestion labels row r with levelSteps[1 + r], so row 9 - d shows
    * the current level.
    */
   static final int levelSteps[] = {
      300000, 100000, 50000, 25000, 12000, 6000, 5000, 4000, 3000, 2000, 
      1000
   };
 
   /**
    * While true in state 9 subState 2, the current ladder row plays frame 16 instead of 18;
    * paintQuestion clears it when that animation ends.
    */
   static boolean canRetry;
 
   /**
    * Turns on the state 2 ladder fill, where rows light one by one as cursor climbs.
    */
   static boolean sorting;
 
   /**
    * One flag per answer row; true means the row has still to appear and its text is not drawn. A
    * reveal starts with all set and clears them in order.
    */
   static boolean slotDone[] = {
      true, true, true, true
   };
 
   /**
    * While true, the fifth answer button plays its appear animation without a label; paintBattle
    * clears it when that animation ends after all rows are shown.
    */
   static boolean allowed;
 
   /**
    * Set when the selected row's first highlight animation ends, switching it to the looping
    * frame; cursor moves clear it.
    */
   static boolean hintReady;
 
   /**
    * Mode 1: true while the correct or wrong mark still has to play after a press; update waits
    * until paintBattle clears it.
    */
   static boolean bonus;
 
   /**
    * Index of the next answer row to reveal; rows with an index up to it are drawn.
    */
   static int doneCount;
 
   /**
    * True once every row in the current reveal is shown; input on the answer and menu screens
    * waits for it.
    */
   static boolean allDone;
 
   /**
    * Whether paintBattle shows the fifth option this frame: mode 0, no lifeline yet, an unused map
    * option, counter below 20 and all rows shown.
    */
   static boolean canConfirm;
 
   /**
    * Animation states of the three map panel options.
    */
   static byte optionStates[][];
 
   /**
    * Map panel flags: panelOpen shows the lower option area, panelReady marks its opening
    * animation done, introDone marks the upper options' intro done, selecting runs a press
    * animation, and confirmed reports its end to update in state 8.
    */
   static boolean panelOpen;
 
   static boolean panelReady;
 
   static boolean introDone;
 
   static boolean selecting;
 
   static boolean confirmed;
 
   /**
    * Lets state 2 play the top bar animation once the ladder fill reaches the top; paintQuestion
    * clears it afterwards.
    */
   static boolean finalUnlocked;

   /**
    * The prize ids the player has earned, in order, for the prize browser (game state 28).
    */
   static int slots[] = new int[6];

   static boolean prizeChecked;

   /**
    * Returns a random int from lo to hi inclusive, swapping the bounds when given in reverse;
    * equal bounds return lo without a draw. For randomRange(0, 2) the draw is taken modulo 3 and
    * gives 0, 1 or 2.
    */
   public static int randomRange(int lo, int hi)
   {
       if(hi == lo)
           return lo;
       if(hi < lo)
       {
           int tmp = lo;
           lo = hi;
           hi = tmp;
       }
       int span;
       if((span = Math.abs(rng.nextInt())) < 0)
           span = -span;
       return span % ((hi - lo) + 1) + lo;
   }

   static void startQuestion()
   {
       // boardSlots holds 3 ints per board entry: subject, question slot, and a done flag (1 means
       // answered). A subject of 100 marks an empty entry.
       startSlot(GameCanvas.boardSlots[currentUnit * 3 + 1], GameCanvas.boardSlots[currentUnit * 3 + 0]);
   }

   /**
    * Opens question slot of subject: records both, marks the question as seen (flag 1) in mode 0,
    * loads its texts, builds the shuffled answer order and, in mode 0, moves up the ladder. The
    * first short of the 11-byte record is the text index StringLoader.load() reads; byte 10 holds
    * the tier shown in the board list.
    */
   static void startSlot(int question, int subject)
   {
       levelIndex = subject;
       slot = question;
       if(GameCanvas.mode == 0)
           GameCanvas.questionFlags[GameCanvas.currentPlayer][levelIndex][slot * 2 + 0] = 1;
       int entryOffset = slot * 11;
       textIndex = GameCanvas.readBigEndianShort(GameCanvas.questionData[subject], entryOffset);
       StringLoader.load();
       textIndex = 0;
       for(int j = 0; j < 4; j++)
           answerIds[j] = (short)(j + 1);

       // expectedValue is read before the shuffle, so the correct answer is id 1 whichever row it
       // lands in.
       expectedValue = answerIds[0];
       GameCanvas.shuffleShorts(answerIds, 4);
       // Takes the first wrong id in row order as the fallback answer. On resume only chosenValue
       // is refreshed, leaving the saved pickedValue and answer in place.
       for(int j = 0; j < 4; j++)
       {
           if(answerIds[j] == expectedValue)
               continue;
           if(GameCanvas.resumeGame)
           {
               chosenValue = answerIds[j];
           } else
           {
               chosenValue = answerIds[j];
               pickedValue = answerIds[j];
               answer = answerIds[j];
           }
           break;
       }

       if(GameCanvas.mode == 0)
       {
           // difficulty rises by one per question and stops at 10. The celebration size follows
           // bands: 1 to 3 gives 1, 4 to 6 gives 2, 7 to 9 gives 3, and 10 gives 6.
           if(difficulty < 10) difficulty++;
           hintShown = false;
           if(!GameCanvas.resumeGame)
               choice = -1;
           if(difficulty < 4) GameCanvas.startCelebration(2, 1);
           else if(difficulty < 7) GameCanvas.startCelebration(2, 2);
           else if(difficulty < 10) GameCanvas.startCelebration(2, 3);
           else GameCanvas.startCelebration(2, 6);
       }
       // Restarts the helper's idle animation for the new question.
       GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
   }

   /**
    * Draws the screen for the current state and subState. Some branches also write shared fields,
    * such as highlight spans, savedLevelScore and variant, so drawing has side effects that update
    * relies on.
    */
   static void paintState(Graphics g)
   {
       // Logs only when the state triple changes; the -10 start values force a log on the first
       // frame.
       if(lastPreState != preState || lastState != state || lastSubState != subState)
       {
           lastPreState = preState;
           lastState = state;
           lastSubState = subState;
           System.out.println("QuestionState-> curState:" + lastState + " SubState:" + lastSubState + " preState:" + lastPreState);
       }
       switch(state)
       {
       default:
           break;
       case 0:
           switch(subState)
           {
           case 1:
               paintDialog(g, 0, GameCanvas.strings[34], null, null);
               break;

           case 2:
               paintDialog(g, 0, GameCanvas.strings[35], null, null);
               break;
            }
            break;

       case 1:
           switch(subState)
           {
           case 1:
           case 2:
               paintGame(g);
               // variant is re-rolled on every frame of the unit screen, so the value left when
               // update moves on picks the subState 3 template.
               variant = randomRange(0, 2);
               break;

           case 3:
               int subjectField = 5;
               int joinId = 29;
               // Builds the unit's subject sentence: the first "===" in strings[134 + variant] is
               // removed and the unit's first subject (record byte 5) is put there as highlight
               // span 0 in colour 2. A marker at 10 and a six-letter name give a span from 10 to
               // 16.
               textBuffer.delete(0, textBuffer.length());
               textBuffer.append(GameCanvas.strings[variant + 134]);
               int colorOffset = GameCanvas.strings[variant + 134].indexOf("===");
               textBuffer.delete(colorOffset, colorOffset + 3);
               int record = GameCanvas.childOrder[cursor] * 9 + subjectField;
               byte subject = GameCanvas.childRecords[record];
               GameCanvas.highlightStart[0] = colorOffset;
               GameCanvas.highlightEnd[0] = colorOffset + GameCanvas.subjectNames[subject].length();
               GameCanvas.highlightColors[0] = 2;
               textBuffer.insert(colorOffset, GameCanvas.subjectNames[subject]);
               // When the second subject (record byte 6) differs, the joining string and that name
               // follow the first name as span 1; strings[30] replaces strings[29] as the joiner
               // for names containing "Hist." or equal to "Inventos".
               if(subject != GameCanvas.childRecords[record + 1])
               {
                   if(GameCanvas.subjectNames[GameCanvas.childRecords[record + 1]].indexOf("Hist.") >= 0 || GameCanvas.subjectNames[GameCanvas.childRecords[record + 1]].equals("Inventos"))
                   {
                       joinId = 30;
                   }
                   textBuffer.insert(colorOffset + GameCanvas.subjectNames[subject].length(), GameCanvas.strings[joinId] + GameCanvas.subjectNames[GameCanvas.childRecords[record + 1]]);
                   GameCanvas.highlightStart[1] = colorOffset + GameCanvas.subjectNames[subject].length() + GameCanvas.strings[joinId].length();
                   GameCanvas.highlightEnd[1] = GameCanvas.highlightStart[1] + GameCanvas.subjectNames[GameCanvas.childRecords[record + 1]].length();
                   GameCanvas.highlightColors[1] = 2;
               }
               paintDialog(g, 2, textBuffer.toString(), null, null);
               // The spans are cleared after drawing so later text is not coloured.
               GameCanvas.highlightStart[1] = GameCanvas.highlightStart[0] = 0;
               GameCanvas.highlightEnd[1] = GameCanvas.highlightEnd[0] = 0;
               break;

           case 4:
               String nombre = unitName(targetIndex);
               fillNameText(nombre, GameCanvas.strings[114]);
               paintDialog(g, 1, textBuffer.toString(), null, null);
               break;
           }
           break;

       case 2:
           switch(subState)
           {
           case 1:
               paintQuestion(g, GameCanvas.strings[87]);
               break;

           case 2:
               paintDialog(g, 3, GameCanvas.strings[88], null, GameCanvas.strings[117]);
               break;
           }
           break;

       case 3:
           switch(subState)
           {
           case 1:
               paintDialog(g, 3, GameCanvas.strings[120], null, GameCanvas.strings[118]);
               break;

           case 2:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[121], null, null);
               break;

           case 3:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[122], null, null);
               break;

           case 4:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[123], null, null);
               break;

           case 5:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[124], null, null);
               break;

           case 6:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[125], null, null);
               break;

           case 7:
               paintMap(g);
               paintDialog(g, 1, GameCanvas.strings[126], null, null);
               break;
           }
           break;

       case 4:
           switch(subState)
           {
           case 1:
           case 2:
               paintDialog(g, 3, null, null, null);
               // Board list with a banner showing the saved level amount.
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.savedLevelScore[GameCanvas.currentPlayer]));
               break;

           case 4:
               // Round intro: a black screen, frame 13 for levels 9 and 10, else frame 12 plus
               // number frame difficulty + 3, then a white overlay whose alpha is variant. For
               // variant 100 the overlay colour is 0x64FFFFFF.
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               GameCanvas.roundSprite.draw(g, 0, 0, 20, 18, 0, 0, 0);
               if(difficulty >= 9)
               {
                   GameCanvas.roundSprite.draw(g, 13, 0, 120, 182, 0, 0, 0);
               } else
               {
                   GameCanvas.roundSprite.draw(g, 12, 0, 120, 182, 0, 0, 0);
                   GameCanvas.roundSprite.draw(g, (1 + difficulty) + 2, 0, 120, 222, 0, 0, 0);
               }
               GameCanvas.fillTranslucentRect(0, 0, 240, 320, variant << 24 | 0xffffff);
               break;

           case 5:
               // The helper's reaction runs with only the question for the first 55 frames; update
               // accepts the press to go on after the same 55 frames.
               if(GameCanvas.stateTimer > 55)
                   paintDialog(g, 2, GameCanvas.strings[98], StringLoader.strings[textIndex], null);
               else
                   paintDialog(g, 2, null, StringLoader.strings[textIndex], null);
               break;
           }
           break;

       case 5:
           switch(subState)
           {
           case 1:
               paintDialog(g, 4, GameCanvas.strings[100], null, null);
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.playerScores[GameCanvas.currentPlayer]));
               break;

           case 2:
           case 3:
               paintDialog(g, 4, null, null, null);
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.playerScores[GameCanvas.currentPlayer]));
               break;
           }
           break;

       case 6:
           switch(subState)
           {
           case 1:
               // The cost text appears only for a locked entry (progress 0); unlocked entries show
               // the list without text.
               fillText(GameCanvas.strings[145], formatMoney(prizeCosts[chapter]));
               paintDialog(g, 5, GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][cursor] != 0 ? null : textBuffer.toString(), null, null);
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.playerScores[GameCanvas.currentPlayer]));
               break;

           case 2:
               paintDialog(g, 5, GameCanvas.strings[146], null, null);
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.playerScores[GameCanvas.currentPlayer]));
               break;

           case 3:
               paintDialog(g, 5, null, null, null);
               paintBanner(g, GameCanvas.strings[78] + formatMoney(GameCanvas.playerScores[GameCanvas.currentPlayer]));
               break;

           case 4:
               paintDialog(g, 5, GameCanvas.strings[102], null, null);
               break;
           }
           break;

       case 7:
           switch(subState)
           {
           case 1:
           case 2:
               paintBattle(g);
               break;

           case 4:
               // Answer confirmation: strings[46], then the picked answer as highlight span 1 in
               // colour 2, then ". " and strings[45]. The span is set back to -1 after drawing.
               textBuffer.delete(0, textBuffer.length());
               textBuffer.append(GameCanvas.strings[46]);
               GameCanvas.highlightStart[1] = textBuffer.length();
               textBuffer.append(StringLoader.strings[pickedValue]);
               GameCanvas.highlightEnd[1] = textBuffer.length();
               GameCanvas.highlightColors[1] = 2;
               textBuffer.append(". ");
               textBuffer.append(GameCanvas.strings[45]);
               paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[textIndex], null);
               GameCanvas.highlightStart[1] = GameCanvas.highlightEnd[1] = -1;
               break;
           }
           break;

       case 8:
           switch(subState)
           {
           default:
               break;

           case 1:
               paintMap(g);
               break;

           case 2:
               String name = unitName(targetIndex);
               fillNameText(name, GameCanvas.strings[41]);
               paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[textIndex], null);
               break;

           case 3:
               // After lifeline 2 the correct answer replaces the question as the header.
               if(choice == 2)
                   paintDialog(g, 2, GameCanvas.strings[127 + variant], StringLoader.strings[expectedValue], StringLoader.strings[answer]);
               else
                   paintDialog(g, 2, GameCanvas.strings[127 + variant], StringLoader.strings[textIndex], StringLoader.strings[answer]);
               break;

           case 4:
               // Lifeline 1 message: the name goes into strings[138], then the text from the first
               // '%' through the second is replaced by the helper's answer, and the character
               // after the first '%', read as a base-36 digit, sets the highlight colour. Finding
               // the second '%' lowers the loop bound and ends the scan. For "x %2y% z" the colour
               // is 2, "%2y%" at 2 to 5 is removed and the answer goes in at 2.
               if(choice == 1)
               {
                   String n = unitName(targetIndex);
                   fillNameText(n, GameCanvas.strings[138]);
                   boolean first = true;
                   int order = 0;
                   int l = textBuffer.length();
                   for(int f = 0; f < l; f++)
                       if(textBuffer.charAt(f) == '%')
                       {
                           if(first)
                           {
                               first = false;
                               order = f;
                               GameCanvas.highlightColors[0] = Character.digit(textBuffer.charAt(++f), 36);
                           } else
                           {
                               l = f;
                           }
                       }

                   textBuffer.delete(order, l + 1);
                   textBuffer.insert(order, StringLoader.strings[answer]);
                   GameCanvas.highlightStart[0] = order;
                   GameCanvas.highlightEnd[0] = order + StringLoader.strings[answer].length();
                   paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[textIndex], null);
                   GameCanvas.highlightEnd[0] = GameCanvas.highlightStart[0] = -1;
                   GameCanvas.highlightEnd[1] = GameCanvas.highlightStart[1] = -1;
               } else
               {
                   String i = unitName(targetIndex);
                   fillNameText(i, GameCanvas.strings[137]);
                   paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[textIndex], null);
               }
               break;
           }
           break;

       case 9:
           switch(subState)
           {
           case 1:
           {
               // Reveal steps: cursor 0 to 2 show three, four and six dots, and cursor 3 shows the
               // correct answer, put into strings[47] the same way as in the lifeline 1 message.
               String s = null;
               if(cursor == 0)
                   s = "...";
               else
               if(cursor == 1)
                   s = "....";
               else
               if(cursor == 2)
                   s = "......";
               else
                   s = StringLoader.strings[expectedValue];
               textBuffer.delete(0, textBuffer.length());
               textBuffer.append(GameCanvas.strings[47]);
               boolean first = true;
               int pos = 0;
               int fin = textBuffer.length();
               for(int k = 0; k < fin; k++)
                   if(textBuffer.charAt(k) == '%')
                   {
                       if(first)
                       {
                           first = false;
                           pos = k;
                           GameCanvas.highlightColors[0] = Character.digit(textBuffer.charAt(++k), 36);
                       } else
                       {
                           fin = k;
                       }
                   }

               textBuffer.delete(pos, fin + 1);
               textBuffer.insert(pos, s);
               GameCanvas.highlightStart[0] = pos;
               GameCanvas.highlightEnd[0] = pos + s.length();
               if(cursor == 3)
                   paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[expectedValue], null);
               else
                   paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[textIndex], null);
               GameCanvas.highlightEnd[0] = GameCanvas.highlightStart[0] = -1;
               GameCanvas.highlightEnd[1] = GameCanvas.highlightStart[1] = -1;
               break;
           }

           case 2:
               // savedLevelScore is written here during paint, and in subState 5, so it follows
               // difficulty while these screens show.
               GameCanvas.savedLevelScore[GameCanvas.currentPlayer] = levelSteps[levelSteps.length - 1 - difficulty];
               paintQuestion(g, GameCanvas.strings[48]);
               break;

           case 3:
               paintDialog(g, 1, GameCanvas.strings[49], StringLoader.strings[expectedValue], null);
               break;

           case 4:
           {
               String nombre = unitName(targetIndex);
               fillNameText(nombre, GameCanvas.strings[42]);
               paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[expectedValue], null);
               break;
           }

           case 5:
           {
               textBuffer.delete(0, textBuffer.length());
               String template = null;
               // strings[43] reports a correct helper answer and strings[44] a wrong one; "***"
               // becomes the helper's name, and on success "$$$" becomes the level amount.
               if(answer == expectedValue)
                   template = GameCanvas.strings[43];
               else
                   template = GameCanvas.strings[44];
               textBuffer.append(template);
               int inicio = template.indexOf("***");
               textBuffer.delete(inicio, inicio + 3);
               String nombre = unitName(targetIndex);
               textBuffer.insert(inicio, nombre);
               if(answer == expectedValue)
               {
                   fillCountText(textBuffer.toString());
                   GameCanvas.savedLevelScore[GameCanvas.currentPlayer] = levelSteps[levelSteps.length - 1 - difficulty];
                   paintQuestion(g, textBuffer.toString());
               } else
               {
                   paintDialog(g, 1, textBuffer.toString(), StringLoader.strings[expectedValue], null);
               }
               break;
           }

           case 6:
           {
               String nombre = unitName(targetIndex);
               fillNameText(nombre, GameCanvas.strings[53]);
               paintQuestion(g, textBuffer.toString());
               break;
           }

           case 7:
               paintQuestion(g, GameCanvas.strings[103 + difficulty]);
               break;

           case 8:
               // difficulty is raised for one call so the template shows the next level's amount;
               // at difficulty 4 that is levelSteps[5], 6000, instead of 5000.
               difficulty++;
               fillCountText(GameCanvas.strings[37]);
               difficulty--;
               paintQuestion(g, textBuffer.toString());
               break;
           }
           break;

       case 10:
           switch(subState)
           {
           case 1:
               paintDialog(g, 1, GameCanvas.strings[50], StringLoader.strings[textIndex], null);
               break;

           case 2:
               fillCountText(GameCanvas.strings[51]);
               paintDialog(g, 1, textBuffer.toString(), null, null);
               break;
           }
           break;

       case 11:
           switch(subState)
           {
           case 1:
               paintDialog(g, 1, GameCanvas.strings[94], GameCanvas.subjectNames[levelIndex], null);
               break;

           case 2:
               paintDialog(g, 1, GameCanvas.strings[95], GameCanvas.subjectNames[levelIndex], null);
               paintOptions(g, GameCanvas.strings[165], GameCanvas.strings[166]);
               break;

           case 3:
               paintDialog(g, 0, GameCanvas.strings[96], null, null);
               break;

           case 4:
           {
               // starCounts is capped at 5, so this selects strings[141] to strings[143].
               int n = GameCanvas.starCounts[GameCanvas.currentPlayer] / 2;
               paintDialog(g, 1, GameCanvas.strings[141 + n], null, null);
               break;
           }
           }
           break;

       case 12:
           switch(subState)
           {
           case 1:
               paintDialog(g, 1, GameCanvas.strings[150], null, null);
               break;

           case 2:
               // strings[151] is added only when every practice answer was correct.
               if(attempts == GameCanvas.levelCounts[chapter][lastIndex])
                   paintDialog(g, 1, GameCanvas.strings[151], null, null);
               else
                   paintDialog(g, 1, null, null, null);
               break;

           case 3:
           case 4:
               paintDialog(g, 1, GameCanvas.strings[155] + " " + GameCanvas.strings[66 + chapter] + " " + GameCanvas.strings[31] + " " + GameCanvas.strings[156], null, null);
               break;
           }
           break;

       case 13:
           switch(subState)
           {
           case 1:
               paintSelector(g);
               break;
           }
           break;

       case 14:
           switch(subState)
           {
           case 1:
               paintDialog(g, 0, GameCanvas.strings[171], null, null);
               break;

           case 2:
               paintDialog(g, 0, GameCanvas.strings[172], null, null);
               break;
           }
           break;
       }
   }

   /**
    * Draws the two-row state 11 menu with the same reveal and press flow as the answer rows: row i
    * appears once doneCount reaches it, plays frame 21 until its appear animation ends and is then
    * labelled. The row at menuChoice plays 23, then the looping 24 once hintReady is set, or 25
    * after a press; the end of 25 raises actionReady for update.
    */
   private static void paintOptions(Graphics g, String first, String second)
   {
       actionReady = false;
       for(int i = 0; i < 2; i++)
       {
           if(i <= doneCount)
           {
               if(!allDone && slotDone[i])
               {
                   GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 21);
               } else
               {
                   if(i == menuChoice && allDone)
                   {
                       if(pressed)
                           GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 25);
                       else
                       if(hintReady)
                           GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 24);
                       else
                           GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 23);
                   } else
                   {
                       GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 20);
                   }
               }
               GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[i][0], GameCanvas.menuItemStates[i][1], 168, 252 + i * 23, 0, 0, 0);
               if(!slotDone[i])
                   GameCanvas.drawText(g, i != 0 ? second : first, 168, 252 + i * 23, 1, 0, 1);
               boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[i], true);
               if(21 == GameCanvas.menuItemStates[i][0] && hit)
               {
                   if(i == doneCount)
                   {
                       slotDone[i] = false;
                       doneCount++;
                   }
                   // Row 1 finishing closes the reveal; allDone here checks only the first two of
                   // the four slotDone flags.
                   if(i == 1)
                   {
                       doneCount++;
                       allDone = true;
                       for(int k = 0; k < 2; k++)
                           allDone = allDone && !slotDone[k];

                   }
               }
               if(25 == GameCanvas.menuItemStates[i][0] && hit)
                   actionReady = true;
               if(23 == GameCanvas.menuItemStates[i][0] && hit)
                   hintReady = true;
           }
       }

   }

   /**
    * Draws the scrolling list chosen by style: 3 for the ten board entries, 4 for chapters and 5
    * for the entries of one chapter. Each row animates through menuItemStates[row]: frame 0 when
    * highlighted, 1 while pressed (its end raises actionReady) and 2 otherwise, with palette 1 +
    * (index mod visibleRows) unless the row is answered or locked.
    */
   private static void paintUnits(Graphics g, int maxVisibleItems)
   {
       GameCanvas.drawText(g, GameCanvas.strings[154], 120, 15, 1, 0, 2);
       switch(maxVisibleItems)
       {
           case 3:
                for(int i = 0; i < visibleRows; i++)
                {
                     // Subject 100 marks an empty board entry, which leaves its row blank.
                     if(GameCanvas.boardSlots[(i + scrollOffset) * 3] == 100)
                         continue;
                     int diff = GameCanvas.boardSlots[(i + scrollOffset) * 3 + 1] * 11;
                     // Byte 10 of the question record is its tier; strings[65 + tier] names it, so
                     // tier 1 shows strings[66].
                     byte tier = GameCanvas.questionData[GameCanvas.boardSlots[(i + scrollOffset) * 3 + 0]][diff + 10];
                     String colorTxt = GameCanvas.strings[66 + (tier - 1)];
                     String subjectName = GameCanvas.subjectNames[GameCanvas.boardSlots[(i + scrollOffset) * 3 + 0]];
                     int y = 43 + i * 21;
                     boolean hit;
                     if(GameCanvas.boardSlots[(i + scrollOffset) * 3 + 2] == 1)
                     {
                          if((i + scrollOffset) == cursor && (subState == 2 || subState == 1))
                         {
                             actionReady = false;
                             if(subState == 2)
                                GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 1);
                             else
                                GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 0);
                          } else
                          {
                                    GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 2);
                          }
                          GameCanvas.altBarSprite.currentPalette = 0;
                     } else
                     {
                          if((i + scrollOffset) == cursor && state == 4 && (subState == 2 || subState == 1))
                          {
                              actionReady = false;
                              if(subState == 2)
                                  GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 1);
                              else
                                  GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 0);
                          } else
                          {
                              GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 2);
                          }
                          GameCanvas.altBarSprite.currentPalette = (i + scrollOffset) % visibleRows + 1;
                     }
                     hit = GameCanvas.advanceFrame(GameCanvas.altBarSprite, GameCanvas.menuItemStates[i], true);
                     if(1 == GameCanvas.menuItemStates[i][0] && hit)
                          actionReady = true;
                     GameCanvas.altBarSprite.draw(g, GameCanvas.menuItemStates[i][0], GameCanvas.menuItemStates[i][1], 120, y, 0, 0, 0);
                     // While a helper is chosen on the board, frame 21 marks entries of its first
                     // subject and frame 20 its second, the same frames paintGame draws beside
                     // those subjects.
                     if(targetIndex >= 0 && state == 4 && (subState == 2 || subState == 1))
                         if(GameCanvas.boardSlots[(i + scrollOffset) * 3 + 0] == GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 5])
                            GameCanvas.childSmallSprite.draw(g, 21, 0, 20, y + 0, 0, 0, 0);
                         else
                            if(GameCanvas.boardSlots[(i + scrollOffset) * 3 + 0] == GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 5 + 1])
                                  GameCanvas.childSmallSprite.draw(g, 20, 0, 20, y, 0, 0, 0);
                      GameCanvas.drawWrappedText(g, colorTxt.toUpperCase(), 0, 60, y + 1, 1, 1, 240, 1, 15, 0, false);
                      GameCanvas.drawWrappedText(g, subjectName.toUpperCase(), 0, 130, y + 1, 1, 1, 240, 1, 15, 0, false);
                      if(GameCanvas.boardSlots[(i + scrollOffset) * 3 + 2] == 1)
                        GameCanvas.altBarSprite.draw(g, 3, 0, 120, y, 0, 0, 0);
                }

                // The scroll thumb moves 70 pixels over the ten entries, y = 43 + cursor * 70 / 9,
                // so cursor 5 puts it at 81; in state 3 it stays at the top.
                if(10 > visibleRows)
                {
                    GameCanvas.barSprite.draw(g, 37, 0, 205, 43, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, 36, 0, 205, 43 + ((state != 3) ? (cursor * 70) / (9) : 0), 0, 0, 0);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[13], scrollUpHeld ? 39 : 38);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[14], scrollDownHeld ? 41 : 40);
                    boolean up = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[13], false);
                    boolean down = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[14], false);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[13][0], GameCanvas.menuItemStates[13][1], 203, 37, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[14][0], GameCanvas.menuItemStates[14][1], 203, 127, 0, 0, 0);
                    if(up)
                      scrollUpHeld = false;
                    if(down)
                      scrollDownHeld = false;
                }
                break;

           case 4:
                for(int i = 0; i < visibleRows; i++)
                {
                    String counter = GameCanvas.strings[31];
                    String cat = GameCanvas.strings[GameCanvas.chapterItems[scrollOffset + i]];
                    int y = 43 + i * 21;
                    boolean hit;
                    if((i + scrollOffset) == cursor && (subState == 3 || subState == 2))
                    {
                        actionReady = false;
                        if(subState == 3)
                            GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 1);
                        else
                            GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 0);
                    } else
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 2);
                    }
                    GameCanvas.altBarSprite.currentPalette = (i + scrollOffset) % visibleRows + 1;
                    hit = GameCanvas.advanceFrame(GameCanvas.altBarSprite, GameCanvas.menuItemStates[i], true);
                    if(1 == GameCanvas.menuItemStates[i][0] && hit && (i + scrollOffset) == cursor)
                        actionReady = true;
                    GameCanvas.altBarSprite.draw(g, GameCanvas.menuItemStates[i][0], GameCanvas.menuItemStates[i][1], 120, y, 0, 0, 0);

                    if(GameCanvas.checkPrize(scrollOffset + i))
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[5], 47);
                        GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[5][0], GameCanvas.menuItemStates[5][1], 155, (-5 + y) + 1, 0, 0, 0);
                    }
                    GameCanvas.drawWrappedText(g, counter.toUpperCase(), 0, 135, y + 1, 8, 1, 240, 1, 15, 0, false);
                    GameCanvas.drawWrappedText(g, " " + cat.toUpperCase(), 0, 135, y + 1, 4, 1, 240, 1, 15, 0, false);
                }

                // The bar appears only when chapters outnumber visible rows, which also keeps
                // length - 1 above 0 in the thumb division.
                if(GameCanvas.chapterItems.length > visibleRows)
                {
                    GameCanvas.barSprite.draw(g, 37, 0, 205, 43, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, 36, 0, 205, 43 + cursor * 70 / (GameCanvas.chapterItems.length - 1), 0, 0, 0);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[13], scrollUpHeld ? 39 : 38);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[14], scrollDownHeld ? 41 : 40);
                    boolean up = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[13], false);
                    boolean down = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[14], false);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[13][0], GameCanvas.menuItemStates[13][1], 203, 37, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[14][0], GameCanvas.menuItemStates[14][1], 203, 127, 0, 0, 0);
                    if(up)
                        scrollUpHeld = false;
                    if(down)
                        scrollDownHeld = false;
                }
                break;

          case 5:
                for(int i = 0; i < visibleRows; i++)
                {
                    int resultado = 0;
                    String categoria = GameCanvas.strings[72];
                    // prizeProgress encodes each entry: 0 is locked, 1 is solved (shown as the
                    // full count), and n >= 2 is n - 2 correct. For example, 5 shows as "3/total".
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] == 0)
                        resultado = 0;
                    else
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] == 1)
                        resultado = GameCanvas.levelCounts[chapter][scrollOffset + i];
                    else
                        resultado = GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] - 2;
                    // Row label "n (correct/total)" with n counting from 1; the third entry with
                    // progress 4 and count 5 reads "3 (2/5)".
                    String aciertos = (scrollOffset + i + 1) + " (" + resultado + "/" + GameCanvas.levelCounts[chapter][scrollOffset + i] + ")";
                    int y = 43 + i * 21;
                    boolean hit;
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] == 0)
                    {
                        if((i + scrollOffset) == cursor && (subState == 3 || subState == 1))
                        {
                            actionReady = false;
                            if(subState == 3)
                                GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 1);
                            else
                                GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 0);
                        } else
                        {
                            GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 2);
                        }
                            GameCanvas.altBarSprite.currentPalette = 0;
                    } else
                    {
                        if((i + scrollOffset) == cursor && (subState == 3 || subState == 1))
                        {
                            actionReady = false;
                            if(subState == 3)
                               GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 1);
                            else
                               GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 0);
                        } else
                        {
                            GameCanvas.setAnimation(GameCanvas.menuItemStates[i], 2);
                        }
                        GameCanvas.altBarSprite.currentPalette = (i + scrollOffset) % visibleRows + 1;
                    }
                    hit = GameCanvas.advanceFrame(GameCanvas.altBarSprite, GameCanvas.menuItemStates[i], true);
                    if(1 == GameCanvas.menuItemStates[i][0] && hit && (i + scrollOffset) == cursor)
                        actionReady = true;
                    GameCanvas.altBarSprite.draw(g, GameCanvas.menuItemStates[i][0], GameCanvas.menuItemStates[i][1], 120, y, 0, 0, 0);
                    // Locked entries get frame 46 and solved ones the frame 47 marker.
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] == 0)
                        GameCanvas.barSprite.draw(g, 46, 0, 25, y + 4, 0, 0, 0);
                    GameCanvas.drawWrappedText(g, categoria.toUpperCase(), 0, 112, y + 1, 8, 1, 240, 1, 15, 0, false);
                    GameCanvas.drawWrappedText(g, " " + aciertos.toUpperCase(), 0, 112, y + 1, 4, 1, 240, 1, 15, 0, false);
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][scrollOffset + i] == 1)
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[5], 47);
                        GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[5][0], GameCanvas.menuItemStates[5][1], 155, (-5 + y) + 1, 0, 0, 0);
                    }
                }

                if(GameCanvas.levelCounts[chapter].length > visibleRows)
                {
                    GameCanvas.barSprite.draw(g, 37, 0, 205, 43, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, 36, 0, 205, 43 + cursor * 70 / (GameCanvas.levelCounts[chapter].length - 1), 0, 0, 0);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[13], scrollUpHeld ? 39 : 38);
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[14], scrollDownHeld ? 41 : 40);
                    boolean up = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[13], false);
                    boolean down = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[14], false);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[13][0], GameCanvas.menuItemStates[13][1], 203, 37, 0, 0, 0);
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[14][0], GameCanvas.menuItemStates[14][1], 203, 127, 0, 0, 0);
                    if(up)
                       scrollUpHeld = false;
                    if(down)
                       scrollDownHeld = false;
                }
                break;
         }
    }

    /**
     * Draws the unit picking screen for state 1: five units with idle, hint, used and pressed
     * animations, the hint bubble, the selected unit's record details and two arrow buttons. Unit
     * i uses animations i * 4 + 0 to 3 for idle, highlighted, used and pressed. After a pick the
     * pressed animation has to end twice: the first end only sets lastKeyByte, the second raises
     * actionReady.
     */
    private static void paintGame(Graphics g)
    {
         // The pressed unit is drawn before the loop when it is 3 or 4 and after it when it is 0
         // to 2, which decides which neighbours cover it.
         if(subState == 2 && cursor > 2)
         {
             GameCanvas.childSmallSprite.draw(g, GameCanvas.menuItemStates[cursor][0], GameCanvas.menuItemStates[cursor][1], 0, -4, 0, 0, 0);
             actionReady = false;
             if(GameCanvas.advanceFrame(GameCanvas.childSmallSprite, GameCanvas.menuItemStates[cursor], true))
                  if(GameCanvas.lastKeyByte == 0)
                    {
                         GameCanvas.lastKeyByte = 1;
                    } else
                    {
                         actionReady = true;
                    }
            }
            for(int i = 0; i < GameCanvas.childOrder.length; i++)
            {
                int slot = i;
                // Used units other than the cursor unit get animation i * 4 + 2 and background
                // frame i; the cursor unit is highlighted only after the first 20 frames.
                if(isUsed(i) && slot != cursor)
                {
                    GameCanvas.childSmallSprite.currentPalette = 0;
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[slot], 2 + slot * 4);
                    GameCanvas.childBgSprite.draw(g, 0 + slot, 0, 0, 0, 0, 0, 0);
                } else
                if(slot == cursor && GameCanvas.stateTimer >= 20)
                {
                    GameCanvas.childSmallSprite.currentPalette = 1;
                    if(subState == 2)
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[slot], 3 + slot * 4);
                    else
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[slot], 1 + slot * 4);
                    GameCanvas.childBgSprite.draw(g, 5 + slot, 0, 0, 0, 0, 0, 0);
                } else
                if(slot == scrollOffset)
                {
                    GameCanvas.childSmallSprite.currentPalette = 0;
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[slot], 1 + slot * 4);
                } else
                {
                    GameCanvas.childSmallSprite.currentPalette = 0;
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[slot], 0 + slot * 4);
                }
                if(subState != 2 || slot != cursor)
                {
                    GameCanvas.childSmallSprite.draw(g, GameCanvas.menuItemStates[slot][0], GameCanvas.menuItemStates[slot][1], 0, -4, 0, 0, 0);
                    GameCanvas.advanceFrame(GameCanvas.childSmallSprite, GameCanvas.menuItemStates[slot], false);
                }
            }
            if(subState == 2 && cursor < 3)
            {
                GameCanvas.childSmallSprite.draw(g, GameCanvas.menuItemStates[cursor][0], GameCanvas.menuItemStates[cursor][1], 0, -4, 0, 0, 0);
                actionReady = false;
                if(GameCanvas.advanceFrame(GameCanvas.childSmallSprite, GameCanvas.menuItemStates[cursor], true))
                    if(GameCanvas.lastKeyByte == 0)
                        GameCanvas.lastKeyByte = 1;
                    else
                        actionReady = true;
            }
            int j = 0;
            // Every 15 frames the hint marker moves on to the next unit that is free and not selected.
            if(GameCanvas.stateTimer % 15 == 0)
            {
                // j counts usedSlots places still below 0; with fewer than two the marker is
                // hidden.
                for(int k = 0; k < usedSlots.length; k++)
                    if(usedSlots[k] < 0)
                       j++;

                if(j >= 2)
                {
                     // Steps on from the current marker, skipping the cursor and used units; if
                     // the search comes back to where it started the marker is hidden.
                     int i = scrollOffset;
                     if(scrollOffset != GameCanvas.childOrder.length - 1)
                         scrollOffset++;
                     else
                         scrollOffset = 0;
                     while(true)
                     {
                          if(scrollOffset == cursor)
                          {
                               scrollOffset++;
                               if(scrollOffset >= GameCanvas.childOrder.length)
                                  scrollOffset = 0;
                          }
                          if(!isUsed(scrollOffset))
                              break;
                          if(scrollOffset != GameCanvas.childOrder.length - 1)
                             scrollOffset++;
                          else
                              scrollOffset = 0;
                     }

                     if(i == scrollOffset)
                          scrollOffset = -1;
                } else
                {
                 scrollOffset = -1;
                }
            }
            if(scrollOffset >= 0 && subState == 1)
            {
                // The bubble sits 10 pixels above the marker, 14 for units 3 and 4; unit 1 uses
                // frame 5 with its text 16 pixels right of the marker, the others frame 3 with
                // text on the marker.
                int k = 10;
                  if(scrollOffset > 2)
                     k = 14;
                if(scrollOffset == 1)
                {
                      GameCanvas.dialogSprite.drawFrame(g, 5, xPositions[scrollOffset] - 8, yPositions[scrollOffset] - k, 0, 0, 0);
                        GameCanvas.drawText(g, GameCanvas.strings[174], xPositions[scrollOffset] + 16, (yPositions[scrollOffset] - k) - 2, 1, 1, 1);
                } else
                {
                        GameCanvas.dialogSprite.drawFrame(g, 3, xPositions[scrollOffset] - 24, yPositions[scrollOffset] - k, 0, 0, 0);
                        GameCanvas.drawText(g, GameCanvas.strings[174], xPositions[scrollOffset], (yPositions[scrollOffset] - k) - 2, 1, 1, 1);
                }
            }
            byte idx = GameCanvas.childOrder[cursor];
            GameCanvas.childSprites[idx].currentPalette = 0;
            GameCanvas.childSprites[idx].draw(g, 0, 0, 0, 0, 0, 0, 0);
            // The cursor marker blinks, showing on frames 6 to 9 of each ten, during the first 20
            // frames, then stays on.
            if(GameCanvas.stateTimer % 10 >= 6 || GameCanvas.stateTimer >= 20)
                GameCanvas.barSprite.draw(g, 48, 0, xPositions[cursor], yPositions[cursor], 0, 0, 0);
            GameCanvas.drawText(g, GameCanvas.strings[140], 106, 243, 4, 0, 1);
            // Each unit's childRecords entry is 9 bytes: bytes 0 and 1 the name index, byte 4 the
            // number shown beside strings[140], bytes 5 and 6 the two subjects, and bytes 7 and 8
            // the answer chances used in state 4.
            int record = GameCanvas.childOrder[cursor] * 9 + 4;
            GameCanvas.drawText(g, Integer.toString(GameCanvas.childRecords[record]), 200, 243, 4, 0, 1);
            int subjects = GameCanvas.childOrder[cursor] * 9 + 5;
            byte subject = GameCanvas.childRecords[subjects];
            GameCanvas.drawText(g, GameCanvas.subjectNames[subject], 106, 260, 4, 0, 1);
            GameCanvas.childSmallSprite.currentPalette = 0;
            GameCanvas.childSmallSprite.draw(g, 21, 0, 200, 260, 0, 0, 0);
            GameCanvas.drawText(g, GameCanvas.subjectNames[GameCanvas.childRecords[subjects + 1]], 106, 277, 4, 0, 1);
            GameCanvas.childSmallSprite.draw(g, 20, 0, 200, 277, 0, 0, 0);
            if(prevHeld)
                  GameCanvas.setAnimation(GameCanvas.menuItemStates[5], 54);
            else
                  GameCanvas.setAnimation(GameCanvas.menuItemStates[5], 53);
            if(nextHeld)
                  GameCanvas.setAnimation(GameCanvas.menuItemStates[6], 52);
            else
                  GameCanvas.setAnimation(GameCanvas.menuItemStates[6], 51);
        boolean leftDone = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[5], false);
        boolean rightDone = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[6], false);
        GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[5][0], GameCanvas.menuItemStates[5][1], 1, 250, 0, 0, 0);
        GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[6][0], GameCanvas.menuItemStates[6][1], 231, 250, 0, 0, 0);
        if(leftDone && prevHeld)
            prevHeld = false;
        if(rightDone && nextHeld)
            nextHeld = false;
        // Once both arrow animations have ended, the move stored in pendingCursor takes effect.
        if(leftDone && rightDone)
            cursor = pendingCursor;
    }

    /**
     * Draws footer text in lower case over the under bar. Text measuring more than one line at
     * width 170 scrolls and starts moving after 15 frames; shorter text is drawn in place. Nothing
     * is drawn until textReady is set by the end of the bar animation.
     */
    private static void paintMessage(Graphics g, String msg)
    {
            if(msg == null)
                return;
            msg = msg.toLowerCase();
            GameCanvas.measureText(msg, 0, 170, false, 2, GameCanvas.textState);
            GameCanvas.setAnimation(GameCanvas.cursorState, 0);
            GameCanvas.underBarSprite.draw(g, GameCanvas.cursorState[0], GameCanvas.cursorState[1], 0, 0, 0, 0, 0);
            boolean animLeft = GameCanvas.advanceFrame(GameCanvas.underBarSprite, GameCanvas.cursorState, false);
            if(animLeft)
                textReady = true;
            if(textReady)
                if(GameCanvas.textState[0] > 1)
                     GameCanvas.drawScrollingText(g, msg, 60, 270, 170, 2, GameCanvas.stateTimer > 15);
                else
                     GameCanvas.drawWrappedText(g, msg, 0, 60, 270, 0, 1, 240, 0, 15, 2, false);
    }

    /**
     * Draws the money banner: the under bar in animation 3, the subject sprite, and the message in
     * upper case once textReady is set.
     */
    private static void paintBanner(Graphics g, String msg)
    {
        if(msg == null)
              return;
          GameCanvas.setAnimation(GameCanvas.cursorState, 3);
          GameCanvas.underBarSprite.draw(g, GameCanvas.cursorState[0], GameCanvas.cursorState[1], 0, 0, 0, 0, 0);
          GameCanvas.advanceFrame(GameCanvas.underBarSprite, GameCanvas.cursorState, false);
          GameCanvas.setAnimation(GameCanvas.spriteState, 0);
          GameCanvas.menuSubjectSprite.draw(g, GameCanvas.spriteState[0], GameCanvas.spriteState[1], 0, 0, 0, 0, 0);
          boolean animLeft = GameCanvas.advanceFrame(GameCanvas.menuSubjectSprite, GameCanvas.spriteState, false);
          if(animLeft)
              textReady = true;
         if(textReady)
          GameCanvas.drawWrappedText(g, msg.toUpperCase(), 0, 45, 269, 0, 1, 240, 0, 15, 0, false);
    }

    /**
     * Draws a host or helper with a speech bubble. A given header goes at the top through
     * paintText; without one, styles 3 to 5 draw a list through paintUnits and styles 0 to 2 may
     * draw a prize picture. Style 0 puts a wide bubble at the top, style 2 a bubble beside the
     * helper, and styles 1, 3, 4 and 5 a bubble at x 170 beside the host. Text types from
     * typeStart, a bobbing arrow shows until it is complete, and the footer goes through
     * paintMessage.
     */
    static void paintDialog(Graphics g, int style, String text, String header, String footer)
    {
        if(header == null)
        {
            if(style != 3 && style != 4 && style != 5)
            {
                // gameState 5 leaves out these pictures.
                if(GameCanvas.gameState != 5)
                {
                    // The prize picture frame is starCounts / 2; state 12 shows the chapter's
                    // training prize in subState 4 and the score sheet in subStates 2 and 3.
                    if(state == 11 && subState == 4)
                    {
                        if(GameCanvas.prizeSprite == null)
                            GameCanvas.prizeSprite = GameCanvas.loadSprite("/prize.bsprite");
                        GameCanvas.prizeSprite.drawFrame(g, 0 + GameCanvas.starCounts[GameCanvas.currentPlayer] / 2, 120, 76, 0, 0, 0);
                    } else
                    if(state == 12)
                    {
                        if(subState != 2 && subState != 3)
                        {
                            if(subState == 4)
                            {
                                if(GameCanvas.trainingPrizeSprite == null) GameCanvas.trainingPrizeSprite = GameCanvas.loadSprite("/training_prize.bsprite");
                                GameCanvas.trainingPrizeSprite.drawFrame(g, chapter, 120, 76, 0, 0, 0);
                            }
                        } else
                        {
                            if(GameCanvas.prizeSprite == null)
                                GameCanvas.prizeSprite = GameCanvas.loadSprite("/prize.bsprite");
                            paintScore(g);
                        }
                    }
                }
            } else
            {
                paintUnits(g, style);
            }
        } else
        {
            paintText(g, header, 0);
        }
        // Cleared after the header is drawn, so within this call a true value set by update
        // reaches only that header.
        messageDone = false;
        // pendingText keeps the last non-null text so update() can tell whether it is still typing.
        if(text != null)
            pendingText = text;
        if(style != 1 && style != 3 && style != 4 && style != 5)
        {
            if(style == 2)
            {
                if(GameCanvas.menuBarState[0] < 1)
                    GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
                // In state 4 the helper's reactions set by update end here: 3 switches to 5 with
                // corner animation 2 and a sound, while 4 and 5 return to idle 1; while 4 or 5
                // plays, frame 6 is drawn on top.
                if(state == 4)
                {
                    GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].draw(g, GameCanvas.menuBarState[0], GameCanvas.menuBarState[1], 0, 0, 0, 0, 0);
                    if(GameCanvas.advanceFrame(GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]], GameCanvas.menuBarState, false))
                    {
                        if(GameCanvas.menuBarState[0] == 3)
                        {
                            GameCanvas.setAnimation(GameCanvas.menuBarState, 5);
                            GameCanvas.setAnimation(GameCanvas.cornerState, 2);
                            SoundPlayer.request(-1);
                        } else
                        if(GameCanvas.menuBarState[0] == 4)
                        {
                            GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
                        } else
                        if(GameCanvas.menuBarState[0] == 5)
                        {
                            GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
                        }
                    }
                } else
                {
                    // Elsewhere the helper plays animation 2 every 50 frames and returns to 1 when
                    // it ends.
                    if(GameCanvas.stateTimer % 50 == 0 && GameCanvas.menuBarState[0] != 2)
                        GameCanvas.setAnimation(GameCanvas.menuBarState, 2);
                    GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].draw(g, GameCanvas.menuBarState[0], GameCanvas.menuBarState[1], 0, 0, 0, 0, 0);
                    if(GameCanvas.advanceFrame(GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]], GameCanvas.menuBarState, false))
                        GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
                }
                GameCanvas.cornerSprite.draw(g, GameCanvas.cornerState[0], GameCanvas.cornerState[1], 240, 320, 0, 0, 0);
                if(GameCanvas.advanceFrame(GameCanvas.cornerSprite, GameCanvas.cornerState, true) && GameCanvas.cornerState[0] == 2)
                    GameCanvas.setAnimation(GameCanvas.cornerState, 0);
                if(GameCanvas.menuBarState[0] == 4 || GameCanvas.menuBarState[0] == 5)
                    GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].draw(g, 6, 0, 0, 0, 0, 0, 0);
                if(text != null)
                {
                    GameCanvas.measureText(text, GameCanvas.typeStart, 110, false, 1, GameCanvas.textState);
                    paintBubble(g, false, GameCanvas.textState[0], 70, 200, true);
                    // At most seven lines show, centred on y 200; three lines start at 200 - 22 +
                    // 7 = 185.
                    byte lines = 7;
                    if(7 > GameCanvas.textState[0])
                        lines = GameCanvas.textState[0];
                    int top = 200 - lines * 15 / 2 + 7;
                    GameCanvas.drawWrappedText(g, text, GameCanvas.typeStart, 68, top, 1, lines, 110, 1, 15, 1, true);
                    if(GameCanvas.textEnd < text.length())
                    {
                        int bob = GameCanvas.stateTimer % 10 < 5 ? 0 : 1;
                        GameCanvas.barSprite.draw(g, 19, 0, 120, 260 + bob, 0, 0, 0);
                    }
                }
            } else
            if(style == 0)
            {
                if(text != null)
                {
                    GameCanvas.measureText(text, GameCanvas.typeStart, 200, false, 1, GameCanvas.textState);
                    paintBubble(g, true, GameCanvas.textState[0], 120, 35, false);
                    // The host enters with animation 2 and then idles in 0.
                    if(introShown)
                        GameCanvas.setAnimation(GameCanvas.hostState, 0);
                    else
                        GameCanvas.setAnimation(GameCanvas.hostState, 2);
                    GameCanvas.compereSprite.draw(g, GameCanvas.hostState[0], GameCanvas.hostState[1], 0, 322, 0, 0, 0);
                    if(GameCanvas.advanceFrame(GameCanvas.compereSprite, GameCanvas.hostState, false))
                        introShown = true;
                    byte lines = 7;
                    if(7 > GameCanvas.textState[0])
                        lines = GameCanvas.textState[0];
                    int top = 35 - lines * 15 / 2 + 7 + 0;
                    GameCanvas.drawWrappedText(g, text, GameCanvas.typeStart, 120, top, 1, lines, 200, 1, 15, 1, true);
                    if(GameCanvas.textEnd < text.length())
                    {
                        int bob = GameCanvas.stateTimer % 10 < 5 ? 0 : 1;
                        GameCanvas.barSprite.draw(g, 19, 0, 206, 260 + bob, 0, 0, 0);
                    }
                }
            }
        } else
        {
            // The host idles in 0 and plays 1 every 50 frames. When talk animation 2 ends it
            // repeats once for text over three lines, tracked by lastKeyByte, then goes to 1;
            // animation 3 leads to 2 while there is text, and any other ending returns to 0.
            if(GameCanvas.stateTimer % 50 == 0 && GameCanvas.hostState[0] == 0)
                GameCanvas.setAnimation(GameCanvas.hostState, 1);
            GameCanvas.compereSprite.draw(g, GameCanvas.hostState[0], GameCanvas.hostState[1], 0, 322, 0, 0, 0);
            if(GameCanvas.advanceFrame(GameCanvas.compereSprite, GameCanvas.hostState, true))
            {
                if(GameCanvas.hostState[0] == 2)
                {
                    if(text != null && GameCanvas.textState[0] > 3 && GameCanvas.lastKeyByte == 0)
                        GameCanvas.lastKeyByte++;
                    else
                        GameCanvas.setAnimation(GameCanvas.hostState, 1);
                } else
                if(GameCanvas.hostState[0] == 3 && text != null)
                {
                    GameCanvas.setAnimation(GameCanvas.hostState, 2);
                } else
                {
                    GameCanvas.setAnimation(GameCanvas.hostState, 0);
                }
            }
            if(text != null)
            {
                GameCanvas.measureText(text, GameCanvas.typeStart, 110, false, 1, GameCanvas.textState);
                paintBubble(g, false, GameCanvas.textState[0], 170, 200, false);
                byte lines = 7;
                if(7 > GameCanvas.textState[0])
                    lines = GameCanvas.textState[0];
                int top = 200 - lines * 15 / 2 + 7;
                GameCanvas.drawWrappedText(g, text, GameCanvas.typeStart, 170, top, 1, lines, 110, 1, 15, 1, true);
                if(GameCanvas.textEnd < text.length())
                {
                    int bob = GameCanvas.stateTimer % 10 < 5 ? 0 : 1;
                    GameCanvas.barSprite.draw(g, 19, 0, 206, 260 + bob, 0, 0, 0);
                }
            }
        }
        paintMessage(g, footer);
    }

    // Builds the speech bubble from its top, middle, tail and bottom modules.
    private static void paintBubble(Graphics g, boolean wide, int lines, int centerX, int centerY, boolean flipped)
    {
        int flags = 0;
        if(flipped)
            flags = 1;
        // lines is held to 3 to 7; the bubble is one top module, lines - 2 middle modules and one
        // bottom module, so five lines use three middle modules.
        if(lines > 7)
            lines = 7;
        else
        if(lines < 3)
            lines = 3;
        int left = centerX - GameCanvas.dialogSprite.moduleWidth(wide ? 4 : 2) / 2;
        int top = centerY - lines * 15 / 2;
        if(flipped)
            GameCanvas.dialogSprite.drawModule(g, wide ? 3 : 0, left, top, flags);
        else
            GameCanvas.dialogSprite.drawModule(g, wide ? 3 : 0, left - (wide ? 0 : 0), top, flags);
        // Narrow bubbles add a tail: right of the top module when flipped, left of the bubble
        // otherwise, drawn 15 pixels down with flag 2 added from six lines up and 10 pixels down
        // below that.
        if(!wide)
        {
            int tailX = GameCanvas.dialogSprite.moduleWidth(0);
            if(!flipped)
                tailX = 0 - GameCanvas.dialogSprite.moduleWidth(6);
            if(lines >= 6)
                GameCanvas.dialogSprite.drawModule(g, 6, left + tailX, top + 15, flags | 2);
            else
                GameCanvas.dialogSprite.drawModule(g, 6, left + tailX, top + 10, flags);
        }
        int y = top + GameCanvas.dialogSprite.moduleHeight(wide ? 3 : 0);
        GameCanvas.dialogSprite.drawModule(g, wide ? 4 : 2, left, y, flags);
        for(int row = 0; row < lines - 3; row++)
        {
            y += GameCanvas.dialogSprite.moduleHeight(wide ? 4 : 2);
            GameCanvas.dialogSprite.drawModule(g, wide ? 4 : 2, left, y, flags);
        }
        int bottom = y + GameCanvas.dialogSprite.moduleHeight(wide ? 4 : 2);
        GameCanvas.dialogSprite.drawModule(g, wide ? 5 : 1, left, bottom, flags);
    }

    /**
     * Formats an amount with '.' between thousands and the suffix strings[99]. 1500000 gives
     * "1.500.000", 300000 gives "300.000", 5000 gives "5.000" and 0 gives "0".
     */
    static String formatMoney(int amount)
    {
        int value = amount;
        String prefix = "";
        String text;
        if(value >= 1000000)
        {
            // Millions pad the thousands group to three digits, so 1005000 gives "1.005.000".
            String head = prefix + value / 1000000 + ".";
            int rest;
            if((rest = value % 1000000) == 0)
                text = head + "000.000";
            else
            if(rest < 1000)
                text = head + "000." + rest;
            else
            if(rest / 1000 < 10)
                text = head + "00" + rest / 1000 + "." + (rest % 1000 == 0 ? "000" : "" + rest % 1000);
            else
            if(rest / 1000 < 100)
                text = head + "0" + rest / 1000 + "." + (rest % 1000 == 0 ? "000" : "" + rest % 1000);
            else
                text = head + rest / 1000 + "." + (rest % 1000 == 0 ? "000" : "" + rest % 1000);
        } else
        if(value > 10000)
        {
            String head = prefix + value / 1000 + ".";
            if(value % 1000 == 0)
                text = head + "000";
            else
                text = head + value % 1000;
        } else
        if(value == 0)
        {
            text = "0";
        } else
        {
            text = value / 1000 + "." + (value % 1000 == 0 ? "000" : "" + value % 1000);
        }
        return text + GameCanvas.strings[99];
    }

    /**
     * Draws the prize ladder with the host and a bubble of text. Rows 0 to 4 form the right column
     * and 5 to 9 the left, row r labelled levelSteps[1 + r], so the bottom row 9 is the first
     * level. Passed rows use frame 17, the current row 9 - difficulty uses 18, and the rest 15; in
     * state 2 the fill lights rows from the bottom with frame 32 as cursor rises.
     */
    private static void paintQuestion(Graphics g, String text)
    {
        // Background mode 1 is drawn inline once. BackgroundDrawer.mode stays 1 while this screen
        // repeats.
        if(BackgroundDrawer.mode != 1)
        {
            BackgroundDrawer.mode = 1;
            BackgroundDrawer.drawBackground();
        }
        for(int row = 0; row < 10; row++)
        {
            int frame;
            if(2 == state && sorting)
            {
                frame = 15;
                // In state 2 the row animations do not loop; each end at row 9 - cursor raises
                // cursor, so the fill climbs one row per animation, and at cursor 10 the top bar
                // plays.
                if(row >= 9 - cursor)
                    frame = 32;
            } else
            {
                frame = 15;
                // Difficulty 3 makes row 6 current, labelled levelSteps[7] = 4000, with rows 7 to
                // 9 passed.
                if(row > 9 - difficulty)
                    frame = 17;
                else
                if(row == 9 - difficulty)
                {
                    if(state == 9 && subState == 2 && canRetry)
                        frame = 16;
                    else
                        frame = 18;
                }
            }
            GameCanvas.setAnimation(GameCanvas.menuItemStates[row], frame);
            if(row < 5)
            {
                GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[row][0], GameCanvas.menuItemStates[row][1], 170, 49 + row * 16, 0, 0, 0);
                GameCanvas.drawText(g, formatMoney(levelSteps[1 + row]), 198, 49 + row * 16 - 1, 8, 0, 1);
            } else
            {
                GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[row][0], GameCanvas.menuItemStates[row][1], 70, 49 + (row - 5) * 16, 0, 0, 0);
                GameCanvas.drawText(g, formatMoney(levelSteps[1 + row]), 92, 49 + (row - 5) * 16 - 1, 8, 0, 1);
            }
            boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[row], 2 != state);
            if(state == 9 && subState == 2 && canRetry && hit && row == 9 - difficulty)
                canRetry = false;
            if(2 == state && hit && row == 9 - cursor && sorting)
                cursor++;
        }

        // When the top bar animation ends actionReady is raised; in state 2 the fill is switched
        // off and cursor set to -1 so it does not replay.
        if(cursor == 10 && finalUnlocked)
        {
            GameCanvas.setAnimation(GameCanvas.menuItemStates[10], 33);
            GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[10][0], GameCanvas.menuItemStates[10][1], 120, 27, 0, 0, 0);
            actionReady = false;
            if(GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[10], false))
            {
                actionReady = true;
                if(state == 2)
                {
                    finalUnlocked = false;
                    cursor = -1;
                }
            }
        } else
        if(difficulty == 10)
        {
            // At level 10 the top bar loops animation 14.
            GameCanvas.setAnimation(GameCanvas.menuItemStates[10], 14);
            GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[10][0], GameCanvas.menuItemStates[10][1], 120, 27, 0, 0, 0);
            actionReady = false;
            GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[10], true);
        } else
        {
            GameCanvas.barSprite.draw(g, 12, 0, 120, 27, 0, 0, 0);
        }
        GameCanvas.drawText(g, formatMoney(levelSteps[0]), 120, 29, 1, 0, 1);
        // A finished celebration in FallingSprites.mode 2 is followed by mode 0 or 1, by the
        // parity of difficulty.
        if(state == 9 && GameCanvas.drawCelebration(g) && FallingSprites.mode == 2)
        {
            if(difficulty % 2 == 0)
                GameCanvas.startCelebration(0, 1);
            else
                GameCanvas.startCelebration(1, 1);
        }
        // text must not be null here, since its length is read below.
        pendingText = text;
        GameCanvas.measureText(text, GameCanvas.typeStart, 110, false, 1, GameCanvas.textState);
        if(GameCanvas.stateTimer % 50 == 0 && GameCanvas.hostState[0] == 0)
            GameCanvas.setAnimation(GameCanvas.hostState, 1);
        GameCanvas.compereSprite.draw(g, GameCanvas.hostState[0], GameCanvas.hostState[1], 0, 322, 0, 0, 0);
        if(GameCanvas.advanceFrame(GameCanvas.compereSprite, GameCanvas.hostState, true))
        {
            if(GameCanvas.hostState[0] == 2)
            {
                if(text != null && GameCanvas.textState[0] > 3 && GameCanvas.lastKeyByte == 0)
                    GameCanvas.lastKeyByte++;
                else
                if(GameCanvas.hostState[0] == 3)
                    GameCanvas.setAnimation(GameCanvas.hostState, 2);
                else
                    GameCanvas.setAnimation(GameCanvas.hostState, 1);
            } else
            {
                GameCanvas.setAnimation(GameCanvas.hostState, 0);
            }
        }
        paintBubble(g, false, GameCanvas.textState[0], 170, 200, false);
        byte lines = 7;
        if(7 > GameCanvas.textState[0])
            lines = GameCanvas.textState[0];
        int top = 200 - lines * 15 / 2 + 7;
        GameCanvas.drawWrappedText(g, text, GameCanvas.typeStart, 170, top, 1, lines, 110, 1, 15, 1, true);
        if(GameCanvas.textEnd < text.length())
        {
            int bob = GameCanvas.stateTimer % 10 < 5 ? 0 : 1;
            GameCanvas.barSprite.draw(g, 19, 0, 206, 260 + bob, 0, 0, 0);
        }
        paintMessage(g, GameCanvas.strings[116]);
    }

    /**
     * Draws the answer screen: the question, the helper or host, four answer rows revealed one by
     * one, and the optional fifth button. In mode 0 with a helper active (counter below 20) the
     * helper is drawn and every button shifts 100 pixels left.
     */
    private static void paintBattle(Graphics g)
    {
        // The question is drawn at the top. paintText swaps it for the correct answer in mode 2
        // when showAnswers is on.
        paintText(g, StringLoader.strings[textIndex], 0);
        int shift = 0;
        if(counter < 20 && GameCanvas.mode != 1 && GameCanvas.mode != 2)
        {
            shift = 100;
            if(GameCanvas.stateTimer % 50 == 0 && GameCanvas.menuBarState[0] != 2)
                GameCanvas.setAnimation(GameCanvas.menuBarState, 2);
            GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].draw(g, GameCanvas.menuBarState[0], GameCanvas.menuBarState[1], 0, 0, 0, 0, 0);
            if(GameCanvas.advanceFrame(GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]], GameCanvas.menuBarState, false))
                GameCanvas.setAnimation(GameCanvas.menuBarState, 1);
            GameCanvas.setAnimation(GameCanvas.cornerState, 0);
            GameCanvas.cornerSprite.draw(g, GameCanvas.cornerState[0], GameCanvas.cornerState[1], 240, 320, 0, 0, 0);
            GameCanvas.advanceFrame(GameCanvas.cornerSprite, GameCanvas.cornerState, true);
        } else
        {
            if(GameCanvas.stateTimer % 50 == 0 && GameCanvas.hostState[0] == 0)
                GameCanvas.setAnimation(GameCanvas.hostState, 1);
            GameCanvas.compereSprite.draw(g, GameCanvas.hostState[0], GameCanvas.hostState[1], 0, 322, 0, 0, 0);
            if(GameCanvas.advanceFrame(GameCanvas.compereSprite, GameCanvas.hostState, false))
            {
                if(GameCanvas.hostState[0] == 2)
                    GameCanvas.setAnimation(GameCanvas.hostState, 1);
                else
                    GameCanvas.setAnimation(GameCanvas.hostState, 0);
            }
        }
        // The fifth-button test is taken before allDone so it can set where the rows start: 156
        // with the button, 166 without, or 173 and 183 in mode 1; only then is allDone added.
        canConfirm = GameCanvas.mode == 0 && choice < 0 && (usedChoices[0] != 1 || usedChoices[1] != 1 || usedChoices[2] != 1) && counter < 20;
        actionReady = false;
        int top = (GameCanvas.mode == 1 ? 173 : 156) + (canConfirm ? 0 : 10);
        canConfirm = canConfirm && allDone;
        for(int row = 0; row < 4; row++)
        {
            if(row <= doneCount)
            {
                if(!allDone && slotDone[row])
                {
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 21);
                } else
                if(row == cursor && allDone && (!canConfirm || !allowed))
                {
                    // Selection frames appear only once the fifth button has finished appearing,
                    // the same test update applies before it takes input.
                    if(subState == 2)
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 25);
                        if(GameCanvas.mode == 1 && bonus)
                            GameCanvas.setAnimation(GameCanvas.menuItemStates[5], correct ? 43 : 44);
                    } else
                    if(hintReady)
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 24);
                    } else
                    {
                        GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 23);
                    }
                } else
                if(GameCanvas.showDebugInfo && expectedValue == answerIds[row])
                {
                    // With showDebugInfo the correct row shows frame 26.
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 26);
                } else
                {
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[row], 20);
                }
                GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[row][0], GameCanvas.menuItemStates[row][1], 168 - shift, top + row * 23, 0, 0, 0);
                if(!slotDone[row])
                {
                    // The selected answer scrolls, which is used for answers longer than one line,
                    // once 15 frames have passed since the last reset of stateTimer.
                    boolean blink = row == cursor && GameCanvas.stateTimer > 15 && allDone;
                    paintAnswer(g, StringLoader.strings[answerIds[row]], shift, blink, top + row * 23 + 0);
                }
                // Mode 1: after a press the correct (43) or wrong (44) mark plays on the selected
                // row; its end clears bonus so update can continue.
                boolean markHit = false;
                if(GameCanvas.mode == 1 && bonus && row == cursor && (43 == GameCanvas.menuItemStates[5][0] || 44 == GameCanvas.menuItemStates[5][0]))
                {
                    GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[5][0], GameCanvas.menuItemStates[5][1], 198, top + row * 23, 0, 0, 0);
                    markHit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[5], true);
                }
                boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[row], true);
                if(21 == GameCanvas.menuItemStates[row][0] && hit)
                {
                    if(row == doneCount)
                    {
                        slotDone[row] = false;
                        doneCount++;
                    }
                    if(row == slotDone.length - 1)
                    {
                        doneCount++;
                        allDone = true;
                        for(int k = 0; k < slotDone.length; k++)
                            allDone = allDone && !slotDone[k];

                        // stateTimer is reset when the last row appears, so the 15-frame scroll
                        // delay counts from that moment.
                        if(allDone)
                            GameCanvas.stateTimer = 0;
                    }
                }
                if(25 == GameCanvas.menuItemStates[row][0] && hit)
                {
                    actionReady = true;
                    if(GameCanvas.mode == 1)
                        bonus = true;
                }
                if((43 == GameCanvas.menuItemStates[5][0] || 44 == GameCanvas.menuItemStates[5][0]) && markHit && bonus)
                    bonus = false;
                if(23 == GameCanvas.menuItemStates[row][0] && hit)
                    hintReady = true;
                // In mode 1 doneCount rises with each drawn row, so every row passes the row <=
                // doneCount test and all four show on the first frame.
                if(GameCanvas.mode == 1)
                    doneCount++;
            }
        }

        // Fifth button: while allowed it plays appear animation 27 without a label; the reveal
        // leaves doneCount at 5, so the first end of 27 with all rows shown turns allowed false.
        // Afterwards it shows strings[59] with the number of unused map options, "(2)" for
        // usedChoices {1, 0, 0}, and is selected at cursor 4.
        if(canConfirm)
        {
            if(allowed)
            {
                GameCanvas.setAnimation(GameCanvas.menuItemStates[4], 27);
            } else
            if(cursor == 4)
            {
                if(subState == 2)
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[4], 31);
                else
                if(hintReady)
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[4], 30);
                else
                    GameCanvas.setAnimation(GameCanvas.menuItemStates[4], 29);
            } else
            {
                GameCanvas.setAnimation(GameCanvas.menuItemStates[4], 26);
            }
            GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[4][0], GameCanvas.menuItemStates[4][1], 168 - shift, 248, 0, 0, 0);
            if(!allowed)
            {
                int left = 0;
                for(int k = 0; k < 3; k++)
                    if(usedChoices[k] == 0)
                        left++;

                GameCanvas.drawText(g, GameCanvas.strings[59] + " (" + left + ")", 168 - shift, 248, 1, 0, 1);
            }
            boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[4], true);
            if(31 == GameCanvas.menuItemStates[4][0] && hit)
                actionReady = true;
            if(29 == GameCanvas.menuItemStates[4][0] && hit)
                hintReady = true;
            if(27 == GameCanvas.menuItemStates[4][0] && hit && allDone)
            {
                if(doneCount > slotDone.length)
                {
                    allowed = false;
                    return;
                }
                doneCount++;
            }
        }
    }

    /**
     * Draws header text centred at the top, upper case with 15-pixel lines or lower case with
     * 22-pixel lines for colour 2. The block is centred on y 52, or 76 with wideText, so two
     * 15-pixel lines start at 37. In mode 2 with showAnswers the correct answer replaces the text.
     */
    private static void paintText(Graphics g, String text, int colorIndex)
    {
        if(GameCanvas.showAnswers && GameCanvas.mode == 2)
        {
            colorIndex = 0;
            text = StringLoader.strings[expectedValue];
        }
        if(GameCanvas.showDebugInfo)
            GameCanvas.drawText(g, GameCanvas.subjectNames[levelIndex] + ": " + slot, 0, 0, 4, 0, 0);
        String shown;
        if(colorIndex == 2)
            shown = text.toLowerCase();
        else
            shown = text.toUpperCase();
        GameCanvas.measureText(shown, 0, 200, false, colorIndex, GameCanvas.textState);
        int lineHeight = colorIndex == 2 ? 22 : 15;
        int height = GameCanvas.textState[0] * lineHeight;
        // When the correct or wrong mark is due, 37 pixels are added so the mark fits under the
        // text at top + height - 32.
        if(state == 9 && subState == 1 && cursor == 3 || GameCanvas.showAnswers && GameCanvas.mode == 2)
            height += 37;
        int top = (wideText ? 76 : 52) - height / 2;
        GameCanvas.drawWrappedText(g, shown, 0, 120, top, 1, GameCanvas.textState[0], 200, 0, lineHeight, colorIndex, false);
        if(state == 9 && subState == 1 && cursor == 3 || GameCanvas.showAnswers && GameCanvas.mode == 2)
        {
            int markY = top + (height - 30 - 2);
            if(correct)
                GameCanvas.drawWrappedText(g, GameCanvas.strings[163].toUpperCase(), 0, 100, markY, 1, 2, 200, 3, 15, 0, false);
            else
                GameCanvas.drawWrappedText(g, GameCanvas.strings[164].toUpperCase(), 0, 100, markY, 1, 2, 160, 2, 15, 0, false);
            // The mark's animation is skipped while messageDone is set; its text is drawn either
            // way.
            if(!messageDone)
            {
                GameCanvas.setAnimation(GameCanvas.menuItemStates[14], correct ? 55 : 56);
                GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[14], false);
                GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[14][0], GameCanvas.menuItemStates[14][1], 180, markY + 0, 0, 0, 0);
            }
        }
    }

    /**
     * Handles input and timing for the current state and subState on each call.
     */
    static void update()
    {
        if(GameCanvas.isKeyPressed(262656))
        {
            if(pendingText != null && GameCanvas.textEnd < pendingText.length())
            {
                // A press while text is still typing jumps to the typed position and consumes the
                // press. pendingText stays null until the next paint sets it, so the following press
                // goes through.
                GameCanvas.typeStart = GameCanvas.textEnd;
                pendingText = null;
                return;
            }
            // Once the text is fully typed, the press resets typeStart and also falls through to
            // the state handler below.
            GameCanvas.typeStart = 0;
        }
        switch(state)
        {
        case 0:
            switch(subState)
            {
            case 0:
                introShown = false;
                setSubState(1);
                break;

            case 1:
                // Sound 31 is requested during the first 20 frames of each intro page.
                if(GameCanvas.stateTimer < 20)
                    SoundPlayer.request(31);
                if(GameCanvas.isKeyPressed(328192))
                    setSubState(2);
                break;

            case 2:
                if(GameCanvas.stateTimer < 20)
                    SoundPlayer.request(31);
                if(GameCanvas.isKeyPressed(328192))
                {
                    SoundPlayer.requestStop();
                    changeState(1);
                    // The intro sprite is dropped after the state change.
                    GameCanvas.introSprite = null;
                }
                break;
            }
            return;

        case 1:
            switch(subState)
            {
            case 0:
                // Entering the unit screen starts loader mode 2 and hides the hint marker
                // (scrollOffset -1).
                startLoader(2);
                setSubState(1);
                pendingCursor = cursor;
                prevHeld = false;
                nextHeld = false;
                messageDone = false;
                GameCanvas.setAnimation(GameCanvas.cornerState, 1);
                scrollOffset = -1;
                break;

            case 1:
            {
                SoundPlayer.request(4);
                // Input waits 20 frames, the time paintGame takes to start highlighting the cursor
                // unit.
                if(GameCanvas.stateTimer < 20)
                    return;
                int previous = cursor;
                // A press on a free unit records it in usedSlots and copies difficulty into
                // counter, the level at which the helper joined.
                if(GameCanvas.isKeyPressed(328192) && !isUsed(cursor))
                {
                    SoundPlayer.requestStop();
                    setSubState(2);
                    targetIndex = cursor;
                    usedSlots[usedCount++] = (byte)targetIndex;
                    counter = difficulty;
                    break;
                }
                // Arrow keys compute the new unit into pendingCursor and put cursor back;
                // paintGame applies it when the arrow animation ends. The left search runs down
                // from the new position, then down from 4; with units 1 and 2 used and cursor 3 it
                // lands on 0.
                if(GameCanvas.isKeyPressed(260))
                {
                    cursor--;
                    if(cursor < 0)
                        cursor = 4;
                    if(isUsed(cursor))
                    {
                        int found = 0;
                        for(int candidate = cursor; candidate >= 0; candidate--)
                        {
                            if(!isUsed(candidate))
                            {
                                cursor = candidate;
                                found = 1;
                                break;
                            }
                        }

                        if(found == 0)
                        {
                            for(int candidate = 4; candidate >= cursor; candidate--)
                            {
                                if(!isUsed(candidate))
                                {
                                    cursor = candidate;
                                    break;
                                }
                            }

                        }
                    }
                    pendingCursor = cursor;
                    cursor = previous;
                    prevHeld = true;
                    break;
                }
                // The right search mirrors it, running up to 4 and then up from 0.
                if(GameCanvas.isKeyPressed(1032))
                {
                    cursor++;
                    if(cursor == 5)
                        cursor = 0;
                    if(isUsed(cursor))
                    {
                        int found = 0;
                        for(int candidate = cursor; candidate < 5; candidate++)
                        {
                            if(!isUsed(candidate))
                            {
                                cursor = candidate;
                                found = 1;
                                break;
                            }
                        }

                        if(found == 0)
                        {
                            for(int candidate = 0; candidate <= cursor; candidate++)
                            {
                                if(!isUsed(candidate))
                                {
                                    cursor = candidate;
                                    break;
                                }
                            }

                        }
                    }
                    pendingCursor = cursor;
                    cursor = previous;
                    nextHeld = true;
                    break;
                }
                // Key 65 jumps to unit 3, or to unit 4 from unit 2, trying the other of the two if
                // that one is used; with both used the cursor stays.
                if(GameCanvas.isKeyPressed(65))
                {
                    int target;
                    if(cursor == 2)
                    {
                        target = 4;
                        if(isUsed(4))
                        {
                            if(isUsed(3))
                                target = cursor;
                            else
                                target = 3;
                        }
                    } else
                    {
                        target = 3;
                        if(isUsed(3))
                        {
                            if(isUsed(4))
                                target = cursor;
                            else
                                target = 4;
                        }
                    }
                    cursor = target;
                    pendingCursor = cursor;
                    cursor = previous;
                    prevHeld = true;
                    break;
                }
                // Key 4098 goes to the first free of units 0, 1 and 2, tried in the order 2, 1, 0
                // from unit 4 and 0, 1, 2 otherwise; with all three used the cursor stays.
                if(GameCanvas.isKeyPressed(4098))
                {
                    int target = 0;
                    if(cursor == 4)
                    {
                        target = 2;
                        if(isUsed(2))
                        {
                            if(!isUsed(1))
                                target = 1;
                            else
                            if(!isUsed(0))
                                target = 0;
                            else
                                target = cursor;
                        }
                    } else
                    if(isUsed(0))
                    {
                        if(!isUsed(1))
                            target = 1;
                        else
                        if(!isUsed(2))
                            target = 2;
                        else
                            target = cursor;
                    }
                    cursor = target;
                    pendingCursor = cursor;
                    cursor = previous;
                    nextHeld = true;
                }
                break;
            }

            case 2:
                // Goes on when the press animation has finished or on another press.
                if(!actionReady && !GameCanvas.isKeyPressed(328192))
                    break;
                setSubState(3);
                startLoader(0);
                GameCanvas.lastKeyByte = 0;
                // The small unit sprite's data is released once the pick is made.
                releaseSprite(GameCanvas.childSmallSprite);
                break;

            case 3:
                scrollOffset = 0;
                if(GameCanvas.isKeyPressed(328192))
                {
                    // helpPending with a negative difficulty opens the extra page; otherwise the
                    // board follows.
                    if(GameCanvas.helpPending && difficulty < 0)
                        setSubState(4);
                    else
                        changeState(4);
                    startLoader(1);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                    changeState(2);
                break;
            }
            return;

        case 2:
            switch(subState)
            {
            case 0:
                // Arms the three ladder animations that paintQuestion runs in state 2.
                canRetry = true;
                sorting = true;
                finalUnlocked = true;
                setSubState(1);
                break;

            case 1:
                if(GameCanvas.isKeyPressed(262656))
                {
                    setSubState(2);
                    cursor = 0;
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(262656))
                {
                    // With help pending the map tutorial (state 3) follows, otherwise the board.
                    if(GameCanvas.helpPending)
                    {
                        changeState(3);
                        break;
                    }
                    changeState(4);
                }
                break;
            }
            return;

        case 3:
            switch(subState)
            {
            case 0:
                // Tutorial pages move cursor over the map options in turn: none (3), then 0, 1 and
                // 2, then 3 for the last pages.
                introDone = true;
                panelOpen = true;
                panelReady = true;
                selecting = false;
                cursor = 3;
                setSubState(1);
                break;

            case 1:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 0;
                    setSubState(2);
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 1;
                    setSubState(3);
                }
                break;

            case 3:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 2;
                    setSubState(4);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 3;
                    setSubState(5);
                }
                break;

            case 5:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 3;
                    setSubState(6);
                }
                break;

            case 6:
                if(GameCanvas.isKeyPressed(262656))
                {
                    cursor = 3;
                    setSubState(7);
                }
                break;

            case 7:
                if(GameCanvas.isKeyPressed(262656))
                {
                    // On the first pass bits 1 and 2 of optionFlags are set; helpPending then
                    // reads bit 1, which was just set, so it becomes false.
                    if((GameCanvas.optionFlags & 2) == 0)
                    {
                        GameCanvas.optionFlags |= 3;
                        GameCanvas.helpPending = (GameCanvas.optionFlags & 1) == 0;
                    }
                    changeState(4);
                }
                break;
            }
            return;

        case 4:
            switch(subState)
            {
            case 0:
                // Entering the board shows the round intro (subState 3) first.
                setSubState(3);
                GameCanvas.stateTimer = 0;
                scrollUpHeld = false;
                scrollDownHeld = false;
                break;

            case 1:
                // Only entries whose done flag is 0 can be opened.
                if(GameCanvas.isKeyPressed(328192) && GameCanvas.boardSlots[cursor * 3 + 2] == 0)
                {
                    setSubState(2);
                    GameCanvas.stateTimer = 0;
                    currentUnit = cursor;
                    startQuestion();
                    SoundPlayer.request(9);
                    break;
                }
                // Moves are clamped to entries 0 to 9 and scroll to keep the cursor visible; with
                // four rows, reaching 6 from scrollOffset 2 sets it to 3.
                if(GameCanvas.isKeyPressed(65))
                {
                    scrollUpHeld = true;
                    cursor--;
                    if(cursor < 0)
                        cursor = 0;
                    if(cursor <= scrollOffset)
                        scrollOffset = cursor;
                    SoundPlayer.request(-1);
                    break;
                }
                if(GameCanvas.isKeyPressed(4098))
                {
                    scrollDownHeld = true;
                    cursor++;
                    if(cursor > 9)
                        cursor = 9;
                    if(cursor >= scrollOffset + visibleRows)
                        scrollOffset = cursor - visibleRows + 1;
                    SoundPlayer.request(-1);
                }
                break;

            case 2:
                // After the press animation, a game with no helper left (counter 20 or more) goes
                // straight to the answers; otherwise the helper reacts first in subState 5 on
                // background mode 0.
                if(actionReady)
                {
                    messageDone = true;
                    if(counter >= 20)
                    {
                        changeState(7);
                        break;
                    }
                    setSubState(5);
                    GameCanvas.setAnimation(GameCanvas.cornerState, 1);
                    GameCanvas.stateTimer = 0;
                    BackgroundDrawer.mode = 0;
                    BackgroundDrawer.drawBackground();
                }
                break;

            case 3:
                // Round music: sound 23 at level 10, else 13 + (difficulty + 1) % 5, so difficulty
                // 6 requests 15.
                if(GameCanvas.stateTimer < 25)
                {
                    if(difficulty == 10)
                        SoundPlayer.request(23);
                    else
                        SoundPlayer.request(13 + (difficulty + 1) % 5);
                }
                if(GameCanvas.isKeyPressed(328192))
                {
                    SoundPlayer.requestStop();
                    GameCanvas.saveRecords(true);
                    setSubState(4);
                    variant = 0;
                }
                break;

            case 4:
                // The fade lasts nine updates, variant 20 up to 180. After it level 9 goes to
                // state 11 and the others open the list.
                variant += 20;
                if(variant > 160)
                {
                    if(difficulty == 9)
                    {
                        changeState(11);
                        return;
                    }
                    setSubState(1);
                    releaseSprite(GameCanvas.roundSprite);
                }
                break;

            case 5:
                if(GameCanvas.stateTimer < 5)
                    SoundPlayer.request(-1);
                // At frame 25 the helper answers. Without a matching subject it uses record byte 8
                // as its chance and reaction 3; with either subject matching it uses byte 7 and
                // reaction 4, and a match on the first subject sets 101. randomRange(0, 100) gives
                // 0 to 100, so chance 101 always gives the correct answer and chance 60 succeeds
                // on 60 of 101 values.
                if(GameCanvas.stateTimer == 25)
                {
                    byte chance;
                    if(GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 5] != GameCanvas.boardSlots[currentUnit * 3 + 0] && GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 5 + 1] != GameCanvas.boardSlots[currentUnit * 3 + 0])
                    {
                        GameCanvas.setAnimation(GameCanvas.menuBarState, 3);
                        chance = GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 8];
                    } else
                    {
                        GameCanvas.setAnimation(GameCanvas.menuBarState, 4);
                        GameCanvas.setAnimation(GameCanvas.cornerState, 2);
                        chance = GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 7];
                        if(GameCanvas.childRecords[GameCanvas.childOrder[targetIndex] * 9 + 5] == GameCanvas.boardSlots[currentUnit * 3 + 0])
                            chance = 101;
                        SoundPlayer.request(-1);
                    }
                    if(randomRange(0, 100) < chance)
                        answer = expectedValue;
                    else
                        answer = chosenValue;
                }
                if(GameCanvas.stateTimer > 55 && GameCanvas.isKeyPressed(328192))
                    changeState(7);
                break;
            }
            return;

        case 5:
            switch(subState)
            {
            case 0:
                // Opens the chapter list with the current chapter as the last visible row where
                // possible; chapter 5 gives scrollOffset 2.
                lastChapter = chapter;
                cursor = chapter;
                scrollOffset = cursor - 4 + 1;
                if(scrollOffset < 0)
                    scrollOffset = 0;
                setSubState(1);
                scrollUpHeld = false;
                scrollDownHeld = false;
                break;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                    setSubState(2);
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                {
                    setSubState(3);
                    SoundPlayer.request(9);
                    break;
                }
                if(GameCanvas.isKeyPressed(65))
                {
                    scrollUpHeld = true;
                    cursor--;
                    if(cursor < 0)
                        cursor = 0;
                    if(cursor <= scrollOffset)
                        scrollOffset = cursor;
                    SoundPlayer.request(-1);
                    break;
                }
                if(GameCanvas.isKeyPressed(4098))
                {
                    scrollDownHeld = true;
                    cursor++;
                    if(cursor > GameCanvas.chapterItems.length - 1)
                        cursor = GameCanvas.chapterItems.length - 1;
                    if(cursor >= scrollOffset + visibleRows)
                        scrollOffset = cursor - visibleRows + 1;
                    SoundPlayer.request(-1);
                }
                break;

            case 3:
                if(actionReady)
                {
                    messageDone = true;
                    lastChapter = chapter;
                    chapter = cursor;
                    changeState(6);
                }
                break;
            }
            return;

        case 6:
            switch(subState)
            {
            case 0:
                // Reopening the chapter last used restores its entry; scrollOffset puts the cursor
                // on the fourth row when possible.
                if(lastIndex < GameCanvas.levelCounts[chapter].length && chapter == lastChapter)
                    cursor = lastIndex;
                else
                    cursor = 0;
                scrollOffset = cursor - 4 + 1;
                if(scrollOffset < 0)
                    scrollOffset = 0;
                setSubState(1);
                scrollUpHeld = false;
                scrollDownHeld = false;
                break;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                {
                    if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][cursor] == 0)
                    {
                        setSubState(2);
                    } else
                    {
                        lastIndex = cursor;
                        lastChapter = chapter;
                        setSubState(3);
                    }
                    SoundPlayer.request(9);
                    break;
                }
                // Key 131072 returns to the chapter list at its browsing step; cursor and
                // scrollOffset survive because changeState keeps cursor for state 5.
                if(GameCanvas.isKeyPressed(131072))
                {
                    cursor = chapter;
                    scrollOffset = cursor - 4 + 1;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    changeState(5);
                    setSubState(2);
                    break;
                }
                if(GameCanvas.isKeyPressed(65))
                {
                    scrollUpHeld = true;
                    cursor--;
                    if(cursor < 0)
                        cursor = 0;
                    if(cursor <= scrollOffset)
                        scrollOffset = cursor;
                    SoundPlayer.request(-1);
                    break;
                }
                if(GameCanvas.isKeyPressed(4098))
                {
                    scrollDownHeld = true;
                    cursor++;
                    if(cursor > GameCanvas.levelCounts[chapter].length - 1)
                        cursor = GameCanvas.levelCounts[chapter].length - 1;
                    if(cursor >= scrollOffset + visibleRows)
                        scrollOffset = cursor - visibleRows + 1;
                    SoundPlayer.request(-1);
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Unlocking costs prizeCosts[chapter]: with 12000 in chapter 1 the entry is
                    // set to 2 (open, none correct) and 7000 remains; too little money shows
                    // subState 4.
                    if(GameCanvas.playerScores[GameCanvas.currentPlayer] < prizeCosts[chapter])
                    {
                        setSubState(4);
                        break;
                    }
                    lastChapter = chapter;
                    GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][cursor] = 2;
                    GameCanvas.playerScores[GameCanvas.currentPlayer] -= prizeCosts[chapter];
                    setSubState(1);
                    break;
                }
                if(GameCanvas.isKeyPressed(131072))
                {
                    GameCanvas.typeStart = 0;
                    setSubState(1);
                }
                break;

            case 3:
                if(actionReady)
                {
                    messageDone = true;
                    // Starts a practice run: GameCanvas.buildQuestion() runs first, then board
                    // entry 0 is opened and the correct count reset.
                    GameCanvas.buildQuestion();
                    currentUnit = 0;
                    startQuestion();
                    changeState(7);
                    attempts = 0;
                    GameCanvas.stateTimer = 0;
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                {
                    GameCanvas.setState(15);
                    break;
                }
                if(GameCanvas.isKeyPressed(131072))
                {
                    GameCanvas.typeStart = 0;
                    setSubState(1);
                }
                break;
            }
            return;

        case 7:
            switch(subState)
            {
            case 0:
                // Mode 1 shows all rows at once; the other modes start with every row hidden so
                // paintBattle reveals them.
                if(GameCanvas.mode == 1)
                {
                    for(int i = 0; i < slotDone.length; i++)
                        slotDone[i] = false;

                    allDone = true;
                } else
                {
                    for(int i = 0; i < slotDone.length; i++)
                        slotDone[i] = true;

                    allDone = false;
                }
                bonus = false;
                doneCount = 0;
                allowed = true;
                setSubState(1);
                GameCanvas.scrollPixels = 0;
                GameCanvas.scrollChar = 0;
                break;

            case 1:
                // Input waits until the rows are shown and the fifth button has finished
                // appearing.
                if(allDone && (!canConfirm || !allowed))
                {
                    messageDone = false;
                    if(GameCanvas.isKeyPressed(262656))
                    {
                        // Mode 1 grades at the press: attempts counts correct answers and the
                        // practice best is kept.
                        if(GameCanvas.mode == 1)
                        {
                            bonus = true;
                            if(answerIds[cursor] == expectedValue)
                            {
                                attempts++;
                                correct = true;
                            } else
                            {
                                correct = false;
                            }
                            if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][lastIndex] != 1)
                            {
                                // A practice entry stores the best number of correct answers plus
                                // 2; 0 means locked and 1 means fully solved. For example, with
                                // levelCounts 5, a fifth correct answer stores 7, 7 - 2 equals 5,
                                // and the entry becomes 1.
                                if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][lastIndex] < (byte)(attempts + 2))
                                    GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][lastIndex] = (byte)(attempts + 2);
                                if(GameCanvas.levelCounts[chapter][lastIndex] == GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][lastIndex] - 2)
                                {
                                    solved = true;
                                    GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][lastIndex] = 1;
                                }
                            }
                        }
                        setSubState(2);
                        if(GameCanvas.mode == 1)
                        {
                            if(correct)
                            {
                                SoundPlayer.request(1);
                                break;
                            }
                            SoundPlayer.request(0);
                            break;
                        }
                        SoundPlayer.request(9);
                        break;
                    }
                    // Moving resets the scroll state and stateTimer, so the newly selected answer
                    // waits 15 frames before scrolling.
                    if(GameCanvas.isKeyPressed(65))
                    {
                        if(cursor > 0)
                        {
                            cursor--;
                            hintReady = false;
                        }
                        SoundPlayer.request(-1);
                        GameCanvas.scrollPixels = 0;
                        GameCanvas.scrollChar = 0;
                        GameCanvas.stateTimer = 0;
                        break;
                    }
                    if(GameCanvas.isKeyPressed(4098))
                    {
                        // The lowest row is 3, or 4 when the fifth button exists; this repeats
                        // paintBattle's test without the allDone part.
                        int extra = GameCanvas.mode == 0 && choice < 0 && (usedChoices[0] != 1 || usedChoices[1] != 1 || usedChoices[2] != 1) && counter < 20 ? 1 : 0;
                        int last = 3;
                        if(extra != 0)
                            last = 4;
                        if(cursor < last)
                        {
                            cursor++;
                            hintReady = false;
                        }
                        SoundPlayer.request(-1);
                        GameCanvas.scrollPixels = 0;
                        GameCanvas.scrollChar = 0;
                        GameCanvas.stateTimer = 0;
                        break;
                    }
                    // Key 65536 opens state 10, except at levels 0 and 10 and in mode 1.
                    if(GameCanvas.isKeyPressed(65536) && difficulty != 0 && difficulty != 10 && GameCanvas.mode != 1)
                        changeState(10);
                }
                break;

            case 2:
                // Waits for the press animation and, in mode 1, for the mark animation.
                if(actionReady && !bonus)
                {
                    if(GameCanvas.mode == 1)
                    {
                        bonus = false;
                        currentUnit++;
                        // Mode 1 ends after levelCounts questions, and mode 2 after every 11-byte
                        // record of the chosen subject.
                        if(currentUnit >= GameCanvas.levelCounts[chapter][lastIndex])
                        {
                            changeState(12);
                            break;
                        }
                        startQuestion();
                        setSubState(1);
                        GameCanvas.scrollPixels = 0;
                        GameCanvas.scrollChar = 0;
                        GameCanvas.stateTimer = 0;
                        break;
                    }
                    if(GameCanvas.mode == 2)
                    {
                        currentUnit++;
                        if(currentUnit == GameCanvas.questionData[selectedIndex].length / 11)
                        {
                            changeState(13);
                            break;
                        }
                        startSlot(currentUnit, selectedIndex);
                        setSubState(1);
                        GameCanvas.scrollPixels = 0;
                        GameCanvas.scrollChar = 0;
                        GameCanvas.stateTimer = 0;
                        break;
                    }
                    // Mode 0: the reveal flags are reset for the next screen and the step moves to
                    // 4, which waits for a press to show the result. Cursor 4 opens the map unless
                    // a lifeline was already taken.
                    allowed = true;
                    for(int i = 0; i < slotDone.length; i++)
                        slotDone[i] = true;

                    allDone = false;
                    doneCount = 0;
                    setSubState(4);
                    if(cursor == 4)
                    {
                        if(choice >= 0)
                            return;
                        changeState(8);
                        if(!hintShown)
                            hintShown = true;
                        break;
                    }
                    pickedValue = answerIds[cursor];
                    startLoader(1);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                    changeState(9);
                break;
            }
            return;

        case 8:
            switch(subState)
            {
            case 0:
                setSubState(1);
                confirmed = false;
                // With options 0 and 1 both used, cursor 3 highlights nothing in the upper panel.
                if(usedChoices[0] == 1 && usedChoices[1] == 1)
                    cursor = 3;
                break;

            case 1:
                // Key 131072 closes the panel and returns to the answers.
                if(GameCanvas.isKeyPressed(131072))
                {
                    panelOpen = false;
                    panelReady = false;
                    introDone = false;
                    changeState(7);
                } else
                if(GameCanvas.isKeyPressed(328192) && (usedChoices[0] != 1 || usedChoices[1] != 1))
                {
                    // A press starts the option's press animation; paintMap sets confirmed when it
                    // ends.
                    selecting = true;
                    confirmed = false;
                    SoundPlayer.request(9);
                } else
                if(GameCanvas.isKeyPressed(65))
                {
                    // Up and down alternate between options 0 and 1, skipping a used one.
                    cursor--;
                    if(cursor < 0)
                        cursor = 1;
                    if(usedChoices[cursor] == 1)
                    {
                        int next = cursor;
                        for(int step = 1; step >= 0; step--)
                        {
                            if(usedChoices[(step + cursor) % 2] != 1)
                            {
                                next = (step + cursor) % 2;
                                break;
                            }
                        }

                        cursor = next;
                    }
                    if(usedChoices[0] == 1 && usedChoices[1] == 1)
                        cursor = 3;
                    else
                        SoundPlayer.request(-1);
                } else
                if(GameCanvas.isKeyPressed(4098))
                {
                    cursor++;
                    if(cursor > 1)
                        cursor = 0;
                    if(usedChoices[cursor] == 1)
                    {
                        int next = cursor;
                        for(int step = 0; step <= 1; step++)
                        {
                            if(usedChoices[(step + cursor) % 2] != 1)
                            {
                                next = (step + cursor) % 2;
                                break;
                            }
                        }

                        cursor = next;
                    }
                    if(usedChoices[0] == 1 && usedChoices[1] == 1)
                        cursor = 3;
                    else
                        SoundPlayer.request(-1);
                }
                // On confirm, option 0 or 1 is recorded in choice and usedChoices; cursor 2
                // returns to the answers.
                if(confirmed)
                {
                    if(cursor != 2)
                    {
                        panelOpen = false;
                        panelReady = false;
                        introDone = false;
                        choice = cursor;
                        usedChoices[cursor] = 1;
                        cursor = 0;
                        setSubState(3);
                        break;
                    }
                    panelOpen = false;
                    panelReady = false;
                    introDone = false;
                    changeState(7);
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                    setSubState(3);
                break;

            case 3:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Lifeline 2 goes to the result with the helper's answer; lifeline 1 shows the
                    // helper's answer first.
                    if(choice == 2)
                    {
                        changeState(9);
                        setSubState(5);
                        break;
                    }
                    if(choice == 1)
                    {
                        setSubState(4);
                        startLoader(1);
                        break;
                    }
                    if(cursor == 2)
                    {
                        changeState(8);
                        break;
                    }
                    changeState(7);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Lifeline 1 makes the helper's answer the player's pick before the result;
                    // changeState(9) from state 8 grades answer.
                    if(choice == 1)
                    {
                        pickedValue = answer;
                        changeState(9);
                        break;
                    }
                    changeState(7);
                }
                break;
            }
            return;

        case 9:
            switch(subState)
            {
            case 0:
                setSubState(1);
                break;

            case 1:
                // The reveal advances cursor every 15 frames; at 3 the result sound plays, 1 when
                // correct and 0 when wrong.
                if(cursor < 3)
                {
                    if(cursor == 0)
                        SoundPlayer.request(-1);
                    if(GameCanvas.stateTimer >= 15)
                    {
                        if(cursor < 3)
                            cursor++;
                        GameCanvas.stateTimer = 0;
                        if(cursor == 3)
                        {
                            messageDone = true;
                            if(correct)
                            {
                                SoundPlayer.request(1);
                                break;
                            }
                            SoundPlayer.request(0);
                        }
                    }
                    break;
                }
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Correct: subState 2 plays the ladder step with host animation 4.
                    if(correct)
                    {
                        canRetry = true;
                        GameCanvas.stateTimer = 0;
                        setSubState(2);
                        GameCanvas.setAnimation(GameCanvas.hostState, 4);
                        break;
                    }
                    // A wrong answer can still be saved by lifeline 2 if it is unused, when no
                    // lifeline was taken and a helper is active, or when lifeline 0 was taken and
                    // the pick differs from the helper's answer.
                    if((choice < 0 && counter < 20 || choice == 0 && pickedValue != answer) && usedChoices[2] == 0)
                    {
                        choice = 2;
                        usedChoices[2] = 1;
                        setSubState(4);
                        break;
                    }
                    // Otherwise the game is lost in subState 3.
                    setSubState(3);
                    GameCanvas.setAnimation(GameCanvas.hostState, 5);
                }
                break;

            case 2:
                if(GameCanvas.stateTimer < 20)
                    SoundPlayer.request(7);
                if(GameCanvas.isKeyPressed(328192))
                {
                    if(difficulty == 10)
                    {
                        changeState(11);
                        // This counts starCounts: values 1, 3 and 5 go to the banking page at
                        // once, while 0, 2 and 4 first show prize page strings[141 + n/2]. The
                        // count is then raised, with a maximum of 5.
                        if(GameCanvas.starCounts[GameCanvas.currentPlayer] != 0 && GameCanvas.starCounts[GameCanvas.currentPlayer] != 2 && GameCanvas.starCounts[GameCanvas.currentPlayer] != 4)
                        {
                            setSubState(3);
                            startLoader(0);
                            SoundPlayer.request(6);
                        } else
                        {
                            setSubState(4);
                        }
                        if(GameCanvas.starCounts[GameCanvas.currentPlayer] < 5)
                            GameCanvas.starCounts[GameCanvas.currentPlayer]++;
                        break;
                    }
                    setSubState(7);
                }
                break;

            case 3:
                // The level amount is cleared while the loss screen shows; a press ends the game
                // through state 14.
                GameCanvas.savedLevelScore[GameCanvas.currentPlayer] = 0;
                if(GameCanvas.isKeyPressed(328192))
                {
                    difficulty = 100;
                    changeState(14);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                {
                    changeState(8);
                    setSubState(3);
                    startLoader(0);
                }
                break;

            case 5:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // After lifeline 2, a correct helper answer marks the entry done and goes on.
                    if(answer == expectedValue)
                    {
                        SoundPlayer.request(7);
                        GameCanvas.boardSlots[currentUnit * 3 + 2] = 1;
                        setSubState(7);
                        break;
                    }
                    setSubState(3);
                    GameCanvas.setAnimation(GameCanvas.hostState, 5);
                }
                break;

            case 6:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // The helper leaves: its sprite is dropped and targetIndex cleared. A new
                    // helper can be picked while an option is unused and fewer than five units
                    // were taken; otherwise the board goes on with counter 20, so no helper view
                    // remains.
                    int allUsed = 1;
                    GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]] = null;
                    targetIndex = -1;
                    for(int i = 0; i < usedChoices.length; i++)
                        if(usedChoices[i] == 0)
                            allUsed = 0;

                    if(allUsed == 0 && usedCount < 5)
                    {
                        changeState(1);
                        break;
                    }
                    changeState(4);
                    counter = 20;
                }
                break;

            case 7:
                if(GameCanvas.isKeyPressed(328192))
                {
                    if(difficulty == 10)
                    {
                        changeState(11);
                        if(GameCanvas.starCounts[GameCanvas.currentPlayer] != 0 && GameCanvas.starCounts[GameCanvas.currentPlayer] != 2 && GameCanvas.starCounts[GameCanvas.currentPlayer] != 4)
                        {
                            setSubState(3);
                            startLoader(0);
                            SoundPlayer.request(6);
                        } else
                        {
                            setSubState(4);
                        }
                        if(GameCanvas.starCounts[GameCanvas.currentPlayer] < 5)
                            GameCanvas.starCounts[GameCanvas.currentPlayer]++;
                        break;
                    }
                    // Level 9 marks the entry done and shows the board's round intro, which leads
                    // to state 11.
                    if(difficulty == 9)
                    {
                        GameCanvas.boardSlots[currentUnit * 3 + 2] = 1;
                        changeState(4);
                        setSubState(3);
                        GameCanvas.stateTimer = 0;
                        break;
                    }
                    setSubState(8);
                }
                break;

            case 8:
                if(GameCanvas.isKeyPressed(328192))
                {
                    GameCanvas.boardSlots[currentUnit * 3 + 2] = 1;
                    // Without a lifeline the helper stays one more question: with counter 3 it
                    // stays at difficulty 4 and leaves at 5 through subState 6. Level 9 then
                    // overrides both with the round intro.
                    if(choice < 0 && difficulty - counter < 2)
                        changeState(4);
                    else
                        setSubState(6);
                    if(difficulty == 9)
                    {
                        changeState(4);
                        setSubState(3);
                        GameCanvas.stateTimer = 0;
                        return;
                    }
                }
                break;
            }
            return;

        case 10:
            switch(subState)
            {
            case 0:
                setSubState(1);
                break;

            case 1:
                // Key 65536 lowers difficulty by one and shows that level's amount; key 393728
                // returns to the answers with loader mode 0.
                if(GameCanvas.isKeyPressed(65536))
                {
                    difficulty--;
                    setSubState(2);
                }
                if(GameCanvas.isKeyPressed(393728))
                {
                    changeState(7);
                    startLoader(0);
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // The level amount is added to the score, capped at 9999000, and difficulty
                    // 100 marks the game ended.
                    GameCanvas.playerScores[GameCanvas.currentPlayer] += GameCanvas.savedLevelScore[GameCanvas.currentPlayer];
                    if(GameCanvas.playerScores[GameCanvas.currentPlayer] >= 9999000)
                        GameCanvas.playerScores[GameCanvas.currentPlayer] = 9999000;
                    difficulty = 100;
                    changeState(14);
                }
                break;
            }
            return;

        case 11:
            switch(subState)
            {
            case 0:
                setSubState(1);
                break;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                {
                    setSubState(2);
                    menuChoice = 0;
                    for(int i = 0; i < slotDone.length; i++)
                        slotDone[i] = true;

                    doneCount = 0;
                    pressed = false;
                    allDone = false;
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                    pressed = true;
                else
                if(GameCanvas.isKeyPressed(65))
                    menuChoice = 0;
                else
                if(GameCanvas.isKeyPressed(4098))
                    menuChoice = 1;
                // Menu choice 0 returns to the answers with every option used and no helper;
                // choice 1 goes to the state 10 amount page one level down.
                if(actionReady && pressed)
                {
                    if(menuChoice == 0)
                    {
                        changeState(7);
                        for(int i = 0; i < usedChoices.length; i++)
                            usedChoices[i] = 1;

                        counter = 20;
                        startLoader(1);
                        break;
                    }
                    changeState(10);
                    difficulty--;
                    setSubState(2);
                }
                break;

            case 3:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Banks the level amount with the same cap, then hands over to GameCanvas
                    // state 9.
                    GameCanvas.playerScores[GameCanvas.currentPlayer] += GameCanvas.savedLevelScore[GameCanvas.currentPlayer];
                    if(GameCanvas.playerScores[GameCanvas.currentPlayer] >= 9999000)
                        GameCanvas.playerScores[GameCanvas.currentPlayer] = 9999000;
                    difficulty = 100;
                    GameCanvas.setState(9);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                {
                    setSubState(3);
                    startLoader(0);
                }
                break;
            }
            return;

        case 12:
            switch(subState)
            {
            case 0:
                // Saves on entering the practice result.
                GameCanvas.saveRecords(true);
                setSubState(1);
                break;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                {
                    messageDone = true;
                    setSubState(2);
                }
                break;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // A newly solved entry checks whether every entry in the chapter is solved
                    // (value 1); if so the chapter prize is marked and shown.
                    int complete = 1;
                    if(solved)
                    {
                        GameCanvas.saveRecords(true);
                        for(int i = 0; i < GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter].length; i++)
                        {
                            if(GameCanvas.prizeProgress[GameCanvas.currentPlayer][chapter][i] != 1)
                            {
                                complete = 0;
                                break;
                            }
                        }

                    }
                    if(complete != 0 && solved)
                    {
                        GameCanvas.markPrize(chapter);
                        setSubState(3);
                        break;
                    }
                    changeState(6);
                }
                break;

            case 3:
                if(GameCanvas.isKeyPressed(328192))
                {
                    messageDone = true;
                    solved = false;
                    setSubState(4);
                    SoundPlayer.request(6);
                }
                break;

            case 4:
                if(GameCanvas.isKeyPressed(328192))
                    changeState(6);
                break;
            }
            return;

        case 13:
            switch(subState)
            {
            case 0:
                setSubState(1);
                selectedIndex = 0;
                break;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                {
                    // Starts mode 2 on the chosen subject from its first record.
                    selectedIndex = cursor;
                    changeState(7);
                    currentUnit = 0;
                    startSlot(currentUnit, selectedIndex);
                    break;
                }
                if(GameCanvas.isKeyPressed(65))
                {
                    cursor--;
                    if(cursor < 0)
                        cursor = GameCanvas.subjectNames.length - 1;
                    break;
                }
                if(GameCanvas.isKeyPressed(4098))
                {
                    cursor++;
                    if(cursor == GameCanvas.subjectNames.length)
                        cursor = 0;
                }
                break;
            }
            return;

        case 14:
            switch(subState)
            {
            case 0:
                setSubState(1);
                selectedIndex = 0;
                // Ending: sprite data is released, and two presses later GameCanvas moves to state
                // 24.
                releaseSprites();
                return;

            case 1:
                if(GameCanvas.isKeyPressed(328192))
                {
                    setSubState(2);
                    return;
                }
                return;

            case 2:
                if(GameCanvas.isKeyPressed(328192))
                    GameCanvas.setState(24);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Moves to a step within the state. At step 1 of states 4 and 7 it only sets the host to idle,
     * leaving typing and key state as they were; any other step gives the host talk animation 3
     * with chance 3 in 11, else 2, and restarts typing.
     */
    static void setSubState(int value)
    {
        subState = value;
        if(state == 4 && subState == 1 || state == 7 && subState == 1)
        {
            GameCanvas.setAnimation(GameCanvas.hostState, 0);
            return;
        }
        if(randomRange(0, 10) < 3)
            GameCanvas.setAnimation(GameCanvas.hostState, 3);
        else
            GameCanvas.setAnimation(GameCanvas.hostState, 2);
        GameCanvas.lastKeyByte = 0;
        textReady = false;
        GameCanvas.typeStart = 0;
        // State 8 step 3 also re-rolls variant, which picks strings[127 + variant] for its
        // message.
        if(state == 8 && subState == 3)
        {
            GameCanvas.scrollPixels = 0;
            GameCanvas.scrollChar = 0;
            GameCanvas.stateTimer = 0;
            variant = randomRange(0, 2);
        }
    }

    /**
     * Switches to another state: releases sprite data, resets the step, typing and host animation,
     * then prepares the data the new state needs.
     */
    static void changeState(int next)
    {
        releaseSprites();
        // When resuming, preState and subState are kept so the saved step reopens.
        if(!GameCanvas.resumeGame)
        {
            preState = state;
            subState = 0;
        }
        state = next;
        // The lists in states 5 and 6 keep their cursor; every other state starts at 0.
        if(next != 5 && next != 6)
            cursor = 0;
        textReady = false;
        GameCanvas.spriteState[0] = -1;
        GameCanvas.setAnimation(GameCanvas.hostState, 2);
        GameCanvas.typeStart = 0;
        if(next == 4)
            scrollOffset = 0;
        // Grades on entering the result: from state 7 the player's pick counts, from elsewhere the
        // helper's answer. A correct mode 0 answer sets the question's flag to 2.
        if(next == 9)
        {
            int picked;
            if(preState == 7)
                picked = pickedValue;
            else
                picked = answer;
            if(picked == expectedValue)
            {
                correct = true;
                if(GameCanvas.mode == 0)
                    GameCanvas.questionFlags[GameCanvas.currentPlayer][levelIndex][slot * 2 + 0] = 2;
            } else
            {
                correct = false;
            }
        }
        textBuffer.delete(0, textBuffer.length());
        // The unit screen starts on the lowest unit not in usedSlots.
        if(next == 1)
        {
            for(int i = 0; i < usedSlots.length; i++)
            {
                if(!isUsed(i))
                {
                    cursor = i;
                    pendingCursor = cursor;
                    break;
                }
            }

        }
        // The map starts on the first unused option.
        if(next == 8)
        {
            for(int i = 0; i < usedChoices.length; i++)
            {
                if(usedChoices[i] == 0)
                {
                    cursor = i;
                    break;
                }
            }

        }
        // Picks a random tier and the first subject in it with a question that is not already on the board.
        if(next == 11 && !GameCanvas.resumeGame)
        {
            // A subject with no questions left in the tier is skipped; when the search reaches the
            // end of the tier, every subject in it is reset and the search restarts. A picked
            // question already on the board moves the search to the next subject.
            int tier = randomRange(0, 5);
            int pos = 0;
            while(true)
            {
                byte subject;
                if(GameCanvas.countQuestions(subject = GameCanvas.subjectsByTier[tier][pos], tier) == 0)
                {
                    pos++;
                    if(pos == GameCanvas.subjectsByTier[tier].length)
                    {
                        for(int k = 0; k < pos; k++)
                            GameCanvas.resetQuestions(GameCanvas.subjectsByTier[tier][k], tier);

                        pos = 0;
                    }
                    continue;
                }
                int question = GameCanvas.pickQuestion(subject, tier);
                int taken = 0;
                for(int k = 0; k < GameCanvas.boardSlots.length / 3; k++)
                {
                    if(question == GameCanvas.boardSlots[k * 3 + 1] && subject == GameCanvas.boardSlots[k * 3 + 0])
                        taken = 1;
                }

                if(taken == 0)
                {
                    startSlot(question, subject);
                    break;
                }
                pos++;
                if(pos == GameCanvas.subjectsByTier[tier].length)
                    pos = 0;
            }
        }
        // The board starts on the first entry that is neither empty nor answered, scrolled into
        // view.
        if(next == 4)
        {
            int found = 0;
            int i = 0;
            while(i < 10)
            {
                if(GameCanvas.boardSlots[i * 3] == 100 || GameCanvas.boardSlots[i * 3 + 2] == 1)
                {
                    i++;
                    continue;
                }
                cursor = i;
                if(cursor >= scrollOffset + visibleRows)
                    scrollOffset = cursor - visibleRows + 1;
                found = 1;
                break;
            }
            if(found == 0)
            {
                for(int k = 0; k < 10; k++)
                {
                    if(GameCanvas.boardSlots[k * 3] != 100 && GameCanvas.boardSlots[k * 3 + 2] != 1)
                    {
                        cursor = k;
                        break;
                    }
                }

            }
        }
        if(next == 14)
        {
            BackgroundDrawer.mode = 0;
            BackgroundDrawer.drawBackground();
        }
    }

    /**
     * Linear search of usedSlots for slot.
     */
    private static boolean isUsed(int slot)
    {
          for(int i = 0; i < usedSlots.length; i++)
             if(usedSlots[i] == slot)
                   return true;
          return false;
    }

    /**
     * Returns the unit's name: bytes 0 and 1 of its childRecords entry, read big-endian, index
     * GameCanvas.strings.
     */
    private static String unitName(int unit)
    {
              int offset = GameCanvas.childOrder[unit] * 9 + 0;
              short nameIdx = GameCanvas.readBigEndianShort(GameCanvas.childRecords, offset);
              return GameCanvas.strings[nameIdx];
    }

    /**
     * Copies template into textBuffer with its first "$$$" replaced by the current level's amount.
     * The template must contain "$$$": indexOf returns -1 otherwise and StringBuffer.delete(-1, 2)
     * throws.
     */
    private static void fillCountText(String template)
    {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(template);
        int at = template.indexOf("$$$");
        textBuffer.delete(at, at + 3);
        textBuffer.insert(at, formatMoney(levelSteps[levelSteps.length - 1 - difficulty]));
    }

    /**
     * Same as fillCountText with a given value in place of the amount; the template must contain
     * "$$$".
     */
    private static void fillText(String template, String value)
    {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(template);
        int at = template.indexOf("$$$");
        textBuffer.delete(at, at + 3);
        textBuffer.insert(at, value);
    }

    /**
     * Copies template into textBuffer with its first "***" replaced by name; the template must
     * contain "***".
     */
    private static void fillNameText(String name, String template)
    {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(template);
        int at = template.indexOf("***");
        textBuffer.delete(at, at + 3);
        textBuffer.insert(at, name);
    }

    /**
     * Draws the lifeline panel for states 8 and 3. In state 8 the helper, corner and question are
     * drawn and the panel intro plays before the options; in state 3 the intro is skipped and the
     * panel sits 60 pixels further right and 135 to 143 pixels higher. Options 0 and 1 come first,
     * option 2 once the lower panel has opened.
     */
    private static void paintMap(Graphics g)
    {
        int x = (state == 3 ? 60 : 0) + 60;
        if(state != 3)
        {
            GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].currentPalette = 0;
            GameCanvas.childSprites[GameCanvas.childOrder[targetIndex]].drawFrame(g, 1, 0, 0, 0, 0, 0);
            GameCanvas.setAnimation(GameCanvas.cornerState, 0);
            GameCanvas.cornerSprite.draw(g, GameCanvas.cornerState[0], GameCanvas.cornerState[1], 240, 320, 0, 0, 0);
            paintText(g, StringLoader.strings[textIndex], 0);
        } else
        {
            introDone = true;
            panelReady = true;
            panelOpen = true;
        }
        if(!introDone)
        {
            GameCanvas.setAnimation(GameCanvas.menuItemStates[0], 1);
            GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[0][0], GameCanvas.menuItemStates[0][1], x, 154, 0, 0, 0);
            boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[0], true);
            if(1 == GameCanvas.menuItemStates[0][0] && hit)
            {
                introDone = true;
                panelOpen = true;
            }
        } else
        {
            if(state != 3)
                GameCanvas.barSprite.draw(g, 0, 0, x, 154 + (state == 3 ? -137 : 0), 0, 0, 0);
            else
                GameCanvas.barSprite.draw(g, 45, 0, x, 154 + (state == 3 ? -135 : 0), 0, 0, 0);
            for(int option = 0; option < 2; option++)
            {
                // The highlighted option plays 7, or 8 while selecting; used options play 4 and
                // others 6. The end of 8 while selecting sets confirmed for update.
                if(option == cursor)
                {
                    if(selecting)
                        GameCanvas.setAnimation(optionStates[option], 8);
                    else
                        GameCanvas.setAnimation(optionStates[option], 7);
                } else
                if(usedChoices[option] == 1)
                {
                    GameCanvas.setAnimation(optionStates[option], 4);
                } else
                {
                    GameCanvas.setAnimation(optionStates[option], 6);
                }
                if(GameCanvas.advanceFrame(GameCanvas.barSprite, optionStates[option], true) && selecting && optionStates[option][0] == 8)
                {
                    selecting = false;
                    confirmed = true;
                }
            }

            GameCanvas.barSprite.draw(g, optionStates[0][0], optionStates[0][1], x, 189 + (state == 3 ? -137 : 0), 0, 0, 0);
            GameCanvas.drawWrappedText(g, GameCanvas.strings[60], 0, x, 190 + (state == 3 ? -137 : 0), 1, 1, 240, 1, 1, 0, false);
            // Used options get overlay frame 5.
            if(usedChoices[0] == 1)
                GameCanvas.barSprite.draw(g, 5, 0, x, 189 + (state == 3 ? -137 : 0), 0, 0, 0);
            GameCanvas.barSprite.draw(g, optionStates[1][0], optionStates[1][1], x, 213 + (state == 3 ? -137 : 0), 0, 0, 0);
            GameCanvas.drawWrappedText(g, GameCanvas.strings[61], 0, x, 214 + (state == 3 ? -137 : 0), 1, 1, 240, 1, 1, 0, false);
            if(usedChoices[1] == 1)
                GameCanvas.barSprite.draw(g, 5, 0, x, 213 + (state == 3 ? -137 : 0), 0, 0, 0);
        }
        if(panelOpen)
        {
            // The lower panel opens with animation 3; on the frame it ends, option 2 is not yet
            // drawn.
            if(!panelReady)
            {
                GameCanvas.setAnimation(GameCanvas.menuItemStates[2], 3);
                GameCanvas.barSprite.draw(g, GameCanvas.menuItemStates[2][0], GameCanvas.menuItemStates[2][1], x, 246, 0, 0, 0);
                boolean hit = GameCanvas.advanceFrame(GameCanvas.barSprite, GameCanvas.menuItemStates[2], true);
                if(3 == GameCanvas.menuItemStates[2][0] && hit)
                {
                    panelReady = true;
                    return;
                }
            } else
            {
                if(state != 3)
                    GameCanvas.barSprite.draw(g, 2, 0, x, 246 + (state == 3 ? -143 : 0), 0, 0, 0);
                // Option 2 uses frames 10, 11 and 9 in place of 7, 8 and 6.
                if(2 == cursor)
                {
                    if(selecting)
                        GameCanvas.setAnimation(optionStates[2], 11);
                    else
                        GameCanvas.setAnimation(optionStates[2], 10);
                } else
                if(usedChoices[2] == 1)
                {
                    GameCanvas.setAnimation(optionStates[2], 4);
                } else
                {
                    GameCanvas.setAnimation(optionStates[2], 9);
                }
                if(GameCanvas.advanceFrame(GameCanvas.barSprite, optionStates[2], true) && selecting && optionStates[2][0] == 11)
                {
                    selecting = false;
                    confirmed = true;
                }
                GameCanvas.barSprite.draw(g, optionStates[2][0], optionStates[2][1], x, 255 + (state == 3 ? -143 : 0), 0, 0, 0);
                GameCanvas.drawWrappedText(g, GameCanvas.strings[62], 0, x, 256 + (state == 3 ? -143 : 0), 1, 1, 240, 1, 1, 0, false);
                if(usedChoices[2] == 1)
                    GameCanvas.barSprite.draw(g, 5, 0, x, 255 + (state == 3 ? -143 : 0), 0, 0, 0);
            }
        }
    }

    /**
     * Starts BackgroundDrawer on a new thread in the given mode and switches GameCanvas to state
     * 10. The thread runs alongside whatever the caller changes after this returns.
     */
    private static void startLoader(int mode)
    {
        BackgroundDrawer.mode = mode;
        new Thread(new BackgroundDrawer()).start();
        GameCanvas.setState(10);
    }

    /**
     * Practice score sheet: chapter, entry, strings[149] and "correct/total"; a full score
     * alternates prize frames 6 and 7 each frame.
     */
    private static void paintScore(Graphics g)
    {
        GameCanvas.drawText(g, GameCanvas.strings[31] + ": " + (chapter + 1), 18, 26, 4, 0, 2);
        GameCanvas.drawText(g, GameCanvas.strings[72] + ": " + (lastIndex + 1), 128, 26, 4, 0, 2);
        GameCanvas.drawText(g, GameCanvas.strings[149], 18, 56, 4, 0, 2);
        GameCanvas.drawText(g, attempts + "/" + GameCanvas.levelCounts[chapter][lastIndex], 146, 90, 4, 0, 2);
        if(attempts == GameCanvas.levelCounts[chapter][lastIndex])
            GameCanvas.prizeSprite.drawFrame(g, GameCanvas.stateTimer % 2 == 0 ? 6 : 7, 50, 92, 0, 0, 0);
    }

    /**
     * Draws one answer in a 106-pixel box centred at 168 - shift. Text longer than one line
     * scrolls from the box's left edge; the flag goes to drawScrollingText, and paintBattle passes
     * true only for the selected row after 15 frames.
     */
    private static void paintAnswer(Graphics g, String text, int shift, boolean blink, int y)
    {
        GameCanvas.measureText(text, 0, 106, false, 1, GameCanvas.textState);
        if(GameCanvas.textState[0] > 1)
        {
            GameCanvas.drawScrollingText(g, text, 168 - shift - 53 + 0, y, 106, 1, blink);
            return;
        }
        GameCanvas.drawText(g, text, 168 - shift, y, 1, 0, 1);
    }

    /**
     * Mode 2 subject list on a filled background, clipped above y 310. Rows are 15 pixels apart;
     * once the cursor row would pass y 290 the list shifts up, so cursor 20 gives offset -10 and
     * draws that row at 291.
     */
    private static void paintSelector(Graphics g)
    {
        g.setColor(6710886);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 310);
        int offset = 0;
        if(1 + cursor * 15 > 290)
            offset = 290 - cursor * 15;
        for(int i = 0; i < GameCanvas.subjectNames.length; i++)
            GameCanvas.drawText(g, i + " " + GameCanvas.subjectNames[i], 10, 1 + i * 15 + offset, 4, i == cursor ? 2 : 0, 1);

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Releases one sprite's data and asks for garbage collection; null is ignored.
     */
    private static void releaseSprite(Sprite sprite)
    {
        if(sprite != null)
        {
            sprite.releaseData();
            System.gc();
        }
    }

    /**
     * Calls releaseData on every shared sprite that is set, keeping the references, then asks for
     * garbage collection. changeState calls it on every state change.
     */
    static void releaseSprites()
    {
        for(int i = 0; i < GameCanvas.childSprites.length; i++)
            if(GameCanvas.childSprites[i] != null)
                GameCanvas.childSprites[i].releaseData();

        if(GameCanvas.failSprite != null)
            GameCanvas.failSprite.releaseData();
        if(GameCanvas.altBarSprite != null)
            GameCanvas.altBarSprite.releaseData();
        if(GameCanvas.barSprite != null)
            GameCanvas.barSprite.releaseData();
        if(GameCanvas.prizeSprite != null)
            GameCanvas.prizeSprite.releaseData();
        if(GameCanvas.childBgSprite != null)
            GameCanvas.childBgSprite.releaseData();
        if(GameCanvas.introSprite != null)
            GameCanvas.introSprite.releaseData();
        if(GameCanvas.trainingPrizeSprite != null)
            GameCanvas.trainingPrizeSprite.releaseData();
        if(GameCanvas.dialogSprite != null)
            GameCanvas.dialogSprite.releaseData();
        if(GameCanvas.extraSprite != null)
            GameCanvas.extraSprite.releaseData();
        if(GameCanvas.menuSubjectSprite != null)
            GameCanvas.menuSubjectSprite.releaseData();
        if(GameCanvas.roundSprite != null)
            GameCanvas.roundSprite.releaseData();
        if(GameCanvas.shineSprite != null)
            GameCanvas.shineSprite.releaseData();
        if(GameCanvas.loadingSprite != null)
            GameCanvas.loadingSprite.releaseData();
        if(GameCanvas.logoBig != null)
            GameCanvas.logoBig.releaseData();
        if(GameCanvas.childSmallSprite != null)
            GameCanvas.childSmallSprite.releaseData();
        if(GameCanvas.cornerSprite != null)
            GameCanvas.cornerSprite.releaseData();
        if(GameCanvas.compereSprite != null)
            GameCanvas.compereSprite.releaseData();
        if(GameCanvas.menuSelectSprite != null)
            GameCanvas.menuSelectSprite.releaseData();
        if(GameCanvas.compereLeftSprite != null)
            GameCanvas.compereLeftSprite.releaseData();
        System.gc();
    }

   
    /**
     * Start values: no lifeline chosen (choice -1), three option flags, five helper places, and
     * the fifth answer button set to appear.
     */
    static
    {
        rng = new Random();
        choice = -1;
        usedChoices = new byte[3];
        usedSlots = new byte[5];
        usedCount = 0;
        allowed = true;
        doneCount = 0;
        allDone = false;
        optionStates = new byte[3][3];
        panelOpen = false;
        panelReady = false;
        introDone = false;
        selecting = false;
        confirmed = false;
    }
}
