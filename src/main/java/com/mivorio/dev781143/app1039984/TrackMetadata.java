package com.mivorio.dev781143.app1039984;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A file's tags; fields it lacks are "".
 */
public class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the ID3v2.3 or ID3v2.4 tag at the start of an audio file.
     *
     * @return null when the file starts with no such tag.
     */
    static TrackMetadata read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // An extended header comes first: 2.4 counts its own size field, 2.3 does not.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
        }
        TrackMetadata metadata = new TrackMetadata();
        // Each frame: a four-letter id, its size, two flag bytes, then its content. Padding (zero
        // bytes) may follow the last one.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.US_ASCII);
            int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + 10;
            if (size < 1 || size > tag.length - start) {
                break;
            }
            switch (id) {
                case "TPE1":
                    metadata.artist = text(tag, start, size);
                    break;
                case "TALB":
                    metadata.album = text(tag, start, size);
                    break;
                case "TYER":
                case "TDRC":
                    // 2.4 keeps a timestamp ("1999-05-01"); the year is its start.
                    String time = text(tag, start, size);
                    metadata.year = time.length() > 4 ? time.substring(0, 4) : time;
                    break;
            }
            pos = start + size;
        }
        return metadata;
    }

    /**
     * A text frame's content: an encoding byte, then the text, which may end with a zero.
     */
    private static String text(byte[] bytes, int start, int size) {
        Charset charset;
        switch (bytes[start]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        String text = new String(bytes, start + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    /** Four bytes of seven bits each. */
    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7 | bytes[offset + 3] & 0x7f;
    }

    private static int int32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }
}
