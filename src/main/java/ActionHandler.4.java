/**
 * Composites a rectangle of source pixels onto a target pixel array, and provides a small helper
 * that obtains an Entity and hands it to rotateVector. applyBlend picks a path from ptr1, the
 * global alpha that BitmapGenome.getExtent reports for ptr2, the value of ptr2.params[2] and the
 * blend flags on ptr2. Every path builds one cursor Entity, ptr2t4, from ptr2 and walks the rows
 * and columns whose counts come from the short[] in ptr2.slots[3]. The source pixel is read at
 * ptr2t4.params[3] from the int[] in slots[1] of the Entity held in ptr2t4.slots[0], and the
 * result is written at ptr2t4.params[0] into the int[] in its slots[0]. SceneState.incrementCount
 * is called once per pixel and MapCell.nextRow once per row, so those two calls are what move the
 * cursor through both arrays.
 */
public final class ActionHandler {
    public short[] shortValues;
    public byte[] byteValues;
    public byte byteValue;

    /** Obtains a new entry and sets it up from the given bounds and node. */
    public static Entity createSurface(int width, int height, int left, int top, CollisionBody node) {
        // The entry comes from MapCell.obtainEntry rather than a constructor, so how it is
        // allocated or reused is decided there.
        Entity surface = MapCell.obtainEntry();
        // rotateVector gets the entry together with all five caller arguments, unchanged and in
        // their original order, so it must run before the entry is returned to the caller.
        rotateVector(surface, width, height, left, top, node);
        // The caller receives the same object that rotateVector received, not a copy of it.
        return surface;
    }

