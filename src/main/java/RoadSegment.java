/*
 * Holds a looping road track as a static list of segments, each with its own colours, optional
 * sky, a sorted list of sprites and models, and roadside scenery that points into static image and
 * mesh lists. Call reset first, then addSegment, which creates those lists and adds each segment's
 * length to the track total; addScenery then fills the lists, and loadResources decodes them
 * through ResourceLoader. render draws one segment's scenery between a projected near edge and far
 * edge: billboards are written straight into Buffers.pixelBuffer and meshes are drawn as
 * triangles. renderMap traces the track into a minimap image and keeps the path points and bounds
 * that getMapPoint later reads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are single segments; the static members describe the whole track and are shared by
 * every segment.
 */
public final class RoadSegment implements Drawable2 {
    /**
     * length is added to totalLength by addSegment, and renderMap uses curve to turn the path
     * heading along the segment.
     */
    public final int length;
    public final int curve;
    public final int rise;
    /**
     * Holds Sprite objects and model entries from addModel, kept in ascending segmentPos order by
     * insertSorted.
     */
    private Vector items;
    /**
     * Each element is an int[3] {scenery type, placement bits, index into images or meshes}.
     */
    private Vector scenery;
    public boolean darkRoad;
    /**
     * The two shade fields stay 0 until setColors derives them.
     */
    public int topColor;
    public int topShade;
    public int bottomColor;
    public int bottomShade;
    public int bandColor;
    /**
     * Each element is an int[][]: row 0 is {resource id, width, height}, and after loadResources
     * row 1 holds the ARGB pixels row by row.
     */
    private static Vector images;
    /**
     * Each element is an int[][]: row 0 is {resource id, group count}, and each later row is a
     * group of four ints per mesh point.
     */
    private static Vector meshes;
    /**
     * -1 means no sky image; loadResources flags only ids other than -1.
     */
    public int skyImageId = -1;
    public int skyOffset = -1;
    private static Vector segments;
    private static int totalLength = 0;
    /**
     * Rows that start with 0 are billboard types {0, resource id, height, side depth, texture
     * repeats}; rows that start with 1 are mesh types {1, resource id}.
     */
    private static int[][] sceneryTypes = {{1, 90}, {1, 91}, {0, 92, 512, 128, 1}, {0, 93, 128, 64, 1}, {0, 95, 512, 0, 1}, {0, 94, 256, 128, 2}, {0, 97, 512, 0, 1}, {0, 98, 512, 0, 2}, {0, 99, 128, 0, 1}, {1, 100}, {0, 101, 512, 0, 1}, {0, 96, 512, 128, 1}, {0, 99, 42, 0, 1}, {1, 102}, {1, 103}};
    /**
     * Size in pixels of the minimap path area, with the longer side set to 60 by renderMap.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Bounds of the path points in track units, padded by 1024 on each side once renderMap
     * finishes.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Interleaved x, y pairs, one pair for every 512 units of track distance, filled by renderMap.
     */
    private static int[] pathPoints;
    /**
     * getMapPoint returns this same array on every call, so each call overwrites the result of the
     * last one.
     */
    private static int[] mapPoint = new int[2];

