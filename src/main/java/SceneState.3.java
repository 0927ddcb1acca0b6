/*
 * Advances a fixed-point simulation of round bodies, cushions and pockets on a table in repeated
 * passes, until the queue in state.refs[11] is done or the per-call limits are reached. Each pass
 * integrates dirty bodies and predicts cushion crossings and body meetings. It queues contacts in
 * state.refs[1] or schedules later checks through GameLogic.schedulePair. It then moves every
 * active body to the earliest contact, resolves the nearby batch with impulses and updates rule,
 * sound and shot records. The state entity carries the step clock in ints[1] and ints[2], the game
 * in refs[10], and scratch vectors reused by every contact.
 */
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public final class SceneState {
    public static int loadCount;
    public static boolean enabled = true;
    public static int phase;
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static int[] dirtyFlags;
    public static Entity rootNode;
    public static int frameCount;
    /**
     * data is the only per-instance field; every other field here is static, so all instances
     * share one copy of it.
     */
    public byte[] data;
    public static int[] indexTable;
    public static float[] floatBuffer;
    public static Entity clipNode;
    public static int mode;
    public static Background background;
    public static CollisionBody[] slots = MapCell.createHandles(50);
    public static Transform transform;
    public static float[] weights;
    public static short flagMask;
    public static boolean dirty;
    public static int budget;
    public static Entity[] entities;
    public static Transform cameraTransform;
    public static int activeCount;
    public static thesimspool pool;
    public static int counter2;
    public static thesimspool secondaryPool;

    /**
     * Runs passes until a pass leaves state.pending set, the queue reports done, or at least 10
     * entries are queued and either 25 ms of wall time have passed or the queue grew by maxGrowth.
     * frameBudget only sets that growth cap; all simulated time comes from the fixed step written
     * into state.ints[1].
     */
    public static void stepSimulation(int frameBudget, Entity state) {
        // Truncated to int; the later subtraction also uses a truncated value, so the elapsed
        // milliseconds come out right despite the truncation.
        int startMs = (int) System.currentTimeMillis();
        Entity queueEntity = (Entity) state.refs[11];
        // Queue length is ints[1] minus ints[2] of the refs[11] entity; this starting length is
        // the base the growth limit is measured from.
        int startQueue = queueEntity.ints[1] - queueEntity.ints[2];
        // Growth cap for this call: frameBudget 100 gives 100 / 32 + 1 = 4 new entries, and any
        // budget below 32 still allows one.
        int maxGrowth = frameBudget / 32 + 1;
        while (state.pending == 0 && !MapCell.isDone((Entity) state.refs[11])) {
            Entity queue = (Entity) state.refs[11];
            int queueSize = queue.ints[1] - queue.ints[2];
            // stop once enough steps are queued and the time slice or the growth budget is used up
            if (queueSize >= 10 && ((int) System.currentTimeMillis() - startMs >= 25 || queueSize - startQueue >= maxGrowth)) {
                break;
            }
            // pending is raised here and cleared only inside the dirty-body branch below, so the
            // while loop runs another pass only if this pass integrated at least one body.
            state.pending = 1;
            // A remaining time of 66 or less counts as a finished step, so a fresh step of 2097
            // time units starts; the same 66 threshold decides when end positions are committed at
            // the bottom of the loop.
            if (state.ints[1] <= 66) {
                state.ints[1] = 2097;
            }
            // The game in refs[10] keeps its table entity in refs[5]: ints[1] is the body count,
            // refs[0] the MapCell bodies, refs[1] the cells tested as cushions for indexes 0 to 3,
            // and refs[2] the pocket cells.
            Entity table = (Entity) ((Entity) state.refs[10]).refs[5];
            for (int i = table.ints[1] - 1; i >= 0; i--) {
                MapCell ball = ((MapCell[]) table.refs[0])[i];
                // Only bodies marked dirty are integrated. Attribute bits pick the integrator: any
                // bit of 0x1f defers to CollisionBody.stepBody, 0x40 falls under gravity, and
                // 0x100 moves only in x and z.
                if (ball.dirty && (ball.attributes & 0x15e) != 0) {
                    if ((ball.attributes & 0x1f) != 0) {
                        CollisionBody.stepBody(state.ints[1], ball);
                    } else if ((ball.attributes & 0x40) != 0) {
                        Entity game = (Entity) state.refs[10];
                        int index = ball.speed;
                        // A per-index level is set once, while the entry in game.refs[12] is still
                        // -1, from the horizontal velocity: both components at most 43690 in size
                        // gives 0, both at most 87381 gives 1, otherwise 2. For example, cursor
                        // -50000 and extent 10000 give level 1.
                        if (((int[]) game.refs[12])[index] == -1) {
                            int[] levels = (int[]) game.refs[12];
                            int absX = ball.cursor;
                            if (absX < 0) {
                                absX = -absX;
                            }
                            int absZ = ball.extent;
                            if (absZ < 0) {
                                absZ = -absZ;
                            }
                            int level;
                            if (absX <= 87381 && absZ <= 87381) {
                                if (absX <= 43690 && absZ <= 43690) {
                                    level = 0;
                                } else {
                                    level = 1;
                                }
                            } else {
                                level = 2;
                            }
                            levels[index] = level;
                        }
                        int dt = state.ints[1];
                        int velX = ball.cursor;
                        int velY = ball.flags;
                        int velZ = ball.extent;
                        int startX = ball.posX;
                        int startY = ball.posY;
                        int startZ = ball.offsetX;
                        MapCell pocket = ball.enabled;
                        int newVelY;
                        if (startY < -11632) {
                            // below the drop limit: clamp the height and head for a fixed point
                            startY = -11632;
                            // Spin is zeroed and the horizontal start is taken from the cell in
                            // ball.enabled, so the body restarts from that cell wherever it fell.
                            ball.delay = 0;
                            ball.weight = 0;
                            ball.bitFlags = 0;
                            startX = pocket.posX;
                            startZ = pocket.offsetX;
                            // dx and dz point from that cell toward the fixed point (41615, 83230)
                            // in the x-z plane.
                            int dx = 41615 - startX;
                            int dz = 83230 - startZ;
                            // 2^62 divided by the root and shifted right by 30 is 65536 squared
                            // over the root, the 16.16 reciprocal of a 16.16 length. A zero root
                            // from EntityTicker.sqrt would make this long division throw
                            // ArithmeticException.
                            int inv = (int) (4611686018427387904L
                                    / EntityTicker.sqrt(16, (int) ((long) dx * dx >> 16) + 0 + (int) ((long) dz * dz >> 16)) >> 30);
                            // The unit direction is scaled by 13107/65536, about 0.2, to give the
                            // new horizontal velocity; the vertical term multiplies by 0, so
                            // newVelY here is always 0.
                            velX = (int) ((long) (int) ((long) dx * inv >> 16) * 13107 >> 16);
                            newVelY = (int) ((long) (int) (0L * inv >> 16) * 13107 >> 16);
                            velZ = (int) ((long) (int) ((long) dz * inv >> 16) * 13107 >> 16);
                            // Setting attributes to 256 drops bit 0x40. This sends the body
                            // through the 0x100 branch from then on and triggers the one-time
                            // record after the rotation update.
                            ball.attributes = 256;
                        } else {
                            // Gravity adds -642908 per time unit to the vertical velocity; with
                            // the standard step of 2097 the change is -642908 * 2097 >> 16 =
                            // -20572.
                            newVelY = velY + (int) ((long) -642908 * dt >> 16);
                        }
                        ball.cursor = velX;
                        ball.flags = newVelY;
                        ball.extent = velZ;
                        // Explicit Euler with the already updated velocity: each coordinate moves
                        // by velocity times dt shifted down by 16.
                        ball.posX = (int) ((long) velX * dt >> 16) + startX;
                        ball.posY = (int) ((long) newVelY * dt >> 16) + startY;
                        ball.offsetX = (int) ((long) velZ * dt >> 16) + startZ;
                        // data.ints becomes this step's rotation vector, the spin components times
                        // dt; its length and direction drive the quaternion increment below.
                        ball.data.ints[0] = (int) ((long) ball.delay * dt >> 16);
                        ball.data.ints[1] = (int) ((long) ball.weight * dt >> 16);
                        ball.data.ints[2] = (int) ((long) ball.bitFlags * dt >> 16);
                        // integrate the spin into the orientation quaternion and renormalize it
                        CollisionBody rotation = ball.transform;
                        Entity spin = ball.data;
                        int angle = EntityTicker.length(spin);
                        int cw;
                        int sx;
                        int sy;
                        int sz;
                        // Below 10 the rotation counts as none. The identity increment of 1 << 28
                        // avoids dividing by a near-zero angle when the axis is normalised.
                        if (angle < 10) {
                            cw = 268435456;
                            sx = 0;
                            sy = 0;
                            sz = 0;
                        } else {
                            // Half the angle goes to sin and cos, whose 16.16 results are shifted
                            // left by 12 into the 4.28 format of the stored quaternion; the axis
                            // components are spin over angle, times the sine.
                            int half = angle >> 1;
                            int sinHalf = CollisionBody.sin(16, half);
                            cw = GameLogic.cos(16, half) << 12;
                            sx = (int) ((long) (int) (((long) spin.ints[0] << 16) / angle) * sinHalf >> 16) << 12;
                            sy = (int) ((long) (int) (((long) spin.ints[1] << 16) / angle) * sinHalf >> 16) << 12;
                            sz = (int) ((long) (int) (((long) spin.ints[2] << 16) / angle) * sinHalf >> 16) << 12;
                        }
                        // Multiplies the increment on the left of the stored quaternion, so spin
                        // is applied about world axes. All four results are computed from the old
                        // components before any field is overwritten, because each product needs
                        // every old value.
                        int newW = (int) ((long) rotation.w * cw >> 28) - ((int) ((long) rotation.x * sx >> 28)
                                + (int) ((long) rotation.y * sy >> 28) + (int) ((long) rotation.z * sz >> 28));
                        int newX = (int) ((long) rotation.x * cw >> 28) + (int) ((long) rotation.w * sx >> 28)
                                + (int) ((long) rotation.z * sy >> 28) - (int) ((long) rotation.y * sz >> 28);
                        int newY = (int) ((long) rotation.y * cw >> 28) + (int) ((long) rotation.w * sy >> 28)
                                - (int) ((long) rotation.z * sx >> 28) + (int) ((long) rotation.x * sz >> 28);
                        int newZ = (int) ((long) rotation.z * cw >> 28) + (int) ((long) rotation.w * sz >> 28)
                                + (int) ((long) rotation.y * sx >> 28) - (int) ((long) rotation.x * sy >> 28);
                        rotation.w = newW;
                        rotation.x = newX;
                        rotation.y = newY;
                        rotation.z = newZ;
                        int qx = rotation.x;
                        int qy = rotation.y;
                        int qz = rotation.z;
                        int qw = rotation.w;
                        // Renormalises against rounding drift. The 4.28 squared length goes
                        // through EntityTicker.sqrt with 28 fractional bits, and 2^62 over the
                        // root shifted right by 6 is the 4.28 reciprocal that scales every
                        // component.
                        int invLength = (int) (4611686018427387904L / EntityTicker.sqrt(28,
                                (int) ((long) qx * qx >> 28) + (int) ((long) qy * qy >> 28)
                                + (int) ((long) qz * qz >> 28) + (int) ((long) qw * qw >> 28)) >> 6);
                        rotation.w = (int) ((long) rotation.w * invLength >> 28);
                        rotation.x = (int) ((long) rotation.x * invLength >> 28);
                        rotation.y = (int) ((long) rotation.y * invLength >> 28);
                        rotation.z = (int) ((long) rotation.z * invLength >> 28);
                        // Within this method only the gravity branch clears dirty.
                        ball.dirty = false;
                        // Bit 0x40 is gone only when the drop limit reset attributes to 256, so
                        // this record runs once, on that step. The owner's refs[13] entry for the
                        // body's speed index gets the current time, and an event of type 2 is
                        // logged.
                        if ((ball.attributes & 0x40) == 0) {
                            Entity owner = (Entity) state.refs[10];
                            int time = state.ints[2];
                            if ((Entity) owner.refs[6] != null) {
                                GameLogic.recordPocket(ball, (Entity) owner.refs[6]);
                            }
                            ((int[]) owner.refs[13])[ball.speed] = time;
                            EntityTicker.logEvent(2, ball.speed, 16, owner);
                        }
                    } else if ((ball.attributes & 0x100) != 0) {
                        // Only x and z advance; posY keeps its value.
                        int dt = state.ints[1];
                        ball.posX += (int) ((long) ball.cursor * dt >> 16);
                        ball.offsetX += (int) ((long) ball.extent * dt >> 16);
                        // Spin follows from velocity: bitFlags from -cursor and delay from extent,
                        // each scaled by 1846084/65536, about 28.2, which is close to 65536/2327.
                        // The spin therefore equals speed divided by the 2327 offset used for
                        // contact points; weight is left unchanged.
                        ball.bitFlags = (int) ((long) -ball.cursor * 1846084 >> 16);
                        ball.delay = (int) ((long) ball.extent * 1846084 >> 16);
                        ball.data.ints[0] = (int) ((long) ball.delay * dt >> 16);
                        ball.data.ints[1] = (int) ((long) ball.weight * dt >> 16);
                        ball.data.ints[2] = (int) ((long) ball.bitFlags * dt >> 16);
                        // Same orientation update as the gravity branch: integrate the rotation
                        // vector, multiply it on the left, then renormalise.
                        CollisionBody rotation = ball.transform;
                        Entity spin = ball.data;
                        int angle = EntityTicker.length(spin);
                        int cw;
                        int sx;
                        int sy;
                        int sz;
                        if (angle < 10) {
                            cw = 268435456;
                            sx = 0;
                            sy = 0;
                            sz = 0;
                        } else {
                            int half = angle >> 1;
                            int sinHalf = CollisionBody.sin(16, half);
                            cw = GameLogic.cos(16, half) << 12;
                            sx = (int) ((long) (int) (((long) spin.ints[0] << 16) / angle) * sinHalf >> 16) << 12;
                            sy = (int) ((long) (int) (((long) spin.ints[1] << 16) / angle) * sinHalf >> 16) << 12;
                            sz = (int) ((long) (int) (((long) spin.ints[2] << 16) / angle) * sinHalf >> 16) << 12;
                        }
                        int newW = (int) ((long) rotation.w * cw >> 28) - ((int) ((long) rotation.x * sx >> 28)
                                + (int) ((long) rotation.y * sy >> 28) + (int) ((long) rotation.z * sz >> 28));
                        int newX = (int) ((long) rotation.x * cw >> 28) + (int) ((long) rotation.w * sx >> 28)
                                + (int) ((long) rotation.z * sy >> 28) - (int) ((long) rotation.y * sz >> 28);
                        int newY = (int) ((long) rotation.y * cw >> 28) + (int) ((long) rotation.w * sy >> 28)
                                - (int) ((long) rotation.z * sx >> 28) + (int) ((long) rotation.x * sz >> 28);
                        int newZ = (int) ((long) rotation.z * cw >> 28) + (int) ((long) rotation.w * sz >> 28)
                                + (int) ((long) rotation.y * sx >> 28) - (int) ((long) rotation.x * sy >> 28);
                        rotation.w = newW;
                        rotation.x = newX;
                        rotation.y = newY;
                        rotation.z = newZ;
                        int qx = rotation.x;
                        int qy = rotation.y;
                        int qz = rotation.z;
                        int qw = rotation.w;
                        int invLength = (int) (4611686018427387904L / EntityTicker.sqrt(28,
                                (int) ((long) qx * qx >> 28) + (int) ((long) qy * qy >> 28)
                                + (int) ((long) qz * qz >> 28) + (int) ((long) qw * qw >> 28)) >> 6);
                        rotation.w = (int) ((long) rotation.w * invLength >> 28);
                        rotation.x = (int) ((long) rotation.x * invLength >> 28);
                        rotation.y = (int) ((long) rotation.y * invLength >> 28);
                        rotation.z = (int) ((long) rotation.z * invLength >> 28);
                        // Reached when MapCell.withinRadius rejects the end position against the
                        // cell in ball.enabled with radius 7657; the body then either lines up or
                        // gets attribute 2048.
                        if (!MapCell.withinRadius(ball.posX, ball.offsetX, 7657, ball.enabled)) {
                            boolean handle;
                            // handle is false only when stage is not 2 and one of two cases holds.
                            // The first is game type 0 or 1 with speed index 8 and
                            // EntityTicker.testBall(8) passing. The second is game type 2 with
                            // index 9 and testBall(9) passing. Those bodies get 2048 directly.
                            if (EntityTicker.stage((Entity) state.refs[10]) == 2) {
                                handle = true;
                            } else if ((getGameType((Entity) state.refs[10]) != 0 && getGameType((Entity) state.refs[10]) != 1
                                    || ball.speed != 8 || !EntityTicker.testBall(8, state))
                                    && (getGameType((Entity) state.refs[10]) != 2 || ball.speed != 9 || !EntityTicker.testBall(9, state))) {
                                handle = true;
                            } else {
                                handle = false;
                            }
                            if (handle) {
                                boolean returned;
                                // Index 0 never lines up, and stage 2 always does. Otherwise index
                                // 9 in game type 2 lines up only when rules.flag is set and the
                                // first entry of rules.refs[0] is false. Index 8 in game types 0
                                // and 1 does not line up when rules.ints[9] is 2. Every other
                                // index lines up.
                                if (ball.speed == 0) {
                                    returned = false;
                                } else if (EntityTicker.stage((Entity) state.refs[10]) == 2) {
                                    returned = true;
                                } else if (getGameType((Entity) state.refs[10]) == 2 && ball.speed == 9) {
                                    Entity rules = (Entity) ((Entity) state.refs[10]).refs[6];
                                    returned = rules.flag != 0 && !((boolean[]) rules.refs[0])[0];
                                } else if ((getGameType((Entity) state.refs[10]) == 0 || getGameType((Entity) state.refs[10]) == 1)
                                        && ball.speed == 8 && ((Entity) ((Entity) state.refs[10]).refs[6]).ints[9] == 2) {
                                    returned = false;
                                } else {
                                    returned = true;
                                }
                                if (returned) {
                                    // line the ball up in the next free slot
                                    int slot = table.ints[0];
                                    int lined = 0;
                                    // count comes from ints[6] of the entity at refs[6] of
                                    // table.refs[3], not from the table's own body count.
                                    int count = ((Entity) ((Entity) table.refs[3]).refs[6]).ints[6];
                                    for (int k = 0; k < count; k++) {
                                        if ((((MapCell[]) table.refs[0])[k].attributes & 0x200) != 0) {
                                            lined++;
                                        }
                                    }
                                    // Each lined-up body sits one more 4653 step along negative x,
                                    // plus CollisionBody.jitter(0, 4653); with two already lined,
                                    // the base offset is 4653 * 5 = 23265.
                                    int lineX = -(CollisionBody.jitter((short) 0, (short) 4653) + 4653 * (lined * 2 + 1));
                                    table.ints[0] = table.ints[0] + 1;
                                    ball.posX = lineX;
                                    ball.posY = -13959;
                                    ball.offsetX = 0;
                                    // The body gets an x velocity of 6554 and the matching spin
                                    // from the same 1846084 factor. Attribute 512 lies outside the
                                    // 0x15e mask, so the integration loop skips it from then on.
                                    ball.cursor = 6554;
                                    ball.flags = 0;
                                    ball.extent = 0;
                                    ball.delay = 0;
                                    ball.weight = 0;
                                    ball.bitFlags = (int) ((long) -ball.cursor * 1846084 >> 16);
                                    ball.lineCoord = 88063 - 4653 * slot;
                                    ball.attributes = 512;
                                } else {
                                    // 2048 lies outside the 0x15e integration mask and inside the
                                    // 0xf40 mask that excludes bodies from pair tests, so this
                                    // method no longer moves or collides the body.
                                    ball.attributes = 2048;
                                }
                            } else {
                                ball.attributes = 2048;
                            }
                        }
                    }
                    state.pending = 0;
                }
            }
            // horizon is the absolute time at the end of the current step and is passed to
            // shouldCheckPair for every cushion and body pair.
            int horizon = state.ints[2] + state.ints[1];
            Entity balls = (Entity) ((Entity) state.refs[10]).refs[5];
            // Prediction runs forward over the bodies, while integration ran backward. moved is
            // read before the cushion checks and cleared only after this body's pair checks.
            for (int i = 0; i < balls.ints[1]; i++) {
                MapCell ball = ((MapCell[]) balls.refs[0])[i];
                int index = ball.speed;
                boolean moved = ball.moved;
                // Cushion tests need moved plus a bit of 0x5e, which leaves out 0x100 bodies. A
                // body that already holds a cell in ball.enabled goes straight to
                // CollisionBody.pocketBall instead.
                if (moved && (ball.attributes & 0x5e) != 0) {
                    if (ball.enabled != null) {
                        CollisionBody.pocketBall(ball, state);
                    } else {
                        for (int wall = 3; wall >= 0; wall--) {
                            MapCell cushion = ((MapCell[]) balls.refs[1])[wall];
                            if (shouldCheckPair(index, cushion.speed, horizon, state)) {
                                // Integer.MAX_VALUE means no crossing. Only a body moving toward a
                                // cushion's side gets a finite 16.16 time for its centre, offset
                                // by 2327, to reach lineCoord. Example: side 2, lineCoord 0,
                                // active 12327 and extent -65536 give ((0 - 10000) << 16) / -65536
                                // = 10000.
                                int hitTime = Integer.MAX_VALUE;
                                int curX = ball.offsetY;
                                int curZ = ball.active;
                                int velX = ball.cursor;
                                int velZ = ball.extent;
                                int normalX = MapCell.cushionNormalX(cushion);
                                int normalZ = cushionNormalZ(cushion);
                                int cushionSide = cushion.side;
                                if (cushionSide == 2 && velZ < 0) {
                                    hitTime = (int) (((long) (cushion.lineCoord - (curZ - 2327)) << 16) / velZ);
                                } else if (cushionSide == 3 && velZ > 0) {
                                    hitTime = (int) (((long) (cushion.lineCoord - (curZ + 2327)) << 16) / velZ);
                                } else if (cushionSide == 0 && velX < 0) {
                                    hitTime = (int) (((long) (cushion.lineCoord - (curX - 2327)) << 16) / velX);
                                } else if (cushionSide == 1 && velX > 0) {
                                    hitTime = (int) (((long) (cushion.lineCoord - (curX + 2327)) << 16) / velX);
                                }
                                // A crossing inside the remaining time is located on the straight
                                // path from the current position (offsetY, active) to the end
                                // position (posX, offsetX).
                                if (hitTime < state.ints[1]) {
                                    Entity tableData = (Entity) ((Entity) state.refs[10]).refs[5];
                                    int hitSide = cushion.side;
                                    int fromX = ball.offsetY;
                                    int fromZ = ball.active;
                                    int toX = ball.posX;
                                    int toZ = ball.offsetX;
                                    // edgeX and edgeZ shift the start back by 2327 along the
                                    // cushion normal, giving a parallel line whose crossing with
                                    // lineCoord feeds the pocket lookup.
                                    int edgeX = fromX - (int) ((long) MapCell.cushionNormalX(cushion) * 2327 >> 16);
                                    int edgeZ = fromZ - (int) ((long) cushionNormalZ(cushion) * 2327 >> 16);
                                    int deltaX = toX - fromX;
                                    int lookupZ;
                                    int lookupX;
                                    int hitZ;
                                    int hitX;
                                    // A deltaX of 0 would divide by zero in the slope, so a path
                                    // parallel to z is placed directly at x = toX.
                                    if (deltaX == 0) {
                                        int line = cushion.lineCoord;
                                        lookupZ = line;
                                        lookupX = toX;
                                        if (hitSide == 2) {
                                            hitZ = line - 2327;
                                        } else {
                                            hitZ = line + 2327;
                                        }
                                        hitX = toX;
                                    } else {
                                        // slope is dz/dx in 16.16; intercept and edgeIntercept are
                                        // where the centre path and the shifted edge path cross x
                                        // = 0.
                                        int slope = (int) (((long) (toZ - fromZ) << 16) / deltaX);
                                        int intercept = fromZ - (int) ((long) slope * fromX >> 16);
                                        int edgeIntercept = edgeZ - (int) ((long) slope * edgeX >> 16);
                                        // Sides 2 and 3 are lines of constant z and are solved for
                                        // x. Sides 0 and 1 are lines of constant x and are solved
                                        // for z, and a zero slope puts hitX 2327 away from the
                                        // line.
                                        if (hitSide != 0 && hitSide != 1) {
                                            int crossing = (int) (((long) ((lookupZ = cushion.lineCoord) - edgeIntercept) << 16) / slope);
                                            lookupX = crossing;
                                            hitX = crossing;
                                            hitZ = (int) ((long) slope * crossing >> 16) + intercept;
                                        } else {
                                            int line = cushion.lineCoord;
                                            lookupX = line;
                                            int crossing = (int) ((long) line * slope >> 16) + edgeIntercept;
                                            lookupZ = crossing;
                                            hitZ = crossing;
                                            if (slope == 0) {
                                                if (hitSide == 0) {
                                                    hitX = line + 2327;
                                                } else {
                                                    hitX = line - 2327;
                                                }
                                            } else {
                                                hitX = (int) (((long) (crossing - intercept) << 16) / slope);
                                            }
                                        }
                                    }
                                    // EntityTicker.pocketAt returns 7 when no pocket cell matches
                                    // the lookup point; otherwise its result indexes
                                    // tableData.refs[2].
                                    int pocketIndex = EntityTicker.pocketAt(lookupX, lookupZ, tableData);
                                    MapCell pocket;
                                    if (pocketIndex == 7) {
                                        pocket = null;
                                    } else {
                                        pocket = ((MapCell[]) tableData.refs[2])[pocketIndex];
                                    }
                                    // The crossing enters the pocket only when the hit point lies
                                    // at least 2327 from both of the cell's edges. Otherwise it is
                                    // queued as a cushion contact at hitTime, and the pair's
                                    // recheck time is set to 0 through GameLogic.schedulePair.
                                    boolean entersPocket = pocket != null
                                            && CollisionBody.distanceToEdge(hitX, hitZ, true, pocket.firstEdge) >= 2327
                                            && CollisionBody.distanceToEdge(hitX, hitZ, true, pocket.secondEdge) >= 2327;
                                    if (entersPocket) {
                                        ball.enabled = pocket;
                                        CollisionBody.pocketBall(ball, state);
                                    } else {
                                        addContact(hitTime, cushion, ball, normalX, 0, normalZ, (Entity) state.refs[1]);
                                        GameLogic.schedulePair(ball.speed, cushion.speed, 0, state);
                                    }
                                } else {
                                    int nextTime;
                                    // With no crossing this step, the next check depends on the
                                    // body. It is the step end for bodies with bit 0x10. It is the
                                    // crossing time when one exists and the body lacks bit 4 or
                                    // its timeLimit reaches that time. Otherwise it is never.
                                    if ((ball.attributes & 0x10) != 0) {
                                        nextTime = state.ints[2] + state.ints[1];
                                    } else if (hitTime != Integer.MAX_VALUE && ((ball.attributes & 4) == 0 || ball.timeLimit >= hitTime)) {
                                        nextTime = state.ints[2] + hitTime;
                                    } else {
                                        nextTime = Integer.MAX_VALUE;
                                    }
                                    GameLogic.schedulePair(ball.speed, cushion.speed, nextTime, state);
                                }
                            }
                        }
                    }
                }
                // Bodies with any bit of 0xf40 (0x40, 0x100, 0x200, 0x400, 0x800) neither test
                // pairs nor have moved cleared here.
                if ((ball.attributes & 0xf40) == 0) {
                    // Each unordered pair is examined once, from the lower index. A pair is
                    // skipped when neither body moved, when shouldCheckPair declines it, or when
                    // both bodies carry bit 1.
                    pairs: for (int j = balls.ints[1] - 1; j > i; j--) {
                        MapCell other = ((MapCell[]) balls.refs[0])[j];
                        if ((other.attributes & 0xf40) == 0 && (moved || other.moved) && shouldCheckPair(index, other.speed, horizon, state)) {
                            if ((ball.attributes & 1) != 0 && (other.attributes & 1) != 0) {
                                continue;
                            }
                            int ax = ball.offsetY;
                            int az = ball.active;
                            int bx = other.offsetY;
                            int bz = other.active;
                            int gapX;
                            if (bx > ax) {
                                gapX = bx - ax;
                            } else {
                                gapX = ax - bx;
                            }
                            int gapZ;
                            if (bz > az) {
                                gapZ = bz - az;
                            } else {
                                gapZ = az - bz;
                            }
                            // Squared centre distance in 16.16. Above 743 the cheap time estimate
                            // is tried first; below 330 the pair counts as already touching.
                            int distSq = (int) ((long) gapX * gapX >> 16) + (int) ((long) gapZ * gapZ >> 16);
                            if (distSq > 743) {
                                // far apart: estimate the earliest time the pair can meet
                                int speedAX = ball.cursor;
                                if (speedAX < 0) {
                                    speedAX = -speedAX;
                                }
                                int speedAZ = ball.extent;
                                if (speedAZ < 0) {
                                    speedAZ = -speedAZ;
                                }
                                int speedBX = other.cursor;
                                if (speedBX < 0) {
                                    speedBX = -speedBX;
                                }
                                int speedBZ = other.extent;
                                if (speedBZ < 0) {
                                    speedBZ = -speedBZ;
                                }
                                // For bit 0x10 bodies, spin times 2327 is a floor on the axis
                                // speed, with delay bounding z and bitFlags bounding x, so a
                                // spinning body is never predicted slower than its surface moves.
                                if ((ball.attributes & 0x10) != 0) {
                                    int spinX = ball.delay;
                                    if (spinX < 0) {
                                        spinX = -spinX;
                                    }
                                    int spinReachZ = (int) ((long) spinX * 2327 >> 16);
                                    if (spinReachZ > speedAZ) {
                                        speedAZ = spinReachZ;
                                    }
                                    int spinZ = ball.bitFlags;
                                    if (spinZ < 0) {
                                        spinZ = -spinZ;
                                    }
                                    int spinReachX = (int) ((long) spinZ * 2327 >> 16);
                                    if (spinReachX > speedAX) {
                                        speedAX = spinReachX;
                                    }
                                }
                                // Summing the absolute axis speeds can only overestimate the
                                // closing speed, so along straight paths the estimated wait errs
                                // early, never late.
                                int sumX = speedAX + speedBX;
                                int sumZ = speedAZ + speedBZ;
                                int speedSq = (int) ((long) sumX * sumX >> 16) + (int) ((long) sumZ * sumZ >> 16);
                                int closing;
                                // With squared speed above 50, the ratio is gap squared over speed
                                // squared, the squared time. For slower pairs the gap squared is
                                // divided by the plain speed, which gives a smaller, earlier value
                                // than the squared form.
                                if (speedSq > 50) {
                                    closing = speedSq;
                                } else {
                                    closing = EntityTicker.hypot(sumX, sumZ);
                                }
                                int gap = EntityTicker.hypot(gapX, gapZ) - 4653;
                                // Example: a gap of 32768 with speedSq 65536 gives ((16384 << 16)
                                // / 65536) = 16384. A ratio of 65536 or more is not rooted; the
                                // pair is simply rechecked 65536 later.
                                int ratio = (int) (((long) (int) ((long) gap * gap >> 16) << 16) / closing);
                                if (ratio >= 65536) {
                                    GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + 65536, state);
                                    continue;
                                }
                                // MapCell.root turns the ratio into a wait. A wait beyond the step
                                // reschedules the pair for then; a shorter one falls through to
                                // the exact test below.
                                int wait = MapCell.root(ratio, state);
                                if (wait > state.ints[1]) {
                                    GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + wait, state);
                                    continue;
                                }
                            }
                            int velAX = ball.cursor;
                            int velAZ = ball.extent;
                            int velBX = other.cursor;
                            int velBZ = other.extent;
                            // Relative velocities are signed so that a negative value means the
                            // gap on that axis is closing.
                            int relX;
                            if (bx > ax) {
                                relX = velBX - velAX;
                            } else {
                                relX = velAX - velBX;
                            }
                            int relZ;
                            if (bz > az) {
                                relZ = velBZ - velAZ;
                            } else {
                                relZ = velAZ - velBZ;
                            }
                            approaching: {
                                // A pair skips to the separating rules when no axis is closing. It
                                // also skips when only z closes while the x gap exceeds 4653, or
                                // when only x closes while the z gap exceeds 4653.
                                if (relX >= 0 && relZ >= 0) {
                                    break approaching;
                                }
                                if (relX >= 0 && relZ < 0 && gapX > 4653) {
                                    break approaching;
                                }
                                if (relZ < 0 || relX >= 0 || gapZ <= 4653) {
                                    if (distSq < 330) {
                                        // already touching: push apart if they move into each other
                                        int pushZ = (int) ((long) gapZ * 923042 >> 16);
                                        int pushX = (int) ((long) gapX * 923042 >> 16);
                                        if ((int) ((long) pushX * relX >> 16) + (int) ((long) relZ * pushZ >> 16) < 0) {
                                            if (ax > bx) {
                                                pushX = (int) ((long) (bx - ax) * 923042 >> 16);
                                            }
                                            if (az > bz) {
                                                pushZ = (int) ((long) (bz - az) * 923042 >> 16);
                                            }
                                            addContact(0, ball, other, pushX, 0, pushZ, (Entity) state.refs[1]);
                                            continue;
                                        }
                                        GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                        continue;
                                    }
                                    // t is the 16.16 time for the closing axis to shrink to 4653,
                                    // or the choice GameLogic.pickTime makes when both axes close.
                                    // A t more than 132 past the step reschedules the pair at the
                                    // step end, a slightly later t is clamped to it, and t never
                                    // starts below 66.
                                    int limit = state.ints[1];
                                    int t;
                                    if (relX < 0 && relZ >= 0) {
                                        t = (int) (((long) (gapX - 4653) << 16) / -relX);
                                    } else if (relZ < 0 && relX >= 0) {
                                        t = (int) (((long) (gapZ - 4653) << 16) / -relZ);
                                    } else {
                                        t = GameLogic.pickTime((int) (((long) (gapX - 4653) << 16) / -relX),
                                                (int) (((long) (gapZ - 4653) << 16) / -relZ));
                                    }
                                    if (t > limit) {
                                        if (t > limit + 132) {
                                            GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + limit, state);
                                            continue;
                                        }
                                        t = limit;
                                    }
                                    if (t < 66) {
                                        t = 66;
                                    }
                                    int prevAX = ax;
                                    int prevAZ = az;
                                    int prevBX = bx;
                                    int prevBZ = bz;
                                    // step the contact time in 66-unit steps until the touching distance is bracketed
                                    int direction = 0;
                                    // Each round predicts both centres at t along straight lines
                                    // and compares their squared separation with 329. Direction 0
                                    // decides the search sense, 1 walks forward and -1 walks back.
                                    // A forward walk reports the last sample before overlap, using
                                    // the previous positions for the normal; a backward walk
                                    // reports the first sample with no overlap.
                                    while (true) {
                                        int nextAX = ax + (int) ((long) velAX * t >> 16);
                                        int nextAZ = az + (int) ((long) velAZ * t >> 16);
                                        int nextBX = bx + (int) ((long) velBX * t >> 16);
                                        int nextBZ = bz + (int) ((long) velBZ * t >> 16);
                                        int sepX = nextBX - nextAX;
                                        int sepZ = nextBZ - nextAZ;
                                        int sepSq = (int) ((long) sepX * sepX >> 16) + (int) ((long) sepZ * sepZ >> 16);
                                        if (direction == 0) {
                                            if (sepSq < 329) {
                                                direction = -1;
                                                if ((t -= 66) < 0) {
                                                    t = 0;
                                                }
                                            } else {
                                                // An exact 329 at the first sample is a contact
                                                // right at t; the normal is the unit vector from
                                                // ball toward other, from the same 2^62 reciprocal.
                                                if (sepSq <= 329) {
                                                    int nx = nextBX - nextAX;
                                                    int nz = nextBZ - nextAZ;
                                                    int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                            >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                    addContact(t, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                            (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                    continue pairs;
                                                }
                                                direction = 1;
                                                if ((t += 66) > limit) {
                                                    t = limit;
                                                }
                                            }
                                        } else if (direction == 1) {
                                            if (sepSq <= 329) {
                                                int nx = prevBX - prevAX;
                                                int nz = prevBZ - prevAZ;
                                                int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                        >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                addContact(t - 66, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                        (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                continue pairs;
                                            }
                                            // Reaching the step end without touching reschedules
                                            // the pair for that end instead of queuing a contact.
                                            if (t >= limit) {
                                                GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                                continue pairs;
                                            }
                                            if ((t += 66) > limit) {
                                                t = limit;
                                            }
                                        } else {
                                            // t falls by 66 per round and is clamped at 0, where
                                            // this test exits; forward walks stop at limit. Either
                                            // way the search always ends.
                                            if (sepSq >= 329 || t == 0) {
                                                int nx = nextBX - nextAX;
                                                int nz = nextBZ - nextAZ;
                                                int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                        >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                addContact(t, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                        (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                continue pairs;
                                            }
                                            if ((t -= 66) < 0) {
                                                t = 0;
                                            }
                                        }
                                        prevAX = nextAX;
                                        prevAZ = nextAZ;
                                        prevBX = nextBX;
                                        prevBZ = nextBZ;
                                    }
                                }
                            }
                            separating: {
                                // Pairs that are not approaching get Integer.MAX_VALUE when ball
                                // has bit 4 and other has bit 4 or 1, or when other has bit 4 and
                                // ball has bit 1. Every other such pair is rechecked at the step
                                // end.
                                if ((ball.attributes & 4) != 0) {
                                    if ((other.attributes & 4) != 0) {
                                        break separating;
                                    }
                                    if ((other.attributes & 1) != 0) {
                                        break separating;
                                    }
                                }
                                if ((other.attributes & 4) == 0 || (ball.attributes & 1) == 0) {
                                    GameLogic.schedulePair(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                    continue;
                                }
                            }
                            GameLogic.schedulePair(ball.speed, other.speed, Integer.MAX_VALUE, state);
                        }
                    }
                    // Cleared only after the inner loop, because every pair containing this body
                    // has been tested; later bodies pair only with higher indexes.
                    ball.moved = false;
                }
            }
            // Contacts are read from index 0 onward as earliest first. ints[0] is the count and
            // refs[1] holds the contact entities, each with its time in ints[0], its normal entity
            // in refs[0] and its bodies in refs[1] and refs[2].
            if (!MapCell.isEmpty((Entity) state.refs[1])) {
                int firstTime = ((Entity[]) ((Entity) state.refs[1]).refs[1])[0].ints[0];
                // A positive first time moves the current positions of bodies in the 0x15e mask
                // forward to that moment; a contact at time 0 leaves them in place.
                if (firstTime > 0) {
                    for (int k = 0; k < ((Entity) ((Entity) state.refs[10]).refs[5]).ints[1]; k++) {
                        MapCell ball = ((MapCell[]) ((Entity) ((Entity) state.refs[10]).refs[5]).refs[0])[k];
                        if ((ball.attributes & 0x15e) != 0) {
                            ball.offsetY = (int) ((long) ball.cursor * firstTime >> 16) + ball.offsetY;
                            ball.limit += (int) ((long) ball.flags * firstTime >> 16);
                            ball.active += (int) ((long) ball.extent * firstTime >> 16);
                        }
                    }
                }
                // gather the contacts that happen within 66 units of the first one
                Entity contacts = (Entity) state.refs[1];
                Entity[] batch = (Entity[]) state.refs[0];
                int baseTime = ((Entity[]) contacts.refs[1])[0].ints[0];
                int batchSize = 1;
                batch[0] = ((Entity[]) contacts.refs[1])[0];
                // The scan stops at the first contact 66 or more away; for times 100, 140, 170 and
                // 300 the batch holds the first two.
                for (int k = 1; k < contacts.ints[0]; k++) {
                    int diff = ((Entity[]) contacts.refs[1])[k].ints[0] - baseTime;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff >= 66) {
                        break;
                    }
                    batch[k] = ((Entity[]) contacts.refs[1])[k];
                    batchSize++;
                }
                // resolve approaching contacts until none is left
                boolean again = true;
                while (again) {
                    again = false;
                    // Finds the first batched contact whose bodies still approach along its
                    // normal, applies one impulse pair and restarts the scan. This repeats until
                    // no batched contact has a negative relative normal velocity.
                    for (int k = 0; k < batchSize; k++) {
                        Entity contact = ((Entity[]) state.refs[0])[k];
                        MapCell first = (MapCell) contact.refs[2];
                        MapCell second = (MapCell) contact.refs[1];
                        if ((int) ((long) (second.cursor - first.cursor) * ((Entity) contact.refs[0]).ints[0] >> 16)
                                + (int) ((long) (second.flags - first.flags) * ((Entity) contact.refs[0]).ints[1] >> 16)
                                + (int) ((long) (second.extent - first.extent) * ((Entity) contact.refs[0]).ints[2] >> 16) < 0) {
                            Entity hit = ((Entity[]) state.refs[0])[k];
                            int nx = ((Entity) hit.refs[0]).ints[0];
                            int ny = ((Entity) hit.refs[0]).ints[1];
                            int nz = ((Entity) hit.refs[0]).ints[2];
                            MapCell bodyA = (MapCell) hit.refs[2];
                            MapCell movingA;
                            // Only a first body that CollisionBody.isBall accepts can move.
                            // Otherwise it is treated as fixed, with zero inverse mass and
                            // inertia, and the contact point is taken from the second body.
                            if (CollisionBody.isBall(bodyA)) {
                                movingA = bodyA;
                            } else {
                                movingA = null;
                            }
                            MapCell bodyB = (MapCell) hit.refs[1];
                            Entity frame = (Entity) state.refs[2];
                            // frame is reset by MapCell.resetMatrix and then rebuilt: ints[0..2]
                            // hold the tangent, ints[4..6] the normal crossed with the tangent,
                            // and ints[8..10] the contact normal.
                            MapCell.resetMatrix(16, frame);
                            int aX = bodyA.offsetY;
                            int aY = bodyA.limit;
                            int aZ = bodyA.active;
                            int bX = bodyB.offsetY;
                            int bY = bodyB.limit;
                            int bZ = bodyB.active;
                            // The contact point lies 2327 along the normal from the first body's
                            // centre, or 2327 against it from the second's; each arm runs from a
                            // centre to that point.
                            int rX = (int) ((long) nx * 2327 >> 16);
                            int rY = (int) ((long) ny * 2327 >> 16);
                            int rZ = (int) ((long) nz * 2327 >> 16);
                            int cX;
                            int cY;
                            int cZ;
                            if (movingA != null) {
                                cX = aX + rX;
                                cY = aY + rY;
                                cZ = aZ + rZ;
                            } else {
                                cX = bX - rX;
                                cY = bY - rY;
                                cZ = bZ - rZ;
                            }
                            int armAX = cX - aX;
                            int armAY = cY - aY;
                            int armAZ = cZ - aZ;
                            int armBX = cX - bX;
                            int armBY = cY - bY;
                            int armBZ = cZ - bZ;
                            frame.ints[8] = ((Entity) hit.refs[0]).ints[0];
                            frame.ints[9] = ((Entity) hit.refs[0]).ints[1];
                            frame.ints[10] = ((Entity) hit.refs[0]).ints[2];
                            // relative velocity of the contact points, split into normal and tangential parts
                            int velAX = bodyA.cursor;
                            int spinAX = bodyA.delay;
                            int crossZ = (int) ((long) spinAX * armAZ >> 16);
                            int spinAY = bodyA.weight;
                            int crossY = (int) ((long) spinAX * armAY >> 16) - (int) ((long) spinAY * armAX >> 16);
                            int spinAZ = bodyA.bitFlags;
                            int velBX = bodyB.cursor;
                            int spinBY = bodyB.weight;
                            int spinBZ = bodyB.bitFlags;
                            // The relative velocity uses each body's velocity plus spin crossed
                            // with its arm, while normalSpeed uses only the linear velocities.
                            // Removing the normal part leaves the sliding velocity at the contact.
                            int relX = velAX + ((int) ((long) spinAY * armAZ >> 16) - (int) ((long) spinAZ * armAY >> 16))
                                    - (velBX + ((int) ((long) spinBY * armBZ >> 16) - (int) ((long) spinBZ * armBY >> 16)));
                            int velAY = bodyA.flags;
                            int velBY = bodyB.flags;
                            int velAZ = bodyA.extent;
                            int velBZ = bodyB.extent;
                            int normalSpeed = (int) ((long) (velAX - velBX) * nx >> 16) + (int) ((long) (velAY - velBY) * ny >> 16)
                                    + (int) ((long) (velAZ - velBZ) * nz >> 16);
                            int tangentX = relX - (int) ((long) nx * normalSpeed >> 16);
                            int spinBX = bodyB.delay;
                            int tangentY = velAY + ((int) ((long) spinAZ * armAX >> 16) - crossZ)
                                    - (velBY + ((int) ((long) spinBZ * armBX >> 16) - (int) ((long) spinBX * armBZ >> 16)))
                                    - (int) ((long) ny * normalSpeed >> 16);
                            int tangentZ = velAZ + crossY
                                    - (velBZ + ((int) ((long) spinBX * armBY >> 16) - (int) ((long) spinBY * armBX >> 16)))
                                    - (int) ((long) nz * normalSpeed >> 16);
                            int slide = EntityTicker.sqrt(16,
                                    (int) ((long) tangentX * tangentX >> 16) + (int) ((long) tangentY * tangentY >> 16)
                                    + (int) ((long) tangentZ * tangentZ >> 16));
                            // Below a slide of 10 the sliding direction is undefined. A tangent is
                            // instead built in the x-z plane perpendicular to the normal's
                            // horizontal part, as (nz, 0, -nx) normalised, or (65536, 0, 0) when
                            // that part is also shorter than 10.
                            if (slide < 10) {
                                Entity normal = new Entity(58);
                                normal.ints[0] = nx;
                                normal.ints[1] = ny;
                                normal.ints[2] = nz;
                                Entity tangent = (Entity) state.refs[9];
                                int ox = normal.ints[0];
                                int oz = normal.ints[2];
                                int flatLength = EntityTicker.sqrt(16, (int) ((long) ox * ox >> 16) + (int) ((long) oz * oz >> 16));
                                if (flatLength < 10) {
                                    tangent.ints[0] = 65536;
                                    tangent.ints[1] = 0;
                                    tangent.ints[2] = 0;
                                } else {
                                    int[] values = tangent.ints;
                                    int inv = (int) (4611686018427387904L / flatLength >> 30);
                                    int tx = (int) ((long) inv * normal.ints[2] >> 16);
                                    tangent.ints[0] = tx;
                                    tangent.ints[1] = 0;
                                    values[2] = -(int) ((long) inv * normal.ints[0] >> 16);
                                }
                                frame.ints[0] = ((Entity) state.refs[9]).ints[0];
                                frame.ints[1] = ((Entity) state.refs[9]).ints[1];
                                frame.ints[2] = ((Entity) state.refs[9]).ints[2];
                            } else {
                                // Otherwise the tangent is the sliding velocity divided by its
                                // length, in 16.16.
                                frame.ints[0] = (int) (((long) tangentX << 16) / slide);
                                frame.ints[1] = (int) (((long) tangentY << 16) / slide);
                                frame.ints[2] = (int) (((long) tangentZ << 16) / slide);
                            }
                            frame.ints[4] = (int) ((long) frame.ints[2] * ny >> 16) - (int) ((long) frame.ints[1] * nz >> 16);
                            frame.ints[5] = (int) ((long) frame.ints[0] * nz >> 16) - (int) ((long) frame.ints[2] * nx >> 16);
                            frame.ints[6] = (int) ((long) frame.ints[1] * nx >> 16) - (int) ((long) frame.ints[0] * ny >> 16);
                            // Both arms go through EntityTicker.transformVector with frame into
                            // refs[4] and refs[5]; their components 0 to 2 then feed the divisor
                            // sums.
                            EntityTicker.transformVector((Entity) state.refs[4], armAX, armAY, armAZ, 16, frame);
                            EntityTicker.transformVector((Entity) state.refs[5], armBX, armBY, armBZ, 16, frame);
                            MapCell firstBody = (MapCell) hit.refs[2];
                            MapCell secondBody = (MapCell) hit.refs[1];
                            int restitution;
                            // Restitution and friction are 16.16 fractions. A ball first body uses
                            // 64225 (about 0.98) and friction 655 (about 0.01). Otherwise
                            // restitution is 55706 (about 0.85) against a second body with bit
                            // 0x40, or 52429 (0.8), and friction is 13107 (0.2).
                            if (CollisionBody.isBall(firstBody)) {
                                restitution = 64225;
                            } else if ((secondBody.attributes & 0x40) != 0) {
                                restitution = 55706;
                            } else {
                                restitution = 52429;
                            }
                            int friction;
                            if (CollisionBody.isBall((MapCell) hit.refs[2])) {
                                friction = 655;
                            } else {
                                friction = 13107;
                            }
                            // The second body always uses inverse mass 385286 and inverse inertia
                            // 764304768; the first uses them only when it can move.
                            int inverseMassA;
                            if (movingA == null) {
                                inverseMassA = 0;
                            } else {
                                inverseMassA = 385286;
                            }
                            int inverseInertiaA;
                            if (movingA == null) {
                                inverseInertiaA = 0;
                            } else {
                                inverseInertiaA = 764304768;
                            }
                            int armA0 = ((Entity) state.refs[4]).ints[0];
                            int armA1 = ((Entity) state.refs[4]).ints[1];
                            int armA1Sq = (int) ((long) armA1 * armA1 >> 16);
                            int armB0 = ((Entity) state.refs[5]).ints[0];
                            int armB1 = ((Entity) state.refs[5]).ints[1];
                            int armB1Sq = (int) ((long) armB1 * armB1 >> 16);
                            // The normal divisor sums both inverse masses and each inverse inertia
                            // times arm components 0 and 1 squared; the tangential divisor massZ
                            // uses components 1 and 2.
                            int massX = (int) ((long) ((int) ((long) armA0 * armA0 >> 16) + armA1Sq) * inverseInertiaA >> 16) + (inverseMassA + 385286)
                                    + (int) ((long) ((int) ((long) armB0 * armB0 >> 16) + armB1Sq) * 764304768 >> 16);
                            int armA2 = ((Entity) state.refs[4]).ints[2];
                            int armB2 = ((Entity) state.refs[5]).ints[2];
                            int massZ = inverseMassA + 385286 + (int) ((long) (armA1Sq + (int) ((long) armA2 * armA2 >> 16)) * inverseInertiaA >> 16)
                                    + (int) ((long) (armB1Sq + (int) ((long) armB2 * armB2 >> 16)) * 764304768 >> 16);
                            int targetSpeed;
                            // The wanted rebound is restitution times the approach speed,
                            // reversed, and at least 1966 below zero. normalSpeed 65536 with 52429
                            // gives -52429, while normalSpeed 1000 with 52429 gives -800, which
                            // becomes -1966.
                            if ((targetSpeed = (int) ((long) -restitution * normalSpeed >> 16)) > -1966) {
                                targetSpeed = -1966;
                            }
                            // normalSpeed is positive for any contact picked above, so both
                            // impulses come out negative along the frame axes, and the second body
                            // receives the opposite sign.
                            int normalImpulse = (int) (((long) (targetSpeed - normalSpeed) << 16) / massX);
                            int tangentImpulse;
                            int scaled = tangentImpulse = (int) ((long) normalImpulse * friction >> 16);
                            // Friction is capped so the tangential impulse never exceeds the one
                            // that would stop the sliding: when friction times the normal impulse
                            // is more negative than -slide / massZ, that bound is used.
                            int maxTangent = (int) (((long) -slide << 16) / massZ);
                            if (scaled < maxTangent) {
                                tangentImpulse = maxTangent;
                            }
                            int negTangent = -tangentImpulse;
                            int negNormal = -normalImpulse;
                            // basis takes the frame axes as columns (tangent, normal cross
                            // tangent, normal). The frame-space impulse (tangent, 0, normal)
                            // passes through it into refs[8].
                            Entity basis = (Entity) state.refs[3];
                            basis.ints[0] = frame.ints[0];
                            basis.ints[1] = frame.ints[4];
                            basis.ints[2] = frame.ints[8];
                            basis.ints[4] = frame.ints[1];
                            basis.ints[5] = frame.ints[5];
                            basis.ints[6] = frame.ints[9];
                            basis.ints[8] = frame.ints[2];
                            basis.ints[9] = frame.ints[6];
                            basis.ints[10] = frame.ints[10];
                            EntityTicker.transformVector((Entity) state.refs[8], tangentImpulse, 0, normalImpulse, 16, (Entity) state.refs[3]);
                            // For a movable first body, refs[7] gets the impulse times inverse
                            // mass. refs[6] gets the arm crossed with (tangent, 0, normal), times
                            // inverse inertia, through basis, just before
                            // EntityTicker.applyImpulse. The zero middle component is why the 0L
                            // terms appear.
                            if (movingA != null) {
                                ((Entity) state.refs[7]).ints[0] = (int) ((long) ((Entity) state.refs[8]).ints[0] * inverseMassA >> 16);
                                ((Entity) state.refs[7]).ints[1] = (int) ((long) ((Entity) state.refs[8]).ints[1] * inverseMassA >> 16);
                                ((Entity) state.refs[7]).ints[2] = (int) ((long) ((Entity) state.refs[8]).ints[2] * inverseMassA >> 16);
                                EntityTicker.transformVector((Entity) state.refs[6],
                                        (int) ((long) ((int) ((long) ((Entity) state.refs[4]).ints[1] * normalImpulse >> 16)
                                        - (int) (((Entity) state.refs[4]).ints[2] * 0L >> 16)) * inverseInertiaA >> 16),
                                        (int) ((long) ((int) ((long) ((Entity) state.refs[4]).ints[2] * tangentImpulse >> 16)
                                        - (int) ((long) ((Entity) state.refs[4]).ints[0] * normalImpulse >> 16)) * inverseInertiaA >> 16),
                                        (int) ((long) ((int) (((Entity) state.refs[4]).ints[0] * 0L >> 16)
                                        - (int) ((long) ((Entity) state.refs[4]).ints[1] * tangentImpulse >> 16)) * inverseInertiaA >> 16), 16,
                                        (Entity) state.refs[3]);
                                EntityTicker.applyImpulse(movingA, state);
                            }
                            ((Entity) state.refs[7]).ints[0] = (int) ((long) -((Entity) state.refs[8]).ints[0] * 385286 >> 16);
                            ((Entity) state.refs[7]).ints[1] = (int) ((long) -((Entity) state.refs[8]).ints[1] * 385286 >> 16);
                            ((Entity) state.refs[7]).ints[2] = (int) ((long) -((Entity) state.refs[8]).ints[2] * 385286 >> 16);
                            // The second body's angular change uses its own arm in refs[5] with
                            // the negated impulse. It overwrites the refs[7] and refs[6] scratch
                            // entities, so the first body's applyImpulse has to run before this
                            // point.
                            EntityTicker.transformVector((Entity) state.refs[6],
                                    (int) ((long) ((int) ((long) ((Entity) state.refs[5]).ints[1] * negNormal >> 16)
                                    - (int) (((Entity) state.refs[5]).ints[2] * 0L >> 16)) * 764304768 >> 16),
                                    (int) ((long) ((int) ((long) ((Entity) state.refs[5]).ints[2] * negTangent >> 16)
                                    - (int) ((long) ((Entity) state.refs[5]).ints[0] * negNormal >> 16)) * 764304768 >> 16),
                                    (int) ((long) ((int) (((Entity) state.refs[5]).ints[0] * 0L >> 16)
                                    - (int) ((long) ((Entity) state.refs[5]).ints[1] * negTangent >> 16)) * 764304768 >> 16), 16,
                                    (Entity) state.refs[3]);
                            EntityTicker.applyImpulse(bodyB, state);
                            // The scan restarts from the first batched contact, since this impulse
                            // can make an earlier contact approach again.
                            again = true;
                            break;
                        }
                    }
                }
                // move the handled contacts to the back of the list
                Entity list = (Entity) state.refs[1];
                // Each round removes the head, shifts the rest down and parks the head just past
                // the shrinking count. After batchSize rounds the handled contacts sit beyond
                // ints[0], and the array still holds every contact entity.
                for (int k = 0; k < batchSize; k++) {
                    Entity head = ((Entity[]) list.refs[1])[0];
                    list.ints[0] = list.ints[0] - 1;
                    for (int m = 0; m < list.ints[0]; m++) {
                        ((Entity[]) list.refs[1])[m] = ((Entity[]) list.refs[1])[m + 1];
                    }
                    ((Entity[]) list.refs[1])[list.ints[0]] = head;
                }
                // The clock moves to the contact moment: elapsed time grows, the remaining step
                // shrinks, and the remaining contact times are shifted so they stay relative to
                // the new time.
                if (firstTime > 0) {
                    state.ints[2] = state.ints[2] + firstTime;
                    state.ints[1] = state.ints[1] - firstTime;
                    Entity remaining = (Entity) state.refs[1];
                    for (int k = 0; k < remaining.ints[0]; k++) {
                        Entity entry = ((Entity[]) remaining.refs[1])[k];
                        int shifted = entry.ints[0] - firstTime;
                        entry.ints[0] = shifted;
                    }
                }
                // Each second body, and the first one when it is a ball, gets its end position
                // reset to its current one, so the end position no longer reflects the path from
                // before the contact.
                for (int k = 0; k < batchSize; k++) {
                    Entity hit = ((Entity[]) state.refs[0])[k];
                    MapCell first = (MapCell) hit.refs[2];
                    MapCell second = (MapCell) hit.refs[1];
                    second.posX = second.offsetY;
                    second.posY = second.limit;
                    second.offsetX = second.active;
                    if (CollisionBody.isBall(first)) {
                        first.posX = first.offsetY;
                        first.posY = first.limit;
                        first.offsetX = first.active;
                        int now = state.ints[2];
                        // farSide holds when the second body's end z is at least 124846.
                        boolean farSide = second.offsetX >= 124846;
                        Entity game = (Entity) state.refs[10];
                        int indexA = first.speed;
                        int indexB = second.speed;
                        if ((Entity) game.refs[6] != null) {
                            Entity rules = (Entity) game.refs[6];
                            Entity sequence = (Entity) rules.refs[1];
                            // The sequence records a chain of touching indexes. While empty, only
                            // a contact of index 0 with a body listed in sequence.refs[0] starts
                            // it. Later, a contact extends it when one index equals the last
                            // entry. A failed start, or any contact once MapCell.isDone reports
                            // it, sets pending and stops all recording.
                            if (sequence.pending == 0) {
                                if (MapCell.isEmpty(sequence)) {
                                    if (indexA == 0 && containsBall(indexB, (Entity) sequence.refs[0])) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        // Each append increments ints[0] before writing, so
                                        // ints[0] stays the index of the last entry written.
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexA;
                                        int[] order2 = (int[]) sequence.refs[1];
                                        int[] counts2 = sequence.ints;
                                        int pos2 = sequence.ints[0] + 1;
                                        counts2[0] = pos2;
                                        order2[pos2] = indexB;
                                    } else {
                                        sequence.pending = 1;
                                    }
                                } else if (!MapCell.isDone(sequence)) {
                                    if (((int[]) sequence.refs[1])[sequence.ints[0]] == indexA) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexB;
                                    } else if (((int[]) sequence.refs[1])[sequence.ints[0]] == indexB) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexA;
                                    }
                                } else {
                                    sequence.pending = 1;
                                }
                            }
                            int[] counters = rules.ints;
                            // rules.ints[0] counts ball contacts. On the first one, ints[4]
                            // records indexB when indexA is 0 and indexA otherwise, and flag is
                            // set from CollisionBody.isVisible.
                            int hits = rules.ints[0] + 1;
                            counters[0] = hits;
                            if (hits == 1) {
                                if (indexA == 0) {
                                    rules.ints[4] = indexB;
                                } else {
                                    rules.ints[4] = indexA;
                                }
                                rules.flag = (short) (CollisionBody.isVisible(rules) ? 1 : 0);
                            }
                            // A set flag is cleared by a far-side contact when the game type of
                            // rules.refs[2] is 0, 1 or 2, ints[9] is 0 and pending is 0; nothing
                            // here sets it again.
                            if (rules.flag != 0) {
                                int legal = 1;
                                int gameType = getGameType((Entity) rules.refs[2]);
                                if ((gameType == 0 || gameType == 1 || gameType == 2) && rules.ints[9] == 0 && rules.pending == 0 && farSide) {
                                    legal = 0;
                                }
                                rules.flag = (short) legal;
                            }
                            if ((Entity) rules.refs[3] != null) {
                                Entity challenge = (Entity) rules.refs[3];
                                // Each challenge kind keeps pending as a latch: it stays 1 only
                                // while every contact meets the kind's condition, and nothing here
                                // sets it back once it is 0. Kind 196 fails when both indexes pass
                                // GameLogic.inRange with 1 and 2. Kind 185 needs indexes 0 and 4,
                                // kind 79 needs index 0, and kind 6 needs both in range 0 to 1 and
                                // counts contacts in ints[1].
                                short kind = challenge.kind;
                                if (kind == 196) {
                                    int passed;
                                    if (challenge.pending != 0 && (!GameLogic.inRange(indexA, 1, 2) || !GameLogic.inRange(indexB, 1, 2))) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 185) {
                                    int passed;
                                    if (challenge.pending != 0 && (indexA == 0 || indexB == 0) && (indexA == 4 || indexB == 4)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 79) {
                                    int passed;
                                    if (challenge.pending != 0 && (indexA == 0 || indexB == 0)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 6) {
                                    int passed;
                                    if (challenge.pending != 0 && GameLogic.inRange(indexA, 0, 1) && GameLogic.inRange(indexB, 0, 1)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                    challenge.ints[1] = challenge.ints[1] + 1;
                                }
                            }
                        }
                        // A sound entry is added when none exists yet or more than 1311 time units
                        // have passed since the last one. refs[9] stores its time and refs[8] the
                        // larger extent2 of the two bodies; a largest value of -1 stores nothing.
                        if (game.ints[0] == 0 || now - ((int[]) game.refs[9])[game.ints[0] - 1] > 1311) {
                            int soundA = first.extent2;
                            int loudest;
                            if (soundA > (loudest = second.extent2)) {
                                loudest = soundA;
                            }
                            if (loudest != -1) {
                                ((int[]) game.refs[9])[game.ints[0]] = now;
                                ((int[]) game.refs[8])[game.ints[0]] = loudest;
                                game.ints[0] = game.ints[0] + 1;
                            }
                        }
                        // Logs an event of type 0 with both indexes. While the game's refs[3] is
                        // not inactive, the shot gets bit 1, and the first body struck is
                        // remembered once along with its current position.
                        EntityTicker.logEvent(0, indexA, indexB, game);
                        if (!GameLogic.isInactive((Entity) game.refs[3])) {
                            Entity shot = (Entity) game.refs[7];
                            shot.ints[5] = shot.ints[5] | 1;
                            if ((MapCell) shot.refs[0] == null) {
                                shot.refs[0] = second;
                                shot.ints[3] = second.offsetY;
                                shot.ints[4] = second.active;
                            }
                        }
                        ((Entity) ((Entity) getRoot().refs[9]).refs[9]).pending = 1;
                        // After raising pending on the entity reached through getRoot(), both
                        // bodies are cleared. The first body is refreshed through
                        // EntityTicker.updateBall here; the second is refreshed after the branch
                        // for every contact.
                        GameLogic.clearBall(first);
                        GameLogic.clearBall(second);
                        EntityTicker.updateBall(first.speed, state);
                    } else {
                        // A contact whose first body is not a ball updates only the second body's
                        // records. A near-side contact with index 0 raises rules.pending, kind 6
                        // counts such contacts in ints[2], and rules.ints[1] counts all of them.
                        boolean farSide = second.offsetX >= 124846;
                        Entity game = (Entity) state.refs[10];
                        int indexB = second.speed;
                        if ((Entity) game.refs[6] != null) {
                            Entity rules = (Entity) game.refs[6];
                            if (!farSide && indexB == 0) {
                                rules.pending = 1;
                            }
                            if ((Entity) rules.refs[3] != null) {
                                Entity challenge = (Entity) rules.refs[3];
                                if (challenge.kind == 6 && indexB == 0) {
                                    challenge.ints[2] = challenge.ints[2] + 1;
                                }
                            }
                            rules.ints[1] = rules.ints[1] + 1;
                        }
                        if (!GameLogic.isInactive((Entity) game.refs[3])) {
                            Entity shot = (Entity) game.refs[7];
                            Entity tableData = (Entity) game.refs[5];
                            // Shot bit 2 is set only once. At that time bit 4 is added as well
                            // when no body was struck yet, or when the struck body is this one,
                            // carries a bit of 0x1f, and MapCell.isValidHit rejects it for
                            // shot.ints[1].
                            if (!CollisionBody.hasFlag(2, shot)) {
                                shot.ints[5] = shot.ints[5] | 2;
                                if ((MapCell) shot.refs[0] == null || ((MapCell) shot.refs[0]).speed == indexB
                                        && (((MapCell) shot.refs[0]).attributes & 0x1f) != 0
                                        && !MapCell.isValidHit((MapCell) shot.refs[0], shot.ints[1], tableData)) {
                                    shot.ints[5] = shot.ints[5] | 4;
                                }
                            }
                        }
                        GameLogic.clearBall(second);
                    }
                    EntityTicker.updateBall(second.speed, state);
                }
            } else {
                // Without contacts the whole remaining step passes at once, which drops ints[1] to
                // 0 and triggers the commit below.
                state.ints[2] = state.ints[2] + state.ints[1];
                state.ints[1] = 0;
            }
            // When at most 66 remains, end positions become current for bodies without bit 1, and
            // dirty and moved are raised so the next pass integrates and predicts them again. The
            // queue in refs[11] then advances, and the check at the top of the loop starts a new
            // 2097 step.
            if (state.ints[1] <= 66) {
                for (int k = 0; k < ((Entity) ((Entity) state.refs[10]).refs[5]).ints[1]; k++) {
                    MapCell ball = ((MapCell[]) ((Entity) ((Entity) state.refs[10]).refs[5]).refs[0])[k];
                    if ((ball.attributes & 1) == 0) {
                        ball.offsetY = ball.posX;
                        ball.limit = ball.posY;
                        ball.active = ball.offsetX;
                        ball.dirty = true;
                        ball.moved = true;
                    }
                }
                MapCell.advance((Entity) state.refs[11]);
            }
        }
    }
}
