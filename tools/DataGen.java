import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
