/*
 * Tests menu and audio rules directly once the host has a game screen: text wrapping, the menu's
 * state stack, tagged save records, and when tracks start, stop and rewind. Players are replaced
 * by recording proxies so their calls compare as text.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MenuRulesTest {
    @BeforeClass
    public static void startTheHost() {
        Host.start();
    }

    @Test
    public void wrapTextBreaksAtTheWidthKeepsPunctuationOffLineStartsAndSplitsAtNewlines() {
        Font font = MenuScreen.font;
        int w = font.charWidth('中');
        // At two wide characters per line, five wrap to 2, 2 and 1.
        assertArrayEquals(new String[]{"中中", "中中", "中"}, MenuScreen.wrapText("中中中中中", font, 2 * w));
        // '。' may not start a line, so the second '中' moves down with it.
        assertArrayEquals(new String[]{"中", "中。"}, MenuScreen.wrapText("中中。", font, 2 * w));
        // \r\n is one break, a blank line is kept, and the final newline adds no empty line.
        assertArrayEquals(new String[]{"ab", "", "c"}, MenuScreen.wrapText("ab\r\n\nc\n", font, 100));
        assertEquals(0, MenuScreen.wrapText("", font, 100).length);
    }

    @Test
    public void theStateStackReturnsThroughSavedStatesAndIgnoresAFifthPush() throws Exception {
        // popState is private and called by reflection; pops return 5, then 2, then 0 once the
        // stack is empty.
        MenuScreen menu = new MenuScreen(Host.screen());
        Method pop = MenuScreen.class.getDeclaredMethod("popState");
        pop.setAccessible(true);
        menu.state = 2;
        menu.pushState((byte) 5);
        menu.pushState((byte) 3);
        assertEquals(3, menu.state);
        pop.invoke(menu);
        assertEquals(5, menu.state);
        pop.invoke(menu);
        assertEquals(2, menu.state);
        pop.invoke(menu);
        assertEquals(0, menu.state);
        menu.state = 2;
        // From state 2, pushes of 3 to 6 fill the four slots with 2, 3, 4, 5 and leave state 6, so
        // the push of 7 is dropped.
        for (int i = 3; i <= 7; i++) {
            menu.pushState((byte) i);
        }
        assertEquals(6, menu.state);
        assertArrayEquals(new byte[]{2, 3, 4, 5}, menu.stateStack);
    }

    @Test
    public void recordsAreFramedByTagAndReplacedInPlace() {
        AudioManager audio = new AudioManager();
        assertNull(audio.readSaveRecord("rules", (byte) 1));
        audio.writeSaveRecord("rules", (byte) 1, new byte[]{5, 6});
        audio.writeSaveRecord("rules", (byte) 2, new byte[]{7});
        // Rewriting tag 1 with one byte replaces its two and leaves tag 2 intact; tag 3 was never
        // written, so it reads null.
        audio.writeSaveRecord("rules", (byte) 1, new byte[]{9});
        assertArrayEquals(new byte[]{9}, audio.readSaveRecord("rules", (byte) 1));
        assertArrayEquals(new byte[]{7}, audio.readSaveRecord("rules", (byte) 2));
        assertNull(audio.readSaveRecord("rules", (byte) 3));
    }

    /** A player that records the calls made on it. */
    private static Player recorder(List<String> calls, String name) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                (proxy, method, args) -> {
                    // Each call is logged as name.method plus its first argument, so
                    // setMediaTime(0) becomes p.setMediaTime0; calls return 0 for long and int and
                    // null otherwise.
                    calls.add(name + "." + method.getName() + (args == null ? "" : "" + args[0]));
                    Class<?> type = method.getReturnType();
                    return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                });
    }

    @Test
    public void aOneShotTrackWaitsFiveSecondsWhileTrackZeroAlwaysTakesOver() {
        List<String> calls = new ArrayList<>();
        AudioManager audio = new AudioManager();
        for (int i = 0; i < 7; i++) {
            audio.players[i] = recorder(calls, "p" + i);
        }
        audio.playTrack(3);
        // Within five seconds of track 3 starting, track 4 is ignored; moving lastStartTime back
        // 6000 ms lets it stop 3 and start, and track 0 then takes over at once.
        audio.playTrack(4);
        assertEquals(3, audio.currentTrack);
        audio.lastStartTime -= 6000;
        audio.playTrack(4);
        audio.playTrack(0);
        assertEquals(0, audio.currentTrack);
        assertEquals("[p3.start, p3.stop, p4.start, p4.stop, p0.start]", calls.toString());
    }

    @Test
    public void atItsEndTrackZeroRewindsAndRestartsWhileOthersRewindAndClear() {
        List<String> calls = new ArrayList<>();
        AudioManager audio = new AudioManager();
        Player player = recorder(calls, "p");
        audio.currentTrack = 0;
        // At its end track 0 rewinds and starts again; track 5 only rewinds and currentTrack
        // becomes -1, while the started event adds no call.
        audio.playerUpdate(player, "endOfMedia", null);
        assertEquals(0, audio.currentTrack);
        audio.currentTrack = 5;
        audio.playerUpdate(player, "started", null);
        audio.playerUpdate(player, "endOfMedia", null);
        assertEquals(-1, audio.currentTrack);
        assertEquals("[p.setMediaTime0, p.start, p.setMediaTime0]", calls.toString());
    }
}
