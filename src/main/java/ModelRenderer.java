/*
 * Loads triangle models from resources, keeps them in a static registry and draws them with a
 * fixed-point transform and perspective projection. registerModel returns a handle for a resource
 * id. reloadModels must run before drawModel uses that handle, because it fills the vertex, index
 * and colour slots. drawModel copies an instance's 12-int matrix into one shared renderer,
 * transforms and projects every vertex, then packs each triangle into a static buffer and fills it
 * with its colour.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Projects and fills flat-coloured triangle models. The matrix fields form a 3x4 transform in
 * 10-bit fixed point, with the translation in tx, ty and tz.
 */
public final class ModelRenderer implements Drawable2 {
	/**
	 * Each row holds three rotation or scale terms, then a translation, where 1024 stands for 1.0.
	 */
	private int m00, m01, m02, tx;
	private int m10, m11, m12, ty;
	private int m20, m21, m22 = 1024, tz;
	/**
	 * Each entry is int[4][] holding vertices, triangle indices, colours and a one-element id
	 * array; its position is the handle drawModel reads from instance[0][0].
	 */
	private static Vector models;
	/**
	 * drawModel reloads this one instance on every call, so all draws share its matrix state.
	 */
	private static ModelRenderer shared;
	/**
	 * Holds 8 ints per triangle, so at most 256 triangles fit in one draw.
	 */
	private static int[] polyBuffer;

	public ModelRenderer() {
		this.m11 = 1024;
		this.m00 = 1024;
		// m22 keeps the 1024 from its initializer, which completes the identity.
		this.tz = this.m21 = this.m20 = this.ty = this.m12 = this.m10 = this.tx = this.m02 = this.m01 = 0;
	}

	/**
	 * Reads row by row, in the order toArray writes and drawModel expects in instance[1].
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		this.m00 = stream.readInt();
		this.m01 = stream.readInt();
		this.m02 = stream.readInt();
		this.tx = stream.readInt();
		this.m10 = stream.readInt();
		this.m11 = stream.readInt();
		this.m12 = stream.readInt();
		this.ty = stream.readInt();
		this.m20 = stream.readInt();
		this.m21 = stream.readInt();
		this.m22 = stream.readInt();
		this.tz = stream.readInt();
	}

	public final int[] toArray() {
		int[] values;
		(values = new int[12])[0] = m00;
		values[1] = m01;
		values[2] = m02;
		values[3] = tx;
		values[4] = m10;
		values[5] = m11;
		values[6] = m12;
		values[7] = ty;
		values[8] = m20;
		values[9] = m21;
		values[10] = m22;
		values[11] = tz;
		return values;
	}

	/**
	 * A repeated id returns its existing index instead of adding a second entry.
	 */
	public static int registerModel(int id) {
		int index = models.size();
		while (index-- > 0) {
			if (((int[][]) models.elementAt(index))[3][0] == id) {
				return index;
			}
		}
		// slots 0..2 are filled by reloadModels, slot 3 holds the resource id
		int[][] entry = new int[4][];
		entry[3] = new int[] { id };
		models.addElement(entry);
		return models.size() - 1;
	}

	public static void reloadModels() {
		try {
			// Every registered id is flagged between two release calls before any bytes are
			// parsed.
			ResourceLoader.release();
			for (int index = models.size(); index-- > 0;) {
				int id = ((int[][]) models.elementAt(index))[3][0];
				ResourceLoader.setFlag(id, 1);
			}
			ResourceLoader.release();
			for (int index = models.size(); index-- > 0;) {
				int[][] entry;
				int[][] parsed = parseModel(ResourceLoader.getBytes((entry = (int[][]) models.elementAt(index))[3][0]), 1024);
				entry[0] = parsed[0];
				entry[1] = parsed[1];
				entry[2] = parsed[2];
				ResourceLoader.clearCache(entry[3][0], 3);
			}
		} catch (Exception e) {
		}
	}

	public static void clearModels() {
		models.removeAllElements();
	}

