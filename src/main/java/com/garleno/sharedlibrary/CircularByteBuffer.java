/*
 * Fixed-capacity ring buffer of bytes for building and parsing binary data. Writers append at
 * addLocation, readers address bytes by offset from removeLocation, and size counts the bytes
 * held. When the buffer is full, each add drops the oldest byte, so the newest capacity bytes
 * survive. Typed getters decode big- and little-endian integers, floats and UTF-8 text at an
 * offset without consuming anything; callers then discard bytes with removeFirstBytes or drain the
 * buffer through the transfer methods, which all reset it to empty. The add, remove and transfer
 * methods lock the instance; the getters, set and the multi-byte add helpers do not, so each
 * helper writes its bytes through separate locked calls.
 */
package com.garleno.sharedlibrary;

import java.nio.ByteBuffer;

public class CircularByteBuffer {

    /**
     * Backing store; its length is the capacity and is fixed at construction.
     */
    public byte[] rawBuffer;
    /**
     * Index in rawBuffer of the oldest byte, which is offset 0 for every getter.
     */
    public int removeLocation = 0;
    /**
     * Index in rawBuffer where the next byte is written; it stays equal to (removeLocation + size)
     * % capacity.
     */
    public int addLocation = 0;
    public int size = 0;
    /**
     * Scratch space reused by getUtf8String and cleared at the start of each call.
     */
    StringBuilder stringBuilder;

    public CircularByteBuffer() {
        // Default capacity is 5000 bytes.
        rawBuffer = new byte[5000];
        stringBuilder = new StringBuilder();
    }

    public CircularByteBuffer(int size) {
        rawBuffer = new byte[size];
        stringBuilder = new StringBuilder();
    }

    /**
     * Advances past the oldest byte and wraps at the end of the array; does nothing when the
     * buffer is empty.
     */
    public synchronized void removeFirstByte() {
        if (size == 0) {
            return;
        }

        removeLocation += 1;
        if (removeLocation >= rawBuffer.length) {
            removeLocation = 0;
        }
        size -= 1;
    }

    public synchronized void removeAllBytes() {
        size = 0;
        addLocation = 0;
        removeLocation = 0;
    }

    public synchronized void removeFirstBytes(int numBytesToRemove) {
        // The test is strict: removing exactly size bytes or more empties the buffer and rewinds
        // both indexes to 0. Here numBytesToRemove is less than size, which is at most the
        // capacity, so one subtraction is enough to wrap. With capacity 10, removeLocation 8 and 4
        // bytes removed, the new index is 12 − 10 = 2.
        if (size > numBytesToRemove) {
            removeLocation += numBytesToRemove;
            if (removeLocation >= rawBuffer.length) {
                removeLocation -= rawBuffer.length;
            }
            size -= numBytesToRemove;
        } else {
            size = 0;
            addLocation = 0;
            removeLocation = 0;
        }
    }

    /**
     * Drops the newest bytes by moving addLocation back and wrapping below 0: with capacity 10,
     * addLocation 1 and 3 bytes removed, the index becomes −2 + 10 = 8. Removing size bytes or
     * more empties the buffer and rewinds it, as in removeFirstBytes.
     */
    public synchronized void removeLastBytes(int numBytesToRemove) {
        if (size > numBytesToRemove) {
            addLocation -= numBytesToRemove;
            if (addLocation < 0) {
                addLocation += rawBuffer.length;
            }
            size -= numBytesToRemove;
        } else {
            size = 0;
            addLocation = 0;
            removeLocation = 0;
        }
    }

    /**
     * Appends every byte held here to bufferToAddTo, oldest first, then empties this buffer; the
     * target drops its own oldest bytes if it fills. The lock on this buffer is taken first, then
     * the target's lock through addPrivate.
     */
    public synchronized void transferBytesTo(CircularByteBuffer bufferToAddTo) {
        bufferToAddTo.addPrivate(this);
        size = 0;
        addLocation = 0;
        removeLocation = 0;
    }

