import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Reads packed resource chunks and blocks, decodes compressed data, and keeps string tables.
final class Game extends Canvas implements Runnable {

    private static int[] arrayRGB;
    private static int[] ary_iEquipedIcon;
    private static int[] ary_indexImg_Sprite;
    static int ary_realIndex_Sprite;
    static int cameraPositionX;
    static int cameraPositionY;
    private static int[][] ary_animParts;
    private static Image img_icon;
    private static short[][] tileMag;
    private static Image[] tileImg;
    private static int[][] animFilter;
    private static Random deto;
    static long deltaTime;
    private static long lastTime;
    private static Image img_logo_s40;
    static int screenHeight;
    static int screenWidth;
    static boolean b_iniSnd;
    static boolean b_vibrate;
    static int frameCounter2;
    private static String assetFileName;
    private static InputStream assetMap;
    private static int assetIndex;
    private static short uint16;
    private static int[] pos;
    private static short uint32_2;
    private static short[] localAssetOffSetTable;
    private static int tableIndex;
    private static int lcLpPbProp;
    private static boolean b_Lzma;
    private static byte[] skipBuffer;
    private static byte[][] outWindow;
    private static byte[] rc_buffer;
    private static int rc_bufferSize;
    private static long rc_range;
    private static long rc_code;
    private static byte[] lzmaOutput;
    private static int rc_bufferPos;
    private static short[] rc_probs;
    private static int streamBytesRead = 0;
    private static String encoding = "UTF-8";
    private static int[] files;
    private static byte[][] chunkData;
    private static int[] iNumEntry;
    private static int[][] chunkOffsets;
    private static String[][] sList;

    private static void initSubPos() {
        int count;
        // The last table runs up to the total uint16; any other runs up to the next table's start.
        // Starts 0, 10, 25 with total 30 give table 2 five entries and six offsets.
        if (tableIndex == uint32_2 - 1) {
            count = uint16 - localAssetOffSetTable[tableIndex];
        } else {
            count = localAssetOffSetTable[tableIndex + 1] - localAssetOffSetTable[tableIndex];
        }
        pos = new int[count + 1];
        int n = 0;
        while (n < count + 1) {
            // Java evaluates operands left to right, so the first byte read is the lowest: the
            // offsets are little-endian.
            pos[n] = (readByte_fromMap() & 0xff) | ((readByte_fromMap() & 0xff) << 8) | ((readByte_fromMap() & 0xff) << 16) | ((readByte_fromMap() & 0xff) << 24);
            n++;
        }
    }

    /**
     * Close errors are ignored. assetIndex returns to 0 because a reopened stream starts at its
     * first byte.
     */
    private static void closeMap() {
        if (assetMap != null) {
            try {
                assetMap.close();
            } catch (Exception e) {
            }
            assetMap = null;
        }
        assetIndex = 0;
    }

    // Positions the asset stream at the given entry and returns the size of its payload.
    private static int goToMapPosition(int index) {
        int table = uint32_2 - 1;
        while (true) {
            if (table < 0 || localAssetOffSetTable[table] <= index) {
                break;
            }
            table--;
        }
        if (tableIndex != table) {
            tableIndex = table;
            closeMap();
            if (tableIndex == 0) {
                String str = assetFileName;
                assetFileName = null;
                loadResource(str);
            } else {
                assetMap = openResource2(assetFileName + "." + tableIndex);
                // initSubPos reads the offset table from the start of the file, advancing
                // assetIndex, so offsets in pos are measured from the file start including that
                // table.
                initSubPos();
            }
        } else if (assetMap == null) {
            if (tableIndex == 0) {
                String str2 = assetFileName;
                assetFileName = null;
                loadResource(str2);
            } else {
                assetMap = openResource2(assetFileName + "." + tableIndex);
            }
        }
        int entry = index - localAssetOffSetTable[tableIndex];
        int offset = pos[entry];
        int size = pos[entry + 1] - pos[entry];
        // The map stream only moves forward: a lower target reopens the file (closeMap resets
        // assetIndex to 0) and skips from the start. At position 100, an entry at 40 means reopen
        // and skip 40; an entry at 160 means skip 60.
        if (assetIndex != offset) {
            if (assetIndex > offset) {
                closeMap();
                if (tableIndex == 0) {
                    assetMap = openResource2(assetFileName);
                } else {
                    assetMap = openResource2(assetFileName + "." + tableIndex);
                }
            } else {
                offset -= assetIndex;
            }
            skipBytes(offset);
        }
        // A non-empty entry starts with one flag byte: 127 or more marks LZMA data and the excess
        // is kept in lcLpPbProp. The returned size excludes this byte; an empty entry reads
        // nothing and stays uncompressed.
        b_Lzma = false;
        if (size > 0) {
            if ((lcLpPbProp = readByte_fromMap() & 0xff) >= 127) {
                lcLpPbProp -= 127;
                b_Lzma = true;
            }
            size--;
        }
        return size;
    }

