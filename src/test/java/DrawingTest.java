import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race drawing, on a race started from the race menu and held in the in-race menu: models,
 * sprites, span sprites, roadside meshes, the track map and the computer cars, drawn into an image
 * (read back pixel by pixel) or into a Graphics that notes where each picture goes.
 */
public class DrawingTest {
    private static final int WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void raceHeldInItsMenu() throws Exception {
        Emu.toRaceHeldInItsMenu();
    }

    /** A model triangle around the origin at depth 1024 covers the screen centre (132, 88). */
    @Test
    public void modelIsDrawnAroundTheScreenCentre() throws Exception {
        int model = ModelRenderer.registerModel(-17);
        int[][] entry = (int[][]) ((Vector) MenuNav.get(ModelRenderer.class, "models")).elementAt(model);
        entry[0] = new int[] {-512, -512, 0, 512, -512, 0, 0, 512, 0};
        entry[1] = new int[] {0, 1, 2};
        entry[2] = new int[] {0xFF0000};
        Image img = Image.createImage(240, 400);
        ModelRenderer.drawModel(img.getGraphics(), new int[][] {{model}, {1024, 0, 0, 0, 0, 1024, 0, 0, 0, 0, 1024, 1024}}, 0, 0, 0);
        assertEquals(0xFFFF0000, pixel(img, 132, 88));
    }

    /** A sprite standing below the clip line shows its upper part, in its own place, up to the line. */
    @Test
    public void spriteCutAtTheClipLineStaysInPlace() {
        Image img = Image.createImage(240, 400);
        // 20 wide and 40 high, bottom at (200, 200), cut at 180: rows 161..180, screen x 60..79.
        new Sprite(0, -1, 0, 0, 20, 40, 0, 0xFF0000FF).drawSprite(img.getGraphics(), 1024, 200, 200, 180);
        assertEquals(0xFF0000FF, pixel(img, 70, 200));
        assertEquals(WHITE, pixel(img, 50, 200));
    }

    /** A span sprite 200 long and 120 high fills the whole scratch buffer (24000). */
    @Test
    public void spanSpriteAsLargeAsTheBufferIsDrawn() {
        Image img = Image.createImage(240, 400);
        new Sprite(0, -1, 0, 0, 200, 120, 0, 0xFF00FF00).drawSpanSprite(img.getGraphics(), 1024, 100, 200, 1024, 300, 200, 240);
        assertEquals(0xFF00FF00, pixel(img, 100, 200));
    }

    /** A textured span sprite whose far end is too far away to have height, either way round. */
    @Test
    public void texturedSpanSpriteWithAFarEndOfNoHeightIsDrawn() {
        Sprite s = new Sprite(0, 41, 0, 0, 40, 40, 0);
        Sprite.loadTextures();
        Graphics g = Image.createImage(240, 400).getGraphics();
        s.drawSpanSprite(g, 1024, 300, 200, 16, 100, 150, 240);
        s.drawSpanSprite(g, 1024, 100, 200, 16, 300, 150, 240);
    }

    /** On the nearest strip, two near-edge points of a mesh at one height fill the strip below them down to the screen edge. */
    @Test
    public void closedMeshFillsDownToTheScreenEdge() throws Exception {
        RoadSegment seg = new RoadSegment(512, 0, 0);
        seg.addScenery(0, 0);
        int[][] mesh = null;
        Vector meshes = (Vector) MenuNav.get(RoadSegment.class, "meshes");
        for (int i = 0; i < meshes.size(); i++) {
            if (((int[][]) meshes.elementAt(i))[0][0] == 90) {
                mesh = (int[][]) meshes.elementAt(i);
            }
        }
        int groups = mesh[0][1];
        int[] points = mesh[1];
        mesh[0][1] = 1;
        // colour, near edge, along, across: (200, 100), then (150, 150) and (250, 150)
        mesh[1] = new int[] {0x3366FF, 0, 0, -50, 0x3366FF, 0, -50, 0, 0x3366FF, 0, 50, 0};
        try {
            Image img = Image.createImage(240, 400);
            seg.render(img.getGraphics(), 200, 150, 0, 0, 1024, 0, false, 240, true);
            // landscape (200, 200) lies below the run at height 150
            assertEquals(0xFF3366FF, pixel(img, 40, 200));
        } finally {
            mesh[0][1] = groups;
            mesh[1] = points;
        }
    }

