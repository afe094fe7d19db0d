/*
 * Loads indexed triangle meshes into a shared registry and draws them as flat-colored,
 * depth-sorted triangles using 1024-based fixed-point matrices. registerModel() gives each
 * resource id a slot, reloadModels() then fills the slots from resource bytes through
 * parseModel(), and clearModels() empties the registry. drawModel() rebuilds the shared viewMatrix
 * as a rotation about the second axis and copies an instance's 12-value transform into the shared
 * modelMatrix. It then composes the two matrices and projects every vertex of the referenced mesh.
 * Triangles pass through the static triangleBuffer, where they are sorted by summed depth and
 * filled back to front. The two matrices and the buffer are static, so every drawModel() call
 * overwrites the state left by the one before.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point 3x4 transform (1024 = 1.0) and a flat-shaded triangle renderer.
 * Row 0 is m00..m03, row 1 is m10..m13, row 2 is m20..m23; the last column is the translation.
 */
public final class Renderer3D implements Drawable2
{
    /**
     * Fixed point with 1024 meaning 1.0; products of two values each shifted right by 5 keep that
     * scale, e.g. (1024 >> 5) * (1024 >> 5) = 32 * 32 = 1024.
     */
    private int m00;
    private int m01;
    private int m02;
    private int m03;
    private int m10;
    private int m11;
    private int m12;
    private int m13;
    private int m20;
    private int m21;
    private int m22 = 1024;
    private int m23;
    // each entry is {vertices, triangle indices, triangle colors, {resource id}}
    private static Vector models = new Vector();
    /**
     * Shared scratch matrices that drawModel() rebuilds on every call; between calls they only
     * hold the last call's leftovers.
     */
    private static Renderer3D modelMatrix = new Renderer3D();
    private static Renderer3D viewMatrix = new Renderer3D();
    // 8 ints per triangle: y0, x0, y1, x1, y2, x2, color, depth
    private static int[] triangleBuffer = new int[2048];

    /**
     * Builds the identity transform: m00 and m11 are set here, m22 already holds 1024 from its
     * initializer, and every other entry is zero.
     */
    public Renderer3D() {
        this.m11 = 1024;
        this.m00 = 1024;
        this.m23 = 0;
        this.m21 = 0;
        this.m20 = 0;
        this.m13 = 0;
        this.m12 = 0;
        this.m10 = 0;
        this.m03 = 0;
        this.m02 = 0;
        this.m01 = 0;
    }

    /**
     * Reads twelve big-endian ints in row order, the same order toArray() produces; if the stream
     * ends early, the entries read so far keep their new values.
     */
    public final void read(final DataInputStream dataInputStream) throws IOException {
        this.m00 = dataInputStream.readInt();
        this.m01 = dataInputStream.readInt();
        this.m02 = dataInputStream.readInt();
        this.m03 = dataInputStream.readInt();
        this.m10 = dataInputStream.readInt();
        this.m11 = dataInputStream.readInt();
        this.m12 = dataInputStream.readInt();
        this.m13 = dataInputStream.readInt();
        this.m20 = dataInputStream.readInt();
        this.m21 = dataInputStream.readInt();
        this.m22 = dataInputStream.readInt();
        this.m23 = dataInputStream.readInt();
    }

    /**
     * Adds only to the translation column, so the offset is applied after the 3x3 part and is not
     * rotated or scaled by it.
     */
    private void translate(final int x, final int y, final int z) {
        this.m03 += x;
        this.m13 += y;
        this.m23 += z;
    }

    /**
     * Returns a new array in row-major order: indices 0-3 are row 0, 4-7 row 1 and 8-11 row 2.
     * drawModel() expects an instance transform in this same layout.
     */
    public final int[] toArray() {
        final int[] values = new int[12];
        values[0] = this.m00;
        values[1] = this.m01;
        values[2] = this.m02;
        values[3] = this.m03;
        values[4] = this.m10;
        values[5] = this.m11;
        values[6] = this.m12;
        values[7] = this.m13;
        values[8] = this.m20;
        values[9] = this.m21;
        values[10] = this.m22;
        values[11] = this.m23;
        return values;
    }

