/*
 * Builds a chunk index by hand and checks that BigFileIndex gives its real pairs to the files in
 * turn while passing over the (-7,-7) ones, and that BigFileInputStream joins a file's chunks out
 * of a temp file and rejects a short buffer or an unknown name.
 */
package cz.galrirex.vzpouramozku.safebigfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class BigFileTest {

	/** Two files in two chunks each, interleaved as a.0 b.0 a.1 b.1 with filler; a fake pair every second read. */
	static BigFileIndex index() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(2);
		d.writeInt(2);
		d.writeInt(2);
		d.writeUTF("a");
		d.writeUTF("b");
		int[][] pairs = { { 2, 3 }, { 5, 2 }, { 9, 1 }, { 10, 4 } };
		// Written order: (2,3) (-7,-7) (5,2) (9,1) (-7,-7) (10,4); the fifth step writes nothing.
		for (int step = 1; step <= pairs.length + 1; step++) {
			if (step % 2 == 0) {
				d.writeInt(-7);
				d.writeInt(-7);
			}
			if (step <= pairs.length) {
				d.writeInt(pairs[step - 1][0]);
				d.writeInt(pairs[step - 1][1]);
			}
		}
		return new BigFileIndex(new ByteArrayInputStream(b.toByteArray()));
	}

	@Test
	public void chunkTableSkipsTheFakePairs() throws IOException {
		BigFileIndex i = index();
		assertEquals(2, i.getFileCount());
		assertEquals(1, i.getFileIndex("b"));
		// Real pairs go a.0, b.0, a.1, b.1, so a has 3+1=4 bytes and b has 2+4=6.
		assertEquals(5, i.getChunkStart(1, 0));
		assertEquals(9, i.getChunkStart(0, 1));
		assertEquals(4, i.getChunkLen(1, 1));
		assertEquals(4, i.getFileLen(0));
		assertEquals(6, i.getFileLen(1));
	}

	@Test
	public void readJoinsTheChunksOfOneFile() throws IOException {
		File big = File.createTempFile("big", ".rar");
		big.deleteOnExit();
		// Offsets 2-4 AAA, 5-6 bb, 9 A and 10-13 bbbb match the chunks; the x's are filler.
		Files.write(big.toPath(), "xxAAAbbxxAbbbb".getBytes("US-ASCII"));
		BigFileInputStream a = new BigFileInputStream(new FileInputStream(big), index(), "a");
		assertArrayEquals("AAAA".getBytes("US-ASCII"), a.read(null));
		a.close();
		BigFileInputStream b = new BigFileInputStream(new FileInputStream(big), index(), "b");
		assertArrayEquals("bbbbbb".getBytes("US-ASCII"), b.read(new byte[6]));
		b.close();
		try {
			// A buffer of 3 for a file of 4 bytes is refused.
			new BigFileInputStream(new FileInputStream(big), index(), "a").read(new byte[3]);
			fail();
		} catch (IOException expected) {
		}
		try {
			new BigFileInputStream(new FileInputStream(big), index(), "c");
			fail();
		} catch (IOException expected) {
		}
	}
}
