/*
 * Starts the Game MIDlet once and waits for screen state 2. Each test then calls the game's static
 * methods directly and sets its fields between calls. The piece helpers read and write the live 3
 * by 3 by 3 pieceCells array, so their changes are seen by the game. Tests share one running
 * MIDlet, and each one first resets the parts it checks (clearWell, applyShape, at).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the falling-blocks jobs rest on, called in the running MIDlet while it rests on its
 * title screen, whose ticks leave the well, the piece and the tables alone.
 */
public class GameRulesTest {
  static Emu emu;

  @BeforeClass
  public static void start() throws Exception {
    emu = new Emu("Game");
    // Screen state 2 has been reached, and only from then is it safe to poke the game's state.
    assertTrue(Emu.until(8000, () -> (Integer) emu.get("Game", "screenState") == 2));
  }

  static Object call(String method, Object... args) throws Exception {
    return emu.call("Game", method, args);
  }

  static int value(String field) throws Exception {
    return ((Number) emu.get("Game", field)).intValue();
  }

  static void set(String field, Object value) throws Exception {
    emu.set("Game", field, value);
  }

  static boolean filled(int x, int y, int z) throws Exception {
    return (Boolean) call("isCellFilled", x, y, z);
  }

  /** The piece's cells as "x,y,z " in x, y, z order. */
  static String piece() throws Exception {
    // Field.get returns the array itself, so this reflects the piece's current cells.
    boolean[][][] cells = (boolean[][][]) emu.get("Game", "pieceCells");
    StringBuilder text = new StringBuilder();
    for (int x = 0; x < 3; x++)
      for (int y = 0; y < 3; y++)
        for (int z = 0; z < 3; z++)
          if (cells[x][y][z])
            text.append(x).append(',').append(y).append(',').append(z).append(' ');
    return text.toString();
  }

  static void piece(int... xyz) throws Exception {
    // Clears the live array, then sets one cell per x,y,z triple. For example, 0,0,0, 0,0,1, 0,0,2
    // is a column along z.
    boolean[][][] cells = (boolean[][][]) emu.get("Game", "pieceCells");
    for (boolean[][] plane : cells)
      for (boolean[] row : plane)
        java.util.Arrays.fill(row, false);
    for (int i = 0; i < xyz.length; i += 3)
      cells[xyz[i]][xyz[i + 1]][xyz[i + 2]] = true;
  }

  static void at(int x, int y, int z) throws Exception {
    set("boardX", x);
    set("boardY", y);
    set("boardZ", z);
  }