    private static byte[] readMapEntry(int index) {
        int entrySize = goToMapPosition(index);
        byte[] result = null;
        if (b_Lzma) {
            try {
                InputStream inputStream = assetMap;
                // The 13-byte header gives the property byte at 0 and the unpacked size,
                // little-endian, at bytes 5 to 8.
                byte[] header = new byte[13];
                byte[] packed = new byte[entrySize - 13];
                readFully(inputStream, header, 0, 13);
                readFully(inputStream, packed, 0, entrySize - 13);
                int[] props = new int[5];
                for (int n = 0; n < 5; n++) {
                    props[n] = header[n] & 0xff;
                }
                int outSize = 0;
                for (int n = 0; n < 4; n++) {
                    outSize += (header[n + 5] & 0xff) << (n << 3);
                }
                int propByte = props[0];
                // The property byte packs (pb * 5 + lp) * 9 + lc; for example 93 gives pb 2, rest
                // 3, lp 0, lc 3.
                int pb = propByte / 45;
                int rest = propByte % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // The shift binds looser than the addition, so this is 768 << (lc + lp): with lc 3
                // and lp 0 that is 1846 + 6144 = 7990 probabilities, 1846 fixed ones followed by
                // one 768-entry literal table per context.
                int probCount = 1846 + (768 << lc + lp);
                lzmaOutput = new byte[outSize];
                rc_probs = new short[probCount];
                int probBytes = probCount << 1;
                int packedLength = packed.length;
                int numProbs = 1846 + (768 << lc + lp);
                int state = 0;
                int prevMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probBytes >= numProbs << 1) {
                    for (int n = 0; n < numProbs; n++) {
                        rc_probs[n] = 1024;
                    }
                    rc_buffer = packed;
                    rc_bufferSize = packedLength;
                    rc_bufferPos = 0;
                    rc_code = 0L;
                    rc_range = 4294967295L;
                    for (int n = 0; n < 5; n++) {
                        rc_code = rc_code << 8 | readByte();
                    }
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // Literal byte
                            int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match the literal is coded against the byte rep0 back;
                            // matchBit + 1 selects one of two 256-entry halves until a decoded bit
                            // differs, then the rest use the plain tree.
                            if (prevMatch != 0) {
                                byte matchByte = lzmaOutput[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                prevMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
                                }
                                prevByte = symbol & 0xff;
                            }
                            lzmaOutput[outPos++] = (byte) prevByte;
                            continue;
                        }
                        prevMatch = 1;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            // Repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A zero here copies one byte from rep0 and keeps the same
                                // distance.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = lzmaOutput[outPos - rep0] & 0xff;
                                    lzmaOutput[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int dist;
                                if (decodeBit(state + 216) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            // The result is used as a length: 0 to 271, then 2 to 273 after the
                            // +2.
                            len = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // New match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeDistance(818, posState);
                            int posSlot;
                            // The 6-bit slot tree is chosen by min(len, 3), with len still before
                            // the +2.
                            if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                // Slots 4 and up give a base and a count of extra bits: slot 4 has
                                // 1 bit and base 4, slot 13 has 5 bits and base 96.
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeBitTree(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // Slots from 14 take fixed-probability direct bits on local
                                    // copies of range and code. These must be stored back before
                                    // decodeBitTree reads the four low aligned bits.
                                    long range = rc_range;
                                    long code = rc_code;
                                    int direct = 0;
                                    for (int n = numDirectBits - 4; n > 0; n--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | readByte();
                                        }
                                    }
                                    rc_range = range;
                                    rc_code = code;
                                    rep0 = base + (direct << 4) + decodeBitTree(802, 4);
                                }
                            } else {
                                // Slots 0 to 3 are the distance itself.
                                rep0 = posSlot;
                            }
                            // Distances are kept one-based, so rep0 1 copies the byte just
                            // written; this is also why the reps start at 1.
                            rep0++;
                        }
                        len += 2;
                        // The copy goes byte by byte because source and target may overlap,
                        // repeating a short pattern. It stops at outSize even if len runs further.
                        do {
                            prevByte = lzmaOutput[outPos - rep0] & 0xff;
                            lzmaOutput[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                rc_probs = null;
                rc_buffer = null;
                // The packed bytes were read through the InputStream overload of readFully, which
                // counts streamBytesRead, so assetIndex is advanced here to stay equal to the map
                // stream's real position.
                assetIndex += entrySize;
                result = lzmaOutput;
                lzmaOutput = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[entrySize];
            readFully(result, 0, result.length);
        }
        return result;
    }

    /**
     * A 256-byte buffer is reused; a count of 0 reads nothing.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        int remaining = count;
        while (remaining > 256) {
            readFully(skipBuffer, 0, 256);
            remaining -= 256;
        }
        if (remaining > 0) {
            readFully(skipBuffer, 0, remaining);
        }
    }

    private static int readByte_fromMap() {
        int value = 0;
        try {
            value = assetMap.read();
        } catch (Exception e) {
        }
        assetIndex++;
        return value;
    }

    private static int readByte2_fromMap() {
        return (readByte_fromMap() & 0xff) | ((readByte_fromMap() & 0xff) << 8);
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int done = 0;
        try {
            while (remaining > 0) {
                int read = assetMap.read(buffer, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception e) {
        }
        // assetIndex advances by the full requested length.
        assetIndex += length;
        return length;
    }

    /**
     * An index past the end or bytes that fail to decode give "".
     */
    static String getString(int index) {
        if (index >= outWindow.length) {
            return "";
        }
        try {
            return new String(outWindow[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An equal string already present returns its index; otherwise the table grows by one, keeping
     * the existing arrays, and the new index is returned.
     */
    private static int append_data(String str, boolean flag) {
        for (int n = 0; n < outWindow.length; n++) {
            if (getString(n).compareTo(str) == 0) {
                return n;
            }
        }
        int length = outWindow.length;
        byte[][] grown = new byte[length + 1][];
        int n = 0;
        while (n < length) {
            grown[n] = outWindow[n];
            n++;
        }
        try {
            grown[length] = str.getBytes("UTF-8");
        } catch (Exception e) {
        }
        outWindow = grown;
        return length;
    }

    // Next compressed input byte; 0xff once the buffer is exhausted.
    private static int readByte() {
        // Past the end it yields 0xff instead of throwing, so decoding always runs until outSize
        // bytes are produced.
        if (rc_bufferPos == rc_bufferSize) {
            return 255;
        }
        return rc_buffer[rc_bufferPos++] & 0xff;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Probabilities are 11-bit, with 1024 meaning one half; range and code are longs so
        // unsigned 32-bit values stay non-negative.
        long bound = (rc_range >> 11) * rc_probs[index];
        if (rc_code < bound) {
            rc_range = bound;
            // This parses as (2048 - p) >> 5, moving p one 32nd toward 2048: 1024 becomes 1056.
            // The 1 branch moves it toward 0.
            rc_probs[index] += 2048 - rc_probs[index] >> 5;
            // Once range drops below 2^24 one input byte is shifted in, keeping the top 8 bits of
            // precision.
            if (rc_range < 16777216L) {
                rc_code = (rc_code << 8) | readByte();
                rc_range <<= 8;
            }
            return 0;
        }
        rc_range -= bound;
        rc_code -= bound;
        rc_probs[index] -= rc_probs[index] >> 5;
        if (rc_range < 16777216L) {
            rc_code = (rc_code << 8) | readByte();
            rc_range <<= 8;
        }
        return 1;
    }

    /**
     * This walks a tree most significant bit first; 3 bits yield 0 to 7.
     */
    private static int decodeBits(int base, int numBits) {
        int symbol = 1;
        for (int n = numBits; n > 0; n--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Two choice bits select 0 to 7, 8 to 15 or 16 to 271; the two short ranges depend on
     * posState.
     */
    private static int decodeDistance(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    /**
     * This walks the same tree, but the result is built least significant bit first.
     */
    private static int decodeBitTree(int base, int numBits) {
        int index = 1;
        int result = 0;
        for (int n = 0; n < numBits; n++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << n;
        }
        return result;
    }

    private static Object readObjectBySize(InputStream inputStream) {
        Object obj = null;
        try {
            int header = readUnsignedByte(inputStream);
            // The high nibble is the element size code, bit 3 selects a 16-bit count, and the low
            // 3 bits the kind. Header 0x1A gives an int[] with a 16-bit count of sign-extended
            // 16-bit values.
            int elementSize = header >> 4;
            int kind = header & 7;
            boolean wideCount = (header & 8) != 0;
            int count = wideCount ? readUnsignedShort(inputStream) : readUnsignedByte(inputStream);
            int arrayType = kind & 3;
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int n = 0; n < count; n++) {
                        bytes[n] = (byte) readUnsignedByte(inputStream);
                    }
                    obj = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (elementSize == 0) {
                        for (int n = 0; n < count; n++) {
                            shorts[n] = (byte) readUnsignedByte(inputStream);
                        }
                    } else {
                        for (int n = 0; n < count; n++) {
                            shorts[n] = (short) readUnsignedShort(inputStream);
                        }
                    }
                    obj = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (elementSize == 0) {
                        for (int n = 0; n < count; n++) {
                            ints[n] = (byte) readUnsignedByte(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int n = 0; n < count; n++) {
                            ints[n] = (short) readUnsignedShort(inputStream);
                        }
                    } else {
                        for (int n = 0; n < count; n++) {
                            ints[n] = readInt(inputStream);
                        }
                    }
                    obj = ints;
                    break;
                }
                default: {
                    // For kinds 3 to 7, kind & 3 picks the element type, and size code 2 means one
                    // nesting level, otherwise two; each element is read recursively. Any
                    // exception leaves this level null.
                    Object[] objArr = arrayType == 0
                            ? (elementSize == 2 ? (Object[]) new byte[count][] : (Object[]) new byte[count][][])
                            : arrayType == 1
                                    ? (elementSize == 2 ? (Object[]) new short[count][] : (Object[]) new short[count][][])
                                    : (elementSize == 2 ? (Object[]) new int[count][] : (Object[]) new int[count][][]);
                    for (int n = 0; n < count; n++) {
                        objArr[n] = readObjectBySize(inputStream);
                    }
                    obj = objArr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return obj;
    }

    private static int readUnsignedByte(InputStream inputStream) throws IOException {
        int read = inputStream.read();
        if (read >= 0) {
            streamBytesRead++;
        }
        return read;
    }

    private static int readUnsignedShort(InputStream inputStream) throws IOException {
        return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 8);
    }

    private static int readInt(InputStream inputStream) throws IOException {
        return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 8) | ((readUnsignedByte(inputStream) & 0xff) << 16) | ((readUnsignedByte(inputStream) & 0xff) << 24);
    }

    private static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        int remaining = length;
        int done = 0;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception e) {
        }
        streamBytesRead += length;
        return length;
    }

    /**
     * The layout is a slot byte, an entry count, and count end offsets, with offset 0 implied.
     * Offsets 5, 9, 12 give entries of 5, 4 and 3 bytes in 12 data bytes. The slot comes from the
     * data, not from the caller.
     */
    private static int loadChunk(InputStream inputStream) {
        int slot = 0;
        try {
            slot = readUnsignedByte(inputStream);
            iNumEntry[slot] = readInt(inputStream);
            // The cap keeps entry numbers within the 10 bits getUTF8String uses.
            if (iNumEntry[slot] > 1024) {
                iNumEntry[slot] = 1024;
            }
            chunkOffsets[slot] = new int[iNumEntry[slot] + 1];
            for (int n = 1; n < iNumEntry[slot] + 1; n++) {
                chunkOffsets[slot][n] = readInt(inputStream);
            }
            chunkData[slot] = new byte[chunkOffsets[slot][iNumEntry[slot]]];
            readFully(inputStream, chunkData[slot], 0, chunkData[slot].length);
        } catch (Exception e) {
            new StringBuffer().append("exception during loading ").append(e);
        }
        return slot;
    }

    /**
     * The old slot is released before loading. The shared tables hold 14 slots and are created on
     * first use. LZMA entries are unpacked whole before parsing; plain ones are parsed straight
     * from the map stream.
     */
    private static void loadBlock(String str, int index) {
        releaseChunk(index);
        loadResource(str);
        goToMapPosition(index);
        if (files == null) {
            files = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            chunkData = new byte[files.length][];
            chunkOffsets = new int[files.length][];
            iNumEntry = new int[files.length];
            sList = new String[files.length][];
        }
        if (!b_Lzma) {
            files[index] = loadChunk(assetMap);
        } else {
            byte[] entry = readMapEntry(index);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entry);
            files[index] = loadChunk(byteArrayInputStream);
        }
        closeMap();
        // The stream is closed first; caching then turns the chunk into strings and drops its raw
        // bytes.
        cacheStrings(files[index]);
    }

    /**
     * This handles 1 to 3 byte sequences; C3 A9 gives U+00E9. Any other lead byte or a truncated
     * sequence makes the whole result "".
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int p = offset;
        int end = offset + length;
        while (p < end) {
            if ((bytes[p] & 0x80) == 0) {
                chars[count++] = (char) bytes[p++];
                continue;
            }
            if ((bytes[p] & 0xe0) == 224 && p + 2 < end && (bytes[p + 1] & 0xc0) == 128 && (bytes[p + 2] & 0xc0) == 128) {
                chars[count++] = (char) (((bytes[p] & 0xf) << 12) | ((bytes[p + 1] & 0x3f) << 6) | (bytes[p + 2] & 0x3f));
                p += 3;
                continue;
            }
            if ((bytes[p] & 0xc0) != 192 || p + 1 >= end || (bytes[p + 1] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) (((bytes[p] & 0x1f) << 6) | (bytes[p + 1] & 0x3f));
            p += 2;
        }
        return new String(chars, 0, count);
    }

    /**
     * Ids are chunk * 1024 + entry, so 2050 is chunk 2, entry 2. A cached list wins; a zero-length
     * entry gives null, not "".
     */
    private static String getUTF8String(int id) {
        int chunk = id >> 10;
        int entry = id & 1023;
        if (sList != null && sList[chunk] != null) {
            return sList[chunk][entry];
        }
        try {
            int len = chunkOffsets[chunk][entry + 1] - chunkOffsets[chunk][entry];
            if (len == 0) {
                return null;
            }
            String str = encoding;
            if (!str.equals("UTF-8")) {
                return new String(chunkData[chunk], chunkOffsets[chunk][entry], len, str);
            }
            return decodeUtf8(chunkData[chunk], chunkOffsets[chunk][entry], len);
        } catch (Exception e) {
            return null;
        }
    }

    private static void cacheStrings(int slot) {
        if (iNumEntry[slot] == 0) {
            return;
        }
        String[] strArr = new String[iNumEntry[slot]];
        for (int n = 0; n < iNumEntry[slot]; n++) {
            strArr[n] = getUTF8String((slot << 10) + n);
        }
        // The list is assigned only after the loop: while sList[slot] is null, getUTF8String
        // decodes from the raw data this method then frees.
        sList[slot] = strArr;
        chunkOffsets[slot] = null;
        chunkData[slot] = null;
    }

    /**
     * This clears the slot recorded for this index and resets it to -1, so a second call returns
     * at once.
     */
    private static void releaseChunk(int index) {
        if (files == null) {
            return;
        }
        int slot = files[index];
        if (slot == -1) {
            return;
        }
        String[] strArr = sList[slot];
        if (strArr != null) {
            for (int n = 0; n < iNumEntry[slot]; n++) {
                strArr[n] = null;
            }
            sList[slot] = null;
        }
        chunkOffsets[slot] = null;
        chunkData[slot] = null;
        iNumEntry[slot] = 0;
        files[index] = -1;
    }

}
