package com.ibm.misc;

/**
 * Formats bytes as a hex dump: sixteen bytes a line, each line led by
 * its offset and followed by the printable characters.
 */
public class HexDumpEncoder
{
    public String encodeBuffer(byte[] buf)
    {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            sb.append(String.format("%04x: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < buf.length) {
                    int b = buf[i] & 0xff;
                    sb.append(String.format("%02x ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
