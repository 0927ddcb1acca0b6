/*
 * Builds and drives game objects held as generic Entity records, each with a type code, an ints
 * array and an Object slots array, and every method switches on the type code. buildNode turns an
 * Entity tree into an M3G scene graph and adds each node it makes to the entity's slots[0] Vector.
 * setVisible later walks that same Vector to switch rendering on or off. The other methods place
 * sprites with the fixed-point trig helpers, map command codes to new UI entities, route direction
 * input, test paths for obstacles and run a staged loader.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class ActionHandler {
	public short[] shortData;
	public int[] intData;
	public byte[] byteData;
	public byte mode;
	public short count;
	public Image image;
	public Image2D image2D;

	/**
	 * Recursively builds the M3G node for an entity and returns it, or null for type 148 or when
	 * nothing could be built. Every node made is also added to the entity's slots[0] Vector, so
	 * setVisible can later toggle exactly the nodes created here. Types 107, 74 and the default
	 * case then clear a flag through SceneState.setFlag2; types 5 and 124 do not.
	 */
	public static Node buildNode(Entity entity) {
		Node node = null;
		switch (entity.type) {
		case 5: {
			// The vertex buffer and strip array are read from slot 0 of the entities held in
			// slots[6] and slots[4], and the appearance comes from slots[1].
			Mesh base = new Mesh(
					(VertexBuffer) ((Entity) entity.slots[6]).slots[0],
					(TriangleStripArray) ((Entity) entity.slots[4]).slots[0],
					CollisionBody.getAppearance(
							(Entity) entity.slots[1]));
			base.setRenderingEnable(entity.visible != 0);
			((Vector) entity.slots[0]).addElement(base);
			node = base;
			break;
		}
		case 107: {
			// An empty child list makes no Group, so node stays null and nothing is added to the
			// Vector or given a rendering flag.
			if (size2((Entity) entity.slots[1]) > 0) {
				Group base = new Group();
				node = base;
				for (int i = 0; i < size2(
						(Entity) entity.slots[1]); i++) {
					// Children that build to null, such as type 148, are skipped, so the Group can
					// end up with fewer children than the list has entries.
					Node child = buildNode(
							elementAt2(i, (Entity) entity.slots[1]));
					if (child != null)
						base.addChild(child);
				}
			}
			if (node != null) {
				node.setRenderingEnable(entity.renderFlag != 0);
				((Vector) entity.slots[0]).addElement(node);
			}
			boolean bool = false;
			SceneState.setFlag2(bool, entity);
			break;
		}
		case 148:
			break;
		case 74: {
			if (size2((Entity) entity.slots[1]) > 0) {
				Group base = new Group();
				node = base;
				for (int i = 0; i < size2(
						(Entity) entity.slots[1]); i++) {
					// Unlike type 107, each list element here is a wrapper whose slots[0] holds
					// the entity to build.
					Node child = buildNode(
							(Entity) ((Entity) elementAt2(
									i, (Entity) entity.slots[1])).slots[0]);
					if (child != null)
						base.addChild(child);
				}
			}
			if (node != null) {
				// Type 74 takes its initial rendering state from flag2, which is the field
				// setVisible writes for this type.
				node.setRenderingEnable(entity.flag2 != 0);
				((Vector) entity.slots[0]).addElement(node);
			}
			boolean bool = false;
			SceneState.setFlag2(bool, entity);
			break;
		}
		case 124: {
			((SkinnedMesh) entity.slots[12])
					.setRenderingEnable(entity.visible != 0);
			((Vector) entity.slots[0])
					.addElement((SkinnedMesh) entity.slots[12]);
			return (SkinnedMesh) entity.slots[12];
		}
		default: {
			Node base = null;
			if ((Entity) entity.slots[1] != null)
				base = buildNode((Entity) entity.slots[1]);
			if (base != null) {
				// decide whether the child node can be used directly or needs its own group
				boolean bool;
				// A type 107 child is looked through: with exactly one element, its first node
				// becomes the object being tested, and any other count forces direct use.
				check: {
					if ((Entity) entity.slots[1] == null)
						bool = true;
					else {
						Entity object = (Entity) entity.slots[1];
						Entity right = (Entity) entity.slots[1];
						if (right instanceof Entity
								&& isType(((Entity) right).type, (short) 107)) {
							Entity inner = (Entity) entity.slots[1];
							if (size2((Entity) inner.slots[1]) != 1) {
								bool = true;
								break check;
							}
							object = EntityTicker.nodeAt(0, inner);
							if (object == null) {
								bool = true;
								break check;
							}
						}
						if (entity.type == (short) 241)
							bool = (object instanceof Entity && isType(object.type, (short) 5)
									|| object instanceof Entity)
									&& isType(object.type, (short) 124);
						else if (entity.type == (short) 12)
							bool = (object instanceof Entity && isType(object.type, (short) 99)
									|| object instanceof Entity && isType(object.type, (short) 241)
									|| object instanceof Entity && isType(object.type, (short) 5)
									|| object instanceof Entity)
									&& isType(object.type, (short) 124);
						else if (entity.type == (short) 99)
							bool = (object instanceof Entity && isType(object.type, (short) 241)
									|| object instanceof Entity && isType(object.type, (short) 5)
									|| object instanceof Entity)
									&& isType(object.type, (short) 124);
						else
							bool = false;
					}
				}
				// In both branches renderFlag is set to 1. The else branch wraps the child in a
				// new Group of its own.
				if (bool) {
					node = base;
					entity.renderFlag = (short) 1;
				} else {
					Group group = new Group();
					node = group;
					group.addChild(base);
					entity.renderFlag = (short) 1;
				}
			}
			if (node != null)
				((Vector) entity.slots[0]).addElement(node);
			boolean bool = false;
			SceneState.setFlag2(bool, entity);
			break;
		}
		}
		return node;
	}

	/**
	 * Clamps the requested point into the bounds stored in the entity and resets the map cell at
	 * index to that point. With scatter set, it then moves the cell outward until its slot is
	 * free. ints[3] and ints[5] bound x; ints[4] bounds y from above and ints[6] from below,
	 * unless fixedFloor replaces that lower bound with a constant. For example, with ints[3] =
	 * 1000 and x = 1200, the cell is placed at x = 1000.
	 */
	public static void placeSprite(int index, int x, int y, boolean fixedFloor, boolean scatter, Entity entity) {
		MapCell mapcell = ((MapCell[]) entity.slots[0])[index];
		int clampedX = x;
		int clampedY = y;
		int minY = fixedFloor ? 124846 : entity.ints[6];
		if (x > entity.ints[3])
			clampedX = entity.ints[3];
		else if (x < entity.ints[5])
			clampedX = entity.ints[5];
		if (y > entity.ints[4])
			clampedY = entity.ints[4];
		else if (y < minY)
			clampedY = minY;
		CollisionBody.resetStream(clampedX, clampedY, mapcell);
		if (scatter) {
			int angle = 0;
			int ring = 1;
			// step around the point an eighth of a turn at a time, widening the ring after each full turn
			while (!isSlotEmpty(index, entity)) {
				Entity offset = new Entity(
						MapCell.getRoot(), 58);
				offset.ints[0] = CollisionBody.fixedPointScale(16, angle);
				// At angle 0, fixedSin returns 65536, so on ring 1 the y offset is 65536 * 4653 >>
				// 16 = 4653.
				offset.ints[2] = fixedSin(16, angle);
				EntityTicker.setBounds(x + (int) ((long) offset.ints[0] * (ring * 4653) >> 16),
						2327,
						y + (int) ((long) offset.ints[2] * (ring * 4653) >> 16),
						((MapCell[]) entity.slots[0])[index]);
				// Each step adds 205887 * 2 / 8 = 51471. After eight steps the angle reaches
				// 411774, a full turn, so it resets to 0 and the ring radius grows by 4653.
				angle += 205887 << 1 >> 3;
				if (angle >= 205887 << 1) {
					angle = 0;
					ring++;
				}
			}
		}
		EntityTicker.setActiveFlag(true, (Entity) entity.slots[3]);
	}

	/**
	 * Creates the entity for a command code. Each case assigns just one of result, dialog, window
	 * or panel, and the chain at the end returns whichever was set. When no case set anything, the
	 * result comes from MapCell.createDefault. owner, scene and settings are read from the root's
	 * slots[9].slots[8] and slots[9].slots[19] before the switch, for every command.
	 */
	public static Entity createForCommand(int command, Entity entity) {
		Entity result = null;
		Entity dialog = null;
		Entity window = null;
		Entity panel = null;
		Entity owner = EntityTicker.resolveOwner((Entity) ((Entity) SceneState.getRoot().slots[9]).slots[8]);
		Entity root = SceneState.getRoot();
		Entity scene = (Entity) ((Entity) root.slots[9]).slots[8];
		Entity settings = (Entity) ((Entity) root.slots[9]).slots[19];
		switch (command) {
		case -78:
		case -53: {
			if (settings.enabled != 0) {
				// -78 and -53 differ only in the boolean passed to the constructor. When
				// settings.enabled is zero, event -99 is raised and result stays null, so the
				// default entity is created instead.
				boolean bool = -78 == command;
				Entity created = new Entity(bool, 21);
				result = created;
				SceneState.setupView(8, 2097216, created);
				break;
			}
			CollisionBody.raiseEvent(-99, entity);
			break;
		}
		case -77:
		case -76:
		case -75:
		case -74:
		case -73:
		case -72: {
			Entity created = new Entity(201);
			window = created;
			// The offset -72 - command picks the two window indices. Command -72 gives 29 and 23,
			// and command -77 gives 34 and 28.
			CollisionBody.setupWindow(11, 1802295, 29 + (-72 - command), 23 + (-72 - command), 0, 7, -97, 6, created);
			break;
		}
		case -67: {
			Entity created = new Entity(201);
			window = created;
			CollisionBody.setupWindow(15, 1802295, 18, 19, 0, 7, -97, 6, created);
			break;
		}
		case -66:
		case -10: {
			boolean bool = command == -10;
			Entity created = new Entity(bool, 172);
			result = created;
			SceneState.setupView(17, 1736757, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -52: {
			Entity created = new Entity(104);
			result = created;
			SceneState.setupView(34, 2261061, created);
			break;
		}
		case -51: {
			Entity created = new Entity(77);
			result = created;
			SceneState.setupView(35, 2293830, created);
			break;
		}
		case -50: {
			Entity created = new Entity(195);
			panel = created;
			SceneState.setupView(32, 2195523, created);
			Entity extra = new Entity(112);
			created.slots[14] = extra;
			break;
		}
		case -46: {
			Entity created = new Entity(240);
			panel = created;
			SceneState.setupView(31, 1998909, created);
			Entity extra = new Entity(112);
			created.slots[14] = extra;
			break;
		}
		case -45: {
			Entity created = new Entity(3, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -44: {
			Entity created = new Entity(1, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -43: {
			Entity created = new Entity(2, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -42: {
			Entity created = new Entity(0, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -26: {
			Entity created = new Entity(110);
			result = created;
			SceneState.setupView(2, 1605681, created);
			break;
		}
		case -14: {
			Entity created = new Entity(168);
			dialog = created;
			setOffsetStart(25, 1835064, -28, -97, 9, created);
			break;
		}
		case -13: {
			Entity created = new Entity(168);
			dialog = created;
			// The start offset depends on whether the owner is compact: -29 if so, otherwise -96.
			int offset = MapCell.isCompact(owner) ? -29 : -96;
			setOffsetStart(24, 1835064, offset, -97, 8, created);
			break;
		}
		case -12: {
			Entity created = new Entity(78);
			panel = created;
			SceneState.setupView(9, 1703988, created);
			break;
		}
		case -11: {
			Entity created = new Entity(1, 53);
			panel = created;
			SceneState.setupView(10, 1671219, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -9: {
			Entity created = new Entity(26);
			panel = created;
			SceneState.setupView(19, 1769526, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -8: {
			Entity created = new Entity(owner, 126);
			result = created;
			SceneState.setupView(37, 2031678, created);
			break;
		}
		case -7: {
			// The scene is reset before the new panel is created for command -7.
			MapCell.reset(scene);
			Entity created = new Entity(160);
			panel = created;
			SceneState.setupView(7, 1638450, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -6: {
			Entity created = new Entity(101);
			result = created;
			SceneState.setupView(3, 1572912, created);
			break;
		}
		case -5: {
			Entity created = new Entity(92);
			dialog = created;
			setOffsetStart(5, 1835064, -83, -84, 15, created);
			break;
		}
		case -4: {
			Entity created = new Entity(33);
			panel = created;
			SceneState.setupView(18, 2359368, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -3: {
			Entity created = new Entity(33);
			panel = created;
			SceneState.setupView(6, 2359368, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		default:
			break;
		}
		if (dialog != null)
			result = dialog;
		else if (window != null)
			result = window;
		else if (panel != null)
			result = panel;
		else if (result == null)
			result = MapCell.createDefault(command, entity);
		return result;
	}

	// Fixed-point approximation with `shift` fractional bits; 205887 is pi at 16 bits.
	public static int fixedSin(int shift, int value) {
		int pi = shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
		int halfPi = shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
		halfPi >>= 1;
		int angle = value;
		int twoPi = (shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16)) << 1;
		if (value < 0) {
			for (;;) {
				angle += twoPi;
				if (angle >= 0)
					break;
			}
		} else if (value > twoPi) {
			do
				angle -= twoPi;
			while (angle > twoPi);
		}
		int sign = 1;
		if (angle > pi) {
			if (angle > pi + halfPi)
				angle = (pi << 1) - angle;
			else {
				sign = -1;
				angle -= pi;
			}
		} else if (angle > halfPi) {
			sign = -1;
			angle = pi - angle;
		}
		int square = (int) (((long) angle * angle) >> shift);
		int coefficient = shift == 16 ? 2428
				: (shift < 16 ? 2428 >> 16 - shift : 2428 << shift - 16);
		int result = (int) ((long) coefficient * square >> shift);
		int term = shift == 16 ? 32551
				: (shift < 16 ? 32551 >> 16 - shift : 32551 << shift - 16);
		result -= term;
		result = (int) ((long) result * square >> shift);
		result += 1 << shift;
		return sign * result;
	}

	// Fixed-point polynomial approximation scaled by a square root term; 102939 is pi / 2 at 16 bits.
	public static int fixedCos(int shift, int value) {
		if (value < 0) {
			int mirrored = fixedCos(shift, -value);
			int pi = shift == 16 ? 205887
					: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
			return -(mirrored - pi);
		}
		if (value >= 1 << shift)
			return 0;
		int root = EntityTicker.isqrtShifted(shift, (1 << shift) - value);
		int result = shift == 16 ? -1228
				: (shift < 16 ? -1228 >> 16 - shift : -1228 << shift - 16);
		result = (int) ((long) value * result >> shift);
		result += 16 == shift ? 4866
				: (shift < 16 ? 4866 >> 16 - shift : 4866 << shift - 16);
		result = (int) ((long) result * value >> shift);
		result -= 16 == shift ? 13901
				: (shift < 16 ? 13901 >> 16 - shift : 13901 << shift - 16);
		result = (int) ((long) result * value >> shift);
		result += 16 == shift ? 102939
				: (shift < 16 ? 102939 >> 16 - shift : 102939 << shift - 16);
		result = (int) ((long) result * root >> shift);
		return result;
	}

	/**
	 * For each frame counted in slots[13].slots[6].ints[6], it loads position, transform and
	 * rotation data, then applies them to the matching part in the slots[8] array. dispatchKind
	 * runs once, after every frame has been applied.
	 */
	public static void setV1(Entity entity) {
		int frames = ((Entity) ((Entity) entity.slots[13])
				.slots[6]).ints[6];
		for (int frame = 0; frame < frames; frame++) {
			int current = frame;
			Entity position = new Entity(58);
			CollisionBody transform = new CollisionBody();
			Entity rotation = new Entity(58);
			Entity source = (Entity) entity.slots[13];
			int flags = EntityTicker.loadFrameData(frame, position, transform,
					rotation,
					(Entity) ((Entity) source.slots[2]).slots[11]);
			Entity part = ((Entity[]) entity
					.slots[8])[frame];
			// Only frames after the first with either 0x600 flag bit are affected. A part whose
			// ints[1] is still 0 is resolved and unlinked first. The position is then flattened
			// onto the x axis and shifted back by 18253 + 2327.
			if ((flags & 0x600) != 0 && current != 0) {
				if (part.ints[1] == 0) {
					CollisionBody.resolveSlot(1, part);
					MapCell.unlinkNode(
							(Entity) part.slots[4],
							(Entity) entity.slots[33]);
					computeCount(
							(Entity) part.slots[4],
							(Entity) ((Entity) entity.slots[37])
									.slots[6]);
				}
				position.ints[1] = 0;
				position.ints[2] = 0;
				position.ints[0] -= 18253 + 2327;
			}
			// Only frame 0 can be made visible, and only when the source's cell state is 3 and its
			// slot 0 is occupied. All other frames are hidden.
			boolean bool
					= MapCell.getCellState(source) == (byte) 3
							&& !isSlotEmpty(current,
									(Entity) source.slots[5])
							&& current == 0;
			if ((Entity) part.slots[1] != null)
				setVisible(bool,
						(Entity) part.slots[1]);
			SceneState.applyRecursive(position, part);
			MapCell.copyTransform(transform, part);
			CollisionBody.copyState2(rotation,
					(Entity) part.slots[0]);
		}
		EntityTicker.dispatchKind(entity);
	}

	/**
	 * Routes a direction code to the handler for the entity's type. Every path returns false.
	 * Directions 1, 2, 3 and 4 map to facings 0, 2, 1 and 3 for types 250 and 164.
	 */
	public static boolean dispatchDirection(int direction, Entity entity) {
		switch (entity.type) {
		case 250:
			if (entity.ints[0] == -1 && !MapCell.isLocked((Entity) entity.slots[1])
					&& MapCell.getCellState((Entity) ((Entity) entity.slots[0]).slots[7]) == 0) {
				if (direction == 1)
					setFacing(0, true, (Entity) entity.slots[1]);
				else if (direction == 2)
					setFacing(2, true, (Entity) entity.slots[1]);
				else if (direction == 3)
					setFacing(1, true, (Entity) entity.slots[1]);
				else if (direction == 4)
					setFacing(3, true, (Entity) entity.slots[1]);
				// This input is sent for any direction once the guard passes, including codes that
				// change no facing.
				SceneState.sendInput(direction, 0, 0, (Entity) ((Entity) entity.slots[2]).slots[3]);
			}
			return false;
		case 126: {
			// Type 126 records the direction in its state entity and resets state.ints[4]'s
			// companion counter. It then forwards the direction to the child chosen by ints[5]
			// from slots[10].
			Entity state = (Entity) entity.slots[14];
			state.ints[4] = direction;
			state.ints[5] = 0;
			dispatchDirection(direction, ((Entity[]) entity.slots[10])[entity.ints[5]]);
			Object o = null;
			SceneState.setDirection(direction, true, (Entity) entity.slots[13]);
			return false;
		}
		case 164:
			if (direction == 1)
				EntityTicker.setHeading(0, true, (Entity) entity.slots[1]);
			else if (direction == 2)
				EntityTicker.setHeading(2, true, (Entity) entity.slots[1]);
			else if (direction == 3)
				EntityTicker.setHeading(1, true, (Entity) entity.slots[1]);
			else if (direction == 4)
				EntityTicker.setHeading(3, true, (Entity) entity.slots[1]);
			return false;
		case 41:
			if (direction == 5 && !SceneState.isBusy((Entity) entity.slots[1])
					&& MapCell.getCellState((Entity) ((Entity) entity.slots[0]).slots[7]) == 0)
				entity.stage = 1;
			return false;
		default:
			return false;
		}
	}

	/**
	 * Reports true as soon as the segment between the two cells passes near an occupied track cell
	 * or near an edge end point. Track cells 15 down to 1 are tested with 312, skipping slot 0 and
	 * the two cells' own slots, and a cell counts as occupied when any of its low five flag bits
	 * is set. The six edges then test both end points with 82.
	 */
	public static boolean isPathBlocked(MapCell from, MapCell to, Entity entity) {
		Entity track = (Entity) EntityTicker.resolveOwner(
				(Entity) ((Entity) SceneState.getRoot().slots[9]).slots[8]).slots[5];
		int fromX = from.posX;
		int fromZ = from.posZ;
		int toX = to.posX;
		int toZ = to.posZ;
		int unusedCount = 0;
		for (int slot = 15; slot > 0; slot--) {
			if (from.slotIndex != slot && to.slotIndex != slot) {
				MapCell other = ((MapCell[]) track.slots[0])[slot];
				if ((other.flags & 0x1f) != 0
						&& EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, other.posX, other.posZ, 312, entity))
					return true;
			}
		}
		int unusedIndex = 0;
		for (int slot = 5; slot >= 0; slot--) {
			MapCell edge = ((MapCell[]) track.slots[2])[slot];
			MapCell start = edge.startCell;
			MapCell end = edge.endCell;
			int endX = end.pointX;
			int endZ = end.pointZ;
			if (EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, start.pointX, start.pointZ, 82, entity)
					|| EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, endX, endZ, 82, entity))
				return true;
		}
		return false;
	}

	/**
	 * A staged loader driven by entity.stage. Stage 1 seeks the stream to the offset that flag2
	 * selects in source.slots[2], then moves to stage 2 when SceneState.hasHeader is true and to
	 * stage 3 otherwise. Stage 3 skips leading entries, then reads the object and extra counts and
	 * allocates arrays for them. Stage 4 reads the objects and ends at stage 6. This method does
	 * nothing further for stage 2.
	 */
	public static void loadData(Entity entity) {
		Entity source = (Entity) entity.slots[0];
		prepareSource(source);
		Entity stream = (Entity) source.slots[0];
		if ((byte) entity.stage == 1)
			SceneState.seek(((int[]) source.slots[2])[entity.flag2], stream);
		// The stream sits in slots[1] only while this call runs; it is cleared again before
		// returning.
		entity.slots[1] = stream;
		if ((byte) entity.stage == 1)
			entity.stage = (short) (SceneState.hasHeader(entity) ? 2 : 3);
		// total stays zero unless stage 3 ran in this same call, so the read loop only runs right
		// after the counts have been read.
		int total = 0;
		if ((byte) entity.stage == 3) {
			int skipped = EntityTicker.readCount(entity);
			for (int n = 0; n < skipped; n++)
				EntityTicker.skipEntry(entity);
			int objects = EntityTicker.readCount(entity);
			total = objects;
			entity.ints[3] = objects;
			entity.slots[3] = new Object[objects];
			int extra = EntityTicker.readCount(entity);
			entity.ints[4] = extra;
			entity.slots[4] = new Object[entity.ints[4]];
			entity.ints[2] = 0;
			entity.ints[0] = 0;
			entity.stage = 4;
		}
		if ((byte) entity.stage == 4) {
			while (entity.ints[0] < total) {
				((Object[]) entity.slots[3])[entity.ints[0]] = EntityTicker.readObject((byte) 0, true, true, entity);
				// ints[0] is the read cursor, kept on the entity instead of in a local variable.
				entity.ints[0] = entity.ints[0] + 1;
			}
			entity.ints[1] = 0;
			entity.slots[4] = null;
			entity.stage = 6;
		}
		entity.slots[1] = null;
		if (SceneState.lowMemory)
			Runtime.getRuntime().gc();
	}

	/**
	 * Applies visibility according to type. Mesh types toggle every node that buildNode added to
	 * slots[0]. Container types forward the call to a child, and UI types set their stage or
	 * flags.
	 */
	public static void setVisible(boolean visible, Entity entity) {
		switch (entity.type) {
		case 5:
		case 124:
			entity.visible = (short) (visible ? 1 : 0);
			for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++)
				((Node) ((Vector) entity.slots[0]).elementAt(i)).setRenderingEnable(visible);
			return;
		case 12:
		case 99:
		case 187:
		case 241:
		case 256:
			if ((Entity) entity.slots[1] != null)
				setVisible(visible, (Entity) entity.slots[1]);
			return;
		case 38:
			if ((Entity) entity.slots[1] == null) {
				// The first node of slots[0].slots[0] is fetched once and cached in slots[1].
				Entity first = (Entity) MapCell.fetchNode(0,
						(Entity) ((Entity) entity.slots[0]).slots[0]);
				entity.slots[1] = first;
			}
			if (visible) {
				Entity target = (Entity) entity.slots[2];
				if (target == null)
					target = SceneState.getRoot();
				EntityTicker.replaceTarget(target, (Entity) entity.slots[1]);
				Entity node = (Entity) entity.slots[1];
				Entity parent = SceneState.getCurrentNode(node);
				short width = CollisionBody.getLimit(node);
				short height = SceneState.getHeight(node);
				short parentWidth = CollisionBody.getLimit(parent);
				// center the node inside its parent
				short y = (short) (SceneState.getHeight(parent) / 2 - height / 2);
				SceneState.setRange((short) (parentWidth / 2 - width / 2), y, node);
			} else
				EntityTicker.replaceTarget(null, (Entity) entity.slots[1]);
			entity.stage = (short) (visible ? 1 : 0);
			return;
		case 74:
			// Only flag2 changes here, and no built nodes are touched. buildNode reads flag2 when
			// it creates this type's Group.
			entity.flag2 = (short) (visible ? 1 : 0);
			return;
		case 107:
			entity.renderFlag = (short) (visible ? 1 : 0);
			for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++)
				((Node) ((Vector) entity.slots[0]).elementAt(i)).setRenderingEnable(visible);
			return;
		case 117:
			entity.flag2 = (short) (visible ? 1 : 0);
			entity.stage = 1;
			return;
		case 132:
			if ((Entity) entity.slots[2] != null)
				setVisible(visible, (Entity) entity.slots[2]);
			return;
		default:
			// Only an actual change of stage dispatches. An active type 225 with a nonzero count
			// dispatches twice.
			if (entity.stage != (visible ? 1 : 0)) {
				entity.stage = (short) (visible ? 1 : 0);
				if (entity.type == 225 && isActive(entity) && entity.count != 0)
					EntityTicker.dispatchKind(entity);
				EntityTicker.dispatchKind(entity);
			}
			return;
		}
	}
}
