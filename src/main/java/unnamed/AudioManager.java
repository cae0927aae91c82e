/*
 * Loads MIDI tracks and packed resources from the JAR, and stores small tagged records in RMS.
 * Resource files are read whole into a static Hashtable keyed by path, so loadPackageIndex and
 * each readPackedEntry reopen /data.pkg from memory. loadPackageIndex must run before
 * readPackedEntry or getResourceStream, because it fills the static name and offset tables they
 * search. Players built by loadAllPlayers are started one at a time by playTrack and are looped or
 * cleared by playerUpdate. Save data lives in store "p" and the sound flag in store "set", each as
 * a record whose first byte is a tag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AudioManager implements PlayerListener {

    public Player[] players;                    // per-track players (null until loaded)
    public int currentTrack;                    // active track; -1 = none
    public long lastStartTime;                  // ms timestamp of last track start

    /**
     * Values are whole-file byte arrays; a path stays cached until clearCache, which
     * GameScreen.releaseScene calls.
     */
    private static Hashtable resourceCache;     // shared across instances; cleared by clearCache()

    public static String[] resourceNames;       // packed toc: resource names
    /**
     * resourceOffsets[i] is the absolute file position of the two-byte length prefix of entry
     * resourceNames[i].
     */
    public static int[] resourceOffsets;        // parallel toc: byte offsets into the pkg

    private static String dataPath = "/data.pkg";  // packaged resources file

    static {
        resourceNames = null;
        resourceOffsets = null;
        resourceCache = new Hashtable();
    }

    public AudioManager() {
        players = new Player[7];
        currentTrack = -1;
    }

    public void clearCache() {
        resourceCache.clear();
    }

    public void deleteSaveStore() {
        try {
            RecordStore.deleteRecordStore("p");
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the stream in 256-byte chunks and returns null once the running total reaches 158000,
     * so a resource of that size or larger is never returned.
     */
    public byte[] readAllBytes(DataInputStream stream) throws Throwable {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int totalRead = 0;
        int bytesRead;
        byte[] chunk = new byte[256];
        while ((bytesRead = stream.read(chunk)) != -1) {
            totalRead += bytesRead;
            if (totalRead >= 158000) {
                return null;
            }
            bos.write(chunk, 0, bytesRead);
        }
        byte[] result = bos.toByteArray();
        bos.close();
        return result;
    }

    public InputStream getResourceStream(String resourceName) {
        return new ByteArrayInputStream(readPackedEntry(resourceName));
    }

    /**
     * Searches the name table in order. On a match it skips the cached package to the entry's
     * offset, reads an unsigned 16-bit length and then exactly that many bytes. It returns null
     * when the name is absent or a read fails.
     */
    public byte[] readPackedEntry(String entryName) {
        int count = resourceNames.length;
        for (int i = 0; i < count; ++i) {
            if (entryName.equals(resourceNames[i])) {
                DataInputStream stream = null;
                try {
                    stream = new DataInputStream(openCachedResource(dataPath));
                    stream.skip(resourceOffsets[i]);
                    // Masking makes the length unsigned, so prefixes up to 65535 do not turn
                    // negative.
                    int len = 0xFFFF & stream.readShort();
                    byte[] buffer = new byte[len];
                    stream.readFully(buffer);
                    return buffer;
                } catch (Throwable ignored) {
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wraps cached bytes in a new stream when they are present; otherwise it reads the JAR
     * resource once, caches it and wraps it. A missing resource or a null from readAllBytes, which
     * Hashtable.put rejects, ends in the catch, so the call returns null and nothing is cached.
     */
    public InputStream openCachedResource(String resourceName) throws Throwable {
        byte[] cachedBytes = (byte[]) resourceCache.get(resourceName);
        if (cachedBytes != null) {
            return new ByteArrayInputStream(cachedBytes);
        }
        InputStream raw = null;
        try {
            raw = getClass().getResourceAsStream(resourceName);
            DataInputStream dataStream = new DataInputStream(raw);
            byte[] resourceBytes = readAllBytes(dataStream);
            resourceCache.put(resourceName, resourceBytes);
            return new ByteArrayInputStream(resourceBytes);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Skips a 12-byte header and reads a 16-bit size for the name block, then a count and that
     * many UTF names. The cursor jumps past the name block by its stated size, so that size must
     * cover the count and the names for the offsets to match the entries.
     */
    public void loadPackageIndex() throws Throwable {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(openCachedResource(dataPath));
            int cursor = 0;
            stream.skip(12);
            cursor += 12;
            int namesLen = stream.readShort();
            cursor += namesLen + 2;
            int count = stream.readShort();
            resourceNames = new String[count];
            resourceOffsets = new int[count];
            for (int i = 0; i < count; ++i) {
                resourceNames[i] = stream.readUTF();
            }
            for (int i = 0; i < count; ++i) {
                // Each entry is a 2-byte length followed by its data. An entry at 44 with length
                // 100 puts the next one at 44 + 2 + 100 = 146.
                resourceOffsets[i] = cursor;
                int rsLen = 0xFFFF & stream.readShort();
                cursor += rsLen;
                stream.skip(rsLen);
                cursor += 2;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void loadAllPlayers() {
        for (int i = 0; i < 7; ++i) {
            loadPlayer(i);
        }
    }

    /**
     * Checks only for the save-state store "p". A null list or an RMS error counts as no save.
     */
    public boolean hasSaveStore() {
        try {
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames == null) {
                return false;
            }
            for (int i = 0; i < storeNames.length; ++i) {
                if (storeNames[i].equals("p")) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Opens the store without creating it and returns the bytes after the tag of the first record
     * whose first byte equals the tag. It returns null if the store is missing, no record matches
     * or RMS fails.
     */
    public byte[] readSaveRecord(String storeName, byte tag) {
        RecordStore store = null;
        byte[] result = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                if (record.length > 0 && record[0] == tag) {
                    result = record;
                    break;
                }
            }
            enumeration.destroy();
            if (result == null) {
                return null;
            }
            byte[] payload = new byte[result.length - 1];
            System.arraycopy(result, 1, payload, 0, result.length - 1);
            return payload;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public byte[] readSaveState() {
        return readSaveRecord("p", (byte) 0);
    }

    public void loadSoundFlag() {
        // Only a first byte of 1 turns sound on; when no record is saved, soundOn keeps its
        // current value.
        byte[] bytes = readSaveRecord("set", (byte) 0);
        if (bytes != null && bytes.length > 0) {
            GameScreen.soundOn = bytes[0] == 1;
        }
    }

    public boolean isLoopingTrack(int trackId) {
        return trackId == 0; // only track 0 loops
    }

    /**
     * Stops the current track first, so only one player runs at a time. If the player is null or
     * fails, currentTrack stays -1 and the error is printed.
     */
    public void playTrack(int trackId) {
        try {
            if (currentTrack != -1 && !isLoopingTrack(trackId) && System.currentTimeMillis() - lastStartTime < 5000L) {
                return; // a non-looping track does not interrupt one started less than 5s ago
            }
            stopTrack();
            players[trackId].start();
            currentTrack = trackId;
            lastStartTime = System.currentTimeMillis();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Handles only END_OF_MEDIA. Track 0 is rewound and restarted. Any other track is rewound and
     * currentTrack is cleared, so the next request is not held back by the 5-second rule.
     */
    public void playerUpdate(Player player, String eventType, Object arg) {
        if (END_OF_MEDIA.equals(eventType)) {
            if (currentTrack == -1) {
                return;
            }
            if (isLoopingTrack(currentTrack)) {
                try {
                    player.setMediaTime(0L);
                    player.start();
                } catch (Throwable ignored) {
                }
            } else {
                currentTrack = -1;
                try {
                    player.setMediaTime(0L);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Loads /s<id>.a (for example /s3.a) as MIDI, then realizes and prefetches it during loading.
     * Registering this object as the listener lets playerUpdate loop the track; any failure leaves
     * the slot null.
     */
    private void loadPlayer(int trackId) {
        try {
            DataInputStream stream = new DataInputStream(openCachedResource("/s" + trackId + ".a"));
            players[trackId] = Manager.createPlayer(stream, "audio/midi");
            players[trackId].realize();
            players[trackId].prefetch();
            players[trackId].addPlayerListener(this);
        } catch (Throwable ignored) {
        }
    }

    public void writeSaveState(byte[] data) {
        writeSaveRecord("p", (byte) 0, data);
    }

    public void saveSoundFlag() {
        writeSaveRecord("set", (byte) 0, new byte[]{GameScreen.soundOn ? (byte) 1 : (byte) 0});
    }

    /**
     * currentTrack is cleared even when there is no player, so the next playTrack skips the
     * 5-second hold.
     */
    public void stopTrack() {
        if (currentTrack != -1 && players[currentTrack] != null) {
            try {
                players[currentTrack].stop();
            } catch (Throwable ignored) {
            }
        }
        currentTrack = -1;
    }

    /**
     * Creates the store if needed and frames the payload behind its tag. It overwrites the first
     * record with that tag or else adds one, so tag 0 with {1} stores {0, 1}. It returns false on
     * any RMS failure.
     */
    public boolean writeSaveRecord(String storeName, byte tag, byte[] payload) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int existingId = -1;
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                byte[] record = store.getRecord(id);
                if (record.length > 0 && record[0] == tag) {
                    existingId = id;
                    break;
                }
            }
            enumeration.destroy();
            byte[] framed = new byte[payload.length + 1];
            System.arraycopy(payload, 0, framed, 1, payload.length);
            framed[0] = tag;
            if (existingId == -1) {
                store.addRecord(framed, 0, framed.length);
            } else {
                store.setRecord(existingId, framed, 0, framed.length);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