    /**
     * Copies the bytes, oldest first, into an array of exactly size bytes and empties the buffer;
     * when nothing is held it returns null rather than an empty array.
     */
    public synchronized byte[] transferBytesToNewByteArray() {
        if (size > 0) {
            byte[] arrayOfRemovedBytes = new byte[size];
            for (int i=0; i<size; i++) {
                arrayOfRemovedBytes[i] = get(i);
            }
            size = 0;
            addLocation = 0;
            removeLocation = 0;
            return arrayOfRemovedBytes;
        }
        return null;
    }

    /**
     * Copies at most arrayToAddTo.length bytes and returns that count, but empties the whole
     * buffer in either case: with 8 bytes held and a 5-byte array, 5 are copied and 3 are dropped.
     */
    public synchronized int transferBytesToExistingByteArray(byte[] arrayToAddTo) {
        if (size > 0) {
            int numTransferred = size;
            if (size > arrayToAddTo.length) {
                numTransferred = arrayToAddTo.length;
            }
            for (int i=0; i<numTransferred; i++) {
                arrayToAddTo[i] = get(i);
            }
            size = 0;
            addLocation = 0;
            removeLocation = 0;
            return numTransferred;
        }
        return 0;
    }

    /**
     * Same loop as add(CircularByteBuffer) but without locking the source; transferBytesTo calls
     * it while it already holds the source's lock.
     */
    private synchronized void addPrivate(CircularByteBuffer bytesToAdd) {
        for (int i=0; i<bytesToAdd.size; i++) {
            // Source bytes are read by offset from the source's own removeLocation and wrap with
            // the source's own capacity.
            byte thisByte = bytesToAdd.rawBuffer[(bytesToAdd.removeLocation+i) % bytesToAdd.rawBuffer.length];

            // Remove first byte if the buffer is full.
            if (size == rawBuffer.length) {
                removeLocation += 1;
                if (removeLocation >= rawBuffer.length) {
                    removeLocation = 0;
                }
                size -= 1;
            }

            rawBuffer[addLocation] = thisByte;
            addLocation += 1;
            if (addLocation >= rawBuffer.length) {
                addLocation = 0;
            }
            size += 1;
        }
    }

    /**
     * A null source is ignored. The source stays locked for the whole copy, so its size and
     * indexes cannot change partway through, and it is left unchanged.
     */
    public synchronized void add(CircularByteBuffer bytesToAdd) {
        if (bytesToAdd == null) {
            return;
        }

        synchronized(bytesToAdd) {
            for (int i = 0; i < bytesToAdd.size; i++) {
                byte thisByte = bytesToAdd.rawBuffer[(bytesToAdd.removeLocation + i) % bytesToAdd.rawBuffer.length];

                // Remove first byte if the buffer is full.
                if (size == rawBuffer.length) {
                    removeLocation += 1;
                    if (removeLocation >= rawBuffer.length) {
                        removeLocation = 0;
                    }
                    size -= 1;
                }

                rawBuffer[addLocation] = thisByte;
                addLocation += 1;
                if (addLocation >= rawBuffer.length) {
                    addLocation = 0;
                }
                size += 1;
            }
        }

    }

    /**
     * Overflow example: with capacity 3 holding A, B, C, adding D moves removeLocation past A, so
     * the buffer reads B, C, D and size stays 3.
     */
    public synchronized void add(byte byteToAdd) {
        // Remove first byte if the buffer is full.
        if (size == rawBuffer.length) {
            removeLocation += 1;
            if (removeLocation >= rawBuffer.length) {
                removeLocation = 0;
            }
            size -= 1;
        }

        rawBuffer[addLocation] = byteToAdd;
        addLocation += 1;
        if (addLocation >= rawBuffer.length) {
            addLocation = 0;
        }
        size += 1;
    }