	private static int[][] parseModel(byte[] data, int unitScale) {
		int[][] model = new int[3][];
		try {
			DataInputStream stream;
			// The leading short is the vertex count, and each vertex takes three ints.
			model[0] = new int[(stream = new DataInputStream(new ByteArrayInputStream(data))).readShort() * 3];
			int length = model[0].length;
			int[] vertices = model[0];
			for (int index = 0; index < length; index += 3) {
				// Each short is rescaled so that 32767 maps to 1024; the second short goes to z,
				// and the third goes to y negated.
				vertices[index] = (stream.readShort() << 10) / Short.MAX_VALUE;
				vertices[index + 2] = (stream.readShort() << 10) / Short.MAX_VALUE;
				vertices[index + 1] = (-stream.readShort() << 10) / Short.MAX_VALUE;
			}
			short triangleCount = stream.readShort();
			model[1] = new int[triangleCount * 3];
			int[] indices = model[1];
			int index = 0;
			model[2] = new int[triangleCount];
			int[] colors = model[2];
			for (int triangle = 0; triangle < triangleCount; ++triangle) {
				// Indices are read unsigned, so they range over 0..255.
				indices[index++] = stream.readByte() & 255;
				indices[index++] = stream.readByte() & 255;
				indices[index++] = stream.readByte() & 255;
				colors[triangle] = stream.readInt();
			}
			stream.close();
		} catch (IOException e) {
		}
		return model;
	}

	public static void drawModel(Graphics graphics, int[][] instance, int dx, int dy, int dz) {
		ModelRenderer renderer = shared;
		int[] matrix = instance[1];
		renderer.m00 = matrix[0];
		renderer.m01 = matrix[1];
		renderer.m02 = matrix[2];
		renderer.tx = matrix[3];
		renderer.m10 = matrix[4];
		renderer.m11 = matrix[5];
		renderer.m12 = matrix[6];
		renderer.ty = matrix[7];
		renderer.m20 = matrix[8];
		renderer.m21 = matrix[9];
		renderer.m22 = matrix[10];
		renderer.tz = matrix[11];
		renderer.tx += dx;
		renderer.ty += dy;
		renderer.tz += dz;
		int[][] model = (int[][]) models.elementAt(instance[0][0]);
		int[] vertices = model[0];
		int[] projected = new int[vertices.length];
		int index = 0;
		for (int count = vertices.length / 3; count-- > 0;) {
			// Both factors drop 5 bits, so 32 times 32 gives 1024. With the identity, x = 1024
			// yields 1024 + tx at the vertex scale.
			int x = vertices[index++] >> 5;
			int y = vertices[index++] >> 5;
			int z = vertices[index] >> 5;
			// index is on z here, and results are written z, y, x while stepping back to the
			// vertex start.
			projected[index--] = (renderer.m20 >> 5) * x + (renderer.m21 >> 5) * y + (renderer.m22 >> 5) * z + renderer.tz;
			projected[index--] = (renderer.m10 >> 5) * x + (renderer.m11 >> 5) * y + (renderer.m12 >> 5) * z + renderer.ty;
			projected[index] = (renderer.m00 >> 5) * x + (renderer.m01 >> 5) * y + (renderer.m02 >> 5) * z + renderer.tx;
			index += 3;
		}
		// perspective divide by the depth, clamped to the near limit
		int length = projected.length;
		while (length-- > 0) {
			int depth;
			// The z slot keeps the unclamped depth; only the divisor is clamped.
			if ((depth = projected[length--]) < Config.nearDepth) {
				depth = Config.nearDepth;
			}
			// Example: y = 512 at depth 1024 gives 88 + 29 = 117; x uses the same factor 58 around
			// 132.
			projected[length] = 88 + projected[length] * 58 / depth;
			length--;
			projected[length] = 132 + projected[length] * 58 / depth;
		}
		int[] indices = model[1];
		int[] colors = model[2];
		int out = 0;
		int position = 0;
		while (position < indices.length) {
			int vertex = indices[position++] * 3;
			// y goes in before x for each corner, so popping from the end gives fillTriangle x, y
			// order.
			polyBuffer[out++] = projected[vertex + 1];
			polyBuffer[out++] = projected[vertex];
			int depthSum = projected[vertex + 2];
			vertex = indices[position++] * 3;
			polyBuffer[out++] = projected[vertex + 1];
			polyBuffer[out++] = projected[vertex];
			depthSum += projected[vertex + 2];
			vertex = indices[position] * 3;
			polyBuffer[out++] = projected[vertex + 1];
			polyBuffer[out++] = projected[vertex];
			depthSum += projected[vertex + 2];
			// position is 3t+2 here, so position / 3 is triangle t.
			polyBuffer[out++] = colors[position++ / 3];
			polyBuffer[out++] = depthSum;
		}
		// Triangles are drawn last to first, skipping the depth sum, so earlier triangles end up
		// on top.
		while (out > 0) {
			--out;
			graphics.setColor(polyBuffer[--out]);
			graphics.fillTriangle(polyBuffer[--out], polyBuffer[--out], polyBuffer[--out], polyBuffer[--out], polyBuffer[--out], polyBuffer[--out]);
		}
	}

	static {
		models = new Vector();
		shared = new ModelRenderer();
		polyBuffer = new int[2048];
	}
}
