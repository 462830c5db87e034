package SG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// さめがめ started by the host's launcher as the phone would: keys in, screen, dialogs and scratchpad out
public class SameGameTest
{
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File padFile;
    ByteBuffer pad = ByteBuffer.allocate(10240);

    @Before
    public void phone()
    throws Exception
    {
        padFile = new File(folder.getRoot(), "scratchpad");
        System.setProperty("scratchpad", padFile.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        try (ServerSocket closed = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
    }

    void start(int version)
    throws Exception
    {
        pad.putInt(4, version);
        Files.write(padFile.toPath(), pad.array());
        Launcher.start("SG.SameGame");
    }

    int padInt(int pos)
    throws Exception
    {
        try (RandomAccessFile f = new RandomAccessFile(padFile, "r"))
        {
            f.seek(pos);
            return f.readInt();
        }
    }

    static void await(BooleanSupplier condition)
    throws InterruptedException
    {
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
        await(() -> String.valueOf(Launcher.dialog()).contains(text));
    }

    @Test
    public void startShowsTitleAndCountsLaunch()
    throws Exception
    {
        pad.putInt(0, 7);
        start(4);
        awaitScreen("初級");
        assertTrue(Launcher.screen().contains("ハイスコア"));
        assertEquals(8, padInt(0));
    }

    @Test
    public void newerDataWarnsAndEnds()
    throws Exception
    {
        start(5);
        awaitDialog("プログラムの更新が必要です");
        Launcher.press(SELECT);
        await(Launcher::ended);
        assertEquals(0, padInt(0));
    }

    @Test
    public void titleMenuOpensHighScoresAndEnds()
    throws Exception
    {
        pad.putInt(8, 100).putInt(12, 200).putInt(16, 300);
        start(4);
        awaitScreen("初級");
        Launcher.press(DOWN, DOWN, DOWN, SELECT);
        awaitScreen("上級: 300");
        assertTrue(Launcher.screen().contains("初級: 100"));
        Launcher.press(SOFT2);
        awaitScreen("初級");
        Launcher.press(UP, SELECT);
        awaitScreen("中級: 200");
        Launcher.press(SELECT);
        awaitScreen("初級");
        Launcher.press(SOFT2);
        await(Launcher::ended);
    }

    @Test
    public void errorInGameThreadShowsItAndEnds()
    throws Exception
    {
        // data to update, and no server: no MT to read
        start(2);
        awaitDialog("通信エラーです");
        Launcher.press(SELECT);
        awaitDialog("Error: java.lang.NullPointerException");
        Launcher.press(SELECT);
        await(Launcher::ended);
    }
}