  static void fillLayer(int z) throws Exception {
    // Value 1 in all 25 cells makes layer z full.
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 5; x++)
        call("setCell", x, y, z, 1);
  }

  @Test
  public void fullLayersClearShiftTheRestDownAndScore() throws Exception {
    // Score after a lock that clears 0, 1, 2 or 3 layers.
    int[] scores = { 2, 27, 77, 202 };
    for (int layers = 0; layers <= 3; layers++) {
      call("clearWell");
      set("score", 0);
      // With layers = 2: z 4 and 5 are full except 0,0. The column at 0,0,3 fills 3, 4 and 5,
      // which completes both layers. The marker at 4,4,2 drops two layers to z 4, and the column's
      // top cell slides from z 3 to 5.
      for (int z = 6 - layers; z < 6; z++)
        fillLayer(z);
      call("setCell", 0, 0, 5, -1); // leaves 0,0 open on every full layer
      for (int z = 6 - layers; z < 5; z++)
        call("setCell", 0, 0, z, -1);
      call("setCell", 4, 4, 2, 1);
      piece(0, 0, 0, 0, 0, 1, 0, 0, 2); // a column of three
      at(0, 0, 3);
      call("lockPiece");
      assertEquals(scores[layers], value("score"));
      assertTrue(filled(4, 4, 2 + layers));
      assertEquals(layers == 0, filled(4, 4, 2));
      assertEquals(layers < 3, filled(0, 0, 5));
    }
  }

  @Test
  public void aPieceLandsOnTheFloorOrOnACellAndTheWallsHoldIt() throws Exception {
    // One dropStep from z 4 moves the row to the floor layer 5 and locks it in the same call.
    // boardZ then shows the next piece at -2.
    call("clearWell");
    call("applyShape", 3); // a row of three along x
    at(0, 0, 4);
    call("dropStep");
    assertTrue(filled(0, 0, 5) && filled(2, 0, 5));
    assertEquals(-2, value("boardZ"));

    call("clearWell");
    call("applyShape", 3);
    // A cell at 1,0,3 under the row's middle. The first step, from z 0, only moves. The second
    // reaches z 2 and locks there.
    call("setCell", 1, 0, 3, 1);
    at(0, 0, 0);
    call("dropStep");
    assertEquals(1, value("boardZ"));
    call("dropStep");
    assertTrue(filled(0, 0, 2) && filled(2, 0, 2));

    call("clearWell");
    call("applyShape", 3);
    at(0, 0, 4);
    set("slideX", 0);
    call("moveX", -1);
    call("moveY", -1);
    assertEquals(0, value("slideX") | value("slideY"));
    at(2, 4, 4);
    call("moveX", 1);
    call("moveY", 1);
    assertEquals(0, value("slideX") | value("slideY"));
    at(1, 0, 4);
    // A filled cell one layer down next to the row's right end still blocks moving right. Moving
    // left is free and starts a slide of -128.
    call("setCell", 4, 0, 5, 1); // beside the piece, one layer down
    call("moveX", 1);
    assertEquals(0, value("slideX"));
    call("moveX", -1);
    assertEquals(-128, value("slideX"));
  }

  @Test
  public void eachQuarterTurnMovesTheCellsAndFourComeBack() throws Exception {
    String flat = "0,1,0 1,0,0 1,1,0 2,1,0 "; // the T, shape 4
    String[][] turns = {
      { "turnAboutX", "0,0,1 1,0,0 1,0,1 2,0,1 " }, // about X: from the y-z plane
      { "turnAboutY", "0,0,1 0,1,0 0,1,1 0,1,2 " }, // about Y: from the x-z plane
      { "turnAboutZ", "0,0,0 0,1,0 0,2,0 1,1,0 " }, // about Z: from the x-y plane
    };
    // Each axis starts from the flat T at the origin. One quarter turn gives the listed cells, and
    // three more must bring back the flat T.
    for (String[] turn : turns) {
      call("applyShape", 4);
      at(0, 0, 0);
      assertEquals(flat, piece());
      call(turn[0]);
      assertEquals(turn[0], turn[1], piece());
      for (int i = 0; i < 3; i++)
        call(turn[0]);
      assertEquals(turn[0], flat, piece());
    }
  }

  @Test
  public void thirtyLockedPiecesRaiseTheLevelAndLevelsFallFaster() throws Exception {
    set("level", 0);
    set("score", 0);
    set("pieceCount", 29);
    // 29 locked pieces do not level up. At 30, the level rises to 1, the score gains 400, the
    // count resets and the banner mode is set.
    call("checkLevelUp");
    assertEquals(0, value("level"));
    set("pieceCount", 30);
    call("checkLevelUp");
    assertEquals(1, value("level"));
    assertEquals(400, value("score"));
    assertEquals(0, value("pieceCount"));
    assertEquals(2, value("gameMode")); // the level banner

    call("clearWell");
    call("applyShape", 3);
    call("resetMotion");
    set("level", 2);
    at(0, 0, 0);
    // At level 2, each update adds 16 to fallProgress. From 250, one update moves the piece down
    // one layer and restarts the count at 0.
    call("updateBlocks");
    assertEquals(16, value("fallProgress"));
    set("fallProgress", 250);
    call("updateBlocks");
    assertEquals(1, value("boardZ"));
    assertEquals(0, value("fallProgress"));
  }

  @Test
  public void aScoreTakesTheFirstSlotItBeatsAndTheTableIsStored() throws Exception {
    call("loadHighScores");
    int[] scores = (int[]) emu.get("Game", "highScores");
    String[] names = (String[]) emu.get("Game", "highNames");
    // Relies on the table stored in the record store: 300, 150 and 50.
    assertArrayEquals(new int[] { 300, 150, 50 }, scores);
    // findScoreSlot returns the first slot whose score is strictly lower. A tie goes below, and a
    // score beating none returns -1.
    assertEquals(0, call("findScoreSlot", 301));
    assertEquals(1, call("findScoreSlot", 300)); // a tie stays below
    assertEquals(2, call("findScoreSlot", 150));
    assertEquals(-1, call("findScoreSlot", 50));
    // 10 beats nothing and is dropped. 200 takes slot 1, pushing 150 down and 50 off.
    call("submitScore", 10, "Low");
    call("submitScore", 200, "Mid");
    assertArrayEquals(new int[] { 300, 200, 150 }, scores);
    assertArrayEquals(new String[] { "Ace!", "Mid", "Pixel" }, names);
    // The live arrays are spoiled, then reloaded in place. Getting 200 and "Mid" back shows that
    // submitScore stored the table.
    scores[1] = 0;
    names[1] = null;
    call("loadHighScores");
    assertArrayEquals(new int[] { 300, 200, 150 }, scores);
    assertEquals("Mid", names[1]);
  }

  static String typed(int... keys) throws Exception {
    // 'i' stands for 13 idle ticks, enough for the pending letter to commit. 'b' is backspace.
    // Every other value goes to handleDigit as a key code.
    for (int key : keys)
      if (key == 'i')
        for (int tick = 0; tick < 13; tick++)
          call("inputIdle");
      else if (key == 'b')
        call("backspace");
      else
        call("handleDigit", key);
    return (String) call("inputText");
  }

  @Test
  public void multiTapCyclesTheKeysLettersAndBackspaceCutsAtTheCursor() throws Exception {
    // Key '2' cycles A, B, C, 2. Four taps give "2", and a fifth wraps to A. A different key ('3')
    // commits the pending A and starts D.
    call("beginTextInput", 3);
    assertEquals("A", typed('2'));
    assertEquals("2", typed('2', '2', '2'));
    assertEquals("A", typed('2'));
    assertEquals("AD", typed('3')); // another key commits the pending letter
    assertEquals("AE", typed('3'));
    assertEquals("AE ", typed('i', '0'));
    // After "AE " is typed, '7' and the select code -5 leave the text as it is.
    assertEquals("AE ", typed('i', '7', -5));
    assertEquals("AE", typed('b'));
    assertEquals("A", typed('b'));
    assertEquals("", typed('b', 'b'));
  }

  @Test
  public void textWrapsAtTheMeasuredWidthAndArgumentsFillFromTheHighest() throws Exception {
    // "aaa bbb" measures 39 in font 10. A width of 39 keeps it on one line, and 38 breaks at every
    // space. The text's own newline is kept.
    int font = (Integer) call("fontIndex", 10);
    assertEquals(39, call("textWidth", font, "aaa bbb"));
    assertEquals("aaa bbb\nccc\nd", call("wrapText", "aaa bbb ccc\nd", font, 39));
    assertEquals("aaa\nbbb\nccc\nd", call("wrapText", "aaa bbb ccc\nd", font, 38));
    // The trailing separator leaves the third slot null instead of an empty string.
    assertArrayEquals(new String[] { "a", "b", null }, (String[]) call("splitLines", "a\nb\n", '\n'));

    String[] args = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" };
    // %10 is read as argument ten ("j"), not %1 followed by 0, and %% gives a single %.
    assertEquals("a and j at b%", call("formatArgs", "%1 and %10 at %2%%", args));
  }

  @Test
  public void aRunningGameSurvivesSaveAndRestore() throws Exception {
    call("clearWell");
    call("applyShape", 2);
    set("nextShape", 5);
    at(1, 2, 3);
    set("pieceCount", 7);
    set("score", 1234);
    set("level", 3);
    call("setGameMode", 3);
    call("setCell", 4, 3, 5, 2);

    // The game is written to a stream, overwritten with other values, and read back. Every field,
    // the piece's cells for shape 2 and the well cell 4,3,5 must return.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    call("saveState", new DataOutputStream(bytes));
    call("clearWell");
    call("applyShape", 0);
    at(0, 0, 0);
    set("score", 0);
    call("setGameMode", 0);
    call("loadState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(1234, value("score"));
    assertEquals(3, value("level"));
    assertEquals(3, value("gameMode"));
    assertEquals(7, value("pieceCount"));
    assertEquals(5, value("nextShape"));
    assertEquals(2, value("shape"));
    assertEquals("1,2,3 ", value("boardX") + "," + value("boardY") + "," + value("boardZ") + " ");
    assertEquals("0,0,0 1,0,0 1,1,0 2,1,0 ", piece());
    assertTrue(filled(4, 3, 5));
    assertFalse(filled(3, 3, 5));

    // saveAll and loadAll round-trip the game through storage. After setGameMode 0, saveAll leaves
    // nothing, so loadAll keeps the score of 5.
    call("saveAll");
    set("score", 0);
    call("loadAll");
    assertEquals(1234, value("score"));
    call("setGameMode", 0);
    call("saveAll"); // an ended game leaves nothing to restore
    set("score", 5);
    call("loadAll");
    assertEquals(5, value("score"));
  }
}
