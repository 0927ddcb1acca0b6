/*
 * Runs the one-time setup an entity needs when it enters a new state, with the work chosen by the
 * entity's kind. enterState reads a fixed layout of child entities: the owner at children[0], the
 * HUD at children[1], the level or match at children[2], and for kind 184 a board at children[3].
 * It pushes changes into them through static helpers on MapCell, EntityTicker, Quaternion and
 * BaseFunction. Most cases end the same way: pick a camera view, write the owner's buffer[6] and
 * set owner.state to 1, raise a flag on the level, and post an event to the owner. previousState
 * lets a case add or skip steps by origin, and -1 triggers first-entry work such as setting the
 * initial view.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * None of the instance fields below is read or written by enterState, which works only on the
 * Entity passed to it and on the shared game tree.
 */
public final class ActionHandler {
	public short[] shortValues;
	public int intValue;
	public short shortValue;
	public int[] intValues;
	public byte[] byteValues;
	public ActionHandler next;
	public byte byteValue;
	public boolean enabled;
	public short id;
	public Image image;
	public Image2D image2D;

	/**
	 * Kinds not listed reach default and return with no effect. Every case casts children to
	 * Entity without checking, so a wrongly typed child throws ClassCastException and a null child
	 * throws NullPointerException on first use.
	 */
	public static void enterState(int previousState, Entity entity) {
		switch (entity.kind) {
			case 41:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// Coming from state 6, the pose is reset before computeState runs on the next
					// lines, so the message is computed from the reset pose.
					if (previousState == 6) {
						MapCell.resetPose(actor);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					// The primary HUD element follows whether level.children[1] has a nonzero
					// state, and the secondary one follows isSecondaryAvailable for the actor.
					setPrimaryShown(((Entity) level.children[1]).state != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(isSecondaryAvailable(actor), hud);
					MapCell.refreshHud((Entity) entity.children[1]);
					MapCell.clearHud((Entity) entity.children[1]);
					setOverlayShown(false, (Entity) entity.children[1]);
					// View 1 is applied only when the viewer's first mode byte is nonzero, so a
					// viewer already in mode 0 keeps its current view.
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						Quaternion.setView((byte) 1, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					entity.buffer[0] = -1;
					BaseFunction.setLevel(0, (Entity) ((Entity) ((Entity) entity.children[2]).children[3]).children[0]);
					MapCell.setHudLocked(true, (Entity) entity.children[1]);
					BaseFunction.setFlag(8192, (Entity) entity.children[2]);
					Entity owner = (Entity) entity.children[0];
					// Owner buffer[6] is 2 here; other cases write 0 or -1 into the same slot,
					// always paired with owner.state = 1.
					owner.buffer[6] = 2;
					owner.state = 1;
					return;
				}
			case 88:
				{
					// Launches the actor: builds a linear and an angular velocity from the actor's
					// buffers and writes them into the first MapCell of the scene.
					Entity level = (Entity) entity.children[2];
					Entity camera = (Entity) ((Entity) level.children[2]).children[11];
					// On first entry (-1) the view is 15 when the rules entity's buffer[9] is 2
					// and 14 otherwise; kinds 125, 141 and 184 make the same choice.
					if (previousState == -1) {
						int view;
						if (((Entity) level.children[6]).buffer[9] == 2) {
							view = 15;
						} else {
							view = 14;
						}
						Quaternion.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					BaseFunction.prepare(level);
					BaseFunction.clear(camera);
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// With rule buffer[9] equal to 2, buffer[1] gets a random value between 0 and
					// 32700, and buffer[2] gets random(0, 6554) - 3277, a value centred on zero.
					// Otherwise both are zeroed, unless the holder is inactive, in which case
					// their earlier values stand.
					if (((Entity) level.children[6]).buffer[9] == 2) {
						short angle = Quaternion.random((short) 0, (short) 32700);
						int spin = Quaternion.random((short) 0, (short) 6554) - 3277;
						actor.buffer[2] = spin;
						actor.buffer[1] = angle;
					} else if (!isInactive((Entity) level.children[3])) {
						actor.buffer[2] = 0;
						actor.buffer[1] = 0;
					}
					// Entities of kind 58 serve as three-component vectors in buffer[0..2]; these
					// two are scratch outputs for the velocities.
					Entity linear = new Entity(58);
					Entity angular = new Entity(58);
					// The return value is not used here; the call runs before buffers 1, 3, 6 and
					// 7 are read for the power below.
					EntityTicker.computeState(2, actor);
					// 16.16 fixed-point launch power
					int power = (int) ((long) ((int) ((long) (actor.buffer[6] - EntityTicker.cos(16, actor.buffer[3])) * actor.buffer[7] >> 16) + actor.buffer[1])
							* 262144 >> 16);
					// power in 16.16 is ((buffer[6] - cos(16, buffer[3])) * buffer[7] >> 16) +
					// buffer[1], then multiplied by 262144 (4.0). Example: buffer[6] = 98304
					// (1.5), cosine 65536, buffer[7] = 131072 (2.0) and buffer[1] = 0 give 32768 *
					// 2.0 = 65536, then 65536 * 4.0 = 262144.
					int noSpin;
					if (actor.buffer[2] == 0) {
						noSpin = 1;
					} else {
						noSpin = 0;
					}
					// A nonzero spin turns the actor by -spin when the low bit of buffer[1] is set
					// and by +spin when it is clear. applySpin then always receives buffer[2]
					// unchanged.
					if (noSpin == 0) {
						if ((actor.buffer[1] & 1) != 0) {
							EntityTicker.turn(-actor.buffer[2], actor);
						} else {
							EntityTicker.turn(actor.buffer[2], actor);
						}
						applySpin(actor.buffer[2], actor);
					}
					// Linear velocity takes the x and z components of actor.children[3]'s vector
					// scaled by power, and y is forced to 0.
					linear.buffer[0] = (int) ((long) ((Entity) actor.children[3]).buffer[0] * power >> 16);
					linear.buffer[1] = 0;
					linear.buffer[2] = (int) ((long) ((Entity) actor.children[3]).buffer[2] * power >> 16);
					// Angular inputs come from buffer[5] and buffer[4], each scaled by power and
					// then by the 16.16 constant 1846084. The third input is always 0.
					int spinX = (int) ((long) (int) ((long) actor.buffer[5] * power >> 16) * 1846084 >> 16);
					int spinY = (int) ((long) (int) ((long) actor.buffer[4] * power >> 16) * 1846084 >> 16);
					// Squared length of the two-component spin vector in 16.16. The check below
					// keeps zero out of the reciprocal's divisor and leaves angular at all zeros.
					int lengthSquared = (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0;
					if (lengthSquared <= 0) {
						angular.buffer[0] = 0;
						angular.buffer[1] = 0;
						angular.buffer[2] = 0;
					} else {
						int length = EntityTicker.sqrt(16, lengthSquared);
						// fixed-point reciprocal of the length
						int inverse = (int) (4611686018427387904L
								/ EntityTicker.sqrt(16, (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0) >> 30);
						// 2^62 / len >> 30 equals 2^32 / len, the 16.16 reciprocal: len 131072
						// (2.0) gives 32768 (0.5). spinX and spinY times this form a unit vector,
						// which is passed with the actor's Quaternion at children[2] to
						// rotateVector. The three lines below then multiply the result by length
						// to restore the magnitude.
						rotateVector(angular, (int) ((long) spinX * inverse >> 16), (int) ((long) spinY * inverse >> 16), (int) (0L * inverse >> 16), 16,
								(Quaternion) actor.children[2]);
						angular.buffer[0] = (int) ((long) angular.buffer[0] * length >> 16);
						angular.buffer[1] = (int) ((long) angular.buffer[1] * length >> 16);
						angular.buffer[2] = (int) ((long) angular.buffer[2] * length >> 16);
					}
					Entity scene = (Entity) level.children[2];
					int linearX = linear.buffer[0];
					int linearY = linear.buffer[1];
					int linearZ = linear.buffer[2];
					int angularX = angular.buffer[0];
					int angularY = angular.buffer[1];
					int angularZ = angular.buffer[2];
					int scaledLinearX = linearX;
					int scaledLinearY = linearY;
					int scaledLinearZ = linearZ;
					int scaledAngularX = angularX;
					int scaledAngularY = angularY;
					int scaledAngularZ = angularZ;
					// When the scene's rule buffer[9] is 2, all six components are multiplied by
					// 72090/65536 (65536 becomes 72090). Otherwise they pass through unchanged.
					if (((Entity) ((Entity) scene.children[10]).children[6]).buffer[9] == 2) {
						scaledLinearX = (int) ((long) linearX * 72090 >> 16);
						scaledLinearY = (int) ((long) linearY * 72090 >> 16);
						scaledLinearZ = (int) ((long) linearZ * 72090 >> 16);
						scaledAngularX = (int) ((long) angularX * 72090 >> 16);
						scaledAngularY = (int) ((long) angularY * 72090 >> 16);
						scaledAngularZ = (int) ((long) angularZ * 72090 >> 16);
					}
					// The velocities go to the first MapCell under scene.children[10].children[5],
					// and both its updated and moved flags are raised.
					MapCell body = ((MapCell[]) ((Entity) ((Entity) scene.children[10]).children[5]).children[0])[0];
					Quaternion.setLinearVelocity(scaledLinearX, scaledLinearY, scaledLinearZ, body);
					BaseFunction.setAngularVelocity(scaledAngularX, scaledAngularY, scaledAngularZ, body);
					body.updated = true;
					body.moved = true;
					scene.state = 0;
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					BaseFunction.setFlag(32768, level);
					postEvent(5, 3, (Entity) entity.children[0]);
					return;
				}
			case 89:
				{
					// entity.state starts at 1 and is set back to 0 below when the mode is neither
					// 0 nor 1.
					entity.state = 1;
					// options is read before rules.buffer[3], the same slot, is zeroed further
					// down, so every later test of options still sees the incoming bits.
					int options = ((Entity) ((Entity) entity.children[2]).children[6]).buffer[3];
					Entity level = (Entity) entity.children[2];
					Entity input = (Entity) level.children[5];
					// For input 0, bit 0x200 wins over 0x100. For the second call, 0x400 wins over
					// 0x800. With neither bit of a pair set, that input is left as it was.
					if ((options & 0x200) != 0) {
						EntityTicker.setInput(0, 1, true, input);
					} else if ((options & 0x100) != 0) {
						EntityTicker.setInput(0, 0, true, input);
					}
					if ((options & 0x400) != 0) {
						EntityTicker.setInput(8, 2, true, input);
					} else if ((options & 0x800) != 0) {
						EntityTicker.setInput(9, 2, true, input);
					}
					// Tables children[13] and children[12] must hold at least 16 ints, and
					// children[9] and children[8] at least 50. Each pair is reset to 0 and -1, and
					// a shorter array throws ArrayIndexOutOfBoundsException.
					for (int slot = 15; slot >= 0; slot--) {
						((int[]) level.children[13])[slot] = 0;
						((int[]) level.children[12])[slot] = -1;
					}
					for (int slot = 49; slot >= 0; slot--) {
						((int[]) level.children[9])[slot] = 0;
						((int[]) level.children[8])[slot] = -1;
					}
					level.buffer[0] = 0;
					// With rule bit 2 set, the current holder advances cyclically: with buffer[7]
					// = 3, index 2 moves to (2 + 1) % 3 = 0. buffer[7] must be positive, because 0
					// throws ArithmeticException.
					if ((((Entity) level.children[6]).buffer[3] & 2) != 0) {
						int nextIndex = (Quaternion.indexOf((Entity) level.children[3]) + 1) % level.buffer[7];
						level.children[3] = ((Entity[]) level.children[4])[nextIndex];
					}
					if (EntityTicker.modeOf(level) != 3) {
						BaseFunction.clear((Entity) ((Entity) level.children[3]).children[0]);
					}
					Entity rules = (Entity) level.children[6];
					rules.buffer[2] = 0;
					rules.buffer[11] = 0;
					rules.buffer[0] = 0;
					rules.buffer[1] = 0;
					rules.buffer[4] = 18;
					rules.state = 0;
					rules.buffer[3] = 0;
					rules.buffer[5] = 0;
					rules.subState = 0;
					rules.step = 0;
					// Rule types 0 and 1 set matchFlag from EntityTicker.matches, tested against
					// the current entry's buffer[0]. Type 2 searches the bodies. Any other type
					// resets the target only when the rule's entity is in mode 3.
					int type = BaseFunction.typeOf((Entity) rules.children[2]);
					if (type != 0 && type != 1) {
						if (type == 2) {
							Entity bodies = (Entity) ((Entity) rules.children[2]).children[5];
							// Scans bodies 1 through buffer[6]-1, skipping index 0, and stores in
							// buffer[8] the first index whose low five flag bits are nonzero. If
							// none matches, buffer[8] keeps its previous value.
							int index = 1;
							while (true) {
								if (index >= rules.buffer[6]) {
									break;
								}
								if ((((MapCell[]) bodies.children[0])[index].flags & 0x1f) != 0) {
									rules.buffer[8] = index;
									break;
								}
								index++;
							}
						} else if (EntityTicker.modeOf((Entity) rules.children[2]) == 3) {
							Entity target = (Entity) rules.children[3];
							// Both branches restart the target with state 1 and buffer[0] = 0;
							// kind 6 targets also clear buffer[1] and buffer[2].
							if (target.kind != 6) {
								target.state = 1;
								target.buffer[0] = 0;
							} else {
								target.state = 1;
								target.buffer[0] = 0;
								target.buffer[2] = 0;
								target.buffer[1] = 0;
							}
						}
					} else {
						rules.matchFlag = (short) (EntityTicker.matches(((Entity) EntityTicker.currentOf((Entity) ((Entity) BaseFunction.game().children[9]).children[8]).children[3]).buffer[0], rules) ? 1 : 0);
					}
					// Clears the first buffer[6] entries of the boolean array; that count must not
					// exceed the array's length.
					for (int index = 0; index < rules.buffer[6]; index++) {
						((boolean[]) rules.children[0])[index] = false;
					}
					BaseFunction.clear((Entity) rules.children[1]);
					BaseFunction.clear((Entity) level.children[2]);
					BaseFunction.clear((Entity) level.children[7]);
					BaseFunction.clear((Entity) level.children[0]);
					// Only modes 0 and 1 go on to write the game mode entry and possibly notify
					// the owner.
					int mode = EntityTicker.modeOf((Entity) entity.children[2]);
					if (mode != 0 && mode != 1) {
						entity.state = 0;
					} else {
						// notify stays 1 when option bit 2 is set (mode entry 4) or when
						// previousState is 0. Otherwise mode entry 5 is written, and the owner is
						// neither focused nor sent mode 2.
						int notify = 1;
						if ((options & 2) != 0) {
							((Entity) ((Entity) BaseFunction.game().children[9]).children[0]).buffer[0] = 4;
						} else {
							((Entity) ((Entity) BaseFunction.game().children[9]).children[0]).buffer[0] = 5;
							if (previousState != 0) {
								notify = 0;
							}
						}
						// Flag 32768 is raised only when buffer[6] has none of the bits in mask
						// 0x447f.
						if ((((Entity) entity.children[2]).buffer[6] & 0x447f) == 0) {
							BaseFunction.setFlag(32768, (Entity) entity.children[2]);
						}
						if (notify != 0) {
							Entity owner = (Entity) entity.children[0];
							EntityTicker.focus(Quaternion.indexOf((Entity) ((Entity) entity.children[2]).children[3]), owner);
							requestMode(2, 1, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]);
						}
					}
					// Reached on every path of this case, including when entity.state was set back
					// to 0.
					Quaternion.finish(entity);
					return;
				}
			case 93:
				// Kind 93 only posts event (5, 3) to the owner.
				postEvent(5, 3, (Entity) entity.children[0]);
				return;
			case 114:
				{
					Entity level = (Entity) entity.children[2];
					// Picks the top-scoring slot. When one exists, it stages that character's
					// presentation. When the level is active, it also shows a panel.
					entity.buffer[0] = 0;
					entity.buffer[2] = 0;
					if (MapCell.hasPending((Entity) level.children[2])) {
						EntityTicker.reset((Entity) ((Entity) entity.children[0]).children[7]);
					}
					int view;
					// Level flag 64 selects view 15; otherwise the view is 14.
					if (Quaternion.hasFlag(64, (Entity) ((Entity) entity.children[2]).children[7])) {
						view = 15;
					} else {
						view = 14;
					}
					Quaternion.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					// The score pass runs when the actor holder is active or the level's
					// activeFlag is set.
					if (!isInactive((Entity) level.children[3]) || level.activeFlag != 0) {
						Entity scores = (Entity) level.children[0];
						int best = -1;
						// Among the 16 score slots with nonzero state, this keeps the one with the
						// largest buffer[0]. The strict > keeps the lowest index on a tie, so
						// slots 3 and 9 both at 40 yield 3. best stays -1 when every slot has
						// state 0.
						for (int slot = 0; slot < 16; slot++) {
							if (((Entity[]) scores.children[0])[slot].state != 0
									&& (best == -1 || ((Entity[]) scores.children[0])[slot].buffer[0] > ((Entity[]) scores.children[0])[best].buffer[0])) {
								best = slot;
							}
						}
						entity.buffer[1] = best;
						if (entity.buffer[1] != -1) {
							Entity display = (Entity) ((Entity) entity.children[0]).children[8];
							int slot = entity.buffer[1];
							int pose = -1;
							// Fixed table from score slot to pose. best is always 0 to 15 here, so
							// the default branch, which would leave pose at -1, is not taken.
							switch (slot) {
								case 0:
									pose = 3;
									break;
								case 1:
									pose = 7;
									break;
								case 2:
									pose = 4;
									break;
								case 3:
									pose = 0;
									break;
								case 4:
									pose = 0;
									break;
								case 5:
									pose = 1;
									break;
								case 6:
									pose = 1;
									break;
								case 7:
									pose = 0;
									break;
								case 8:
									pose = 0;
									break;
								case 9:
									pose = 1;
									break;
								case 10:
									pose = 9;
									break;
								case 11:
									pose = 5;
									break;
								case 12:
									pose = 8;
									break;
								case 13:
									pose = 6;
									break;
								case 14:
									pose = 2;
									break;
								case 15:
									pose = 2;
									break;
								default:
									break;
							}
							// The slot's BaseFunction is bound to display.children[2] before the
							// pose is selected and the display activated.
							BaseFunction.bind(((BaseFunction[]) display.children[1])[slot], (Entity) display.children[2]);
							EntityTicker.select(pose, (Entity) display.children[0]);
							setActive(true, (Entity) display.children[3]);
							requestMode(3, 1, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]);
							if (entity.buffer[1] != -1) {
								Entity owner = (Entity) entity.children[0];
								owner.buffer[6] = 2;
								owner.state = 1;
								Entity actorHolder = (Entity) ((Entity) entity.children[2]).children[3];
								int playerIndex;
								// An inactive holder falls back to player 0 when looking up the
								// character.
								if (isInactive(actorHolder)) {
									playerIndex = 0;
								} else {
									playerIndex = Quaternion.indexOf(actorHolder);
								}
								Entity player = Quaternion.playerAt(playerIndex, (Entity) entity.children[0]);
								Entity roster = (Entity) ((Entity) BaseFunction.game().children[9]).children[21];
								Entity character = MapCell.findById(player.buffer[0], roster);
								Entity stage = (Entity) ((Entity) BaseFunction.game().children[9]).children[16];
								Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
								MapCell.attach(character, resolveIndex(entity), stage);
								Quaternion.setView((byte) Quaternion.random((short) 17, (short) 17), null, null, viewer);
								Entity animations = (Entity) ((Entity) BaseFunction.game().children[9]).children[5];
								Entity animation = (Entity) character.children[15];
								// The mode byte is read after the setView just above. Only mode 17
								// maps to animation 4, and any other mode passes -1.
								byte viewMode = (byte) viewer.modes[0];
								int animationIndex = -1;
								switch (viewMode) {
									case 17:
										animationIndex = 4;
										break;
									default:
										break;
								}
								playAnimation(animation, animationIndex, animations);
								BaseFunction.setPaused(true);
								BaseFunction.setMode(14, 1, true, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]);
							}
						}
					}
					// Panel 5 is shown unless the mode is 2 or level flag 4096 is set, in which
					// case panel 6 is used.
					if (((Entity) entity.children[2]).activeFlag != 0) {
						Entity panel = (Entity) ((Entity) BaseFunction.game().children[9]).children[13];
						int panelId;
						if (EntityTicker.modeOf((Entity) entity.children[2]) != 2 && !Quaternion.hasFlag(4096, (Entity) ((Entity) entity.children[2]).children[7])) {
							panelId = 5;
						} else {
							panelId = 6;
						}
						BaseFunction.showPanel(panelId, false, panel);
					}
					return;
				}
			case 125:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// The actor is stopped and its pose reset before the first-entry view choice,
					// then made inactive with controls disabled and flag 32768 raised.
					EntityTicker.stop(actor);
					MapCell.resetPose(actor);
					if (previousState == -1) {
						int view;
						if (((Entity) level.children[6]).buffer[9] == 2) {
							view = 15;
						} else {
							view = 14;
						}
						Quaternion.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					BaseFunction.setControlsEnabled(false, level);
					setActive(false, actor);
					actor.state = 1;
					BaseFunction.setFlag(32768, level);
					return;
				}
			case 141:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					int view;
					if (((Entity) ((Entity) entity.children[2]).children[6]).buffer[9] == 2) {
						view = 15;
					} else {
						view = 14;
					}
					Quaternion.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					Entity owner = (Entity) entity.children[0];
					// Owner buffer[6] is 0 here, and the actor is deactivated.
					owner.buffer[6] = 0;
					owner.state = 1;
					setActive(false, actor);
					// Zeroes entity.buffer[0] and copies it into level.buffer[8], so both end at
					// 0.
					entity.buffer[0] = 0;
					level.buffer[8] = entity.buffer[0];
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					return;
				}
			case 164:
				{
					Entity level = (Entity) entity.children[2];
					Entity actorHolder = (Entity) level.children[3];
					Entity actor = (Entity) actorHolder.children[0];
					// Drops to view 14 only when the viewer is not already in mode 0.
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						Quaternion.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// Unpauses and resets the entity, then locks the level with controls off and
					// hides both HUD elements.
					BaseFunction.setPaused(false);
					resetState(entity);
					BaseFunction.setControlsEnabled(false, level);
					setActive(false, actor);
					EntityTicker.setLocked(true, level);
					actor.state = 1;
					setPrimaryShown(false, (Entity) entity.children[1]);
					setSecondaryShown(false, (Entity) entity.children[1]);
					// The HUD is re-enabled and flag 16384 raised only when the actor holder is
					// active.
					if (!isInactive(actorHolder)) {
						MapCell.setHudEnabled(true, (Entity) entity.children[1]);
						EntityTicker.refresh((Entity) entity.children[1]);
						BaseFunction.setFlag(16384, (Entity) entity.children[2]);
					}
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					postEvent(5, 2, (Entity) entity.children[0]);
					return;
				}
			case 178:
				{
					Entity actorHolder = (Entity) ((Entity) entity.children[2]).children[3];
					// On first entry with an active owner, the owner is focused on the current
					// player index and mode 2 is requested.
					if (previousState == -1 && ((Entity) entity.children[0]).activeFlag != 0) {
						Entity owner = (Entity) entity.children[0];
						EntityTicker.focus(Quaternion.indexOf(actorHolder), owner);
						requestMode(2, 1, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]);
						Quaternion.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// state is 1 exactly when game mode 2 is current, and the steps below branch
					// on it.
					entity.state = (short) (EntityTicker.isMode(2, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]) ? 1 : 0);
					if (entity.state != 0 && EntityTicker.isReady((Entity) ((Entity) entity.children[2]).children[3])) {
						Quaternion.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// While running and not yet complete, the owner gets buffer[6] = 0.
					if (entity.state != 0 && !BaseFunction.isComplete(entity)) {
						Entity owner = (Entity) entity.children[0];
						owner.buffer[6] = 0;
						owner.state = 1;
					}
					// On completion: release the actor, clear the HUD, play animation 28 from
					// hud.children[36], show message 28, pause, and aim the camera at a target
					// built from the viewer's subject.
					if (BaseFunction.isComplete(entity)) {
						releaseActor(actorHolder);
						Entity hud = (Entity) entity.children[1];
						MapCell.clearHud(hud);
						Entity animations = (Entity) ((Entity) BaseFunction.game().children[9]).children[5];
						playAnimation(((Entity[]) hud.children[36])[28], 0, animations);
						MapCell.showMessage((short) 28, false, hud);
						BaseFunction.setPaused(true);
						Entity modes = (Entity) ((Entity) BaseFunction.game().children[9]).children[0];
						// The mode is captured before the camera changes. At the end it is
						// re-requested, followed by currentMode().
						int previousMode = modes.buffer[0];
						Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
						BaseFunction.setCameraMode((byte) 1, viewer);
						// targetRotation is a new Quaternion built from the subject's rotation
						// here, before viewer.children[26] is changed below.
						Quaternion targetRotation = new Quaternion(BaseFunction.rotationOf((Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0]));
						Entity target = new Entity(MapCell.origin(), 58);
						// target starts at MapCell.origin() and adds the position of the first
						// MapCell under viewer.children[34].children[5].
						target.buffer[0] = target.buffer[0] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].posX;
						target.buffer[1] = target.buffer[1] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].posY;
						target.buffer[2] = target.buffer[2] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].posZ;
						Quaternion orientation = new Quaternion(MapCell.identity());
						Quaternion bodyRotation = BaseFunction.rotationOf((Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0]);
						Quaternion axisRotation = (Quaternion) viewer.children[26];
						// viewer.children[26] is set from viewer.buffer[16] with 16 fraction bits.
						// It is then multiplied with the body rotation into a temporary
						// quaternion, whose components are copied into orientation.
						BaseFunction.setAxisAngle(unitValue(16), viewer.buffer[16], 16, axisRotation);
						Quaternion turn = (Quaternion) viewer.children[26];
						Quaternion product = MapCell.tempQuaternion();
						multiply(product, turn, bodyRotation);
						orientation.x = product.x;
						orientation.y = product.y;
						orientation.z = product.z;
						orientation.w = product.w;
						// setRotation receives the components reordered as (-w, z, -y, x) and
						// writes into viewer.children[30]. That vector, scaled by buffer[17], is
						// added to target, and buffer[12] is then added to target's y.
						EntityTicker.setRotation(-orientation.w, orientation.z, -orientation.y, orientation.x, (Entity) viewer.children[30], 16, orientation);
						BaseFunction.addTo(scaledVector(viewer.buffer[17], 16, (Entity) viewer.children[30]), target);
						target.buffer[1] = target.buffer[1] + viewer.buffer[12];
						Entity currentModes = (Entity) ((Entity) BaseFunction.game().children[9]).children[0];
						// Game mode 4 gives view 18 and mode 5 gives view 19, both aimed at target
						// with targetRotation; any other mode leaves the view unchanged.
						if (currentModes.buffer[0] == 4) {
							Quaternion.setView((byte) 18, target, targetRotation, viewer);
						} else if (currentModes.buffer[0] == 5) {
							Quaternion.setView((byte) 19, target, targetRotation, viewer);
						}
						requestMode(previousMode, 1, modes);
						requestMode(currentMode(), 1, modes);
						// This path returns before the finish call below, so a completed entity is
						// not finished here.
						return;
					}
					// When mode 2 was not current, the entity is finished at once.
					if (entity.state == 0) {
						Quaternion.finish(entity);
					}
					return;
				}
			case 179:
				{
					Entity level = (Entity) entity.children[2];
					// Hides both HUD elements, re-enables controls, posts event (5, 3) and
					// finishes in one step.
					setSecondaryShown(false, (Entity) entity.children[1]);
					setPrimaryShown(false, (Entity) entity.children[1]);
					BaseFunction.setFlag(32768, level);
					BaseFunction.setControlsEnabled(true, level);
					postEvent(5, 3, (Entity) entity.children[0]);
					Quaternion.finish(entity);
					return;
				}
			case 183:
				{
					Entity level = (Entity) entity.children[2];
					Entity actorHolder = (Entity) level.children[3];
					Entity actor = (Entity) actorHolder.children[0];
					// Controls stay off while the actor is reactivated with buffer[3] zeroed.
					BaseFunction.setControlsEnabled(false, level);
					actor.buffer[3] = 0;
					setActive(true, actor);
					// The actor is released only when its holder is active, level.state is nonzero
					// and previousState is not 6, 7 or -1.
					if (!isInactive(actorHolder) && level.state != 0 && previousState != 6 && previousState != 7 && previousState != -1) {
						releaseActor(actorHolder);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					setPrimaryShown(((Entity) level.children[1]).state != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(isSecondaryAvailable(actor), hud);
					// HUD mode 17 is used when game child 19 is active; otherwise the mode is 0.
					if (((Entity) ((Entity) BaseFunction.game().children[9]).children[19]).activeFlag != 0) {
						MapCell.setHudMode(17, (Entity) entity.children[1]);
					} else {
						MapCell.setHudMode(0, (Entity) entity.children[1]);
					}
					EntityTicker.complete(entity);
					BaseFunction.setFlag(32768, level);
					Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
					if ((byte) viewer.modes[0] != 0) {
						// Entries from any state but 3 just switch to view 0 in mode 3 or view 1
						// otherwise. Coming from state 3, a camera path is built from the current
						// camera to the captured focus.
						if (previousState != 3) {
							int view;
							if (EntityTicker.modeOf(level) == 3) {
								view = 0;
							} else {
								view = 1;
							}
							Quaternion.setView((byte) view, null, null, viewer);
						} else {
							if ((byte) viewer.modes[0] != 0) {
								Entity focus = (Entity) viewer.children[29];
								Quaternion rotation = (Quaternion) viewer.children[25];
								// captureView must run first because focus and rotation become the
								// path's end point and end rotation.
								captureView((byte) 1, focus, rotation, viewer);
								int targetValue = ((int[]) viewer.children[41])[1];
								int segmentDuration = ((int[]) viewer.children[42])[1];
								// buffer[14] = 2 matches the two points written into children[32]
								// and the two rotations into children[28]. children[44] holds
								// durations 0 and segmentDuration, and children[43] holds the
								// start value buffer[3] and targetValue.
								viewer.buffer[14] = 2;
								((int[]) viewer.children[44])[0] = 0;
								((int[]) viewer.children[44])[1] = segmentDuration;
								Entity firstPoint = ((Entity[]) viewer.children[32])[0];
								Quaternion.copyPosition(positionOf(viewer), firstPoint);
								Quaternion.copyPosition(focus, ((Entity[]) viewer.children[32])[1]);
								Quaternion firstRotation = ((Quaternion[]) viewer.children[28])[0];
								Quaternion cameraRotation = BaseFunction.cameraRotation(viewer);
								firstRotation.x = cameraRotation.x;
								firstRotation.y = cameraRotation.y;
								firstRotation.z = cameraRotation.z;
								firstRotation.w = cameraRotation.w;
								Quaternion secondRotation = ((Quaternion[]) viewer.children[28])[1];
								secondRotation.x = rotation.x;
								secondRotation.y = rotation.y;
								secondRotation.z = rotation.z;
								secondRotation.w = rotation.w;
								((int[]) viewer.children[43])[0] = viewer.buffer[3];
								((int[]) viewer.children[43])[1] = targetValue;
							} else {
								viewer.buffer[14] = 3;
								((int[]) viewer.children[44])[0] = 0;
								((int[]) viewer.children[44])[1] = 300;
								((int[]) viewer.children[44])[2] = 300;
								Entity subject = (Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0];
								Entity focus = (Entity) viewer.children[29];
								Quaternion rotation = (Quaternion) viewer.children[25];
								captureView((byte) 1, focus, rotation, viewer);
								Entity midpoint = new Entity(58);
								Quaternion midRotation = new Quaternion();
								Entity firstPoint = ((Entity[]) viewer.children[32])[0];
								Quaternion.copyPosition(positionOf(viewer), firstPoint);
								int midX = positionOf(viewer).buffer[0];
								midpoint.buffer[0] = midX;
								int midY = Quaternion.lerp(positionOf(viewer).buffer[1], focus.buffer[1], 32768);
								midpoint.buffer[1] = midY;
								int midZ = positionOf(viewer).buffer[2];
								midpoint.buffer[2] = midZ;
								Quaternion.copyPosition(midpoint, ((Entity[]) viewer.children[32])[1]);
								Quaternion.copyPosition(focus, ((Entity[]) viewer.children[32])[2]);
								Quaternion firstRotation = ((Quaternion[]) viewer.children[28])[0];
								Quaternion cameraRotation = BaseFunction.cameraRotation(viewer);
								firstRotation.x = cameraRotation.x;
								firstRotation.y = cameraRotation.y;
								firstRotation.z = cameraRotation.z;
								firstRotation.w = cameraRotation.w;
								Quaternion blended = MapCell.slerp(BaseFunction.cameraRotation(viewer), MapCell.orientationOf(0, subject), 64880, 16);
								midRotation.x = blended.x;
								midRotation.y = blended.y;
								midRotation.z = blended.z;
								midRotation.w = blended.w;
								Quaternion secondRotation = ((Quaternion[]) viewer.children[28])[1];
								secondRotation.x = midRotation.x;
								secondRotation.y = midRotation.y;
								secondRotation.z = midRotation.z;
								secondRotation.w = midRotation.w;
								Quaternion thirdRotation = ((Quaternion[]) viewer.children[28])[2];
								thirdRotation.x = rotation.x;
								thirdRotation.y = rotation.y;
								thirdRotation.z = rotation.z;
								thirdRotation.w = rotation.w;
								((int[]) viewer.children[43])[0] = viewer.buffer[3];
								((int[]) viewer.children[43])[1] = viewer.buffer[3];
								((int[]) viewer.children[43])[2] = ((int[]) viewer.children[41])[1];
							}
							// Playback starts at segment 1: buffer[13] = 1, buffer[11] takes that
							// segment's duration from children[44], and elapsed restarts at 0.
							Quaternion.setDuration(((int[]) viewer.children[40])[1], viewer);
							Quaternion.setDelay(((int[]) viewer.children[39])[1], viewer);
							EntityTicker.setViewFrom((byte) 0, viewer);
							EntityTicker.setViewTo((byte) 1, viewer);
							viewer.buffer[13] = 1;
							viewer.playing = 1;
							viewer.buffer[15] = 0;
							viewer.buffer[11] = ((int[]) viewer.children[44])[viewer.buffer[13]];
							viewer.elapsed = 0;
						}
					}
					// Whatever the camera did, the overlay is hidden, play resumes, owner
					// buffer[6] becomes -1 and event (5, 2) is posted.
					setOverlayShown(false, (Entity) entity.children[1]);
					BaseFunction.setPaused(false);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = -1;
					owner.state = 1;
					postEvent(5, 2, (Entity) entity.children[0]);
					return;
				}
			case 184:
				{
					Entity level = (Entity) entity.children[2];
					Entity modes = (Entity) ((Entity) BaseFunction.game().children[9]).children[0];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					actor.buffer[0] = 0;
					actor.state = 1;
					MapCell.clearHud((Entity) entity.children[1]);
					Entity board = (Entity) entity.children[3];
					Entity match = (Entity) entity.children[2];
					// The zone shown before this entry is read first, so a change can be detected
					// after the search.
					byte previousZone = (byte) board.state;
					byte zone = -1;
					// Candidate areas are 2 through 6, or 0 through 6 when the match rule's
					// buffer[9] is 2. The first area that qualifies wins.
					int candidate = 2;
					if (((Entity) match.children[6]).buffer[9] == 2) {
						candidate = 0;
					}
					for (; candidate < 7; candidate++) {
						Entity area = ((Entity[]) board.children[4])[candidate];
						Entity start = (Entity) area.children[2];
						Entity end = (Entity) area.children[3];
						// An area qualifies when its children[1] is contained, neither its start
						// nor its end is, and either the projected endpoints' classify codes share
						// a bit or the start-to-end line keeps all four corner points on its
						// non-negative side.
						if (Quaternion.contains(match, (Entity) area.children[1], board)) {
							int clear;
							if (!Quaternion.contains(match, start, board) && !Quaternion.contains(match, end, board)) {
								clear = 1;
							} else {
								clear = 0;
							}
							Entity projectedStart = new Entity(Quaternion.project(match, positionOf(start), board), 58);
							Entity projectedEnd = new Entity(Quaternion.project(match, positionOf(end), board), 58);
							int inside;
							if ((EntityTicker.classify(match, projectedStart, board) & EntityTicker.classify(match, projectedEnd, board)) == 0) {
								Entity lineStart = new Entity(Quaternion.project(match, positionOf(start), board), 58);
								int startX = lineStart.buffer[0];
								int startZ = lineStart.buffer[2];
								Entity lineEnd = new Entity(Quaternion.project(match, positionOf(end), board), 58);
								// The line takes the start point and the perpendicular of the
								// start-to-end direction in x and z: start (0, 0) and end (10, 0)
								// give (-(0), 10) = (0, 10).
								MapCell line = new MapCell(0, startX, startZ, -(lineEnd.buffer[2] - startZ), lineEnd.buffer[0] - startX, 0);
								inside = 1;
								// all four corners must lie on the same side of the line
								if (Quaternion.sideOf(0, 0, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && Quaternion.sideOf(83231, 0, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && Quaternion.sideOf(0, 166461, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && Quaternion.sideOf(83231, 166461, false, line) < 0) {
									inside = 0;
								}
							} else {
								inside = 1;
							}
							if (clear != 0 && inside != 0) {
								zone = (byte) candidate;
								break;
							}
						}
					}
					// offset is chosen before zone falls back to 6. A failed search gives the
					// marker offset 15073, while a real match in area 6 gives 0.
					int offset;
					if (zone == -1) {
						offset = 15073;
					} else {
						offset = 0;
					}
					Entity marker = (Entity) board.children[6];
					BaseFunction.copyInto(new Entity(0, 0, offset, 58), marker);
					if (zone == -1) {
						zone = 6;
					}
					Entity current = Quaternion.current();
					int playerIndex = Quaternion.indexOf((Entity) match.children[3]);
					Entity slot;
					if (1 == EntityTicker.modeOf(match)) {
						slot = ((Entity[]) current.children[4])[playerIndex];
					} else if (playerIndex == 0) {
						slot = (Entity) current.children[2];
					} else {
						slot = (Entity) current.children[3];
					}
					Entity character = MapCell.findById(slot.buffer[0], current);
					int zoneChanged;
					if (previousZone != zone) {
						zoneChanged = 1;
					} else {
						zoneChanged = 0;
					}
					int changed = zoneChanged;
					// A zone change destroys and detaches the attached model, returns the board
					// model to the pool, then spawns the model for the new zone. pool.state is
					// forced to 1 during the spawn and restored afterwards.
					if (zoneChanged != 0) {
						if ((Entity) board.children[5] != null) {
							Entity attached = (Entity) board.children[5];
							BaseFunction.destroy(attached);
							EntityTicker.detach(attached);
							disposeEntity(attached);
							board.state = -1;
							Entity pool = (Entity) ((Entity) BaseFunction.game().children[9]).children[7];
							Quaternion.release((Entity) board.children[3], pool);
							board.children[3] = null;
						}
						board.state = zone;
						Entity pool = (Entity) ((Entity) BaseFunction.game().children[9]).children[7];
						short savedState = pool.state;
						pool.state = 1;
						int modelId = 950301;
						// Each zone maps to a model id. Zones outside 0 to 6 keep the initial
						// 950301, the same id as zone 6.
						switch (zone) {
							case 0:
								modelId = 851994;
								break;
							case 1:
								modelId = 983070;
								break;
							case 2:
								modelId = 884763;
								break;
							case 3:
								modelId = 917532;
								break;
							case 4:
								modelId = 1015839;
								break;
							case 5:
								modelId = 1048608;
								break;
							case 6:
								modelId = 950301;
								break;
							default:
								break;
						}
						Entity model = MapCell.spawn(modelId, pool);
						board.children[3] = model;
						Entity modelRoot = (Entity) ((Entity) board.children[3]).children[0];
						modelRoot.buffer[1] = 0;
						Quaternion.attachTo(modelRoot, (Entity) board.children[1]);
						pool.state = (short) savedState;
					}
					int characterChanged;
					// The character counts as unchanged only when the board already holds one with
					// the same index.
					if ((Entity) board.children[0] != null && Quaternion.indexOf((Entity) board.children[0]) == Quaternion.indexOf(character)) {
						characterChanged = 0;
					} else {
						characterChanged = 1;
					}
					// A rebuild happens when either the zone or the character changed. A zone
					// change alone still rebuilds, because the old children[5] was destroyed
					// above.
					if (changed != 0 || characterChanged != 0) {
						board.children[0] = character;
						Entity created = Quaternion.create((Entity) ((Entity) board.children[0]).children[14], (Entity) board.children[1]);
						board.children[5] = created;
					}
					Entity highlight = (Entity) board.children[8];
					boolean defaultZone;
					if ((byte) board.state == 6) {
						defaultZone = true;
					} else {
						defaultZone = false;
					}
					setActive(defaultZone, highlight);
					setActive(true, (Entity) board.children[10]);
					// Removes entry 0 repeatedly until the list is empty, then repopulates it from
					// the character's children[15].
					while (countOf((Entity) ((Entity) board.children[2]).children[1]) > 0) {
						EntityTicker.remove(0, (Entity) board.children[2]);
					}
					populate((Entity) ((Entity) board.children[0]).children[15], (Entity) board.children[2]);
					Entity animations = (Entity) ((Entity) BaseFunction.game().children[9]).children[5];
					playAnimation((Entity) board.children[6], 0, animations);
					Entity gameModes = (Entity) ((Entity) BaseFunction.game().children[9]).children[0];
					// Slot 0 of the game mode's tables receives the new board model and the anchor
					// read from board.children[1].
					int anchor = ((Entity) board.children[1]).buffer[0];
					((Entity[]) gameModes.children[2])[0] = (Entity) board.children[5];
					((int[]) gameModes.children[3])[0] = anchor;
					int view;
					if (((Entity) ((Entity) entity.children[2]).children[6]).buffer[9] == 2) {
						view = 15;
					} else {
						view = 14;
					}
					Quaternion.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = 0;
					owner.state = 1;
					int zoneValue = 0;
					// The timer value comes from the chosen area's buffer[1] only when the actor
					// holder is active; otherwise the timer starts at 0.
					if (!isInactive((Entity) ((Entity) entity.children[2]).children[3])) {
						Entity zones = (Entity) entity.children[3];
						zoneValue = ((Entity[]) zones.children[4])[(byte) zones.state].buffer[1];
					}
					Quaternion.startTimer(0, 1, true, zoneValue, modes);
					BaseFunction.setPaused(true);
					return;
				}
			case 250:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// The actor is stopped only when entry comes from state 5; the HUD refresh
					// that follows matches kind 41.
					if (previousState == 5) {
						EntityTicker.stop(actor);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					setPrimaryShown(((Entity) level.children[1]).state != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(isSecondaryAvailable(actor), hud);
					MapCell.refreshHud((Entity) entity.children[1]);
					MapCell.clearHud((Entity) entity.children[1]);
					setOverlayShown(false, (Entity) entity.children[1]);
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						Quaternion.setView((byte) 1, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = 2;
					owner.state = 1;
					// Unlike kind 41, this case raises flag 4096, shows the prompt and commits the
					// HUD.
					BaseFunction.setFlag(4096, level);
					setPromptShown(true, (Entity) entity.children[1]);
					MapCell.commit((Entity) entity.children[1]);
					return;
				}
			case 253:
				{
					int mode = EntityTicker.modeOf((Entity) entity.children[2]);
					// Modes other than 0 and 1 finish at once. Modes 0 and 1 pause, switch to view
					// 20, request mode 6 and show message 29.
					if (mode != 0 && mode != 1) {
						Quaternion.finish(entity);
					} else {
						BaseFunction.setPaused(true);
						Quaternion.setView((byte) 20, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
						requestMode(6, 1, (Entity) ((Entity) BaseFunction.game().children[9]).children[0]);
						MapCell.showMessage((short) 29, true, (Entity) entity.children[1]);
					}
					// Panel 4, owner buffer[6] = -1 and event (5, 3) apply on both paths.
					BaseFunction.showPanel(4, false, (Entity) ((Entity) BaseFunction.game().children[9]).children[13]);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = -1;
					owner.state = 1;
					postEvent(5, 3, (Entity) entity.children[0]);
					return;
				}
			default:
				return;
		}
	}
}
