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
			String filename = file;
			TileSheet obj = this;
			System.out.println(filename);
			// The header holds the tile, frame and sequence counts. Each tile is four shorts, so
			// 10 tiles fill 40 entries.
			int i = readValue(data = new DataInputStream(filename.getClass().getResourceAsStream(filename)), 1, true);
			int objtosrc = readValue(data , 1, true);
			int objtospawn = readValue(data, 1, true);
			obj.tileIndices = new short[i << 2];
			for(i = 0; i < obj.tileIndices.length; i++)
				obj.tileIndices[i] = (short)readValue(data, 1, true);
			obj.frameData = new short[objtosrc][];
			for(i = 0; i < obj.frameData.length; i++) {
				objtosrc = readValue(data, 1, true);
				// Each part is four values: flag bits as an unsigned byte, then the tile, x offset
				// and y offset as shorts.
				obj.frameData[i] = new short[objtosrc << 2];
				for(int j = 0; j < obj.frameData[i].length; j++)
					if(j % 4 == 0)
						obj.frameData[i][j] = (short)readValue(data, 0, true);  
					else
						obj.frameData[i][j] = (short)readValue(data, 1, false);
			}

			obj.sequences = new short[objtospawn][];
			obj.sequenceLengths = new byte[objtospawn];
			for(i = 0; i < obj.sequences.length; i++) {
				objtosrc = readValue(data, 1, false);
				obj.sequenceLengths[i] = (byte)objtosrc;
				// Stored as [frame0, ticks0, frame1, ticks1, ...].
				obj.sequences[i] = new short[objtosrc << 1];
				for(int j = 0; j < objtosrc; j++) {
					obj.sequences[i][j << 1] = (short)readValue(data, 1, false);
					obj.sequences[i][(j << 1) + 1] = (short)readValue(data, 0, false);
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

	/**
	 * ai is [frame, sequence, step, ticks], and a step of duration 3 lasts three calls. Returns
	 * true only on passing the last step, which wraps if flag is set and repeats otherwise.
	 */
	protected final boolean advance(int[] ai, boolean flag) {
		boolean flag1 = false;
		ai[3]++;
		if(ai[3] < sequences[ai[1]][(ai[2] << 1) + 1])
			return false;
		ai[2]++;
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

	protected final void drawFrame(Graphics g, Image image, int x, int y, int i, boolean flag, boolean flag1) {
		short[] data = frameData[i];
		for(int k = 0; k < data.length; k += 4) {
			int l = data[k + 1] << 2;
			int i1 = data[k] & 0xff;
			short s = tileIndices[l];
			short s1 = tileIndices[l + 1];
			short s2 = tileIndices[l + 2];
			short s3 = tileIndices[l + 3];
			boolean flag2 = (flag ^ (i1 & 1) != 0);
			boolean flag3 = (flag1 ^ (i1 & 2) != 0);
			int j1 = i1 & 4;
			int xx = flag ? x - data[k + 2] : x + data[k + 2];
			int yy = flag1 ? y - data[k + 3] : y + data[k + 3];
			int width;
			int height;
			int trans;
			if(j1 != 0) {
				width = s3;
				height = s2;
			} else {
				width = s2;
				height = s3;
			}
			// Mirrored parts extend back from their offset, so the top-left shifts by the part's
			// size.
			int xx0 = xx - (flag ? width : 0);
			int yy0 = yy - (flag1 ? height : 0);
			if (j1 != 0) {
				// Turns the flip bits into a Sprite transform: horizontal flip alone gives 2,
				// vertical alone 1, both 3.
				trans = (flag2 ? 0 : 1) + (flag3 ? 2 : 0) + 4;
			} else {
				trans = (flag2 ? 2 : 0) + (flag3 ? 1 : 0);
			}
			g.drawRegion(image, s, s1, s2, s3, trans, xx0, yy0, 0);
		}

	}

}
