package com.miletia.trumpetsound.trumpetmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Streams {
    private Streams() {
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toString("UTF-8");
    }

    /**
     * Writes the text as UTF-8 and closes the stream.
     */
    static void writeText(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Copies the whole stream to out and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
