package org.jallerex.utils.inet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.jallerex.utils.lang.StringUtils;

/**
 * This class helps to parse post data
 */
public class RequestInputStreamWrapper {
    /**
     * Reads a multipart body whose first line is the boundary, then alternates header blocks and
     * data streams.
     */
    private InputStream inner;
    private String delimiter;
    private static final int LIMIT = 10;
    /**
     * Lines longer than the buffer are read in several chunks and joined.
     */
    private byte[] buffer = new byte[LIMIT]; // small buffer to read lines    
    public RequestInputStreamWrapper(InputStream inner) throws IOException {
        this.inner = inner;

        // get delimiter
        String delimiterLine = readLine();

        // The leading CRLF belongs to the delimiter, so the line break before a boundary never
        // ends up in the data.
        delimiter = "\r\n" + delimiterLine;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int read;
        boolean end = false;
        do {
            // Keeps reading chunks until one ends in LF or the stream ends.
            read = readLine(buffer, 0, buffer.length);
            if (read > 0) {
                if (buffer[read - 1] == '\n') {
                    read--;
                    end = true;
                }
                stream.write(buffer, 0, read);
            }
        } while (read > 0 && !end);

        return StringUtils.removeTail(StringUtils.asText(stream.toByteArray()), "\r");
    }

    public Hashtable<String, String> nextEntry() throws IOException {
        Hashtable<String, String> table = new Hashtable<String, String>();

        // read all properties
        String line;
        // Headers end at the first blank line; at end of stream readLine also yields "", which
        // stops the loop.
        while ((line = readLine()).length() > 0) {
            appendVariables(table, line);
        }

        return table;
    }

    /**
     * Stream of the entry data up to the delimiter; uses a buffer
     * of the delimiter length
     */
    private class DataStream extends InputStream {

        /**
         * The buffer holds one delimiter length, so at most that many bytes are held back as a
         * possible delimiter start.
         */
        private byte[] buffer = new byte[delimiter.length()];
        int bufferPos; //current position
        int bufferLength; //length of all data (with unread)
        int bufferDataLength; //length of all data (without unread)
        boolean lineDone; //rest of the delimiter line consumed

        @Override
        public int read() throws IOException {
            do {
                // if the buffer has read data then return it
                if (bufferPos < bufferDataLength) {
                    // for unsigned integer reading
                    int b = buffer[bufferPos++];
                    // Bytes are returned as 0..255, as InputStream requires.
                    if (b < 0) {
                        b += 256;
                    }
                    return b;
                }
                
                // get old data
                int oldData = 0;
                // Bytes held back as a possible delimiter prefix move to the front to be checked
                // again with the new data.
                if (bufferDataLength < bufferLength) {
                    System.arraycopy(buffer, bufferDataLength, buffer, 0, bufferLength - bufferDataLength);
                    oldData = bufferLength - bufferDataLength;
                }
                bufferPos = 0;

                // read some more data
                int read = inner.read(buffer, oldData, delimiter.length() - oldData);
                bufferLength = oldData;
                bufferDataLength = bufferLength;
                bufferLength += read; //new data
                bufferDataLength += read;

                // find delimiter in buffer
                for (int i = 0; i < bufferLength; i++) {
                    int j = 0;
                    while (i + j < bufferLength && buffer[i + j] == delimiter.charAt(j)) {
                        j++;
                    }

                    if (i + j == bufferLength) {
                        // the potential delimiter is found
                        bufferDataLength = i;
                        break; //job is done
                    }
                }

                // if there is data to return
                // then go back to the beginning of the loop

            } while (bufferPos < bufferDataLength);

            // if there is nothing more to read
            if (!lineDone) {
                lineDone = true;
                readLine(); // skip the line break (or "--") after the delimiter
            }
            return -1;
        }
    }

    /**
     * The stream consumes the inner input up to and including the delimiter; read it to -1 before
     * the next nextEntry.
     */
    public InputStream nextStream() {
        // make internal data stream class
        return new DataStream();
    }

    private void appendVariables(Hashtable<String, String> table, String line) {
        // "Content-Disposition: form-data; name=\"f\"" gives Content-Disposition=form-data and
        // name=f.
        String tokens[] = line.split(";");
        for (int i = 0; i < tokens.length; i++) {
            appendVariable(table, tokens[i].trim());
        }
    }

    private void appendVariable(Hashtable<String, String> table, String item) {
        String tokens[] = item.split("=");
        // A colon is tried only when there is no '='; parts with no separator or with more than
        // one are dropped.
        if (tokens.length == 1) {
            tokens = item.split(":");
        }

        if (tokens.length == 2) {
            table.put(tokens[0].trim(), StringUtils.removeQuotes(tokens[1].trim()));
        }
    }

    /**
     * Reads bytes up to and including a line feed, at most len bytes;
     * returns -1 at the end of the stream
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
        // A non-positive len returns 0, which readLine() treats like end of stream.
        if (len <= 0) {
            return 0;
        }
        int count = 0, c;
        while ((c = inner.read()) != -1) {
            b[off++] = (byte) c;
            count++;
            if (c == '\n' || count == len) {
                break;
            }
        }
        return count > 0 ? count : -1;
    }
}