    /** The map of a track whose length is not a multiple of 512 (here 100 more). */
    @Test
    public void mapOfATrackOfAnyLength() throws Exception {
        RoadSegment extra = new RoadSegment(100, 0, 0);
        RoadSegment.addSegment(extra);
        try {
            assertNotNull(RoadSegment.renderMap(0));
        } finally {
            ((Vector) MenuNav.get(RoadSegment.class, "segments")).removeElement(extra);
            MenuNav.set(RoadSegment.class, "totalLength", Integer.valueOf(RoadSegment.getTotalLength() - 100));
        }
    }

    /**
     * A computer car cut by a screen edge keeps its place: cut at the bottom of the portrait
     * screen, it reaches the edge; cut at the bottom of the landscape picture, its top stays where
     * a 16-pixel jump shows it uncut, 16 pixels higher.
     */
    @Test
    public void carCutByAScreenEdgeStaysInPlace() throws Exception {
        RacerCar car = car();
        Rec rec = new Rec();
        car.render(rec, car.position - 160, 300);
        int[] cut = rec.rgb.get(0);
        assertEquals(400, cut[1] + cut[3], 1);

        rec = new Rec();
        car.altitude = 16 * 16 * 1024;
        car.render(rec, car.position - 160, 0);
        car.altitude = 0;
        car.render(rec, car.position - 160, 0);
        int[] whole = rec.rgb.get(0);
        cut = rec.rgb.get(1);
        assertTrue("cut at the landscape bottom", cut[2] < whole[2]);
        assertEquals(whole[0] + whole[2] - 16, cut[0] + cut[2]);
    }

    /** A drifting car's parts sit on their hotspots' rows: row 0 at the car's top, the last row at its bottom. */
    @Test
    public void driftPartsSitOnTheirHotspotRows() throws Exception {
        RacerCar car = car();
        int[][] pixels = (int[][]) MenuNav.field(car, "layerPixels");
        int[] widths = (int[]) MenuNav.field(car, "layerWidths");
        int[][] hotspots = (int[][]) MenuNav.field(car, "layerHotspots");
        int[][] rows = new int[3][];
        for (int k = 0; k < 3; k++) {
            rows[k] = new int[] {10, 0, 10, pixels[k].length / widths[k]};
        }
        setField(car, "layerHotspots", rows);
        car.drifting = true;
        Rec rec = new Rec();
        try {
            car.render(rec, car.position - 400, 0);
        } finally {
            car.drifting = false;
            setField(car, "layerHotspots", hotspots);
        }
        int[] body = rec.rgb.get(0);
        assertEquals(2, rec.parts.size());
        assertEquals(body[2], rec.parts.get(0)[0] - rec.parts.get(1)[0]);
    }

    /** Computer car 0 on the ground, straight, in the middle of the road, 2000 along the track. */
    private static RacerCar car() throws Exception {
        RacerCar car = (RacerCar) ((Racer[]) MenuNav.get(Config.class, "aiCars"))[0];
        car.position = 2000;
        car.lateralPos = 0;
        car.steerAngle = 0;
        car.drifting = false;
        car.altitude = 0;
        car.lastGround = 0;
        return car;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static int pixel(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /** Notes each drawRGB (x, y, width, height) and each drawRegion (x, y); draws nothing. */
    static final class Rec extends Graphics {
        final List<int[]> rgb = new ArrayList<int[]>();
        final List<int[]> parts = new ArrayList<int[]>();

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawRGB(int[] data, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
            rgb.add(new int[] {x, y, width, height});
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            parts.add(new int[] {x, y});
        }
    }
}
