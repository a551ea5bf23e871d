/*
 * Reads one named file out of a packed file by copying its chunks, found through a BigFileIndex,
 * into a single buffer in chunk order.
 */
package cz.galrirex.vzpouramozku.safebigfile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BigFileInputStream {

	private FileInputStream bigfile;
	private BigFileIndex index;
	private int fileIndex;
	private int length;

	public BigFileInputStream(FileInputStream f, BigFileIndex index, String fileName) throws IOException {

		bigfile = f;
		this.index = index;
		
		if(!index.contains(fileName)) {
			throw new IOException(fileName + " is not present");
		}

		fileIndex = index.getFileIndex(fileName);
		length = index.getFileLen(fileIndex);
	}

	public int length() {
		return length;
	}

	public byte[] read(byte[] buffer) throws IOException {
		
		if (buffer == null) {
			buffer = new byte[length()];
		}

		if (buffer.length != length) {
			throw new IOException("invalid buffers size");
		}
		
		// Positions count from where the stream was handed in, so it must sit at the packed file's
		// start, chunk starts must rise, and read works once per stream. Chunks (10,4) then (20,6)
		// skip 10, copy 4, skip 6 and copy 6 into a 10-byte buffer.
		int posInBigFile = 0;
		int posInBuffer = 0;
				
		for (int i = 0; i < index.getNumChunks(); i++) {
			int chunkStart = index.getChunkStart(fileIndex, i);
			int chunkLen = index.getChunkLen(fileIndex, i);
			
			// skip not needed data
			if (bigfile.skip(chunkStart - posInBigFile) != chunkStart - posInBigFile) {
				throw new IOException("chunk start not reached");
			}
			
			new DataInputStream(bigfile).readFully(buffer, posInBuffer, chunkLen);
			
			posInBuffer += chunkLen;
			posInBigFile = chunkStart + chunkLen;
		}


		return buffer;
	}

	public void close() throws IOException {
		bigfile.close();
	}

}
