/*
 * Holds drawable resources (an LCDUI Image, an M3G Image2D and raw arrays) and three static
 * routines that work on Entity trees. render switches on the parent's type to draw an image, a
 * stretched or clipped icon, a backdrop plus 3D world, clipped text, a filled rectangle, or
 * scrolled children into the target entity. The target entity carries the drawing state:
 * params[0..1] is the origin offset, clipX/clipY/clipWidth/width describe the clip area, and
 * height is a per-draw visibility flag. rotate spins a fixed-point quaternion about one axis, and
 * handleKey routes a key code by entity type, mostly ending in SceneState.checkMask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Instances are read as drawing sources: render fetches them from an entity's refs slots and hands
 * them to the blit, sprite and vdraw helpers.
 */
public final class ActionHandler {
    public byte[] buffer;
    public int flags;
    public short[] shorts;
    public int[] intValues;
    /**
     * In case 'B', anchor is passed to SceneState.blitRegion, together with count, as both the
     * source extent and the region size of the whole icon.
     */
    public short anchor;
    public short count;
    public byte kind;
    public boolean active;
    public Image image;
    public Image2D image2D;

    /**
     * Draws parent into the context held by entity; the entity's origin offset and clip area are
     * read here and are sometimes changed for the duration of a call. Each branch ends at its own
     * break, so only one kind of drawing happens per call. The 'R' and default branches must leave
     * the context's origin and clip as they found them.
     */
    public static void render(Entity entity, Entity parent) {
        boolean flag = false;
        switch (parent.type) {
            case 73: // 'I'
                // Nothing is drawn for an 'I' entity whose refs[3] resource is null; the entity's
                // geometry and four boolean flags are forwarded unchanged.
                if ((ActionHandler) parent.refs[3] != null) {
                    MapCell.vdraw(parent.values[0], entity, parent.x, parent.y, parent.width, parent.height, parent.clipX != 0, parent.clipY != 0, parent.params[1], parent.clipWidth != 0, parent.params[0] != 0, (ActionHandler) parent.refs[3]);
                }
                break;

            case 66: // 'B'
                ActionHandler icon = (ActionHandler) parent.refs[2];
                if (icon != null) {
                    // A zero params[1] skips drawing entirely, even when an icon is present.
                    if (parent.params[1] == 0) {
                        break;
                    }
                    // Either flag selects the stretch path, which maps the icon's full count by
                    // anchor area onto parent's x, y, width and height. Otherwise the icon is
                    // drawn at the cached position, clipped by the clipX/clipY flags.
                    if (parent.clipWidth != 0 || parent.params[0] != 0) {
                        SceneState.blitRegion(icon, icon.count, icon.anchor, (short) 0, (short) 0, (short) 0, (short) 0, icon.count, icon.anchor, parent.x, parent.y, parent.width, parent.height, parent.params[1], entity);
                        break;
                    }
                    EntityTicker.drawClipped(icon, EntityTicker.getCachedValue(parent), SceneState.getPriority(parent), (short) 0, (short) 0, CollisionBody.getLimit(parent), SceneState.getHeight(parent), parent.clipX != 0, parent.clipY != 0, parent.params[1], entity);
                }
                break;

            case 82: // 'R'
                // The refs[5] backdrop is drawn only when clipY is set. Its position is parent's
                // cached position shifted by the context's current origin.
                if ((ActionHandler) parent.refs[5] != null) if (parent.clipY != 0) {
                    short short1 = (short) (EntityTicker.getCachedValue(parent) + EntityTicker.getFirstShort(entity));
                    short short2 = (short) (SceneState.getPriority(parent) + EntityTicker.getSecondShort(entity));
                    short short3 = CollisionBody.getLimit(parent);
                    short short4 = SceneState.getHeight(parent);
                    // With clipX set the sprite keeps its full size; otherwise the rectangle is
                    // cut to the context's clip area. Example: sprite at 10 with width 50 and clip
                    // from 20 to 40 gives short1=20, spriteRight=min(60,40)=40 and short3=20. With
                    // no overlap the result is zero or negative and is passed on as is.
                    if (parent.clipX == 0) {
                        // clip the sprite rectangle to the current clip area
                        short clipLeft = entity.clipX;
                        short clipTop = MapCell.getFlags(entity);
                        int clipRight = clipLeft + CollisionBody.getDepth(entity);
                        int spriteRight = short1 + short3;
                        int clipBottom = clipTop + entity.width;
                        int spriteBottom = short2 + short4;
                        if (clipLeft > short1) {
                            short1 = clipLeft;
                        }
                        if (clipTop > short2) {
                            short2 = clipTop;
                        }
                        if (clipRight < spriteRight) {
                            spriteRight = clipRight;
                        }
                        if (clipBottom < spriteBottom) {
                            spriteBottom = clipBottom;
                        }
                        short3 = (short) (spriteRight - short1);
                        short4 = (short) (spriteBottom - short2);
                    }
                    // The source offsets subtract the origin again, so a clipped-away left or top
                    // edge skips the same number of source pixels.
                    CollisionBody.drawSprite((ActionHandler) parent.refs[5], short1, short2, (short) (short1 - EntityTicker.getFirstShort(entity)), (short) (short2 - EntityTicker.getSecondShort(entity)), short3, short4, (byte) 0, (short) 255, entity);
                }
                // Without a refs[6] scene tree the 3D part is skipped. The backdrop drawn above
                // still stays.
                if ((Entity) parent.refs[6] == null) {
                    break;
                }
                EntityTicker.attachChild(entity, (Entity) parent.refs[10]);
                // With clipX set, the test uses parent's own on-screen rectangle; otherwise it
                // uses the context's whole clip area. On a miss, the render target in refs[10] is
                // released and nothing else is drawn.
                flag = parent.clipX != 0 ? EntityTicker.checkCollision((short) (EntityTicker.getCachedValue(parent) + EntityTicker.getFirstShort(entity)), (short) (SceneState.getPriority(parent) + EntityTicker.getSecondShort(entity)), CollisionBody.getLimit(parent), SceneState.getHeight(parent), parent) : EntityTicker.checkCollision(entity.clipX, MapCell.getFlags(entity), CollisionBody.getDepth(entity), entity.width, parent);
                if (!flag) {
                    releaseRenderTarget((Entity) parent.refs[10]);
                    break;
                }

                // In traversal mode (params[2] == 0), the optional refs[7] tree is visited first,
                // and only when clipY is zero. The main refs[6] tree follows.
                if (parent.clipY == 0 && (Entity) parent.refs[7] != null && parent.params[2] == 0) {
                    traverseNode((Entity) parent.refs[10], (Entity) parent.refs[7]);
                }

                if (parent.params[2] == 0) {
                    traverseNode((Entity) parent.refs[10], (Entity) parent.refs[6]);
                } else {
                    // In World mode, the node in refs[12] is rebuilt only when params[0] requests
                    // it or the refs[6] tree reports itself disabled. params[0] is then cleared,
                    // so a request triggers a single rebuild, and the refs[8] list is regathered
                    // from the new tree.
                    SceneState.refreshNode(parent);
                    MapCell.refreshState(parent);
                    if ((parent.params[0] != 0 || (Entity) parent.refs[6] != null && EntityTicker.isDisabledTree((Entity) parent.refs[6])) && (Entity) parent.refs[6] != null) {
                        CollisionBody.releaseNode((Entity) parent.refs[6]);
                        ((World) parent.refs[14]).removeChild((Node) parent.refs[12]);
                        parent.refs[12] = buildNode((Entity) parent.refs[6]);
                        if ((Node) parent.refs[12] != null) {
                            ((World) parent.refs[14]).addChild((Node) parent.refs[12]);
                        }
                        parent.params[0] = 0;
                        SceneState.clearLists((Entity) parent.refs[8]);
                        CollisionBody.traverseNodes((Entity) parent.refs[8], (Entity) parent.refs[6]);
                    }
                    if ((Entity) parent.refs[6] != null) {
                        EntityTicker.propagateTransforms((Entity) parent.refs[10], (Entity) parent.refs[6]);
                        // Every element gathered in refs[8] is depth-sorted against the render
                        // target after transforms have been pushed down from refs[6].
                        for (int index = 0; index < size2((Entity) parent.refs[8]); index++) {
                            Entity current = elementAt2(index, (Entity) parent.refs[8]);
                            CollisionBody.updateDepthSort((Entity) parent.refs[10], current);
                        }
                    }
                    attachNode((World) parent.refs[14], (Entity) parent.refs[10]);
                }
                // A negative values[2] on the context ends the branch here. The render target then
                // stays held, and neither the screen nor the pending state is cleared.
                if (entity.values[2] < 0) {
                    break;
                }

                SceneState.ensureInit((Entity) parent.refs[10]);
                if ((Entity) entity.refs[2] != null) {
                    CollisionBody.clearScreen((Entity) entity.refs[2]);
                }
                EntityTicker.clearPending(entity);
                // keep the render target only while an enclosing 'R' owner still has content
                Entity parent2 = parent;
                boolean flag2 = false;
                // Walks up the refs[1] parent chain. The search stops at the first owner in
                // refs[0] whose type is not reachable from 82. It succeeds at the first owner that
                // still has a refs[6] tree. When nothing is found, the render target is released.
                for (; parent2 != null; parent2 = (Entity) parent2.refs[1]) {
                    if ((Entity) parent2.refs[0] != null) {
                        Entity owner = (Entity) parent2.refs[0];
                        if (!(owner instanceof Entity) || !isReachable(owner.type, (short) 82)) {
                            break;
                        }
                        if ((Entity) ((Entity) parent2.refs[0]).refs[6] != null) {
                            flag2 = true;
                            break;
                        }
                    }
                }
                if (!flag2) {
                    releaseRenderTarget((Entity) parent.refs[10]);
                }
                break;

            case 225:
                SceneState animFrame = (SceneState) parent.refs[3];
                EntityTicker p = (EntityTicker) parent.refs[2];
                // len is 0 when the text data's first byte is nonzero. An empty text (first byte
                // zero) falls straight to the end of the case and draws nothing.
                int len = animFrame.data[0] != 0 ? 0 : 1;
                if (len == 0) {
                    if (p == null) {
                        break;
                    }
                    // The line-by-line path needs clipX set and more than one line. A single line,
                    // or an unset clipX, uses the one-shot draw further down.
                    if (parent.clipX != 0 && parent.params[0] > 1) {
                        // multi-line text: draw only the lines that fall inside the clip area
                        short[] lineStarts = (short[]) parent.refs[4];
                        short lineCount = parent.params[0];
                        short textX = parent.x;
                        short textY = parent.y;
                        short boxWidth = parent.width;
                        short boxHeight = parent.height;
                        short firstLine = parent.clipWidth;
                        byte align = (byte) parent.clipY;
                        short[] lineAligns = (short[]) parent.refs[5];
                        short style = parent.params[1];
                        if (p == null) {
                            return;
                        }
                        // The first visible line is spaced by the font's line height alone, while
                        // every later line also adds the blend-mode gap. Both values come from p.
                        int lineHeight = getFirstCount(p);
                        int firstLineHeight = lineHeight;
                        int totalLineHeight = lineHeight + CollisionBody.getBlendMode(p);
                        short drawX = (short) (textX + entity.params[0]);
                        short offsetTop = entity.params[1];
                        short drawY = (short) (textY + offsetTop);
                        boolean inBounds = drawX >= entity.clipX && (short) ((drawX + boxWidth) - 1) <= (short) ((entity.clipX + entity.clipWidth) - 1);
                        short areaTop = entity.clipY;
                        short areaBottom = (short) ((entity.clipY + entity.width) - 1);
                        short contentBottom = (short) ((drawY + boxHeight) - 1);
                        int overflow = areaTop - drawY;
                        int lineIdx = firstLine;
                        int startY = drawY;
                        // Lines scrolled above the clip top are skipped arithmetically. Example:
                        // lineHeight 10, gap 2 (totalLineHeight 12), drawY 0 and areaTop 25 give
                        // overflow 25. Since 25 > 10, lineIdx = firstLine + 1 + 15/12 = firstLine
                        // + 2 and skipped = 24.
                        if (overflow > 0) {
                            startY = drawY + overflow;
                            if (overflow > firstLineHeight) {
                                lineIdx = firstLine + 1 + (overflow - firstLineHeight) / totalLineHeight;
                                lineHeight = totalLineHeight;
                            }
                        }
                        // If the skip passes the last line, nothing is drawn and entity.height is
                        // left untouched.
                        if (lineIdx > lineCount - 1) {
                            return;
                        }
                        short endY = contentBottom;
                        if (contentBottom > areaBottom) {
                            endY = areaBottom;
                        }
                        int skipped = (lineIdx - firstLine) * totalLineHeight;
                        short curY = (short) (drawY - entity.params[1] + skipped);
                        int lineTopBound = startY - offsetTop;
                        int lineBottomBound = endY - offsetTop;
                        int currentLine = lineIdx;
                        int renderLineY = textY + skipped;
                        int nextRenderLineY = renderLineY + lineHeight;
                        do {
                            // height is 1 only for a line that lies wholly inside both the
                            // horizontal and vertical bounds; other lines are drawn with 0. It is
                            // reset to 0 after the loop.
                            entity.height = (short) ((inBounds && renderLineY >= lineTopBound && (nextRenderLineY - 1) <= lineBottomBound) ? 1 : 0);
                            int glyphCount = lineStarts[currentLine + 1] - lineStarts[currentLine];
                            EntityTicker.drawGlyphs(entity, animFrame, (short) (textX + CollisionBody.alignOffset(align, boxWidth, lineAligns[currentLine])), curY, lineStarts[currentLine], glyphCount, style, p);
                            curY += totalLineHeight;
                            currentLine++;
                            renderLineY = nextRenderLineY;
                            nextRenderLineY += totalLineHeight;
                        } while (currentLine < lineCount && renderLineY <= lineBottomBound);
                        entity.height = 0;
                        break;
                    }
                    short textX = parent.x;
                    short textY = parent.y;
                    short boxWidth = parent.width;
                    short boxHeight = parent.height;
                    byte mode = (byte) parent.clipY;
                    // In the one-shot path the whole text is drawn as a single run from offset 0.
                    // Only the first entry of the alignment table is used.
                    int drawWidth = MapCell.textLength(((SceneState) parent.refs[3]).data);
                    short[] lineAligns = (short[]) parent.refs[5];
                    short lineAlign = lineAligns[0];
                    short drawOffset = parent.params[1];
                    if (animFrame.data[0] == 0) {
                        break;
                    }
                    short screenX = (short) (textX + entity.params[0]);
                    short screenY = (short) (textY + entity.params[1]);
                    short areaLeft = entity.clipX;
                    short areaTop = entity.clipY;
                    short areaRight = entity.clipWidth;
                    short areaBottom = entity.width;
                    boolean fullyVisibleX = screenX >= areaLeft && (short) ((screenX + boxWidth) - 1) <= (short) ((areaLeft + areaRight) - 1);
                    boolean fullyVisibleY = screenY >= areaTop && (short) ((screenY + boxHeight) - 1) <= (short) ((areaTop + areaBottom) - 1);
                    // A fully visible box sets the height flag to 1 for the draw. A partly visible
                    // box is drawn with the flag as it stands. A box wholly outside the area is
                    // skipped, and the flag is not reset.
                    if (fullyVisibleX && fullyVisibleY) {
                        entity.height = 1;
                    } else {
                        boolean isVisible = (screenX + boxWidth) >= areaLeft && (screenY + boxHeight) >= areaTop && (areaLeft + areaRight) >= screenX && (areaTop + areaBottom) >= screenY;
                        if (!isVisible) {
                            break;
                        }
                    }
                    short offsetX = CollisionBody.alignOffset(mode, boxWidth, lineAlign);
                    // Glyphs are placed from the unshifted textX/textY plus the alignment offset;
                    // the context origin is applied inside drawGlyphs.
                    short offsetY = textX;
                    short lastY = textY;
                    EntityTicker.drawGlyphs(entity, animFrame, (short) (offsetY + offsetX), lastY, 0, drawWidth, drawOffset, p);
                    entity.height = 0;
                }
                break;

            case 108:
                short rectX = parent.x;
                short rectY = parent.y;
                short rectWidth = parent.width;
                short rectHeight = parent.height;
                short red = ((short[]) parent.refs[2])[0];
                short green = ((short[]) parent.refs[2])[1];
                short blue = ((short[]) parent.refs[2])[2];
                // Rectangles are filled only when the context entity is of type 137, since only
                // then is refs[11] used as the Graphics.
                if (entity.type != 137) {
                    break;
                }
                ((Graphics) entity.refs[11]).setColor(red, green, blue);
                // The fill is cut to the clip area. Example: rect at 5 with width 30 and clip from
                // 10 to 25 gives fillX=10, endX=min(35,25)=25 and fillWidth=15.
                short startX = (short) (rectX + entity.params[0]);
                short startY = (short) (rectY + entity.params[1]);
                short fillX = startX;
                short fillY = startY;
                int maxX = entity.clipX + entity.clipWidth;
                int endX = startX + rectWidth;
                int maxY = entity.clipY + entity.width;
                int endY = startY + rectHeight;
                if (entity.clipX > startX) {
                    fillX = entity.clipX;
                }
                if (entity.clipY > startY) {
                    fillY = entity.clipY;
                }
                if (maxX < endX) {
                    endX = maxX;
                }
                if (maxY < endY) {
                    endY = maxY;
                }
                short fillWidth = (short) (endX - fillX);
                short fillHeight = (short) (endY - fillY);
                // The clipped rectangle is passed to EntityTicker.translate and then filled with
                // the same values.
                EntityTicker.translate(fillX, fillY, fillWidth, fillHeight, entity);
                ((Graphics) entity.refs[11]).fillRect(fillX, fillY, fillWidth, fillHeight);
                break;

            default:
                // draw the children shifted by the scroll offset, clipped to the view if requested
                short scrollX = (short) (parent.x - parent.clipWidth);
                short scrollY = (short) (parent.y - parent.params[0]);
                EntityTicker.shiftOrigin(scrollX, scrollY, entity);
                // The view rectangle (scroll origin plus parent width and height) is intersected
                // with the current clip, which is first converted into the shifted coordinates.
                // Children are painted only when the intersection is non-empty, and the previous
                // clip is then restored.
                if (parent.clipX != 0) {
                    short clipLeft = (short) (entity.clipX - EntityTicker.getFirstShort(entity));
                    short clipTop = (short) (MapCell.getFlags(entity) - EntityTicker.getSecondShort(entity));
                    short clipW = CollisionBody.getDepth(entity);
                    short clipH = entity.width;
                    short viewX = parent.clipWidth;
                    short left = viewX;
                    short viewY = parent.params[0];
                    short top = viewY;
                    short viewWidth = parent.width;
                    int clipRight = clipLeft + clipW;
                    int right = viewX + viewWidth;
                    int clipBottom = clipTop + clipH;
                    int bottom = viewY + parent.height;
                    if (clipLeft > viewX) {
                        left = clipLeft;
                    }
                    if (clipTop > viewY) {
                        top = clipTop;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short visibleWidth = (short) (right - left);
                    short visibleHeight = (short) (bottom - top);
                    if (visibleWidth > 0 && visibleHeight > 0) {
                        SceneState.clipTo(left, top, visibleWidth, visibleHeight, entity);
                        EntityTicker.paintChildren(entity, parent);
                        SceneState.clipTo(clipLeft, clipTop, clipW, clipH, entity);
                    }
                } else {
                    EntityTicker.paintChildren(entity, parent);
                }
                EntityTicker.shiftOrigin((short) -scrollX, (short) -scrollY, entity);
                break;
        }
    }

    /**
     * Applies a rotation of angleInDegrees about the axis held in values[1] of a temporary type-58
     * entity, multiplying it into the quaternion stored in targetEntity.refs[2]. The fields
     * cursor, base, count and bottom hold w, x, y and z in fixed point with 28 fractional bits, so
     * 1 << 28 stands for one.
     */
    public static void rotate(int angleInDegrees, Entity targetEntity) {
        Entity rotationParams = new Entity(58);
        rotationParams.values[0] = 0;
        rotationParams.values[1] = angleInDegrees;
        rotationParams.values[2] = 0;

        CollisionBody quaternion = (CollisionBody) targetEntity.refs[2];

        int qw, qx, qy, qz;
        int length = EntityTicker.getLength(rotationParams);

        // Rotation vectors whose length is below 10 become the identity quaternion, which leaves
        // the stored orientation unchanged apart from renormalising.
        if (length < 10) { // Return identity quaternion for very small angles
            qw = 1 << 28; qx = qy = qz = 0;
        } else {
            // Convert the fixed-point rotation vector to a quaternion
            int angle = length >> 1;
            int sinAngle = CollisionBody.fixedPointScale(16, angle);

            qw = fixedSin(16, angle) << 12;
            qx = (int)((long)(int)(((long)rotationParams.values[0] << 16) / length) * sinAngle >> 16) << 12;
            qy = (int)((long)(int)(((long)rotationParams.values[1] << 16) / length) * sinAngle >> 16) << 12;
            qz = (int)((long)(int)(((long)rotationParams.values[2] << 16) / length) * sinAngle >> 16) << 12;
        }

        // Quaternion multiplication
        int newW = (int)((long)quaternion.cursor * qw >> 28) -
                (int)((long)quaternion.base * qx >> 28) -
                (int)((long)quaternion.count * qy >> 28) -
                (int)((long)quaternion.bottom * qz >> 28);
        int newX = (int)((long)quaternion.base * qw >> 28) +
                (int)((long)quaternion.cursor * qx >> 28) +
                (int)((long)quaternion.bottom * qy >> 28) -
                (int)((long)quaternion.count * qz >> 28);
        int newY = (int)((long)quaternion.count * qw >> 28) +
                (int)((long)quaternion.cursor * qy >> 28) -
                (int)((long)quaternion.bottom * qx >> 28) +
                (int)((long)quaternion.base * qz >> 28);
        int newZ = (int)((long)quaternion.bottom * qw >> 28) +
                (int)((long)quaternion.cursor * qz >> 28) +
                (int)((long)quaternion.count * qx >> 28) -
                (int)((long)quaternion.base * qy >> 28);

        quaternion.cursor = newW;
        quaternion.base = newX;
        quaternion.count = newY;
        quaternion.bottom = newZ;

        // Normalize quaternion
        newW = quaternion.base;
        newX = quaternion.count;
        newY = quaternion.bottom;
        newZ = quaternion.cursor;
        int lengthSquared = (int)((long)newW * newW >> 28) +
                (int)((long)newX * newX >> 28) +
                (int)((long)newY * newY >> 28) +
                (int)((long)newZ * newZ >> 28);
        // magnitude is derived from the 28-bit squared length through EntityTicker.fixedDivide and
        // scales all four components alike. If fixedDivide returns zero, this division throws
        // ArithmeticException.
        int magnitude = (int)(4611686018427387904L / EntityTicker.fixedDivide(28, lengthSquared) >> 6);

        quaternion.cursor = (int)((long)quaternion.cursor * magnitude >> 28);
        quaternion.base = (int)((long)quaternion.base * magnitude >> 28);
        quaternion.count = (int)((long)quaternion.count * magnitude >> 28);
        quaternion.bottom = (int)((long)quaternion.bottom * magnitude >> 28);

        // Marks the target dirty so later code can pick up the changed orientation.
        targetEntity.dirty = 1;
    }

    /**
     * Handles one key code for entity and returns whether it was taken. Most cases still pass the
     * key to SceneState.checkMask, so an entity-specific action runs in addition to the common
     * handling rather than instead of it.
     */
    public static boolean handleKey(int key, Entity entity) {
        boolean flag = false;
        switch (entity.type) {
            case 126:
                // Key -9 with values[5] in 10..12 sets values[9] to 13. With any other values[5]
                // except -1, and only when x is nonzero, it dispatches the entry at that index of
                // refs[10].
                if (-9 == key) {
                    if (entity.values[5] < 10 || entity.values[5] > 12) {
                        if (-1 != entity.values[5]) if (entity.x != 0) {
                            CollisionBody.dispatchOpcode(((Entity[]) entity.refs[10])[entity.values[5]]);
                        }
                    } else {
                        entity.values[9] = 13;
                    }
                }
                flag = SceneState.checkMask(key);
                break;

            case 92:
                flag = SceneState.checkMask(key);
                // Keys -83 and -84 are checked as usual, but the result returned is that of
                // checking -106.
                if (key == -83 || key == -84) {
                    flag = SceneState.checkMask(-106);
                }
                break;

            case 43:
                boolean flag4 = false;
                Entity entity2 = (Entity) MapCell.getSubEntity(5, (Entity) entity.refs[2]);
                Entity entity4 = (Entity) MapCell.getSubEntity(6, (Entity) entity.refs[2]);
                // Key 0, and any key other than -79 or the two key bytes stored in sub-entities 5
                // and 6, takes the common path. A matching key instead copies the selected entry's
                // state into the root's shared scene state.
                if (key == 0 || key != -79 && key != (byte) entity2.params[4] && key != (byte) entity4.params[4]) {
                    flag4 = SceneState.checkMask(key);
                } else {
                    SceneState p2 = (SceneState) ((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[15]).refs[1];
                    SceneState.copyInto((SceneState) ((Entity[]) entity.refs[19])[((Entity) entity.refs[18]).values[2]].refs[1], p2);
                    Entity entity6 = (Entity) MapCell.getSubEntity(4, (Entity) entity.refs[2]);
                    // The selected slot's key byte is forwarded only when sub-entity 4 has
                    // values[1] > 0; otherwise the case returns false.
                    if (entity6.values[1] > 0) {
                        flag4 = SceneState.checkMask((byte) EntityTicker.getSlotEntry(entity6.values[2], entity6).params[4]);
                    }
                }
                return flag4;

            case 121:
                boolean flag2 = true;
                switch (key) {
                    // Key -31 handles the object type chosen in slot 0 and returns true without
                    // calling checkMask.
                    case -31:
                        EntityTicker.handleObjectType((short) EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(0, (Entity) entity.refs[18])).values[2], entity);
                        break;
                    default:
                        flag2 = SceneState.checkMask(key);
                        break;
                }
                return flag2;

            case 195:
                // Key 0 restores the texture before the usual check.
                if (key == 0) {
                    EntityTicker.restoreTexture(entity);
                }
                flag = SceneState.checkMask(key);
                break;

            case 103:
                // Texture 122 plus the current map type is applied, and the cell is set up, before
                // any key is examined. Keys 6 through 17 are accepted only when setup succeeded,
                // and they skip setActive.
                int currentMapType = ((Entity) entity.refs[18]).values[2];
                EntityTicker.applyTexture(122 + currentMapType, entity);
                Entity collisionRoot = (Entity) CollisionBody.getRoot().refs[2];
                boolean setupSuccess = SceneState.setupCell(currentMapType, 3, 12, SceneState.loadCount, collisionRoot);
                if (6 <= key && key <= 17) {
                    flag = setupSuccess ? SceneState.checkMask(key) : false;
                    return flag;
                }
                SceneState.setActive(setupSuccess, (Entity) entity.refs[4]);
                flag = SceneState.checkMask(key);
                break;

            case 33:
                flag = SceneState.checkMask(key);
                // Only when checkMask rejects a key in -128..-114 is its code stored in this
                // entity's height and the root's refs[19] entity marked dirty. The result then
                // comes from checking -106.
                if (!flag && key <= -114 && key >= -128) {
                    Entity p3 = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[19];
                    entity.height = CollisionBody.toCode(key);
                    p3.dirty = 1;
                    flag = SceneState.checkMask(-106);
                }
                break;

            case 232:
                // The case returns true for every key except those in the default branch, which
                // return checkMask's answer.
                flag = true;
                Entity collRoot = (Entity) CollisionBody.getRoot().refs[2];
                Entity targetCollEntity = EntityTicker.getChildAt(3, EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(0, (Entity) entity.refs[18])));
                // When x is set, preset 12 is reapplied before the key is handled. It is enabled
                // only in mode 0 when the stored value is non-empty and differs from the default
                // built by MapCell.fromString.
                if (entity.x != 0) {
                    if (((Entity) entity.refs[18]).values[2] == 0) {
                        SceneState sceneState = new SceneState((SceneState) ((Entity) targetCollEntity.refs[7]).refs[3]);
                        SceneState sceneState1 = new SceneState(MapCell.fromString("..."));
                        // preset is enabled when the current value is set and differs from the default
                        boolean changed = sceneState.data[0] != 0 && !EntityTicker.equalsBytes(sceneState1, sceneState);
                        CollisionBody.applyPreset(changed, 12, entity);
                    } else {
                        CollisionBody.applyPreset(false, 12, entity);
                    }
                }
                switch (key) {
                    case -97:
                        Entity collRoot_s = (Entity) CollisionBody.getRoot().refs[2];
                        Entity collEntity = (Entity) collRoot_s.refs[2];
                        ((int[]) collEntity.refs[0])[0] = ((int[]) ((Entity) entity.refs[25]).refs[0])[0];
                        ((int[]) collEntity.refs[0])[1] = ((int[]) ((Entity) entity.refs[25]).refs[0])[1];
                        ((int[]) collEntity.refs[0])[2] = ((int[]) ((Entity) entity.refs[25]).refs[0])[2];
                        CollisionBody.applyLook(collRoot_s);
                        SceneState.checkMask(-97);
                        break;
                    case -34:
                        CollisionBody.updateColor(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -33:
                        SceneState.updateBounds(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -32:
                        EntityTicker.syncColorTable(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -31:
                        EntityTicker.handleObjectType(EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(1, (Entity) entity.refs[18])).values[2], entity);
                        break;
                    case -30:
                        // Key -30 with x clear only checks -97. With x set, an empty scene state
                        // re-enters with -67; otherwise the state is copied into the collision
                        // root, which is marked dirty, and the handler re-enters with -43. Results
                        // of the re-entrant calls are dropped, so true is returned.
                        if (entity.x != 0) {
                            SceneState colScene = (SceneState) ((Entity) targetCollEntity.refs[7]).refs[3];
                            if (colScene.data[0] == 0) {
                                handleKey(-67, entity);
                                break;
                            } else {
                                SceneState.copyInto(colScene, (SceneState) collRoot.refs[3]);
                                collRoot.dirty = 1;
                                handleKey(-43, entity);
                            }
                        } else {
                            SceneState.checkMask(-97);
                            break;
                        }
                        break;
                    default:
                        flag = SceneState.checkMask(key);
                        break;
                }
                return flag;

            case 172:
                int key2;
                boolean flag3;
                key2 = key;
                flag3 = false;
                // Keys -82, -92, -55, -58 and -61 are replaced by the bytes stored at indices 4 to
                // 8 of this entity before checkMask sees them. Example: if byte 4 is -83 and play
                // is not paused, key -82 is checked as -83 and then starts the player.
                if (key == -82) {
                    key2 = SceneState.readByteAt(4, entity);
                    flag3 = key2 == -83 && !EntityTicker.isPaused();
                }
                boolean shouldPause = false;
                if (key == -92) {
                    key2 = SceneState.readByteAt(5, entity);
                    // A remapped -93 triggers MapCell.applyPending(700) after the mask check,
                    // unless the current entry is flagged.
                    shouldPause = key2 == -93 && !CollisionBody.isCurrentFlagged();
                }
                if (key == -55) {
                    key2 = SceneState.readByteAt(6, entity);
                }
                if (key == -58) {
                    key2 = SceneState.readByteAt(7, entity);
                }
                if (key == -61) {
                    key2 = SceneState.readByteAt(8, entity);
                }
                flag = SceneState.checkMask(key2);
                Entity entity7 = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[13];
                if (flag3) {
                    MapCell.startPlayer(3, false, entity7);
                }
                if (shouldPause) {
                    MapCell.applyPending(700);
                }
                break;

            default:
                flag = SceneState.checkMask(key);
                break;
        }
        return flag;
    }

}
