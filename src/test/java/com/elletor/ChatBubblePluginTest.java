/*
 * Drives the whole plugin through a StandInServer that loads it from the class path. Each test
 * gets a new server over a new temporary data folder and joins Budi as op (second argument true).
 * It then sends chat, commands, moves and ticks, and checks two things: the text displays in
 * server.world and the lines collected in server.output. Bubbles are spawned by a scheduled task,
 * so nearly every check of texts() comes after at least one server.tick. Settings are changed
 * either through config().set, which the next chat already sees, or by editing config.yml on disk
 * and then running /chatbubble reload.
 */
package com.elletor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.StandInServer.StandInDisplay;
import standin.StandInServer.StandInPlayer;

/** Each job through the plugin as the stand-in server loads it (plugin.yml and config.yml from the class path). */
class ChatBubblePluginTest {
    /**
     * Eye height of a player standing at y 64: 64 + 1.62 = 65.62. The bubble heights below add
     * their offsets to this, and the sound test looks for the same 65.62 in its output line.
     */
    private static final double EYE = 64 + 1.62;

    /**
     * JUnit makes a new folder for each test, so config.yml is written fresh from defaults every
     * time and edits never carry over between tests.
     */
    @TempDir
    File dir;
    StandInServer server;
    StandInPlayer budi;

    @BeforeEach
    void enable() throws Exception {
        server = new StandInServer(getClass().getClassLoader(), dir);
        // Op rights let Budi use the admin subcommands; Ani, who joins later with false, is
        // refused them.
        budi = server.join("Budi", true);
    }

    /**
     * Runs a command line as Budi, written without a leading slash.
     */
    private void cmd(String line) {
        server.dispatch(budi, line);
    }

    /**
     * Passes when every given line appears anywhere in server.output, in any order; on failure the
     * whole output is printed.
     */
    private void said(String... lines) {
        assertTrue(server.output.containsAll(List.of(lines)), () -> String.join("\n", server.output));
    }

    /**
     * Plain text of each display in the order of world.displays, so a bubble with a name line
     * reads "Budi\nhalo".
     */
    private List<String> texts() {
        return server.world.displays.stream().map(d -> PlainTextComponentSerializer.plainText().serialize(d.text())).toList();
    }

    /**
     * The data folder is named after the plugin inside the temp dir; tests read and edit this file
     * directly.
     */
    private Path configFile() {
        return dir.toPath().resolve("ChatBubblePlugin/config.yml");
    }

    /**
     * Values set here take effect on the next chat without a reload, which the stacking, name and
     * sound tests rely on.
     */
    private FileConfiguration config() {
        return server.plugin.getConfig();
    }

    @Test
    void enableWritesDefaultConfigBothCommandsAnswerAndDisableRemovesBubbles() throws Exception {
        String written = Files.readString(configFile());
        // Checks some defaults as raw text in the written file, so the exact spelling counts, for
        // example the color written as the quoted string "0,0,0".
        for (String key : List.of("max-characters: 100", "height-offset: 0.9", "line-spacing: 0.28", "color: \"0,0,0\"", "name: UI_BUTTON_CLICK")) {
            assertTrue(written.contains(key), key);
        }
        cmd("chatbubble status");
        cmd("bubbletoggle");
        said("[Budi] Bubble chat: ON", "[Budi] Chat bubble di atas kepalamu sekarang MATI.");

        // Budi has just toggled his own bubbles off, yet Ani's chat still gives one, so the toggle
        // is per player.
        server.chat(server.join("Ani", false), "halo");
        server.tick(1);
        assertEquals(List.of("halo"), texts());
        // Stopping the server must remove every display that is left.
        server.stop();
        assertTrue(server.world.displays.isEmpty());
    }

