import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's sample data: flat-colour placeholder images, short MIDI tracks and the packed
 * stage data. Run from the project root: java tools/DataGen.java src/main/resources
 */
public class DataGen {

    private static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        writeMenuData();
        writeStageSprites();
        writePackage();
    }

    /** Splash images, the menu background and items, and the seven tracks. */
    private static void writeMenuData() throws Exception {
        write("logo0.png", png(120, 60, 0x3060c0));
        write("logo1.png", png(140, 70, 0xc06030));
        write("splash.png", png(176, 208, 0x202020));
        write("menuback.png", png(176, 104, 0x584020));
        // two frames side by side: 0 normal, 1 selected
        write("menuitem.png", strip(new int[]{0x805020, 0xd09030}, 96, 20));
        write("menuitem.s", new byte[]{1, 0, 96, 20});
        // track 0 loops in the menus, 1 and 2 are the stage results, 3 to 6 the attack sounds
        write("s0.a", midi(new int[]{60, 64, 67, 72, 67, 64}, 240));
        write("s1.a", midi(new int[]{67, 72, 76}, 200));
        write("s2.a", midi(new int[]{60, 67, 72, 76, 79}, 200));
        for (int i = 3; i <= 6; i++) {
            write("s" + i + ".a", midi(new int[]{40 + i * 4}, 60));
        }
    }

    /** Status bar, projectiles, items, platform, the two traps and the animated object. */
    private static void writeStageSprites() throws Exception {
        write("hmp.png", png(100, 16, 0x303030));
        write("toss0.png", png(8, 4, 0xe0e0e0));
        write("toss1.png", png(10, 6, 0xe08080));
        // item kinds 0, 1 and 2
        write("an1.png", strip(new int[]{0x40c040, 0x40c0c0, 0xc040c0}, 8, 8));
        write("an1.s", new byte[]{1, 0, 8, 8});
        write("an2.png", png(24, 6, 0x806040));
        // traps: frame 0 idle, frame 1 active
        write("an3.png", strip(new int[]{0x606060, 0xff4040}, 8, 6));
        write("an3.s", new byte[]{1, 0, 8, 6});
        write("an4.png", strip(new int[]{0x505070, 0xff8000}, 16, 6));
        write("an4.s", new byte[]{1, 0, 16, 6});
        // the animated object's three frames
        write("an5.png", strip(new int[]{0xffff00, 0xffa000, 0xff6000}, 8, 8));
        write("an5.s", new byte[]{1, 0, 8, 8});
    }

    private static final List<String> names = new ArrayList<>();
    private static final List<byte[]> entries = new ArrayList<>();

    /** data.pkg: stage info, tiles, maps, and the hero's and enemies' animations, sprites and images. */
    private static void writePackage() throws Exception {
        String[] stageNames = {"训练场", "码头", "赌场", "擂台"};
        int[][] tileColours = {
            {0x87ceeb, 0x8b5a2b, 0x707070, 0x303030},
            {0x4060a0, 0x5a4030, 0x806040, 0x202020},
            {0x402040, 0x603030, 0x905050, 0x202020},
            {0x203040, 0x404040, 0x806020, 0x101010}
        };
        for (int stage = 0; stage < 4; stage++) {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(info);
            out.writeShort(0);
            out.writeShort(30 + stage);
            out.writeShort(0);
            out.writeByte(stage == 0 ? 2 : 1);
            out.writeUTF(stageNames[stage]);
            out.writeUTF("");
            entry(stage + ".si", info.toByteArray());
            entry((30 + stage) + ".png", strip(tileColours[stage], 8, 8));
            // tiles: 0 sky, 1 ground and 2 block (both solid), 3 bar
            entry("stage_" + stage + ".s", new byte[]{1, 4, 8, 8, 0, 0, 1, (byte) 0x80, 2, (byte) 0x80, 3, 0});
        }
        entry("map_0_0.m", trainingGround());
        entry("map_0_1.m", fightSection(64, 0, new int[]{1, 2, 3}, 0));
        entry("map_1_0.m", fightSection(90, 1, new int[]{4, 5, 6}, 7));
        entry("map_2_0.m", fightSection(90, 2, new int[]{8, 9, 10}, 11));
        entry("map_3_0.m", fightSection(90, 3, new int[]{8, 9, 10}, 12));
        writeHero();
        int[] colours = {0, 0xc03030, 0x30a030, 0x3030c0, 0xa0a030, 0xa030a0, 0x30a0a0, 0xff2020,
                         0x905020, 0x209050, 0x502090, 0xff2080, 0xff8020};
        for (int kind = 1; kind <= 12; kind++) {
            writeEnemy(kind, colours[kind], kind == 7 || kind == 11 || kind == 12, kind >= 8 && kind <= 10);
        }

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(block);
        index.writeShort(names.size());
        for (String name : names) {
            index.writeUTF(name);
        }
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pkg);
        out.write(new byte[12]);
        // the names-block length covers the count and the names
        out.writeShort(block.size());
        out.write(block.toByteArray());
        for (byte[] data : entries) {
            out.writeShort(data.length);
            out.write(data);
        }
        write("data.pkg", pkg.toByteArray());
    }

    static void entry(String name, byte[] data) {
        names.add(name);
        entries.add(data);
    }

    /**
     * Stage 0, section 0: every kind of map object, a ledge under a slab that ends at a tower, a
     * bar, a lift up to a high block with a long drop behind it, a pit crossed on a moving
     * platform, and the stage's three enemy kinds before the exit.
     */
    static byte[] trainingGround() throws IOException {
        Section map = new Section(120);
        map.object(0, 3, 21, 0, 20, 18, 116, 21);
        map.object(2, 6, 21, "这里是训练场，先熟悉一下拳脚。", "按5键出拳，按2键跳跃，按1、3键向左右跳。");
        map.item(0, 9);
        map.item(1, 11);
        map.item(2, 13);
        map.object(4, 17, 21, 2);
        map.object(5, 22, 21, 2);
        map.object(9, 25, 18, 5, 3);
        // a slab with a ledge under it, ending at a tower that can be climbed
        map.slab(30, 34);
        map.fill(35, 38, 17, 21, 2);
        map.marker(39, 17, 1, 0);
        // a bar
        map.fill(44, 45, 16, 16, 3);
        map.marker(44, 17, 0, 1);
        map.marker(45, 17, 0, 1);
        // a lift up to a high block, and a drop of six tiles behind it
        map.object(10, 50, 21, 1, 50, 15);
        map.fill(53, 58, 16, 21, 2);
        // a pit, crossed on a moving platform
        map.fill(68, 73, 22, 25, 0);
        map.object(10, 63, 21, 0, 74, 21);
        map.spawn(1, 85, false);
        map.spawn(2, 95, false);
        map.spawn(3, 105, false);
        return map.bytes();
    }

    /**
     * A plain section: the three enemy kinds, an item, and a boss before the exit where boss is not
     * 0. Stage 0's has a slab with a ledge under it that the first enemy can walk up to.
     */
    static byte[] fightSection(int width, int stage, int[] kinds, int boss) throws IOException {
        Section map = new Section(width);
        map.object(0, 3, 21, 0, 30, 18, width - 4, 21);
        if (stage > 0) {
            map.object(2, 6, 21, "来到了第" + (stage + 1) + "关。", "打败这里的头目才能离开。");
        } else {
            map.slab(12, 16);
        }
        map.item(1, 26);
        for (int i = 0; i < kinds.length; i++) {
            map.spawn(kinds[i], 20 + i * 13, false);
        }
        if (boss != 0) {
            map.spawn(boss, width - 16, true);
        }
        return map.bytes();
    }

    /** One stage section in loadMap's layout; rows 22 to 25 are ground. */
    static class Section {
        final int width;
        final byte[][] tiles;
        final ByteArrayOutputStream objects = new ByteArrayOutputStream();
        final ByteArrayOutputStream spawns = new ByteArrayOutputStream();
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
        final ByteArrayOutputStream markers = new ByteArrayOutputStream();
        int objectCount;

        Section(int width) {
            this.width = width;
            tiles = new byte[26][width];
            fill(0, width - 1, 22, 25, 1);
        }

        void fill(int x0, int x1, int y0, int y1, int tile) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    tiles[y][x] = (byte) tile;
                }
            }
        }

        /** Byte parameters are Integers, string parameters Strings. */
        void object(int type, int x, int y, Object... params) throws IOException {
            DataOutputStream out = new DataOutputStream(objects);
            out.writeByte(objectCount++);
            out.writeByte(type);
            out.writeByte(x);
            out.writeByte(y);
            out.writeShort(0);
            out.writeByte(params.length);
            for (Object param : params) {
                if (param instanceof String) {
                    out.writeByte(3);
                    out.writeUTF((String) param);
                } else {
                    out.writeByte(0);
                    out.writeByte((Integer) param);
                }
            }
        }

        /** An enemy standing on the ground; a boss's death unlocks the last section's exit. */
        void spawn(int kind, int x, boolean boss) {
            spawns.write(spawns.size() / 7 + 1);
            spawns.write(kind);
            spawns.write(x);
            spawns.write(21);
            spawns.write(0);
            spawns.write(boss ? 1 : 0);
            spawns.write(0);
        }

        void item(int kind, int x) {
            items.write(new byte[]{0, (byte) kind, (byte) x, 21}, 0, 4);
        }

        /** Block tiles on row 16 from x0 to x1, with a ledge under each. */
        void slab(int x0, int x1) {
            fill(x0, x1, 16, 16, 2);
            for (int x = x0; x <= x1; x++) {
                marker(x, 17, 0, 0);
            }
        }

        /** Side 1 is grabbed facing left, 2 facing right, 0 either way; flag 1 makes a bar. */
        void marker(int x, int y, int side, int flag) {
            markers.write(new byte[]{(byte) x, (byte) y, (byte) side, (byte) flag}, 0, 4);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (byte[] row : tiles) {
                raw.write(row);
            }
            byte[] packed = pack(raw.toByteArray());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            out.writeByte(width);
            out.writeByte(tiles.length);
            out.writeShort(0);
            out.writeShort(packed.length);
            out.write(packed);
            out.writeByte(objectCount);
            out.write(objects.toByteArray());
            out.writeByte(spawns.size() / 7);
            out.write(spawns.toByteArray());
            out.writeByte(items.size() / 4);
            out.write(items.toByteArray());
            out.writeByte(markers.size() / 4);
            out.write(markers.toByteArray());
            return data.toByteArray();
        }
    }

    /** Run-length coding: a byte of 208 or more repeats the next byte (value - 205) times. */
    static byte[] pack(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; ) {
            int run = 1;
            while (i + run < raw.length && raw[i + run] == raw[i] && run < 50) {
                run++;
            }
            if (run >= 3) {
                out.write(205 + run);
                out.write(raw[i]);
                i += run;
            } else {
                out.write(raw[i]);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** The hero: 0.ani, its sprites 100.ico, frames 200.s and image 512.png. */
    static void writeHero() throws IOException {
        // frames: stand, crouch, attack, dead, wave, slash, burst
        int[][] frames = {{14, 28}, {14, 18}, {18, 26}, {28, 10}, {12, 8}, {16, 20}, {24, 24}};
        int[] body = {0, -28, 14, -2};
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ico);
        out.writeShort(200);
        out.writeByte(8);
        sprite(out, 0, 0, -28, body, null);                           // 0 stand
        sprite(out, 1, 0, -18, new int[]{0, -18, 14, -2}, null);      // 1 crouch
        sprite(out, 0, -8, 2, new int[]{-8, 2, 6, 30}, null);         // 2 hang, origin at the hands
        sprite(out, 2, 0, -26, body, new int[]{14, -24, 30, -4});     // 3 attack
        sprite(out, 3, -7, -10, new int[]{-7, -10, 21, -2}, null);    // 4 dead
        int[] wave = {0, -4, 12, 4};
        sprite(out, 4, 0, -4, wave, wave);                            // 5 wave
        int[] slash = {0, -10, 16, 10};
        sprite(out, 5, 0, -10, slash, slash);                         // 6 slash
        int[] burst = {-12, -24, 12, 0};
        sprite(out, 6, -12, -24, burst, burst);                       // 7 burst

        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(ani);
        a.writeShort(100);
        a.writeByte(24);
        move(a, 0, 0, 0, 0);                     // 0 stand
        move(a, 0, 0, 1, 0);                     // 1 crouch
        move(a, 2, 0, 0, 1, 0, 1);               // 2 walk
        move(a, 4, 0, 0, 1, 0, 1);               // 3 run
        move(a, 1, 0, 1, 1, 1, 1);               // 4 crouch-walk
        move(a, 2, 0, 1, 1, 1, 1);               // 5 crouch-run
        move(a, 1, 0, 2, 1, 2, 1);               // 6 move along a ledge
        move(a, 2, -6, 0, 3, 0, 3, 0, 3, 0, 3);  // 7 jump
        move(a, 0, 0, 2, 2);                     // 8 hang
        move(a, 0, 0, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5); // 9 hang from a bar
        move(a, 0, 0, 3, 1, 3, 1, 3, 1);         // 10 attack
        move(a, 0, 0, 3, 1, 3, 1, 3, 1);         // 11 second attack
        move(a, 0, 0, 3, 2, 3, 2, 3, 2);         // 12 combo 9 # 0
        move(a, 0, 0, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1); // 13 combo # 0 9
        move(a, 0, 0, 3, 2, 3, 2, 3, 2);         // 14 combo 0 9 # # 9
        move(a, 0, 6, 0, 0);                     // 15 fall
        move(a, 0, 0, 4, 2, 4, 0);               // 16 die
        move(a, 0, 0, 1, 2, 2, 2);               // 17 grab the ledge from a crouch
        move(a, 2, 0, 0, 1, 0, 1, 0, 1);         // 18 climb up
        move(a, 0, 0, 2, 2, 2, 2);               // 19 turn on a bar
        move(a, 2, -4, 0, 3, 0, 3, 0, 3, 0, 3);  // 20 jump off a bar
        move(a, 4, 0, 5, 1, 5, 1, 5, 1, 5, 1);   // 21 wave
        move(a, 0, 0, 6, 1, 6, 1, 6, 1);         // 22 slash
        move(a, 0, 0, 7, 1, 7, 1, 7, 1);         // 23 burst
        writeActor(0, ani, ico, frames, 28, 28, 0x2040ff);
    }

    /** Enemy kind: idle, walk, attack, die and the heavy attack or attack effect. */
    static void writeEnemy(int kind, int colour, boolean boss, boolean effect) throws IOException {
        int w = boss ? 18 : 14;
        int h = boss ? 30 : 24;
        int[][] frames = {{w, h}, {w + 6, h}, {24, 8}, {16, 16}};
        int[] body = {0, -h, w, -2};
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ico);
        out.writeShort(200 + kind);
        out.writeByte(6);
        sprite(out, 0, 0, -h, body, null);                            // 0 stand
        sprite(out, 1, -6, -h, body, new int[]{-12, -20, 2, -6});     // 1 strike
        sprite(out, 1, -6, -h, body, null);                           // 2 wind-up
        sprite(out, 2, -5, -8, new int[]{-5, -8, 19, -1}, null);      // 3 dead
        sprite(out, 1, -6, -h, body, new int[]{-16, -h, 2, -4});      // 4 heavy strike
        int[] hit = {0, -8, 16, 8};
        sprite(out, 3, 0, -8, hit, hit);                              // 5 attack effect

        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(ani);
        a.writeShort(100 + kind);
        a.writeByte(5);
        move(a, 0, 0, 0, 3);
        move(a, -1, 0, 0, 2, 0, 2);
        // kinds with an attack effect strike through it, the others with their last frame
        move(a, 0, 0, 2, 2, 2, 2, effect ? 2 : 1, 2);
        move(a, 0, 0, 3, 2, 3, 2);
        if (effect) {
            move(a, 0, 0, 5, 1, 5, 1, 5, 1);
        } else {
            move(a, 0, 0, 2, 2, 4, 2, 4, 2);
        }
        writeActor(kind, ani, ico, frames, 24, 32, colour);
    }

    /** T.ani, then its .ico (100 + T), .s (200 + T) and image 512 + T, whose id opens the .s file. */
    static void writeActor(int type, ByteArrayOutputStream ani, ByteArrayOutputStream ico, int[][] frames,
                           int width, int height, int colour) throws IOException {
        entry(type + ".ani", ani.toByteArray());
        entry((100 + type) + ".ico", ico.toByteArray());
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sheet);
        // listed frames (format 2); format and reserved byte read together are the image id
        out.writeByte(2);
        out.writeByte(type);
        out.writeShort(frames.length);
        for (int[] frame : frames) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(frame[0]);
            out.writeByte(frame[1]);
            out.writeByte(0);
        }
        entry((200 + type) + ".s", sheet.toByteArray());
        entry((512 + type) + ".png", png(width, height, colour));
    }

    /** A sprite of one part, with a body box and, where given, an attack box. */
    static void sprite(DataOutputStream out, int frame, int x, int y, int[] body, int[] attack) throws IOException {
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(attack == null ? 0 : 1);
        out.writeShort(frame);
        out.writeShort(x);
        out.writeShort(y);
        for (int value : body) {
            out.writeByte(value);
        }
        if (attack != null) {
            for (int value : attack) {
                out.writeByte(value);
            }
        }
    }

    /** A move with its speed in pixels per tick, then (sprite, ticks) per frame. */
    static void move(DataOutputStream out, int xSpeed, int ySpeed, int... spriteTicks) throws IOException {
        out.writeByte(spriteTicks.length / 2);
        out.writeByte(0);
        out.writeShort(xSpeed * 16);
        out.writeShort(ySpeed * 16);
        out.writeShort(0);
        out.writeShort(0);
        for (int i = 0; i < spriteTicks.length; i += 2) {
            out.writeByte(spriteTicks[i]);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(spriteTicks[i + 1]);
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        return strip(new int[]{rgb}, width, height);
    }

    /** One flat-coloured frame per colour, side by side. */
    static byte[] strip(int[] colours, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width * colours.length, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colours.length; i++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(i * width + x, y, colours[i]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A type 0 MIDI file playing the notes one after another, each lasting ticks (480 per beat). */
    static byte[] midi(int[] notes, int ticks) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        long time = 0;
        for (int note : notes) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), time));
            time += ticks;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), time));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }
}
