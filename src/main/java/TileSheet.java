/*
 * Reads a binary description of tile rectangles, frames made of tile parts, and timed frame
 * sequences. It then steps those sequences and draws frames for Animator. advance uses a four-int
 * array holding frame, sequence, step and tick count, as Animator's frameState does. load must run
 * first, because every other method indexes its arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

	public Image image;
	private short[] tileIndices;
	private short[][] frameData;
	private short[][] sequences;
	private byte[] sequenceLengths;

	public final void load(String file, Image image) {
		try {
			DataInputStream data;
			System.out.println(file);
			// The header holds tile, frame and sequence counts as unsigned shorts, and each tile
			// then holds four values: x, y, width and height.
			int i = readValue(data = new DataInputStream(file.getClass().getResourceAsStream(file)), 1, true);
			int count = readValue(data , 1, true);
			int sequenceCount = readValue(data, 1, true);
			tileIndices = new short[i << 2];
			for(i = 0; i < tileIndices.length; i++)
				tileIndices[i] = (short)readValue(data, 1, true);
			frameData = new short[count][];
			for(i = 0; i < frameData.length; i++) {
				count = readValue(data, 1, true);
				frameData[i] = new short[count << 2];
				// Each part holds an unsigned flag byte, then signed shorts for tile index, x
				// offset and y offset.
				for(int j = 0; j < frameData[i].length; j++)
					if(j % 4 == 0)
						frameData[i][j] = (short)readValue(data, 0, true);  
					else
						frameData[i][j] = (short)readValue(data, 1, false);
			}

			sequences = new short[sequenceCount][];
			sequenceLengths = new byte[sequenceCount];
			for(i = 0; i < sequences.length; i++) {
				// Each sequence gives its length, then for each step a frame short and a
				// signed-byte duration in ticks.
				count = readValue(data, 1, false);
				sequenceLengths[i] = (byte)count;
				sequences[i] = new short[count << 1];
				for(int j = 0; j < count; j++) {
					sequences[i][j << 1] = (short)readValue(data, 1, false);
					sequences[i][(j << 1) + 1] = (short)readValue(data, 0, false);
				}

			}

			data.close();
			System.gc();
		} catch(IOException ioexception) { }
		this.image = image;
	}
	private static int readValue(DataInputStream datainputstream, int i, boolean flag) throws IOException {
		if(i == 0) {
			if(flag)
				return datainputstream.readUnsignedByte();
			else
				return datainputstream.readByte();
		}
		if(i == 1) {
			if(flag)
				return datainputstream.readUnsignedShort();
			else
				return datainputstream.readShort();
		} else {
			return datainputstream.readInt();
		}
	}

	protected final int getFrame(int i, int j) {
		return sequences[i][j << 1] & 0xff;
	}

	protected final boolean advance(int[] ai, boolean flag) {
		boolean flag1 = false;
		ai[3]++;
		// With a duration of 2, the first call counts to 1 and returns false, and the second moves
		// on.
		if(ai[3] < sequences[ai[1]][(ai[2] << 1) + 1])
			return false;
		ai[2]++;
		// Past the last step, a looping sequence wraps to 0 while a non-looping one stays on its
		// last step, and the call returns true.
		if(ai[2] > sequenceLengths[ai[1]] - 1) {
			if(flag)
				ai[2] = 0;
			else
				ai[2]--;
			flag1 = true;
		}
		ai[0] = getFrame(ai[1], ai[2]);
		ai[3] = 0;
		return flag1;
	}

	protected final void drawFrame(Graphics g, Image image, int x, int y, int frame, boolean flipH, boolean flipV) {
		short[] data = frameData[frame];
		for(int k = 0; k < data.length; k += 4) {
			int tile = data[k + 1] << 2;
			int flags = data[k] & 0xff;
			short tileX = tileIndices[tile];
			short tileY = tileIndices[tile + 1];
			short tileWidth = tileIndices[tile + 2];
			short tileHeight = tileIndices[tile + 3];
			// Flag bits 1 and 2 mirror the part and are XORed with the whole-frame flips; bit 4
			// rotates it.
			boolean mirrorH = (flipH ^ (flags & 1) != 0);
			boolean mirrorV = (flipV ^ (flags & 2) != 0);
			int rotated = flags & 4;
			int xx = flipH ? x - data[k + 2] : x + data[k + 2];
			int yy = flipV ? y - data[k + 3] : y + data[k + 3];
			int width;
			int height;
			int trans;
			if(rotated != 0) {
				width = tileHeight;
				height = tileWidth;
			} else {
				width = tileWidth;
				height = tileHeight;
			}
			// A flip mirrors the offset and subtracts the on-screen size, so the part's box is
			// mirrored too.
			int xx0 = xx - (flipH ? width : 0);
			int yy0 = yy - (flipV ? height : 0);
			if (rotated != 0) {
				// These are MIDP Sprite transform codes: 5, 4, 7 and 6 stand for no mirror,
				// horizontal, vertical and both when rotated, and 0, 2, 1 and 3 when not.
				trans = (mirrorH ? 0 : 1) + (mirrorV ? 2 : 0) + 4;
			} else {
				trans = (mirrorH ? 2 : 0) + (mirrorV ? 1 : 0);
			}
			g.drawRegion(image, tileX, tileY, tileWidth, tileHeight, trans, xx0, yy0, 0);
		}

	}

}
