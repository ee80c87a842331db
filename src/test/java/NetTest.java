/*
 * Starts a separate server process on a free port, waits until it accepts connections and starts
 * the game pointed at it through the Server-URL property. The steps then download and leave a
 * second map, read, page and post on the notice board, clear downloaded maps from the title, and
 * fetch a body without length from a raw socket. Last, with the server stopped, the download must
 * fail and leave the first map in place.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 7, 17, 18 against the stand-in server (stubs/server) on a free port, set through the Server-URL property.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetTest {
    static Process server;
    static GameCanvas canvas;

    static {
        try {
            // Port 0 lets the system pick a free port, which is closed again and passed to the
            // server with its pack folder.
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java",
                    "" + port, "target/server-paks", "stubs/server").redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
            // Up to 300 tries 200 ms apart until a connection succeeds; the game is started after
            // the loop either way.
            for (int i = 0; i < 300; i++) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(200);
                }
            }
            // Game.start launches only once per JVM, so a_ checks that the game's server URL is
            // the local one.
            canvas = Game.start("http://127.0.0.1:" + port + "/jhxq/RC?");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * True only if the store exists and holds at least one record; any exception counts as no
     * store.
     */
    static boolean hasStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            boolean filled = store.getNumRecords() > 0;
            store.closeRecordStore();
            return filled;
        } catch (Exception notFound) {
            return false;
        }
    }

    static void waitForDisplay(Class type) {
        Game.until(type.getSimpleName() + " on the display", () -> type.isInstance(iApp.display.getCurrent()));
    }

    static String formText(int index) {
        return ((StringItem) ((Form) iApp.display.getCurrent()).get(index)).getText();
    }

    static void waitForForm(String first) {
        Game.until("the form that starts with " + first, () -> iApp.display.getCurrent() instanceof Form && formText(0).equals(first));
    }

    static void waitForMessage(String first) {
        Game.until("the message " + first, () -> GameCanvas.messageLines[0].startsWith(first));
    }

    static void openBoard(int entry) {
        Game.press(Game.SELECT);
        Game.waitFor(37);
        Game.press(Game.DOWN, entry);
        Game.press(Game.SELECT);
    }

    @Test
    public void a_mapDownloadOpensTheSecondMap() throws Exception {
        assertTrue(GameCanvas.serverUrl.startsWith("http://127.0.0.1:"));
        Game.press(Game.SELECT);
        Game.idle();
        Game.walkTo(16, 48);
        // DOWN until state 27 starts the download; the second map has 12 columns and is kept in
        // store m2pak, listed in record 1 of store PAK.
        Game.pressUntilState(Game.DOWN, 27, 10);
        Game.idle();
        assertEquals(12, canvas.mapCols);
        assertEquals("/m2.pak", canvas.mapFileSaved);
        assertTrue(hasStore("m2pak"));
        RmsStore packs = new RmsStore();
        packs.open("PAK");
        assertEquals("m2pak", packs.readString(1));
        packs.close();
        // Walking down leaves map 2 again, back to the 20-column map at x 64.
        for (int i = 0; i < 20 && canvas.mapCols != 20; i++)
            Game.press(Game.DOWN);
        Game.idle();
        assertEquals(20, canvas.mapCols);
        assertEquals(64, GameCanvas.hero.posX);
    }

    @Test
    public void b_forumNoticePagesPostAndBest() {
        Game.walkTo(64, 32);
        Game.walkTo(144, 144);
        Game.walkTo(96, 144);
        Game.pressUntilState(Game.DOWN, 37, 3);
        Game.press(Game.SELECT);
        waitForMessage("江湖告示：塔利亚");
        Game.idle();

        // Entry 1 lists posts one per form; the page commands move between forms whose first item
        // is the poster's name.
        openBoard(1);
        waitForForm("旅人：\n");
        assertEquals("村子北边有个箱子。\n", formText(1));
        canvas.commandAction(canvas.nextPageCommand, iApp.display.getCurrent());
        waitForForm("亚奇：\n");
        canvas.commandAction(canvas.prevPageCommand, iApp.display.getCurrent());
        waitForForm("旅人：\n");
        canvas.commandAction(canvas.backCommand, iApp.display.getCurrent());
        waitForDisplay(GameCanvas.class);
        Game.idle();

        openBoard(2);
        waitForDisplay(Form.class);
        Form form = (Form) iApp.display.getCurrent();
        // Sending with a name but no message brings an Alert; the form is then shown again for a
        // second try.
        canvas.nameField.setString("阿明");
        canvas.commandAction(canvas.sendCommand, form);
        waitForDisplay(Alert.class);
        iApp.display.setCurrent(form);
        waitForDisplay(Form.class);
        // The space and & check that the text survives the trip to the server and back.
        canvas.messageField.setString("沙漠 很&热");
        canvas.commandAction(canvas.sendCommand, form);
        waitForMessage("消息发送成功！");
        waitForDisplay(GameCanvas.class);
        Game.waitFor(37);
        // After posting, state 37 returns with the cursor on entry 2, so one UP reaches the post
        // list, where the new post comes first.
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        waitForForm("阿明：\n");
        assertEquals("沙漠 很&热\n", formText(1));
        canvas.commandAction(canvas.backCommand, iApp.display.getCurrent());
        Game.idle();

        // Entry 3 shows a form of six items with the hero's name in item 3.
        openBoard(3);
        waitForForm("老猎人：\n");
        assertEquals("亚奇：\n", formText(3));
        assertEquals(6, ((Form) iApp.display.getCurrent()).size());
        canvas.commandAction(canvas.backCommand, iApp.display.getCurrent());
    }

    @Test
    public void c_starOnTheTitleClearsDownloadedMaps() {
        Game.idle();
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(101);
        assertTrue(hasStore("m2pak"));
        // STAR on the title removes the downloaded map's store.
        Game.press(Game.STAR);
        assertFalse(hasStore("m2pak"));
    }

    @Test
    public void ca_downloaderKeepsABodyWithoutLength() throws Exception {
        // An HTTP/1.0 reply with no Content-Length ends when the socket closes, so all 3000 bytes
        // must be kept.
        ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = plain.accept()) {
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                for (int i = 0; i < 3000; i++)
                    out.write('a' + i % 26);
            } catch (Exception e) {
            }
        }).start();
        Vector events = new Vector();
        Downloader http = new Downloader();
        http.setListener((state, value) -> events.addElement(state + "," + value));
        http.download("http://127.0.0.1:" + plain.getLocalPort() + "/x");
        plain.close();
        assertEquals(3000, http.data.length);
        // The last byte is 'a' + 2999 % 26 = 'a' + 9.
        assertEquals('a' + 2999 % 26, http.data[2999]);
        assertEquals("1,0", events.lastElement());
    }

    @Test
    public void d_downloadFailsWithTheServerDown() throws Exception {
        // The server is killed and awaited, so the map download in the same walk can't connect.
        server.destroy();
        server.waitFor();
        Game.press(Game.SELECT);
        Game.idle();
        Game.walkTo(16, 48);
        Game.pressUntilState(Game.DOWN, 27, 10);
        waitForMessage("连接失败，请重试！");
        Game.idle();
        assertEquals(20, canvas.mapCols);
        assertFalse(hasStore("m2pak"));
    }
}
