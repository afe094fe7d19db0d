/*
 * Abstract base for racer sprites, plus a static cache of sprite images shared by all racers.
 * Subclasses supply onSideHit, onSidePush and render; the base gives them saveBounds, which
 * keeps this frame's and last frame's bounding box, and initStats, which derives the gear speed,
 * gear force and steer angle tables from one stats row. On the static side, loadAll must run before any draw
 * method: it loads base images and anchor offsets through ResourceLoader, builds scaled copies at
 * three smaller sizes and mirrored copies, and the draw methods then pick an image by frame modulo
 * its count and subtract its anchor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Racer implements Drawable2 {
   public int position;
   public int sideSpeed;
   public int force;
   public int lateralPos;
   protected int speed;
   protected int slip;
   /**
    * rightEdge, leftEdge, top and bottom form the current box set by saveBounds; the prev fields
    * hold the box from the call before.
    */
   private int rightEdge;
   private int leftEdge;
   public int top;
   public int bottom;
   public int prevRight;
   public int prevLeft;
   public int prevTop;
   public int prevBottom;
   protected int steerAngle;
   protected int steerStep;
   protected int driftDir;
   protected int throttle;
   protected int steer;
   protected int driftRequest;
   protected int segmentIdx;
   protected int segmentEnd;
   protected int heightBase;
   protected int lastGround;
   protected int altitude;
   protected int verticalSpeed;
   /**
    * Makes saveBounds use the vertical half-extent 192 rather than 149.
    */
   protected boolean drifting;
   public int maxSpeed;
   public int driftDrag;
   protected int gear;
   protected int acceleration;
   protected int brakeForce;
   /**
    * Serves as the countdown in initStats and is left at -1 when it ends.
    */
   protected int rpm;
   protected int state;
   protected int[] stats;
   protected int[] steerAngleLimits;
   protected boolean launchBoost = false;
   protected int[] gearSpeeds;
   protected int[] gearForces;
   protected int boost;
   protected int comboTimer;
   protected int boostLevel;
   protected int pendingNitro;
   protected int nitro;
   protected int driftPose = 0;
   /**
    * Fractions of maxSpeed in 1/1024 units that initStats turns into steerAngleLimits; 896
    * gives seven eighths of maxSpeed.
    */
   private static int[] angleLimitFactors = new int[]{1024, 896, 640, 384, 1, 0};
   public static final int[][] cars = new int[][]{{185, 458987, 0, 0, 131276, 351, 283, 7}, {186, 458995, 0, 0, 131276, 352, 284, 2}, {187, 459003, 1, 1, 131276, 350, 285, 3}, {191, 458987, 0, 0, 131276, 351, 283, 4}, {192, 458995, 0, 0, 131276, 352, 284, 5}, {193, 459003, 1, 1, 131276, 350, 285, 6}, {191, 459011, 0, 0, 131276, 353, 286, 10}, {192, 459019, 0, 0, 131276, 355, 288, 1}, {193, 459027, 1, 2, 131276, 354, 287, 9}, {197, 458987, 0, 0, 131276, 351, 283, 8}, {198, 458995, 0, 0, 131276, 352, 284, 9}, {199, 459003, 1, 1, 131276, 350, 285, 7}, {197, 459011, 0, 0, 131276, 353, 286, 1}, {198, 459019, 0, 0, 131276, 355, 288, 2}, {199, 459027, 1, 2, 131276, 354, 287, 3}};
   /**
    * Same rows as cars with the first column raised by 3; only row 10 also differs in its last
    * column, 0 instead of 9.
    */
   public static final int[][] rivalCars = new int[][]{{188, 458987, 0, 0, 131276, 351, 283, 7}, {189, 458995, 0, 0, 131276, 352, 284, 2}, {190, 459003, 1, 1, 131276, 350, 285, 3}, {194, 458987, 0, 0, 131276, 351, 283, 4}, {195, 458995, 0, 0, 131276, 352, 284, 5}, {196, 459003, 1, 1, 131276, 350, 285, 6}, {194, 459011, 0, 0, 131276, 353, 286, 10}, {195, 459019, 0, 0, 131276, 355, 288, 1}, {196, 459027, 1, 2, 131276, 354, 287, 9}, {200, 458987, 0, 0, 131276, 351, 283, 8}, {201, 458995, 0, 0, 131276, 352, 284, 0}, {202, 459003, 1, 1, 131276, 350, 285, 7}, {200, 459011, 0, 0, 131276, 353, 286, 1}, {201, 459019, 0, 0, 131276, 355, 288, 2}, {202, 459027, 1, 2, 131276, 354, 287, 3}};
   /**
    * The second top-level entry matches the first except that its first group lists frames 12 to
    * 21 where the first lists 0 to 9.
    */
   public static int[][][][] animTable = new int[][][][]{{{{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}}, {{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}}, {{10}, {11}}, {new int[0]}, {new int[0]}, {new int[0]}}, {{{12, 13}, {14}, {15, 16, 17}, {18}, {19, 20, 21}}, {{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}}, {{10}, {11}}, {new int[0]}, {new int[0]}, {new int[0]}}};
   public static int[][][] overlayTables = new int[][][]{{{0, 1, 2}, {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]}, {{3, 4, 5}, {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]}, {{3, 4, 5}, {3, 4, 5}, new int[0], new int[0], new int[0], new int[0]}};
   /**
    * Two ints per effect image, an x and a y anchor, at index times two.
    */
   private static int[][] effectAnchors;
   private static Image[][] effectImages;
   /**
    * sparkImages and bigSparkImages are indexed by size level, then frame; level 0 is loaded and
    * levels 1 to 3 are scaled copies made in loadAll.
    */
   private static Image[][] sparkImages;
   private static int[][][] sparkOffsets;
   private static Image[][] bigSparkImages;
   private static int[][][] bigSparkOffsets;
   private static Image[] brakeLightImages;
   private static int[] brakeLightOffsets;
   /**
    * Entries 0 to 3 are loaded frames and 4 to 7 their mirror images.
    */
   private static Image[] smokeFrames;
   private static int[] smokeAnchors;

   /**
    * Below 3 gives 3, above 8 gives 1, and 3 to 8 give 2; for example 5 gives 2.
    */
   public static int classifyDifficulty(int value) {
      return value < 3?3:(value > 8?1:2);
   }

   protected void saveBounds() {
      // Each previous edge is copied before its current one is recomputed, so last frame's box
      // survives. The half-width is always 128; with lateralPos 1000 and drifting, top becomes 808
      // and bottom 1192.
      this.prevTop = this.top;
      this.top = this.lateralPos - (this.drifting?192:149);
      this.prevBottom = this.bottom;
      this.bottom = this.lateralPos + (this.drifting?192:149);
      this.prevRight = this.rightEdge;
      this.rightEdge = this.position + 128;
      this.prevLeft = this.leftEdge;
      this.leftEdge = this.position - 128;
   }

   public abstract void onSideHit(boolean rightSide, boolean withSmoke);

   public abstract void onSidePush(boolean rightSide, boolean withSmoke);

   public abstract void render(Graphics g, int x, int y);

   public static int[] loadTable(int id) {
      try {
         // Flags the resource, reads its first eight ints in order, then clears its cache entry;
         // any exception, such as a short resource, yields null instead of a partial table.
         int[] table = new int[8];
         ResourceLoader.release();
         ResourceLoader.setFlag(id, 1);
         ResourceLoader.release();
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(id)));

         for(int n = 0; n < 8; ++n) {
            table[n] = stream.readInt();
         }

         stream.close();
         ResourceLoader.clearCache(id, 3);
         return table;
      } catch (Exception e) {
         return null;
      }
   }

   protected final void initStats(int[] data) {
      this.stats = data;
      // data[0] halves into maxSpeed, data[1] becomes the last force entry, data[3] is the table
      // length and must be at least 1, and data[6] picks driftDrag, unknown values falling back to
      // 1536.
      this.maxSpeed = data[0] / 2;
      this.gearSpeeds = new int[data[3]];
      this.gearForces = new int[data[3]];
      int drag;
      switch(this.stats[6]) {
      case 0:
         drag = 1536;
         break;
      case 1:
         drag = 1843;
         break;
      case 2:
         drag = 1228;
         break;
      default:
         drag = 1536;
      }

      this.driftDrag = drag;
      this.rpm = this.gearSpeeds.length - 1;
      // Example: data[0] 2100 and data[3] 3 give maxSpeed 1050 and gear speeds 500, 850, 1200.
      // Each earlier force is the later force times the later speed over the earlier speed, so
      // force times speed stays about constant; a gear speed of zero would divide by zero.
      this.gearSpeeds[this.rpm] = this.maxSpeed * 24 / 21;
      this.gearForces[this.rpm] = this.stats[1];

      while(this.rpm-- > 0) {
         this.gearSpeeds[this.rpm] = this.gearSpeeds[this.rpm + 1] - this.maxSpeed / this.stats[3];
         this.gearForces[this.rpm] = this.gearForces[this.rpm + 1] * this.gearSpeeds[this.rpm + 1] / this.gearSpeeds[this.rpm];
      }

      this.steerAngleLimits = new int[angleLimitFactors.length];
      int n = this.steerAngleLimits.length;

      while(n-- > 0) {
         // With maxSpeed 1050 the limits are 1050, 918, 656, 393, 1 and 0, and steerStep is 43.
         this.steerAngleLimits[n] = angleLimitFactors[n] * this.maxSpeed >> 10;
      }

      this.steerStep = this.steerAngleLimits[0] / 24;
   }

   public static void drawSpark(Graphics g, int x, int y, int frame) {
      // frame must not be negative, or the remainder indexes out of range. Transform 5 is the
      // Sprite 90-degree rotation, and the destination takes y minus the y offset as its x and x
      // minus the x offset as its y, so caller coordinates are swapped onto the rotated screen;
      // anchor 0 means top-left.
      int index = frame % sparkImages[0].length;
      g.drawRegion(sparkImages[0][index], 0, 0, sparkImages[0][index].getWidth(), sparkImages[0][index].getHeight(), 5, y - sparkOffsets[0][index][1], x - sparkOffsets[0][index][0], 0);
   }

   public static void drawScaledSpark(Graphics g, int x, int y, int frame, int size) {
      // As drawSpark, with size choosing scale level 0 to 3.
      int index = frame % sparkImages[size].length;
      g.drawRegion(sparkImages[size][index], 0, 0, sparkImages[size][index].getWidth(), sparkImages[size][index].getHeight(), 5, y - sparkOffsets[size][index][1], x - sparkOffsets[size][index][0], 0);
   }

   public static void drawBigSpark(Graphics g, int x, int y, int frame) {
      // As drawSpark, but from the three-frame bigSparkImages set.
      int index = frame % bigSparkImages[0].length;
      g.drawRegion(bigSparkImages[0][index], 0, 0, bigSparkImages[0][index].getWidth(), bigSparkImages[0][index].getHeight(), 5, y - bigSparkOffsets[0][index][1], x - bigSparkOffsets[0][index][0], 0);
   }

   public static void drawScaledBigSpark(Graphics g, int x, int y, int frame, int size) {
      int index = frame % bigSparkImages[size].length;
      g.drawRegion(bigSparkImages[size][index], 0, 0, bigSparkImages[size][index].getWidth(), bigSparkImages[size][index].getHeight(), 5, y - bigSparkOffsets[size][index][1], x - bigSparkOffsets[size][index][0], 0);
   }

   // Sets 0..5 are loaded; sets 10..5 are their mirrored counterparts.
   private static void loadEffects() throws IOException {
      int[][] ids = new int[][]{{167, 168, 169}, {167, 168, 169}, {166}, {165}, {163, 164}, {160, 161, 162}};
      effectImages = new Image[11][];
      effectAnchors = new int[11][];
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(170)));

      for(int set = 0; set < 6; ++set) {
         // Sets 0 and 1 list the same ids but are kept as separate sets; set 5 maps to 10 - 5 = 5,
         // itself, so it gets no mirrored copy.
         int mirrored = 10 - set;
         effectImages[set] = new Image[ids[set].length];
         effectAnchors[set] = new int[effectImages[set].length << 1];
         if(mirrored != set) {
            effectAnchors[mirrored] = new int[effectAnchors[set].length];
            effectImages[mirrored] = new Image[ids[set].length];
         }

         for(int n = 0; n < effectImages[set].length; ++n) {
            // The stream gives two ints per image in set order, so reads must follow the same
            // order as the image loads.
            effectAnchors[set][n << 1] = stream.readInt();
            effectAnchors[set][(n << 1) + 1] = stream.readInt();
            effectImages[set][n] = ResourceLoader.getImage(ids[set][n]);
            if(mirrored != set) {
               effectImages[mirrored][n] = mirror(effectImages[set][n]);
               // A mirrored x anchor is measured from the other side: width 32 and x 10 give 22; y
               // stays the same.
               effectAnchors[mirrored][n << 1] = effectImages[set][n].getWidth() - effectAnchors[set][n << 1];
               effectAnchors[mirrored][(n << 1) + 1] = effectAnchors[set][(n << 1) + 1];
            }
         }
      }

      stream.close();
      ResourceLoader.markRange(655520, 3);
      ResourceLoader.release();
   }

   public static void drawBoostFlame(Graphics g, int x, int y, int set, int frame) {
      int index = frame % effectImages[set].length;
      // The stored y counts from the bottom: with height 40 and y 10 the drawn position is y - 30,
      // before rotation maps it.
      g.drawRegion(effectImages[set][index], 0, 0, effectImages[set][index].getWidth(), effectImages[set][index].getHeight(), 5, y - (effectImages[set][index].getHeight() - effectAnchors[set][(index << 1) + 1]), x - effectAnchors[set][index << 1], 0);
   }

   private static void loadBrakeLights() throws IOException {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(174)));
      int[] ids = new int[]{171, 172, 173};
      brakeLightImages = new Image[ids.length];
      brakeLightOffsets = new int[ids.length << 1];

      for(int n = 0; n < brakeLightImages.length; ++n) {
         brakeLightImages[n] = ResourceLoader.getImage(ids[n]);
         brakeLightOffsets[n << 1] = stream.readInt();
         brakeLightOffsets[(n << 1) + 1] = stream.readInt();
      }

      stream.close();
      ResourceLoader.markRange(196779, 3);
      ResourceLoader.release();
   }

   public static void drawBrakeLight(Graphics g, int x, int y, int frame) {
      int index = frame % brakeLightImages.length;
      // Unlike the other draw methods this one is not rotated; anchor 20 is TOP | LEFT.
      g.drawImage(brakeLightImages[index], x - brakeLightOffsets[index << 1], y - brakeLightOffsets[(index << 1) + 1], 20);
   }

   // The second half of smokeFrames holds mirrored copies of the first half.
   private static void loadSmokeFrames() {
      int[] ids = new int[]{175, 176, 177, 178};
      smokeFrames = new Image[ids.length << 1];
      smokeAnchors = new int[smokeFrames.length << 1];

      for(int n = 0; n < ids.length; ++n) {
         smokeFrames[n] = ResourceLoader.getImage(ids[n]);
         smokeAnchors[n << 1] = smokeFrames[n].getWidth();
         smokeAnchors[(n << 1) + 1] = smokeFrames[n].getHeight() / 2;
         smokeFrames[ids.length + n] = mirror(smokeFrames[n]);
         // Shift binds looser than addition, so this index is (ids.length + n) << 1. Mirrored
         // frames anchor at x 0 where originals anchor at their full width, keeping the same
         // vertical centre.
         smokeAnchors[ids.length + n << 1] = 0;
         smokeAnchors[(ids.length + n << 1) + 1] = smokeFrames[n].getHeight() / 2;
      }

      ResourceLoader.markRange(196783, 3);
      ResourceLoader.release();
   }

   public static void drawSmoke(Graphics g, int x, int y, int frame, boolean flipped) {
      // Frames wrap within the first half and flipped moves into the mirrored half: frame 6
      // flipped gives 2 + 4 = 6.
      int index = frame % (smokeFrames.length / 2);
      if(flipped) {
         index += smokeFrames.length / 2;
      }

      g.drawRegion(smokeFrames[index], 0, 0, smokeFrames[index].getWidth(), smokeFrames[index].getHeight(), 5, y - smokeAnchors[(index << 1) + 1], x - smokeAnchors[index << 1], 0);
   }

   public static void loadAll() {
      // Any exception ends loading silently, leaving the arrays of later steps null.
      try {
         ResourceLoader.setFlagRange(327834, 2);
         ResourceLoader.setFlag(159, 1);
         ResourceLoader.setFlagRange(655520, 2);
         ResourceLoader.setFlag(170, 1);
         ResourceLoader.setFlagRange(196779, 2);
         ResourceLoader.setFlag(174, 1);
         ResourceLoader.setFlagRange(196783, 2);
         ResourceLoader.setFlag(203, 2);
         ResourceLoader.release();
         sparkImages = new Image[4][2];
         sparkOffsets = new int[4][2][];
         bigSparkImages = new Image[4][3];
         bigSparkOffsets = new int[4][3][];
         // Two offset ints per base image, read in the same order as the five images below.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(159)));
         sparkImages[0][0] = ResourceLoader.getImage(157);
         sparkOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
         sparkImages[0][1] = ResourceLoader.getImage(158);
         sparkOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};
         bigSparkImages[0][0] = ResourceLoader.getImage(154);
         bigSparkOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
         bigSparkImages[0][1] = ResourceLoader.getImage(155);
         bigSparkOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};
         bigSparkImages[0][2] = ResourceLoader.getImage(156);
         bigSparkOffsets[0][2] = new int[]{stream.readInt(), stream.readInt()};
         stream.close();
         ResourceLoader.markRange(327834, 3);
         ResourceLoader.release();
         // Scale factors in 1/1024 units for size levels 0..3.
         int[] factors = new int[]{1024, 682, 512, 256};

         // Level 2 halves everything: a 64-pixel image becomes 32 pixels and an offset of 30
         // becomes 15.
         for(int level = 1; level < 4; ++level) {
            int n = sparkImages[level].length;

            while(n-- > 0) {
               sparkImages[level][n] = scaleImage(sparkImages[0][n], factors[level]);
               sparkOffsets[level][n] = new int[]{sparkOffsets[0][n][0] * factors[level] >> 10, sparkOffsets[0][n][1] * factors[level] >> 10};
            }

            n = bigSparkImages[level].length;

            while(n-- > 0) {
               bigSparkImages[level][n] = scaleImage(bigSparkImages[0][n], factors[level]);
               bigSparkOffsets[level][n] = new int[]{bigSparkOffsets[0][n][0] * factors[level] >> 10, bigSparkOffsets[0][n][1] * factors[level] >> 10};
            }
         }

         loadEffects();
         loadBrakeLights();
         loadSmokeFrames();
      } catch (Exception e) {
         return;
      }
   }

   // Flips the image horizontally using the shared pixel buffer.
   public static Image mirror(Image image) {
      // Overwrites the shared Buffers.pixelBuffer, which must hold width times height ints and
      // must not be in use elsewhere meanwhile. Each row is reversed end for end; with an odd
      // width the middle pixel stays put.
      int[] pixels = Buffers.pixelBuffer;
      int width = image.getWidth();
      int height = image.getHeight();
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      int rowStart = 0;
      int row = height;

      while(row-- > 0) {
         int left = rowStart;
         int right = rowStart + width - 1;
         int half = width / 2;

         while(half-- > 0) {
            int pixel = pixels[left];
            pixels[left++] = pixels[right];
            pixels[right--] = pixel;
         }

         rowStart += width;
      }

      // Alpha is kept, so transparent pixels stay transparent.
      return Image.createRGBImage(pixels, width, height, true);
   }

   // Nearest-neighbour scaling by factor / 1024.
   private static Image scaleImage(Image image, int factor) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = Buffers.pixelBuffer;
      int scaledWidth = width * factor >> 10;
      int scaledHeight = height * factor >> 10;
      // The source is copied in after the target area of scaledWidth times scaledHeight, so
      // writing scaled pixels from index 0 never overwrites unread source pixels; the buffer must
      // hold both areas.
      int sourceOffset = scaledWidth * scaledHeight;
      image.getRGB(pixels, sourceOffset, width, 0, 0, width, height);

      for(int row = 0; row < scaledHeight; ++row) {
         // The nearest source row is row * height / scaledHeight: scaling 64 rows to 32, target
         // row 5 reads source row 10; columns map the same way.
         int sourceRow = sourceOffset + row * height / scaledHeight * width;
         int target = row * scaledWidth;

         for(int column = 0; column < scaledWidth; ++column) {
            pixels[target++] = pixels[sourceRow + column * width / scaledWidth];
         }
      }

      return Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
   }

   public static Image loadImage(int id, int preset) {
      byte[] data = ResourceLoader.getBytes(id);
      // The raw bytes are tinted with the preset's three values before decoding, so each preset
      // gives a differently coloured image from one resource.
      FixedMath.tint(data, Config.colorTable[preset][0], Config.colorTable[preset][1], Config.colorTable[preset][2]);
      return Image.createImage(data, 0, data.length);
   }
}
