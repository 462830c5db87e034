/*
 * Drives the game end to end. Each test fills a scratchpad image, points the game's HTTP at a
 * local GameServer through the proxy properties, starts SG.SameGame through Launcher and presses
 * keys. Results are read back from Launcher's screen text and dialog, from Main's private fields
 * by reflection, from the scratchpad file, and from the requests and scores the server records.
 * The calls have an order: phone() runs first, pad is filled before start() writes it, and field,
 * board and setBoard work only while Main is the current frame. Every wait polls for about ten
 * seconds at most.
 */
package SG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// さめがめ started by the host's launcher as the phone would, with the game server stand-in on a free
// port: keys in; the screen, the dialogs, the scratchpad and the server's record out
public class SameGameTest
{
    /**
     * Bit numbers in Launcher's key state, as press() takes them: 16 to 19 are the arrows, 20 is
     * select, and 21 and 22 are the soft keys.
     */
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

    /**
     * Each test gets a fresh folder, so no scratchpad carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    GameServer server;
    File padFile;
    /**
     * The scratchpad image starts zero-filled; helpers put values at fixed offsets, and start()
     * writes all 10240 bytes to the file.
     */
    ByteBuffer pad = ByteBuffer.allocate(10240);

    @Before
    public void phone()
    throws Exception
    {
        // The game finds its scratchpad file through this property.
        padFile = new File(folder.getRoot(), "scratchpad");
        System.setProperty("scratchpad", padFile.getPath());
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new GameServer(0);
        // Every HTTP request the game makes goes to the local server through the proxy setting,
        // whatever host the request names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
    }

    @After
    public void stop()
    {
        server.stop();
    }