    @Test
    void chatMakesBubbleThatFadesInFollowsAndExpires() throws Exception {
        server.chat(budi, "halo semua");
        said("<Budi> halo semua");
        // One tick runs the scheduled spawn; the new bubble starts fully transparent.
        server.tick(1);
        StandInDisplay display = server.world.displays.get(0);
        assertEquals(List.of("halo semua"), texts());
        assertEquals(0, display.getTextOpacity());

        // After 10 ticks in all the fade-in is done. Opacity is a signed byte, so full opacity
        // reads as -1 and & 0xFF turns it into 255. The height is 65.62 + 0.9 = 66.52.
        server.tick(9);
        assertEquals(255, display.getTextOpacity() & 0xFF);
        assertEquals(EYE + 0.9, display.getLocation().getY(), 1e-9);

        // The bubble follows the move on the next tick: x becomes 10 and y becomes 70 + 1.62 + 0.9
        // = 72.52.
        budi.move(10, 70, 0);
        server.tick(1);
        assertEquals(10, display.getLocation().getX());
        assertEquals(70 + 1.62 + 0.9, display.getLocation().getY(), 1e-9);

        // Ticks so far: 1 + 9 + 1 = 11, and 89 more make 100 with the bubble still alive; tick 101
        // kills it and drops it from the world list.
        server.tick(89);
        assertFalse(display.isDead());
        server.tick(1);
        assertTrue(display.isDead());
        assertTrue(server.world.displays.isEmpty());

        // The event is called directly, already cancelled, instead of through server.chat, and it
        // must give no bubble.
        AsyncChatEvent muted = new AsyncChatEvent(budi, Component.text("dibungkam"));
        muted.setCancelled(true);
        server.callEvent(muted);
        server.tick(1);
        assertTrue(server.world.displays.isEmpty());
    }

    @Test
    void bubblesStackNewestLowestDropOldestAndCutLongMessages() throws Exception {
        // With max-stack 2 only the last two of the three messages stay. With max-characters 5,
        // "tiga panjang" keeps its first five characters "tiga " and gains "...", giving "tiga
        // ...".
        config().set("settings.bubble-chat.max-stack", 2);
        config().set("settings.bubble-chat.max-characters", 5);
        for (String message : List.of("satu", "dua", "tiga panjang")) {
            server.chat(budi, message);
            server.tick(1);
        }
        // The extra 10 ticks finish the fade-in. The older "dua" then sits one line-spacing
        // higher, at 65.62 + 0.9 + 0.28 = 66.80, and the newest at 66.52.
        server.tick(10);
        assertEquals(List.of("dua", "tiga ..."), texts());
        assertEquals(EYE + 0.9 + 0.28, server.world.displays.get(0).getLocation().getY(), 1e-9);
        assertEquals(EYE + 0.9, server.world.displays.get(1).getLocation().getY(), 1e-9);
    }

    @Test
    void normalChatOffHidesTheLineButNotTheBubble() throws Exception {
        cmd("chatbubble chat off");
        said("[Budi] Chat normal sekarang: OFF");
        // The chat switch must be saved to config.yml, not only kept in memory.
        assertTrue(Files.readString(configFile()).contains("enabled: false"));
        server.chat(budi, "rahasia");
        server.tick(1);
        // With normal chat off, the chat line is missing from output but the bubble still appears.
        assertFalse(server.output.contains("<Budi> rahasia"));
        assertEquals(List.of("rahasia"), texts());

        cmd("chatbubble chat on");
        server.chat(budi, "terbuka");
        said("<Budi> terbuka");
    }

    @Test
    void adminSubCommandsSaveReloadAndReport() throws Exception {
        cmd("chatbubble bubble off");
        server.chat(budi, "tidak terlihat");
        server.tick(1);
        assertTrue(server.world.displays.isEmpty());

        cmd("chatbubble bubble on");
        // The new height applies to the next bubble without a reload: 65.62 + 1.2 = 66.82 once the
        // fade-in ticks have passed.
        cmd("chatbubble height 1.2");
        server.chat(budi, "lebih tinggi");
        server.tick(10);
        assertEquals(EYE + 1.2, server.world.displays.get(0).getLocation().getY(), 1e-9);
        said("[Budi] Bubble chat sekarang: OFF", "[Budi] Bubble chat sekarang: ON",
                "[Budi] Jarak bubble dari kepala sekarang: 1.2 block (langsung berlaku, tidak perlu restart).");

        // The replace only matches because the height command saved "height-offset: 1.2" to disk;
        // after reload, status must report the 2.0 written here.
        Files.writeString(configFile(), Files.readString(configFile()).replace("height-offset: 1.2", "height-offset: 2.0"));
        cmd("chatbubble reload");
        cmd("chatbubble status");
        said("[Budi] Config ChatBubblePlugin berhasil di-reload.", "[Budi] Jarak bubble dari kepala: 2.0 block");

        // A bare /chatbubble and an unknown subcommand both print the help header, so it must
        // appear exactly twice.
        cmd("chatbubble");
        cmd("chatbubble apa");
        assertEquals(2, server.output.stream().filter("[Budi] --- ChatBubblePlugin ---"::equals).count());
    }