    /**
     * Needs images, meshes and segments to exist, so it must run after addSegment and addScenery.
     */
    public static void loadResources() {
        try {
            ResourceLoader.release();
            int imageIdx = images.size();
            // Every resource is requested first and processed in one batch. Only then is the data
            // read, because getBytes is used after the second release call.
            while (imageIdx-- > 0) {
                int[][] map = (int[][]) images.elementAt(imageIdx);
                // Flag 1 marks a resource that will be read below; sky images are flagged with 2
                // in the same batch but are not decoded here.
                ResourceLoader.setFlag(map[0][0], 1);
            }
            int segmentIdx = segments.size();
            while (segmentIdx-- > 0) {
                RoadSegment segment = (RoadSegment) segments.elementAt(segmentIdx);
                if (segment.skyImageId != -1) {
                    ResourceLoader.setFlag(segment.skyImageId, 2);
                }
            }
            ResourceLoader.release();
            int imageIdx2 = images.size();
            while (imageIdx2-- > 0) {
                int[][] map = (int[][]) images.elementAt(imageIdx2);
                // Decodes the bytes of resource map[0][0]; the width and height go into the header
                // row so render can index the pixel row.
                Image image = Image.createImage(ResourceLoader.getBytes(map[0][0]), 0, ResourceLoader.getBytes(map[0][0]).length);
                int width = image.getWidth();
                map[0][1] = width;
                int height = image.getHeight();
                map[0][2] = height;
                // Pixels are stored row-major with a stride of width, so texel (x, y) is map[1][x
                // + y * width].
                map[1] = new int[width * height];
                image.getRGB(map[1], 0, width, 0, 0, width, height);
                // The raw bytes are no longer needed once the pixels have been copied out.
                ResourceLoader.clearCache(map[0][0], 3);
            }
        } catch (Exception e) {
            // a failed image load does not stop the meshes from loading
        }
        try {
            // The meshes go through the same flag, release and read sequence as the images.
            ResourceLoader.release();
            int meshIdx = meshes.size();
            while (meshIdx-- > 0) {
                int[][] map = (int[][]) meshes.elementAt(meshIdx);
                ResourceLoader.setFlag(map[0][0], 1);
            }
            ResourceLoader.release();
            int meshIdx2 = meshes.size();
            while (meshIdx2-- > 0) {
                int[][] map = (int[][]) meshes.elementAt(meshIdx2);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(map[0][0])));
                // The stream starts with the group count, which also tells render how to choose
                // among groups 1 and 2.
                map[0][1] = dataInputStream.readInt();
                for (int i = 0; i < map[0][1]; i++) {
                    // Each group gives its point count, and every point takes four ints, so a
                    // count of 5 reads 20 ints; addScenery allocates rows for two groups.
                    map[i + 1] = new int[dataInputStream.readInt() << 2];
                    for (int j = 0; j < map[i + 1].length; j++) {
                        map[i + 1][j] = dataInputStream.readInt();
                    }
                }
                // An exception in this loop is swallowed, and since the loop runs from the last
                // entry down, entries not yet reached keep the header built by addScenery.
                ResourceLoader.clearCache(map[0][0], 3);
                dataInputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * length, curve and rise are fixed once constructed; both colours start at the same default,
     * and the shades stay 0.
     */
    public RoadSegment(int length, int curve, int rise) {
        this.length = length;
        this.curve = curve;
        this.rise = rise;
        this.items = new Vector();
        this.scenery = new Vector();
        this.darkRoad = false;
        this.bottomColor = -12421888;
        this.topColor = -12421888;
    }

    public final void setColors(int topColor, int bottomColor) {
        this.topColor = topColor;
        // Each shade is the colour passed through FixedMath.shiftHsv with adjustments 0, 0 and
        // -10.
        this.topShade = FixedMath.shiftHsv(this.topColor, 0, 0, -10);
        this.bottomColor = bottomColor;
        this.bottomShade = FixedMath.shiftHsv(this.bottomColor, 0, 0, -10);
    }

    public final void setBandColor(int bandColor) {
        this.bandColor = bandColor;
    }

    /**
     * Clears all static track state, so the next addSegment builds fresh segment, image and mesh
     * lists; the per-segment lists are untouched.
     */
    public static void reset() {
        pathPoints = null;
        images = null;
        meshes = null;
        segments = null;
        totalLength = 0;
    }

    /**
     * This must run before addScenery, because the first call creates the shared image and mesh
     * lists that addScenery searches.
     */
    public static void addSegment(RoadSegment segment) {
        // Counts one step of load progress for each segment added.
        Buffers.loadProgress++;
        if (segments == null) {
            segments = new Vector();
            images = new Vector();
            meshes = new Vector();
        }
        // The running total is the loop length used by renderMap, getMapPoint and wrappedDistance.
        totalLength += segment.length;
        segments.addElement(segment);
    }

    public static int getTotalLength() {
        return totalLength;
    }

    public static int getSegmentCount() {
        return segments.size();
    }

    /**
     * index is zero-based in the order the segments were added.
     */
    public static RoadSegment getSegment(int index) {
        return (RoadSegment) segments.elementAt(index);
    }

    /**
     * The sprite is placed by its current segmentPos; changing segmentPos later does not re-sort
     * the list.
     */
    public final void addItem(Sprite sprite) {
        insertSorted(sprite, sprite.segmentPos);
    }

    /**
     * A scenery entry is stored as {type, placement, index into images or meshes}. Entries that use
     * the same resource id share one image or mesh, so each file is loaded only once.
     */
    public final void addScenery(int type, int placement) {
        int[] entry = new int[3];
        entry[0] = type;
        entry[1] = placement;
        int index;
        lookup: {
            int[] typeRow = sceneryTypes[type];
            // Billboard types look up images and mesh types look up meshes; each search runs from
            // the last entry down and compares the resource id in header row 0.
            if (typeRow[0] == 0) {
                int resId = typeRow[1];
                int size = images.size();
                while (true) {
                    if (size-- <= 0) {
                        // A new image entry has its width and height at 0 and no pixel row until
                        // loadResources fills them.
                        int[][] imageEntry = new int[2][];
                        int[] header = new int[]{resId, 0, 0};
                        imageEntry[0] = header;
                        images.addElement(imageEntry);
                        index = images.size() - 1;
                        break lookup;
                    }
                    if (((int[][]) images.elementAt(size))[0][0] == resId) {
                        index = size;
                        break;
                    }
                }
            } else {
                int resId = typeRow[1];
                int size = meshes.size();
                while (true) {
                    if (size-- <= 0) {
                        // Three rows hold the header plus up to two point groups, matching how
                        // render picks group 1 or 2.
                        int[][] meshEntry = new int[3][];
                        int[] header = new int[]{resId, 0};
                        meshEntry[0] = header;
                        meshes.addElement(meshEntry);
                        index = meshes.size() - 1;
                        break;
                    }
                    if (((int[][]) meshes.elementAt(size))[0][0] == resId) {
                        index = size;
                        break;
                    }
                }
            }
        }
        entry[2] = index;
        scenery.addElement(entry);
        // Types 0 and 4 mark the segment for the darker road surface.
        if (type == 4 || type == 0) {
            this.darkRoad = true;
        }
    }

    /**
     * The entry keeps {index from Renderer3D.registerModel, segmentPos, offset, modelId} in row 0
     * and the transform array in row 1, and insertSorted files it by segmentPos.
     */
    public final void addModel(int modelId, Renderer3D transform, int segmentPos, int offset) {
        int index = Renderer3D.registerModel(modelId);
        int[][] entry = new int[2][];
        int[] info = new int[]{index, segmentPos, offset, modelId};
        entry[0] = info;
        entry[1] = transform.toArray();
        insertSorted(entry, segmentPos);
    }

    /**
     * Items stay ordered by segmentPos. A new item goes before the first one whose key is equal or
     * greater, so among equal keys the newest comes first. An entry of unknown type counts as
     * Integer.MAX_VALUE and stops the search.
     */
    private void insertSorted(Object obj, int segmentPos) {
        // With keys [100, 300], inserting 300 passes 100 (insertAt becomes 1), stops at the
        // existing 300 and inserts there, giving [100, new, 300].
        int insertAt = 0;
        for (int i = 0; i < items.size(); i++) {
            int current = Integer.MAX_VALUE;
            Object entry = items.elementAt(i);
            if (entry instanceof Sprite) {
                current = ((Sprite) entry).segmentPos;
            } else if (entry instanceof int[][]) {
                // For an array entry the key is info[1], the segmentPos passed to addModel.
                current = ((int[][]) entry)[0][1];
            }
            if (current >= segmentPos) {
                break;
            }
            insertAt++;
        }
        items.insertElementAt(obj, insertAt);
    }

    public final void setSky(int skyImageId, int skyOffset) {
        this.skyImageId = skyImageId;
        // The stored offset is always 120 more than the value passed in.
        this.skyOffset = skyOffset + 120;
    }

    public final Vector getItems() {
        return items;
    }

    // Draws the segment's roadside objects: textured billboards go straight into the
    // shared pixel buffer, meshes are drawn as filled triangles on the graphics context.
    public final void render(Graphics graphics, int nearX, int nearY, int farX, int farY, int nearScale, int farScale, boolean oddStrip, int maxTop, boolean nearestStrip) {
        for (int i = 0; i < scenery.size(); i++) {
            int[] entry = (int[]) scenery.elementAt(i);
            int placement = entry[1];
            // The low two bits of placement give the side: 1 and 2 put the object 768 units to one
            // side or the other. Bit 4 mirrors the texture.
            int side = placement & 3;
            // entry[0] indexes sceneryTypes, whose row decides between the billboard path and the
            // mesh path.
            boolean flipTexture = (placement & 4) > 0;
            int[] type = sceneryTypes[entry[0]];

            if (type[0] == 0) {
                int[][] imageData = (int[][]) images.elementAt(entry[2]);
                int[] imageBuffer = Buffers.pixelBuffer;

                int sideOffset;
                // Billboards with side 0 or 3 are not drawn at all.
                if (side == 1) {
                    sideOffset = -768;
                } else if (side == 2) {
                    sideOffset = 768;
                } else {
                    continue;
                }

                // With nearScale 512, sideOffset -768 shifts the object by -768 * 512 >> 10 = -384
                // pixels from nearX.
                int nearObjX = nearX + (sideOffset * nearScale >> 10);
                int farObjX = farX + (sideOffset * farScale >> 10);
                // A side 1 object is drawn only when its far end is at or above its near end in x,
                // and a side 2 object only when it is at or below; any other case is skipped.
                if ((side != 1 || farObjX >= nearObjX) && (side != 2 || farObjX <= nearObjX)) {

                    int objWidth = farObjX > nearObjX ? farObjX - nearObjX : nearObjX - farObjX;
                    int nearHeight = type[2] * nearScale >> 10;
                    int farHeight = type[2] * farScale >> 10;

                    // Skips the object when it lies fully off one side, when both bottoms are
                    // above the screen or both tops are below it, when the far end's mid-height
                    // drops below the near bottom, or when it has zero height or width.
                    if ((nearObjX < 0 && farObjX < 0) || (nearObjX > 399 && farObjX > 399)
                            || (nearY < 0 && farY < 0) || (nearY - nearHeight > 239 && farY - farHeight > 239)
                            || farY - farHeight / 2 > nearY
                            || nearHeight == 0 || objWidth == 0) {
                        continue;
                    }

                    int[] rgb = imageData[1];
                    int width = imageData[0][1];
                    int height = imageData[0][2];
                    int repeats = type[4];
                    // minEdge is the topmost of the two top edges; buffer offsets subtract it and
                    // add it back, so it cancels out of the final index.
                    int minEdge = farY - farHeight;
                    if (nearY - nearHeight < minEdge) {
                        minEdge = nearY - nearHeight;
                    }

                    if ((nearY > farY ? nearY : farY) - minEdge != 0) {
                        int pixelWidth;
                        int bottomDelta;
                        int topDelta;
                        if (nearObjX > farObjX) {
                            pixelWidth = nearObjX - farObjX;
                            bottomDelta = nearY - farY;
                            topDelta = nearY - nearHeight - (farY - farHeight);
                        } else {
                            pixelWidth = farObjX - nearObjX;
                            bottomDelta = farY - nearY;
                            topDelta = farY - farHeight - (nearY - nearHeight);
                        }
                        if (pixelWidth != 0) {
                            // Slopes are 10-bit fixed point per column: with pixelWidth 100 and
                            // bottomDelta 50 the step is 512, so column 20 adds 20 * 512 >> 10 =
                            // 10.
                            int bottomStep = (bottomDelta << 10) / pixelWidth;
                            int topStep = (topDelta << 10) / pixelWidth;
                            int bottomStart = farY - minEdge;

                            // Columns always run in increasing x: from the far end when it has the
                            // smaller x, otherwise from the near end in the branch below.
                            if (nearObjX > farObjX) {
                                // Clips the columns to x from 0 to 399; for farObjX -10 and
                                // nearObjX 420 (pixelWidth 430), cx runs from 10 to 409.
                                int firstColumn = farObjX < 0 ? -farObjX : 0;
                                int lastColumn = nearObjX >= 400 ? pixelWidth - (nearObjX - 400) : pixelWidth;
                                int rowStartX = 240 - minEdge + farObjX * 240;

                                for (int cx = firstColumn; cx < lastColumn; cx++) {
                                    int colBottom = bottomStart + (cx * bottomStep >> 10);
                                    int colTop = farY - farHeight + (cx * topStep >> 10) - minEdge;
                                    int colHeight = colBottom - colTop;
                                    if (colHeight != 0) {
                                        // The texture tiles repeats times across the span: with
                                        // width 32, repeats 2 and pixelWidth 64, cx 40 gives 40 *
                                        // 64 / 64 % 32 = 8.
                                        int texColumn = (flipTexture ? pixelWidth - cx - 1 : cx) * width * repeats / pixelWidth % width;
                                        // The number of texture rows per screen pixel, in 10-bit
                                        // fixed point, so the whole texture height fits the
                                        // column.
                                        int texStep = (height << 10) / colHeight;
                                        int copyCount = colHeight - 1;
                                        // Rows below y = 240 are dropped from the count; the
                                        // texture row still comes from copyCount, so the rows that
                                        // stay keep their texture alignment.
                                        if (colBottom > 240 - minEdge) {
                                            copyCount -= colBottom - (240 - minEdge);
                                            colBottom = 240 - minEdge;
                                        }
                                        // The pixel buffer holds 240 consecutive entries per
                                        // logical x column, and the index rises as y falls, so
                                        // drawBase++ moves one pixel up the screen.
                                        int drawBase = rowStartX + (240 - colBottom) + cx * 240;

                                        while (copyCount >= 0) {
                                            if (drawBase >= 0 && drawBase < imageBuffer.length) {
                                                // copyCount counts down from the column's height, so
                                                // the bottom pixel takes the last texture row and
                                                // the top pixel takes row 0.
                                                imageBuffer[drawBase] = rgb[texColumn + (copyCount * texStep >> 10) * width];
                                            }
                                            copyCount--;
                                            drawBase++;
                                        }

                                        // The side face is drawn only when the object's top is
                                        // seen from above, and then as a run of texture-column
                                        // pixels stretched in proportion to type[3] over
                                        // type[2].
                                        if (farObjX + cx < 400 && nearY - nearHeight > farY - farHeight && colTop < 240 - minEdge) {
                                            int srcBase = rowStartX + (240 - colTop) + cx * 240;
                                            int sideCount = type[3] * colHeight / type[2];
                                            // The run goes toward higher x one column (240
                                            // entries) at a time, at the column's top y, and is
                                            // cut short at x = 400.
                                            if (farObjX + cx + sideCount > 400) {
                                                sideCount = 400 - farObjX - cx;
                                            }
                                            while (sideCount-- > 0) {
                                                if (srcBase >= 0 && srcBase < imageBuffer.length) {
                                                    imageBuffer[srcBase] = rgb[texColumn];
                                                }
                                                srcBase += 240;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The near end has the smaller x here, so column 0 starts at
                                // nearObjX and the texture direction is reversed below.
                                int firstColumn = nearObjX < 0 ? -nearObjX : 0;
                                int lastColumn = farObjX >= 400 ? pixelWidth - (farObjX - 400) : pixelWidth;
                                int rowStartX = 240 - minEdge + nearObjX * 240;

                                for (int cx = firstColumn; cx < lastColumn; cx++) {
                                    int colBottom = nearY + (cx * bottomStep >> 10) - minEdge;
                                    int colTop = nearY - nearHeight + (cx * topStep >> 10) - minEdge;
                                    int colHeight = colBottom - colTop;
                                    if (colHeight != 0) {
                                        // With no flip, both branches map texture column 0 to the
                                        // far end of the object.
                                        int texColumn = (flipTexture ? cx : pixelWidth - cx - 1) * width * repeats / pixelWidth % width;
                                        int texStep = (height << 10) / colHeight;
                                        int copyCount = colHeight - 1;
                                        if (colBottom > 240 - minEdge) {
                                            copyCount -= colBottom - (240 - minEdge);
                                            colBottom = 240 - minEdge;
                                        }
                                        int drawBase = rowStartX + (240 - colBottom) + cx * 240;

                                        while (copyCount >= 0) {
                                            if (drawBase >= 0 && drawBase < imageBuffer.length) {
                                                imageBuffer[drawBase] = rgb[texColumn + (copyCount * texStep >> 10) * width];
                                            }
                                            copyCount--;
                                            drawBase++;
                                        }

                                        if (nearObjX + cx >= 0 && nearY - nearHeight > farY - farHeight && colTop < 240 - minEdge) {
                                            int srcBase = rowStartX + (240 - colTop) + cx * 240;
                                            int sideCount = type[3] * colHeight / type[2];
                                            // The side run here goes toward lower x and is cut
                                            // short at x = 0.
                                            if (nearObjX + cx - sideCount < 0) {
                                                sideCount = nearObjX + cx;
                                            }
                                            while (sideCount-- > 0) {
                                                if (srcBase >= 0) {
                                                    imageBuffer[srcBase] = rgb[texColumn];
                                                }
                                                srcBase -= 240;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                int[][] meshData = (int[][]) meshes.elementAt(entry[2]);
                int sideOffset;
                if (side == 1) {
                    sideOffset = -768;
                } else if (side == 2) {
                    sideOffset = 768;
                } else {
                    // Meshes with side 0 or 3 are drawn centred on the road rather than skipped.
                    sideOffset = 0;
                }

                int nearObjX = nearX + (sideOffset * nearScale >> 10);
                int farObjX = farX + (sideOffset * farScale >> 10);
                int pointX = 0;
                int pointY = 0;
                int prevX = 0;
                int prevY = 0;
                boolean onNearEdge = false;
                boolean prevOnNearEdge = false;
                // A single-group mesh is used on every strip. A two-group mesh uses group 1 on odd
                // strips and group 2 otherwise.
                int[] pointList = meshData[0][1] == 1 ? meshData[1] : (oddStrip ? meshData[1] : meshData[2]);
                // For side 1 the offsets across the road are subtracted, which mirrors the mesh
                // onto the other side.
                boolean reversed = side == 1;
                int index = 0;

                // each point is: color, edge flag, offset along the road, offset across it
                while (index < pointList.length) {
                    // The last three points form a sliding window, and each new point makes a
                    // triangle with the two before it.
                    int prevPrevX = prevX;
                    prevX = pointX;
                    int prevPrevY = prevY;
                    prevY = pointY;
                    boolean prevPrevOnNearEdge = prevOnNearEdge;
                    prevOnNearEdge = onNearEdge;
                    int color = pointList[index++];

                    // Flag 0 places the point on the near edge (nearY, nearScale), and any other
                    // value places it on the far edge (farY, farScale).
                    if (pointList[index++] == 0) {
                        if (reversed) {
                            pointX = nearObjX - (pointList[index++] * nearScale >> 10);
                        } else {
                            pointX = nearObjX + (pointList[index++] * nearScale >> 10);
                        }
                        pointY = nearY + (pointList[index++] * nearScale >> 10);
                        onNearEdge = true;
                    } else {
                        if (reversed) {
                            pointX = farObjX - (pointList[index++] * farScale >> 10);
                        } else {
                            pointX = farObjX + (pointList[index++] * farScale >> 10);
                        }
                        pointY = farY + (pointList[index++] * farScale >> 10);
                        onNearEdge = false;
                    }

                    // The first triangle needs three points (12 ints). A repeated point skips two
                    // triangles: for points A, B, B, C, D only B, C, D is drawn.
                    if (pointX == prevX && pointY == prevY
                            || prevPrevX == prevX && prevPrevY == prevY
                            || index < 12) {
                        continue;
                    }
                    // The device is drawn rotated: logical (x, y) lands at device (240 - y, x), so
                    // this clip keeps logical y between 0 and maxTop.
                    graphics.setClip(240 - maxTop, 0, maxTop, 400);
                    graphics.setColor(color);
                    // The triangle uses the current point and the two before it, each mapped
                    // through the same rotation as the clip.
                    graphics.fillTriangle(240 - pointY, pointX, 240 - prevY, prevX, 240 - prevPrevY, prevPrevX);

                    // On the nearest strip, a near-edge run at one height is filled down to the
                    // screen edge.
                    if (nearestStrip && onNearEdge) {
                        if (prevOnNearEdge && prevY == pointY) {
                            if (pointX < prevX) {
                                graphics.fillRect(0, pointX, 240 - pointY, prevX - pointX);
                            } else {
                                graphics.fillRect(0, prevX, 240 - pointY, pointX - prevX);
                            }
                        }
                        if (prevPrevOnNearEdge && prevPrevY == pointY) {
                            if (pointX < prevPrevX) {
                                graphics.fillRect(0, pointX, 240 - pointY, prevPrevX - pointX);
                            } else {
                                graphics.fillRect(0, prevPrevX, 240 - pointY, pointX - prevPrevX);
                            }
                        }
                    }
                    // The clip is reset to the full 240 by 400 device area after every point,
                    // replacing any clip the caller had set.
                    graphics.setClip(0, 0, 240, 400);
                }
            }
        }
    }

    /**
     * Walks the centreline in 512-unit steps, records the points, then draws them at double
     * resolution into Buffers.pixelBuffer, halves the result and adds a drop shadow; the returned
     * image is (mapWidth + 12) by (mapHeight + 12).
     */
    public static Image renderMap(int angle) {
        int distance = 0;
        // Allocates one point per started 512 units: a total of 2000 gives (2511 / 512) = 4
        // points, or 8 ints, at distances 0, 512, 1024 and 1536.
        pathPoints = new int[(totalLength + 511) / 512 << 1];
        int pointX = 1024;
        int pointY = 1024;
        maxX = Integer.MIN_VALUE;
        minX = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        int pointCount = 0;

        RoadSegment segment = (RoadSegment) segments.firstElement();
        int segmentEnd = segment.length;
        int segmentStart = 0;
        int segmentIndex = 0;
        // heading is the direction at the start of the current segment and is turned by each
        // finished segment's full curve.
        int heading = angle - 2048;

        while (distance < totalLength) {
            pathPoints[pointCount++] = pointX;
            pathPoints[pointCount++] = pointY;

            // The heading grows linearly with distance into the segment, by about curve * d /
            // 32768: curve 64 at d = 1024 gives 128 * 1024 >> 3 / 8192 = 2.
            int pointHeading = heading + ((segment.curve << 11 >> 10) * (distance - segmentStart) >> 3) / 8192;
            // Java uses only the low five bits of an int shift count, so >> 1027 acts as >> 3 and
            // each step adds sin * 64.
            pointX += FixedMath.sin(pointHeading) << 9 >> 1027;
            pointY += FixedMath.cos(pointHeading) << 9 >> 1027;

            if (pointX < minX) minX = pointX;
            if (pointX > maxX) maxX = pointX;
            if (pointY < minY) minY = pointY;
            if (pointY > maxY) maxY = pointY;

            distance += 512;

            // A loop rather than an if, so several segments shorter than 512 can be passed in one
            // step.
            while (distance > segmentEnd) {
                if (segment.curve != 0) {
                    heading += ((segment.curve << 11 >> 10) * segment.length >> 3) / 8192;
                }
                segmentStart += segment.length;
                // Wrapping to segment 0 keeps getSegment in range when the last step passes the
                // end of the track.
                segmentIndex = (segmentIndex + 1) % segments.size();
                segment = getSegment(segmentIndex);
                segmentEnd = segmentStart + segment.length;
            }
        }

        maxX += 1024;
        minX -= 1024;
        maxY += 1024;
        minY -= 1024;

        int scaledWidth = maxX - minX >> 11;
        int scaledHeight = maxY - minY >> 11;

        // The longer side becomes 60 and the shorter keeps the ratio: 40 by 20 scaled units gives
        // a 60 by 30 map.
        if (scaledWidth > scaledHeight) {
            mapWidth = 60;
            mapHeight = 60 * scaledHeight / scaledWidth;
        } else {
            mapHeight = 60;
            mapWidth = 60 * scaledWidth / scaledHeight;
        }

        int imageWidth = mapWidth + 12;
        int imageHeight = mapHeight + 12;
        int[] argbData = Buffers.pixelBuffer;
        // Clears four times the final area, because the path is drawn at twice the width and
        // height.
        int pixelCount = imageWidth * imageHeight << 2;

        while (pixelCount-- > 0) {
            argbData[pixelCount] = 0;
        }

        // 7x7 soft round brush
        int[] dotMatrix = new int[49];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                int dist = (3 - x) * (3 - x) + (3 - y) * (3 - y);
                // Alpha falls with squared distance from the centre: corner dist 18 gives 0, (1,
                // 2) gives dist 5 and alpha 185, and dist 2 gives 227, which is raised to 255 by
                // the 192 cutoff.
                int alpha = 255 - dist * 255 / 18;
                if (alpha > 255) alpha = 255;
                if (alpha > 192) alpha = 255;
                int color = 0xFFFFFF | (alpha << 24);
                dotMatrix[y * 7 + x] = color;
                // Each quadrant value is copied to column 6 - x, row 6 - y and both, which fills
                // the whole 7 by 7 brush.
                dotMatrix[y * 7 + x + (3 - x << 1)] = color;
                dotMatrix[y * 7 + x + (6 - (y << 1)) * 7] = color;
                dotMatrix[y * 7 + x + (6 - (y << 1)) * 7 + (3 - x << 1)] = color;
            }
        }

        // the path is drawn at double resolution and scaled down afterwards
        int pixelY = 12 + (pathPoints[--pointCount] - minY >> 10) * mapHeight / scaledHeight;
        int pixelX = 12 + (pathPoints[--pointCount] - minX >> 10) * mapWidth / scaledWidth;

        // Points are read back from last to first, and in each pair y comes off before x because x
        // sits at the lower index.
        while (pointCount > 0) {
            int targetPixelY = 12 + (pathPoints[--pointCount] - minY >> 10) * mapHeight / scaledHeight;
            int targetPixelX = 12 + (pathPoints[--pointCount] - minX >> 10) * mapWidth / scaledWidth;

            // Steps one pixel at a time toward the target, moving diagonally when both distances
            // are equal and otherwise along the longer axis, and stamps the brush at each step.
            while (pixelY != targetPixelY || pixelX != targetPixelX) {
                int deltaX = targetPixelX - pixelX;
                int deltaY = targetPixelY - pixelY;
                int absDeltaX = deltaX < 0 ? -deltaX : deltaX;
                int absDeltaY = deltaY < 0 ? -deltaY : deltaY;

                if (absDeltaX == absDeltaY) {
                    if (deltaX < 0) pixelX--;
                    else if (deltaX > 0) pixelX++;
                    if (deltaY < 0) pixelY--;
                    else if (deltaY > 0) pixelY++;
                } else if (absDeltaX > absDeltaY) {
                    if (deltaX < 0) pixelX--;
                    else pixelX++;
                } else {
                    if (deltaY < 0) pixelY--;
                    else pixelY++;
                }

                // The row stride is imageWidth * 2 at double resolution; OR-ing keeps every alpha
                // at or above each stamp that covers it.
                for (int dy = 0; dy < 7; dy++) {
                    int target = (pixelY + dy - 3) * (imageWidth << 1) + (pixelX - 3);
                    for (int dx = 0; dx < 7; dx++) {
                        argbData[target++] |= dotMatrix[dy * 7 + dx];
                    }
                }
            }
        }

        // The start marker sits on the first path point, using the same double-resolution mapping.
        int startPixelY = 12 + (pathPoints[1] - minY >> 10) * mapHeight / scaledHeight;
        int startPixelX = 12 + (pathPoints[0] - minX >> 10) * mapWidth / scaledWidth;

        int startHeading = angle - 2048;
        // A small direction vector from the start heading, scaled by 9 / 8192 of FixedMath.sin and
        // FixedMath.cos.
        int indicatorX = FixedMath.sin(startHeading) * 9 >> 13;
        int indicatorY = FixedMath.cos(startHeading) * 9 >> 13;

        // start line across the track
        for (int s = 1; s < 8; s++) {
            // Stamps go out along (-offsetY, offsetX) and its opposite, which is perpendicular to
            // the heading, at steps of 1/8 to 7/8 of the vector.
            int offsetX = indicatorX * s >> 3;
            int offsetY = indicatorY * s >> 3;

            for (int dy = 0; dy < 7; dy++) {
                int target = ((startPixelY + offsetX + dy - 3) * imageWidth << 1) + (startPixelX - offsetY - 3);
                for (int dx = 0; dx < 7; dx++) {
                    argbData[target++] |= dotMatrix[dy * 7 + dx];
                }
            }

            for (int dy = 0; dy < 7; dy++) {
                int target = ((startPixelY - offsetX + dy - 3) * imageWidth << 1) + (startPixelX + offsetY - 3);
                for (int dx = 0; dx < 7; dx++) {
                    argbData[target++] |= dotMatrix[dy * 7 + dx];
                }
            }
        }

        // Each final pixel takes the average alpha of its 2 by 2 block at double resolution and is
        // made white.
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int target = y * imageWidth + x;
                // Works in place because writes advance in index order and never reach a source
                // entry still to be read.
                int source = ((y << 1) * imageWidth << 1) + (x << 1);
                int alphaSum = (argbData[source] >>> 24) + (argbData[source + 1] >>> 24)
                        + (argbData[source + (imageWidth << 1)] >>> 24)
                        + (argbData[source + 1 + (imageWidth << 1)] >>> 24);
                argbData[target] = 0xFFFFFF | (alphaSum >> 2) << 24;
            }
        }

        // Runs from the highest index down, so each pixel is read as a shadow source before it is
        // overwritten as a target one row down and one column right.
        pixelCount = imageWidth * imageHeight;
        while (pixelCount-- > 0) {
            // The mask keeps alpha and 0x40 of each colour channel, turning white into dark grey
            // before FixedMath.blend merges it with the pixel below and to the right.
            argbData[pixelCount + (imageWidth + 1)] = FixedMath.blend(
                    argbData[pixelCount + (imageWidth + 1)], argbData[pixelCount] & ~0xbfbfbf);
        }

        // The last argument is true, so the alpha of every pixel is kept in the image.
        return Image.createRGBImage(argbData, imageWidth, imageHeight, true);
    }

    /**
     * Needs renderMap to have run, because it reads pathPoints, the bounds and the map size.
     */
    public static int[] getMapPoint(int position) {
        int mapWidthDist = maxX - minX >> 10;
        int mapHeightDist = maxY - minY >> 10;
        // Picks the path point at or before the position, with wrap-around: for total 2000,
        // position 2600 becomes 600, which is point 1 at ints 2 and 3.
        int idx = (position % totalLength) / 512 << 1;
        // The 6-pixel margin and the >> 10 scale match renderMap's 12-pixel margin after halving.
        mapPoint[0] = 6 + (pathPoints[idx] - minX >> 10) * mapWidth / mapWidthDist;
        idx++;
        mapPoint[1] = 6 + (pathPoints[idx] - minY >> 10) * mapHeight / mapHeightDist;
        return mapPoint;
    }

    /**
     * Returns how far other lies ahead of position along the loop, in the range above -total / 2
     * and up to total / 2, and positive when other is ahead.
     */
    public static int wrappedDistance(int position, int other) {
        // With total 1000: position 900 and other 100 give diff 800, returned as 200; position 100
        // and other 900 give -200; position 300 and other 400 give 100.
        int diff = position % totalLength - other % totalLength;
        return diff > 0 ? ((diff > (totalLength >> 1)) ? (totalLength - diff) : (-diff))
                        : ((diff < (-totalLength >> 1)) ? (-diff - totalLength) : (-diff));
    }
}
