/*
 * Drives and draws one computer-controlled rival car. The constructor decodes three sprite layers
 * into `Buffers.pixelBuffer`, stamps a logo and a badge onto layer 0, and copies each layer out
 * with its spark hotspots; `copyWithOffset` then shares these arrays by reference with further
 * cars. Each tick, `update` picks a target lane, decides when to drift, banks and spends boost,
 * and integrates thrust, drag, gears, road height and lateral motion along `RoadSegment`, pacing
 * itself against a spot `positionOffset` ahead of `Config.player`. `render` walks the segments
 * again to project the car, picks a layer from the viewing angle, scales it rotated into the same
 * shared pixel buffer and draws it, adding sparks while drifting. `reset` clears motion, and
 * `setState(2)` starts the driving model.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacerCar extends Racer {
    /**
     * ARGB pixels of the three sprite layers, row-major; a layer's height is always derived as its
     * length divided by its entry in `layerWidths`.
     */
    private int[][] layerPixels;
    private int[] layerWidths;
    /**
     * Descending thresholds on the relative view angle; `render` picks the highest index whose
     * threshold still exceeds the angle.
     */
    private int[] angleTable;
    /**
     * Per layer, a flat list of (u, v) pairs in source pixels; `render` reads them two at a time
     * and draws a spark at each while drifting.
     */
    private int[][] layerHotspots;
    private int animFrame;
    /**
     * Added to the player's position to give the spot this car paces itself against, so cars built
     * with different offsets keep different places.
     */
    private int positionOffset;
    private static int[] defaultAngleTable = new int[]{2048, 1024, 341};
    /**
     * Subtracted from `baseId + 5` to find each layer's image, so layers 0, 1 and 2 load `baseId +
     * 4`, `+ 2` and `+ 0`.
     */
    private static int[] layerOffsets = new int[]{1, 3, 5};
    /**
     * Layer drawn last time; with `layerLockTimer` it holds a new choice for 16 `render` calls
     * before another change is accepted.
     */
    private int lastLayer;
    private int layerLockTimer;
    /**
     * Lateral position the car steers toward. Random picks fall within ±278, but passing and
     * blocking set it from another car's position.
     */
    private int laneTarget;
    /**
     * Curve of the next segment as seen when the lane was chosen, or 0 for gentle curves; compared
     * with `steerLimit` to trigger drifts.
     */
    private int curveAhead;
    private int nitroThreshold;
    private boolean laneChosen = false;
    /**
     * Counts up while a curve calls for a drift and starts one only after exceeding 6. During the
     * drift it counts back down to end it.
     */
    private int driftTimer;
    private boolean blockTried = false;
    /**
     * Set late in each driving tick, so the drift test earlier in the next tick uses the previous
     * tick's value.
     */
    private int steerLimit;

    /**
     * Puts the car back at the start of segment 0 with all motion, gear and boost state cleared.
     * `nitroThreshold` is 1 to 3 whole boost units when `random()` is non-negative.
     */
    public final void reset(int position, int lane) {
        this.position = position;
        this.force = 0;
        this.speed = 0;
        this.lateralPos = lane;
        this.throttle = 0;
        this.steer = 0;
        this.segmentIdx = 0;
        // Only segment 0's length is taken here; the segment walk in `update` advances
        // `segmentIdx` and `segmentEnd` until they reach the car's lookahead point.
        this.segmentEnd = RoadSegment.getSegment(this.segmentIdx).length;
        this.heightBase = 0;
        this.drifting = false;
        this.gear = 0;
        this.acceleration = 0;
        this.brakeForce = 0;
        this.rpm = 0;
        this.state = 0;
        this.lastGround = 0;
        this.altitude = 0;
        this.verticalSpeed = 0;
        this.sideSpeed = 0;
        this.steerAngle = 0;
        this.nitro = 0;
        // Starting the target at the current lane keeps `laneGap` at 0, so the first ticks produce
        // no steering.
        this.laneTarget = this.lateralPos;
        this.nitroThreshold = FixedMath.random() % 3 + 1;
        this.animFrame = 0;
        this.layerLockTimer = 0;
        this.lastLayer = 0;
    }

    /**
     * Only used by `copyWithOffset`; leaves the sprite arrays null until the copy fills them.
     */
    private RacerCar(int offset) {
        this.positionOffset = offset;
    }

    /**
     * Builds a car from row `slot` of `Racer.rivalCars`. Column 0 picks the stats table, column 1
     * the base resource id, column 2 the badge frame via `Racer.animTable`, and column 3 the logo
     * via `Racer.overlayTables`. `preset` goes to each `Racer.loadImage` call.
     */
    public RacerCar(int slot, int offset, int preset) {
        this.initStats(Racer.loadTable(Racer.rivalCars[slot][0]));
        try {
            int logoId = 327909 + Racer.overlayTables[Racer.rivalCars[slot][3]][0][0];
            int baseId;
            // The range at `baseId` and the logo and badge ids are all flagged before
            // `ResourceLoader.release()`, and the reads below use exactly these ids.
            ResourceLoader.setFlagRange(baseId = Racer.rivalCars[slot][1], 1);
            ResourceLoader.setFlag(logoId, 2);
            int frameId;
            ResourceLoader.setFlag((frameId = Racer.animTable[Racer.rivalCars[slot][2]][1][2][0]) + 1376463, 2);
            ResourceLoader.release();
            DataInputStream stream;
            // The data resource at `baseId + 7` holds, in order: logo x and y, badge x and y in
            // layer 0's pixels, then for each of the three layers a count followed by that many
            // ints.
            int logoX = (stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(baseId +
               5 + 2)))).readInt();
            int logoY = stream.readInt();
            int badgeX = stream.readInt();
            int badgeY = stream.readInt();
            this.layerHotspots = new int[3][];

            for (int layer = 0; layer < 3; ++layer) {
                this.layerHotspots[layer] = new int[stream.readInt()];

                for (int k = 0; k < this.layerHotspots[layer].length; ++k) {
                    this.layerHotspots[layer][k] = stream.readInt();
                }
            }

            stream.close();
            this.layerWidths = new int[3];
            this.layerPixels = new int[3][];
            // Used as scratch space. Each layer is decoded here, composed, then copied out, so the
            // buffer must hold layer 0 plus any added rows and the staged logo or badge below
            // them. `render` later reuses it.
            int[] pixels = Buffers.pixelBuffer;

            for (int layer = 0; layer < 3; ++layer) {
                Image image;
                int width = (image = Racer.loadImage(baseId + 5 - layerOffsets[layer], preset)).getWidth();
                int height = image.getHeight();
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                if (layer == 0) {
                    Image logo;
                    // extend the base image with cleared rows until the logo fits
                    for (logo = ResourceLoader.getImage(logoId); height < logoY + logo.getHeight(); ++height) {
                        // Example: an image of height 40 with `logoY` 30 and a 16-row logo clears
                        // rows 40 to 45, leaving height 46, so the logo lands on transparent
                        // pixels instead of leftover data.
                        int rowStart = height * width;

                        for (int col = width; --col >= 0; pixels[rowStart + col] = 0) {
                            ;
                        }
                    }

                    // The logo is staged in the buffer just past the extended image. It is then
                    // copied pixel by pixel into place, and the staging rows are not part of the
                    // copied-out layer.
                    logo.getRGB(pixels, height * width, logo.getWidth(), 0, 0, logo.getWidth(), logo.getHeight());
                    ResourceLoader.clearCache(logoId, 3);
                    int src = height * width;

                    for (int row = 0; row < logo.getHeight(); ++row) {
                        int dest = (logoY + row) * width + logoX;

                        for (int count = logo.getWidth(); count-- > 0; dest++) {
                            int pixel;
                            // Only pixels with a non-zero alpha byte are written, so the logo's
                            // transparent areas keep the car's own pixels.
                            if (((pixel = pixels[src++]) & -16777216) != 0) {
                                pixels[dest] = pixel;
                            }
                        }
                    }

                    Image badge = ResourceLoader.getImage(frameId + 1376463);
                    // The badge is staged in the same place as the logo, overwriting it; the logo
                    // has already been merged by then.
                    badge.getRGB(pixels, height * width, badge.getWidth(), 0, 0, badge.getWidth(), badge.getHeight());
                    ResourceLoader.clearCache(frameId + 1376463, 3);
                    src = height * width;
                    int badgeWidth = badge.getWidth();

                    for (int row = 0; row < badge.getHeight(); ++row) {
                        int dest = (badgeY + row) * width + badgeX;

                        for (int col = 0; col < badgeWidth; ++col) {
                            int pixel;
                            // Badge columns falling outside 0 to width-1 are skipped, but `dest`
                            // still advances so each row stays aligned.
                            if (((pixel = pixels[src++]) & -16777216) != 0 && col + badgeX >= 0 && col + badgeX < width) {
                                pixels[dest++] = pixel;
                            } else {
                                ++dest;
                            }
                        }
                    }
                }

                // For layer 0, `height` includes any rows added for the logo, so the stored layer
                // may be taller than the image it came from.
                this.layerPixels[layer] = new int[width * height];
                this.layerWidths[layer] = width;
                System.arraycopy(pixels, 0, this.layerPixels[layer], 0, width * height);
            }

            ResourceLoader.markRange(baseId, 3);
        } catch (Exception ignored) {
        }

        // These two are set after the try whether loading completed or not.
        this.angleTable = defaultAngleTable;
        this.positionOffset = offset;
    }

    /**
     * The copy gets the same stats and references the same pixel, width, angle and hotspot arrays,
     * so sprites are not reloaded and any write to them shows in both cars. Its motion fields keep
     * Java defaults until `reset` runs.
     */
    public final RacerCar copyWithOffset(int offset) {
        RacerCar copy;
        (copy = new RacerCar(offset)).initStats(this.stats);
        copy.layerPixels = this.layerPixels;
        copy.layerWidths = this.layerWidths;
        copy.angleTable = this.angleTable;
        copy.layerHotspots = this.layerHotspots;
        return copy;
    }

    /**
     * Ends any drift and the combo timer, releasing `pendingNitro` into `nitro`. The flags are
     * not read.
     */
    public final void onSideHit(boolean rightSide, boolean withSmoke) {
        this.drifting = false;
        this.comboTimer = 0;
        this.nitro += this.pendingNitro;
        this.pendingNitro = 0;
    }

    /**
     * Does nothing for this car; a side push leaves all its state unchanged.
     */
    public final void onSidePush(boolean rightSide, boolean withSmoke) {
    }

    /**
     * States 2 and 3 run the full driving model, state 1 only revs toward the start, and other
     * states skip both. Boost decay, the combo timer and the animation counter run in every state.
     */
    public final void update(Racer ahead, RoadScene player) {
        if (this.state != 2 && this.state != 3) {
            if (this.state == 1) {
                // Throttle 0 and 2 reload `acceleration` from `stats[4]` and add `stats[5]` to
                // `rpm`. Throttle 1 adds the growing `acceleration` instead, e.g. 64 then 68 then
                // 72.
                switch (this.throttle) {
                    case 0:
                        this.acceleration = stats[4];
                        this.force = stats[5];
                        this.rpm += this.force;
                        break;
                    case 1:
                        this.force = this.acceleration;
                        // `acceleration` grows by a sixteenth each tick while revving, and
                        // `rpm` is clamped to 0..1024 below.
                        this.acceleration += this.acceleration / 16;
                        this.rpm += this.force;
                        break;
                    case 2:
                        this.acceleration = stats[4];
                        this.force = stats[5];
                        this.rpm += this.force;
                }

                if (this.rpm > 1024) {
                    this.rpm = 1024;
                }

                if (this.rpm < 0) {
                    this.rpm = 0;
                }
            }
        } else {
            int slotGap;
            // How far the paced spot (player position plus `positionOffset`) lies ahead of this
            // car, clamped to ±5461 so the speed bonus or penalty is bounded.
            if ((slotGap = Config.player.position + this.positionOffset - this.position) > 5461) {
                slotGap = 5461;
            }

            if (slotGap < -5461) {
                slotGap = -5461;
            }

            // Example: a gap of 5461 gives 5461 >> 10 = 5, so targetSpeed is `maxSpeed` * 37/32. A
            // gap of -5461 shifts to -6, giving `maxSpeed` * 26/32.
            int targetSpeed = this.maxSpeed + (slotGap >> 10) * this.maxSpeed / 32;
            // Signed distance to the target lane; positive means the target lies toward larger
            // `lateralPos`.
            int laneGap = this.laneTarget - this.lateralPos;
            // Lateral velocity is steered toward 48 to 64 times the lane gap, and inside that band
            // `steer` stays 0. The two bounds swap when `laneGap` is negative, but the band
            // still holds.
            if (this.sideSpeed <= laneGap << 6 && this.sideSpeed < laneGap * 48) {
                this.steer = 1;
            } else if (this.sideSpeed >= laneGap << 6 && this.sideSpeed > laneGap * 48) {
                this.steer = 2;
            } else {
                this.steer = 0;
            }

            // Runs once per segment, near its end; `laneChosen` is cleared when the walk
            // below enters the next segment. Curves sharper than 5120 pick a lane on the side
            // matching the curve sign.
            if (this.segmentEnd - this.position < 2048 && !this.laneChosen) {
                RoadSegment nextSegment;
                // The next index wraps with modulo, so the last segment looks ahead to segment 0.
                if ((nextSegment = RoadSegment.getSegment((this.segmentIdx + 1) % RoadSegment.getSegmentCount())).curve > 5120) {
                    // A right-signed sharp curve puts the target on the non-negative side, and
                    // storing the curve lets the drift test below react to it.
                    this.laneTarget = FixedMath.random() % 278;
                    this.curveAhead = nextSegment.curve;
                } else if (nextSegment.curve < -5120) {
                    this.laneTarget = -(FixedMath.random() % 278);
                    this.curveAhead = nextSegment.curve;
                } else {
                    // On gentle curves a new lane is picked with a 1 in 4 chance per segment, and
                    // `curveAhead` is cleared so no drift is triggered.
                    if (FixedMath.random() % 4 == 0) {
                        this.laneTarget = FixedMath.random() % 556 - 278;
                    }

                    this.curveAhead = 0;
                }

                this.laneChosen = true;
            }

            // Passing: when a slower car is within 2048 ahead and the target lane is within 298 of
            // it, the target moves 596 to its other side, or 298 past it if that goes beyond ±278.
            // Example: ahead at 100, target 0 gives -496, which is beyond -278, so the target
            // becomes 398.
            if (ahead != null && ahead.position - this.position < 2048 && ahead.speed < this.speed) {
                int gap;
                if ((gap = ahead.lateralPos - this.laneTarget) > 0 && gap < 298) {
                    this.laneTarget = ahead.lateralPos - 596;
                    if (this.laneTarget < -278) {
                        this.laneTarget = ahead.lateralPos + 298;
                    }
                } else if (gap < 0 && gap > -298) {
                    this.laneTarget = ahead.lateralPos + 596;
                    if (this.laneTarget > 278) {
                        this.laneTarget = ahead.lateralPos - 298;
                    }
                }
            }

            if (player != null) {
                int gap;
                // A faster car closing from behind is blocked with a 1 in 8 chance per tick, and
                // `blockTried` keeps that to once until the condition clears.
                if ((gap = this.position - player.position) > 0 && gap < 2048 && player.speed > this.speed && this.speed > this.maxSpeed >> 1) {
                    if (!this.blockTried && FixedMath.random() % 8 == 0) {
                        this.laneTarget = player.lateralPos;
                        this.blockTried = true;
                    }
                } else {
                    this.blockTried = false;
                }
            }

            // A drift is wanted when the curve ahead is sharper than the steering limit and
            // `driftDir` is not already set against the curve's side. It starts on the seventh
            // qualifying tick, seeding `sideSpeed` with the current segment's curve.
            if (this.steerLimit < this.curveAhead && this.curveAhead > 0 && this.driftDir != 1 || -this.steerLimit > this.curveAhead && this.curveAhead < 0 && this.driftDir != 2) {
                if (!this.drifting && ++this.driftTimer > 6) {
                    this.driftDir = this.curveAhead < 0 ? 1 : 2;
                    this.drifting = true;
                    this.sideSpeed = RoadSegment.getSegment(this.segmentIdx).curve;
                }
            } else if (this.drifting) {
                if (--this.driftTimer <= 0) {
                    this.driftDir = 0;
                    this.drifting = false;
                    this.comboTimer = 0;
                    this.nitro += this.pendingNitro;
                    this.pendingNitro = 0;
                }
            } else {
                this.driftTimer = 0;
            }

            // The bank holds 1048576 per boost unit, capped at three. On reaching the random
            // threshold, all whole units become `boost` and only the remainder stays banked.
            // Example: 2621440 with threshold 2 gives level 2 and leaves 524288.
            if (this.nitro >= 1048576 * this.nitroThreshold) {
                this.boostLevel = this.nitro / 1048576;
                this.boost = this.boostLevel * 1048576;
                this.nitro -= this.boost;
                // A new random threshold is drawn each time boost fires, so the car does not
                // always spend at the same fill level.
                this.nitroThreshold = FixedMath.random() % 3 + 1;
            }

            RoadSegment seg = RoadSegment.getSegment(this.segmentIdx);
            // Segments are walked for a point two camera distances ahead, not for the car itself.
            // `heightBase` gathers `rise << 10` per segment passed, and `segmentEnd` keeps
            // growing across laps without wrapping.
            int lookahead = (Config.nearDepth << 1) + this.position;

            // May cross several segments in one tick. During a drift, each boundary adds two
            // thirds of the curve change to `sideSpeed`; going from 3000 to 6000 adds 2000.
            while (lookahead > this.segmentEnd) {
                int prevCurve = seg.curve;
                this.segmentIdx = (this.segmentIdx + 1) % RoadSegment.getSegmentCount();
                this.heightBase += seg.rise << 10;
                seg = RoadSegment.getSegment(this.segmentIdx);
                this.segmentEnd += seg.length;
                this.laneChosen = false;
                if (this.drifting) {
                    this.sideSpeed += (seg.curve - prevCurve << 1) / 3;
                }
            }

            // `segmentEnd - seg.length` is where the current segment starts, so this is the
            // lookahead point's distance into it.
            int segOffset = lookahead - (this.segmentEnd - seg.length);
            // Eases the segment's rise over its length on top of `heightBase`. The added term is 0
            // where `FixedMath.cos` returns 8192 and reaches `rise << 10`, the same amount
            // `heightBase` gains per segment, where it returns -8192.
            int ground = this.heightBase + (seg.rise * (8192 - FixedMath.cos((segOffset << 12) / seg.length) >> 3) >> 1);
            // `altitude` falls by a growing amount each tick and is lifted back whenever the
            // road height is higher. While it stays above the road, thrust is halved and neither
            // steering nor boost gathering runs.
            this.verticalSpeed -= 6144;
            this.altitude += this.verticalSpeed;
            if (ground > this.altitude) {
                this.altitude = ground;
                // Following the road sets `verticalSpeed` to the road's latest rise, so where the
                // road drops away after a climb the car keeps that upward speed and leaves the
                // ground.
                this.verticalSpeed = ground - this.lastGround;
            }

            // Height gained by the road this tick; it later reduces `force` by `climb >> 8`, e.g.
            // a climb of 2560 takes 10 off.
            int climb = ground - this.lastGround;
            this.lastGround = ground;
            // Gear 0 gives no acceleration; gears 1 and up index `gearForces` from 0.
            this.acceleration = this.gear == 0 ? 0 : gearForces[this.gear - 1];
            // While `position` is under one track length, a car slower than the player gets 40%
            // more `acceleration` ((x << 1) / 5) and 12.5% more target speed.
            if (this.position < RoadSegment.getTotalLength() && this.speed < Config.player.speed) {
                this.acceleration += (this.acceleration << 1) / 5;
                targetSpeed += targetSpeed >> 3;
            }

            if (this.launchBoost) {
                this.acceleration += this.acceleration / 2;
                // The boost's extra half of `acceleration` ends once the car reaches the
                // second-highest gear.
                if (this.gear >= stats[3] - 1) {
                    this.launchBoost = false;
                }
            }

            switch (this.throttle) {
                case 0:
                    this.force = 0;
                    break;
                case 1:
                    // Thrust ramps with `rpm`: at 0 it is 341/1024 of `acceleration`, reaching
                    // full at 682.
                    this.force = this.rpm < 682 ? this.acceleration * (this.rpm + 341) / 1024 : this.acceleration;
                    break;
                case 2:
                    // Throttle 2 uses `brakeForce`, which `setState(2)` loads from `stats[2]`.
                    this.force = this.brakeForce;
            }

            this.force -= climb >> 8;
            // Each velocity is shifted down by 10 before squaring, keeping the product within int.
            // At velocity == targetSpeed the drag is about the top gear's force.
            int drag = (this.speed >> 10) * (this.speed >> 10) * gearForces[stats[3] - 1] / ((targetSpeed >> 10) * (targetSpeed >> 10));
            if (this.speed < targetSpeed) {
                // Below target speed, drag is capped so thrust minus drag stays at least a quarter
                // of `acceleration`.
                if (this.force > 0 && this.force - drag < this.acceleration >> 2) {
                    drag = this.force - (this.acceleration >> 2);
                }
            } else if (this.speed > targetSpeed) {
                // Above target speed, an extra quarter of `acceleration` is added to drag to pull
                // the car back.
                drag += this.acceleration >> 2;
            }

            // The steering limit is inverse to velocity, with velocity floored at targetSpeed / 4.
            // At velocity == targetSpeed it is 7 << 10, and it is at most 28 << 10.
            this.steerLimit = this.speed > targetSpeed >> 2 ? targetSpeed * 7 / this.speed << 10 : targetSpeed * 7 / (targetSpeed >> 2) << 10;
            if (ground < this.altitude) {
                this.force /= 2;
            }

            // Boost adds 256, 341 or 512 per 1024 of `force` for levels 1, 2 and 3; a force of
            // 1000 at level 2 becomes 1333.
            if (this.boost > 0) {
                if (this.boostLevel == 1) {
                    this.force += this.force << 8 >> 10;
                } else if (this.boostLevel == 2) {
                    this.force += this.force * 341 >> 10;
                } else if (this.boostLevel == 3) {
                    this.force += this.force << 9 >> 10;
                }
            }

            // During a drift `steerAngle` moves by `steerStep` toward `steerAngleLimits[0]` on the
            // drift side, and stops once it reaches it.
            if (this.drifting) {
                if (this.driftDir == 2) {
                    if (this.steerAngle < steerAngleLimits[0]) {
                        this.steerAngle += steerStep;
                    }
                } else if (this.driftDir == 1 && this.steerAngle > -steerAngleLimits[0]) {
                    this.steerAngle -= steerStep;
                }

                int disp = this.sideSpeed < 0 ? -this.sideSpeed : this.sideSpeed;
                // While drifting, thrust is divided by `driftDrag` plus a sixteenth of the lateral
                // speed, in 10-bit fixed point.
                this.force = (this.force << 10) / (driftDrag + (disp >> 4));
                // Velocity gains 31/32 of net force; a net of 64 adds 62. Both branches use the
                // same update.
                this.speed += 31 * (this.force - drag) >> 5;
                // Lateral steering and boost gathering only run while the car is on the road, not
                // while airborne.
                if (ground >= this.altitude) {
                    switch (this.steer) {
                        case 1:
                            this.sideSpeed += this.steerLimit >> 5;
                            break;
                        case 2:
                            this.sideSpeed -= this.steerLimit >> 5;
                    }

                    // Drifting above half the target speed fills the boost. While `comboTimer`
                    // runs, the gain goes to `pendingNitro` at twice the rate (192 against 96 per
                    // 1024). Either way the total stays at most three units (3145728).
                    if (this.speed > targetSpeed / 2) {
                        if (this.comboTimer > 0) {
                            // Halving 384 gives 192 per 1024 of the excess speed, which is twice
                            // the non-combo rate.
                            this.pendingNitro += (this.speed - targetSpeed / 2) * 384 / 2 >> 10;
                            if (this.pendingNitro + this.nitro + this.boost > 3145728) {
                                this.pendingNitro = 3145728 - this.boost - this.nitro;
                            }
                        } else {
                            this.nitro += (this.speed - targetSpeed / 2) * 96 >> 10;
                            if (this.nitro + this.boost > 3145728) {
                                this.nitro = 3145728 - this.boost;
                            }
                        }
                    }
                }
            } else {
                this.speed += 31 * (this.force - drag) >> 5;
                // Steering only acts above 1/256 of target speed and while on the ground,
                // otherwise lateral speed and angle keep their values.
                if (this.speed > targetSpeed >> 8 && ground >= this.altitude) {
                    int targetAngle = this.steerLimit << 1;
                    switch (this.steer) {
                        // With no steer input, `sideSpeed` decays toward 0 by a quarter of
                        // `steerLimit` per tick and `steerAngle` by `steerStep`, each clamped so
                        // it never crosses 0.
                        case 0:
                            this.driftDir = 0;
                            if (this.sideSpeed > 0) {
                                this.sideSpeed -= this.steerLimit >> 2;
                                if (this.sideSpeed < 0) {
                                    this.sideSpeed = 0;
                                }
                            } else if (this.sideSpeed < 0) {
                                this.sideSpeed += this.steerLimit >> 2;
                                if (this.sideSpeed > 0) {
                                    this.sideSpeed = 0;
                                }
                            }

                            if (this.steerAngle > 0) {
                                this.steerAngle -= steerStep;
                                if (this.steerAngle < 0) {
                                    this.steerAngle = 0;
                                }
                            } else if (this.steerAngle < 0) {
                                this.steerAngle += steerStep;
                                if (this.steerAngle > 0) {
                                    this.steerAngle = 0;
                                }
                            }
                            break;
                        // Steer 1 pushes `sideSpeed` up by an eighth of `steerLimit`, capped at
                        // `steerLimit`, and moves `steerAngle` toward twice the limit; `driftDir`
                        // 2 marks this side for the drift test.
                        case 1:
                            this.driftDir = 2;
                            if (this.sideSpeed < this.steerLimit) {
                                this.sideSpeed += this.steerLimit >> 3;
                            }

                            if (this.sideSpeed > this.steerLimit) {
                                this.sideSpeed = this.steerLimit;
                            }

                            if (this.steerAngle < targetAngle) {
                                this.steerAngle += steerStep;
                                if (this.steerAngle > targetAngle) {
                                    this.steerAngle = targetAngle;
                                }
                            } else if (this.steerAngle > targetAngle) {
                                this.steerAngle -= steerStep;
                                if (this.steerAngle < targetAngle) {
                                    this.steerAngle = targetAngle;
                                }
                            }
                            break;
                        // Mirror of steer 1: `sideSpeed` moves down to at most `-steerLimit`, the
                        // angle moves toward minus twice the limit, and `driftDir` becomes 1.
                        case 2:
                            this.driftDir = 1;
                            if (this.sideSpeed > -this.steerLimit) {
                                this.sideSpeed -= this.steerLimit >> 3;
                            }

                            if (this.sideSpeed < -this.steerLimit) {
                                this.sideSpeed = -this.steerLimit;
                            }

                            if (this.steerAngle > -targetAngle) {
                                this.steerAngle -= steerStep;
                                if (this.steerAngle < -targetAngle) {
                                    this.steerAngle = -targetAngle;
                                }
                            } else if (this.steerAngle < -targetAngle) {
                                this.steerAngle += steerStep;
                                if (this.steerAngle > -targetAngle) {
                                    this.steerAngle = -targetAngle;
                                }
                            }
                    }
                }
            }

            // Velocity never goes negative, which keeps `rpm` and the forward step non-negative.
            if (this.speed < 0) {
                this.speed = 0;
            }

            if (this.gear > 0) {
                // `rpm` is velocity in 1024ths of the current gear's speed, with gear 0 using the
                // first one. The car shifts up above 896 as far as gear `stats[3]`, and down below
                // 597 but never under gear 1.
                this.rpm = (this.speed << 10) / gearSpeeds[this.gear - 1];
            } else {
                // Example: velocity 5000 with a gear speed of 10000 gives 512, in the band where
                // no shift happens. At most one shift happens per tick.
                this.rpm = (this.speed << 10) / gearSpeeds[0];
            }

            if (this.rpm > 896 && this.gear < stats[3]) {
                ++this.gear;
            }

            if (this.gear > 1 && this.rpm < 597) {
                --this.gear;
            }

            // Forward step is 31/32768 of velocity; a velocity of 32768 moves the car 31.
            int step = 31 * this.speed >> 15;
            this.position += step;
            // The road curve pushes the car outward and `sideSpeed` pushes it along; both are
            // scaled by the same factor, which grows with the step.
            this.lateralPos -= seg.curve * (8192 - FixedMath.cos(step << 11 >> 13)) >> 10;
            this.lateralPos += this.sideSpeed * (8192 - FixedMath.cos(step << 11 >> 13)) >> 10;
            // `slip` is an extra sideways nudge set by wall hits that shrinks by 8 a tick, so 32
            // lasts four ticks.
            this.lateralPos += this.slip;
            if (this.slip > 0) {
                this.slip -= 8;
                if (this.slip < 0) {
                    this.slip = 0;
                }
            } else if (this.slip < 0) {
                this.slip += 8;
                if (this.slip > 0) {
                    this.slip = 0;
                }
            }

            // At the edge ±576 the car is clamped, outward lateral speed is zeroed, and it is
            // nudged back inward. It also loses a third of its speed and ends any drift, launch
            // boost and combo.
            if (this.lateralPos > 576) {
                if (this.sideSpeed > 0) {
                    this.sideSpeed = 0;
                }

                this.slip = -32;
                this.lateralPos = 576;
                this.speed -= this.speed / 3;
                this.drifting = false;
                this.launchBoost = false;
                this.comboTimer = 0;
                this.nitro += this.pendingNitro;
                this.pendingNitro = 0;
            }

            if (this.lateralPos < -576) {
                if (this.sideSpeed < 0) {
                    this.sideSpeed = 0;
                }

                this.slip = 32;
                this.lateralPos = -576;
                this.speed -= this.speed / 3;
                this.drifting = false;
                this.launchBoost = false;
                this.comboTimer = 0;
                this.nitro += this.pendingNitro;
                this.pendingNitro = 0;
            }
        }

        // Decay per level is 6501, 10835 and 16252 a tick, so a full level 1 lasts 162 ticks and
        // levels 2 and 3 about 194. When it runs out, `comboTimer` gets 32, 64 or 96 ticks.
        if (this.boost > 0) {
            if (this.boostLevel == 1) {
                this.boost -= 6501;
            } else if (this.boostLevel == 2) {
                this.boost -= 10835;
            } else if (this.boostLevel == 3) {
                this.boost -= 16252;
            }

            if (this.boost <= 0) {
                this.boost = 0;
                // Example: level 3 gives 3000 / 31 = 96 ticks. While `comboTimer` runs, drift
                // gains go to `pendingNitro`.
                this.comboTimer = this.boostLevel * 1000 / 31;
                this.boostLevel = 0;
            }
        }

        // When the combo window closes, the pending boost joins the bank, as drift end and wall
        // hits also do.
        if (this.comboTimer > 0) {
            --this.comboTimer;
            if (this.comboTimer == 0) {
                this.nitro += this.pendingNitro;
                this.pendingNitro = 0;
            }
        }

        // `render` uses `animFrame >> 2`, so hotspot sparks change every fourth tick.
        ++this.animFrame;
        super.saveBounds();
    }

    /**
     * Projects the car from `cameraPos` and draws it. The road's lateral axis maps to screen y (0
     * to 400) and height to screen x (0 to 240). `xOffset` shifts the car sideways before
     * projection.
     */
    public final void render(Graphics graphics, int cameraPos, int xOffset) {
        int totalLength = RoadSegment.getTotalLength();
        int distance;
        // Only cars between the near plane and 4096 ahead are drawn. A negative remainder, from a
        // car behind the camera, fails the test.
        if ((distance = (this.position - cameraPos) % totalLength) > Config.nearDepth && distance < 4096) {
            int segIndex = 0;
            RoadSegment seg = RoadSegment.getSegment(0);
            int segStart = 0;
            int segEnd = 0 + seg.length;
            int slope = 0;
            int nearPos = Config.nearDepth;

            // Walks from segment 0 on each call to find the segment holding the near plane.
            for (; nearPos + cameraPos > segEnd; segEnd = segStart + seg.length) {
                segStart += seg.length;
                seg = RoadSegment.getSegment(segIndex = (segIndex + 1) % RoadSegment.getSegmentCount());
            }

            // Road height at the near plane within that segment, used as the camera's reference
            // height.
            int cameraHeight = seg.rise * (8192 - FixedMath.cos(4096 * (nearPos + cameraPos - segStart) / seg.length) >> 3) >> 11;
            int heightSum = 0;
            int curveOffset = 0;

            // Walks on to the car's segment, building the sideways bend as `curveOffset`, its
            // growth rate as `slope`, and summed rises as `heightSum`.
            for (; distance + cameraPos > segEnd; segEnd = segStart + seg.length) {
                int span = segEnd - nearPos - cameraPos;
                curveOffset += (seg.curve * (8192 - FixedMath.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
                slope += (FixedMath.sin(span << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
                nearPos = segEnd - cameraPos;
                heightSum += seg.rise;
                segStart += seg.length;
                seg = RoadSegment.getSegment(segIndex = (segIndex + 1) % RoadSegment.getSegmentCount());
            }

            int span = distance - nearPos;
            int lateralOffset = curveOffset + (seg.curve * (8192 - FixedMath.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
            // Height of the road at the car relative to the camera, subtracted from
            // `Config.focalLength` and projected with 80 / distance.
            int pitch = (Config.focalLength - ((seg.rise * (8192 - FixedMath.cos(4096 * (distance + cameraPos - segStart) / seg.length)) >> 14) - cameraHeight + heightSum)) * 80 / distance;
            // Sprite scale falls with distance; at 1024 it is 63.
            int scale = 65520 / distance;
            // Lateral offset projected around the screen middle 200; an offset of 512 at distance
            // 1024 gives 240.
            int screenY = 200 + (lateralOffset + this.lateralPos + xOffset) * 80 / distance;
            // Height above the road (`altitude - lastGround`) lifts the sprite off its ground
            // point, `pitch`.
            int screenX = 120 - ((this.altitude - this.lastGround) * 80 / (distance << 3) >> 10) + pitch;
            int[] pixels = Buffers.pixelBuffer;
            int across = lateralOffset + this.lateralPos + xOffset;
            // `hyp` is the straight-line distance, and `arcTable` is indexed by distance over
            // `hyp` in 1024ths. The angle is negated for cars on the negative side and clamped to
            // ±1024.
            int hyp = FixedMath.sqrt(across * across + distance * distance);
            int viewAngle;
            if (across < 0) {
                if ((viewAngle = -FixedMath.arcTable[(distance << 10) / hyp]) < -1024) {
                    viewAngle = -1024;
                }
            } else if ((viewAngle = FixedMath.arcTable[(distance << 10) / hyp]) > 1024) {
                viewAngle = 1024;
            }

            int relAngle;
            boolean flipped;
            // The steer angle is scaled so `steerAngleLimits[0]` equals 1365 before subtracting. A
            // negative result mirrors the sprite, and the magnitude picks the layer.
            if (flipped = (relAngle = viewAngle - this.steerAngle * 1365 / steerAngleLimits[0]) < 0) {
                relAngle = -relAngle;
            }

            // With the default table, a relative angle under 341 picks layer 2, 341 to 1023 layer
            // 1, and 1024 or more layer 0.
            int layer = 0;
            int idx = this.angleTable.length;
            while (idx-- > 0) {
                if (relAngle < this.angleTable[idx]) {
                    layer = idx;
                    break;
                }
            }

            // hold the current layer for a while to avoid flickering between views
            if (this.lastLayer != layer) {
                // A different layer is only accepted once the lock has run out; accepting it
                // restarts the 16-call lock.
                if (this.layerLockTimer > 0) {
                    layer = this.lastLayer;
                } else {
                    this.layerLockTimer = 16;
                    this.lastLayer = layer;
                }
            }

            if (this.layerLockTimer > 0) {
                --this.layerLockTimer;
            }

            // Layer 0's height-to-width ratio, scaled, gives a screen offset shared by all layers
            // so switching layers does not move the car's base.
            int baseOffset = (this.layerPixels[0].length / this.layerWidths[0] << 8) / this.layerWidths[0] * scale >> 10;
            int srcWidth = this.layerWidths[layer];
            int srcHeight = this.layerPixels[layer].length / this.layerWidths[layer];
            // Span along screen x is a quarter of `scale`, and the span along y keeps the layer's
            // width-to-height ratio, because source width is laid along screen y.
            int spanX = scale << 8 >> 10;
            int spanY = (srcWidth << 8) / srcHeight * scale >> 10;
            // Skips drawing when the sprite lies fully off the 240 by 400 area or scales to
            // nothing.
            if (screenX >= 0 && screenX - spanX <= 240 && screenY - spanY / 2 <= 400 && screenY + spanY / 2 >= 0 && spanX != 0 && spanY != 0) {
                int skipY = 0;
                int visibleY;
                // Mirroring reverses which screen edge the first drawn row sits at, so top and
                // bottom clipping swap roles.
                if (flipped) {
                    if (screenY - spanY / 2 < 0) {
                        skipY = -(screenY - spanY / 2);
                    }

                    visibleY = spanY - skipY;
                    if (screenY + spanY / 2 > 400) {
                        visibleY -= screenY + spanY / 2 - 400;
                    }
                } else {
                    if (screenY + spanY / 2 > 400) {
                        skipY = screenY + spanY / 2 - 400;
                    }

                    visibleY = spanY - skipY;
                    if (screenY - spanY / 2 < 0) {
                        visibleY += screenY - spanY / 2;
                    }
                }

                int skipX = 0;
                if (screenX - spanX < 0) {
                    skipX = -(screenX - spanX);
                }

                int visibleX = spanX - skipX;
                if (screenX > 240) {
                    visibleX -= screenX - 240;
                }

                // Stops when the clipped sprite would not fit in the shared buffer.
                if (visibleY * visibleX > pixels.length) {
                    return;
                }

                // Steps through the source per drawn pixel in 10-bit fixed point; masking `rowPos`
                // with -1024 keeps whole rows, so after `>> 10` the index is row times width plus
                // column.
                int colStep = (srcWidth << 10) / spanY;
                int rowStep = (srcHeight << 10) / spanX;
                int rowPos = skipX * rowStep;
                int colStart = skipY * colStep;
                int[] source = this.layerPixels[layer];
                // Each source row becomes one buffer column: `dest` starts at the column and jumps
                // by `visibleX`, which draws the sprite rotated by a quarter turn.
                if (flipped) {
                    int column = visibleX;
                    while (column-- > 0) {
                        int srcIndex = (rowPos & -1024) * srcWidth + colStart;
                        rowPos += rowStep;
                        int dest = column;
                        for (int k = 0; k < visibleY; k++) {
                            pixels[dest] = this.layerPixels[layer][srcIndex >> 10];
                            dest += visibleX;
                            srcIndex += colStep;
                        }
                    }
                } else {
                    int column = visibleX;
                    while (column-- > 0) {
                        // The unflipped copy starts at the last visible source column and walks
                        // backward, which mirrors the sprite.
                        int srcIndex = (rowPos & -1024) * srcWidth + colStart + (visibleY - 1) * colStep;
                        rowPos += rowStep;
                        int dest = column;
                        for (int k = 0; k < visibleY; k++) {
                            pixels[dest] = source[srcIndex >> 10];
                            dest += visibleX;
                            srcIndex -= colStep;
                        }
                    }
                }

                // Cars farther than `Config.crestDepth` are clipped to x below `Config.crestY`.
                if (Config.crestDepth < distance) {
                    graphics.setClip(0, 0, Config.crestY, 400);
                } else {
                    graphics.setClip(0, 0, 240, 400);
                }

                // Screen x is measured from the right edge (240 - screenX), and `true` makes
                // zero-alpha pixels transparent.
                graphics.drawRGB(pixels, 0, visibleX, 240 - screenX - baseOffset + spanX - skipX - visibleX, screenY - spanY / 2 + (flipped ? skipY : spanY - skipY - visibleY), visibleX, visibleY, true);
                if (this.drifting) {
                    int[] hotspots = this.layerHotspots[layer];
                    int pos = 0;
                    while (pos < hotspots.length) {
                        int hotspotU = hotspots[pos++];
                        int hotspotV = hotspots[pos++];
                        // Unmirrored sprites mirror the hotspot's u as well, keeping sparks on the
                        // same part of the car.
                        if (!flipped) {
                            hotspotU = this.layerWidths[layer] - hotspotU;
                        }

                        // u is scaled along screen y and v along screen x, matching the rotated
                        // sprite.
                        int offsetU = hotspotU * spanY / srcWidth;
                        int offsetV = hotspotV * spanX / srcHeight;
                        int hotspotY = offsetU + (screenY - (spanY >> 1));
                        int hotspotX = 240 - screenX - baseOffset + spanX - offsetV;
                        int ratio;
                        int size;
                        // Hotspot sparks get a larger size index as the car shrinks. `ratio` is
                        // twice the source width over its drawn span, so 40 over 20 gives 4 and
                        // size 3.
                        if ((ratio = (srcWidth << 1) / spanY) <= 1) {
                            size = 0;
                        } else if (ratio <= 2) {
                            size = 1;
                        } else if (ratio <= 3) {
                            size = 2;
                        } else {
                            size = 3;
                        }

                        // the first two hotspots use big sparks
                        if (pos <= 4) {
                            Racer.drawScaledBigSpark(graphics, hotspotY, hotspotX, this.animFrame >> 2, size);
                            continue;
                        }

                        // Hotspots after the first two get the small spark, using the same
                        // animation frame and size.
                        Racer.drawScaledSpark(graphics, hotspotY, hotspotX, this.animFrame >> 2, size);
                    }
                }
            }
        }
    }

    /**
     * Entering state 2 starts driving with throttle 1 and first gear, with `brakeForce` from
     * `stats[2]`. Other states leave these unchanged.
     */
    public final void setState(int state) {
        this.state = state;
        if (this.state == 2) {
            this.throttle = 1;
            this.gear = 1;
            this.brakeForce = stats[2];
        }

    }
}
