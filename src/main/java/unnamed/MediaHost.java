/*
 * Connects a MIDP application to the device. It draws through an lcdui Graphics, plays sound
 * through MMAPI Players kept in a shared slot table, translates device key codes into an internal
 * code space with a per-group hold table, stores several small entries inside each record of one
 * record store, and runs the session lifecycle (pause, interrupt events, exit). Nearly all state
 * is static or lives in the shared Globals object, so globals must be set before any audio, key or
 * record helper runs. Most audio helpers synchronize on the PlaybackSlot from getCurrent(), which
 * is created lazily on first use. Record access has a fixed order: openRecordStore locates an
 * entry and sets the record fields, the caller reads or rewrites that entry, and the caller closes
 * the store. Key input goes from keyPressed/keyReleased to translateKey, then mapKeyCode, then
 * processQueue, which updates the KeyMap and notifies the host listener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * An instance wraps one Graphics target plus a width/height/depth triple; everything else in the
 * class is static state shared by all callers.
 */
public final class MediaHost {
    public int state;
    /**
     * Rectangle {x, y, width, height} built by copyParams, always starting at 0,0.
     */
    public short[] shorts;
    /**
     * Holds [width, height, depth]; getParams returns the copy held by the static instance.
     */
    private int[] params;
    public Graphics graphics;
    public static Globals globals;
    public static Object lock = new Object();
    public static Session midlet;
    public static KeyMap keyMap;
    public static Canvas canvas;
    public static boolean enabled = true;
    public static Session appState;
    public static MediaHost instance;
    public static long frameDelay = 25L;
    /**
     * Upper bound for every scan of a player table; each players array must hold at least this
     * many elements.
     */
    public static short maxSlots;
    /**
     * Zero-length payload used to pad the store with empty records until the wanted record id
     * exists.
     */
    private static byte[] emptyBytes;
    /**
     * The record fields are set together by openRecordStore and read by the save and load helpers
     * that call it next; they are not guarded, so record calls must not overlap across threads.
     */
    private static RecordStore recordStore;
    /**
     * Full content of the currently opened record, or null when that record has no data.
     */
    private static byte[] recordBuffer;
    /**
     * Offset of the located entry's type byte, or the buffer length when no entry of recordType
     * exists.
     */
    private static int recordPos;
    private static int recordId;
    private static int recordType;
    /**
     * True only when openRecordStore found an existing entry of the wanted type.
     */
    private static boolean recordOpen;

    static {
        short[] tmp;
        tmp = new short[2];
        tmp[0] = -1;
        tmp[1] = 0;
        short[] tmp1;
        tmp1 = new short[4];
        tmp1[0] = -1;
        tmp1[1] = -1;
        tmp1[2] = -1;
        tmp1[3] = -1;
        // The nested max calls reduce to 16.
        maxSlots = (short) Math.max(Math.max(Math.max(16, 0), 0), 1);
        tmp = new short[4];
        tmp[0] = -1;
        tmp[1] = -1;
        tmp[2] = -1;
        tmp[3] = -1;
        emptyBytes = new byte[0];
        recordStore = null;
        recordBuffer = null;
        // -1 marks that no record has been opened yet.
        recordPos = -1;
        recordId = -1;
        recordType = -1;
        recordOpen = false;
        tmp = new short[7];
        tmp[0] = -1;
        tmp[1] = -1;
        tmp[2] = 3;
        tmp[3] = -1;
        tmp[4] = -1;
        tmp[5] = -1;
        tmp[6] = -1;
        tmp = new short[2];
        tmp[0] = -1;
        tmp[1] = 0;
    }

    /**
     * Sizes the instance from the image with a depth of 24 and draws into the image's own
     * Graphics.
     */
    public static MediaHost create(Image source) {
        MediaHost instance = new MediaHost(source);
        return instance;
    }

    /**
     * graphics is not assigned here, so the drawing methods need graphics set before they are
     * called on an instance built this way.
     */
    public MediaHost(int[] size) {
        copyParams(size, this);
        Graphics3D.getInstance();
    }

    public final void drawEllipse(int i, int j, int k, int l) {
        // Graphics.drawArc outlines cover width+1 by height+1 pixels, so subtracting one keeps the
        // outline inside a k by l box. fillEllipse passes the size unchanged because fills cover
        // exactly width by height.
        graphics.drawArc(i, j, k - 1, l - 1, 0, 360);
    }

    public final void drawLine(int i, int j, int k, int l) {
        graphics.drawLine(i, j, k, l);
    }

    public final void drawRect(int i, int j, int k, int l) {
        // Same adjustment as drawEllipse: drawRect covers width+1 by height+1 pixels, so a 10x10
        // request draws a 10x10 outline.
        graphics.drawRect(i, j, k - 1, l - 1);
    }

    public final void fillEllipse(int i, int j, int k, int l) {
        graphics.fillArc(i, j, k, l, 0, 360);
    }

    public final void fillRect(int i, int j, int k, int l) {
        graphics.fillRect(i, j, k, l);
    }

    public final void fillTriangle(int i, int j, int k, int l, int i1, int j1) {
        graphics.fillTriangle(i, j, k, l, i1, j1);
    }

