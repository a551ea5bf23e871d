/*
 * Reads one frame rectangle as four unsigned 16-bit values, x, y, width and height; a read error
 * leaves the rest zero.
 */
package cz.galrirex.aloisnebel;

import java.io.DataInputStream;

public class Frame {

    int x, y, width, height;

    public Frame(DataInputStream din) {
        try {
            x = adapt(din.readUnsignedShort());
            y = adapt(din.readUnsignedShort());
            width = adapt(din.readUnsignedShort());
            height = adapt(din.readUnsignedShort());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private int adapt(int i) {
        return i;
    }
}
