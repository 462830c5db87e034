/*
 * Runs a tile-clearing puzzle on a com.nttdocomo Canvas. A worker thread started by start loops
 * among a title menu, the game and a high-score screen according to GameMode, while a repeating 20
 * ms timer turns new key presses into flags that those loops poll and clear. In play, each pass
 * flood-fills the group of equal tiles under the cursor and highlights it; the select key removes
 * the group, scores it, lets tiles fall, shifts empty columns left, and then tests for an empty
 * board or a board with no equal neighbours. Persistent data sits in the scratchpad at fixed byte
 * offsets: launch count, data version, three high scores, an eight-entry cache index for
 * downloaded tile sets, the last set chosen per level, and a server-supplied text. Tile sets are
 * fetched over HTTP when not cached and copied into the scratchpad, and each image is decoded by
 * writing it near the scratchpad end and loading it from there.
 */
package SG;

import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

/**
 * Serves as both the screen and the game engine. All state lives in instance fields shared by the
 * worker thread (run and everything it calls) and the timer thread, which writes only the key
 * flags and prev_state.
 */
public class Main
    extends Canvas
    implements Runnable, TimerListener
    {
        /**
         * Index 0 is the scratchpad URL prefix, to which every read and write appends a byte
         * offset. Index 1 is the empty string used to blank a soft-key label. Index 2 is the base
         * URL that HttpConnect puts before every request path.
         */
        private static String[] c_str =
            {"scratchpad:///0;pos=", "", "http://www.game-site.example/iapp/java/001/"};

        /**
         * Compared on each launch with the int at scratchpad offset 4: a smaller stored value sets
         * the scratchpad up again, and a larger one stops the program.
         */
        private static final int PRODUCT_VERSION = 4;
        /**
         * Scratchpad end offset assumed by LoadCGF, which stages each image just below it.
         */
        private static final int SCRATCHPAD_SIZE = 1024 * 10;
        
        /**
         * Text read from scratchpad offset 768, with its length taken from offset 668. LoadCGF
         * inserts it as a path segment of the tile-set download request.
         */
        private String     MT;
        private IApplication ia;
        /**
         * Selects the branch of the run loop: 0 is the title, 1 the game and 3 the high-score
         * screen. Any other value, such as the 4 that GameTitle returns on exit, ends the loop.
         */
        private int        GameMode;
        /**
         * One record per level, indexed by GameLevel 0 to 2 and mirrored at scratchpad offsets 8,
         * 12 and 16.
         */
        private int[]      HighScore;
        private int        Score;
        /**
         * Score before the latest removal; Undo restores it together with VRAM_Undo.
         */
        private int        UndoScore;
        private int        C_BACKGROUND;
        private int        C_TEXTCOLOR;
        private int        C_BACKGROUND_F;
        private int        C_TEXTCOLOR_F;
        /**
         * Pixel origin of the board. xbase centres the board horizontally, and ybase centres it in
         * the area below the score line.
         */
        private int        xbase;
        private int        ybase;
        private int        bx;
        private int        by;
        /**
         * Cursor cell column and row, kept inside the board by Action.
         */
        private int        cx;
        private int        cy;
        /**
         * Cell size in pixels, taken from the first tile image whenever a set is loaded.
         */
        private int        cw;
        private int        ch;
        /**
         * Chosen level, 0 to 2. It picks the board size, the high-score slot and the offset 88 + 4
         * * GameLevel that holds that level's last tile set. GameTitle also uses it as its loop
         * variable, holding -2 or 3.
         */
        private int        GameLevel;
        private int        ScreenWidth;
        private int        ScreenHeight;
        /**
         * Board size in cells, set per level by GameMain to 7x6, 10x8 or 12x10.
         */
        private int        VRAM_WIDTH;
        private int        VRAM_HEIGHT;
        /**
         * Cells of the group found by DetectChain. Each array has one slot per board cell, so a
         * group that covers the whole board still fits.
         */
        private int[]      ChainQueueX;
        private int[]      ChainQueueY;
        /**
         * Count of valid queue entries. Action relies on the value left by the latest pass of the
         * GameMain loop.
         */
        private int        ChainNum;
        /**
         * Board indexed [row][column]. -1 is an empty cell, 0 up to Chip.length / 2 - 1 is a tile
         * value, a value plus 256 is a highlighted tile, and 0x10000 is a tile being removed;
         * DrawAll picks the image from these ranges.
         */
        private int[][]    VRAM;
        /**
         * Board as it was just before the latest removal, restored by Undo; only one step is kept.
         */
        private int[][]    VRAM_Undo;
        /**
         * Board as first dealt, restored by the retry menu items.
         */
        private int[][]    VRAM_Start;
        /**
         * Tile set and level whose images are loaded now; -1 forces LoadChip to load again.
         */
        private int        Type;
        private int        Level;
        /**
         * First half holds the normal tiles and second half their highlighted forms, so value k
         * draws Chip[k] normally and Chip[k + Chip.length / 2] when highlighted.
         */
        private Image[]    Chip;
        /**
         * Image drawn for cells marked 0x10000 while a group is removed; it is the last image of
         * each loaded set.
         */
        private Image      ElAnime;
        private Image      i_cursor;
        private Font       ScoreFont;
        /**
         * Menu font: the smaller font when its height is under 14 pixels, otherwise sf.
         */
        private Font       df;
        private Font       sf;
        private String[]   ChipNames = {"タイル", "玉", "ボンバーマン１", "ボンバーマン２", "数字", "図形",
                                        "ウェッビー"
                                       };
        private Graphics      g;
        private Timer         timer;
        /**
         * Key flags are set only by timerExpired on the timer thread and cleared by KeyClear on
         * the worker thread, so each press stays pending until the worker consumes it.
         */
        private volatile boolean SoftKey1;

        private volatile boolean SoftKey2;

        private boolean       KeyUp;

        private boolean       KeyDown;

        private boolean       KeyLeft;

        private boolean       KeyRight;

        private volatile boolean KeyEnter;

        /**
         * Set by the exit menu item; it ends both the game loop and the run loop.
         */
        private boolean       finished;

        /**
         * Ends the current game loop. run then enters GameMain again or switches mode according to
         * GameMode.
         */
        private boolean quit;
        private boolean       InPlaying;

        private Thread        thread;
        /**
         * Keypad bits seen on the previous timer tick, used to report only keys that were newly
         * pressed.
         */
        private int       prev_state;


        /**
         * Starts the worker thread that runs the whole program, and keeps the IApplication so that
         * run can terminate it.
         */
        public void start(IApplication ia)
        {
            this.ia = ia;
            thread = new Thread(this);
            thread.start();
        }


        /**
         * Starts the key timer before Initialize, so key flags are live by the first menu. It then
         * loops over the modes until finished is set or GameMode holds an unknown value. Any
         * Exception or Error escaping the loop is shown in an error dialog, and the application is
         * terminated.
         */
        public void run()
        {
            try
            {
                timerstart();
                Initialize(); // 初期化

                // メインループ
                do
                {
                    Sleeping(30); // 少し待つ

                    if (GameMode == 0) // タイトル
                    {
                        // Drops key presses left over from the previous mode so they don't act on
                        // the title menu.
                        KeyClear();
                        GameMode = GameTitle();
                    }
                    else if (GameMode == 1) // ゲーム
                    {
                        // GameMain returns when a game ends through quit or finished; with
                        // GameMode still 1, the next pass deals a fresh board.
                        GameMain();
                    }
                    else if (GameMode == 3) // ハイスコア
                    {
                        HighScoreMode();
                        GameMode = 0;
                    }
                    else
                    {
                        break;
                    }
                } while (!finished);

                // Normal exit path: key polling stops before the application terminates.
                timer.stop();
                thread = null;
                ia.terminate();
            }
            catch (Exception e)
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "Error");
                dlg.setText(e.toString());
                dlg.show();
                ia.terminate();
            }
            catch (Error ee)
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "Error");
                dlg.setText(ee.toString());
                dlg.show();
                ia.terminate();
            }
        }


        /**
         * Repeating 20 ms timer whose callback is timerExpired; it runs on its own thread
         * alongside run.
         */
        public void timerstart() // タイマのスタート
        {
            timer = new Timer();
            timer.setTime(20); //20msec
            timer.setListener(this); //タイマリスナーを設定
            timer.setRepeat(true);
            timer.start();
        }


        /**
         * Loads persistent state and resources. FirstExecute must run first, because it may
         * download the text at offsets 668 and 768 that is read next, and it may rewrite the high
         * scores and the cache index.
         */
        public void Initialize()
        throws Exception, Error
        {
            // Offset 4 holds the stored data version.
            FirstExecute(ReadScratchInt(4));

            int mlen = ReadScratchInt(668);
            byte[] temp = ReadScratch(768, mlen);
            MT = new String(temp);

            System.gc();

            g = getGraphics(); //スクリーンの Graphics オブジェクトを返す

            // 色へのRGB値のセット
            C_BACKGROUND = Graphics.getColorOfRGB(0, 146, 0);
            C_TEXTCOLOR = Graphics.getColorOfRGB(255, 255, 255);
            C_TEXTCOLOR_F = Graphics.getColorOfRGB(0, 0, 0);
            C_BACKGROUND_F = Graphics.getColorOfRGB(228, 36, 20);

            ScoreFont = Font.getFont(0x70110300);
            sf = Font.getFont(0x70000100);
            Font SmallerFont = Font.getFont(0x70000200);

            // The smaller font is used only when its height is under 14 pixels; a taller one falls
            // back to sf.
            if (SmallerFont.getHeight() < 14)
            {
                df = SmallerFont;
            }
            else
            {
                df = sf;
            }

            // 起動回数
            int l = ReadScratchInt(0);
            // Offset 0 counts launches and is incremented and written back on every start.
            l++;
            WriteScratchInt(0, l);

            HighScore = new int[3];

            // The three records sit 4 bytes apart, like every int field in the scratchpad.
            HighScore[0] = ReadScratchInt(8);
            HighScore[1] = ReadScratchInt(12);
            HighScore[2] = ReadScratchInt(16);

            ScreenWidth = getWidth();
            ScreenHeight = getHeight();

            // -1 matches no real tile set, so the first LoadChip call always loads.
            Type = -1;
            Level = -1;

            // The cursor image comes from the application's resources, not from the scratchpad.
            MediaImage mi = MediaManager.getImage("resource:///cursor.gif");
            mi.use();
            i_cursor = mi.getImage();

            GameMode = 0;

            System.gc();

        }


        //------------------------------------
        //実行可能なThreadを少し待たせます。
        //------------------------------------
        public void Sleeping(int time)
        {
            // Only the worker thread sleeps; a call from any other thread returns at once. An
            // interrupted sleep is ignored.
            if (Thread.currentThread() == thread)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception e)
                {}
            }
        }


        //画面全体の再描画
        private void DrawAll(boolean viewCursor)
        {
            // Repaints the whole screen between lock and unlock(true): the background, every
            // non-empty cell, the cursor when asked, and the score line above the board.
            int i;
            int j;

            g.lock();

            g.setColor(C_BACKGROUND);
            g.fillRect(0, 0, getWidth(), getHeight());

            for (i = 0; i < VRAM_WIDTH; ++i)
            {
                for (j = 0; j < VRAM_HEIGHT; ++j)
                {
                    if (VRAM[j][i] != -1)
                    {
                        // The tests run in order: the removal mark 0x10000 is checked before the
                        // highlight bits, and plain values fall through to Chip directly.
                        if ((VRAM[j][i] & 0x000F0000) != 0)
                        {
                            g.drawImage(ElAnime, xbase + cw * i,
                                        ybase + ch * j);
                        }
                        else if ((VRAM[j][i] & 0x0000FF00) != 0)
                        {
                            // With 10 images, a highlighted 3 + 256 masks back to 3 and draws
                            // Chip[3 + 5], its highlighted form.
                            int k;
                            k = VRAM[j][i] & 0x000000FF;
                            k += Chip.length / 2;
                            g.drawImage(Chip[k], xbase + cw * i,
                                        ybase + ch * j);
                        }
                        else
                        {
                            g.drawImage(Chip[VRAM[j][i]], xbase + cw * i,
                                        ybase + ch * j);
                        }
                    }
                }
            }

            if (viewCursor)
            {
                // Centres the cursor on cell (cx, cy). With cw 16 and cx 2, x is xbase + 8 * 5 =
                // xbase + 40, which is 2.5 cells in.
                g.drawImage(i_cursor, xbase + cw / 2 * (2 * cx + 1),
                            ybase + ch / 2 * (2 * cy + 1));
            }

            g.setColor(C_TEXTCOLOR);

            g.setFont(ScoreFont);
            // The score text sits on a baseline just above the board, since ybase starts at the
            // score font height.
            g.drawString("Score", 0, ybase - ScoreFont.getDescent() - 1);

            String scr = String.valueOf(Score);
            // Right-aligns the score, leaving an 8-pixel margin.
            g.drawString(scr,
                         ScreenWidth - ScoreFont.stringWidth(scr) - 8,
                         ybase - ScoreFont.getDescent() - 1);

            g.unlock(true);
        }


        //ゲームのメイン
        private void GameMain()
        throws Exception, Error
        {
            // Plays one game at the current GameLevel: loads the tile set, sizes and centres the
            // board, deals random tiles, then loops drawing and handling keys until quit or
            // finished is set. The board arrays are dropped on return, so each game gets new ones.
            int i;
            int j;

            xbase = 0;
            ChainNum = 0;
            Score = 0;
            UndoScore = 0;
            cy = 0;
            cx = 0;
            // Reserves one score-font line at the top; the centring below adds to it.
            ybase = ScoreFont.getHeight();
            quit = false;
            finished = false;
            InPlaying = true;

            // Loads the tile set last chosen for this level, stored at offset 88 + 4 * GameLevel.
            // If it can't be loaded, the game is abandoned and control goes back to the title.
            if (!LoadChip(ReadScratchInt(88 +
                                         (GameLevel * 4)), GameLevel))
            {
                GameMode = 0;
                return;
            }

            if (GameLevel == 0)
            {
                VRAM_WIDTH = 7;
                VRAM_HEIGHT = 6;
                // Centres the board: with ScreenWidth 120, cw 16 and 7 columns, xbase becomes (120
                // - 112) / 2 = 4.
                xbase += (ScreenWidth - xbase - cw * VRAM_WIDTH) / 2;
                ybase += (ScreenHeight - ybase - ch * VRAM_HEIGHT) / 2;
            }
            else if (GameLevel == 1)
            {
                VRAM_WIDTH = 10;
                VRAM_HEIGHT = 8;
                xbase += (ScreenWidth - xbase - cw * VRAM_WIDTH) / 2;
                ybase += (ScreenHeight - ybase - ch * VRAM_HEIGHT) / 2;
            }
            else if (GameLevel == 2)
            {
                VRAM_WIDTH = 12;
                VRAM_HEIGHT = 10;
                xbase += (ScreenWidth - xbase - cw * VRAM_WIDTH) / 2;
                ybase += (ScreenHeight - ybase - ch * VRAM_HEIGHT) / 2;
            }

            // All three boards share the level's size, which CopyVRAM relies on.
            VRAM = new int[VRAM_HEIGHT][VRAM_WIDTH];
            VRAM_Undo = new int[VRAM_HEIGHT][VRAM_WIDTH];
            VRAM_Start = new int[VRAM_HEIGHT][VRAM_WIDTH];

            // One slot per cell, the most a single group can cover.
            ChainQueueY = new int[VRAM_WIDTH * VRAM_HEIGHT];
            ChainQueueX = new int[VRAM_WIDTH * VRAM_HEIGHT];

            Random r = new Random();

            for (i = 0; i < VRAM_WIDTH; ++i)
            {
                for (j = 0; j < VRAM_HEIGHT; ++j)
                {
                    // Deals the same board into all three arrays. The low 3 bits give 0 to 7,
                    // scaled to the number of tile values; with 10 images (5 values) the results
                    // are 0,0,1,1,2,3,3,4, so some values come up twice as often.
                    VRAM[j][i] = VRAM_Undo[j][i] = VRAM_Start[j][i] =
                                                       (r.nextInt() & 0x07) * (Chip.length / 2) / 8;
                }
            }

            setSoftLabel(Frame.SOFT_KEY_1, "Undo");
            setSoftLabel(Frame.SOFT_KEY_2, "Menu");

            KeyClear();

            // メイン ループ
            do
            {
                System.gc();
                // The group under the cursor is recomputed on every pass, so it follows cursor
                // moves and board changes.
                ChainNum = 0;

                // An empty cell has no group, so ChainNum stays 0.
                if (VRAM[cy][cx] != -1)
                {
                    DetectChain(cx, cy, VRAM[cy][cx]);
                }

                // A lone tile (ChainNum 1) can't be removed and isn't highlighted.
                if (ChainNum > 1)
                {
                    // 連結しているブロックに印を付けて描画
                    for (i = 0; i < ChainNum; ++i)
                    {
                        // The < 256 check keeps a cell from being marked twice.
                        if (VRAM[ChainQueueY[i]][ChainQueueX[i]] <
                                256)
                        {
                            VRAM[ChainQueueY[i]][ChainQueueX[i]] += 256;
                        }
                    }

                    DrawAll(true);

                    // Strips the marks right after drawing, so DetectChain, Action and Impossible
                    // compare plain values.
                    for (i = 0; i < VRAM_WIDTH; ++i)
                    {
                        for (j = 0; j < VRAM_HEIGHT; ++j)
                        {
                            if (VRAM[j][i] >= 256)
                            {
                                VRAM[j][i] -= 256;
                            }
                        }
                    }
                }
                else
                {
                    ChainNum = 0;
                    DrawAll(true);
                }

                // Action sees the ChainNum computed in this pass.
                Sleeping(30);
                Action();
            } while ((quit == false) && (finished == false));

            VRAM = null;
            VRAM_Undo = null;
            VRAM_Start = null;
            ChainQueueX = null;
            ChainQueueY = null;
            System.gc();
        }


        //キー入力の処理
        private void Action()
        throws Exception, Error
        {
            // Handles at most one key per pass, in the order select, up, down, left, right, soft
            // key 1, soft key 2. It then clears every flag, so presses of lower-ranked keys in the
            // same pass are dropped.
            if (KeyEnter)
            {
                // 決定キーでブロックを消す
                if ((VRAM[cy][cx] != -1) && (ChainNum > 1))
                {
                    // VRAM_UndoにVRAMの内容をコピー
                    CopyVRAM(VRAM_Undo, VRAM);
                    // Removes the group, lets tiles fall and closes gaps, then checks for the end
                    // of the game. The undo copy above is taken first, so Undo restores the board
                    // from before this removal.
                    Eliminate();
                    PackSpace();
                    CheckComplete();
                }
            }
            else if (KeyUp)
            {
                // Cursor moves stop at the board edges instead of wrapping.
                if (cy != 0)
                {
                    cy--;
                }
            }
            else if (KeyDown)
            {
                if (cy != VRAM_HEIGHT - 1)
                {
                    cy++;
                }
            }
            else if (KeyLeft)
            {
                if (cx != 0)
                {
                    cx--;
                }
            }
            else if (KeyRight)
            {
                if (cx != VRAM_WIDTH - 1)
                {
                    cx++;
                }
            }
            else if (SoftKey1)
            {
                // Undo
                if (InPlaying)
                {
                    // Restores the board and score from before the latest removal. Pressing it
                    // again restores the same state, since only one copy is kept.
                    CopyVRAM(VRAM, VRAM_Undo);
                    Score = UndoScore;
                }
            }
            else if (SoftKey2)
            {
                // Menu
                PlayMenu();
            }

            KeyClear();
        }


        //消すブロックのチェック
        private void DetectChain(int x, int y, int col)
        {
            // Recursive flood fill from (x, y) over the four neighbours, queuing every cell whose
            // value equals col. Out-of-range cells and cells already queued stop the recursion.
            // The queue check is a linear scan, so a group of n cells costs about n squared
            // comparisons, and recursion can go as deep as the group size.
            int i;

            if ((x < 0) || (x > VRAM_WIDTH - 1) || (y < 0) ||
                    (y > VRAM_HEIGHT - 1))
            {
                return;
            }

            if (VRAM[y][x] == col)
            {
                for (i = 0; i < ChainNum; ++i)
                {
                    if ((ChainQueueX[i] == x) && (ChainQueueY[i] == y))
                    {
                        return;
                    }
                }

                // The cell is queued before recursing, so its neighbours see it as visited.
                ChainQueueX[ChainNum] = x;
                ChainQueueY[ChainNum] = y;
                ChainNum++;
                DetectChain(x, y - 1, col);
                DetectChain(x, y + 1, col);
                DetectChain(x - 1, y, col);
                DetectChain(x + 1, y, col);
            }
            else
            {
                return;
            }
        }


        //ブロックを消して点加算
        private void Eliminate()
        {
            // Removes and scores the group found by DetectChain; a group of one only resets
            // ChainNum.
            int i;

            if (ChainNum <= 1)
            {
                ChainNum = 0;
                return;
            }

            for (i = 0; i < ChainNum; ++i)
            {
                // Marks the cells for the removal image, shows one frame for 30 ms, then empties
                // them.
                VRAM[ChainQueueY[i]][ChainQueueX[i]] = 0x10000;
            }

            DrawAll(false);
            Sleeping(30);

            for (i = 0; i < ChainNum; ++i)
            {
                VRAM[ChainQueueY[i]][ChainQueueX[i]] = -1;
            }

            // UndoScore is taken here, after the board copy in Action, so both describe the state
            // before this removal.
            UndoScore = Score;

            // Score rises by (n - 1) squared times 10: a group of 5 adds 160, and a group of 2
            // adds 10.
            Score += ((ChainNum - 1) * (ChainNum - 1) * 10);
        }


        //タイルをすき間なく(下と左を)つめる
        private void PackSpace()
        {
            // Closes gaps in two phases. Tiles first fall down their columns, and then columns
            // with an empty bottom cell are filled from the right. Each phase repeats until a pass
            // moves nothing and is drawn after every pass.
            boolean moving = true;
            int     i;
            int     j;

            while (moving)
            {
                moving = false;

                // Scanning top to bottom means a tile moved into row j + 1 is tested again at the
                // next j, so one pass can drop it several rows. For example, a tile above two
                // empty cells reaches the lower one in a single pass.
                for (i = 0; i < VRAM_WIDTH; ++i)
                {
                    for (j = 0; j < VRAM_HEIGHT - 1; ++j)
                    {
                        if ((VRAM[j][i] != -1) &&
                                (VRAM[j + 1][i] == -1))
                        {
                            VRAM[j + 1][i] = VRAM[j][i];
                            VRAM[j][i] = -1;
                            moving = true;
                        }
                    }
                }

                DrawAll(false);
                Sleeping(30);
            }

            moving = true;

            while (moving)
            {
                moving = false;

                // After the fall phase a column is empty exactly when its bottom cell is empty, so
                // only the bottom row is tested. The whole of column i + 1 moves into column i,
                // and column i + 1 is emptied.
                for (i = 0; i < VRAM_WIDTH - 1; ++i)
                {
                    if ((VRAM[VRAM_HEIGHT - 1][i] == -1) &&
                            (VRAM[VRAM_HEIGHT - 1][i + 1] != -1))
                    {
                        for (j = 0; j < VRAM_HEIGHT; ++j)
                        {
                            VRAM[j][i] = VRAM[j][i + 1];
                            VRAM[j][i + 1] = -1;
                        }

                        moving = true;
                    }
                }

                DrawAll(false);
                Sleeping(30);
            }
        }


        //終了判定
        private void CheckComplete()
        throws Exception, Error
        {
            // Ends the game when the board is empty or no move is left. It shows the result,
            // adding a high-score line and saving the record when the level's record is beaten,
            // and then runs an end menu that only the select key can close.
            int i;

            String[] sm1 = {"パーフェクト"};
            String[] sm2 = {"手詰まり"};
            // The first entry is filled with the result text when a new high score is shown.
            String[] sm3 = {"", "ハイスコア！"};
            String[] sm  = {"新規", "やり直し", "ハイスコア", "タイトルへ戻る"};

            String[] m = null;

            // 終了判定
            if (VRAM[VRAM_HEIGHT - 1][0] == -1)
            {
                // After packing, tiles fill from the bottom-left, so an empty bottom-left cell
                // means the whole board is empty.
                m = sm1; // パーフェクトメンション
            }
            else if (Impossible())
            {
                m = sm2; // 手つまりメンション
            }

            // あがり画面
            if (m != null)
            {
                // Only a strictly higher score replaces the record; a tie shows the plain result.
                if (HighScore[GameLevel] < Score)
                {
                    sm3[0] = m[0];
                    HighScore[GameLevel] = Score;
                    PopupBalloon(sm3, 1000, ScoreFont, true);

                    // ハイスコアはスクラッチパッドにセーブ
                    WriteScratchInt(8,
                                    HighScore[0]);
                    // All three records are written back even though only one changed.
                    WriteScratchInt(12,
                                    HighScore[1]);
                    WriteScratchInt(16,
                                    HighScore[2]);
                }
                else
                {
                    PopupBalloon(m, 1000, ScoreFont, true);
                }

                // Clears the screen before the menu, since the balloon's redraw left the board
                // showing.
                g.lock();
                g.setColor(C_BACKGROUND);
                g.fillRect(0, 0, ScreenWidth, ScreenHeight);
                g.unlock(true);

                // Blanks both soft-key labels, because neither soft key ends this menu.
                setSoftLabel(Frame.SOFT_KEY_1, c_str[1]);
                setSoftLabel(Frame.SOFT_KEY_2, c_str[1]);

                KeyClear();

                // Both soft-key flags are false, so the menu returns only on select, with an index
                // from 0 to 3. The box width is taken from item 3.
                i = SelectMenu(df, m, C_TEXTCOLOR, sm,
                               df.stringWidth(sm[3]), C_TEXTCOLOR,
                               C_BACKGROUND, C_TEXTCOLOR_F,
                               C_BACKGROUND_F, false, false);

                // 新規
                if (i == 0)
                {
                    // quit with GameMode still 1 makes run start a new game.
                    quit = true;
                }
                // やり直し
                else if (i == 1)
                {
                    // VRAM_Undoにスタート時のVRAMの内容をコピー
                    CopyVRAM(VRAM, VRAM_Start);
                    // Retry puts the dealt board into both the board and the undo copy, so Undo
                    // can't go back to the finished game; quit stays false and play continues.
                    CopyVRAM(VRAM_Undo, VRAM_Start);
                    UndoScore = 0;
                    Score = 0;
                    setSoftLabel(Frame.SOFT_KEY_1, "Undo");
                    setSoftLabel(Frame.SOFT_KEY_2, "Menu");
                }
                // ハイスコア
                else if (i == 2)
                {
                    // quit with GameMode 3 makes run show the high-score screen and then the
                    // title.
                    GameMode = 3;
                    quit = true;
                }
                // タイトルへ戻る
                else if (i == 3)
                {
                    GameMode = 0;
                    quit = true;
                }
            }
        }


        /**
         * Draws the title screen and runs the level menu. It returns 1 to start a game once a
         * level 0 to 2 is chosen, 3 for the high-score item, or 4 when soft key 2 ends the menu;
         * soft key 1 does nothing here.
         */
        private int GameTitle()
        {
            String[] sg = {" ★ さめがめ ★ "};
            String[] sm = {"初級", "中級", "上級", "ハイスコア"};
            String   copyright0 = "(C) 2001 EXAMPLE GAMES";

            setSoftLabel(Frame.SOFT_KEY_1, c_str[1]);
            setSoftLabel(Frame.SOFT_KEY_2, "終了");

            // 画面クリア
            g.lock();
            g.setColor(C_BACKGROUND);
            g.fillRect(0, 0, ScreenWidth, ScreenHeight);

            g.setColor(C_TEXTCOLOR);
            g.setFont(sf);
            g.drawString(copyright0,
                         (ScreenWidth - sf.stringWidth(copyright0)) / 2,
                         ScreenHeight - sf.getDescent() - 1);

            g.unlock(true);

            // -2 keeps the first pass from returning before the menu runs; a later pass returns 1
            // when the last choice was a level.
            GameLevel = -2;

            do
            {
                if (GameLevel >= 0)
                {
                    return 1;
                }

                GameLevel = SelectMenu(df, sg, C_TEXTCOLOR, sm,
                                       df.stringWidth(sg[0]), C_TEXTCOLOR,
                                       C_BACKGROUND, C_TEXTCOLOR_F,
                                       C_BACKGROUND_F, false, true);

                // 終了
                if (GameLevel == -2)
                {
                    return 4;
                }
            } while (GameLevel != 3);

            return 3;
        }


        /**
         * Shows the three records until soft key 2 or select is pressed. Soft key 1 sends all
         * three to the server, shows a balloon while it works and another for two seconds when
         * every level succeeds, then redraws the table.
         */
        private void HighScoreMode()
        throws Exception, Error
        {
            String[] rt = {" 登録中 "};
            String[] rf = {" 登録終了 "};

            setSoftLabel(Frame.SOFT_KEY_1, "登録");
            setSoftLabel(Frame.SOFT_KEY_2, "戻る");

            DispHighScore();

            KeyClear();

            while ((SoftKey2 == false) && (KeyEnter == false))
            {
                if (SoftKey1)
                {
                    PopupBalloon(rt, 100, df, false);

                    // The && chain stops at the first failed registration, so later levels are not
                    // sent after an error.
                    if (RegistScore(0, HighScore[0]) &&
                            RegistScore(1, HighScore[1]) &&
                            RegistScore(2, HighScore[2]))
                    {
                        PopupBalloon(rf, 2000, df, false);
                    }

                    DispHighScore();
                    // Only soft key 1 is cleared, so an exit key pressed during registration still
                    // ends the loop.
                    SoftKey1 = false;
                }
            }

            KeyClear();
        }


        private void DispHighScore()
        {
            String t;

            t = "★ ハイスコア ★";

            String[] sm = {"初級: ", "中級: ", "上級: "};
            String[] sm2 = {"ﾗﾝｷﾝｸﾞは着☆あぷの", "ホームページをみてね"};
            for (int i = 0; i < 3; ++i)
            {
                // Appends each level's score to its label, giving for example the second label
                // followed by 1200.
                sm[i] += HighScore[i];
            }

            g.lock();
            g.setColor(C_BACKGROUND);
            g.fillRect(0, 0, ScreenWidth, ScreenHeight);

            g.setColor(C_TEXTCOLOR);
            g.drawString(t, (ScreenWidth - df.stringWidth(t)) / 2,
                         df.getHeight() * 2 - df.getDescent());

            for (int i = 0; i < 3; i++)
            {
                g.drawString(sm[i],
                             (ScreenWidth - df.stringWidth(sm[i])) / 2,
                             df.getHeight() * (i + 4) - df.getDescent());
            }
            g.drawString(sm2[0],
                        (ScreenWidth - df.stringWidth(sm2[0])) / 2,
                        df.getHeight() * 8 - df.getDescent());
            g.drawString(sm2[1],
                        (ScreenWidth - df.stringWidth(sm2[1])) / 2,
                        df.getHeight() * 9 - df.getDescent());
            g.unlock(true);
        }


        //プレイ中にメニューを開く
        private void PlayMenu()
        throws Exception, Error
        {
            // In-game menu with both soft keys blank, because neither ends it. Only select
            // returns, with an index from 0 to 5; index 5, cancel, falls through to the label
            // reset.
            String[] sm = {"メニュー"};
            String[] s2 = {"新規", "やり直し", "パターン変更", "タイトルへ戻る",
                           "ゲーム終了",
                           "キャンセル"
                          };

            setSoftLabel(Frame.SOFT_KEY_1, c_str[1]);
            setSoftLabel(Frame.SOFT_KEY_2, c_str[1]);

            int i = SelectMenu(df, sm, C_TEXTCOLOR, s2,
                               df.stringWidth(s2[3]), C_TEXTCOLOR,
                               C_BACKGROUND, C_TEXTCOLOR_F, C_BACKGROUND_F,
                               false, false);

            // 新規
            if (i == 0)
            {
                quit = true;
            }
            // やり直し
            else if (i == 1)
            {
                // VRAM_Undoにスタート時のVRAMの内容をコピー
                CopyVRAM(VRAM, VRAM_Start);
                CopyVRAM(VRAM_Undo, VRAM_Start);
                UndoScore = 0;
                Score = 0;
            }
            // パターン変更
            else if (i == 2)
            {
                int c;

                // ChangeChipType returns -2 when soft key 2 backs out, so only a real choice is
                // loaded and saved.
                c = ChangeChipType();

                if (c >= 0)
                {
                    // The choice is saved at this level's offset only if the set loaded. On
                    // failure, LoadChip leaves the old images in Chip.
                    if (LoadChip(c, GameLevel))
                    {
                        WriteScratchInt(88 +
                                        (GameLevel * 4), c);
                    }
                }
            }
            // タイトルへ戻る
            else if (i == 3)
            {
                GameMode = 0;
                quit = true;
            }
            // ゲーム終了
            else if (i == 4)
            {
                // finished ends both the game loop and the run loop, which then terminates the
                // application.
                finished = true;
            }

            // Restores the in-game labels that were cleared above.
            setSoftLabel(Frame.SOFT_KEY_1, "Undo");
            setSoftLabel(Frame.SOFT_KEY_2, "Menu");
        }


        //チップ変更メニュー
        private int ChangeChipType()
        {
            // Lists the tile-set names in a box as wide as the widest name or the title, plus 16
            // pixels. It returns the chosen index, or -2 when soft key 2 backs out.
            String[] sm = {"コマメニュー"};

            setSoftLabel(Frame.SOFT_KEY_2, "戻る");

            g.lock();
            g.setColor(C_BACKGROUND);
            g.fillRect(0, 0, ScreenWidth, ScreenHeight);
            g.unlock(true);

            int w = df.stringWidth(sm[0]);

            for (int i = 0; i < ChipNames.length; i++)
            {
                if (w < df.stringWidth(ChipNames[i]))
                {
                    w = df.stringWidth(ChipNames[i]);
                }
            }

            w += 16;

            return SelectMenu(df, sm, C_TEXTCOLOR, ChipNames, w,
                              C_TEXTCOLOR, C_BACKGROUND, C_TEXTCOLOR_F,
                              C_BACKGROUND_F, false, true);
        }


        // 最初の起動かチェック
        private void FirstExecute(int t)
        throws Exception, Error
        {
            // Uses the stored version t to decide whether the scratchpad needs setting up. A
            // matching version does nothing, and a newer one warns and terminates. Zero, or any
            // value whose magnitude is 1000 or more, first requires LicenseCheck to pass, while
            // smaller older versions skip it. Setup then writes the current version, downloads the
            // text for offsets 668 and 768, and resets the tile-set cache index and the per-level
            // choices.
            String s;
            byte[] temp;
            int    i;

            if (t == PRODUCT_VERSION)
            {
                return;
            }
            // スクラッチパットのデータが新しい　ダウンロードし直す事をうながす
            else if (t > PRODUCT_VERSION)
            {
                s = "スクラッチパッドのデータが新しいので、プログラムの更新が必要です";
                Dialog dlg = new Dialog(Dialog.DIALOG_WARNING, "Warning");
                dlg.setText(s);
                dlg.show();
                ia.terminate();
                return;
            }
            else if ((t == 0) || ((t / 1000) != 0))
            {
                if (LicenseCheck())
                {
                    ia.terminate();
                    return;
                }
            }

            // 初期化必要
            // 現在のバージョン値に書き換える
            WriteScratchInt(4, PRODUCT_VERSION);

            // 初期化
            HttpConnection hc;

            // The new version is already written; if the download fails below, the old value is
            // put back so setup runs again on the next launch.
            hc = HttpConnect("getmt.cgi");

            // 通信できなければ元のバージョン値に戻して終了
            if (hc == null)
            {
                WriteScratchInt(4, t);
                ia.terminate();
                return;
            }

            DataInputStream dis = hc.openDataInputStream();
            // The buffer is sized from the reported content length.
            temp = new byte[(int) hc.getLength()];
            dis.read(temp);
            dis.close();
            hc.close();

            // The length goes at 668 and the bytes at 768, where Initialize reads them back.
            WriteScratchInt(668, temp.length);
            WriteScratch(768, temp);


            //タイプ情報クリア
            for (i = 0; i < 8; ++i)
            {
                // Each of the eight cache entries gets slot number i in its low byte and zero
                // above it, so no entry matches a tile set until LoadCGF fills it. The low bytes
                // decide which storage area each entry reuses.
                WriteScratchInt(24 +
                                (i * 4), i);
            }

            // ラスト選択 Key
            WriteScratchInt(88 + 0, 0);
            // The per-level choices at offsets 88, 92 and 96 all start at set 0.
            WriteScratchInt(88 + 4, 0);
            WriteScratchInt(88 + 8, 0);
        }


        //バックアップVRAMに現VRAMをコピー
        private void CopyVRAM(int[][] DestVRAM, int[][] SrcVRAM)
        {
            // Copies cell by cell over the current board size; both arrays must be at least
            // VRAM_HEIGHT by VRAM_WIDTH.
            int i;
            int j;

            for (i = 0; i < VRAM_WIDTH; ++i)
            {
                for (j = 0; j < VRAM_HEIGHT; ++j)
                {
                    DestVRAM[j][i] = SrcVRAM[j][i];
                }
            }
        }


        // 消せるブロックが残っていなければ true
        private boolean Impossible()
        {
            // Returns false as soon as two equal non-empty cells touch side by side or one above
            // the other, since such a pair is a removable group; true means no move is left.
            // Highlight marks are already stripped when this runs, so values compare directly.
            int i;
            int j;

            for (i = 0; i < VRAM_WIDTH - 1; ++i)
            {
                for (j = 0; j < VRAM_HEIGHT; ++j)
                {
                    if ((VRAM[j][i] != -1) &&
                            (VRAM[j][i] == VRAM[j][i + 1]))
                    {
                        return false;
                    }
                }
            }

            for (i = 0; i < VRAM_WIDTH; ++i)
            {
                for (j = 0; j < VRAM_HEIGHT - 1; ++j)
                {
                    if ((VRAM[j][i] != -1) &&
                            (VRAM[j][i] == VRAM[j + 1][i]))
                    {
                        return false;
                    }
                }
            }

            return true;
        }


        /**
         * Shows lines of text centred on screen, each on a C_TEXTCOLOR box sized to the text. It
         * holds them for t milliseconds on the worker thread, then redraws the board with the
         * cursor when redraw is set.
         */
        private void PopupBalloon(String[] m, int t, Font f,
                                  boolean redraw)
        {
            int j;
            int x;
            int y;

            g.lock();

            // Centres the block vertically: 2 lines of 12 pixels on a 180-pixel screen start at
            // (180 - 24) / 2 = 78.
            y = (ScreenHeight - (m.length * f.getHeight())) / 2;

            for (j = 0; j < m.length; ++j)
            {
                g.setColor(C_TEXTCOLOR);
                x = (ScreenWidth - f.stringWidth(m[j])) / 2;
                g.fillRect(x, y + (j * f.getHeight()),
                           f.stringWidth(m[j]), f.getHeight());

                g.setFont(f);
                g.setColor(C_TEXTCOLOR_F);
                g.drawString(m[j], x,
                             y + (j * f.getHeight()) + f.getAscent());
            }

            g.unlock(true);
            Sleeping(t);

            if (redraw)
            {
                DrawAll(true);
            }
        }


        /**
         * Draws a framed menu centred on screen, with title lines sm above a double rule and items
         * m below. It then loops redrawing the items, with the one at index highlighted in
         * textcol1 on backcol1. Up and down move the index with wrap-around, and select returns
         * it. Soft key 1 returns -1 and soft key 2 returns -2, but only when soft1Ends or
         * soft2Ends allows it.
         */
        private int SelectMenu(Font f, String[] sm, int col,
                               String[] m, int w,
                               int textcol0, int backcol0, int textcol1,
                               int backcol1,
                               boolean soft1Ends, boolean soft2Ends)
        {
            int    x;
            int    y;
            int    w2;
            int    h;
            int    h2;
            int    i;
            int    j;
            int    index;

            w2 = w + 2;
            // The height covers the titles, one line for the rule and all items: 1 title and 4
            // items in a 12-pixel font give (1 + 4 + 1) * 12 + 2 = 74.
            h2 = (sm.length + m.length + 1) * f.getHeight() + 2;

            // Centres the box; the background and the two frame rectangles are drawn 1 to 3 pixels
            // outside x and y.
            x = (ScreenWidth - w2) / 2 + 1;
            y = (ScreenHeight - h2) / 2 + 1;


            g.lock();

            // 背景
            g.setColor(backcol0);
            g.fillRect(x - 1, y - 1, w2 + 3, h2 + 3);

            g.setColor(textcol0);
            g.drawRect(x - 2, y - 2, w2 + 4, h2 + 4);
            g.drawRect(x - 3, y - 3, w2 + 6, h2 + 6);

            g.setColor(textcol0);


            g.setFont(f);

            // Title
            for (i = 0; i < sm.length; ++i)
            {
                g.drawString(sm[i],
                             x +
                             ((w2 - f.stringWidth(sm[i])) / 2),
                             y + (i * f.getHeight()) + f.getAscent());
            }

            // the line
            g.setColor(textcol0);
            g.drawLine(x - 1, y + (sm.length * f.getHeight()) + 1,
                       x + w2 + 1,
                       y + (sm.length * f.getHeight()) + 1);
            g.drawLine(x - 1, y + (sm.length * f.getHeight()) + 2,
                       x + w2 + 1,
                       y + (sm.length * f.getHeight()) + 2);

            g.unlock(true);

            index = 0;

            // Items start one line below the titles, skipping the line where the rule was drawn; h
            // is what remains of the box for them.
            y += ((sm.length + 1) * f.getHeight());
            h = h2 - ((sm.length + 1) * f.getHeight());

            while (true)
            {
                Sleeping(30);

                g.lock();

                g.setColor(backcol0);
                // Only the item area is cleared and redrawn on each pass; the title and frame
                // drawn above stay as they are.
                g.fillRect(x, y, w2, h);

                for (j = 0; j < m.length; ++j)
                {
                    int x2 = x + ((w2 - f.stringWidth(m[j])) / 2);
                    int y2 = y + ((j + 1) * f.getHeight()) - 1;

                    if (index != j)
                    {
                        g.setColor(textcol0);
                        g.drawString(m[j], x2,
                                     y2 - f.getDescent() + 1);
                    }
                    else
                    {
                        g.setColor(backcol1);
                        g.fillRect(x2, y2 - f.getHeight() + 1,
                                   f.stringWidth(m[j]),
                                   f.getHeight());
                        g.setColor(textcol1);
                        g.drawString(m[j], x2,
                                     y2 - f.getDescent() + 1);
                    }
                }

                g.unlock(true);

                // Key flags are read once per pass and only one key is acted on, in this order;
                // the KeyClear after each pass drops any other presses.
                synchronized (this)
                {
                    if (KeyUp)
                    {
                        if (index != 0)
                        {
                            index--;
                        }
                        else
                        {
                            // Up from the first item wraps to the last item, and down from the
                            // last wraps to the first.
                            index = m.length - 1;
                        }
                    }
                    else if (KeyDown)
                    {
                        if (index != m.length - 1)
                        {
                            index++;
                        }
                        else
                        {
                            index = 0;
                        }
                    }
                    else if (KeyEnter)
                    {
                        break;
                    }
                    else if (SoftKey1 && soft1Ends)
                    {
                        index = -1;
                        break;
                    }
                    else if (SoftKey2 && soft2Ends)
                    {
                        index = -2;
                        break;
                    }
                }

                KeyClear();
            }

            // Clears the key that ended the menu, so the caller doesn't see it.
            KeyClear();

            return index;
        }


        /**
         * Drops every pending key press. It is called between modes and after each handled pass,
         * so a press acts only once.
         */
        private void KeyClear()
        {
            KeyEnter = false;
            KeyRight = false;
            KeyLeft = false;
            KeyDown = false;
            KeyUp = false;
            SoftKey2 = false;
            SoftKey1 = false;
        }


        /**
         * Makes Chip and ElAnime hold tile set type at the given level. A request matching the
         * loaded pair returns true without work. Otherwise the new images are loaded first, and
         * the old ones are disposed only on success, so a failure keeps the old set drawable and
         * returns false.
         */
        private boolean LoadChip(int type, int level)
        throws Exception, Error
        {
            int i;

            Image[] temp = null;

            if ((Type != type) || (Level != level))
            {
                Type = type;
                Level = level;
            }
            else
            {
                //同じタイプなのでnop
                return true;
            }

            temp = LoadCGF(type, level);

            if (temp == null)
            {
                // 読み込めなかったので次回は読み直す
                Type = -1;
                Level = -1;
                return false;
            }
            if (Chip != null)
            {
                for (i = 0; i < Chip.length; ++i)
                {
                    Chip[i].dispose();
                }

                ElAnime.dispose();
            }

            // Every image but the last becomes a tile; the last is the removal image.
            Chip = new Image[temp.length - 1];

            for (i = 0; i < temp.length - 1; ++i)
            {
                Chip[i] = temp[i];
            }

            // The first tile fixes the cell size used for layout and drawing.
            cw = Chip[0].getWidth();
            ch = Chip[0].getHeight();

            ElAnime = temp[temp.length - 1];

            System.gc();
            return true;
        }


        /**
         * Runs every 20 ms on the timer thread. It finds keys that went down since the last tick
         * and sets the matching flag, at most one flag per tick in a fixed priority, and each flag
         * can be set by either of two keypad bits. Holding a key sets its flag only once, and
         * flags stay set until the worker clears them.
         */
        public void timerExpired(Timer t) // タイマイベントの処理
        {
            int keypad = getKeypadState();
            // Keeps the bits that are set now but were clear on the last tick: a previous 0b0100
            // and a current 0b0110 give 0b0010.
            int keytemp = ((keypad) ^ (prev_state)) & keypad;

            prev_state = keypad;

            if (((keytemp & 0x00000004) != 0) ||
                    ((keytemp & 0x00020000) != 0))
            {
                KeyUp = true;
            }
            else if (((keytemp & 0x00000100) != 0) ||
                     ((keytemp & 0x00080000) != 0))
            {
                KeyDown = true;
            }
            else if (((keytemp & 0x00000010) != 0) ||
                     ((keytemp & 0x00010000) != 0))
            {
                KeyLeft = true;
            }
            else if (((keytemp & 0x00000040) != 0) ||
                     ((keytemp & 0x00040000) != 0))
            {
                KeyRight = true;
            }
            else if (((keytemp & 0x00000020) != 0) ||
                     ((keytemp & 0x00100000) != 0))
            {
                KeyEnter = true;
            }
            else if ((keytemp & 0x00200000) != 0)
            {
                SoftKey1 = true;
            }
            else if ((keytemp & 0x00400000) != 0)
            {
                SoftKey2 = true;
            }
        }


        /**
         * Sends one level's score to the server and checks the reply. A reply of NG with -1 at
         * positions 3 and 4 reports maintenance, a reply starting with OK means success, and
         * anything else shows the not-registered dialog. Every failure, including a failed
         * connection, returns false.
         */
        private boolean RegistScore(int mode, int score)
        throws Exception, Error
        {
            String t = null;
            HttpConnection hc = null;

            t = "score.cgi?uid=NULLGWDOCOMO&ta=H001L";
            // The level number follows the fixed query text, then the score: mode 1 with score 350
            // ends the query in 1&sc=350.
            t += mode;
            t += "&sc=";
            t += score;
            hc = HttpConnect(t);

            if (hc == null)
            {
                return false;
            }

            DataInputStream dis = hc.openDataInputStream();
            byte[] temp = new byte[(int) hc.getLength()];
            dis.read(temp);
            dis.close();
            hc.close();

            // NG-1  サーバメンテ中
            if ((temp[0] == 'N') && (temp[1] == 'G') && (temp[3] == '-') &&
                    (temp[4] == '1'))
            {
                // 登録失敗 サーバメンテ中
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "お知らせ");
                dlg.setText("サーバのメンテナンス中です。");
                dlg.show();

                return false;
            }
            // OK のみ 登録成功
            else if ((temp[0] == 'O') && (temp[1] == 'K'))
            {
                return true;
            }
            // MY メニュー登録されていない
            else
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "未登録");
                dlg.setText("マイメニュー登録がされていません。");
                dlg.show();

                return false;
            }
        }


        // ライセンスが確認できなければ true
        private boolean LicenseCheck()
        throws Exception, Error
        {
            // Returns true when the license can't be confirmed, and the caller then terminates. On
            // an OK reply it also downloads three separated numbers that become the stored high
            // scores, and a cursor image that is written at scratchpad offset 7200.
            HttpConnection hc = null;
            String[] seki = new String[3];

            System.gc();

            hc = HttpConnect(
                     "chk.cgi?uid=NULLGWDOCOMO&pid=001&po=2");

            if (hc == null)
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "Error");
                dlg.setText("ライセンスチェックが出来ませんでした");
                dlg.show();

                return true;
            }

            DataInputStream dis = hc.openDataInputStream();
            byte[] temp = new byte[(int) hc.getLength()];
            dis.read(temp);
            dis.close();
            hc.close();

            // NG-1  サーバメンテ中
            if ((temp.length >= 4) && (temp[0] == 'N') && (temp[1] == 'G') &&
                    (temp[3] == '-') && (temp[4] == '1'))
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "お知らせ");
                dlg.setText("サーバのメンテナンス中です。");
                dlg.show();

                return true;
            }
            // OK のみ 登録成功
            else if ((temp[0] == 'O') && (temp[1] == 'K'))
            {
                hc = HttpConnect("isapon.cgi?uid=NULLGWDOCOMO&pid=001");
                dis = hc.openDataInputStream();
                temp = new byte[(int) hc.getLength()];
                dis.read(temp);
                dis.close();
                hc.close();

                // ハイスコアセット
                for (int i = 0, j = 0, k = 0; i <= temp.length - 1; ++i)
                {
                    // Each newline or zero byte closes one field running from j up to it, and text
                    // after the last separator is not kept, so the reply must end with a
                    // separator. The fields are parsed in order as the records for levels 0, 1 and
                    // 2.
                    if ((temp[i] == '\n') || (temp[i] == 0))
                    {
                        seki[k] = new String(temp, j, i - j);

                        k++;
                        j = i + 1;
                    }
                }

                WriteScratchInt(8,
                                Integer.parseInt(seki[0]));
                WriteScratchInt(12,
                                Integer.parseInt(seki[1]));
                WriteScratchInt(16,
                                Integer.parseInt(seki[2]));
                //STOCKするカーソル画像をGET
                hc = HttpConnect("cursor.gif");
                dis = hc.openDataInputStream();
                temp = new byte[(int) hc.getLength()];
                dis.read(temp);
                dis.close();
                hc.close();

                WriteScratch(7200, temp);

                return false;
            }
            // MY メニュー登録されていない
            else
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "未登録");
                dlg.setText("マイメニュー登録がされていません。");
                dlg.show();

                return true;
            }
        }


        /**
         * Left empty: all drawing goes straight to the Graphics fetched in Initialize, between
         * lock and unlock.
         */
        public void paint(Graphics g)
        {}


        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // CGF のロード
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        private Image[] LoadCGF(int type, int level)
        throws Exception, Error
        {
            // Returns the images of tile set type at the given level, with the removal image last,
            // or null when a needed download fails. An index of eight ints at offsets 24 to 52
            // maps cached sets to storage slots: the upper bits hold the set key and the low byte
            // holds the slot, whose data starts at 800 + 800 * slot. A hit reads from the
            // scratchpad, and a miss downloads the set and stores it in the slot of the dropped
            // last entry.
            byte[][] CGF_array = null;
            byte[] byte_array = null;

            HttpConnection hc = null;
            DataInputStream is = null;

            int i;
            int j;
            int k;
            int index = -1;

            int[] t = new int[8]; // 最大8個

            String t2 = null;

            boolean FileExists;
            boolean PaletteExists;
            int NowTime;

            FileExists = false;

            // Key for this set: type 2 at level 1 gives (3 << 16) + (2 << 8) = 0x30200. The + 1
            // keeps every key non-zero, so the initial entries 0 to 7 never match.
            int type_temp = ((type + 1) << 16) + ((level + 1) << 8);

            // 履歴を見てロケーション取得
            for (i = 0; i < 8; ++i)
            {
                t[i] = ReadScratchInt(
                           24 +
                           (i * 4));
            }

            for (i = 0; i < 8; ++i)
            {
                if ((t[i] & 0xFFFFFF00) == type_temp)
                {
                    // A hit in slot 3 reads from offset 800 + 800 * 3 = 3200.
                    t2 = c_str[0] +
                         (800 +
                          (800 * (t[i] & 0x000000FF)));
                    index = i;
                    FileExists = true;
                    break;
                }
            }

            // データが無いので取る
            if (FileExists == false)
            {
                String s1;
                // Download path: the stored text, then type and level, ending in /2/1.cgf for type
                // 2 at level 1.
                s1 = "getcgf.cgi?fn=" + MT + "/";
                s1 += type + "/" + level + ".cgf";
                hc = HttpConnect(s1);

                if (hc == null)
                {
                    return null;
                }

                is = hc.openDataInputStream();
            }
            else
            {
                is = Connector.openDataInputStream(t2);
            }

            System.gc();
            // ヘッダ読み取り
            PaletteExists = (is.readByte() == 0);
            // Format: a flag byte that is 0 when a shared palette follows, then the image count,
            // then the palette as a short length and its bytes if present, then each image as a
            // short length and its bytes.
            CGF_array = new byte[is.readByte()][];

            if (PaletteExists)
            {
                k = is.readShort();
                byte_array = new byte[k];
                is.read(byte_array);
            }

            for (i = 0; i < CGF_array.length; ++i)
            {
                CGF_array[i] = new byte[is.readShort()];
                is.read(CGF_array[i], 0, CGF_array[i].length);
            }

            is.close();

            // スクラッチパッドにない
            if (FileExists == false)
            {
                hc.close();
                System.gc();

                // Offset 52 is the last cache entry, and its low byte is the slot the new set
                // reuses. With the entries as first written (0 to 7), the first download goes to
                // slot 7 at offset 6400 and becomes entry 0 as type_temp + 7.
                NowTime = ReadScratchInt(52);
                i = 7;

                // Shifts the entries one place toward the end, dropping the last one, so the
                // newest set comes first.
                while (i > 0)
                {
                    t[i] = t[i - 1];
                    --i;
                }

                t[i] = type_temp + (NowTime & 0x000000FF);

                t2 = c_str[0] +
                     (800 +
                      (800 * (NowTime & 0x000000FF)));

                DataOutputStream os = Connector.openDataOutputStream(t2);
                // Writes the data back in the downloaded layout with the palette flag 0, followed
                // by a closing zero short.
                os.writeByte(0);
                os.writeByte(CGF_array.length);

                os.writeShort(byte_array.length);
                os.write(byte_array, 0, byte_array.length);

                for (i = 0; i < CGF_array.length; ++i)
                {
                    os.writeShort(CGF_array[i].length);
                    os.write(CGF_array[i], 0, CGF_array[i].length);
                }

                os.writeShort(0);
                os.close();
            }
            // スクラッチパッドにあった
            else
            {
                // タイムチェンジ
                for (i = 0; i < 8; ++i)
                {
                    t[i] = ReadScratchInt(
                               24 +
                               (i * 4));
                }

                // On a hit, the matching entry swaps places with entry 0, bringing it to the
                // front; the entries are first read again from the scratchpad.
                NowTime = t[0];
                t[0] = t[index];
                t[index] = NowTime;
            }

            // 履歴を書き戻す
            for (i = 0; i < 8; ++i)
            {
                // Both the hit and miss paths write all eight entries back.
                WriteScratchInt(
                    24 +
                    (i * 4),
                    t[i]);
            }

            Image[] ImageArray =
                new Image[CGF_array.length];

            // スクラッチパッドの末尾に画像データを書いて読み込む
            for (i = 0; i < CGF_array.length; ++i)
            {
                // Staging position ends 2 bytes short of SCRATCHPAD_SIZE: a 48-byte palette and a
                // 200-byte image start at 10240 - 2 - 200 - 48 = 9990. The palette is written
                // before each image, so every block handed to MediaManager holds both. Each image
                // overwrites the previous one's area only after use() has loaded that one.
                if (PaletteExists)
                {
                    j = SCRATCHPAD_SIZE - 2 -
                        CGF_array[i].length - byte_array.length;
                }
                else
                {
                    j = SCRATCHPAD_SIZE - 2 -
                        CGF_array[i].length;
                }

                DataOutputStream dos = Connector.openDataOutputStream(
                                           c_str[0] + j);

                if (PaletteExists)
                {
                    dos.write(byte_array);
                }

                dos.write(CGF_array[i], 0, CGF_array[i].length);
                dos.close();

                MediaImage mi = MediaManager.getImage(
                                    c_str[0] + j);
                System.gc();
                mi.use();
                ImageArray[i] = mi.getImage();
            }

            return ImageArray;
        }


        ////////////////////////////////////////////////////
        //リソースファイル、スクラッチパッドの読み取り書き込み
        ////////////////////////////////////////////////////
        private byte[] ReadScratch(int pos, int len)
        throws Exception, Error
        {
            // Reads len bytes from byte offset pos of the scratchpad; the offset goes in the URL
            // after pos=.
            DataInputStream is = Connector.openDataInputStream(
                                     c_str[0] + pos);

            byte[] rt = new byte[len];

            is.read(rt, 0, len);

            is.close();

            return rt;
        }


        //===========================================================================
        private int ReadScratchInt(int pos)
        throws Exception, Error
        {
            // Reads a 4-byte big-endian int at pos, opening and closing the scratchpad for each
            // value.
            int rt = 0;

            DataInputStream is = Connector.openDataInputStream(
                                     c_str[0] + pos);

            rt = is.readInt();
            is.close();

            return rt;
        }


        //===========================================================================
        private void WriteScratch(int pos, byte[] data)
        throws Exception, Error
        {
            // Writes all of data starting at byte offset pos.
            DataOutputStream os = Connector.openDataOutputStream(
                                      c_str[0] + pos);

            os.write(data, 0, data.length);
            os.close();
        }


        //===========================================================================
        private void WriteScratchInt(int pos, int t)
        throws Exception, Error
        {
            // Writes t as 4 big-endian bytes at pos, matching ReadScratchInt.
            DataOutputStream os = Connector.openDataOutputStream(
                                      c_str[0] + pos);
            os.writeInt(t);
            os.close();
        }


        //===========================================================================
        private HttpConnection HttpConnect(String s)
        throws Exception, Error
        {
            // Opens a GET request for s under the base URL, trying up to eight times. A
            // SecurityException shows a dialog and returns null at once, while any other Exception
            // or Error discards the attempt and tries again. The caller gets the connected
            // HttpConnection, or null.
            HttpConnection hc = null;
            int       i;

            // 最大8回まで接続を試みる
            for (i = 0; (hc == null) && (i < 8); ++i)
            {
                try
                {
                    hc = (HttpConnection) Connector.open(c_str[2] + s,
                            Connector.READ, true);

                    if (hc != null)
                    {
                        hc.setRequestMethod("GET");
                        hc.connect();
                    }
                }
                catch (SecurityException e)
                {
                    //通信の設定が不許可になっています
                    Dialog dlg = new Dialog(Dialog.DIALOG_ERROR, "Error");
                    dlg.setText("通信の設定が不許可になっています");
                    dlg.show();

                    return null;
                }
                catch (Exception e)
                {
                    hc = null;
                }
                catch (Error er)
                {
                    hc = null;
                }
            }

            // i reaches 8 once all eight attempts have run, and the communication warning is then
            // shown.
            if (i >= 8)
            {
                Dialog dlg = new Dialog(Dialog.DIALOG_WARNING, "Warning");
                dlg.setText("通信エラーです。");
                dlg.show();
            }

            return hc;
        }
    }