    public final void drawRegion(Image image, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // i1 arrives as 16.16 fixed point and only its integer part becomes the transform; for
        // example 0x00050000 becomes transform 5. The unsigned shift means a negative i1 yields a
        // large value instead of a negative one.
        graphics.drawRegion(image, i, j, k, l, i1 >>> 16, j1, k1, l1);
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final void setClip(int i, int j, int k, int l) {
        graphics.setClip(i, j, k, l);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void setColor(int i) {
        // Drops the top byte so only RGB reaches Graphics; for example 0xFF123456 sets 0x123456.
        graphics.setColor(0xffffff & i);
    }

    public final short[] getShorts() {
        // Returns the internal array itself, so changes by the caller alter this instance's
        // rectangle.
        return shorts;
    }

    private MediaHost(Image source) {
        copyParams(makeParams(source.getWidth(), source.getHeight()), this);
        Graphics3D.getInstance();

        graphics = source.getGraphics();
    }

    /**
     * src needs at least three elements. Width and height are narrowed to short, so values above
     * 32767 wrap in the rectangle while params keeps the full ints.
     */
    private static void copyParams(int[] src, MediaHost target) {
        target.params = new int[] { src[0], src[1], src[2] };
        short width = (short) src[0];
        short height = (short) src[1];
        target.shorts = new short[] { 0, 0, width, height };
    }

    /**
     * Climbs to the owning slot (state 2), secures a place in the shared player table for its
     * current entry and prefetches it, then starts the player with the slot's volume unless global
     * playback is paused. Only an entry whose player already exists and is REALIZED (200) goes
     * through table placement. Start failures retry the whole sequence up to 20 times per slot.
     */
    public static void startPlayback(PlaybackSlot slot) {
        // Assumes some ancestor has state 2; otherwise the walk reaches a null parent and throws.
        while (slot.state != 2) {
            slot = slot.parent;
        }

        while (true) {
            PlayerEntry entry = slot.current;
            if (getPlayerState(entry) == 200 && (entry.player != null || createPlayer(entry))) {
                PlaybackSlot global = getCurrent();
                // after a failure, free slots are no longer taken directly
                boolean useFreeSlot = true;
                boolean done = false;
                // Each pass re-reads the player state. After a successful prefetch the player is
                // PREFETCHED (300), so the next pass sets done and the loop ends.
                while (!done) {
                    try {
                        synchronized (global) {
                            if (entry.player.getState() != 300) {
                                PlaybackSlot table = global.table;
                                String mimeType = entry.mimeType;
                                boolean searchFree = useFreeSlot;
                                // candidateTick and candidate track the oldest occupied table
                                // entry seen before a type limit was reached; oldTick and oldIndex
                                // track the oldest entry of the same MIME type.
                                int candidateTick = 0x7fffffff;
                                int candidate = -1;
                                boolean limited = false;
                                PlayerEntry[] entries = table.players;
                                int oldTick = 0x7fffffff;
                                int oldIndex = -1;
                                // Counts earlier table entries whose mimeType is the same String
                                // instance, since the test uses == rather than equals.
                                short matches = 0;
                                int index;
                                search: {
                                    synchronized (getCurrent()) {
                                        for (int i = 0; i < maxSlots; i++) {
                                            if (entries[i] == null) {
                                                // An empty position is taken at once, ahead of any
                                                // eviction, but only while free slots are allowed
                                                // and no type limit has been hit yet in this scan.
                                                if (searchFree && !limited) {
                                                    index = i;
                                                    break search;
                                                }
                                            } else if (entries[i].mimeType == mimeType) {
                                                matches++;
                                            }

                                            // Once set, limited stays set for the rest of the
                                            // scan. MIDI becomes limited when the 16th same-type
                                            // entry is counted. WAV and AMR become limited at any
                                            // step where no same-type entry has been counted yet,
                                            // so a free position is only taken directly if it
                                            // comes before that step.
                                            if (mimeType.equals("audio/midi")) {
                                                if (matches == 16) {
                                                    limited = true;
                                                }
                                            } else if (mimeType.equals("audio/x-wav")) {
                                                if (matches == 0) {
                                                    limited = true;
                                                }
                                            } else if (mimeType.equals("audio/amr") && matches == 0) {
                                                limited = true;
                                            }

                                            // Records the oldest same-type entry; stamps grow with
                                            // each insert, so a smaller stamp means an older
                                            // entry.
                                            if (entries[i] != null && entries[i].mimeType == mimeType
                                                    && table.stamps[i] < oldTick) {
                                                oldTick = table.stamps[i];
                                                oldIndex = i;
                                            }

                                            if (table.stamps[i] < candidateTick && !limited && entries[i] != null) {
                                                candidateTick = table.stamps[i];
                                                candidate = i;
                                            }
                                        }

                                        // Under a type limit only the oldest entry of the same
                                        // type may be evicted; oldIndex stays -1 when there is
                                        // none, and then nothing is placed.
                                        if (limited) {
                                            candidate = oldIndex;
                                        }

                                        // If the entry being evicted is the one assigned to the
                                        // first entity's owning slot, it is only deallocated and
                                        // its position reused. Any other evicted entry is closed,
                                        // and closePlayer also removes it from the table.
                                        if (candidate != -1) {
                                            PlayerEntry releasePlayer = entries[candidate];
                                            // Runs exactly once, checking owner index 0.
                                            for (int ownerIndex = 0; ownerIndex <= 0; ownerIndex++) {
                                                if (getCurrent().entities[ownerIndex].parent.assigned.source == releasePlayer) {
                                                    try {
                                                        synchronized (getCurrent()) {
                                                            removeSlot(releasePlayer, getCurrent().table);
                                                            releasePlayer.player.deallocate();
                                                        }
                                                    } catch (Throwable t) {
                                                    }
                                                    index = candidate;
                                                    break search;
                                                }
                                            }
                                            closePlayer(releasePlayer);
                                        }
                                        // Stays -1 when no entry could be chosen, which skips the
                                        // prefetch below.
                                        index = candidate;
                                    }
                                }

                                // Prefetch happens before the entry is written, so a prefetch
                                // failure leaves the table position unchanged and falls into the
                                // catch below.
                                if (index != -1) {
                                    entry.player.prefetch();
                                    PlaybackSlot table2;
                                    synchronized (table2 = global.table) {
                                        table2.players[index] = entry;
                                        // The table's counter issues increasing stamps; for
                                        // example entries inserted when the counter reads 4 and
                                        // then 5 get stamps 4 and 5, so the first one is evicted
                                        // first.
                                        table2.stamps[index] = table2.retries++;
                                        continue;
                                    }
                                }
                            }
                            done = true;
                        }
                    } catch (Throwable t) {
                        // A failure in any step of this pass makes later passes skip empty
                        // positions and consider eviction only.
                        useFreeSlot = false;
                    }
                }
            }

            try {
                synchronized (getCurrent()) {
                    // Only a PREFETCHED player (300) is started; anything else returns without
                    // starting.
                    if (getPlayerState(entry) == 300) {
                        // While the global slot is paused, the player stays prefetched and is not
                        // started.
                        if (!getCurrent().paused) {
                            // Volume is applied right before start so a new or re-placed player
                            // uses the current level.
                            applyVolume(slot);
                            if (slot.restart) {
                                slot.restart = false;
                            }
                            entry.player.start();
                        }
                    }
                }
                return;
            } catch (Throwable t) {
                // slot.retries is reset to 0 by assignPlayer, so each newly assigned source gets a
                // fresh budget of 20 restarts.
                if (slot.retries < 20) {
                    slot.retries++;
                    continue;
                }
                return;
            }
        }
    }

    /**
     * Converts a raw device code into the internal code space. With shift held or latched, letters
     * are first folded to lowercase and some map to digits or symbols; for example 'R' (82)
     * becomes 114 and returns 49 ('1'). Other codes then go through fixed cases, printable ASCII
     * pass-through, a table for Latin-1 and currency codes, and last the canvas game action.
     */
    private static int mapKeyCode(int rawCode, Buffer keyState) {
        boolean shift = keyState.held || keyState.shifted;
        if (shift) {
            // Folds A–Z (65–90) to a–z by adding 32, so both cases share one shift table.
            int lower = (rawCode >= 65 && rawCode <= 90) ? (rawCode - 65 + 97) : rawCode;
            switch (lower) {
                case 33: return 41;
                case 39: return 38;
                case 44: return 59;
                case 46: return 58;
                case 63: return 40;
                case 64: return 47;
                case 98: return 56;
                case 102: return 52;
                case 103: return 53;
                case 104: return 54;
                case 105: return 43;
                case 106: return 35;
                case 107: return 95;
                case 109: return 48;
                case 110: return 57;
                case 111: return 61;
                case 114: return 49;
                case 116: return 50;
                case 117: return 42;
                case 118: return 55;
                case 121: return 51;
                default: break;
            }
        }
        if (rawCode == 10) {
            return 31;
        }
        // 144 and 145 are the codes translateKey uses to toggle shift and caps lock.
        if (rawCode == 99998) {
            return 144;
        }
        if (rawCode == 99999) {
            return 145;
        }
        if (rawCode == 32) {
            return 32;
        }
        if (rawCode == 35) {
            return 35;
        }
        if (rawCode == 42) {
            return 42;
        }
        // Digits pass through unchanged, so shifted letters that did not match the table still
        // reach this point and the ASCII check below.
        if (rawCode >= 48 && rawCode <= 57) {
            return 48 + (rawCode - 48);
        }
        int mapped = 0;
        switch (rawCode) {
            case 0: mapped = 0; break;
            case 35: mapped = 35; break;
            case 42: mapped = 42; break;
            default:
                // Printable ASCII 32–126 maps to itself.
                if (rawCode >= 32 && rawCode <= 126) {
                    mapped = rawCode;
                } else {
                    switch (rawCode) {
                        // 8 maps to 10 and 13 to 31; toDeviceKeyFromCode maps 10 back to 8 and 31
                        // back to 13. Both 128 and 8364 map to 15.
                        case 8: mapped = 10; break;
                        case 9: mapped = 32; break;
                        case 13: mapped = 31; break;
                        case 128: mapped = 15; break;
                        case 163: mapped = 16; break;
                        case 165: mapped = 17; break;
                        case 192: mapped = 18; break;
                        case 194: mapped = 19; break;
                        case 196: mapped = 29; break;
                        case 199: mapped = 20; break;
                        case 200: mapped = 21; break;
                        case 201: mapped = 22; break;
                        case 202: mapped = 23; break;
                        case 203: mapped = 24; break;
                        case 206: mapped = 25; break;
                        case 207: mapped = 26; break;
                        case 209: mapped = 30; break;
                        case 212: mapped = 27; break;
                        case 214: mapped = 28; break;
                        case 220: mapped = 127; break;
                        case 224: mapped = 128; break;
                        case 226: mapped = 129; break;
                        case 228: mapped = 130; break;
                        case 231: mapped = 132; break;
                        case 232: mapped = 131; break;
                        case 233: mapped = 133; break;
                        case 234: mapped = 134; break;
                        case 235: mapped = 135; break;
                        case 238: mapped = 136; break;
                        case 239: mapped = 137; break;
                        case 241: mapped = 140; break;
                        case 244: mapped = 138; break;
                        case 246: mapped = 139; break;
                        case 252: mapped = 141; break;
                        case 8364: mapped = 15; break;
                        default: mapped = 0; break;
                    }
                }

                // Codes without a mapping fall back to the canvas game action: UP to 1, LEFT to 3,
                // RIGHT to 4, DOWN to 2, FIRE to 7. If canvas is null or rejects the code, the
                // exception is swallowed and the result stays 0.
                if (mapped == 0) {
                    try {
                        int action = MediaHost.canvas.getGameAction(rawCode);
                        switch (action) {
                            case 1: mapped = 1; break;
                            case 2: mapped = 3; break;
                            case 5: mapped = 4; break;
                            case 6: mapped = 2; break;
                            case 8: mapped = 7; break;
                            default: break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }

        return mapped;
    }

    /**
     * Writes length bytes of data as the entry of type index/32 inside record index%32+1. Each
     * entry is a type byte, a two-byte big-endian size, then the data. An existing entry of that
     * type is overwritten in place, shrunk in place, or rebuilt into a larger array; a missing
     * entry is appended. length must fit in 16 bits and data must hold at least length bytes.
     */
    public static void saveRecord(int slotIndex, byte[] data, int length, Buffer slot) {
        while (slot.kind == 5) {
            slot = slot.next;
        }

        try {
            // Create mode pads the store so the target record exists before setRecord is called.
            openRecordStore(slotIndex, true);
            // A null buffer means the record had no data, so the whole record becomes this one
            // entry.
            if (recordBuffer == null) {
                recordBuffer = new byte[3 + length];
                recordBuffer[0] = (byte) recordType;
                recordBuffer[1] = (byte) (length >> 8);
                recordBuffer[2] = (byte) length;
                System.arraycopy(data, 0, recordBuffer, 3, length);
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
            } else {
                int oldSize = 0;
                // When recordPos equals the buffer length, no entry of this type exists, oldSize
                // stays 0 and the append branch below runs.
                if (recordPos < recordBuffer.length) {
                    oldSize = (0xff & recordBuffer[recordPos + 1]) << 8 | (0xff & recordBuffer[recordPos + 2]);
                }

                int offset;
                // Same size: recordPos ends three bytes past the entry start and the data
                // overwrites the old bytes without changing the header.
                if (oldSize == length) {
                    recordPos++;
                    offset = recordPos;
                    recordPos += 2;
                    System.arraycopy(data, 0, recordBuffer, offset + 2, length);
                    recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
                } else if (oldSize > length) {
                    recordPos++;
                    recordBuffer[recordPos++] = (byte) (length >> 8);
                    recordBuffer[recordPos++] = (byte) length;
                    System.arraycopy(data, 0, recordBuffer, recordPos, length);
                    int totalSize = recordBuffer.length;
                    int tail = totalSize - recordPos - oldSize;
                    System.arraycopy(recordBuffer, recordPos + oldSize, recordBuffer, recordPos + length, tail);
                    recordStore.setRecord(recordId, recordBuffer, 0, (totalSize - oldSize) + length);
                } else {
                    // Growing or appending builds a new array. Appending 5 bytes to a 20-byte
                    // record gives 20 + 5 + 3 = 28 bytes: the header goes at 20–22 and the data at
                    // 23–27.
                    int totalSize = recordBuffer.length + length - oldSize;
                    if (oldSize == 0) {
                        totalSize += 3;
                    }
                    byte[] tmp = new byte[totalSize];
                    System.arraycopy(recordBuffer, 0, tmp, 0, recordPos);
                    tmp[recordPos++] = (byte) recordType;
                    tmp[recordPos++] = (byte) (length >> 8);
                    tmp[recordPos++] = (byte) length;
                    System.arraycopy(data, 0, tmp, recordPos, length);
                    // Only an existing entry has bytes after its old data that must move past the
                    // larger new data.
                    if (oldSize != 0) {
                        int tail = recordBuffer.length - (recordPos + oldSize);
                        System.arraycopy(recordBuffer, recordPos + oldSize, tmp, recordPos + length, tail);
                    }
                    recordStore.setRecord(recordId, tmp, 0, tmp.length);
                }
            }
            // The store is closed after each save, and the catch closes it too, so no call leaves
            // it open.
            recordStore.closeRecordStore();
        } catch (Exception ignore) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Queues a session event packed into a long. Once the session is interrupted or finished, only
     * type 6 is still accepted. Type 5 marks the session interrupted, remembers whether audio was
     * paused, pauses audio, stops vibration and empties the queue. Type 6 unpauses audio. Types 5
     * and 6 may fill up to 8 queue entries, type 1 up to 5, and all other types up to 6, so the
     * lower limits leave room for the lifecycle events.
     */
    public static void queueEvent(short i, short j, short k, Session midlet) {
        if ((midlet.interrupted || midlet.finished) && i != 6) {
            return;
        } else {
            switch (i) {
                default:
                    break;

                case 5:
                    midlet.interrupted = true;
                    midlet.wasPaused = MediaHost.getCurrent().paused;
                    MediaHost.setPaused(true);
                    // A duration of 0 passed to Display.vibrate stops any running vibration.
                    MediaHost.vibrate2(0, MediaHost.getQueue().vibration);
                    long[] array;
                    synchronized (array = midlet.events) {
                        // The queue is cleared under the events lock, so the type 5 event added
                        // below becomes the first entry.
                        midlet.eventCount = 0;
                    }
                    break;

                case 6:
                    MediaHost.setPaused(false);
                    break;
            }

            boolean allow = true;
            long[] array;
            synchronized (array = midlet.events) {
                switch (i) {
                    default:
                        if (midlet.eventCount >= 6) {
                            allow = false;
                        }
                        break;

                    case 1:
                        if (midlet.eventCount >= 5) {
                            allow = false;
                        }
                        break;

                    case 5:
                    case 6:
                        if (midlet.eventCount >= 8) {
                            allow = false;
                        }
                        break;
                }
                if (allow) {
                    // Layout is type in bits 48–63, j in bits 32–47, k in bits 16–31, and the low
                    // 16 bits zero; for example i=1, j=2, k=3 gives 0x0001000200030000. j and k
                    // are masked because sign extension of a negative short would otherwise fill
                    // the higher fields.
                    midlet.events[midlet.eventCount++] = ((long) i << 48)
                            | (0xffffL << 32 & ((long) j << 32))
                            | (0xffffL << 16 & ((long) k << 16));
                }
            }
            return;
        }
    }

    /**
     * Turns a device key code into an internal code. Fixed device codes are checked first: -9996
     * to -9999 give 1 to 4, soft keys -6 and -7 give 13 and 14, and 53 gives 7, the same code a
     * FIRE game action yields. All other codes go through mapKeyCode with the shared key state,
     * which also toggles shift and caps lock on presses.
     */
    private static int translateKey(int keyCode, boolean released) {
        if (keyCode == -9996) {
            return 1;
        }
        if (keyCode == -9997) {
            return 2;
        }
        if (keyCode == -9998) {
            return 3;
        }
        if (keyCode == -9999) {
            return 4;
        }
        if (keyCode == 99999) {
            return 9;
        }
        if (keyCode == 8) {
            return 10;
        }
        if (keyCode == 42) {
            return 42;
        }
        if (keyCode == 35) {
            return 35;
        }
        if (keyCode == 53) {
            return 7;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }

        Globals globals = MediaHost.globals;
        // The key state buffer is created lazily, the same way getBuffer does it.
        if (globals.keyState == null) {
            globals.keyState = new Buffer(4);
        }
        Buffer keyState = globals.keyState;
        // The first mapping only detects the shift and caps-lock codes so they can be toggled on a
        // press; a release does not toggle.
        int mapped = mapKeyCode(keyCode, keyState);
        if (mapped != 0) {
            if (144 == mapped && !released) {
                keyState.shifted = !keyState.shifted;
            }
            if (145 == mapped && !released) {
                keyState.capsLock = !keyState.capsLock;
            }
        }

        // The code is mapped again so a shift toggled just above already applies.
        int processed = mapKeyCode(keyCode, keyState);
        // Caps lock uppercases a–z by subtracting 32; for example 'a' (97) returns 65.
        if (keyState.capsLock && processed >= 97 && processed <= 122) {
            processed -= 32;
        }
        if (processed != 0) {
            return processed;
        }

        if (keyCode == -10) {
            return 0;
        }
        return 0;
    }

    /**
     * Same table as mapKeyCode but without shift handling or the fixed device codes. Digits and
     * printable ASCII map to themselves, listed Latin-1 and currency codes map to internal codes,
     * and everything else falls back to the canvas game action or 0.
     */
    public static int toKeyCode(int code) {
        if (code >= 48 && code <= 57) {
            return 48 + (code - 48);
        }
        switch (code) {
            case 0:
                return 0;
            case 35:
                return 35;
            case 42:
                return 42;
            default: {
                int mapped;
                if (code >= 32 && code <= 126) {
                    mapped = code;
                } else {
                    switch (code) {
                        case 8: mapped = 10; break;
                        case 9: mapped = 32; break;
                        case 13: mapped = 31; break;
                        case 128: mapped = 15; break;
                        case 163: mapped = 16; break;
                        case 165: mapped = 17; break;
                        case 192: mapped = 18; break;
                        case 194: mapped = 19; break;
                        case 196: mapped = 29; break;
                        case 199: mapped = 20; break;
                        case 200: mapped = 21; break;
                        case 201: mapped = 22; break;
                        case 202: mapped = 23; break;
                        case 203: mapped = 24; break;
                        case 206: mapped = 25; break;
                        case 207: mapped = 26; break;
                        case 209: mapped = 30; break;
                        case 212: mapped = 27; break;
                        case 214: mapped = 28; break;
                        case 220: mapped = 127; break;
                        case 224: mapped = 128; break;
                        case 226: mapped = 129; break;
                        case 228: mapped = 130; break;
                        case 231: mapped = 132; break;
                        case 232: mapped = 131; break;
                        case 233: mapped = 133; break;
                        case 234: mapped = 134; break;
                        case 235: mapped = 135; break;
                        case 238: mapped = 136; break;
                        case 239: mapped = 137; break;
                        case 241: mapped = 140; break;
                        case 244: mapped = 138; break;
                        case 246: mapped = 139; break;
                        case 252: mapped = 141; break;
                        case 8364: mapped = 15; break;
                        default: mapped = 0; break;
                    }
                }
                int action = mapped;
                if (mapped != 0) {
                    return mapped;
                }
                try {
                    switch (MediaHost.canvas.getGameAction(code)) {
                        case 1: action = 1; break;
                        case 2: action = 3; break;
                        case 5: action = 4; break;
                        case 6: action = 2; break;
                        case 8: action = 7; break;
                        default: break;
                    }
                } catch (Exception ignored) {
                }
                return action;
            }
        }
    }

    /**
     * Tracks which key holds each group in the KeyMap. parent[key] gives an alias target (0 for
     * none), parent[target] gives the group, and child[group] gives the key holding that group.
     * Codes 11 and 12 step the global volume on press, and 0, 144 and 145 are ignored. The loop
     * replaces recursion for the cases where the same call must continue with a different key or
     * action.
     */
    public static final void processQueue(int key, boolean release, KeyMap map) {
        while (true) {
            switch (key) {
                case 0:
                    return;
                case 11: {
                    PlaybackSlot slot;
                    // One step is 51, five steps across 0–255; setVolume clamps, so 230 + 51
                    // stores 255.
                    if (!release && (slot = globals.slot) != null) {
                        setVolume((short) (slot.volume + 51), slot);
                    }
                    return;
                }
                case 12: {
                    PlaybackSlot slot;
                    if (!release && (slot = globals.slot) != null) {
                        setVolume((short) (slot.volume - 51), slot);
                    }
                    return;
                }
                case 144:
                case 145:
                    return;
                default: {
                    int target = key;
                    // Aliases resolve one level only; the target's own parent entry is then read
                    // as its group.
                    if (map.parent[key] != 0) {
                        target = map.parent[key];
                    }
                    int resolved = target;
                    short group = map.parent[target];
                    short held = map.child[group];
                    // Releasing the key that holds the group frees the group, clears current if it
                    // matched, and notifies the listener with the resolved target.
                    if (release) {
                        if (held == key) {
                            map.child[group] = 0;
                            if (map.current == key) {
                                map.current = 0;
                            }
                            ((Host) map).listener.onKey(resolved, false);
                            return;
                        }
                        if (map.exclusive) {
                            // release the key that currently holds this group instead
                            release = true;
                            key = held;
                            continue;
                        }
                    } else if (held != 0) {
                        if (group != 0) {
                            short heldTarget = held;
                            if (map.parent[held] != 0) {
                                heldTarget = map.parent[held];
                            }
                            if (heldTarget == resolved) {
                                return;
                            }
                        }
                        // The held key is released first, which notifies the listener. In
                        // non-exclusive mode the loop then presses the new key again into the
                        // freed group. In exclusive mode the press only releases the old key.
                        processQueue(held, true, map);
                        if (!map.exclusive) {
                            release = false;
                            continue;
                        }
                    } else {
                        // Claims the group for this key and makes it current, so keyPressed
                        // ignores further presses of it; holdTime is set to Integer.MAX_VALUE.
                        map.child[group] = (short) key;
                        map.current = key;
                        map.holdTime = Integer.MAX_VALUE;
                        ((Host) map).listener.onKey(target, true);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Opens the store named "DataStore" and locates the entry for index: record id index%32+1 and
     * entry type index/32, so index 70 means record 7, type 2. Create mode adds empty records
     * until recordId exists. This assumes record ids run from 1 to getNumRecords(). Read mode
     * gives up when the record is missing.
     */
    private static void openRecordStore(int index, boolean create) {
        try {
            recordOpen = true;
            recordId = index % 32 + 1;
            recordType = (byte) (index / 32);
            recordStore = RecordStore.openRecordStore("DataStore", true);
            recordPos = 0;
            if (create) {
                for (int id = recordStore.getNumRecords() + 1; id <= recordId; id++) {
                    recordStore.addRecord(emptyBytes, 0, 0);
                }
            } else if (recordStore.getNumRecords() < recordId) {
                recordOpen = false;
                return;
            }
            // RecordStore.getRecord returns null for a record with no data; recordBuffer is then
            // null, which saveRecord checks.
            if ((recordBuffer = recordStore.getRecord(recordId)) == null) {
                recordOpen = false;
                return;
            }
            // entries are [type, size high, size low, data...]
            while (recordPos < recordBuffer.length && recordBuffer[recordPos] != recordType) {
                // Each step skips one entry: three header bytes plus its big-endian size. For
                // example size bytes 0x00 0x05 move recordPos forward by 8.
                recordPos += ((recordBuffer[recordPos + 1] & 0xff) << 8 | recordBuffer[recordPos + 2] & 0xff) + 3;
            }
            // On a miss recordPos equals the buffer length, and saveRecord appends there.
            recordOpen = recordPos < recordBuffer.length;
            return;
        } catch (Exception e) {
            recordOpen = false;
            return;
        }
    }

    /**
     * Loads a resource from the jar root, adding a leading "/" so the path is absolute, and
     * returns its bytes in an array of exact size. A read error ends the read like end of stream,
     * so the result holds whatever was read before it.
     */
    public static byte[] readResource(String string) {
        string = new StringBuffer().append("/").append(string).toString();
        InputStream stream = System.out.getClass().getResourceAsStream(string);
        ByteBuilder builder = new ByteBuilder();

        int read;
        try {
            read = stream.read();
        } catch (IOException ie) {
            read = -1;
        }

        while (read != -1) {
            byte value = (byte) read;
            int position = builder.count;
            int needed = position + 1;
            int capacity = needed;
            int current;
            if (builder.bytes == null) {
                current = 0;
            } else {
                current = builder.bytes.length;
            }
            // Grows by at least builder.increment bytes. For example with 10 bytes stored, a
            // length of 10 and an increment of 64, the new array holds 74 bytes.
            if (current < needed) {
                if (needed - current < builder.increment) {
                    capacity = current + builder.increment;
                }
                byte[] grown = new byte[capacity];
                for (int i = 0; i < builder.count; i++) {
                    grown[i] = builder.bytes[i];
                }
                builder.bytes = grown;
            }
            builder.bytes[position] = value;
            builder.count = needed;
            try {
                read = stream.read();
            } catch (IOException ie) {
                read = -1;
            }
        }
        try {
            stream.close();
        } catch (IOException ie) {
        }

        // Copies only the filled part, so the result's length equals the number of bytes read.
        byte[] result = new byte[builder.count];
        for (int i = 0; i < builder.count; i++) {
            result[i] = builder.bytes[i];
        }
        return result;
    }

    /**
     * Assigns source to target's parent slot. A playing player, or one stopped by rewind while the
     * host is not suspended, is rewound first. Reassigning the same source whose player still
     * exists returns early. Otherwise the old player is closed unless it is PREFETCHED (300),
     * which keeps it open and in the table. The new entry gets a player if it lacks one and takes
     * the slot's loop setting.
     */
    public static final void assignPlayer(PlayerEntry source, PlaybackSlot target) {
        PlaybackSlot slot = target.parent;
        synchronized (getCurrent()) {
            if (slot.current != null) {
                if (isPlaying(slot) || isPaused(slot) && !globals.host.suspended) {
                    rewind(slot);
                }

                if (slot.assigned == source && slot.current.player != null) {
                    return;
                }

                if (getPlayerState(slot.current) != 300 && slot.current.player != null) {
                    closePlayer(slot.current);
                }
            }

            slot.assigned = source;
            // A new assignment gets a fresh budget for startPlayback's 20 retries.
            slot.retries = 0;

            if (slot.assigned != null) {
                PlayerEntry entry = source.source;
                slot.current = entry;
                if (entry.player == null) {
                    createPlayer(entry);
                }
                // setLooping stores its flag in slot.paused, so the slot's stored loop setting is
                // applied to the new player.
                setLooping(slot.paused, slot);
            } else {
                slot.current = null;
            }
        }
    }

    /**
     * An empty string, whose first char is 0, returns false. Otherwise the URL is stored on the
     * session and exit performs platformRequest, then notifyDestroyed. The result is true only if
     * exit completed without throwing.
     */
    public static final boolean requestUrl(CharArray shorts) {
        boolean success = true;

        if (shorts.chars[0] == 0) {
            success = false;
        }

        if (!success) {
            return false;
        }

        String urlString = toJavaString(shorts);

        Session midlet = MediaHost.midlet;
        boolean launched = false;

        try {
            midlet.quitRequested = true;
            midlet.uri = urlString;
            exit(midlet);
            launched = true;
        } catch (Throwable throwable) {
        }

        if (!launched) {
            return false;
        }
        return true;
    }

    /**
     * Climbs to the owning slot, stops its current player if it is STARTED, then sets its media
     * time back to 0. Errors from either step are swallowed so a failing player does not block the
     * caller.
     */
    public static void rewind(PlaybackSlot target) {
        while (target.state != 2) {
            target = target.parent;
        }

        PlayerEntry entry;
        if ((entry = target.current) != null && entry.player != null) {
            entry.mimeType.equals("audio/x-wav");
            entry.mimeType.equals("audio/midi");
            entry.mimeType.equals("audio/amr");

            try {
                PlaybackSlot currentRef;
                synchronized (currentRef = getCurrent()) {
                    if (isPlaying(target)) {
                        target.current.player.stop();
                        // Marks the stop so isPaused reports it until the rewind step below clears
                        // it.
                        target.restart = true;
                    }
                }
            } catch (Throwable t) {
            }

            try {
                PlaybackSlot currentRef;
                synchronized (currentRef = getCurrent()) {
                    target.restart = false;
                    entry.player.setMediaTime(0L);
                }
                return;
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Returns the stored size of the entry, or -1 when it is missing or access fails. At most
     * buffer.length bytes are copied, so a 100-byte entry read into a 64-byte buffer copies 64
     * bytes and returns 100, which lets the caller detect the cut.
     */
    public static final int loadRecord(int recordId, byte[] buffer) {
        int size = -1;
        try {
            openRecordStore(recordId, false);
            if (recordOpen) {
                size = (0xff & recordBuffer[recordPos + 1]) << 8 | (0xff & recordBuffer[recordPos + 2]);
                System.arraycopy(recordBuffer, recordPos + 3, buffer, 0, Math.min(size, buffer.length));
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Reports true only when the owning slot's current player is STARTED (400).
     */
    public static boolean isPlaying(PlaybackSlot channel) {
        boolean playing;

        while (channel.state != 2) {
            channel = channel.parent;
        }

        PlayerEntry entry;
        if ((entry = channel.current) != null && entry.player != null) {
            PlaybackSlot playInfoRef;
            synchronized (playInfoRef = getCurrent()) {
                if (entry != null && getPlayerState(entry) == 400) {
                    playing = true;
                } else {
                    playing = false;
                }
            }
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * Reverse of the Latin-1 table in toKeyCode: printable ASCII passes through, 10 becomes 8, 31
     * becomes 13, and internal accent codes return their Latin-1 values; for example 133 gives
     * 233. Unknown codes give 0.
     */
    public static int toDeviceKeyFromCode(int code) {
        if ((code >= 32) && (code <= 126)) {
            return code;
        }
        if (code == 10) {
            return 8;
        }
        if (code == 15) {
            return 128; // €
        }
        if (code == 16) {
            return 163; // £
        }
        if (code == 17) {
            return 165; // ¥
        }
        if (code == 18) {
            return 192; // À
        }
        if (code == 19) {
            return 194; // Â
        }
        if (code == 20) {
            return 199; // Ç
        }
        if (code == 21) {
            return 200; // È
        }
        if (code == 22) {
            return 201; // É
        }
        if (code == 23) {
            return 202; // Ê
        }
        if (code == 24) {
            return 203; // Ë
        }
        if (code == 25) {
            return 206; // Î
        }
        if (code == 26) {
            return 207; // Ï
        }
        if (code == 27) {
            return 212; // Ô
        }
        if (code == 28) {
            return 214; // Ö
        }
        if (code == 29) {
            return 196; // Ä
        }
        if (code == 30) {
            return 209; // Ñ
        }
        if (code == 31) {
            return 13;
        }
        if (code == 127) {
            return 220; // Ü
        }
        if (code == 128) {
            return 224; // à
        }
        if (code == 129) {
            return 226; // â
        }
        if (code == 130) {
            return 228; // ä
        }
        if (code == 131) {
            return 232; // è
        }
        if (code == 132) {
            return 231; // ç
        }
        if (code == 133) {
            return 233; // é
        }
        if (code == 134) {
            return 234; // ê
        }
        if (code == 135) {
            return 235; // ë
        }
        if (code == 136) {
            return 238; // î
        }
        if (code == 137) {
            return 239; // ï
        }
        if (code == 138) {
            return 244; // ô
        }
        if (code == 139) {
            return 246; // ö
        }
        if (code == 140) {
            return 241; // ñ
        }
        if (code == 141) {
            return 252; // ü
        }
        return 0;
    }

    /**
     * The flag is stored in slot.paused, which assignPlayer reuses for new players. Loop count -1
     * repeats without end and 1 plays once. setLoopCount throws on a started player, and that is
     * swallowed, so the setting then reaches the player only on a later call.
     */
    public static void setLooping(boolean loop, PlaybackSlot slot) {
        while (slot.state != 2) {
            slot = slot.parent;
        }

        PlaybackSlot playInfoRef;
        synchronized (playInfoRef = getCurrent()) {
            slot.paused = loop;
            if (slot.current != null
                    && slot.current.player != null) {
                try {
                    Player p = slot.current.player;
                    int repeat = 1;
                    if (loop) {
                        repeat = -1;
                    }
                    p.setLoopCount(repeat);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same lookup as loadRecord but returns only the stored size, or -1. The cache walk does not
     * change the lookup.
     */
    public static int getRecordLength(int index, Buffer cache) {
        while (cache.kind == 5) {
            cache = cache.next;
        }

        int size = -1;
        try {
            openRecordStore(index, false);
            if (recordOpen) {
                size = (0xff & recordBuffer[recordPos + 1]) << 8 | (0xff & recordBuffer[recordPos + 2]);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Replaces dest.chars with a new array of length+1. It copies up to length shorts or through
     * the first 0, whichever comes first, and always ends with 0. src must hold length elements
     * unless a 0 appears earlier.
     */
    public static final void setChars(short[] src, int length, CharArray dest) {
        if (dest.chars == src) {
            return;
        }
        dest.chars = null;
        dest.chars = new short[length + 1];
        short[] destArray = dest.chars;
        for (int i = 0; i < length; i++) {
            destArray[i] = src[i];
            if (src[i] == 0) {
                break;
            }
        }
        dest.chars[dest.chars.length - 1] = 0;
    }

    /**
     * Builds and realizes a player from the entry's in-memory bytes and MIME type. On failure any
     * partly built player is closed and cleared, so entry.player is either a realized player or
     * null.
     */
    private static boolean createPlayer(PlayerEntry entry) {
        try {
            PlaybackSlot slot = getCurrent();
            PlaybackSlot current;
            synchronized (current = slot) {
                entry.player = Manager.createPlayer(
                        new ByteArrayInputStream(entry.data.bytes),
                        entry.mimeType);
                entry.player.realize();
            }
        } catch (Throwable e) {
            if (entry.player != null) {
                entry.player.close();
            }
            entry.player = null;
        }
        return entry.player != null;
    }

    private static void applyVolume(PlaybackSlot slot) {
        try {
            PlaybackSlot global;
            synchronized (global = MediaHost.getCurrent()) {
                VolumeControl control;
                if (slot.current != null
                        && (control = (VolumeControl) slot.current.player.getControl("VolumeControl")) != null) {
                    // Scales the slot volume by the master volume into 0–100; for example 255 *
                    // 255 * 100 >> 16 gives 99. A missing player or control throws, and the catch
                    // swallows it.
                    control.setLevel(100 * slot.volume * globals.slot.lastVolume >> 16);
                }
            }
        } catch (Exception bug) {
        }
    }

    /**
     * The entry is removed from the shared table before its player is closed, so the table never
     * points at a closed player.
     */
    private static void closePlayer(PlayerEntry entry) {
        if (entry.player == null) return;

        PlaybackSlot slot = getCurrent();
        PlaybackSlot current;
        synchronized (current = slot) {
            removeSlot(entry, getCurrent().table);
            try {
                entry.player.close();
            } catch (Exception bug) {
            }
            entry.player = null;
        }
    }

    /**
     * Copies only the first four shorts (a rectangle); source must have at least four.
     */
    public static short[] copyShorts(short[] source) {
        short[] newShorts = new short[] { source[0], source[1], source[2], source[3] };
        return newShorts;
    }

    /**
     * Clamps to 0–255 and stores the value as both volume and lastVolume on the slot. applyVolume
     * reads lastVolume of the global slot as the master factor.
     */
    private static void setVolume(short volume, PlaybackSlot slot) {
        if (volume > 255) {
            volume = 255;
        }
        if (volume < 0) {
            volume = 0;
        }
        slot.volume = volume;
        slot.lastVolume = slot.volume;

        int i = 0;
        if (i <= 0) {
            applyVolume(slot.entities[0].parent);
        }
    }

    /**
     * The first call stamps the start time. Event 5 is queued only for a session that is not
     * interrupted, finished, paused or destroyed.
     */
    public static void interrupt(Session session) {
        long time = System.currentTimeMillis();
        if (session.startTime == -1L) {
            session.startTime = time;
        }
        if (!session.interrupted && !session.finished && !session.paused && !session.destroyed) {
            queueEvent((short) 5, (short) 0, (short) 0, session);
        }
    }

    /**
     * Clears only the first position holding entry, so an entry placed twice would keep its second
     * position.
     */
    private static void removeSlot(PlayerEntry entry, PlaybackSlot owner) {
        synchronized (owner) {
            for (int i = 0; i < maxSlots; i++) {
                if (owner.players[i] == entry) {
                    owner.players[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * Reads up to the first 0 and casts each short to a char, so a string without a terminator
     * runs past its end.
     */
    public static String toJavaString(CharArray chars) {
        int i = 0;
        int length = stringLength(chars.chars);
        char[] arrayChars = new char[length];
        for (int j = 0; j < length; j++) {
            arrayChars[j] = (char) chars.chars[i++];
        }
        return new String(arrayChars);
    }

    /**
     * Searches haystack between lo and hi, comparing values as unsigned 16-bit; the range must be
     * sorted ascending that way. Example: {3, 7, 9} with first 8 checks 7, moves right, checks 9,
     * then recurses on an empty range and returns notFound.
     */
    public static final int binarySearch(short[] haystack, int first, int lo, int hi, int notFound, Layout callback) {
        int mid;
        for (; lo <= hi; lo = mid + 1) {
            mid = (lo + hi) >> 1;
            final int value = 0xffff & haystack[mid];
            if (first == value) {
                return mid;
            }
            if (first < value) {
                return binarySearch(haystack, first, lo, mid - 1, notFound, callback);
            }
        }
        return notFound;
    }

    public static final short getVolume(PlaybackSlot target) {
        return target.volume;
    }

    /**
     * Rewinds the owning slot of entity 0 while holding the global audio lock; the loop runs once.
     */
    private static void stopAll(PlaybackSlot slot) {
        PlaybackSlot current;
        synchronized (current = getCurrent()) {
            for (int i = 0; i <= 0; i++) {
                rewind(slot.entities[0].parent);
            }
        }
    }

    /**
     * Each char keeps its 16 bits as a short, and a 0 terminator is appended, so toJavaString can
     * read the result back.
     */
    public static CharArray toShortString(String javaString) {
        int i = 0;
        char[] rawChars = javaString.toCharArray();
        short[] chars = new short[rawChars.length + 1];
        for (; i < rawChars.length; i++) {
            chars[i] = (short) rawChars[i];
        }
        chars[chars.length - 1] = 0;
        CharArray result = new CharArray(chars);
        return result;
    }

    /**
     * Order matters: the session is marked destroyed and audio stopped before any platform
     * request, and notifyDestroyed comes last.
     */
    public static void exit(Session midlet) {
        midlet.destroyed = true;
        stopAll(getCurrent());
        System.gc();
        if (midlet.quitRequested) {
            try {
                midlet.platformRequest(midlet.uri);
            } catch (Exception e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Returns 0 when no player exists, the same value as Player.CLOSED, so callers treat both
     * alike.
     */
    private static int getPlayerState(PlayerEntry entry) {
        int r;
        synchronized (getCurrent()) {
            r = 0;
            if (entry.player != null) {
                r = entry.player.getState();
            }
        }
        return r;
    }

    public static String getAppProperty2(String key) {
        String value = getProperty(key);
        return value;
    }

    /**
     * Vibrates only when the config allows it; a duration of 0 stops vibration.
     */
    private static void vibrate2(int duration, VibrationConfig config) {
        if (config.enabled) {
            Display display = Display.getDisplay(globals.app);
            display.vibrate(duration);
        }
    }

    /**
     * Reports the restart flag that rewind sets when it stops a playing player.
     */
    private static boolean isPaused(PlaybackSlot channel) {
        PlaybackSlot lock;
        boolean paused;

        lock = getCurrent();
        synchronized (lock) {
            paused = channel.restart;
        }
        return paused;
    }

    public static int[] makeParams(int width, int height) {
        int[] result = new int[3];
        result[0] = width;
        result[1] = height;
        // Fixed depth of 24 for image-based instances.
        result[2] = 24;
        return result;
    }

    public static short readShort(byte[] b, int index) {
        // Big-endian signed read: {0x01, 0x02} gives 258, {0xFF, 0xFF} gives -1.
        return (short) ((0xff & b[index]) << 8 | 0xff & b[index + 1]);
    }

    public static final void keyPressed(int keyCode) {
        int translated = translateKey(keyCode, false);
        KeyMap keyMap = MediaHost.keyMap;
        // A press of the key already recorded as current is ignored, so repeated press events do
        // not notify the listener again.
        if (keyMap.current != translated) {
            processQueue(translated, false, MediaHost.keyMap);
        }
    }

    public static Tracker getTracker() {
        Globals g = globals;
        if (g.tracker == null) {
            g.tracker = new Tracker();
        }
        return g.tracker;
    }

    /**
     * Clears 149 group entries, enough for internal codes 0–148, which include 144 and 145; child
     * must hold at least 149 elements.
     */
    public static final void clearTable(KeyMap map) {
        short[] table = map.child;
        for (int i = 0; i < 149; i++) {
            table[i] = 0;
        }
        map.current = 0;
    }

    public static Buffer getQueue() {
        if (globals.queue == null) {
            globals.queue = new Buffer(0);
        }
        return globals.queue;
    }

    /**
     * The returned slot is also the lock object for player work, so this lazy creation must happen
     * before any audio helper synchronizes on it.
     */
    public static PlaybackSlot getCurrent() {
        if (globals.slot == null) {
            globals.slot = new PlaybackSlot(1);
        }
        return globals.slot;
    }

    private static String getProperty(String key) {
        String prop = null;
        try {
            prop = midlet.getAppProperty(key);
        } catch (Exception ignored) {
        }
        if (prop == null) {
            // A missing or failing property becomes the string "NULL", so callers never get null.
            prop = "NULL";
        }
        return prop;
    }

    /**
     * Pausing also rewinds the first entity's slot. Unpausing only clears the flag, and a later
     * startPlayback starts the player.
     */
    public static void setPaused(boolean state) {
        PlaybackSlot current = getCurrent();
        current.paused = state;
        if (state) {
            stopAll(getCurrent());
        }
    }

    public static Layout getLayout() {
        return ((Host) globals.host).layout;
    }

    public static Buffer getCache() {
        Globals g = globals;
        if (g.layout == null) {
            g.layout = new Buffer(5);
        }
        return g.layout;
    }

    public static Buffer getBuffer() {
        Globals g = globals;
        if (g.keyState == null) {
            g.keyState = new Buffer(4);
        }
        return g.keyState;
    }

    public static final void keyReleased(int keyCode) {
        int translated = translateKey(keyCode, true);
        processQueue(translated, true, MediaHost.keyMap);
    }

    /**
     * Held groups are cleared before the alias changes, so no key stays recorded under its old
     * mapping.
     */
    public static final void setMapping(int value, int destination, KeyMap map) {
        clearTable(map);
        map.parent[value] = (short) destination;
    }

    public static void terminate() {
        KeyMap host = globals.host;
        // The host is marked stopped before the session exits, and exit runs even if it was
        // already stopped.
        if (!host.stopped) {
            host.stopped = true;
        }
        exit(midlet);
    }

    public static void copyBytes(byte[] dst, byte[] src, int offset, int length) {
        // Argument order is dst, src: copies src[offset .. offset+length) to the start of dst.
        System.arraycopy(src, offset, dst, 0, length);
    }

    /**
     * Counts shorts up to the first 0; the array must contain a terminator.
     */
    public static int stringLength(short[] input) {
        int result = 0;
        while (input[result] != 0) {
            result++;
        }
        return result;
    }

    public static void copyShortArray(short[] src, short[] dst, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

    public static final void scheduleEvent(Buffer buffer) {
        // A 400 ms vibration, sent only if the buffer's config allows it.
        vibrate2(400, buffer.vibration);
    }

    public static final PlaybackSlot getFirst(PlaybackSlot playInfo) {
        return playInfo.entities[0];
    }

    public static CharArray wrapString(short[] shorts) {
        return new CharArray(shorts);
    }

    public static final void setFlag(boolean flag, Buffer b) {
        b.held = flag;
    }

    public static short[] getChars(CharArray charArray) {
        return charArray.chars;
    }

    public static final int getY(int[] bounds) {
        return bounds[1];
    }

    public static final int getX(int[] bounds) {
        return bounds[0];
    }

    public static int toFixed(int value) {
        // Converts to 16.16 fixed point, for example 3 becomes 196608; drawRegion shifts such
        // values right by 16 again.
        return value << 16;
    }

    public static Host getRoot() {
        return (Host) globals.host;
    }

    public static int[] getParams() {
        // Requires the static instance to be set, otherwise this throws.
        return instance.params;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

}
