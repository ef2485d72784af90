/*
 * Parses a packed sprite resource from a byte array into per-cell sizes, optional solid-fill
 * cells, frames built from positioned parts, timed group entries, palettes and compressed indexed
 * pixel data. Cells are decoded to ARGB on demand by decodePixels, and either prebuilt into Images
 * per palette or decoded again at draw time in drawPart with flipping, fixed-point scaling and
 * tinting. Drawing runs from drawGroupEntry or drawFrame through drawCell for each part, down to
 * drawPart or a nested drawFrame. The shared state that shapes a draw is currentPalette,
 * activeMap, the static originX and originY, and the scaling and recoloring flags that
 * drawFrameTransformed holds for one drawFrame call. load must run before any building or drawing,
 * and after freePixelData only cells with a built image can still be drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

	/**
	 * Maps flip bits (0x1 horizontal, 0x2 vertical) to the MIDP Sprite transform codes: 1 gives
	 * TRANS_MIRROR (2), 2 gives TRANS_MIRROR_ROT180 (1) and 3 gives TRANS_ROT180 (3).
	 */
	static int[] transformOrder = { 0, 2, 1, 3 };
	int cellCount;
	/**
	 * Allocated only when some cell record starts with the marker byte -2; such a cell is drawn as
	 * a solid rectangle in its fillColors entry.
	 */
	byte[] fillMarks;
	int[] fillColors;
	/**
	 * Filled only when flags bit 0x2 is set; they give the cell's position inside the single
	 * shared image stored at images[palette][0].
	 */
	byte[] srcXs;
	byte[] srcYs;
	/**
	 * Hold unsigned byte values 0..255; readers mask with 0xFF.
	 */
	short[] widths;
	short[] heights;
	byte[] partCounts;
	/**
	 * Index into partInfo in units of four shorts: cell or frame index, x offset, y offset,
	 * attribute byte.
	 */
	short[] partStarts;
	/**
	 * Four bytes per frame; only bytes 2 and 3 are read, by getAttrA and getAttrB.
	 */
	byte[] partAttrs;
	short[] partInfo;
	byte[] groupSizes;
	short[] groupStarts;
	/**
	 * Five bytes per entry: low byte of frame index, duration, x offset, y offset, then a flags
	 * byte whose low 4 bits are flip bits and whose top 2 bits are frame index bits 8 and 9.
	 */
	byte[] groupData;
	/**
	 * Per-slot cell remap tables read by drawPart while activeMap is 0 or more; the 16 slots are
	 * created at the end of load.
	 */
	int[][] indexMaps;
	private int activeMap;
	int[][] palettes;
	int paletteCount;
	int currentPalette;
	short compressionType;
	/**
	 * Used only with compression 25840: the low indexShift bits of a byte are a palette index and
	 * the remaining bits are a repeat count.
	 */
	int indexMask;
	int indexShift;
	byte[] pixelData;
	/**
	 * Per-cell start in pixelData read as unsigned 16 bits, or -1 for cells outside the range
	 * copied by load.
	 */
	short[] pixelOffsets;
	Image[][] images;
	int flags;
	/**
	 * Indexed by currentPalette * cellCount + cell; only read here, never filled.
	 */
	int[][] pixelCache;
	/**
	 * Set by every drawFrame call and used by drawPart as the anchor that scaling is measured
	 * from; a nested frame reached through drawCell overwrites them.
	 */
	static int originX;
	static int originY;
	/**
	 * Fixed-point scale factors where 4096 means 1.0.
	 */
	int scaleX;
	int scaleY;
	int tintColor;
	int tintRed;
	int tintGreen;
	int tintBlue;
	boolean scaling;
	boolean recoloring;

	/**
	 * Reads the sprite starting two bytes after pos; start..end selects the cells whose pixel data
	 * is kept, and end -1 means the last cell. All multi-byte values are little-endian, and any
	 * exception is printed with the fields left as far as parsing got.
	 */
	final void load(byte[] bytes, int pos, int start, int end) {
		try {
			Game.loadingTick();
			int p = pos + 2;
			flags = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8)
					+ ((bytes[p++] & 0xFF) << 16) + ((bytes[p++] & 0xFF) << 24);
			// Each load clears cell remapping.
			activeMap = -1;
			cellCount = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8);
			if (end == -1)
				end = cellCount - 1;
			if (cellCount > 0) {
				if ((flags & 0x2) != 0) {
					srcXs = new byte[cellCount];
					srcYs = new byte[cellCount];
				}
				widths = new short[cellCount];
				heights = new short[cellCount];
				// A cell record is an optional 5-byte fill block (marker -2 and a 32-bit colour),
				// two source bytes when flags bit 0x2 is set, then width and height.
				for (int cell = 0; cell < cellCount; cell++) {
					if (bytes[p] == -2) {
						if (fillMarks == null)
							fillMarks = new byte[cellCount];
						if (fillColors == null)
							fillColors = new int[cellCount];
						fillMarks[cell] = bytes[p++];
						fillColors[cell] = (bytes[p++] & 0xFF)
								+ ((bytes[p++] & 0xFF) << 8)
								+ ((bytes[p++] & 0xFF) << 16)
								+ ((bytes[p++] & 0xFF) << 24);
					}
					if ((flags & 0x2) != 0) {
						srcXs[cell] = bytes[p++];
						srcYs[cell] = bytes[p++];
					}
					widths[cell] = (short) (bytes[p++] & 0xFF);
					if (widths[cell] == -1)
						p += 6;
					else
						heights[cell] = (short) (bytes[p++] & 0xFF);
				}
			}
			int infoCount;
			// Each part record is 6 bytes expanded to 4 shorts; the 16-bit offsets are cast to
			// short, so they act as signed, e.g. bytes F6 FF give 65526 and then -10.
			if ((infoCount = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8)) > 0) {
				partInfo = new short[infoCount << 2];
				for (int i = 0; i < infoCount << 2; i += 4) {
					partInfo[i] = (short) (bytes[p++] & 0xFF);
					partInfo[i + 1] = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
					partInfo[i + 2] = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
					// Stored sign-extended; readers mask with 0xFF.
					partInfo[i + 3] = (short) bytes[p++];
				}
			}
			int partCount;
			// Each frame record holds a part count, one skipped byte and a 16-bit start into
			// partInfo; the four attribute bytes per frame follow after all the frame records.
			if ((partCount = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8)) > 0) {
				partCounts = new byte[partCount];
				partStarts = new short[partCount];
				for (int i = 0; i < partCount; i++) {
					partCounts[i] = bytes[p++];
					p++;
					partStarts[i] = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
				}
				int attrCount = partCount << 2;
				partAttrs = new byte[attrCount];
				for (int i = 0; i < attrCount; i++)
					partAttrs[i] = bytes[p++];
			}
			int groupEntryCount;
			// Group entries are copied as raw 5-byte records and decoded when they are drawn.
			if ((groupEntryCount = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8)) > 0) {
				groupData = new byte[groupEntryCount * 5];
				System.arraycopy(bytes, p, groupData, 0, groupData.length);
				p += groupData.length;
			}
			int groupInfoCount;
			// Each group record holds an entry count, one skipped byte and a 16-bit start entry
			// into groupData.
			if ((groupInfoCount = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8)) > 0) {
				groupSizes = new byte[groupInfoCount];
				groupStarts = new short[groupInfoCount];
				for (int i = 0; i < groupInfoCount; i++) {
					groupSizes[i] = bytes[p++];
					p++;
					groupStarts[i] = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
				}
			}
			// With no cells, there is no palette or pixel section to read.
			if (cellCount <= 0) {
				Game.loadingTick();
				return;
			}
			// Flag 0x1000000 marks that palette and pixel sections follow; without it pixelData
			// stays null and decodePixels returns null.
			if ((flags & 0x1000000) == 0)
				return;
			short paletteFormat = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
			paletteCount = bytes[p++] & 0xFF;
			int paletteSize;
			// A stored size of 0 stands for 256 entries.
			if ((paletteSize = bytes[p++] & 0xFF) == 0)
				paletteSize = 256;
			// Room for 24 palettes; slots at or above paletteCount stay null.
			palettes = new int[24][];
			for (int palIdx = 0; palIdx < paletteCount; palIdx++) {
				palettes[palIdx] = new int[paletteSize];
				if (paletteFormat == 21781) {
					// 16-bit 1-5-5-5 colours expanded to ARGB
					for (int entry = 0; entry < paletteSize; entry++) {
						int packed = (bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8);
						int rgb = 0xFF000000;
						// The top bit selects opaque or fully transparent alpha, and each 5-bit
						// channel moves to the top of its byte, e.g. 0xFC00 gives 0xFFF80000.
						if ((packed & 0x8000) != 32768)
							rgb = 0;
						palettes[palIdx][entry] = rgb
								| (packed & 0x7C00) << 9
								| (packed & 0x3E0) << 6
								| (packed & 0x1F) << 3;
					}
				} else if (paletteFormat == -30584) {
					// 32-bit little-endian ARGB entries are taken as they are; any other format
					// leaves the entries zero.
					for (int entry = 0; entry < paletteSize; entry++) {
						int rgb = (bytes[p++] & 0xFF)
								+ ((bytes[p++] & 0xFF) << 8);
						rgb += (bytes[p++] & 0xFF) << 16;
						rgb += (bytes[p++] & 0xFF) << 24;
						palettes[palIdx][entry] = rgb;
					}
				}
			}
			compressionType = (short) ((bytes[p++] & 0xFF) + ((bytes[p++] & 0xFF) << 8));
			// Finds how many bits a palette index needs, e.g. paletteSize 16 gives maxBits 15,
			// four loop passes, indexShift 4 and indexMask 15.
			if (compressionType == 25840) {
				int maxBits = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while (maxBits != 0) {
					maxBits >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}
			// The pixel section is a run of blocks, each a 2-byte length followed by its data. A
			// first pass walks them to give cells start..end packed offsets and mark the rest -1,
			// and a second pass copies only those blocks into a compact pixelData.
			if (cellCount > 0) {
				pixelOffsets = new short[cellCount];
				int totalPixels = 0;
				int scan = p;
				int cell = 0;
				while (cell < start) {
					int dataSize = (bytes[scan] & 0xFF)
							+ ((bytes[scan + 1] & 0xFF) << 8);
					scan += 2 + dataSize;
					pixelOffsets[cell++] = -1;
				}
				while (cell <= end) {
					int dataSize = (bytes[scan] & 0xFF)
							+ ((bytes[scan + 1] & 0xFF) << 8);
					// Stored as short; readers recover offsets up to 65535 with & 0xFFFF.
					pixelOffsets[cell++] = (short) totalPixels;
					scan += 2 + dataSize;
					totalPixels += dataSize;
				}
				while (cell < cellCount)
					pixelOffsets[cell++] = -1;
				pixelData = new byte[totalPixels];
				for (int i = 0; i < cellCount; i++) {
					int dataSize = (bytes[p] & 0xFF)
							+ ((bytes[p + 1] & 0xFF) << 8);
					p += 2;
					if (pixelOffsets[i] != -1)
						System.arraycopy(bytes, p, pixelData,
								pixelOffsets[i] & 0xFFFF, dataSize);
					p += dataSize;
				}
			}
			indexMaps = new int[16][];
			Game.loadingTick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes cells start..end under the given palette into Images, with no palette to copy from.
	 */
	final void buildImages(int palette, int start, int end) {
		buildPaletteImages(palette, start, end, -1);
	}

	/**
	 * Builds count images from a resource entry described by a Game.tableBytes row, doing nothing
	 * if images already exist. Each image goes in slot [i][0].
	 */
	final void loadResourceImages(int index, int count) {
		if (images != null)
			return;
		try {
			images = new Image[count][1];
			int offset = index * Game.SHEET_ROW;
			byte fileIndex = Game.tableBytes[offset + 7];
			byte groupIndex = Game.tableBytes[offset + 8];
			int share = 0;
			// Bytes 3..6 of the row form a big-endian value; when it equals 1, every slot after
			// the first reuses the first image.
			share += Game.tableBytes[offset + 3 + 3];
			share += Game.tableBytes[offset + 3 + 2] << 8;
			share += Game.tableBytes[offset + 3 + 1] << 16;
			share += Game.tableBytes[offset + 3] << 24;
			// Opens the resource named "/" followed by the decimal file index, then reads the
			// entry at groupIndex.
			FixedMath.loadResource(new StringBuffer().append("/")
					.append(fileIndex).toString());
			byte[] data = FixedMath.readEntry(groupIndex);
			for (int i = 0; i < count; i++) {
				if (share == 1 && i > 0)
					images[i][0] = images[0][0];
				else
					images[i][0] = Game.makeImage(data, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When fixedPal is 0 or more, copies Image references for start..end from that palette's row,
	 * which must already be built. Otherwise decodes each cell with currentPalette switched to
	 * srcPalIdx, then restores it. srcPalIdx must be below paletteCount because the outer array is
	 * sized by it.
	 */
	final void buildPaletteImages(int srcPalIdx, int start, int end, int fixedPal) {
		if (cellCount == 0)
			return;
		if (end == -1)
			end = cellCount - 1;
		if (images == null)
			images = new Image[paletteCount][];
		if (images[srcPalIdx] == null)
			images[srcPalIdx] = new Image[cellCount];
		if (fixedPal >= 0) {
			for (int i = start; i <= end; i++)
				images[srcPalIdx][i] = images[fixedPal][i];
		} else {
			int savedPal = currentPalette;
			currentPalette = srcPalIdx;
			Game.loadingTick();
			for (int i = start; i <= end; i++) {
				if (widths[i] == -1)
					continue;
				// Fill cells and zero-sized cells are skipped and leave a null image, so drawPart
				// decodes or fills them at draw time.
				if (fillMarks != null && fillMarks[i] == -2)
					continue;
				int w = widths[i] & 0xFF;
				int h = heights[i] & 0xFF;
				if (w == 0 || h == 0)
					continue;
				int[] pixels = decodePixels(i, 0, false);
				if (pixels == null)
					continue;
				// Scanning stops at the first pixel whose alpha is not 0xFF, so alpha processing
				// is asked for only when needed.
				boolean hasTransparency = false;
				int pixelCount = w * h;
				for (int j = 0; j < pixelCount; j++) {
					if ((pixels[j] & 0xFF000000) != 0xFF000000)
						hasTransparency = true;
					else
						continue;
					break;
				}
				images[srcPalIdx][i] = Image.createRGBImage(pixels, w, h,
						hasTransparency);
			}
			Game.loadingTick();
			currentPalette = savedPal;
		}
		Game.loadingTick();
	}

	/**
	 * After this, decodePixels and unpackPixels return null, so drawPart skips any cell without a
	 * built image.
	 */
	final void freePixelData() {
		palettes = null;
		pixelData = null;
		pixelOffsets = null;
		Game.loadingTick();
	}

	/**
	 * Starts from the identity map, then applies 4-byte records of 16-bit from and to cells, e.g.
	 * 03 00 07 00 makes cell 3 draw as cell 7. load must have created indexMaps first.
	 */
	final void setIndexMap(int slot, byte[] mapData) {
		indexMaps[slot] = new int[cellCount];
		for (int i = 0; i < cellCount; i++)
			indexMaps[slot][i] = i;
		if (mapData == null)
			return;
		for (int i = 0; i < mapData.length;) {
			int from = (mapData[i++] & 0xFF) + ((mapData[i++] & 0xFF) << 8);
			int to = (mapData[i++] & 0xFF) + ((mapData[i++] & 0xFF) << 8);
			indexMaps[slot][from] = to;
		}
	}

	/**
	 * A slot of -1 turns remapping off.
	 */
	final void setActiveMap(int slot) {
		activeMap = slot;
	}

	final int getAttrA(int part) {
		return partAttrs[part * 4 + 2] & 0xFF;
	}

	final int getAttrB(int part) {
		return partAttrs[part * 4 + 3] & 0xFF;
	}

	/**
	 * Gives the smallest x offset among the frame's parts, or 0 for a frame with no parts.
	 */
	final int getMinX(int part) {
		int minX = 0;
		for (int sub = 0; sub < (partCounts[part] & 0xFF); sub++) {
			int offsetX = getOffsetX(part, sub);
			if (sub == 0)
				minX = offsetX;
			if (offsetX < minX)
				minX = offsetX;
		}
		return minX;
	}

	final int getOffsetX(int part, int sub) {
		int idx = (partStarts[part] + sub) << 2;
		return partInfo[idx + 1];
	}

	final int getOffsetY(int part, int sub) {
		int idx = (partStarts[part] + sub) << 2;
		return partInfo[idx + 2];
	}

	/**
	 * Reads the size of the cell the part names, which fits parts whose attribute does not mark a
	 * nested frame.
	 */
	final int getPartWidth(int part, int sub) {
		int idx = (partStarts[part] + sub) << 2;
		int cell = partInfo[idx] & 0xFF;
		return widths[cell] & 0xFF;
	}

	final int getPartHeight(int part, int sub) {
		int idx = (partStarts[part] + sub) << 2;
		int cell = partInfo[idx] & 0xFF;
		return heights[cell] & 0xFF;
	}

	/**
	 * Sums the durations of all entries in the group.
	 */
	final int getGroupTotal(int part) {
		int total = 0;
		for (int i = 0; i < (groupSizes[part] & 0xFF); i++)
			total += getGroupEntryDuration(part, i);
		return total;
	}

	final int getGroupEntryDuration(int part, int sub) {
		return groupData[(groupStarts[part] + sub) * 5 + 1] & 0xFF;
	}

	/**
	 * Returns the entry whose time span holds index, or the group size if index is past the total,
	 * e.g. durations 2 and 3 give entry 0 for 0..1, 1 for 2..4 and 2 for 5.
	 */
	final int findGroupIndex(int part, int index) {
		int entry = 0;
		int entryStart = 0;
		while (entry < (groupSizes[part] & 0xFF)) {
			if (index >= entryStart && index < entryStart + getGroupEntryDuration(part, entry))
				break;
			entryStart += getGroupEntryDuration(part, entry);
			entry++;
		}
		return entry;
	}

	final int getGroupSize(int part) {
		return groupSizes[part] & 0xFF;
	}

	/**
	 * Joins the rectangles of all the frame's parts into one box of left, top, right and bottom,
	 * then places it at x,y. With flipping it is mirrored about the anchor, e.g. minX -4 and width
	 * 10 at x 100 give 96..106 unflipped and 94..104 with flip bit 0x1.
	 */
	final void getPartBounds(int[] out, int part, int x, int y, int flip) {
		getPartBounds(out, part, 0);
		int partCount = partCounts[part] & 0xFF;
		int minX = out[0];
		int minY = out[1];
		int width = out[2] - out[0];
		int height = out[3] - out[1];
		for (int sub = 1; sub < partCount; sub++) {
			getPartBounds(out, part, sub);
			// Moving the left edge grows the width, so the right edge stays where it was.
			if (out[0] < minX) {
				width += minX - out[0];
				minX = out[0];
			}
			if (out[1] < minY) {
				height += minY - out[1];
				minY = out[1];
			}
			if (out[2] > minX + width)
				width = out[2] - minX;
			if (out[3] > minY + height)
				height = out[3] - minY;
		}
		if ((flip & 0x1) != 0)
			x -= minX + width;
		else
			x += minX;
		if ((flip & 0x2) != 0)
			y -= minY + height;
		else
			y += minY;
		out[0] = x;
		out[1] = y;
		out[2] = out[0] + width;
		out[3] = out[1] + height;
	}

	/**
	 * Gives one part's box in frame-local coordinates, ignoring flip.
	 */
	final void getPartBounds(int[] out, int part, int sub) {
		out[0] = getOffsetX(part, sub);
		out[1] = getOffsetY(part, sub);
		out[2] = out[0] + getPartWidth(part, sub);
		out[3] = out[1] + getPartHeight(part, sub);
	}

	/**
	 * Builds a 10-bit frame index from the low byte plus the top two bits of byte 4, e.g. 0x05
	 * with 0x40 gives 261. Offsets are subtracted on flipped axes, and because & binds tighter
	 * than ^ the entry's low 4 flip bits are XORed into flip.
	 */
	final void drawGroupEntry(Graphics g, int part, int sub, int x, int y,
			int flip) {
		int idx = (groupStarts[part] + sub) * 5;
		int cellIdx = groupData[idx] & 0xFF;
		cellIdx |= (groupData[idx + 4] & 0xC0) << 2;
		if ((flip & 0x1) != 0)
			x -= groupData[idx + 2];
		else
			x += groupData[idx + 2];
		if ((flip & 0x2) != 0)
			y -= groupData[idx + 3];
		else
			y += groupData[idx + 3];
		drawFrame(g, cellIdx, x, y, flip ^ groupData[idx + 4] & 0xF);
	}

	/**
	 * Records the anchor used for scaling and draws the frame's parts in order, so later parts
	 * land on top; an index past the frame count prints a message and draws nothing.
	 */
	final void drawFrame(Graphics g, int frame, int x, int y, int flip) {
		originX = x;
		originY = y;
		if (frame >= partCounts.length) {
			System.out.println("frame overflow: frame");
			return;
		}
		int partCount = partCounts[frame] & 0xFF;
		for (int i = 0; i < partCount; i++)
			drawCell(g, frame, i, x, y, flip);
	}

	/**
	 * Nearest-neighbour resize: destination x takes source x*srcW/dstW, e.g. srcW 4 and dstW 8 map
	 * x 5 to 2.
	 */
	static int[] scaleArray(int[] src, int srcW, int srcH, int dstW, int dstH) {
		int[] dst = new int[dstW * dstH];
		for (int x = 0; x < dstW; x++) {
			for (int y = 0; y < dstH; y++) {
				int sx = x * srcW / dstW;
				int sy = y * srcH / dstH;
				dst[y * dstW + x] = src[sy * srcW + sx];
			}
		}
		return dst;
	}

	/**
	 * Decodes a group entry the same way as drawGroupEntry, then draws it with scale and tint.
	 */
	final void drawFrame(Graphics g, int part, int sub, int x, int y,
			int flip, int scaleX, int scaleY, int color, int red, int green, int blue) {
		int idx = (groupStarts[part] + sub) * 5;
		int cellIdx = groupData[idx] & 0xFF;
		cellIdx |= (groupData[idx + 4] & 0xC0) << 2;
		if ((flip & 0x1) != 0)
			x -= groupData[idx + 2];
		else
			x += groupData[idx + 2];
		if ((flip & 0x2) != 0)
			y -= groupData[idx + 3];
		else
			y += groupData[idx + 3];
		drawFrameTransformed(g, cellIdx, x, y, flip ^ groupData[idx + 4] & 0xF,
				scaleX, scaleY, color, red, green, blue);
	}

	/**
	 * Scaling and recoloring are on only for this one drawFrame call and are cleared afterwards;
	 * the tint values stay stored but are unused until the next call.
	 */
	final void drawFrameTransformed(Graphics g, int frame, int x, int y,
			int flip, int scaleX, int scaleY, int color, int red, int green, int blue) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaling = true;
		tintColor = color;
		tintRed = red;
		tintGreen = green;
		tintBlue = blue;
		recoloring = true;
		drawFrame(g, frame, x, y, flip);
		recoloring = false;
		this.scaling = false;
	}

	/**
	 * When flip bit 0x10 is set, the part offset is added one extra time before the usual
	 * placement.
	 */
	final void drawCell(Graphics g, int part, int sub, int x, int y, int flip) {
		int idx = (partStarts[part] + sub) << 2;
		int attr = partInfo[idx + 3] & 0xFF;
		int cellIdx = partInfo[idx] & 0xFF;
		if ((flip & 0x10) != 0) {
			if ((flip & 0x1) != 0)
				x -= partInfo[idx + 1];
			else
				x += partInfo[idx + 1];
			if ((flip & 0x2) != 0)
				y -= partInfo[idx + 2];
			else
				y += partInfo[idx + 2];
		}
		// A nested frame mirrors only its offset, because that frame mirrors its own parts in
		// turn.
		if ((attr & 0x10) != 0) {
			// the part refers to a whole frame instead of a single cell
			if ((flip & 0x1) != 0)
				x -= partInfo[idx + 1];
			else
				x += partInfo[idx + 1];
			if ((flip & 0x2) != 0)
				y -= partInfo[idx + 2];
			else
				y += partInfo[idx + 2];
			drawFrame(g, cellIdx, x, y, flip ^ attr & 0xF);
		} else {
			// On a flipped axis the cell's far edge is placed at the mirrored offset by also
			// subtracting its width or height.
			if ((flip & 0x1) != 0)
				x -= (widths[cellIdx] & 0xFF) + partInfo[idx + 1];
			else
				x += partInfo[idx + 1];
			if ((flip & 0x2) != 0)
				y -= (heights[cellIdx] & 0xFF) + partInfo[idx + 2];
			else
				y += partInfo[idx + 2];
			// The XORed flip can include bit 0x4, which drawPart uses to swap width and height for
			// fill cells.
			drawPart(g, cellIdx, x, y, flip ^ attr & 0xF);
		}
	}

	/**
	 * Flips the array in place by swapping mirrored pairs, 0x1 across rows and 0x2 across columns,
	 * and returns the same array.
	 */
	static int[] flipPixels(int[] pixels, int flip, int w, int h) {
		if ((flip & 0x1) == 1) {
			int halfW = w >> 1;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < halfW; x++) {
					int i = y * w + x;
					int j = y * w + w - x - 1;
					int tmp = pixels[i];
					pixels[i] = pixels[j];
					pixels[j] = tmp;
				}
			}
		}
		if ((flip & 0x2) == 2) {
			int halfH = h >> 1;
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < halfH; y++) {
					int i = y * w + x;
					int j = (h - y - 1) * w + x;
					int tmp = pixels[i];
					pixels[i] = pixels[j];
					pixels[j] = tmp;
				}
			}
		}
		return pixels;
	}

	/**
	 * Pixels equal to 16253176 are left as they are. tintColor is ORed over the pixel's RGB bits,
	 * so its top byte becomes the alpha, and positive r, g and b are added to their channels
	 * modulo 256, e.g. 200 + 100 gives 44.
	 */
	static void tintPixels(int[] pixels, int tintColor, int r, int g, int b) {
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == 16253176)
				continue;
			if (tintColor != -1)
				pixels[i] = pixels[i] & 0xFFFFFF | tintColor;
			if (r > 0) {
				int rChannel = (pixels[i] >> 16 & 255) + r & 0xFF;
				pixels[i] = pixels[i] & 0xFF00FFFF | rChannel << 16;
			}
			if (g > 0) {
				int gChannel = (pixels[i] >> 8 & 255) + g & 0xFF;
				pixels[i] = pixels[i] & 0xFFFF00FF | gChannel << 8;
			}
			if (b > 0) {
				int bChannel = (pixels[i] & 255) + b & 0xFF;
				pixels[i] = pixels[i] & 0xFFFFFF00 | bChannel;
			}
		}
	}

	/**
	 * Applies the active remap and skips cells of width 255. Fill cells are drawn as rectangles.
	 * If no image is built, the cell is decoded and drawn with flip, scale and tint applied to the
	 * pixels; otherwise the image is drawn with the platform's transform.
	 */
	final void drawPart(Graphics g, int cell, int x, int y, int flip) {
		if (activeMap >= 0)
			cell = indexMaps[activeMap][cell];
		int w = widths[cell] & 0xFF;
		int h = heights[cell] & 0xFF;
		if (w == 255)
			return;
		int srcX = 0;
		int srcY = 0;
		if (fillMarks != null && fillMarks[cell] == -2) {
			g.setColor(fillColors[cell]);
			if ((flip & 0x4) != 0)
				g.fillRect(x, y, h, w);
			else
				g.fillRect(x, y, w, h);
			return;
		}
		Image img = null;
		// Flags 0x2 without 0x4 mean one shared image per palette, cut with srcX and srcY;
		// otherwise each cell has its own image.
		if ((flags & 0x2) != 0 && (flags & 0x4) == 0)
			img = images[currentPalette][0];
		else if (images != null && images[currentPalette] != null)
			img = images[currentPalette][cell];
		if (img == null) {
			int[] pixels = null;
			if (pixelCache != null)
				pixels = pixelCache[currentPalette * cellCount + cell];
			if (pixels == null)
				pixels = decodePixels(cell, 0, false);
			if (pixels == null)
				return;
			if (flip != 0)
				pixels = flipPixels(pixels, flip, w, h);
			int scaledW;
			int scaledH;
			// Size rounds up and a fractional position moves one pixel left while widening by one,
			// e.g. w 10 and scaleX 6144 (1.5) give width 15, and x - originX of 3 gives 18432, so
			// x becomes originX + 3 and width 16.
			if (scaling) {
				// scale factors are fixed point with 12 fraction bits
				scaledW = w * scaleX;
				scaledH = h * scaleY;
				int finalW = scaledW >> 12;
				int finalH = scaledH >> 12;
				int dx = (x - originX) * scaleX;
				int dy = (y - originY) * scaleY;
				x = originX + (dx >> 12);
				y = originY + (dy >> 12);
				if ((scaledW & 0xFFF) != 0)
					finalW++;
				if ((scaledH & 0xFFF) != 0)
					finalH++;
				if ((dx & 0xFFF) != 0) {
					x--;
					finalW++;
				}
				if ((dy & 0xFFF) != 0) {
					y--;
					finalH++;
				}
				pixels = scaleArray(pixels, w, h, finalW, finalH);
				w = finalW;
				h = finalH;
			}
			if (recoloring)
				tintPixels(pixels, tintColor, tintRed, tintGreen, tintBlue);
			img = Image.createRGBImage(pixels, w, h, true);
			g.drawImage(img, x, y, 0);
			// Reverses the flip on the array just drawn, since decodePixels can hand back the
			// shared Game.pixelBuffer.
			if (flip != 0)
				flipPixels(pixels, flip, w, h);
		} else {
			if ((flags & 0x2) != 0 && (flags & 0x4) == 0) {
				srcX = srcXs[cell] & 0xFF;
				srcY = srcYs[cell] & 0xFF;
			}
			// Anchor 0 is treated as top-left by drawRegion.
			if (flip >= transformOrder.length)
				flip = 0;
			g.drawRegion(img, srcX, srcY, w, h, transformOrder[flip], x, y, 0);
		}
	}

	/**
	 * Decodes a cell like decodePixels, but outputs palette indices as bytes instead of colours.
	 */
	final byte[] unpackPixels(int index, int startOffset) {
		if (pixelData == null || pixelOffsets == null)
			return null;
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		byte[] out = new byte[w * h];
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;
		byte[] data = pixelData;
		int srcPos = pixelOffsets[index] & 0xFFFF;
		int outPos = startOffset;
		int outEnd = startOffset + w * h;
		// The high bits give the repeat count minus one, e.g. with indexShift 4 the byte 0x23
		// writes index 3 three times.
		if (compressionType == 25840) {
			while (outPos < outEnd) {
				int val = data[srcPos++] & 0xFF;
				String hexStr = Integer.toHexString(pal[val & indexMask]);
				while (hexStr.length() < 8)
					hexStr = new StringBuffer().append("0").append(hexStr)
							.toString();
				int colorIndex = val & indexMask;
				for (int rep = val >> indexShift; rep-- >= 0;)
					out[outPos++] = (byte) colorIndex;
			}
		} else if (compressionType == 10225) {
			while (outPos < outEnd) {
				int val = data[srcPos++] & 0xFF;
				if (val > 127) {
					int colorIdx = data[srcPos++] & 0xFF;
					for (val -= 128; val-- > 0;)
						out[outPos++] = (byte) colorIdx;
				} else {
					out[outPos++] = (byte) val;
				}
			}
		} else if (compressionType == 5632) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = (byte) (val >> 4 & 0xF);
				if (outPos < outEnd)
					out[outPos++] = (byte) (val & 0xF);
				srcPos++;
			}
		} else if (compressionType == 1024) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = (byte) (val >> 6 & 0x3);
				out[outPos++] = (byte) (val >> 4 & 0x3);
				out[outPos++] = (byte) (val >> 2 & 0x3);
				out[outPos++] = (byte) (val & 0x3);
				srcPos++;
			}
		} else if (compressionType == 512) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = (byte) (val >> 7 & 0x1);
				out[outPos++] = (byte) (val >> 6 & 0x1);
				out[outPos++] = (byte) (val >> 5 & 0x1);
				out[outPos++] = (byte) (val >> 4 & 0x1);
				out[outPos++] = (byte) (val >> 3 & 0x1);
				out[outPos++] = (byte) (val >> 2 & 0x1);
				out[outPos++] = (byte) (val >> 1 & 0x1);
				out[outPos++] = (byte) (val & 0x1);
				srcPos++;
			}
		} else if (compressionType == 22018) {
			while (outPos < outEnd)
				out[outPos++] = (byte) (data[srcPos++] & 0xFF);
		}
		return out;
	}

	/**
	 * With needOwnCopy false and a large enough buffer, the result is Game.pixelBuffer after
	 * Game.reserveBuffer(1), so it is overwritten by the next such call. Callers that keep the
	 * pixels pass true.
	 */
	final int[] decodePixels(int index, int startOffset, boolean needOwnCopy) {
		if (pixelData == null || pixelOffsets == null)
			return null;
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		int[] out = null;
		if (needOwnCopy | Game.pixelBuffer.length < w * h)
			out = new int[w * h];
		else {
			Game.reserveBuffer(1);
			out = Game.pixelBuffer;
		}
		// The palette comes from currentPalette, which buildPaletteImages switches while it
		// decodes.
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;
		byte[] data = pixelData;
		int srcPos = pixelOffsets[index] & 0xFFFF;
		int outPos = startOffset;
		int outEnd = startOffset + w * h;
		if (compressionType == 25840) {
			while (outPos < outEnd) {
				int val = data[srcPos++] & 0xFF;
				int color = pal[val & indexMask];
				for (int rep = val >> indexShift; rep-- >= 0;)
					out[outPos++] = color;
			}
		} else if (compressionType == 10225) {
			while (outPos < outEnd) {
				int val = data[srcPos++] & 0xFF;
				if (val > 127) {
					int color = pal[data[srcPos++] & 0xFF];
					for (val -= 128; val-- > 0;)
						out[outPos++] = color;
				} else {
					// Literal bytes are 0..127, so they index only the first 128 palette entries.
					out[outPos++] = pal[val];
				}
			}
		} else if (compressionType == 5632) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = pal[val >> 4 & 0xF];
				if (outPos < outEnd)
					out[outPos++] = pal[val & 0xF];
				srcPos++;
			}
		} else if (compressionType == 1024) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = pal[val >> 6 & 0x3];
				out[outPos++] = pal[val >> 4 & 0x3];
				out[outPos++] = pal[val >> 2 & 0x3];
				out[outPos++] = pal[val & 0x3];
				srcPos++;
			}
		} else if (compressionType == 512) {
			while (outPos < outEnd) {
				int val = data[srcPos];
				out[outPos++] = pal[val >> 7 & 0x1];
				out[outPos++] = pal[val >> 6 & 0x1];
				out[outPos++] = pal[val >> 5 & 0x1];
				out[outPos++] = pal[val >> 4 & 0x1];
				out[outPos++] = pal[val >> 3 & 0x1];
				out[outPos++] = pal[val >> 2 & 0x1];
				out[outPos++] = pal[val >> 1 & 0x1];
				out[outPos++] = pal[val & 0x1];
				srcPos++;
			}
		} else if (compressionType == 22018) {
			while (outPos < outEnd)
				out[outPos++] = pal[data[srcPos++] & 0xFF];
		}
		return out;
	}
}
