/*
 * Shared static helpers for scene entities. They grow arrays held by entities, build M3G Image2D
 * and Texture2D objects from raw pixels, and tile an image into a clipped area. They also do
 * fixed-point vector math, step fades, and wire dialog and layer entities reached through
 * obtainRoot().refs[9]. The methods mostly read and write fields of the Entity, MapCell and
 * CollisionBody objects passed in, so callers must hand in entities whose refs slots hold the
 * expected types. createImage uses the static shortBuffer as scratch space, so that buffer must be
 * allocated before the call. auxBytes holds pixel data only while createImage runs.
 */
import java.util.Vector;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class SceneState {

	public static int phase;
	public static boolean enabled = true;
	public static short[] shortBuffer;
	public static int[] indexTable;
	public static Object lock;
	public static int mode;
	public byte[] data;
	public static int[] intBuffer;
	public static float[] weights;
	public static Entity clipNode;
	public static int frameCount;
	public static Background background;
	public static GameView renderState;
	/**
	 * Fifty handles are created once, when the class loads, and are shared by every user of the
	 * class.
	 */
	public static CollisionBody[] slots = MapCell.createHandles(50);
	public static Transform cameraTransform;
	public static float[] floatBuffer;
	public static short flagMask;
	public static boolean paused;
	public static int counter2;
	public static Entity entities[];
	public static Transform transform;
	public static int budget;
	public static boolean dirty;
	public static byte[] auxBytes;

	/**
	 * Ensures the container in entity.refs[0] can hold i items. Kinds 0, 72 and any unlisted kind
	 * hold a Vector. Kind 3 holds an int[]. Kinds 136, 176 and 231 hold Entity[] arrays padded
	 * with new placeholder entities of kinds 140, 152 and 143. If the current size is already at
	 * least i, nothing changes.
	 */
	public static void ensureSlotCapacity(int i, Entity entity) {
		switch (entity.kind) {
		case 0:
			((Vector) entity.refs[0]).ensureCapacity(i);
			break;
		case 3: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			// Small requests grow by the step in ints[0] instead. With size 10 and step 8, a
			// request for 12 gives 18, while a request for 30 stays 30.
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			int arr[] = new int[newSize];

			// Only the first ints[1] entries are carried over, and the rest of the new array stays
			// zero.
			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				arr[h] = ((int[]) entity.refs[0])[h];
			}

			entity.refs[0] = arr;
			break;
		}
		case 72:
			((Vector) entity.refs[0]).ensureCapacity(i);
			break;
		case 136: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity bullet[] = new Entity[newSize];

			// Every slot first gets a fresh placeholder so no entry is null, and the copy below
			// then overwrites the used prefix.
			for (int h = 0; h < newSize; h++) { //将数组补齐
				bullet[h] = new Entity(140);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				bullet[h] = ((Entity[]) entity.refs[0])[h];
			}
			entity.refs[0] = bullet;
			break;
		}
		case 176: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity solid[] = new Entity[newSize];

			for (int h = 0; h < newSize; h++) { //将数组补齐
				solid[h] = new Entity(152);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				solid[h] = ((Entity[]) entity.refs[0])[h];
			}

			entity.refs[0] = solid;
			break;
		}
		case 231: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity wrapper[] = new Entity[newSize];

			for (int h = 0; h < newSize; h++) { //将数组补齐
				wrapper[h] = new Entity(143);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				wrapper[h] = ((Entity[]) entity.refs[0])[h];
			}

			entity.refs[0] = wrapper;
			break;
		}
		default:
			((Vector) entity.refs[0]).ensureCapacity(i);

		}
	}


	/**
	 * refs[0] keeps the image holder and refs[1] a Texture2D made from its image2D. A null ref
	 * clears both slots, so they never disagree.
	 */
	public static void bindTexture(ActionHandler ref, Entity le) {
		le.refs[0] = ref;				//纹理
		if (ref != null) {
			le.refs[1] = new Texture2D(ref.image2D);
		} else {
			le.refs[1] = null;
		}
	}


	/**
	 * Computes the cross product e1 × e2 in fixed point into a new entry. Each product is widened
	 * to long and shifted right by shift before subtracting. With shift 16, e1 = (65536,0,0) and
	 * e2 = (0,65536,0) give (0,0,65536).
	 */
	public static Entity multiplyMatrix(Entity e2,int shift, Entity e1) {
		Entity e = MapCell.obtainEntry();
		e.ints[0] = (int) ((((long) e1.ints[1]) * e2.ints[2] >> (shift))
				- (((long) e1.ints[2]) * e2.ints[1] >> (shift)));
		e.ints[1] = (int) ((((long) e1.ints[2]) * e2.ints[0] >> (shift))
				- (((long) e1.ints[0]) * e2.ints[2] >> (shift)));
		e.ints[2] = (int) ((((long) e1.ints[0]) * e2.ints[1] >> (shift))
				- (((long) e1.ints[1]) * e2.ints[0] >> (shift)));
		return e;
	}


	/**
	 * Follows ent.refs[2].refs[3] and returns true only when neither the mode check nor the mark
	 * check holds for that node.
	 */
	public static boolean isReadyEntity(Entity ent) {
		Entity entity=((Entity)((Entity) ent.refs[2]).refs[3]);
		if(EntityTicker.isValidMode(entity)||ActionHandler.isMarkedNode(entity)) return false;
		else return true;
	}


	/**
	 * writeDecimal returns how many digits it wrote, so slot 42 gives 2, and fillBytes is then
	 * called with 2 and the remaining 14 of the 16 bytes.
	 */
	public SceneState(int slot) {
		byte[] data = new byte[16];

		int count = ActionHandler.writeDecimal(data, slot);

		fillBytes(data, count, 16 - count, this);

	}


	public static SceneState copyInto(SceneState source, SceneState target) {

		// Only the bytes before the string terminator are passed on, and target is returned so
		// calls can be chained.
		fillBytes(source.data, 0, MapCell.cStringLength(source.data), target);

		return target;
	}


	public static void fillShorts(Entity spec,boolean set, Entity arr) {
		// A two-element scratch array receives the clip offset, which then becomes the source
		// bounds of arr.
		short[] coord = new short[2];
		EntityTicker.computeClipOffset(coord, spec,set, arr);
		EntityTicker.setSourceBounds(coord[0], coord[1], arr);

	}


	public static void createImage(short width, short height, byte data[],
			ActionHandler image) { //创建一个图片
		// The requested size is adjusted in place inside the shared shortBuffer, and later steps
		// use the adjusted size.
		shortBuffer[0] = width;
		shortBuffer[1] = height;
		EntityTicker.adjustImageSize(shortBuffer);
		int nFormat;
		// Bit 0x8000 of the low 16 flag bits selects RGBA, otherwise RGB.
		if ((image.flags & 0xffff & 0x8000) != 0) {
			nFormat = Image2D.RGBA;
		} else {
			nFormat = Image2D.RGB;
		}
		if (data == null) { // 创建一个普通的图片
			image.image2D = new Image2D(nFormat, shortBuffer[0], shortBuffer[1]);
		} else {
			auxBytes = data;
			short[] size = shortBuffer;
			int bytesPerPixel = CollisionBody.getBytesPerPixel(image.flags & 0xffff);
			// image.count2 and image.shorts are read as the source row width and row count, and
			// both are overwritten with width and height at the end.
			int validLength = image.count2 * bytesPerPixel;
			// A power of two has one set bit, so 64 & 63 is 0 while 48 & 47 is 32.
			boolean isPowerOf_2 = (width & width - 1) == 0
					&& (height & height - 1) == 0;
			if (!isPowerOf_2) {
				int rawStride = size[0] * bytesPerPixel;
				byte[] nearestPow2Data =new byte[size[1] * rawStride];
				// Rows are written from the bottom of the new buffer upward while reading source
				// rows from last to first. With 4 buffer rows and 3 source rows, buffer row 3 is
				// padding and rows 2, 1 and 0 receive source rows 2, 1 and 0.
				int writePos = (size[1] - 1) * rawStride;
				int readPos = (image.shorts - 1) * validLength;
				for (int i = 0; i < size[1]; i++) {
					if (i >= size[1] - image.shorts) {
						for (int j = 0; j < validLength; j++) {
							nearestPow2Data[writePos + j] = auxBytes[readPos + j];
						}
						for (int j = validLength; j < rawStride; j += bytesPerPixel) {
							for (int k = 0; k < bytesPerPixel; k++) {
								// Padding bytes are 0xFF for 4-byte pixels and 0 for other
								// formats.
								nearestPow2Data[j + k] = bytesPerPixel == 4 ? (byte) 0XFF
										: 0;
							}
						}
						readPos -= validLength;
					} else {
						for (int j = 0; j < rawStride; j += bytesPerPixel + 1) {
							for (int k = 0; k < bytesPerPixel; k++) {
								nearestPow2Data[j + k] = bytesPerPixel == 4 ? (byte) 0XFF
										: 0;
							}
						}
					}
					writePos -= rawStride;
				}
				auxBytes = nearestPow2Data;
			}
			image.image2D = new Image2D(nFormat, shortBuffer[0],
					shortBuffer[1], auxBytes);
			// The pixel array is dropped as soon as the Image2D is built.
			auxBytes = null; // 释放资源
		}
		image.count2 = width;
		image.shorts = height;
	}


	public static void blitRegion(ActionHandler image, short cx, short cy, short dx,
			short dy, short regualX, short regualY, short srcX, short srcY,
			short destX, short destY, short width, short height, short mode,
			Entity clip) {
		// The destination rectangle is offset by clip.shorts and intersected with clip.left/top
		// plus clip.right/bottom as width and height. With left 0 and right 100, a 30-wide draw at
		// 90 shrinks to 10.
		short dirty = clip.shorts[0];
		short dirty2 = clip.shorts[1];
		short left = (short) (destX + dirty);
		short top = (short) (destY + dirty2);
		int x1 = clip.left + clip.right;
		int x2 = left + width;
		int y1 = clip.top + clip.bottom;
		int y2 = top + height;
		if (clip.left > left) {
			left = clip.left;
		}
		if (clip.top > top) {
			top = clip.top;
		}
		if (x1 < x2) {
			x2 = x1;
		}
		if (y1 < y2) {
			y2 = y1;
		}
		short clipWidth = (short) (x2 - left);
		short clipHeight = (short) (y2 - top);

		// An empty intersection returns before dirtyFlag is touched.
		if (clipWidth <= 0 || clipHeight <= 0) return;

		int destX1 = left - dirty;
		int destX2 = destX1 + clipWidth;
		int destY1 = top - dirty2;
		int destY2 = destY1 + clipHeight;
		int stepY;

		// 按图块大小平铺绘制
		for (int sy = destY1; sy < destY2; sy += stepY) {
			// modX and modY are the offsets inside the cx by cy tile, so each step ends on a tile
			// boundary. With destX 0, cx 16 and sx 20, modX is 4, stepX is 12 and the next sx is
			// 32.
			int modY = (sy - destY) % cy;
			int spanY = destY2 - sy + modY;
			if (cy < spanY) {
				spanY = cy;
			}
			stepY = spanY - modY;
			// dx and dy inset the drawn part inside a tile. sStart moves the destination past the
			// inset, srcOffset skips source pixels already passed, and sDelta is capped by srcX
			// and srcY and never goes below 0.
			int sStartY = dy - modY;
			if (sStartY < 0) {
				sStartY = 0;
			}
			int srcOffsetY = modY - dy;
			if (srcOffsetY < 0) {
				srcOffsetY = 0;
			}
			int sDeltaY = spanY - dy;
			if (srcY < sDeltaY) {
				sDeltaY = srcY;
			}
			sDeltaY = sDeltaY - srcOffsetY;
			if (sDeltaY < 0) {
				sDeltaY = 0;
			}
			int stepX;
			for (int sx = destX1; sx < destX2; sx += stepX) {
				int modX = (sx - destX) % cx;
				int spanX = destX2 - sx + modX;
				if (cx < spanX) {
					spanX = cx;
				}
				stepX = spanX - modX;
				int sStartX = dx - modX;
				if (sStartX < 0) {
					sStartX = 0;
				}
				int srcOffsetX = modX - dx;
				if (srcOffsetX < 0) {
					srcOffsetX = 0;
				}
				int sDeltaX = spanX - dx;
				if (srcX < sDeltaX) {
					sDeltaX = srcX;
				}
				sDeltaX = sDeltaX - srcOffsetX;
				if (sDeltaX < 0) {
					sDeltaX = 0;
				}
				// dirtyFlag stays 1 for the whole run of drawClipped calls and is cleared only
				// after the loops finish.
				clip.dirtyFlag=1;
				EntityTicker.drawClipped(image, (short) (sx + sStartX), (short) (sy + sStartY),
						(short) (regualX + srcOffsetX), (short) (regualY + srcOffsetY),
						(short) sDeltaX, (short) sDeltaY, false, false, mode, clip);
			}
		}
		clip.dirtyFlag=0;
	}


	/**
	 * Copies the fields, the MapCell in refs[1] and the node in refs[0] from src to dst, so both
	 * entities must have the same layout.
	 */
	public static void copyState(Entity src, Entity dst) {
		dst.shortField = src.shortField;

		dst.ints[3] = src.ints[3];
		dst.ints[2] = src.ints[2];

		dst.flag = src.flag;
		dst.dirtyFlag = src.dirtyFlag;

		dst.ints[0] = src.ints[0];
		dst.ints[1] = src.ints[1];

		((MapCell) dst.refs[1]).speed = ((MapCell) src.refs[1]).speed;

		EntityTicker.applyTransformFields(((MapCell) src.refs[1]).offsetX,
				((MapCell) src.refs[1]).offsetY, ((MapCell) src.refs[1]).extent2,
				(MapCell) dst.refs[1]);

		CollisionBody.copyFromNode((Entity) src.refs[0], (Entity) dst.refs[0]);

	}


	public static void updateFrame(short time, Entity ctrl) {
		Entity e1 = EntityTicker.getChildAt(0, ((Entity) ctrl.refs[5]));
		// The width is read from ctrl before releaseNode runs.
		applyShort(time, CollisionBody.getWidth(ctrl),e1);
		CollisionBody.releaseNode(ctrl);
	}


	/**
	 * Rebuilds a button from dlg's slot entry and flag byte, using the UI table at root.refs[9]
	 * indexes 21, 5, 16, 0 and 10.
	 */
	private static void refreshSkin(Entity dlg) {
		CollisionBody.destroyNode(dlg);
		Entity ctrl1 = obtainRoot();
		Entity dialog = (Entity) ((Entity) obtainRoot().refs[9]).refs[21];
		Entity button = MapCell.createButtonPlaceholder(EntityTicker.getSlotEntry(dlg).ints[0], dialog);


		ActionHandler.setTableEntry((Entity) button.refs[15], 8,(Entity) ((Entity) ctrl1.refs[9]).refs[5]);
		Entity dialog2 = (Entity) ((Entity) ctrl1.refs[9]).refs[16];
		MapCell.applyFlagsPlaceholder(button, ActionHandler.readByte(dlg),dialog2);
		toggleCell(14,1,true,(Entity) ((Entity)ctrl1.refs[9]).refs[0]);
		Entity dialog3 = (Entity) ((Entity) obtainRoot().refs[9]).refs[10];
		ActionHandler.setFlagAndReset(false,dialog3);
		EntityTicker.computeSortKey(null,dialog3);
	}


	public static void initOnce() {
		Entity ctrl1= obtainRoot();
		// root.shorts[2] acts as a done flag. It is set even when refs[5] is null, so the release
		// runs at most once while the flag stays 1.
		if (ctrl1.shorts[2] == 0) {
			Entity ctrl = (Entity) ctrl1.refs[5];
			if (ctrl != null) {

				CollisionBody.releaseEntity(ctrl, -115, -1, ctrl);
			}
			ctrl1.shorts[2] = 1;
		}
	}


	public static void setAlpha(int speed,MapCell button1, MapCell button2,MapCell label,Entity orig, Entity ctrl) {
		// Works out to 65536 minus half of speed in 16.16 form, so speed 65536 gives 32768.
		orig.ints[2] = (int) ((long) (-32768) * speed >> 16) + 65536;
		orig.ints[3] = speed;
		orig.flag = (byte) button2.speed;
		orig.ints[0] = button1.offsetX;
		orig.ints[1] = button1.extent2;
		// A visible label supplies its speed, and a hidden one supplies its kind.
		orig.dirtyFlag = CollisionBody.isVisible(label)?(byte) label.speed:(byte)label.kind;
		((MapCell) orig.refs[1]).speed = button2.speed;
	}


	public static void computeMatrix(Entity rot,int base,int xy,CollisionBody ents) {
		// Values carry xy fractional bits and are finally moved to 28 fractional bits, so with xy
		// 16 the shift is 12. scalar comes from fixedCos of half the base angle, and each axis
		// component from rot is scaled by sc before shifting.
		int transformShift = 28 - xy;
		int sc = CollisionBody.fixedPointScale(xy, base >> 1);
		ents.scalar = ActionHandler.fixedCos(xy, base >> 1) << transformShift;
		ents.base = rot.ints[0];
		ents.count = rot.ints[1];
		ents.bottom = rot.ints[2];
		ents.base = (int) ((long) ents.base * sc >> xy);
		ents.count = (int) ((long) ents.count * sc >> xy);
		ents.bottom = (int) ((long) ents.bottom * sc >> xy);
		ents.base <<= transformShift;
		ents.count <<= transformShift;
		ents.bottom <<= transformShift;
	}

	public static boolean isClipped(int idx, int j,int y, int speed, Entity ent) {
		int[] ulen = (int[]) ent.refs[4];
		int len = ulen[j];
		y = y - speed;
		// len of -1 means open-ended. The result is false only when idx is at or after y - speed
		// and either the range is open or idx lies past its end.
		return !(idx >= y && (-1 == len || idx > y + len));
	}

	/** 复制或克隆一个一维的int向量 */
	public static int[] copyVector3(int vec[]) {
		int[] retVec = new int[3];
		retVec[0] = vec[0];
		retVec[1] = vec[1];
		retVec[2] = vec[2];
		return retVec;
	}


	/**
	 * Returns an integer percentage, truncated, of entry slot requested against the slot total.
	 * With 3 of 8 the result is 37, and a zero total gives 0.
	 */
	public static int percentOf(int requested, Entity entry) {

		int ret = 0;
		int total = EntityTicker.getSlotTotal(requested, entry);
		if (total!=0) {
			int[] args = (int[]) entry.refs[2];
			ret = 100 * args[requested] / total;
		}
		return ret;
	}

	// 按比例查表，超出范围时取0或65536
	public static int crossProduct(int i, int j,int d2, Entity entry) {
		// deltaP is (i - j) / d2 in 16.16 form, so d2 must be nonzero. Ratios of 4.0 or more
		// saturate.
		int deltaP = (int) (((long) (i - j) << 16) / d2);
		int absP = deltaP;
		boolean outside = (deltaP < 0);
		if (outside) {
			absP = -deltaP;
		}
		if (absP >= 262144) {
			return outside ? 0 : 65536;
		}
		// The index is floor(absP * 100 / 65536), from 0 to 399, so the table needs 400 entries. A
		// ratio of 0.5 reads entry 50, and negative ratios use 65536 minus the mirrored entry.
		int value = ((int[]) ((Entity) entry.refs[1]).refs[0])[(absP * 100 >> 16) / 10 * 10 + (absP * 100 >> 16) % 10];
		if (outside) {
			value = 65536 - value;
		}
		return value;
	}

	/**
	 * Children are detached from their parents while the refs that name them are still set. The
	 * slots are cleared only after that.
	 */
	public static void releaseLayers(Entity layer) {
		ActionHandler.dispose(layer);
		layer.refs[7] = null;
		EntityTicker.removeChild((Entity) layer.refs[12], (Entity) layer.refs[21]);
		EntityTicker.removeChild((Entity) layer.refs[11], (Entity) layer.refs[21]);
		ActionHandler.dispose((Entity) layer.refs[21]);
		EntityTicker.removeChild((Entity) layer.refs[10], (Entity) layer.refs[20]);
		EntityTicker.removeChild((Entity) layer.refs[9], (Entity) layer.refs[20]);
		ActionHandler.dispose((Entity) layer.refs[20]);
		layer.refs[10] = null;
		layer.refs[27] = null;
		layer.refs[26] = null;
		layer.refs[9] = null;
		layer.refs[25] = null;
		layer.refs[24] = null;
		layer.refs[12] = null;
		layer.refs[30] = null;
		layer.refs[31] = null;
		layer.refs[11] = null;
		layer.refs[28] = null;
		layer.refs[29] = null;
		layer.refs[23] = null;
		layer.refs[16] = null;
		layer.refs[19] = null;
		layer.refs[18] = null;
		layer.refs[15] = null;
		layer.refs[17] = null;
		layer.refs[22] = null;
		layer.refs[14] = null;
	}

	public static void refreshLayers(Entity layer) {
		EntityTicker.invalidate(layer);
		// The active body's index is applied to both refs[9] and refs[8], which are then flagged,
		// while refs[7] is flagged false.
		int index = resolveIndex(CollisionBody.getActive());
		EntityTicker.setIndex(index, (Entity) layer.refs[9]);
		EntityTicker.computeSortKey((Entity) layer.refs[6], (Entity) layer.refs[9]);
		ActionHandler.setFlagAndReset(true, (Entity) layer.refs[9]);
		EntityTicker.setIndex(index, (Entity) layer.refs[8]);
		EntityTicker.computeSortKey((Entity) layer.refs[6], (Entity) layer.refs[8]);
		ActionHandler.setFlagAndReset(true, (Entity) layer.refs[8]);
		if ((Entity) layer.refs[7] != null) {
			EntityTicker.computeSortKey((Entity) layer.refs[6], (Entity) layer.refs[7]);
			ActionHandler.setFlagAndReset(false, (Entity) layer.refs[7]);
		}
		if ((Entity) layer.refs[14] != null) {
			Entity item = (Entity) layer.refs[14];
			Entity parent = (Entity) layer.refs[6];
			Entity content = resolveNode((Entity) item.refs[8]);
			// Kind 161 has its content cleared and the resolved node stored directly in refs[5].
			if (item.kind != 161) {
				EntityTicker.setContent(content, item);
			} else {
				EntityTicker.clearContent(item);
				item.refs[5] = content;
			}
			EntityTicker.computeSortKey(parent, (Entity) item.refs[9]);
		}
		// Both counters are zeroed even when neither refs[7] nor refs[14] is present.
		layer.ints[5] = 0;
		layer.ints[6] = 0;
	}

	public static boolean hasMask(int flag) {
		// Tests the flag against the node at root.refs[9].refs[6].
		return CollisionBody.checkMask(flag, (Entity) ((Entity) obtainRoot().refs[9]).refs[6]);
	}

	public static short[] readShorts(int count, Entity source) {
		// Reads count shorts in sequence from source, so the read position advances by count
		// values, and a count of 0 yields an empty array.
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = ActionHandler.readShort(source);
		}
		return values;
	}

	public static void setupNode(int flag, boolean enable, Entity node) {
		// Kind 80 is left alone. Other kinds store the flag in ints[10], or 0 when disabled.
		switch (node.kind) {
		case 80:
			break;
		default:
			if (!enable) {
				flag=0;
			}
			node.ints[10] = flag;
		}
	}

	public static void updateFlags(MapCell child) {
		// Acts only when one of the low five attribute bits is set. All-zero rotation and shear
		// reset the cell to attributes 1 with cacheId -1, and anything else marks it as attributes
		// 2.
		if ((child.attributes & 31) != 0) {
			if (child.rotationX == 0 && child.rotationY == 0 && child.rotationZ == 0 && child.shearX == 0
					&& child.shearY == 0 && child.shearZ == 0) {
				child.transformed = false;
				child.changed = false;
				child.attributes = 1;
				child.cacheId = -1;
			} else {
				child.transformed = true;
				child.changed = true;
				child.attributes = 2;
			}
		}
	}

	public static void clearChild(Entity math) {
		Entity ans = (Entity) math.refs[0];
		if (ans != null) {
			// The child is released only when idle or reserved, but the reference and ints[1] are
			// cleared in every case.
			if (isIdle(ans) || ActionHandler.isReserved(ans)) {
				EntityTicker.release(ans);
			}
			math.refs[0] = null;
		}
		math.ints[1] = 0;
	}

	public static void setIfValid(int flag, boolean enable, Entity de) {
		// -1 is the sentinel for no table.
		if (flag != -1) {
			MapCell.setupTable(flag, enable, de);
		}
	}

	public static CollisionBody getBody(Entity entity) {
		// Kind 99 keeps its body in refs[2], and every other kind keeps it in refs[1].
		if (entity.kind != 99) {
			return (CollisionBody) entity.refs[1];
		}
		return (CollisionBody) entity.refs[2];
	}

	// 在0和65536之间往返变化
	public static void stepFade(int amount, Entity entity) {
		// amount is capped at 150, and the step is amount times 64. At 150 each call moves the
		// value by 9600, about seven calls per sweep, and hitting either bound flips flag, which
		// sets the direction.
		int step = 150;
		if (amount < 150) {
			step = amount;
		}
		int delta = step << 16 >> 10;
		if (entity.flag == 0) {
			delta = -delta;
		}
		int value = entity.ints[3] + delta;
		if (value > 65536) {
			value = 65536;
			entity.flag = 0;
		} else if (value < 0) {
			value = 0;
			entity.flag = 1;
		}
		entity.ints[3] = value;
		CollisionBody.applyBlend(entity);
	}

	public static void layoutChildren(Entity dlg) {
		CollisionBody.updateLayout(dlg);
		Entity panel = (Entity) dlg.refs[2];

		// Children of kinds 6 and 7 receive ints[11] and ints[9], and the child of kind ints[10]
		// supplies the text.
		Entity box=(Entity)	MapCell.getChildOfKind(6,panel );
		Entity radio=(Entity)	MapCell.getChildOfKind(7,panel);
		ActionHandler.writeByte((byte)dlg.ints[11],box);
		ActionHandler.writeByte((byte)dlg.ints[9],radio);
		SceneState prefix=((SceneState)MapCell.getChildOfKind(dlg.ints[10],panel));
		Entity label1=(Entity)	MapCell.getChildOfKind(4, panel);
		int x1;
		Entity textBox=((Entity[]) label1.refs[4])[0];
		setText(prefix,textBox);
		Entity label2=(Entity)MapCell.getChildOfKind(3,panel);
		ActionHandler.setFlagAndResetSize(label1, 15+measureWidth(label2));
		EntityTicker.computeSortKey(label1,label2);
		if(ActionHandler.isSpecialType(EntityTicker.getChildAt(0, EntityTicker.getChildAt(0, label1)))){
		   x1=measureWidth(resolveNode(textBox));
		}else{
			 // Centers the text box and label2 on a 320-wide line, minus the baseline, and clamps
			 // at 0. Widths 100 and 60 with baseline 0 give x0 80, which places label2 at 180.
			 int x0=(320-(measureWidth(textBox)+measureWidth(label2)))/2-EntityTicker.computeBaseline(resolveNode(textBox));//居中
             if(x0<0) x0=0;
             setWordAt(EntityTicker.getCachedValue(textBox), (short)x0, textBox);
             x1=x0+measureWidth(textBox);
		}
		setWordAt(EntityTicker.getCachedValue(label2), (short)x1, label2);
	}



	public static void setupCell(Entity cell, int secHandHash, int slot,byte frame, Entity owner) {
		// Fills table slot slot of cell from root.refs[9].refs[5], applies flags 7 from refs[16],
		// then sets appearances secHandHash and 14 on refs[0].
		Entity root=(Entity) ((Entity) obtainRoot().refs[9]).refs[0];
		Entity ctrl3 = (Entity) ((Entity) obtainRoot().refs[9]).refs[5];
		ActionHandler.setTableEntry((Entity) cell.refs[15],slot, ctrl3);
		ctrl3 = (Entity) ((Entity) obtainRoot().refs[9]).refs[16];
		MapCell.applyFlagsPlaceholder(cell, 7, ctrl3);

		ActionHandler.setupAppearance(secHandHash, 1, root);
		ActionHandler.setupAppearance(14, 1, root);
		CollisionBody.setFrame(frame,null,null,(Entity) ((Entity) owner.refs[0]).refs[13]);
	}

	public static void setScale(int angleThreshold, Entity pNode) {
		// refs[0] must hold a PolygonMode. An unknown value only prints a stack trace and leaves
		// the shading unchanged.
		switch (angleThreshold) {
		case 0:
			((PolygonMode) pNode.refs[0]).setShading(PolygonMode.SHADE_FLAT);
			return;
		case 1:
			((PolygonMode) pNode.refs[0]).setShading(PolygonMode.SHADE_SMOOTH);
			return;
		default:
			(new Exception("Unrecognized flag !")).printStackTrace();
		}
	}
}