    @Test
    void chatbubbleWithoutAdminIsRefused() {
        // Ani joined without op. Because getBoolean is given false as its default, a missing key
        // would also fail the check that the setting stayed true.
        server.dispatch(server.join("Ani", false), "chatbubble bubble off");
        said("[Ani] Kamu tidak punya izin untuk perintah ini.");
        assertTrue(config().getBoolean("settings.bubble-chat.enabled", false));
    }

    @Test
    void tabCompletesSubCommandsAndTheirValues() {
        // Completion matches by prefix regardless of case ("B" gives bubble), offers on/off and
        // sample heights, and gives nothing after the last argument a subcommand takes.
        assertEquals(List.of("reload", "bubble", "chat", "height", "status"), server.tabComplete(budi, "chatbubble "));
        assertEquals(List.of("bubble"), server.tabComplete(budi, "chatbubble B"));
        assertEquals(List.of("on", "off"), server.tabComplete(budi, "chatbubble chat o"));
        assertEquals(List.of("1.2", "1.5"), server.tabComplete(budi, "chatbubble height 1"));
        assertEquals(List.of(), server.tabComplete(budi, "chatbubble status x"));
    }

    @Test
    void bubbletoggleHidesAndBringsBackOwnBubblesAndRefusesConsole() throws Exception {
        server.chat(budi, "satu");
        server.tick(1);
        // Turning bubbles off also removes the bubble already shown, and no new chat gives one
        // until he turns them back on.
        cmd("bubbletoggle");
        assertTrue(server.world.displays.isEmpty());
        server.chat(budi, "dua");
        server.tick(1);
        assertTrue(server.world.displays.isEmpty());

        cmd("bubbletoggle");
        server.chat(budi, "tiga");
        server.tick(1);
        assertEquals(List.of("tiga"), texts());
        said("[Budi] Chat bubble di atas kepalamu sekarang MATI.", "[Budi] Chat bubble di atas kepalamu sekarang NYALA.");

        // The console is refused because the toggle only works for a player.
        server.dispatch(server.console, "bubbletoggle");
        said("[console] Perintah ini hanya bisa dipakai oleh pemain.");
    }

    @Test
    void quittingRemovesThePlayersBubbles() throws Exception {
        server.chat(budi, "dadah");
        server.tick(1);
        // No tick is needed: quitting must clear the player's bubbles at once.
        server.quit(budi);
        assertTrue(server.world.displays.isEmpty());
    }

    @Test
    void badOnOffWordsAndNumbersAnswerUsageAndChangeNothing() {
        // Each bad value must only print usage; the status below then shows the defaults
        // unchanged.
        cmd("chatbubble bubble mungkin");
        cmd("chatbubble chat");
        cmd("chatbubble height tinggi");
        said("[Budi] Gunakan: /chatbubble bubble <on|off>", "[Budi] Gunakan: /chatbubble chat <on|off>",
                "[Budi] Angka tidak valid. Gunakan: /chatbubble height <angka>");
        cmd("chatbubble status");
        said("[Budi] Bubble chat: ON", "[Budi] Chat normal: ON", "[Budi] Jarak bubble dari kepala: 0.9 block");
    }

    @Test
    void showNamePutsTheNameLineAboveTheMessage() throws Exception {
        config().set("settings.bubble-chat.show-name-in-bubble", true);
        server.chat(budi, "halo");
        server.tick(1);
        // The sender's name goes on its own line above the message, joined by a newline.
        assertEquals(List.of("Budi\nhalo"), texts());
    }

    @Test
    void soundPlaysWhenEnabledAndAnUnknownNameWarnsOnceAndPlaysNothing() throws Exception {
        config().set("settings.bubble-chat.sound.enabled", true);
        server.chat(budi, "ding");
        server.tick(1);
        config().set("settings.bubble-chat.sound.name", "BUKAN_SUARA");
        server.chat(budi, "satu");
        server.chat(budi, "dua");
        server.tick(1);
        // Only the first message plays UI_BUTTON_CLICK at Budi's eye location. After the name is
        // set to an unknown sound, two more messages give a single warning and play no further
        // click, so each count is exactly 1.
        assertEquals(1, server.output.stream().filter(line -> line.startsWith("[sound] UI_BUTTON_CLICK at 0.00, 65.62")).count());
        assertEquals(1, server.output.stream().filter(line -> line.contains("WARNING: Nama suara 'BUKAN_SUARA'")).count());
    }
}