    void unreachable()
    throws Exception
    {
        // Binds a free port and closes it at once, so the proxy port then refuses connections and
        // every request fails.
        try (ServerSocket closed = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
    }

    void start(int version)
    throws Exception
    {
        // Offset 4 holds the data version; writing the whole buffer also carries every value put
        // into pad before this call.
        pad.putInt(4, version);
        Files.write(padFile.toPath(), pad.array());
        Launcher.start("SG.SameGame");
    }

    // a scratchpad set up as data version 4 leaves it
    void startSetUp()
    throws Exception
    {
        // Offset 668 holds the MT name's length and 768 its bytes, here "plain", which is the name
        // the server's getmt.cgi gives.
        pad.putInt(668, 5).put(768, "plain".getBytes());
        // The eight words from offset 24 get 0 to 7, the values the game writes when it sets the
        // data up, as olderDataIsSetUpAgain checks.
        for (int i = 0; i < 8; i++)
        {
            pad.putInt(24 + 4 * i, i);
        }
        start(4);
    }

    // from the title menu, a game of the level
    void play(int level)
    throws Exception
    {
        // The title menu lists the levels first, so level DOWN presses from 初級 reach the wanted
        // level; "Score" shows once the board is up.
        awaitScreen("初級");
        for (int i = 0; i < level; i++)
        {
            Launcher.press(DOWN);
        }
        Launcher.press(SELECT);
        awaitScreen("Score");
    }

    // high scores 100, 200, 300, opened from the title menu
    void openHighScores()
    throws Exception
    {
        pad.putInt(8, 100).putInt(12, 200).putInt(16, 300);
        start(4);
        awaitScreen("初級");
        // The high scores come after the three levels, three DOWN presses from the top.
        Launcher.press(DOWN, DOWN, DOWN, SELECT);
        awaitScreen("上級: 300");
    }

    int padInt(int pos)
    {
        // Reads the file, not pad, so it sees what the game itself wrote; each call opens the file
        // anew.
        try (RandomAccessFile f = new RandomAccessFile(padFile, "r"))
        {
            f.seek(pos);
            return f.readInt();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static Object field(String name)
    {
        try
        {
            // Reads a private field of Main from the current frame, which must be Main; a missing
            // field fails the test.
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Display.getCurrent());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    // a board from its rows, top first: a digit a block of that colour, '.' none
    static int[][] rows(String... rows)
    {
        // For example, ".1" and "10" give {{-1, 1}, {1, 0}}.
        int[][] board = new int[rows.length][];
        for (int j = 0; j < rows.length; j++)
        {
            board[j] = rows[j].chars().map(c -> c == '.' ? -1 : c - '0').toArray();
        }
        return board;
    }

    static void setBoard(int[][] board)
    throws Exception
    {
        Field f = Main.class.getDeclaredField("VRAM");
        f.setAccessible(true);
        // Copies each row so the game's changes to its board never reach the caller's array, which
        // awaitBoard may compare later.
        int[][] copy = new int[board.length][];
        for (int j = 0; j < board.length; j++)
        {
            copy[j] = board[j].clone();
        }
        f.set(Display.getCurrent(), copy);
        // Gives the game time to take up the new board before any key is pressed.
        Thread.sleep(100);
    }

    // the board without the highlight of the group under the cursor
    static int[][] board()
    {
        // Clones the outer array and each row, so the game's own board is left as it is.
        int[][] board = ((int[][]) field("VRAM")).clone();
        for (int j = 0; j < board.length; j++)
        {
            board[j] = board[j].clone();
            for (int i = 0; i < board[j].length; i++)
            {
                // A cell whose bits 8 to 15 hold exactly 1 is highlighted and loses 0x100: 0x102
                // becomes 2, while -1, which has all of 0xFF00 set, stays -1.
                board[j][i] -= (board[j][i] & 0xFF00) == 0x100 ? 0x100 : 0;
            }
        }
        return board;
    }

    // the board as expected, once the blocks have fallen
    static void awaitBoard(int[][] expected, int score)
    throws Exception
    {
        // The score must fill a whole screen line, so a 100 on the screen does not match 10.
        await(() -> Arrays.deepEquals(expected, board())
                    && Arrays.asList(Launcher.screen().split("\n")).contains("" + score));
        // Lets the game settle before the next keys are pressed.
        Thread.sleep(200);
    }

    static void await(BooleanSupplier condition)
    throws InterruptedException
    {
        // Polls every 20 ms and fails after 500 tries, about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }

    static void awaitScreen(String text)
    throws InterruptedException
    {
        await(() -> Launcher.screen().contains(text));
    }

    static void awaitDialog(String text)
    throws InterruptedException
    {
        // With no dialog, String.valueOf gives "null", so the check keeps waiting instead of
        // throwing.
        await(() -> String.valueOf(Launcher.dialog()).contains(text));
    }

    long downloads()
    {
        // Chip-set downloads are the getcgf.cgi requests.
        return server.requests.stream().filter(r -> r.startsWith("getcgf.cgi")).count();
    }

    @Test
    public void startShowsTitleAndCountsLaunch()
    throws Exception
    {
        // Offset 0 counts launches, so 7 here should become 8.
        pad.putInt(0, 7);
        start(4);
        awaitScreen("初級");
        assertTrue(Launcher.screen().contains("ハイスコア"));
        assertEquals(8, padInt(0));
    }

    @Test
    public void firstStartIsRefusedTheLicenceAndEnds()
    throws Exception
    {
        // Without start(), the scratchpad file is never written, as on a first launch, and the
        // server refuses the licence check.
        Launcher.start("SG.SameGame");
        awaitDialog("未登録");
        Launcher.press(SELECT);
        await(Launcher::ended);
        assertEquals(List.of("chk.cgi?uid=NULLGWDOCOMO&pid=001&po=2"), server.requests);
        // The data version stays 0, so the game set nothing up.
        assertEquals(0, padInt(4));
    }

    @Test
    public void newerDataWarnsAndEnds()
    throws Exception
    {
        // Version 5 is newer than the 4 this game writes.
        start(5);
        awaitDialog("プログラムの更新が必要です");
        Launcher.press(SELECT);
        await(Launcher::ended);
        // The refused launch is not counted.
        assertEquals(0, padInt(0));
    }

    @Test
    public void olderDataIsSetUpAgain()
    throws Exception
    {
        // Old-version values go into the high score, slot and pattern words; after the set-up,
        // only the high score at offset 8 should remain.
        pad.putInt(8, 100).putInt(24, 0x10105).putInt(52, 3).putInt(88, 5).putInt(96, 6);
        // no server: the warning, the game ends and the data stays to be set up at the next start
        unreachable();
        start(2);
        // The set-up needs the server, and its failure ends the game.
        awaitDialog("通信エラーです");
        Launcher.press(SELECT);
        await(Launcher::ended);
        // Version 2 is left as it was, so the set-up runs again at the next start.
        assertEquals(2, padInt(4));
        // Points the proxy back at the live server.
        System.setProperty("http.proxyPort", "" + server.port());
        Launcher.start("SG.SameGame");
        awaitScreen("初級");
        // The set-up asks the server only for the MT name.
        assertEquals(List.of("getmt.cgi"), server.requests);
        assertEquals(4, padInt(4));
        assertEquals(5, padInt(668));
        assertEquals("plain", new String(Files.readAllBytes(padFile.toPath()), 768, 5));
        for (int i = 0; i < 8; i++)
        {
            assertEquals(i, padInt(24 + 4 * i));
        }
        // The per-level pattern words at 88, 92 and 96 are cleared.
        assertEquals(0, padInt(88) | padInt(92) | padInt(96));
        assertEquals(100, padInt(8));
    }

    @Test
    public void titleMenuOpensHighScoresAndEnds()
    throws Exception
    {
        openHighScores();
        assertTrue(Launcher.screen().contains("初級: 100"));
        // Soft key 2 goes back from the high scores to the title.
        Launcher.press(SOFT2);
        awaitScreen("初級");
        Launcher.press(UP, SELECT);
        awaitScreen("中級: 200");
        // Select also goes back to the title.
        Launcher.press(SELECT);
        awaitScreen("初級");
        // Soft key 2 on the title ends the application.
        Launcher.press(SOFT2);
        await(Launcher::ended);
    }

    @Test
    public void playRemovesTheGroupAtTheCursorToAPerfectClear()
    throws Exception
    {
        startSetUp();
        play(0);
        // Level 0's random board has 6 rows of 7 cells, with colours 0 to 3.
        int[][] random = board();
        assertEquals(6, random.length);
        assertEquals(7, random[0].length);
        assertTrue(Arrays.stream(random).flatMapToInt(Arrays::stream).allMatch(c -> c >= 0 && c < 4));
        setBoard(rows(".......", ".......", ".......", ".......", ".1.....", "11....."));
        // The moves end at column 1, row 4, the top of the group of three 1s, as the next asserts
        // check.
        Launcher.press(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, UP, LEFT);
        assertEquals(1, field("cx"));
        assertEquals(4, field("cy"));
        Launcher.press(SELECT);
        awaitScreen("パーフェクト");
        await(() -> Launcher.screen().contains("タイトルへ戻る"));
        // 40 is recorded as level 0's high score at offset 8.
        assertEquals(40, padInt(8));
        assertTrue(Arrays.stream(board()).flatMapToInt(Arrays::stream).allMatch(c -> c == -1));
    }

    @Test
    public void singleBlockStaysBlocksFallColumnsCloseToNoMoveLeft()
    throws Exception
    {
        pad.putInt(8, 100);
        startSetUp();
        play(0);
        int[][] b = rows(".......", ".......", ".......", ".2.....", "21.....", "31002..");
        setBoard(b);
        // Column 0 of row 4 holds a lone 2, so select removes nothing and the score stays 0.
        Launcher.press(DOWN, DOWN, DOWN, DOWN, SELECT);
        awaitBoard(b, 0);
        Launcher.press(RIGHT, SELECT);
        // The two 1s in column 1 go, the 2 above them falls to the bottom, and the score becomes
        // 10.
        awaitBoard(rows(".......", ".......", ".......", ".......", "2......", "32002.."), 10);
        Launcher.press(DOWN, RIGHT, SELECT);
        // The two 0s go; columns 2 and 3 are then empty, so the 2 from column 4 moves left to
        // column 2, and the score becomes 20.
        awaitBoard(rows(".......", ".......", ".......", ".......", "2......", "322...."), 20);
        Launcher.press(SELECT);
        // Removing the two 2s on the bottom row leaves a 2 over a 3, with no pair left; 30 is
        // below the high score of 100, so offset 8 keeps 100.
        awaitScreen("手詰まり");
        assertEquals(30, field("Score"));
        assertEquals(100, padInt(8));
    }

    @Test
    public void undoPutsBackBoardAndScore()
    throws Exception
    {
        startSetUp();
        play(0);
        int[][] b = rows(".......", ".......", ".......", ".......", ".......", "00211..");
        setBoard(b);
        // The two 0s at the left of the bottom row go and the rest shifts left, score 10; soft key
        // 1 then undoes the move.
        Launcher.press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        awaitBoard(rows(".......", ".......", ".......", ".......", ".......", "211...."), 10);
        Launcher.press(SOFT1);
        awaitBoard(b, 0);
    }

    @Test
    public void inPlayMenuChangesPatternForTheLevelAndEnds()
    throws Exception
    {
        startSetUp();
        play(1);
        // Level 1's board has 8 rows of 10 cells; level 2's board, checked below, has 10 rows of
        // 12.
        assertEquals(8, board().length);
        assertEquals(10, board()[0].length);
        Launcher.press(SOFT2);
        awaitScreen("パターン変更");
        Launcher.press(DOWN, DOWN, SELECT);
        awaitScreen("コマメニュー");
        // The fourth pattern, 3, is kept for level 1 at offset 92, and its chip set, type 3 at
        // level 1, is downloaded.
        Launcher.press(DOWN, DOWN, DOWN, SELECT);
        await(() -> padInt(92) == 3);
        assertTrue(server.requests.contains("getcgf.cgi?fn=plain/3/1.cgf"));
        awaitScreen("Score");
        // The fourth in-play entry goes back to the title, from which level 2 is played.
        Launcher.press(SOFT2, DOWN, DOWN, DOWN, SELECT);
        play(2);
        assertEquals(10, board().length);
        assertEquals(12, board()[0].length);
        // The fifth in-play entry ends the application.
        Launcher.press(SOFT2, DOWN, DOWN, DOWN, DOWN, SELECT);
        await(Launcher::ended);
    }

    @Test
    public void inPlayMenuStartsAgainRenewsCancelsAndBacksOut()
    throws Exception
    {
        startSetUp();
        play(0);
        // The starting board is kept to compare against after やり直し.
        Object start = field("VRAM_Start");
        setBoard(rows(".......", ".......", ".......", ".......", ".......", "00211.."));
        Launcher.press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        await(() -> field("Score").equals(10));
        // Gives the removal time to finish.
        Thread.sleep(300);
        // パターン変更, backed out of with soft key 2; キャンセル
        Launcher.press(SOFT2, DOWN, DOWN, SELECT, SOFT2);
        // UP from the first in-play entry reaches キャンセル, which resumes play with the score kept.
        Launcher.press(SOFT2, UP, SELECT);
        awaitScreen("Score");
        assertEquals(10, field("Score"));
        // Backing out of パターン変更 downloaded nothing and left level 0's pattern word at 0.
        assertEquals(1, downloads());
        assertEquals(0, padInt(88));
        // やり直し
        Launcher.press(SOFT2, DOWN, SELECT);
        awaitBoard((int[][]) start, 0);
        // 新規
        Launcher.press(SOFT2, SELECT);
        // 新規 makes a new starting board and sets the score back to 0.
        await(() -> field("VRAM_Start") != start);
        assertEquals(0, field("Score"));
    }

    @Test
    public void chipSetIsDownloadedOnceThenReadFromTheScratchpad()
    throws Exception
    {
        startSetUp();
        play(0);
        // The first game downloads the chip set of type 0 at level 0.
        assertEquals(List.of("getcgf.cgi?fn=plain/0/0.cgf"), server.requests);
        // the eldest slot, 7, holds it: 800 + 800 x 7
        assertEquals(0x10107, padInt(24));
        // The words from offset 24 move along one place, so 0 is now at 28 and 6 at 52, while 24
        // takes the new entry.
        assertEquals(0, padInt(28));
        assertEquals(6, padInt(52));
        // The chip set's header is stored as the server sent it: byte 0, then 9 images, which is 2
        // × 4 colours + 1.
        assertEquals(0x00090000, padInt(6400) & 0xFFFF0000);
        Launcher.press(SOFT2, DOWN, DOWN, DOWN, DOWN, SELECT);
        await(Launcher::ended);
        // Started again without writing pad, so the scratchpad the game wrote is kept.
        Launcher.start("SG.SameGame");
        play(0);
        // The second game reads the chip set from the scratchpad.
        assertEquals(1, downloads());
    }

    @Test
    public void unreachableServerWarnsAndTheTitleComesBack()
    throws Exception
    {
        startSetUp();
        // The server goes away after launch; the title needs no server, but the chip-set download
        // does.
        unreachable();
        awaitScreen("初級");
        Launcher.press(SELECT);
        awaitDialog("通信エラーです");
        Launcher.press(SELECT);
        awaitScreen("初級");
        // The failed download leaves the slot list as it was.
        assertEquals(0, padInt(24));
    }

    @Test
    public void highScoresAreRegisteredForASubscriber()
    throws Exception
    {
        openHighScores();
        // Soft key 1 on the high scores registers them; this first try is refused.
        Launcher.press(SOFT1);
        awaitDialog("未登録");
        Launcher.press(SELECT);
        assertTrue(server.scores.isEmpty());
        // This is the user id the game sends, as in the licence check.
        server.subscribe("NULLGWDOCOMO");
        Launcher.press(SOFT1);
        awaitScreen("登録終了");
        // Each level's score is sent under the key H001L<level>.
        assertEquals(Map.of("H001L0", "100", "H001L1", "200", "H001L2", "300"), server.scores);
        await(() -> !Launcher.screen().contains("登録終了"));
        // During maintenance, score.cgi answers NG -1.
        server.setMaintenance(true);
        Launcher.press(SOFT1);
        awaitDialog("サーバのメンテナンス中です");
        Launcher.press(SELECT);
        Launcher.press(SOFT2);
        awaitScreen("初級");
    }

    @Test
    public void errorInGameThreadShowsItAndEnds()
    throws Exception
    {
        // a damaged scratchpad: the MT's length is negative
        pad.putInt(668, -1);
        // The game's own thread fails, its exception class appears in an Error dialog, and select
        // ends the game.
        start(4);
        awaitDialog("Error: java.lang.NegativeArraySizeException");
        Launcher.press(SELECT);
        await(Launcher::ended);
    }
}