    public synchronized void add(byte[] bytesToAdd) {
        for (int i=0; i<bytesToAdd.length; i++) {
            // Remove first byte if the buffer is full.
            if (size == rawBuffer.length) {
                removeLocation += 1;
                if (removeLocation >= rawBuffer.length) {
                    removeLocation = 0;
                }
                size -= 1;
            }

            rawBuffer[addLocation] = bytesToAdd[i];
            addLocation += 1;
            if (addLocation >= rawBuffer.length) {
                addLocation = 0;
            }
            size += 1;
        }
    }

    /**
     * Adds bytesToAdd[0] through bytesToAdd[numBytesToAdd − 1], so numBytesToAdd must not exceed
     * the array length.
     */
    public synchronized void add(byte[] bytesToAdd, int numBytesToAdd) {
        for (int i=0; i<numBytesToAdd; i++) {
            // Remove first byte if the buffer is full.
            if (size == rawBuffer.length) {
                removeLocation += 1;
                if (removeLocation >= rawBuffer.length) {
                    removeLocation = 0;
                }
                size -= 1;
            }

            rawBuffer[addLocation] = bytesToAdd[i];
            addLocation += 1;
            if (addLocation >= rawBuffer.length) {
                addLocation = 0;
            }
            size += 1;
        }
    }

    /**
     * The range is half-open: startIndex is included and endIndex is not, so arguments (a, 2, 5)
     * add a[2], a[3] and a[4].
     */
    public synchronized void add(byte[] bytesToAdd, int startIndex, int endIndex) {
        for (int i=startIndex; i<endIndex; i++) {
            // Remove first byte if the buffer is full.
            if (size == rawBuffer.length) {
                removeLocation += 1;
                if (removeLocation >= rawBuffer.length) {
                    removeLocation = 0;
                }
                size -= 1;
            }

            rawBuffer[addLocation] = bytesToAdd[i];
            addLocation += 1;
            if (addLocation >= rawBuffer.length) {
                addLocation = 0;
            }
            size += 1;
        }
    }

    /**
     * Uses the absolute ByteBuffer.get(i) starting at index 0, so the ByteBuffer's position is
     * neither used nor moved.
     */
    public synchronized void add(ByteBuffer bytesToAdd, int numBytesToAdd) {
        for (int i=0; i<numBytesToAdd; i++) {
            // Remove first byte if the buffer is full.
            if (size == rawBuffer.length) {
                removeLocation += 1;
                if (removeLocation >= rawBuffer.length) {
                    removeLocation = 0;
                }
                size -= 1;
            }

            rawBuffer[addLocation] = bytesToAdd.get(i);
            addLocation += 1;
            if (addLocation >= rawBuffer.length) {
                addLocation = 0;
            }
            size += 1;
        }
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return rawBuffer.length;
    }

    /**
     * Offset i counts from the oldest byte and wraps through the modulo; nothing checks i against
     * size, so callers must keep i below size().
     */
    public byte get(int i) {
        return rawBuffer[(removeLocation+i) % rawBuffer.length];
    }

    /**
     * Overwrites in place, using the same offset rule as get, and does not change size.
     */
    public void set(int i, byte byteToSet) {
        rawBuffer[(removeLocation+i) % rawBuffer.length] = byteToSet;
    }

    /**
     * Masking with 0xFF gives a value from 0 to 255, so the byte 0xFF reads as 255.
     */
    public int getU8(int i) {
        return (rawBuffer[(removeLocation+i) % rawBuffer.length] & 0xFF);
    }

    /**
     * Keeps only the low 8 bits, so 300 is stored as 44 and −1 as 0xFF.
     */
    public void addInt8(int byteToAdd) {
        byteToAdd = byteToAdd & 0xFF;
        add((byte)byteToAdd);
    }

    /**
     * The byte widens to int with its sign, so 0xFF reads as -1.
     */
    public int getS8(int i) {
        return rawBuffer[(removeLocation+i) % rawBuffer.length];
    }

    public int getU16(int i) {
            // Big-endian: the byte at i is the high byte, so 0x12, 0x34 gives 0x1234 = 4660.
            return (getU8(i)<<8) + getU8(i+1);
    }

