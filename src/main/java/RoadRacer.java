/*
 * Drives and draws a computer-controlled racer. The constructor builds three half-resolution pixel
 * tables from resource images, stamping an overlay onto the first, and cloneFor gives further
 * racers the same tables. Each frame update(ahead, behind) runs, in modes 2 and 3, the steering,
 * drift, boost, gear and speed model over fields shared with BaseSprite, with trackPos as the
 * distance along the Track; mode 1 only builds throttle. render projects the racer
 * onto the road ahead of the camera and scales a table chosen by viewing angle into
 * MainCanvas.pixelBuffer. reset must run before the first update, and setMode(2) starts racing.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRacer extends BaseSprite {

   /**
    * Row-major samples per level at half the source image's size; a level's row count is its
    * length divided by sampleWidths[level].
    */
   private int[][] sampleTables;
   private int[] sampleWidths;
   /**
    * render takes the highest level whose threshold exceeds the view value: below 341 gives level
    * 2, below 1024 level 1, anything else level 0.
    */
   private static int[] defaultThresholds = new int[]{2048, 1024, 341};
   private int[] levelThresholds;
   /**
    * Level L loads image resource resBase + 2 - L.
    */
   private static int[] indexOffsets = new int[]{0, 1, 2};
   /**
    * Level drawn by the last render, and the frames left before render may switch it.
    */
   private int drawnLevel;
   private int levelHoldFrames;
   /**
    * Lane the racer steers towards; the picks below keep it near ±377, inside the ±576 walls.
    */
   private int steerTarget;
   /**
    * Curvature of the next segment when beyond ±5120, else 0; grip below it starts a drift.
    */
   private int driftCurve;
   /**
    * Multiplier from 1 to 3 on the 1048576 step boostCharge must reach before a boost fires;
    * rerolled after each boost.
    */
   private int randomTier;
   /**
    * Set once the next segment's lane choice is made and cleared when segIndex advances, so the
    * choice runs once per segment.
    */
   private boolean laneChosen = false;
   /**
    * Counts low-grip frames up to the drift start, then counts down to end the drift.
    */
   private int driftCounter;
   /**
    * Stops the 1-in-4 lane change towards a racer behind from repeating until that racer leaves
    * range.
    */
   private boolean blockTried = false;
   private int grip;
   private int leadOffset;
   private int updateCount;


   /**
    * Places the racer stopped on segment 0 in mode 0. If trackPos lies beyond segment 0, the first
    * driving update walks segIndex and segEnd forward until segEnd passes the look-ahead point.
    * steerTarget starts at the current lane so the racer does not swerve at the start.
    */
   public final void reset(int trackPos, int centerX) {
      this.trackPos = trackPos;
      super.driveForce = 0;
      super.speed = 0;
      this.centerX = centerX;
      this.phase = 0;
      this.steerDir = 0;
      this.segIndex = 0;
      this.segEnd = Track.segment(this.segIndex).length;
      this.drifting = false;
      this.gearIndex = 0;
      this.torque = 0;
      this.cruiseSpeed = 0;
      this.throttle = 0;
      this.mode = 0;
      super.lateralSpeed = 0;
      this.lean = 0;
      super.boostCharge = 0;
      this.steerTarget = this.centerX;
      this.randomTier = MathUtil.nextRandom() % 3 + 1;
      this.updateCount = 0;
      this.levelHoldFrames = 0;
      this.drawnLevel = 0;
   }

   /**
    * Used only by cloneFor; it loads no images, so the caller supplies config and the shared
    * tables.
    */
   private RoadRacer(int leadOffset) {
      this.leadOffset = leadOffset;
   }

   /**
    * Any exception while loading is caught, so construction always finishes with the default
    * thresholds and leadOffset set.
    */
   public RoadRacer(int kind, int leadOffset, int variant) {
      this.setConfig(BaseSprite.loadConfig(BaseSprite.rivalCars[kind][0]));

      try {
         int resBase = BaseSprite.rivalCars[kind][1];
         ResourceManager.setFlagRange(resBase, 1);
         int overlayId = BaseSprite.frameLayouts[BaseSprite.rivalCars[kind][2]][0][1][0];
         ResourceManager.setFlags(1376431 + overlayId, 2);
         ResourceManager.close();
         // Resource resBase + 4 holds two ints: the overlay's x and y offset within the level 0
         // image.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(resBase + 2 + 2)));
         int offsetX = in.readInt();
         int offsetY = in.readInt();
         in.close();
         this.sampleWidths = new int[3];
         this.sampleTables = new int[3][];
         // The level image fills the first width*height entries and, for level 0, the overlay is
         // read in just after them, so scratch must hold both.
         int[] pixels = MainCanvas.pixelBuffer;

         for(int level = 0; level < 3; ++level) {
            Image image = BaseSprite.loadImage(resBase + 2 - indexOffsets[level], variant);
            int width = image.getWidth();
            int height = image.getHeight();
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            if(level == 0) {
               // Stamp the overlay image onto the largest level
               Image overlay = ResourceManager.getImage(1376431 + overlayId);
               overlay.getRGB(pixels, height * width, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
               ResourceManager.release(1376431 + overlayId, 3);
               int src = height * width;
               int overlayWidth = overlay.getWidth();

               for(int row = 0; row < overlay.getHeight(); ++row) {
                  // dst advances once per overlay column whether or not a pixel is written,
                  // keeping it aligned with the target row.
                  int dst = (offsetY + row) * width + offsetX;

                  for(int col = 0; col < overlayWidth; ++col) {
                     int pixel = pixels[src++];
                     // Only pixels with non-zero alpha are copied; columns outside the image width
                     // are skipped.
                     if((pixel & -16777216) != 0 && col + offsetX >= 0 && col + offsetX < width) {
                        pixels[dst++] = pixel;
                     } else {
                        ++dst;
                     }
                  }
               }
            }

            // Halve the image by averaging each 2x2 block
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            // Integer halving drops an odd last row or column: a 9x7 image gives a 4x3 table.
            this.sampleTables[level] = new int[halfWidth * halfHeight];
            this.sampleWidths[level] = halfWidth;

            int y = halfHeight;
            while(y-- > 0) {
               int x = halfWidth;
               while(x-- > 0) {
                  // idx is the top-left of the 2x2 block at (2x, 2y) in the full image; the four
                  // pixels are averaged in pairs through MathUtil.average.
                  int idx = (y * width << 1) + (x << 1);
                  this.sampleTables[level][y * halfWidth + x] = MathUtil.average(MathUtil.average(pixels[idx], pixels[idx + 1]), MathUtil.average(pixels[idx + width], pixels[idx + width + 1]));
               }
            }
         }

         ResourceManager.markRange(resBase, 3);
      } catch (Exception ignored) {
         ;
      }

      this.levelThresholds = defaultThresholds;
      this.leadOffset = leadOffset;
   }

   /**
    * The copy shares this racer's tables, widths and thresholds as the same arrays and keeps its
    * own leadOffset; its state stays zero until reset.
    */
   public final RoadRacer cloneFor(int leadOffset) {
      RoadRacer copy;
      (copy = new RoadRacer(leadOffset)).setConfig(super.config);
      copy.sampleTables = this.sampleTables;
      copy.sampleWidths = this.sampleWidths;
      copy.levelThresholds = this.levelThresholds;
      return copy;
   }

   /**
    * Ends any drift and post-boost window and folds boostPending into boostCharge, the same
    * sequence used when a drift ends or a wall is hit.
    */
   public final void update() {
      this.drifting = false;
      super.postBoostFrames = 0;
      super.boostCharge += super.boostPending;
      super.boostPending = 0;
   }

   /**
    * ahead and behind may be null. The boost drain and post-boost timer at the end run in every
    * mode.
    */
   public final void update(BaseSprite ahead, ChaserSprite behind) {
      if(super.mode != 2 && super.mode != 3) {
         if(super.mode == 1) {
            switch(this.phase) {
            case 0:
               this.torque = super.config[4];
               super.driveForce = super.config[5];
               this.throttle += super.driveForce;
               break;
            case 1:
               super.driveForce = this.torque;
               // Torque compounds by 1/16 per frame, so throttle climbs faster the longer phase 1
               // lasts, then is clamped to 0..1024.
               this.torque += this.torque / 16;
               this.throttle += super.driveForce;
               break;
            case 2:
               this.torque = super.config[4];
               super.driveForce = super.config[5];
               this.throttle += super.driveForce;
            }

            if(this.throttle > 1024) {
               this.throttle = 1024;
            }

            if(this.throttle < 0) {
               this.throttle = 0;
            }
         }
      } else {
         // gap is how far the racer trails player trackPos plus leadOffset, clamped to -8192..5461.
         int gap = ((BaseSprite)ConfigTable.player).trackPos + this.leadOffset - this.trackPos;
         if(gap > 5461) {
            gap = 5461;
         }
         if(gap < -8192) {
            gap = -8192;
         }
         // Each whole 1024 of gap moves topSpeed by ratedSpeed/32: gap 5461 gives ratedSpeed +
         // 5*ratedSpeed/32, gap -8192 gives ratedSpeed - 8*ratedSpeed/32.
         int topSpeed = this.ratedSpeed + (gap >> 10) * this.ratedSpeed / 32;
         int steerError = this.steerTarget - this.centerX;
         // Dead band between 48 and 64 times the lane error. With error 10: lateralSpeed below 480
         // gives 1, 640 or more gives 2, 480 to 639 gives 0; negative errors mirror this.
         if(super.lateralSpeed <= steerError << 6 && super.lateralSpeed < steerError * 48) {
            this.steerDir = 1;
         } else if(super.lateralSpeed >= steerError << 6 && super.lateralSpeed > steerError * 48) {
            this.steerDir = 2;
         } else {
            this.steerDir = 0;
         }

         // Within 2048 of segEnd, a curve beyond ±5120 picks a lane from nextRandom() % 377 with
         // the curve's sign and arms driftCurve; otherwise a 1-in-4 chance picks from
         // nextRandom() % 754 - 377.
         if(this.segEnd - this.trackPos < 2048 && !this.laneChosen) {
            Track next = Track.segment((this.segIndex + 1) % Track.segmentCount());
            if(next.curvature > 5120) {
               this.steerTarget = MathUtil.nextRandom() % 377;
               this.driftCurve = next.curvature;
            } else if(next.curvature < -5120) {
               this.steerTarget = -(MathUtil.nextRandom() % 377);
               this.driftCurve = next.curvature;
            } else {
               if(MathUtil.nextRandom() % 4 == 0) {
                  this.steerTarget = MathUtil.nextRandom() % 754 - 377;
               }

               this.driftCurve = 0;
            }

            this.laneChosen = true;
         }

         // A slower racer within 2048 ahead whose lane is within 199 of the target pushes the
         // target 398 past it, or 199 to its other side if that passes ±377. Example: ahead at
         // -100, target -200 gives -498, so the target becomes 99.
         if(ahead != null && ahead.trackPos - this.trackPos < 2048 && ahead.speed < this.speed) {
            int side = ahead.centerX - this.steerTarget;
            if(side > 0 && side < 199) {
               this.steerTarget = ahead.centerX - 398;
               if(this.steerTarget < -377) {
                  this.steerTarget = ahead.centerX + 199;
               }
            } else if(side < 0 && side > -199) {
               this.steerTarget = ahead.centerX + 398;
               if(this.steerTarget > 377) {
                  this.steerTarget = ahead.centerX - 199;
               }
            }
         }

         if(behind != null) {
            int lead;
            // A faster racer within 2048 behind, while this one's speed exceeds ratedSpeed/2, gives
            // a 1-in-4 chance per frame of moving into its lane.
            if((lead = this.trackPos - behind.trackPos) > 0 && lead < 2048 && behind.speed > this.speed && this.speed > this.ratedSpeed >> 1) {
               if(!this.blockTried && MathUtil.nextRandom() % 4 == 0) {
                  this.steerTarget = behind.centerX;
                  this.blockTried = true;
               }
            } else {
               this.blockTried = false;
            }
         }

         // Grip below the coming curve's drift counts towards a drift unless turnSide already
         // shows the other side; on the 7th frame it starts, with turnSide 1 for negative drift
         // or 2 for positive and lateralSpeed set to the current curvature.
         if(this.grip < this.driftCurve && this.driftCurve > 0 && super.turnSide != 1 || -this.grip > this.driftCurve && this.driftCurve < 0 && super.turnSide != 2) {
            if(!this.drifting && ++this.driftCounter > 6) {
               super.turnSide = this.driftCurve < 0?1:2;
               this.drifting = true;
               super.lateralSpeed = Track.segment(this.segIndex).curvature;
            }
         } else if(this.drifting) {
            if(--this.driftCounter <= 0) {
               super.turnSide = 0;
               this.drifting = false;
               super.postBoostFrames = 0;
               super.boostCharge += super.boostPending;
               super.boostPending = 0;
            }
         } else {
            this.driftCounter = 0;
         }

         // Whole 1048576 steps of boostCharge become boostLevel and its size boostLeft; the
         // remainder stays. Example: tier 2, boostCharge 2300000 gives boostLevel 2, boostLeft
         // 2097152, boostCharge 202848.
         if(super.boostCharge >= 1048576 * this.randomTier) {
            super.boostLevel = super.boostCharge / 1048576;
            super.boostLeft = super.boostLevel * 1048576;
            super.boostCharge -= super.boostLeft;
            this.randomTier = MathUtil.nextRandom() % 3 + 1;
         }

         Track seg = Track.segment(this.segIndex);
         int horizon = (ConfigTable.viewOffset << 1) + this.trackPos;
         // Advances while the look-ahead point trackPos + 2*viewOffset lies past segEnd, wrapping
         // at the last segment; seg ends as the segment at that point, used below for the curve
         // push. In a drift, lateralSpeed gains 2/3 of each curvature change.
         while(horizon > this.segEnd) {
            int prevCurvature = seg.curvature;
            this.segIndex = (this.segIndex + 1) % Track.segmentCount();
            seg = Track.segment(this.segIndex);
            this.segEnd += seg.length;
            this.laneChosen = false;
            if(this.drifting) {
               super.lateralSpeed += (seg.curvature - prevCurvature << 1) / 3;
            }
         }

         this.torque = this.gearIndex == 0?0:super.gearTorques[this.gearIndex - 1];
         // While trackPos is below trackLength and slower than the player, torque rises by 2/5 and
         // topSpeed by 1/8.
         if(this.trackPos < Track.trackLength() && this.speed < ((BaseSprite)ConfigTable.player).speed) {
            this.torque += (this.torque << 1) / 5;
            topSpeed += topSpeed >> 3;
         }

         // torqueBonus gives 1.5 times torque until the gear reaches config[3] - 1.
         if(super.torqueBonus) {
            this.torque += this.torque / 2;
            if(this.gearIndex >= super.config[3] - 1) {
               super.torqueBonus = false;
            }
         }

         switch(this.phase) {
         case 0:
            super.driveForce = 0;
            break;
         case 1:
            // Below throttle 682 the force is torque * (throttle + 341) / 1024: about a third of
            // torque at 0, nearly all at 681.
            super.driveForce = this.throttle < 682?this.torque * (this.throttle + 341) / 1024:this.torque;
            break;
         case 2:
            super.driveForce = this.cruiseSpeed;
         }

         // Drag grows with the square of speed in 1024 units and equals the top gear's gearTorques
         // entry when speed equals topSpeed.
         int drag = (super.speed >> 10) * (super.speed >> 10) * super.gearTorques[super.config[3] - 1] / ((topSpeed >> 10) * (topSpeed >> 10));
         if(super.speed < topSpeed) {
            // Below topSpeed drag is limited so a driven racer keeps at least a quarter of torque
            // as net force; above it a quarter of torque is added.
            if(super.driveForce > 0 && super.driveForce - drag < this.torque >> 2) {
               drag = super.driveForce - (this.torque >> 2);
            }
         } else if(super.speed > topSpeed) {
            drag += this.torque >> 2;
         }

         // Grip falls as speed rises: 7 << 10 at topSpeed, 14 << 10 at half of it, about 28 << 10
         // at or below a quarter.
         this.grip = super.speed > topSpeed >> 2?topSpeed * 7 / super.speed << 10:topSpeed * 7 / (topSpeed >> 2) << 10;
         // While a boost drains, drive force gains 1/4, 341/1024 or 1/2 for levels 1, 2 and 3.
         if(super.boostLeft > 0) {
            if(super.boostLevel == 1) {
               super.driveForce += super.driveForce << 8 >> 10;
            } else if(super.boostLevel == 2) {
               super.driveForce += super.driveForce * 341 >> 10;
            } else if(super.boostLevel == 3) {
               super.driveForce += super.driveForce << 9 >> 10;
            }
         }

         // Drift: lean grows by leanStep per frame up to ±scaledSizes[0], drive force is divided
         // by speedFactor plus a sixteenth of |lateralSpeed|, and steering moves lateralSpeed by
         // grip/32.
         if(this.drifting) {
            if(super.turnSide == 2) {
               if(super.lean < super.scaledSizes[0]) {
                  super.lean += super.leanStep;
               }
            } else if(super.turnSide == 1 && super.lean > -super.scaledSizes[0]) {
               super.lean -= super.leanStep;
            }

            super.driveForce = (super.driveForce << 10) / (super.speedFactor + ((super.lateralSpeed < 0?-super.lateralSpeed:super.lateralSpeed) >> 4));
            super.speed += 31 * (super.driveForce - drag) >> 5;
            switch(this.steerDir) {
            case 1:
               super.lateralSpeed += this.grip >> 5;
               break;
            case 2:
               super.lateralSpeed -= this.grip >> 5;
            }

            // Drifting above half topSpeed fills boostPending at double rate during the post-boost
            // window, else boostCharge, with the two and boostLeft together capped at 3145728.
            if(super.speed > topSpeed / 2) {
               if(super.postBoostFrames > 0) {
                  super.boostPending += (super.speed - topSpeed / 2) * 384 / 2 >> 10;
                  if(super.boostPending + super.boostCharge + super.boostLeft > 3145728) {
                     super.boostPending = 3145728 - super.boostLeft - super.boostCharge;
                  }
               } else {
                  super.boostCharge += (super.speed - topSpeed / 2) * 96 >> 10;
                  if(super.boostCharge + super.boostLeft > 3145728) {
                     super.boostCharge = 3145728 - super.boostLeft;
                  }
               }
            }
         } else {
            super.speed += 31 * (super.driveForce - drag) >> 5;
            // Steering acts only above topSpeed/256; each direction sets turnSide and eases lean
            // towards ±2*grip by leanStep per frame.
            if(super.speed > topSpeed >> 8) {
               int targetLean = this.grip << 1;
               switch(this.steerDir) {
               // lateralSpeed decays by grip/4 and lean by leanStep per frame, each stopping at
               // zero.
               case 0:
                  super.turnSide = 0;
                  if(super.lateralSpeed > 0) {
                     super.lateralSpeed -= this.grip >> 2;
                     if(super.lateralSpeed < 0) {
                        super.lateralSpeed = 0;
                     }
                  } else if(super.lateralSpeed < 0) {
                     super.lateralSpeed += this.grip >> 2;
                     if(super.lateralSpeed > 0) {
                        super.lateralSpeed = 0;
                     }
                  }

                  if(super.lean > 0) {
                     super.lean -= super.leanStep;
                     if(super.lean < 0) {
                        super.lean = 0;
                     }
                  } else if(super.lean < 0) {
                     super.lean += super.leanStep;
                     if(super.lean > 0) {
                        super.lean = 0;
                     }
                  }
                  break;
               case 1:
                  super.turnSide = 2;
                  // lateralSpeed grows by grip/8 per frame, capped at grip; case 2 mirrors this.
                  if(super.lateralSpeed < this.grip) {
                     super.lateralSpeed += this.grip >> 3;
                  }

                  if(super.lateralSpeed > this.grip) {
                     super.lateralSpeed = this.grip;
                  }

                  if(super.lean < targetLean) {
                     super.lean += super.leanStep;
                     if(super.lean > targetLean) {
                        super.lean = targetLean;
                     }
                  } else if(super.lean > targetLean) {
                     super.lean -= super.leanStep;
                     if(super.lean < targetLean) {
                        super.lean = targetLean;
                     }
                  }
                  break;
               case 2:
                  super.turnSide = 1;
                  if(super.lateralSpeed > -this.grip) {
                     super.lateralSpeed -= this.grip >> 3;
                  }
                  if(super.lateralSpeed < -this.grip) {
                     super.lateralSpeed = -this.grip;
                  }

                  if(super.lean > -targetLean) {
                     super.lean -= super.leanStep;
                     if(super.lean < -targetLean) {
                        super.lean = -targetLean;
                     }
                  } else if(super.lean < -targetLean) {
                     super.lean += super.leanStep;
                     if(super.lean > -targetLean) {
                        super.lean = -targetLean;
                     }
                  }
               }
            }
         }

         if(super.speed < 0) {
            super.speed = 0;
         }

         // Throttle is speed as a 1/1024 fraction of the gear's gearTopSpeeds entry; gear 0 uses
         // the first.
         if(this.gearIndex > 0) {
            this.throttle = (super.speed << 10) / super.gearTopSpeeds[this.gearIndex - 1];
         } else {
            this.throttle = (super.speed << 10) / super.gearTopSpeeds[0];
         }

         // Shift up above 896 while below config[3]; shift down below 597 but never under gear 1.
         if(this.throttle > 896 && this.gearIndex < super.config[3]) {
            ++this.gearIndex;
         }

         if(this.gearIndex > 1 && this.throttle < 597) {
            --this.gearIndex;
         }

         // The curve pushes centerX outward and lateralSpeed moves it, both scaled by (8192 -
         // MathUtil.sin(step >> 2)) >> 10, since step << 11 >> 13 equals step >> 2 for
         // non-negative step.
         int step = 31 * super.speed >> 15;
         this.trackPos += step;
         this.centerX -= seg.curvature * (8192 - MathUtil.sin(step << 11 >> 13)) >> 10;
         this.centerX += super.lateralSpeed * (8192 - MathUtil.sin(step << 11 >> 13)) >> 10;
         // sidePush is a one-off sideways push decaying by 8 per frame to zero.
         this.centerX += super.sidePush;
         if(super.sidePush > 0) {
            super.sidePush -= 8;
            if(super.sidePush < 0) {
               super.sidePush = 0;
            }
         } else if(super.sidePush < 0) {
            super.sidePush += 8;
            if(super.sidePush > 0) {
               super.sidePush = 0;
            }
         }

         // A wall at ±576 clamps centerX, stops outward lateral speed, pushes 32 back inward,
         // costs a third of speed and ends drift, torqueBonus and the post-boost window.
         if(this.centerX > 576) {
            if(super.lateralSpeed > 0) {
               super.lateralSpeed = 0;
            }

            super.sidePush = -32;
            this.centerX = 576;
            super.speed -= super.speed / 3;
            this.drifting = false;
            super.torqueBonus = false;
            super.postBoostFrames = 0;
            super.boostCharge += super.boostPending;
            super.boostPending = 0;
         }

         if(this.centerX < -576) {
            if(super.lateralSpeed < 0) {
               super.lateralSpeed = 0;
            }

            super.sidePush = 32;
            this.centerX = -576;
            super.speed -= super.speed / 3;
            this.drifting = false;
            super.torqueBonus = false;
            super.postBoostFrames = 0;
            super.boostCharge += super.boostPending;
            super.boostPending = 0;
         }
      }

      // Drain per level: 1048576 at 6501 lasts 162 frames; 2097152 at 10835 and 3145728 at 16252
      // both last 194.
      if(super.boostLeft > 0) {
         if(super.boostLevel == 1) {
            super.boostLeft -= 6501;
         } else if(super.boostLevel == 2) {
            super.boostLeft -= 10835;
         } else if(super.boostLevel == 3) {
            super.boostLeft -= 16252;
         }

         if(super.boostLeft <= 0) {
            super.boostLeft = 0;
            // The post-boost window runs boostLevel * 1000 / 31 frames: 32, 64 or 96.
            super.postBoostFrames = super.boostLevel * 1000 / 31;
            super.boostLevel = 0;
         }
      }

      if(super.postBoostFrames > 0) {
         --super.postBoostFrames;
         if(super.postBoostFrames == 0) {
            super.boostCharge += super.boostPending;
            super.boostPending = 0;
         }
      }

      ++this.updateCount;
      super.shiftBounds();
   }

   /**
    * Draws only when the racer lies between viewOffset and 4096 ahead of cameraPos. Road bend is
    * rebuilt from segment 0 each call, projection scales by 58/distance around column 88 and row
    * 137 on a 176x220 screen, and the chosen level is scaled into MainCanvas.pixelBuffer and drawn
    * with alpha.
    */
   public final void render(Graphics graphics, int cameraPos, int cameraOffset) {
      int trackLength = Track.trackLength();
      int distance;
      // Java's % keeps the sign, so a racer behind the camera gets a negative distance and is
      // skipped.
      if((distance = (this.trackPos - cameraPos) % trackLength) > ConfigTable.viewOffset && distance < 4096) {
         int segIdx = 0;
         Track seg = Track.segment(0);
         int segStart = 0;
         int segStop = 0 + seg.length;
         int slope = 0;
         int from = ConfigTable.viewOffset;

         // Skip the segments before the near edge of the view
         for(; from + cameraPos > segStop; segStop = segStart + seg.length) {
            segStart += seg.length;
            seg = Track.segment(segIdx = (segIdx + 1) % Track.segmentCount());
         }

         // Accumulate the road's lateral bend up to this racer
         int bend = 0;
         // Each full segment before the racer adds bend over its span and turns slope, which then
         // bends every later span linearly; the racer's partial segment is added the same way
         // after the loop.
         for(; distance + cameraPos > segStop; segStop = segStart + seg.length) {
            int span = segStop - from - cameraPos;
            bend += (seg.curvature * (8192 - MathUtil.sin(span << 11 >> 13)) >> 13) + (span * slope >> 10);
            slope += (MathUtil.cos(span << 11 >> 13) >> 3) * seg.curvature << 1 >> 13;
            from = segStop - cameraPos;
            segStart += seg.length;
            seg = Track.segment(segIdx = (segIdx + 1) % Track.segmentCount());
         }

         int rest = distance - from;
         int lateral = bend + (seg.curvature * (8192 - MathUtil.sin(rest << 11 >> 13)) >> 13) + (rest * slope >> 10);
         // Example at distance 1024: scale is 58, the sprite is 14 pixels wide, and a lateral
         // offset of 512 lands 29 columns right of 88.
         int screenY = ConfigTable.cameraHeight * 58 / distance;
         int scale = 59392 / distance;
         int screenX = 88 + (lateral + this.centerX + cameraOffset) * 58 / distance;
         screenY += 137;
         int[] pixels = MainCanvas.pixelBuffer;
         int dx = lateral + this.centerX + cameraOffset;
         int hyp = MathUtil.sqrt(dx * dx + distance * distance);
         int angle;
         if(dx < 0) {
            // (distance << 10) / hyp lies in 0..1024 since distance never exceeds hyp; the sign
            // follows the racer's side and the result is clamped to ±1024.
            if((angle = -MathUtil.sinTable[(distance << 10) / hyp]) < -1024) {
               angle = -1024;
            }
         } else if((angle = MathUtil.sinTable[(distance << 10) / hyp]) > 1024) {
            angle = 1024;
         }

         // Lean turns the view; its sign picks direct or mirrored drawing, its size the level.
         // Example: view 500 is below 1024 but not 341, so level 1.
         int view = angle - this.lean * 1365 / super.scaledSizes[0];
         boolean negativeView = view < 0;
         if(negativeView) {
            view = -view;
         }

         // Pick the sprite level for the viewing angle
         int level = 0;
         int index = this.levelThresholds.length;
         while(index-- > 0) {
            if(view < this.levelThresholds[index]) {
               level = index;
               break;
            }
         }

         // Hold a changed level for a few frames to avoid flicker
         if(this.drawnLevel != level) {
            // A new level is taken only when the hold is zero, then kept for 16 calls.
            if(this.levelHoldFrames > 0) {
               level = this.drawnLevel;
            } else {
               this.levelHoldFrames = 16;
               this.drawnLevel = level;
            }
         }

         if(this.levelHoldFrames > 0) {
            --this.levelHoldFrames;
         }

         // baseLift is level 0's drawn height at this scale and fixes the sprite's top edge, so
         // every level starts on the same row.
         int baseLift = (this.sampleTables[0].length / this.sampleWidths[0] << 8) / this.sampleWidths[0] * scale >> 10;
         int srcWidth = this.sampleWidths[level];
         int srcHeight = this.sampleTables[level].length / this.sampleWidths[level];
         int drawWidth = scale << 8 >> 10;
         int drawHeight = (srcHeight << 8) / srcWidth * scale >> 10;
         // Zero sizes are skipped here, which keeps the step divisions below from dividing by
         // zero.
         if(screenY >= 0 && screenY - drawHeight <= 220 && screenX - drawWidth / 2 <= 176 && screenX + drawWidth / 2 >= 0 && drawHeight != 0 && drawWidth != 0) {
            int skipX = 0;
            int visibleWidth;
            // skipX counts source columns dropped from the start of each row: the left overflow
            // when direct, the right overflow when mirrored, since mirrored rows put source column
            // 0 on the right.
            if(negativeView) {
               if(screenX - drawWidth / 2 < 0) {
                  skipX = -(screenX - drawWidth / 2);
               }

               visibleWidth = drawWidth - skipX;
               if(screenX + drawWidth / 2 > 176) {
                  visibleWidth -= screenX + drawWidth / 2 - 176;
               }
            } else {
               if(screenX + drawWidth / 2 > 176) {
                  skipX = screenX + drawWidth / 2 - 176;
               }

               visibleWidth = drawWidth - skipX;
               if(screenX - drawWidth / 2 < 0) {
                  visibleWidth += screenX - drawWidth / 2;
               }
            }

            int skipY = 0;
            if(screenY - drawHeight < 0) {
               skipY = -(screenY - drawHeight);
            }

            int visibleHeight = drawHeight - skipY;
            if(screenY > 220) {
               visibleHeight -= screenY - 220;
            }

            // The clipped sprite must fit in scratch, or this frame draws nothing.
            if(visibleWidth * visibleHeight > pixels.length) {
               return;
            }

            int out = 0;
            // Steps are in 1/1024 source pixels: srcWidth 40 drawn 20 wide gives 2048, every other
            // column; srcY & -1024 drops the fraction to find the row start.
            int stepX = (srcWidth << 10) / drawWidth;
            int stepY = (srcHeight << 10) / drawHeight;
            int srcY = skipY * stepY;
            int srcX = skipX * stepX;
            int[] sample = this.sampleTables[level];
            if(negativeView) {
               int rows = visibleHeight;
               while(rows-- > 0) {
                  int src = (srcY & -1024) * srcWidth + srcX;
                  srcY += stepY;

                  for(int col = 0; col < visibleWidth; ++col) {
                     pixels[out++] = this.sampleTables[level][src >> 10];
                     src += stepX;
                  }
               }
            } else {
               // Mirrored: walk each source row backwards
               int rows = visibleHeight;
               while(rows-- > 0) {
                  int src = (srcY & -1024) * srcWidth + srcX + (visibleWidth - 1) * stepX;
                  srcY += stepY;

                  for(int col = 0; col < visibleWidth; ++col) {
                     pixels[out++] = sample[src >> 10];
                     src -= stepX;
                  }
               }
            }

            graphics.setClip(0, 0, 176, 220);
            // Rows were packed without gaps, so scanlength equals visibleWidth; the final true
            // makes drawRGB honour alpha.
            graphics.drawRGB(pixels, 0, visibleWidth, Math.max(screenX - drawWidth / 2, 0), screenY - baseLift + skipY, visibleWidth, visibleHeight, true);
            return;
         }

         return;
      }
   }

   /**
    * Mode 2 also starts phase 1 in gear 1 with cruiseSpeed from config[2]; other modes only change
    * mode.
    */
   public final void setMode(int mode) {
      super.mode = mode;
      if(super.mode == 2) {
         super.phase = 1;
         super.gearIndex = 1;
         super.cruiseSpeed = super.config[2];
      }

   }
}