    /**
     * Returns the existing index when the id is already registered, so each resource id is listed
     * once. A new entry has null vertex, index and color slots until reloadModels() fills them.
     */
    public static int registerModel(final int id) {
        // Searches from the newest entry backward; slot 3 of every entry holds the one-element id
        // array, the only slot set at registration.
        int index = Renderer3D.models.size();
        while (index-- > 0) {
            if (((int[][])Renderer3D.models.elementAt(index))[3][0] == id) {
                return index;
            }
        }
        // Registration never loads data, so reloadModels() must run before drawModel() uses this
        // index, or the mesh's vertex slot is still null.
        final int[][] model = new int[4][];
        model[3] = new int[] { id };
        Renderer3D.models.addElement(model);
        return Renderer3D.models.size() - 1;
    }

    public static void reloadModels() {
        try {
            // ResourceLoader is called in a fixed order: release, flag every registered id with 1,
            // release again, then fetch and parse each id's bytes and call clearCache on it with
            // 3.
            ResourceLoader.release();
            int index = Renderer3D.models.size();
            while (index-- > 0) {
                ResourceLoader.setFlag(((int[][])Renderer3D.models.elementAt(index))[3][0], 1);
            }
            ResourceLoader.release();
            int loadIndex = Renderer3D.models.size();
            // Models are filled from the highest index down. Any exception ends the loop silently,
            // so lower-index entries keep their previous arrays, which are null for new entries.
            while (loadIndex-- > 0) {
                final int[][] model = (int[][])Renderer3D.models.elementAt(loadIndex);
                final int[][] parsed = parseModel(ResourceLoader.getBytes(model[3][0]), 1024);
                // Only slots 0-2 are replaced, so the registry index and the id in slot 3 stay the
                // same across reloads.
                model[0] = parsed[0];
                model[1] = parsed[1];
                model[2] = parsed[2];
                ResourceLoader.clearCache(model[3][0], 3);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Drops every entry, so indexes returned earlier by registerModel() refer to nothing until
     * models are registered again.
     */
    public static void clearModels() {
        Renderer3D.models.removeAllElements();
    }

    /**
     * Expects a short vertex count, three shorts per vertex, a short triangle count, then per
     * triangle three unsigned index bytes and an int color. On IOException the array is returned
     * as filled so far, with later slots null.
     */
    private static int[][] parseModel(final byte[] data, final int unit) {
        final int[][] model = new int[3][];
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            model[0] = new int[stream.readShort() * 3];
            final int length = model[0].length;
            final int[] vertices = model[0];
            // stored as x, z, -y in signed 16-bit units; converted to 1024-based fixed point
            for (int v = 0; v < length; v += 3) {
                // Integer division truncates toward zero: 32767 maps to 1024, 16384 to 512 and
                // -32767 to -1024.
                vertices[v] = stream.readShort() * 1024 / 32767;
                vertices[v + 2] = stream.readShort() * 1024 / 32767;
                vertices[v + 1] = -stream.readShort() * 1024 / 32767;
            }
            final short triangleCount = stream.readShort();
            model[1] = new int[triangleCount * 3];
            final int[] indices = model[1];
            int position = 0;
            model[2] = new int[triangleCount];
            for (int i = 0; i < triangleCount; ++i) {
                // Index bytes are masked to 0..255, so a mesh can address at most 256 vertices.
                indices[position++] = (stream.readByte() & 0xFF);
                indices[position++] = (stream.readByte() & 0xFF);
                indices[position++] = (stream.readByte() & 0xFF);
                // One color per triangle, passed unchanged to Graphics.setColor() when the
                // triangle is drawn.
                model[2][i] = stream.readInt();
            }
            stream.close();
        }
        catch (IOException ex) {}
        return model;
    }

    /**
     * instance[0][0] is the registry index of the mesh, instance[0][3] selects the special cases
     * below, and instance[1] is a 12-int transform in toArray() order. x, y and z are added to the
     * final translation.
     */
    public static void drawModel(final Graphics graphics, final int[][] instance, final int x, final int y, final int z, int angle) {
        // Resetting viewMatrix to identity on each call means no rotation or scale from the
        // previous call carries over.
        Renderer3D.viewMatrix.m22 = 1024;
        Renderer3D.viewMatrix.m11 = 1024;
        Renderer3D.viewMatrix.m00 = 1024;
        Renderer3D.viewMatrix.m23 = 0;
        Renderer3D.viewMatrix.m21 = 0;
        Renderer3D.viewMatrix.m20 = 0;
        Renderer3D.viewMatrix.m13 = 0;
        Renderer3D.viewMatrix.m12 = 0;
        Renderer3D.viewMatrix.m10 = 0;
        Renderer3D.viewMatrix.m03 = 0;
        Renderer3D.viewMatrix.m02 = 0;
        Renderer3D.viewMatrix.m01 = 0;
        // rotate the view around the vertical axis
        angle = -angle;
        // Rotating the identity leaves m00 = m22 = cos * 32, m02 = sin * 32 and m20 = -sin * 32,
        // with the second row and the zero translation unchanged. The first-row result is held in
        // a temporary because the third-row update still needs the old first-row entry.
        final int cos = FixedMath.cos(angle) >> 8;
        final int sin = FixedMath.sin(angle) >> 8;
        final int rotated0 = cos * (Renderer3D.viewMatrix.m00 >> 5) + sin * (Renderer3D.viewMatrix.m20 >> 5);
        Renderer3D.viewMatrix.m20 = cos * (Renderer3D.viewMatrix.m20 >> 5) - sin * (Renderer3D.viewMatrix.m00 >> 5);
        Renderer3D.viewMatrix.m00 = rotated0;
        final int rotated1 = cos * (Renderer3D.viewMatrix.m01 >> 5) + sin * (Renderer3D.viewMatrix.m21 >> 5);
        Renderer3D.viewMatrix.m21 = cos * (Renderer3D.viewMatrix.m21 >> 5) - sin * (Renderer3D.viewMatrix.m01 >> 5);
        Renderer3D.viewMatrix.m01 = rotated1;
        final int rotated2 = cos * (Renderer3D.viewMatrix.m02 >> 5) + sin * (Renderer3D.viewMatrix.m22 >> 5);
        Renderer3D.viewMatrix.m22 = cos * (Renderer3D.viewMatrix.m22 >> 5) - sin * (Renderer3D.viewMatrix.m02 >> 5);
        Renderer3D.viewMatrix.m02 = rotated2;
        final int rotated3 = cos * (Renderer3D.viewMatrix.m03 >> 5) + sin * (Renderer3D.viewMatrix.m23 >> 5);
        Renderer3D.viewMatrix.m23 = cos * (Renderer3D.viewMatrix.m23 >> 5) - sin * (Renderer3D.viewMatrix.m03 >> 5);
        Renderer3D.viewMatrix.m03 = rotated3;
        // Type codes 107 through 118 scale all twelve view entries by 25/32, e.g. 1024 becomes
        // (1024 >> 5) * 25 = 800; entries not divisible by 32 lose their low bits first.
        if (instance[0][3] >= 107 && instance[0][3] <= 118) {
            // scale by 25/32
            Renderer3D.viewMatrix.m00 = (Renderer3D.viewMatrix.m00 >> 5) * 25;
            Renderer3D.viewMatrix.m01 = (Renderer3D.viewMatrix.m01 >> 5) * 25;
            Renderer3D.viewMatrix.m02 = (Renderer3D.viewMatrix.m02 >> 5) * 25;
            Renderer3D.viewMatrix.m03 = (Renderer3D.viewMatrix.m03 >> 5) * 25;
            Renderer3D.viewMatrix.m10 = (Renderer3D.viewMatrix.m10 >> 5) * 25;
            Renderer3D.viewMatrix.m11 = (Renderer3D.viewMatrix.m11 >> 5) * 25;
            Renderer3D.viewMatrix.m12 = (Renderer3D.viewMatrix.m12 >> 5) * 25;
            Renderer3D.viewMatrix.m13 = (Renderer3D.viewMatrix.m13 >> 5) * 25;
            Renderer3D.viewMatrix.m20 = (Renderer3D.viewMatrix.m20 >> 5) * 25;
            Renderer3D.viewMatrix.m21 = (Renderer3D.viewMatrix.m21 >> 5) * 25;
            Renderer3D.viewMatrix.m22 = (Renderer3D.viewMatrix.m22 >> 5) * 25;
            Renderer3D.viewMatrix.m23 = (Renderer3D.viewMatrix.m23 >> 5) * 25;
        }
        final int[] transform = instance[1];
        // The transform is copied field by field into the shared modelMatrix, so the composition
        // below never writes into the instance's own array.
        Renderer3D.modelMatrix.m00 = transform[0];
        Renderer3D.modelMatrix.m01 = transform[1];
        Renderer3D.modelMatrix.m02 = transform[2];
        Renderer3D.modelMatrix.m03 = transform[3];
        Renderer3D.modelMatrix.m10 = transform[4];
        Renderer3D.modelMatrix.m11 = transform[5];
        Renderer3D.modelMatrix.m12 = transform[6];
        Renderer3D.modelMatrix.m13 = transform[7];
        Renderer3D.modelMatrix.m20 = transform[8];
        Renderer3D.modelMatrix.m21 = transform[9];
        Renderer3D.modelMatrix.m22 = transform[10];
        Renderer3D.modelMatrix.m23 = transform[11];
        // Type code 119 bobs. phase runs from 0 to 2000 and back as a triangle wave, e.g. raceTime
        // 3000 gives 4000 - 3000 = 1000, and phase * 4096 / 2000 maps 0..2000 onto 0..4096 before
        // the cosine.
        if (instance[0][3] == 119) {
            // bob up and down over a 4000-tick cycle
            int phase;
            if ((phase = Config.raceTime % 4000) > 2000) {
                phase = 4000 - phase;
            }
            final int bob = FixedMath.cos(phase * 4096 / 2000) >> 6;
            // The offset goes into the model translation before composition, which only adds to
            // that column, so the bob stays along the second axis.
            Renderer3D.modelMatrix.translate(0, -bob, 0);
        }
        final Renderer3D model = Renderer3D.modelMatrix;
        final Renderer3D view = Renderer3D.viewMatrix;
        // Composes model times view: each 3x3 row is the model row times the view's columns. The
        // translation gains the model row applied to the view translation, which is zero here
        // because the view is built without one.
        final int r00 = (model.m00 >> 5) * (view.m00 >> 5) + (model.m01 >> 5) * (view.m10 >> 5) + (model.m02 >> 5) * (view.m20 >> 5);
        final int r01 = (model.m00 >> 5) * (view.m01 >> 5) + (model.m01 >> 5) * (view.m11 >> 5) + (model.m02 >> 5) * (view.m21 >> 5);
        final int r02 = (model.m00 >> 5) * (view.m02 >> 5) + (model.m01 >> 5) * (view.m12 >> 5) + (model.m02 >> 5) * (view.m22 >> 5);
        final int r03 = (model.m00 >> 5) * (view.m03 >> 5) + (model.m01 >> 5) * (view.m13 >> 5) + (model.m02 >> 5) * (view.m23 >> 5);
        // Each row reads only its own model entries, so overwriting a row right after computing it
        // leaves the rows that follow intact.
        model.m00 = r00;
        model.m01 = r01;
        model.m02 = r02;
        model.m03 += r03;
        final int r10 = (model.m10 >> 5) * (view.m00 >> 5) + (model.m11 >> 5) * (view.m10 >> 5) + (model.m12 >> 5) * (view.m20 >> 5);
        final int r11 = (model.m10 >> 5) * (view.m01 >> 5) + (model.m11 >> 5) * (view.m11 >> 5) + (model.m12 >> 5) * (view.m21 >> 5);
        final int r12 = (model.m10 >> 5) * (view.m02 >> 5) + (model.m11 >> 5) * (view.m12 >> 5) + (model.m12 >> 5) * (view.m22 >> 5);
        final int r13 = (model.m10 >> 5) * (view.m03 >> 5) + (model.m11 >> 5) * (view.m13 >> 5) + (model.m12 >> 5) * (view.m23 >> 5);
        model.m10 = r10;
        model.m11 = r11;
        model.m12 = r12;
        model.m13 += r13;
        final int r20 = (model.m20 >> 5) * (view.m00 >> 5) + (model.m21 >> 5) * (view.m10 >> 5) + (model.m22 >> 5) * (view.m20 >> 5);
        final int r21 = (model.m20 >> 5) * (view.m01 >> 5) + (model.m21 >> 5) * (view.m11 >> 5) + (model.m22 >> 5) * (view.m21 >> 5);
        final int r22 = (model.m20 >> 5) * (view.m02 >> 5) + (model.m21 >> 5) * (view.m12 >> 5) + (model.m22 >> 5) * (view.m22 >> 5);
        final int r23 = (model.m20 >> 5) * (view.m03 >> 5) + (model.m21 >> 5) * (view.m13 >> 5) + (model.m22 >> 5) * (view.m23 >> 5);
        model.m20 = r20;
        model.m21 = r21;
        model.m22 = r22;
        model.m23 += r23;
        // The caller's position is added last, so it is neither rotated nor scaled.
        Renderer3D.modelMatrix.translate(x, y, z);
        final int[][] mesh = (int[][])Renderer3D.models.elementAt(instance[0][0]);
        final int[] vertices = mesh[0];
        // projected keeps three ints per vertex: slot 2 receives the depth, and slots 0 and 1 the
        // two other transformed components.
        final int[] projected = new int[vertices.length];
        int offset = 0;
        while (offset < vertices.length) {
            // Vertices are shifted right by 5 before multiplying, so a 1024 coordinate times a
            // 1024 matrix entry gives 32 * 32 = 1024.
            final int vx = vertices[offset] >> 5;
            final int vy = vertices[offset + 1] >> 5;
            final int vz = vertices[offset + 2] >> 5;
            projected[offset + 2] = (model.m20 >> 5) * vx + (model.m21 >> 5) * vy + (model.m22 >> 5) * vz + model.m23;
            projected[offset + 1] = (model.m10 >> 5) * vx + (model.m11 >> 5) * vy + (model.m12 >> 5) * vz + model.m13;
            projected[offset] = (model.m00 >> 5) * vx + (model.m01 >> 5) * vy + (model.m02 >> 5) * vz + model.m03;
            offset += 3;
        }
        // perspective divide; the depth stays in place for sorting
        int position = projected.length;
        // Walks the vertices backward: each pass reads the depth from slot 2, then writes slot 1
        // and slot 0, and the next post-decrement lands on the previous vertex's depth. After
        // vertex 0 the test 0 > 0 ends the loop.
        while (position-- > 0) {
            int depth = projected[position--];
            // Clamping to Config.nearDepth keeps the divisor at or above that value for points at
            // or in front of it.
            if (depth < Config.nearDepth) {
                depth = Config.nearDepth;
            }
            // Slot 1 is centred on 120 and slot 0 on 200 with a factor of 80, e.g. a value of 512
            // at depth 2048 gives 120 + 512 * 80 / 2048 = 140.
            projected[position] = 120 + projected[position] * 80 / depth;
            position--;
            projected[position] = 200 + projected[position] * 80 / depth;
        }
        final int[] indices = mesh[1];
        final int[] colors = mesh[2];
        int bufferLength = 0;
        int index = 0;
        while (index < indices.length) {
            final int first = indices[index++] * 3;
            final int y0 = projected[first + 1];
            final int x0 = projected[first];
            final int depth0 = projected[first + 2];
            final int second = indices[index++] * 3;
            final int y1 = projected[second + 1];
            final int x1 = projected[second];
            // Depth is summed over the three vertices rather than averaged, since only its
            // ordering is used.
            final int depth01 = depth0 + projected[second + 2];
            final int third = indices[index] * 3;
            final int y2 = projected[third + 1];
            final int x2 = projected[third];
            final int depth = depth01 + projected[third + 2];
            // index still points at the third vertex, position 3t + 2, so index / 3 is the
            // triangle number t before the increment, e.g. positions 12, 13, 14 give triangle 4.
            final int color = colors[index++ / 3];
            if (y0 <= 0 && y0 >= 240) {
                continue;
            }
            if (x0 <= 0 && x0 >= 400) {
                continue;
            }
            if (y1 <= 0 && y1 >= 240) {
                continue;
            }
            if (x1 <= 0 && x1 >= 400) {
                continue;
            }
            if (y2 <= 0 && y2 >= 240) {
                continue;
            }
            if (x2 <= 0 && x2 >= 400) {
                continue;
            }
            // Each kept triangle takes eight consecutive ints, so the 2048-int buffer holds at
            // most 256 triangles per call.
            Renderer3D.triangleBuffer[bufferLength++] = y0;
            Renderer3D.triangleBuffer[bufferLength++] = x0;
            Renderer3D.triangleBuffer[bufferLength++] = y1;
            Renderer3D.triangleBuffer[bufferLength++] = x1;
            Renderer3D.triangleBuffer[bufferLength++] = y2;
            Renderer3D.triangleBuffer[bufferLength++] = x2;
            Renderer3D.triangleBuffer[bufferLength++] = color;
            Renderer3D.triangleBuffer[bufferLength++] = depth;
        }
        // sort triangles by summed depth so they are drawn back to front
        int outer = (bufferLength >> 3);
        // For each slot from the last down, every lower slot with a larger depth is swapped into
        // it. The slot therefore ends with the largest depth of 0..outer, and the buffer ends in
        // ascending depth order.
        while (outer-- > 0) {
            int inner = outer;
            while (inner-- > 0) {
                if (Renderer3D.triangleBuffer[(outer << 3) + 7] < Renderer3D.triangleBuffer[(inner << 3) + 7]) {
                    // Swaps move whole eight-int records, so coordinates, color and depth stay
                    // together.
                    int from = outer << 3;
                    int to = inner << 3;
                    int remaining = 8;
                    while (remaining-- > 0) {
                        final int temp = Renderer3D.triangleBuffer[from];
                        Renderer3D.triangleBuffer[from++] = Renderer3D.triangleBuffer[to];
                        Renderer3D.triangleBuffer[to++] = temp;
                    }
                }
            }
        }
        // Records are read from the end, so the largest summed depth is filled first and lower
        // depths paint over it. Within a record the ints come off in reverse order.
        while (bufferLength > 0) {
            // skip the depth entry
            --bufferLength;
            graphics.setColor(Renderer3D.triangleBuffer[--bufferLength]);
            final int lastX = Renderer3D.triangleBuffer[--bufferLength];
            final int lastY = Renderer3D.triangleBuffer[--bufferLength];
            final int middleX = Renderer3D.triangleBuffer[--bufferLength];
            final int middleY = Renderer3D.triangleBuffer[--bufferLength];
            final int firstX = Renderer3D.triangleBuffer[--bufferLength];
            // Output swaps axes: a stored slot 1 value y becomes screen x as 240 - y, and a stored
            // slot 0 value x becomes screen y. For example, y 120 and x 200 land at (120, 200).
            graphics.fillTriangle(240 - lastY, lastX, 240 - middleY, middleX, 240 - Renderer3D.triangleBuffer[--bufferLength], firstX);
        }
    }
}