    public int getU16LE(int i) {
        // Little-endian: the same bytes 0x12, 0x34 give 0x3412 = 13330.
        return (getU8(i+1)<<8) + getU8(i);
    }

    public short getS16(int i) {
        // Both bytes are OR-ed into a short, and the compound assignment narrows the result, so
        // bit 15 becomes the sign: 0xFF, 0xFE reads as −2.
        short temp = 0;
        temp |= (rawBuffer[(removeLocation+i) % rawBuffer.length] & 0xFF) << 8;
        temp |= rawBuffer[(removeLocation+i+1) % rawBuffer.length] & 0xFF;
        return temp;
    }

    /**
     * Same as getS16 with the byte order swapped, so the byte at i + 1 is the high byte.
     */
    public short getS16LE(int i) {
        short temp = 0;
        temp |= (rawBuffer[(removeLocation+i+1) % rawBuffer.length] & 0xFF) << 8;
        temp |= rawBuffer[(removeLocation+i) % rawBuffer.length] & 0xFF;
        return temp;
    }

    /**
     * Masks to 16 bits before splitting, so 0x1234 is written as 0x12 then 0x34.
     */
    public void addInt16(int shortToAdd) {
        shortToAdd = shortToAdd & 0xFFFF;
        // Big endian is most significant byte first.
        add((byte)((shortToAdd>>8) & 0xFF));
        add((byte)(shortToAdd & 0xFF));
    }

    /**
     * Low byte first: 0x1234 is written as 0x34 then 0x12.
     */
    public void addInt16LE(int shortToAdd) {
        shortToAdd = shortToAdd & 0xFFFF;
        add((byte)(shortToAdd & 0xFF));
        add((byte)((shortToAdd>>8) & 0xFF));
    }

    /**
     * Built in a long so all four bytes stay unsigned: FF FF FF FF gives 4294967295, not −1.
     * Because + binds tighter than <<, each step adds the next byte and then shifts the total left
     * by 8.
     */
    public long getU32(int i) {
        return ((((long)getU8(i)<<8) + getU8(i+1) << 8) + getU8(i+2) << 8) + getU8(i+3);
    }

    public long getU32LE(int i) {
        return ((((long)getU8(i+3)<<8) + getU8(i+2) << 8) + getU8(i+1) << 8) + getU8(i);
    }

    /**
     * Computes the same big-endian value as getU32; the cast to int then keeps the low 32 bits, so
     * FF FF FF FE gives −2.
     */
    public int getS32(int i) {
        long temp = ((((long)getU8(i)<<8) + getU8(i+1) << 8) + getU8(i+2) << 8) + getU8(i+3);
        return (int) temp;
    }

    /**
     * Little-endian counterpart of getS32; getFloatLE reads its bits.
     */
    public int getS32LE(int i) {
        long temp = ((((long)getU8(i+3)<<8) + getU8(i+2) << 8) + getU8(i+1) << 8) + getU8(i);
        return (int) temp;
    }

    public long getS64(int i) {
        // Eight bytes, big-endian; the high bit of the first byte lands in the long's sign bit, so
        // the result is signed without a cast.
        return ((((((((long)getU8(i)<<8) + getU8(i+1) << 8) + getU8(i+2) << 8) + getU8(i+3) << 8) + getU8(i+4) << 8) + getU8(i+5) << 8) + getU8(i+6) << 8) + getU8(i+7);
    }

    public long getS64LE(int i) {
        return ((((((((long)getU8(i+7)<<8) + getU8(i+6) << 8) + getU8(i+5) << 8) + getU8(i+4) << 8) + getU8(i+3) << 8) + getU8(i+2) << 8) + getU8(i+1) << 8) + getU8(i);
    }

    /**
     * Masks to the low 32 bits, so negative values and larger longs both encode as four bytes: −1
     * is written as FF FF FF FF.
     */
    public void addInt32(long longToAdd) {
        longToAdd = longToAdd & 0x00000000FFFFFFFFL;
        // Big endian is most significant byte first.
        add((byte)((longToAdd>>24) & 0xFF));
        add((byte)((longToAdd>>16) & 0xFF));
        add((byte)((longToAdd>>8) & 0xFF));
        add((byte)(longToAdd & 0xFF));
    }

