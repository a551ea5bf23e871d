/*
 * Parses the index of a packed file that holds several named files, each split into the same
 * number of chunks, and answers where each chunk lies. The stream starts with three ints: file
 * count, chunks per file and fake-data step. One UTF name per file follows, then start and length
 * pairs mixed with decoy pairs.
 */
package cz.galrirex.vzpouramozku.safebigfile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BigFileIndex {

	private ArrayList<String> names;
	private int[] chunkTable;
	private int numChunks;
	private int numFiles;
	private int fakeDataStep;
	
	public BigFileIndex(InputStream i) throws IOException {
		init(i);
	}

	private void init(InputStream i) throws IOException {
		DataInputStream d = new DataInputStream(i);
		
		numFiles = d.readInt();
		numChunks = d.readInt();
		fakeDataStep = d.readInt();
		
		names = new ArrayList<String>();
		for(int n = 0; n < numFiles; n++) {
			String name = d.readUTF();
			names.add(name);
		}
		
		// Chunk-major layout: the pair for file f, chunk c sits at (numFiles*c + f)*2, which
		// getChunkStart and getChunkLen rely on.
		chunkTable = new int[numFiles*numChunks*2];
		
		int n = 0;
		int step = 0;
		
		while(true) {
			step++;
			// Before every fakeDataStep-th pair one extra pair is discarded, also after the last
			// real pair if the step lands there; a step of 0 throws ArithmeticException. With 2
			// files, 3 chunks and step 3, a decoy precedes the third and sixth of six pairs.
			if(step % fakeDataStep == 0) {
				// skip fake data part
				d.readInt();
				d.readInt();
			}
			if(n >= chunkTable.length) {
				break;
			}
			chunkTable[n++] = d.readInt();
			chunkTable[n++] = d.readInt();
		}
	}

	public BigFileIndex(String file) throws IOException {
		FileInputStream i = new FileInputStream(file);
		try {
			init(i);
		} finally {
			i.close();
		}
	}

	public boolean contains(String fileName) {
		return names.contains(fileName);
	}

	public int getFileCount() {
		return names.size();
	}

	public String getNameOfFile(int no) {
		return names.get(no);
	}

	public int getNumChunks() {
		return numChunks;
	}

	public int getChunkStart(int file, int chunk) {
		return chunkTable[(numFiles*chunk + file)*2 + 0];
	}
	
	public int getChunkLen(int file, int chunk) {
		return chunkTable[(numFiles*chunk + file)*2 + 1];
	}
	
	public int getFileLen(int file) {
		
		int sum = 0;
		
		for(int n = 0; n < numChunks; n++) {
			sum += getChunkLen(file, n);
		}
		
		return sum;
	}

	public int getFileIndex(String fileName) {
		return names.indexOf(fileName);
	}

}