    /**
     * Blends the source pixels of {@code ptr2} onto its target row by row, using the
     * given operation, the global alpha of {@code ptr2} and its blend flags.
     */
    public static void applyBlend(int ptr1, Entity ptr2) {

        // ptr2t4 is the per-call cursor, and every branch creates it afresh in its loop header. No
        // cursor state carries over from one applyBlend call to the next through this variable.
        Entity ptr2t4;
        // Only 3072 and 36928 draw anything, and every other value returns at once. In both
        // drawing cases ptr1 is then reused as the row counter, so its incoming value no longer
        // matters after this switch.
        switch (ptr1) {

            // This group blends by the flag-selected operation and treats the top byte of the
            // source pixel as ordinary data, except in the keyed test, which compares all 32 bits.
            case 3072:
                // A global alpha of exactly 255 takes the full-strength paths below. Any other
                // non-zero value takes the scaled paths, and zero skips to the break, so nothing
                // is drawn.
                if (BitmapGenome.getExtent(ptr2) == 255) {

                    // Only params[2] equal to 65536 or -65536 draws. Any other value returns
                    // without touching ptr2t4, ptr2.params[0] or the target.
                    switch (ptr2.params[2]) {

                        // Both signs share one body, so the sign of params[2] has no effect on the
                        // result in this method.
                        case -65536:
                        case 65536:
                            // The flags are tested in a fixed priority: additive, opaque,
                            // multiply, screen, keyed, then the plain copy. When several flags are
                            // non-zero, only the first one in that order takes effect.
                            if (ptr2.additive != 0) {
                                // The loop header runs left to right, so new Entity(ptr2, 142)
                                // sees ptr2.params[0] before it is overwritten. params[0] then
                                // becomes the first three shorts of slots[2] packed as
                                // (a<<16)|(b<<8)|c; for example 1, 2, 3 gives 0x010203. Rows run
                                // while ptr1 is below element 3 of slots[3]. A zero or negative
                                // row count draws nothing, but the Entity is still built and
                                // params[0] is still rewritten.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    // Element 2 of slots[3] is the width of each row. It is read
                                    // again on every test, so it must not change while the loops
                                    // run.
                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        // src and dst are read through two different indices,
                                        // params[3] and params[0], so the source and target arrays
                                        // can have different strides.
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        // dst is read before anything is written, so each pixel's
                                        // own earlier value is what gets combined with src.
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // saturating add per channel
                                        int red = (src & 0xff0000) + (dst & 0xff0000);
                                        // The two red fields are added in place. Any carry out of
                                        // bits 16 to 23 sets a higher bit and forces the channel
                                        // to 0xff0000. For example, 0xC00000 + 0x800000 =
                                        // 0x1400000, which clamps to 0xFF0000.
                                        if ((red & ~0xff0000) != 0) {
                                            red = 16711680;
                                        }
                                        // Green uses the same carry test one byte lower. A sum
                                        // past 0xff00 clamps to 65280, which is 0xff00.
                                        int green = (src & 0xff00) + (dst & 0xff00);
                                        if ((green & ~0xff00) != 0) {
                                            green = 65280;
                                        }
                                        int redGreen = red | green;
                                        // For example, a blue of 0xC0 plus 0x80 gives 0x140, which
                                        // sets bit 8, so blue becomes 255. The top byte of both
                                        // pixels is never added, so the written pixel's top byte
                                        // is always zero.
                                        int blue = (src & 0xff) + (dst & 0xff);
                                        if ((blue & ~0xff) != 0) {
                                            blue = 255;
                                        }
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = redGreen | blue;

                                        // Called after the write so the next column reads and
                                        // writes fresh positions. Leaving it out would make every
                                        // column hit the same pixel.
                                        SceneState.incrementCount(ptr2t4);

                                    }

                                    // Called once after the inner loop ends, for the change
                                    // between rows that the per-pixel calls do not cover.
                                    MapCell.nextRow(ptr2t4);

                                }

                                // Each branch returns straight away, so the break at the end of
                                // this case is reached only when the global alpha is zero.
                                return;
                            } else if (ptr2.opaque != 0) {
                                // This branch walks the same rows and columns as the others, with
                                // one incrementCount per pixel and one nextRow per row, and it
                                // writes nothing into the target array.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    // Skipping this loop would leave the cursor's position
                                    // different from every other branch after the call.
                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.multiply != 0) {
                                // Multiply scales each target channel by its source channel
                                // divided by 255, using integer division.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        int srcRed = (src & 0xff0000) >> 16;
                                        int dstRed = (dst & 0xff0000) >> 16;
                                        int red;
                                        // This test is the same as srcRed == 255. In that case dst
                                        // is kept exactly, which is also what 255 * dstRed / 255
                                        // would give. The special case only skips the multiply and
                                        // divide.
                                        if ((srcRed << 16 & 0xff0000) == 16711680) {
                                            red = dstRed;
                                        } else {
                                            // Integer division rounds down. For example, 128 * 200
                                            // / 255 = 100. The product is at most 255 * 255 =
                                            // 65025, so it cannot overflow.
                                            red = srcRed * dstRed / 255;
                                        }
                                        int shiftedRed = red << 16;
                                        int srcGreen = (src & 0xff00) >> 8;
                                        int dstGreen = (dst & 0xff00) >> 8;
                                        int green;
                                        if ((srcGreen << 8 & 0xff00) == 65280) {
                                            green = dstGreen;
                                        } else {
                                            green = srcGreen * dstGreen / 255;
                                        }
                                        int redGreen = shiftedRed | green << 8;
                                        // The shifts by 0 leave the value unchanged. They only
                                        // keep blue in the same form as the other two channels.
                                        int srcBlue = (src & 0xff) >> 0;
                                        int dstBlue = (dst & 0xff) >> 0;
                                        int blue;
                                        // As for red and green, a full source blue of 255 leaves
                                        // the target blue unchanged.
                                        if ((srcBlue << 0 & 0xff) == 255) {
                                            blue = dstBlue;
                                        } else {
                                            blue = srcBlue * dstBlue / 255;
                                        }
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = redGreen | blue << 0;
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.screen != 0) {
                                // Screen blending is delegated channel by channel to
                                // BitmapGenome.screenBlend.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // Each call gets dst and src, the channel mask (0xff0000,
                                        // 0xff00 or 0xff), the value 8 and the channel's bit
                                        // offset (16, 8 or 0). The three results are ORed
                                        // together, so each call must keep its output inside its
                                        // own mask.
                                        int result = BitmapGenome.screenBlend(dst, src, 16711680, 8, 16)
                                                | BitmapGenome.screenBlend(dst, src, 65280, 8, 8)
                                                | BitmapGenome.screenBlend(dst, src, 255, 8, 0);
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = result;
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.keyed != 0) {
                                // The color key is params[0] of the Entity in ptr2t4.slots[0],
                                // read again for every pixel.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        // The key test compares the whole 32-bit src, including
                                        // its top byte. A pixel that differs from the key only in
                                        // that byte is still copied.
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        // skip pixels matching the color key
                                        if (src != ((Entity)ptr2t4.slots[0]).params[0]) {
                                            ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = src;
                                        }

                                        // The cursor advances whether or not the pixel was
                                        // written, so skipped pixels still use up their column.
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else {
                                // With no flag set, the source pixel is copied over the target
                                // unchanged, top byte included.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] =
                                                ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            }

                        // Reached when params[2] is neither 65536 nor -65536, and returns without
                        // drawing.
                        default:
                            return;

                    }

                } else if (BitmapGenome.getExtent(ptr2) != 0) {

                    // Same params[2] test as the full-alpha group. Only the per-pixel arithmetic
                    // below differs.
                    switch (ptr2.params[2]) {

                        case -65536:
                        case 65536:
                            // Additive again, but the source is first scaled by the global alpha,
                            // which is read per pixel from the Entity in ptr2t4.slots[0].
                            if (ptr2.additive != 0) {
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // The red and blue fields are kept together so one
                                        // multiply scales both, with their products landing in
                                        // separate 16-bit halves.
                                        int srcRedBlue = src & 0xff00ff;
                                        // The channel math below assumes alpha is between 0 and
                                        // 255, so that each product fits before it is shifted
                                        // down.
                                        short alpha = BitmapGenome.getExtent((Entity)ptr2t4.slots[0]);
                                        // source scaled by the global alpha, then added with saturation
                                        int scaled = ((src & 0xff00) * alpha & 0xfe0000 | srcRedBlue * alpha & 0xfe00fe00) >>> 8;
                                        // scaled comes from masking each product to its channel's
                                        // top seven bits and shifting right by 8 without sign. For
                                        // example, a blue of 0x80 with alpha 128 gives 0x4000,
                                        // then 0x40. The unsigned shift matters because red times
                                        // alpha can reach bit 31.
                                        int red = (scaled & 0xff0000) + (dst & 0xff0000);
                                        if ((red & ~0xff0000) != 0) {
                                            red = 16711680;
                                        }
                                        int green = (scaled & 0xff00) + (dst & 0xff00);
                                        if ((green & ~0xff00) != 0) {
                                            green = 65280;
                                        }
                                        int redGreen = red | green;
                                        int blue = (scaled & 0xff) + (dst & 0xff);
                                        if ((blue & ~0xff) != 0) {
                                            blue = 255;
                                        }
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = redGreen | blue;

                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.opaque != 0) {
                                // This branch follows the same per-pixel and per-row cursor calls
                                // as the drawing branches.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.multiply != 0) {
                                // This multiply branch writes nothing. Only the full-alpha
                                // multiply branch in this case changes pixels.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.screen != 0) {
                                // This screen branch writes nothing. screenBlend is called only
                                // from the full-alpha screen branch.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.keyed != 0) {
                                // Keyed copying with alpha: pixels that do not match the key are
                                // mixed with the target by the global alpha, and matching ones are
                                // left as they are.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        // skip pixels matching the color key, mix the rest by the global alpha
                                        if (src != ((Entity)ptr2t4.slots[0]).params[0]) {
                                            // dst is read only for pixels that pass the key test,
                                            // so matched pixels cost one array read.
                                            int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                            // The global alpha is fetched for each drawn pixel
                                            // instead of once per call.
                                            short alpha = BitmapGenome.getExtent((Entity)ptr2t4.slots[0]);
                                            int dstRedBlue = dst & 0xff00ff;
                                            // alpha plus inverse is always 255, so each weighted
                                            // sum of a channel stays under 65536 and cannot reach
                                            // the next field before the masks apply.
                                            int inverse = 255 - alpha;
                                            ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = ((dst & 0xff00) * inverse
                                                    + (src & 0xff00) * alpha & 0xff0000
                                                    | (src & 0xff00ff) * alpha + dstRedBlue * inverse & ~0xff00ff) >>> 8;
                                        }
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else {
                                // With no flag set, every pixel is mixed with the target by the
                                // global alpha, the same arithmetic as the keyed branch without
                                // the key test.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        // src and dst are both read before the write, so the
                                        // target pixel's old value feeds into its new one.
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // At alpha 255, inverse is 0 and each channel becomes
                                        // src*255 >> 8. A full 0xFF channel therefore comes out as
                                        // 0xFE.
                                        short alpha = BitmapGenome.getExtent((Entity)ptr2t4.slots[0]);
                                        int srcRedBlue = src & 0xff00ff;
                                        // The same ordering rule applies below: each channel field
                                        // is masked after its two products are added and before
                                        // the final unsigned shift.
                                        int inverse = 255 - alpha;
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = ((src & 0xff00) * alpha
                                                + (dst & 0xff00) * inverse & 0xff0000
                                                | (dst & 0xff00ff) * inverse + srcRedBlue * alpha & ~0xff00ff) >>> 8;

                                        // The cursor advances only after the write, so the next
                                        // pixel reads new positions.
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                }

                // Reached only when the global alpha is zero: nothing is drawn and ptr2.params[0]
                // is left unchanged.
                break;

            // This group uses each source pixel's own top byte as its alpha.
            case 36928:
                // Same split as case 3072: exactly 255, other non-zero values, or zero, which
                // draws nothing.
                if (BitmapGenome.getExtent(ptr2) == 255) {

                    // Again only 65536 and -65536 reach a drawing branch.
                    switch (ptr2.params[2]) {

                        case -65536:
                        case 65536:
                            // In this case the additive branch only walks the cursor and writes
                            // nothing to the target.
                            if (ptr2.additive != 0) {
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.opaque != 0) {
                                // The opaque flag here replaces the target with a recolored
                                // source, unlike case 3072, where it writes nothing.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    // The assignment below evaluates as (~0xffffff & src) |
                                    // (params[1] & 0xffffff). For example, a src of 0x80123456
                                    // with params[1] of 0x00AABBCC gives 0x80AABBCC.
                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        // keep the source alpha, take the color from the target's fill color
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = ~0xffffff
                                                & ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]]
                                                | ((Entity)ptr2t4.slots[0]).params[1] & 0xffffff;
                                        // params[1] is read again for each pixel, so changing it
                                        // between rows would change the color part-way through the
                                        // blit.
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.multiply != 0) {
                                // The multiply, screen and keyed branches of this group walk the
                                // cursor without changing the target.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.screen != 0) {
                                // This screen branch writes nothing to the target.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.keyed != 0) {
                                // No color-key test is made here, unlike the keyed branch of case
                                // 3072.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else {
                                // With no flag set, each pixel is mixed over the target using its
                                // own alpha.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        // src is read first because its alpha decides whether the
                                        // mixing math runs at all.
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // mix by the source pixel's own alpha
                                        int srcAlpha = src >>> 24;
                                        // result is set on both paths, so the write below always
                                        // runs, even when the pixel is fully transparent.
                                        int result;
                                        // A source alpha of zero keeps the target pixel exactly as
                                        // it was, including its top byte.
                                        if (srcAlpha == 0) {
                                            result = dst;
                                        } else {
                                            // srcAlpha comes from an unsigned shift, so it lies
                                            // between 1 and 255 here and inverse lies between 0
                                            // and 254.
                                            int inverse = 255 - srcAlpha;
                                            // Red/blue is masked with 0xff00ff00 and green with
                                            // 0xff0000, then shifted right by 8. Red's product
                                            // lands in bits 24 to 31 before the shift, so the
                                            // written pixel's top byte is zero on this path. For
                                            // example, a source alpha of 255 over any target gives
                                            // each channel src*255 >> 8.
                                            result = ((src & 0xff00ff) * srcAlpha + (dst & 0xff00ff) * inverse & ~0xff00ff
                                                    | (src & 0xff00) * srcAlpha + (dst & 0xff00) * inverse & 0xff0000) >>> 8;
                                        }
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = result;

                                        // incrementCount runs for transparent pixels as well, so
                                        // columns stay aligned.
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                } else if (BitmapGenome.getExtent(ptr2) != 0) {

                    // Same params[2] test. In this scaled group, only the final else branch writes
                    // pixels.
                    switch (ptr2.params[2]) {

                        case -65536:
                        case 65536:
                            // The additive, opaque, multiply, screen and keyed branches below all
                            // walk the cursor with no writes.
                            if (ptr2.additive != 0) {
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.opaque != 0) {
                                // This branch is structured like the other cursor-only branches:
                                // one incrementCount per pixel and one nextRow per row.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else if (ptr2.multiply != 0) {
                                // This branch writes nothing to the target.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.screen != 0) {
                                // This branch writes nothing to the target.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            } else if (ptr2.keyed != 0) {
                                // This branch writes nothing to the target.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    MapCell.nextRow(ptr2t4);

                                }

                                return;
                            } else {
                                // With no flag set, each pixel is mixed using its own alpha scaled
                                // by the global alpha.
                                for (ptr2t4 = new Entity(ptr2, 142),
                                        ptr2.params[0] = ((short[])ptr2.slots[2])[0]<<16 |
                                                ((short[])ptr2.slots[2])[1]<<8 | ((short[])ptr2.slots[2])[2],
                                        ptr1 = 0;
                                        ptr1<((short[])ptr2.slots[3])[3];
                                        ptr1++) {

                                    // The inner count is read from ptr2.slots[3] on every test,
                                    // just as in every other branch.
                                    for (int i=0; i<((short[])ptr2.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)ptr2t4.slots[0]).slots[1])[ptr2t4.params[3]];
                                        int dst = ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]];
                                        // source alpha scaled by the global alpha
                                        int srcAlpha = BitmapGenome.getExtent((Entity)ptr2t4.slots[0]) * (src >>> 24) >>> 8;
                                        // The effective alpha is the global alpha times the source
                                        // alpha, shifted right by 8. For example, 128 and 255 give
                                        // 32640 >> 8 = 127, and 255 and 255 give 254, so this path
                                        // never reaches full strength.
                                        int result;
                                        // A low global or source alpha can shift down to zero, for
                                        // example 1 * 255 >> 8 = 0. Such pixels leave the target
                                        // unchanged.
                                        if (srcAlpha == 0) {
                                            result = dst;
                                        } else {
                                            // srcAlpha is at most 254 here, so inverse is at least
                                            // 1 and the target always contributes to the result.
                                            int inverse = 255 - srcAlpha;
                                            // This is the same mix as the full-alpha source-alpha
                                            // branch, just with the reduced srcAlpha, and the
                                            // written top byte is again zero.
                                            result = ((src & 0xff00ff) * srcAlpha + (dst & 0xff00ff) * inverse & ~0xff00ff
                                                    | (src & 0xff00) * srcAlpha + (dst & 0xff00) * inverse & 0xff0000) >>> 8;
                                        }
                                        ((int[])((Entity)ptr2t4.slots[0]).slots[0])[ptr2t4.params[0]] = result;

                                        SceneState.incrementCount(ptr2t4);
                                    }

                                    // nextRow runs once per row, after that row's width has been
                                    // walked.
                                    MapCell.nextRow(ptr2t4);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                }

                // Reached only when the global alpha is zero, and leaves both the target and
                // ptr2.params[0] unchanged.
                break;

            // Any ptr1 other than 3072 or 36928 returns at once, before ptr2 is read at all.
            default:
                return;
        }

    }

}