    public void addInt32LE(long longToAdd) {
        longToAdd = longToAdd & 0x00000000FFFFFFFFL;
        add((byte)(longToAdd & 0xFF));
        add((byte)((longToAdd>>8) & 0xFF));
        add((byte)((longToAdd>>16) & 0xFF));
        add((byte)((longToAdd>>24) & 0xFF));
    }

    /**
     * Writes all eight bytes, low byte first; no mask is needed because each byte is taken by its
     * own shift.
     */
    public void addInt64LE(long longToAdd) {
        add((byte)(longToAdd & 0xFF));
        add((byte)((longToAdd>>8) & 0xFF));
        add((byte)((longToAdd>>16) & 0xFF));
        add((byte)((longToAdd>>24) & 0xFF));
        add((byte)((longToAdd>>32) & 0xFF));
        add((byte)((longToAdd>>40) & 0xFF));
        add((byte)((longToAdd>>48) & 0xFF));
        add((byte)((longToAdd>>56) & 0xFF));
    }

    public float getFloat(int i) {
        // Reinterprets the four big-endian bytes as IEEE 754 bits: 3F 80 00 00 reads as 1.0f.
        int intRepresentation = getS32(i);
        return Float.intBitsToFloat(intRepresentation);
    }

    public float getFloatLE(int i) {
        int intRepresentation = getS32LE(i);
        return Float.intBitsToFloat(intRepresentation);
    }

    public double getDoubleLE(int i) {
        // Reads eight little-endian bytes as the bits of an IEEE 754 double.
        long longRepresentation = getS64LE(i);
        return Double.longBitsToDouble(longRepresentation);
    }

    public void addFloatLE(float floatToAdd) {
        // Writes the float's bits low byte first, the inverse of getFloatLE.
        int intRepresentation = Float.floatToIntBits(floatToAdd);
        add((byte) (intRepresentation & 0xff));
        add((byte) (intRepresentation >> 8 & 0xff));
        add((byte) (intRepresentation >> 16 & 0xff));
        add((byte) (intRepresentation >> 24 & 0xff));
    }

    /**
     * Decodes up to length bytes from offset as UTF-8 and stops early at a zero byte. A lead byte
     * sets how many continuation bytes follow and keeps its payload bits; each continuation byte
     * adds six more bits, and the code point is appended when the count reaches zero. Example:
     * 0xC3, 0xA9 gives more 1 and codePoint 3, then (3 << 6) | 0x29 = 0xE9, which is é.
     */
    public String getUtf8String(int offset, int length) {
        stringBuilder.setLength(0);
        // Number of continuation bytes still expected, and the code point collected so far.
        int more = 0;
        int codePoint = 0;
        for (int i = offset; i < offset + length; i++) {
            int c = getU8(i);
            if (c == 0) {
                break; // stop at end of string
            }
            if (more > 0) {
                codePoint = (codePoint << 6) | (c & 0x3F);
                if (--more == 0) {
                    stringBuilder.appendCodePoint(codePoint);
                }
            } else {
                // Lead bytes have their top two bits set; the masks pick the four-, three- or
                // two-byte form by the prefix 11110, 1110 or 110.
                if ((c & 0xC0) == 0xC0) {
                    if ((c & 0xF8) == 0xF0) {
                        more = 3;
                        codePoint = c & 0x07;
                        continue;
                    }
                    if ((c & 0xF0) == 0xE0) {
                        more = 2;
                        codePoint = c & 0x0F;
                        continue;
                    }
                    if ((c & 0xE0) == 0xC0) {
                        more = 1;
                        codePoint = c & 0x1F;
                        continue;
                    }
                } else {
                    // Bytes below 0xC0 are each appended as a single character.
                    stringBuilder.append((char) c);
                }
                more = 0;
            }
        }
        return stringBuilder.toString();
    }

}
