/*
 * Tests a fixed-capacity byte FIFO that drops its oldest bytes when an add overflows it. It covers
 * adds from arrays, slices, ByteBuffers and other rings, removal from either end, transfers that
 * empty the buffer, big- and little-endian reads and writes, and UTF-8 string reads. Reads take a
 * logical index counted from the oldest byte, and ring() shifts the physical start so that values
 * straddle the physical end.
 */
package com.garleno.sharedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class CircularByteBufferTest {

    private static byte[] contents(CircularByteBuffer c) {
        byte[] out = new byte[c.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = c.get(i);
        }
        return out;
    }

    private static ByteBuffer bb(ByteOrder order) {
        return ByteBuffer.allocate(16).order(order);
    }

    /** A 16-byte ring holding src's written bytes, index 0 at raw 15, so any multi-byte value wraps. */
    private static CircularByteBuffer ring(ByteBuffer src) {
        // Fifteen bytes are added and all fifteen removed, which leaves the buffer empty with its
        // next write at raw index 15.
        CircularByteBuffer c = new CircularByteBuffer(16);
        c.add(new byte[15]);
        c.removeFirstBytes(14);
        c.removeFirstByte();
        // add(array, n) takes the first n bytes, here the ones the ByteBuffer wrote up to its
        // position.
        c.add(src.array(), src.position());
        return c;
    }

    @Test
    public void fifoDropsOldestAndTransfers() {
        CircularByteBuffer b = new CircularByteBuffer(4);
        b.add((byte) 1);
        b.add(new byte[] {2, 3});
        // Adding 4 and 5 makes five bytes in a capacity of four, so 1 is dropped.
        b.add(new byte[] {4, 5, 6}, 2);
        assertArrayEquals(new byte[] {2, 3, 4, 5}, contents(b));
        // Bytes from index 1 up to index 3, that is 6 and 7, push out 2 and 3; the ByteBuffer then
        // adds 8 and 9, not the byte at its position 2.
        b.add(new byte[] {0, 6, 7, 0}, 1, 3);
        b.add(ByteBuffer.wrap(new byte[] {8, 9, 0}).position(2), 2);
        assertArrayEquals(new byte[] {6, 7, 8, 9}, contents(b));

        b.removeLastBytes(2);
        b.removeFirstByte();
        assertArrayEquals(new byte[] {7}, contents(b));
        b.add(new byte[] {10, 11, 12});
        b.removeFirstBytes(3);
        assertArrayEquals(new byte[] {12}, contents(b));
        b.add(new byte[] {13, 14, 15});

        CircularByteBuffer dest = new CircularByteBuffer(3);
        dest.add((byte) 0);
        // Adding a whole ring copies it and leaves the source as it was; a capacity of 3 keeps the
        // last three of 0, 12, 13, 14, 15, and a null ring adds nothing.
        dest.add(b);
        dest.add((CircularByteBuffer) null);
        assertArrayEquals(new byte[] {13, 14, 15}, contents(dest));
        assertArrayEquals(new byte[] {12, 13, 14, 15}, contents(b));

        dest = new CircularByteBuffer(5);
        dest.add(new byte[] {1, 2});
        // Transferring empties b; dest would hold 1, 2, 12, 13, 14, 15 and keeps the last five.
        b.transferBytesTo(dest);
        assertEquals(0, b.size());
        // An empty buffer gives null, not an empty array.
        assertNull(b.transferBytesToNewByteArray());
        assertArrayEquals(new byte[] {2, 12, 13, 14, 15}, dest.transferBytesToNewByteArray());
        assertEquals(0, dest.size());

        dest.add(new byte[] {5, 6, 7, 8, 9});
        byte[] arr = new byte[3];
        assertEquals(3, dest.transferBytesToExistingByteArray(arr));
        assertArrayEquals(new byte[] {5, 6, 7}, arr);
        // The second call gives 0: the first call took 5, 6 and 7, and the 8 and 9 that did not
        // fit were not kept.
        assertEquals(0, dest.transferBytesToExistingByteArray(arr));

        dest.add(new byte[] {1, 2, 3});
        dest.removeLastBytes(3);
        // Removing from an empty buffer leaves the size at 0, and adding still works afterwards.
        dest.removeFirstBytes(1);
        assertEquals(0, dest.size());
        dest.add((byte) 4);
        assertArrayEquals(new byte[] {4}, contents(dest));
    }

    @Test
    public void endianReadsAndWritesAcrossWrap() {
        ByteOrder be = ByteOrder.BIG_ENDIAN;
        ByteOrder le = ByteOrder.LITTLE_ENDIAN;
        CircularByteBuffer r = ring(bb(be).putShort((short) 0x8AF0));
        // 0x8AF0 read as a signed short is negative, and read unsigned it is 35568; its high byte
        // 0x8A reads as 138 unsigned and -118 signed, and its low byte 0xF0 as -16 signed.
        assertEquals((short) 0x8AF0, r.getS16(0));
        assertEquals(0x8AF0, r.getU16(0));
        assertEquals(0x8A, r.getU8(0));
        assertEquals(-118, r.getS8(0));
        assertEquals(-16, r.getS8(1));
        r = ring(bb(le).putShort((short) 0x8AF0));
        assertEquals((short) 0x8AF0, r.getS16LE(0));
        assertEquals(0x8AF0, r.getU16LE(0));
        r = ring(bb(be).putInt(0xFEDCBA98));
        assertEquals(0xFEDCBA98, r.getS32(0));
        // Unsigned 32-bit reads return a long, so 0xFEDCBA98 stays positive.
        assertEquals(0xFEDCBA98L, r.getU32(0));
        r = ring(bb(le).putInt(0xFEDCBA98));
        assertEquals(0xFEDCBA98, r.getS32LE(0));
        assertEquals(0xFEDCBA98L, r.getU32LE(0));
        r = ring(bb(be).putLong(0x8123456789ABCDEFL));
        assertEquals(0x8123456789ABCDEFL, r.getS64(0));
        r = ring(bb(le).putLong(0x8123456789ABCDEFL));
        assertEquals(0x8123456789ABCDEFL, r.getS64LE(0));
        r = ring(bb(be).putFloat(-1.5e-3f));
        assertEquals(-1.5e-3f, r.getFloat(0), 0f);
        r = ring(bb(le).putFloat(-1.5e-3f).putDouble(-2.75e10));
        assertEquals(-1.5e-3f, r.getFloatLE(0), 0f);
        assertEquals(-2.75e10, r.getDoubleLE(4), 0.0);
        r = ring(bb(le).putDouble(-2.75e10));
        assertEquals(-2.75e10, r.getDoubleLE(0), 0.0);

        ByteBuffer want = bb(be).put((byte) 44).put((byte) -1).putShort((short) 0x8AF0)
                .putInt(0xFEDCBA98).putInt(-2);
        CircularByteBuffer w = ring(bb(be));
        // addInt8 keeps only the low byte, so 300 is written as 44.
        w.addInt8(300);
        w.addInt8(-1);
        w.addInt16(0x8AF0);
        // addInt32 takes a long, so 0xFEDCBA98L and -2L are both written as 32-bit patterns.
        w.addInt32(0xFEDCBA98L);
        w.addInt32(-2L);
        assertArrayEquals(Arrays.copyOf(want.array(), want.position()), w.transferBytesToNewByteArray());

        want = bb(le).putShort((short) 0x8AF0).putInt(0xFEDCBA98).putFloat(-1.5e-3f);
        w = ring(bb(le));
        w.addInt16LE((short) 0x8AF0);
        w.addInt32LE(0xFEDCBA98L);
        w.addFloatLE(-1.5e-3f);
        assertArrayEquals(Arrays.copyOf(want.array(), want.position()), w.transferBytesToNewByteArray());
        want = bb(le).putLong(0x8123456789ABCDEFL);
        w = ring(bb(le));
        w.addInt64LE(0x8123456789ABCDEFL);
        assertArrayEquals(Arrays.copyOf(want.array(), want.position()), w.transferBytesToNewByteArray());
    }

    @Test
    public void utf8StringsStopAtZeroAndDecodeMultiByteSequences() {
        // "A€é😀" then 0 then "Z": 41, E2 82 AC, C3 A9, F0 9F 98 80, 00, 5A
        CircularByteBuffer r = ring(bb(ByteOrder.BIG_ENDIAN)
                .put("A\u20ac\u00e9\ud83d\ude00".getBytes(StandardCharsets.UTF_8))
                .put((byte) 0).put((byte) 'Z'));
        // The zero byte at index 10 ends the string before the 16-byte limit.
        assertEquals("A\u20ac\u00e9\ud83d\ude00", r.getUtf8String(0, 16));
        assertEquals("Z", r.getUtf8String(11, 1));
        // The three bytes end inside the three-byte euro sequence, so only A comes back.
        assertEquals("A", r.getUtf8String(0, 3));
        assertEquals("\u20ac\u00e9", r.getUtf8String(1, 5));
        // Bytes 82 and AC start no sequence, so each comes back as the char of the same value.
        assertEquals("\u0082\u00ac", r.getUtf8String(2, 2));
    }
}
