import java.util.Vector;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MapCell
{
	public int baseValue;
	public int posX;
	public int posY;
	public int posZ;
	public int bitFlags;
	public int extent;
	public MapCell parent;
	public int extent2;
	public MapCell children;
	public MapCell sibling;
	public int count;
	public MapCell next;
	public boolean active;
	public int attributes;
	public int weight;
	public byte mode;
	public MapCell link;
	public int speed;
	public int t;
	public CollisionBody transform;
	public int delay;
	public int offsetX;
	public int offsetY;
	
	// Reads one record from the source stream and applies it to the target entity,
	// depending on the target's kind.
	public static void applyRecord(final Entity entity, final Entity entity2) {
		switch (entity2.attributeProperties) {
			case 219: {
				applyDefaults(entity, entity2);
				entity2.state[2] = (short[])EntityTicker.toList((byte)11, false, false, entity);
				break;
			}
			case 225: {
				readHeader(entity, entity2);
				entity2.state[3] = null;
				entity2.state[3] = (SceneState)EntityTicker.toList((byte)12, false, false, entity);
				entity2.state[2] = (EntityTicker)EntityTicker.toList((byte)43, false, false, entity);
				entity2.lineCount = ActionHandler.readByte(entity);
				entity2.shortSlots[1] = EntityTicker.getLinkedValue(entity);
				entity2.state2 = (short)(SceneState.isSet(entity) ? 1 : 0);
				EntityTicker.layoutLines(entity2);
				if (entity2.state2 == 0) {
					SceneState.refreshLayers(true, entity2);
					break;
				}
				break;
			}
			case 209: {
				entity2.intSlots[0] = CollisionBody.readCounter(entity);
				entity2.intSlots[1] = CollisionBody.readCounter(entity);
				break;
			}
			case 204: {
				entity2.state[0] = (Entity)EntityTicker.toList((byte)20, true, false, entity);
				entity2.state[1] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				applyRecord(entity, (Entity)entity2.state[2]);
				if ((Entity)entity2.state[1] != null && (Entity)entity2.state[0] != null) {
					entity2.state[3] = copyTree((Entity)entity2.state[1], entity2);
				}
				else {
					entity2.state[3] = new Entity(60);
				}
				Entity entity3 = null;
				for (int i = 0; i < ActionHandler.size2((Entity)entity2.state[2]); ++i) {
					if (ActionHandler.elementAt2(i, (Entity)entity2.state[2]) != null) {
						entity3 = (Entity)ActionHandler.elementAt2(i, (Entity)entity2.state[2]).state[3];
						if (entity3 != null) {
							SceneState.attachSubtree(entity3, (Entity)entity2.state[3]);
						}
					}
				}
				break;
			}
			case 66: {
				SceneState.copyFlags(entity, entity2);
				break;
			}
			case 30: {
				CollisionBody.copyState(entity, entity2);
				entity2.state[4] = (Entity)EntityTicker.toList((byte)(-46), true, false, entity);
				entity2.state[7] = (Entity)EntityTicker.toList((byte)13, true, false, entity);
				SceneState.copyInto((SceneState)((Entity)entity2.state[7]).state[3], (SceneState)entity2.state[6]);
				EntityTicker.replaceTarget(entity2, (Entity)entity2.state[7]);
				entity2.shortSlots[5] = EntityTicker.getLinkedValue(entity);
				entity2.shortSlots[1] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[2] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				SceneState.refreshEntity((Entity)entity2.state[4], entity2);
				break;
			}
			case 17: {
				entity2.state[0] = readBlock(EntityTicker.readInt(entity), entity);
				break;
			}
			case 67: {
				CollisionBody.copyState(entity, entity2);
				entity2.state[4] = (Entity)EntityTicker.toList((byte)(-46), true, false, entity);
				entity2.shortSlots[1] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[2] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[5] = ActionHandler.readByte(entity);
				entity2.shortSlots[4] = ActionHandler.readByte(entity);
				break;
			}
			case 235: {
				ActionHandler.loadState(entity, entity2);
				final int readInt = EntityTicker.readInt(entity);
				entity2.shortSlots[4] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				if (readInt >= 0) {
					EntityTicker.setFlagByIndex(readInt, false, entity2);
					break;
				}
				break;
			}
			case 238: {
				ActionHandler.loadState(entity, entity2);
				break;
			}
			case 152: {
				entity2.intSlots[0] = CollisionBody.readCounter(entity);
				entity2.state[0] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				break;
			}
			case 176: {
				final int readInt2 = EntityTicker.readInt(entity);
				SceneState.clearLists(entity2);
				SceneState.ensureSlotCapacity(readInt2, entity2);
				for (short n3 = 0; n3 < readInt2; n3++) {
					final Entity entity4 = new Entity(152);
					applyRecord(entity, entity4);
					CollisionBody.addChild(entity4, entity2);
				}
				break;
			}
			case 12: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				entity2.enabled = (short)((CollisionBody.sameState(getRoot(), (Entity)entity2.state[2])) ? 1 : 0);
				break;
			}
			case 8: {
				SceneState.bindTexture((ActionHandler)EntityTicker.toList((byte)(-20), true, false, entity), entity2);
				final short[] array2 = new short[3];
				readTriple(entity, array2);
				ActionHandler.setBlendColor2(array2, entity2);
				ActionHandler.layoutChildren(ActionHandler.readByte(entity), entity2);
				final byte firstFlag = ActionHandler.readByte(entity);
				SceneState.setFlagPair(ActionHandler.readByte(entity), firstFlag, entity2);
				EntityTicker.setWrapMode(ActionHandler.readByte(entity), ActionHandler.readByte(entity), entity2);
				break;
			}
			case 5: {
				ActionHandler.initRenderState(entity, entity2);
				break;
			}
			case 107: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.flag2 = (short)(SceneState.isSet(entity) ? 1 : 0);
				applyRecord(entity, (Entity)entity2.state[1]);
				SceneState.setFlag(true, entity2);
				break;
			}
			case 56: {
				applyDefaults(entity, entity2);
				break;
			}
			case 74: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.flag = (short)(SceneState.isSet(entity) ? 1 : 0);
				applyRecord(entity, (Entity)entity2.state[1]);
				break;
			}
			case 3: {
				entity2.intSlots[1] = EntityTicker.readInt(entity);
				int n4 = 0;
				final int n5 = entity2.intSlots[1] * 4;
				final byte[] array3 = new byte[n5];
				ActionHandler.readBytes(array3, 0, n5, (Entity)entity.state[1]);
				final int[] array4 = new int[entity2.intSlots[1]];
				int n6 = 0;
				// Big-endian 32-bit values
				while (n4 < n5) {
					array4[n6++] = (array3[n4++] << 24 | (array3[n4++] & 0xFF) << 16 | (array3[n4++] & 0xFF) << 8 | (array3[n4++] & 0xFF));
				}
				entity2.state[0] = array4;
				break;
			}
			case 230: {
				ActionHandler.readByte(entity);
				final int int1 = EntityTicker.readInt(entity);
				final short[] readShortArray = SceneState.readShortArray(int1, entity);
				final int[] array9 = new int[1];
				array9[0] = int1;
				final int[] array10 = new int[int1];
				for (int k = 0; k < int1; ++k) {
					array10[k] = readShortArray[k];
				}
				entity2.state[0] = new TriangleStripArray(array10, array9);
				break;
			}
			case 64: {
				CollisionBody.setBlendFlags(CollisionBody.readCounter(entity), entity2);
				((CompositingMode)entity2.state[0]).setColorWriteEnable(SceneState.isSet(entity));
				((CompositingMode)entity2.state[0]).setDepthTestEnable(SceneState.isSet(entity));
				((CompositingMode)entity2.state[0]).setDepthWriteEnable(SceneState.isSet(entity));
				EntityTicker.setTileFrame2(CollisionBody.readCounter(entity), CollisionBody.readCounter(entity), entity2);
				ActionHandler.layoutChildren(ActionHandler.readByte(entity), entity2);
				break;
			}
			case 60: {
				entity2.intSlots[2] = EntityTicker.readInt(entity);
				entity2.flag = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.intSlots[1] = CollisionBody.readCounter(entity);
				final Vector vector = (Vector)entity2.state[0];
				final int int2 = EntityTicker.readInt(entity);
				vector.removeAllElements();
				vector.ensureCapacity(int2);
				for (int n23 = 0; n23 < int2; ++n23) {
					vector.addElement((Entity)EntityTicker.toList((byte)(-1), true, false, entity));
				}
				entity2.size = 0;
				break;
			}
			case 58: {
				entity2.intSlots[0] = CollisionBody.readCounter(entity);
				entity2.intSlots[1] = CollisionBody.readCounter(entity);
				entity2.intSlots[2] = CollisionBody.readCounter(entity);
				break;
			}
			case 82: {
				readHeader(entity, entity2);
				final Entity entity5 = new Entity(SceneState.resolveOwner((Entity)entity2.state[10]), 58);
				final CollisionBody list = new CollisionBody(CollisionBody.findRootMatrix((Entity)entity2.state[10]));
				applyRecord(entity, entity5);
				CollisionBody.copyFromNode(entity, list);
				entity2.state[6] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				entity2.intSlots[0] = CollisionBody.readCounter(entity);
				entity2.intSlots[1] = CollisionBody.readCounter(entity);
				applyRecord(entity, (Entity)entity2.state[3]);
				entity2.intSlots[3] = CollisionBody.readCounter(entity);
				entity2.intSlots[2] = CollisionBody.readCounter(entity);
				SceneState.applyTo(entity5, list, entity2);
				entity2.shortSlots[3] = 0;
				break;
			}
			case 72: {
				final int readInt4 = EntityTicker.readInt(entity);
				SceneState.clearLists(entity2);
				SceneState.ensureSlotCapacity(readInt4, entity2);
				for (int n7 = 0; n7 < readInt4; n7++) {
					((Vector)entity2.state[0]).addElement((short[])EntityTicker.toList((byte)11, false, false, entity));
				}
				break;
			}
			case 73: {
				entity2.state[2] = null;
				SceneState.copyFlags(entity, entity2);
				entity2.state[3] = (ActionHandler)EntityTicker.toList((byte)(-45), true, false, entity);
				entity2.intSlots[0] = EntityTicker.readInt(entity);
				EntityTicker.setTileFrame(entity2.intSlots[0], entity2);
				break;
			}
			case 95: {
				entity2.size = EntityTicker.getLinkedValue(entity);
				entity2.state[1] = new Entity[entity2.size];
				((Entity[])entity2.state[1])[0] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				EntityTicker.setIntSlot2(((Entity[])entity2.state[1])[0], (short)0, entity2);
				entity2.state[0] = linkChild(((Entity[])entity2.state[1])[0], entity2);
				break;
			}
			case 108: {
				readHeader(entity, entity2);
				final short linkedValue = EntityTicker.getLinkedValue(entity);
				final short[] array11 = (short[])entity2.state[2];
				// Expands a 5-6-5 packed colour into its three components
				SceneState.storePacked(ActionHandler.makeShort3((short)((linkedValue & 0xF800) >> 8 | 0x7), (linkedValue & 0x7E0) >> 3 | 0x3, (short)((linkedValue & 0x1F) << 3 | 0x7)), array11);
				break;
			}
			case 156: {
				CollisionBody.setCullMode(ActionHandler.readByte(entity), entity2);
				SceneState.setShadingMode(ActionHandler.readByte(entity), entity2);
				setMaskFlag(ActionHandler.readByte(entity), entity2);
				final PolygonMode polygonMode4 = (PolygonMode)entity2.state[0];
				boolean b4 = false;
				if (ActionHandler.readByte(entity) == 1) {
					b4 = true;
				}
				polygonMode4.setLocalCameraLightingEnable(b4);
				final PolygonMode polygonMode5 = (PolygonMode)entity2.state[0];
				boolean b5 = false;
				if (ActionHandler.readByte(entity) == 1) {
					b5 = true;
				}
				polygonMode5.setPerspectiveCorrectionEnable(b5);
				break;
			}
			case 99: {
				ActionHandler.setupAppearance(entity, entity2);
				CollisionBody.copyFromNode(entity, (CollisionBody)entity2.state[2]);
				final CollisionBody current = (CollisionBody)entity2.state[2];
				final CollisionBody identity = identityMatrix();
				int matches;
				if (current.m1 == identity.m1 && current.m2 == identity.m2 && current.m0 == identity.m0 && current.m3 == identity.m3) {
					matches = 1;
				}
				else {
					matches = 0;
				}
				entity2.enabled = (short)matches;
				break;
			}
			case 256: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				break;
			}
			case 241: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				entity2.enabled = (short)((CollisionBody.sameState(new Entity(65536, 65536, 65536, 58), (Entity)entity2.state[2])) ? 1 : 0);
				break;
			}
			case 124: {
				ActionHandler.initRenderState(entity, entity2);
				entity2.state[8] = (Entity)EntityTicker.toList((byte)34, true, false, entity);
				final Entity skeleton = (Entity)entity2.state[8];
				attachToGroups((Entity)skeleton.state[0], ((Entity[])skeleton.state[1])[0], skeleton);
				final byte[] block = readBlock(EntityTicker.getLinkedValue(entity), entity);
				EntityTicker.getLinkedValue(entity);
				final Entity square = EntityTicker.getFirstSlot((Entity)entity2.state[8]);
				if (square instanceof Entity && ActionHandler.hasKind(square.attributeProperties, (short)12)) {
					final Entity entity7 = (Entity)entity2.state[7];
					CollisionBody.setTransform(ActionHandler.getTransform(EntityTicker.getFirstSlot((Entity)entity2.state[8])), entity7);
				}
				entity2.state[11] = new Group[ActionHandler.getFValue((Entity)entity2.state[8])];
				entity2.state[13] = new short[ActionHandler.getFValue((Entity)entity2.state[8])];
				buildGroupTree(EntityTicker.getFirstSlot((Entity)entity2.state[8]), (Entity)entity2.state[8], null, null, 0, entity2);
				entity2.state[12] = new SkinnedMesh((VertexBuffer)((Entity)entity2.state[6]).state[0], (TriangleStripArray)((Entity)entity2.state[4]).state[0], CollisionBody.getAppearance((Entity)entity2.state[1]), ((Group[])entity2.state[11])[0]);
				short n27 = 0;
				final int n28 = ((VertexBuffer)((Entity)entity2.state[6]).state[0]).getVertexCount();
				for (int n29 = 0; n29 < n28; ++n29) {
					// Each vertex shares a total weight of 64 among its bones; a set high bit
					// means an explicit weight follows, otherwise the remainder is used.
					int n30 = 64;
					int n33;
					do {
						final byte n31 = block[n27++];
						n33 = n31 < 0 ? 1 : 0;
						final int n32 = n31 & 0x7F;
						int n35 = n30;
						if (n33 != 0) {
							n35 = block[n27++];
						}
						n30 -= n35;
						if (n35 > 0) {
							((SkinnedMesh)entity2.state[12]).addTransform(((Group[])entity2.state[11])[((short[])entity2.state[13])[n32]], n35, n29, 1);
						}
					} while (n33 != 0);
				}
				entity2.state[10] = new Group();
				((Group)entity2.state[10]).addChild((SkinnedMesh)entity2.state[12]);
				entity2.state[9] = new Entity(106);
				break;
			}
			case 177: {
				readHeader(entity, entity2);
				break;
			}
			case 148: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				break;
			}
			case 150: {
				((Appearance)entity2.state[5]).setLayer(ActionHandler.readByte(entity));
				EntityTicker.toList((byte)(-32), false, false, entity);
				ActionHandler.setMaterial2(null, entity2);
				final Entity toList = (Entity)EntityTicker.toList((byte)31, false, false, entity);
				if (toList != null) {
					SceneState.setAppearancePolygon(toList, entity2);
				}
				final Entity toList2 = (Entity)EntityTicker.toList((byte)(-33), false, false, entity);
				if (toList2 != null) {
					CollisionBody.applyFog(toList2, entity2);
				}
				final Entity entity8 = (Entity)EntityTicker.toList((byte)32, false, false, entity);
				if (entity8 != null) {
					ActionHandler.setCompositingMode2(entity8, entity2);
				}
				entity2.state[4] = new Entity[2];
				for (int n44 = 0; n44 < 2; ++n44) {
					final Entity toList3 = (Entity)EntityTicker.toList((byte)33, true, false, entity);
					if (toList3 != null) {
						ActionHandler.setTexture(n44, toList3, entity2);
					}
				}
				break;
			}
			case 0: {
				final int entryCount = EntityTicker.readInt(entity);
				SceneState.clearLists(entity2);
				SceneState.ensureSlotCapacity(entryCount, entity2);
				for (int i = 0; i < entryCount; i++) {
					CollisionBody.addElement((Entity)EntityTicker.toList((byte)19, true, false, entity), entity2);
				}
				break;
			}
			case 9: {
				final int entryCount = EntityTicker.readInt(entity);
				SceneState.clearLists(entity2);
				SceneState.ensureSlotCapacity(entryCount, entity2);
				for (int i = 0; i < entryCount; i++) {
					CollisionBody.addElement((Entity)EntityTicker.toList((byte)(-21), true, false, entity), entity2);
				}
				break;
			}
			case 49: {
				entity2.state[0] = (Entity)EntityTicker.toList((byte)21, false, false, entity);
				break;
			}
			case 182: {
				final short vertexCount = EntityTicker.getLinkedValue(entity);
				ActionHandler.readByte(entity);
				ActionHandler.readByte(entity);
				ActionHandler.readByte(entity);
				final byte hasNormals = ActionHandler.readByte(entity);
				final byte red = ActionHandler.readByte(entity);
				final byte green = ActionHandler.readByte(entity);
				final byte blue = ActionHandler.readByte(entity);
				// The alpha byte follows the blue byte in the stream
				final int color = (red & 0xFF) << 16 | (ActionHandler.readByte(entity) & 0xFF) << 24 | (green & 0xFF) << 8 | blue & 0xFF;
				((VertexBuffer)entity2.state[0]).setDefaultColor(color);
				final int positionCount = vertexCount * 3;
				final int[] positions = new int[positionCount];
				for (int i = 0; i < positionCount; i++) {
					positions[i] = CollisionBody.readCounter(entity);
				}
				float max = 1.0F;
				float min = -1.0F;
				final int packedCount = vertexCount * 3;
				for (int i = 0; i < packedCount; i++) {
					final float value = (float)positions[i] / 65536;
					if (value > max) {
						max = value;
					}
					if (value < min) {
						min = value;
					}
				}
				if (max > -min) {
					min = -max;
				}
				else if (max < -min) {
					max = -min;
				}
				final float scale = (max - min) / 65535.0F;
				final float[] bias = new float[3];
				bias[0] = scale / 2.0F;
				bias[1] = scale / 2.0F;
				bias[2] = scale / 2.0F;
				final short[] packedPositions = new short[packedCount];
				for (int i = 0; i < packedCount; i++) {
					packedPositions[i] = (short)(int)(((float)positions[i] / 65536 - bias[0]) / scale);
				}
				final VertexArray positionArray = new VertexArray(vertexCount, 3, 2);
				positionArray.set(0, vertexCount, packedPositions);
				((VertexBuffer)entity2.state[0]).setPositions(positionArray, scale, bias);
				if (hasNormals != 0) {
					final int normalCount = vertexCount * 3;
					final int[] normals = new int[normalCount];
					for (int i = 0; i < normalCount; i++) {
						normals[i] = CollisionBody.readCounter(entity);
					}
					final int packedNormalCount = vertexCount * 3;
					final short[] packedNormals = new short[packedNormalCount];
					for (int i = 0; i < packedNormalCount; i++) {
						packedNormals[i] = (short)(int)((float)(normals[i] << 12) / 65536);
					}
					final VertexArray normalArray = new VertexArray(vertexCount, 3, 2);
					normalArray.set(0, vertexCount, packedNormals);
					((VertexBuffer)entity2.state[0]).setNormals(normalArray);
				}
				final int texCoordCount = vertexCount * 2;
				final int colorByteCount = vertexCount * entity2.intSlots[0];
				for (short unit = 0; unit < 2; unit++) {
					if (SceneState.isSet(entity)) {
						final int[] coords = new int[texCoordCount];
						for (int i = 0; i < texCoordCount; i++) {
							coords[i] = CollisionBody.readCounter(entity);
						}
						final short texUnit = unit;
						float texMax = 1.0F;
						float texMin = -1.0F;
						final int coordCount = vertexCount * 2;
						for (int i = 0; i < coordCount; i++) {
							final float value = (float)coords[i] / 65536;
							if (value > texMax) {
								texMax = value;
							}
							if (value < texMin) {
								texMin = value;
							}
						}
						if (texMax > -texMin) {
							texMin = -texMax;
						}
						else if (texMax < -texMin) {
							texMax = -texMin;
						}
						final float texScale = (texMax - texMin) / 65535.0F;
						final float[] texBias = new float[2];
						texBias[0] = texScale / 2.0F;
						texBias[1] = texScale / 2.0F;
						final short[] packedCoords = new short[vertexCount * 2];
						for (int i = 0; i < vertexCount; i++) {
							packedCoords[i * 2] = (short)(int)(((float)coords[i * 2] / 65536 - texBias[0]) / texScale);
							packedCoords[i * 2 + 1] = (short)(int)((1.0F - (float)coords[i * 2 + 1] / 65536 - texBias[0]) / texScale);
						}
						final VertexArray texArray = new VertexArray(vertexCount, 2, 2);
						texArray.set(0, vertexCount, packedCoords);
						((VertexBuffer)entity2.state[0]).setTexCoords(texUnit, texArray, texScale, texBias);
					}
					if (SceneState.isSet(entity)) {
						final byte[] colors = readBlock(colorByteCount, entity);
						final int copyCount = vertexCount * entity2.intSlots[0];
						final byte[] colorCopy = new byte[copyCount];
						for (int i = 0; i < copyCount; i++) {
							colorCopy[i] = colors[i];
						}
						final VertexArray colorArray = new VertexArray(vertexCount, 4, 1);
						colorArray.set(0, vertexCount, colorCopy);
						((VertexBuffer)entity2.state[0]).setColors(colorArray);
					}
				}
				break;
			}
			case 187: {
				ActionHandler.setupAppearance(entity, entity2);
				break;
			}
			default: {
				CollisionBody.copyState(entity, entity2);
				break;
			}
		}
	}
}
