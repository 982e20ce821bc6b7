/**
 * Moves an object along Bezier arcs in fixed-point coordinates, one step per update, and scores or
 * costs a life depending on whether the player stands at an arc's end. begin takes the frames and
 * a sequence and starts one of two paths. Sequences 0 to 5 get a three-leg path, where each catch
 * launches a bounce to the next position. Higher sequences get one arc to a random spot, which
 * ends in a pickup or a short falling bounce. buildCurve premultiplies the control points, and
 * advanceCurve samples them through evalCurve as progress counts up to duration. In state -1
 * (idle) or state 4 (stopped after a miss), update does nothing.
 */
public final class Hero
    extends Actor {
  private GameScreen world;

  /**
   * Step counts per sequence. Column 0 is the first leg's duration, and columns 1 to 3 are the
   * durations of bounce kinds 1 to 3. Only rows 0 to 5 exist, matching the sequences that take the
   * three-leg path.
   */
  private static final int rangeTable[][] = {
      {
      28, 45, 31, 23}

      ,
      {
      28, 30, 28, 20}

      ,
      {
      28, 50, 35, 25}

      ,
      {
      21, 23, 21, 15}

      ,
      {
      21, 37, 26, 19}

      ,
      {
      21, 34, 23, 17}
  };

  /**
   * Frame index cycles, one per sequence, stepped once every frameDelay updates.
   */
  public static final int sequences[][] = {
      {
      1, 2, 1, 0}

      ,
      {
      1, 2, 1, 0}

      ,
      {
      0, 1}

      ,
      {
      1, 2, 1, 0}

      ,
      {
      0, 1, 2, 3}

      ,
      {
      1, 2, 1, 0}

      ,
      {
      0, 1}

      ,
      {
      0, 1, 2, 1}

      ,
      {
      0, 1, 2, 1}

      ,
      {
      0, 1, 2, 1}
  };

  /**
   * Durations of the single-arc jumps, indexed the same way as the spots array in begin.
   */
  private static final int jumpSteps[] = {
      35, 40, 45};

  /**
   * Control-point heights for the three bounces of each sequence, reduced by groundOffset when
   * passed to startBounce.
   */
  private static final int peakTable[][] = {
      {
      90112, 114688, 122880}

      ,
      {
      114688, 114688, 126976}

      ,
      {
      73728, 106496, 114688}

      ,
      {
      114688, 114688, 126976}

      ,
      {
      73728, 106496, 114688}

      ,
      {
      90112, 114688, 122880}
  };

  /**
   * Subtraction binds before the shifts: (176 - 128) >> 1 = 24, then << 10 gives 24576.
   */
  private static final int groundOffset
      = Math.max(80,
                 176) - 128 >> 1 << 10;

  public int sequence;
  private int countdown;
  private int landX;
  private int seqIndex = 0;
  private int frameTimer = 0;
  private int frameDelay = 3;
  private int[] curve;
  private int progress;
  private int duration;

  public Hero(GameScreen world) {
    super(null);
    this.world = world;
    this.state = -1;
  }

  public final void begin(SpriteImage[] frameSet, int seq) {
    super.frames = frameSet;
    // reset must run before startJump, because it derives height from frameSet and the start point
    // uses that height.
    super.reset();
    this.sequence = seq;

    this.seqIndex = 0;
    this.frame = sequences[this.sequence][0];

    // Sequences 0 to 5 are the only ones that index rangeTable and peakTable, which have six rows.
    // The start point is offset from the position of nibbles.
    if (this.sequence <= 5) {
      startJump( (world.nibbles).posX
                + ( (world.nibbles).frames[0].width >> 2 << 10),
                (world.nibbles).posY + (this.height >> 1 << 10)
                - ( (world.nibbles).frames[0].height >> 1));
    } else {
      // The target x is drawn at random from three x values that update compares with the player's
      // posX. The same index picks the arc's duration from jumpSteps.
      int[] spots = {42240, 76032, 109824};
      int index = GameCanvas2.randomInt(spots.length);
      this.landX = spots[index];
      startJumpTo( (world.nibbles).posX
                  + ( (world.nibbles).frames[0].width >> 2 << 10),
                  (world.nibbles).posY + (this.height >> 1 << 10)
                  - ( (world.nibbles).frames[0].height >> 1), this.landX);
      this.duration = jumpSteps[index];

    }
  }

  public final void update() {
    if (this.state != -1 && this.state != 4) {
      // Every frameDelay (3) updates the next entry of the cycle is shown, wrapping at the end, so
      // {1,2,1,0} shows 1, 2, 1, 0, 1 and so on.
      if (--this.frameTimer <= 0) {
        if (++this.seqIndex >= sequences[this.sequence].length) {
          this.seqIndex = 0;
        }

        this.frame = sequences[this.sequence][this.seqIndex];
        this.frameTimer = this.frameDelay;

      }
      // States 0, 1 and 2 are legs ending at player x values 42240, 76032 and 109824. State 3 is
      // the last leg, 5 is the single arc and 6 is the fall after it.
      switch (this.state) {
        case 0:

          boolean done = advanceCurve();

          // If the arc ended with no player at its end and the mode is timed, progress is pinned
          // to duration. The object then stays on the end point and advanceCurve keeps returning
          // true. In the other mode the miss costs a life.
          if (done && (world.player).posX != 42240) {
            if (world.isTimedMode) this.progress = this.duration;
            else {
              stopAction();
              return;
            }
          }

          // A catch needs the object at or below floorY, the player at this leg's end x, and more
          // than half the leg done, so a leg's early steps never count. The three catches score 5,
          // 15 and 30.
          if ( (super.posY >= world.floorY)
              && (world.player).posX == 42240
              && this.progress > (this.duration >> 1)) {
            GameScreen.score += 5;

            startBounce(1, super.posX, world.floorY + 4096,
                        76032,
                        peakTable[this.sequence][0] - groundOffset);
            // Evaluates the new bounce at t = 0, placing the object on its start point (floorY +
            // 4096), so progress is already 1 on the next update.
            done = advanceCurve();
          }
          break;

        case 1:
          done = advanceCurve();

          if (done && (world.player).posX != 76032) {
            if (world.isTimedMode) this.progress = this.duration;
            else {
              stopAction();
              return;
            }
          }

          if ( (super.posY >= world.floorY)
              && (world.player).posX == 76032
              && this.progress > (this.duration >> 1)) {

            GameScreen.score += 15;

            startBounce(2, super.posX, world.floorY + 4096,
                        109824,
                        peakTable[this.sequence][1] - groundOffset);
            done = advanceCurve();
          }
          break;

        case 2:
          done = advanceCurve();

          if (done && (world.player).posX != 109824) {
            if (world.isTimedMode) this.progress = this.duration;
            else {
              stopAction();
              return;
            }
          }

          if ( (super.posY >= world.floorY)
              && (world.player).posX == 109824
              && this.progress > (this.duration >> 1)) {
            GameScreen.score += 30;

            startBounce(3, super.posX, world.floorY + 4096,
                        135168,
                        peakTable[this.sequence][2] - groundOffset);
            done = advanceCurve();
          }
          break;

        case 3:

          // The last leg has no catch check. Reaching its end hands over to world.objectBoxed and
          // goes idle.
          if (advanceCurve()) {
            finishAction();
            return;
          }
          break;

        case 5:

          done = advanceCurve();
          // The pickup is checked before the arc's end, so a player at landX takes it as soon as
          // the object reaches floorY. Otherwise the finished arc turns into a fall with downward
          // velocity 3072 lasting 15 updates.
          if (super.posY >= world.floorY && (world.player).posX == landX) {
            world.catchPickup(sequence, super.posX,
                              super.posY - (super.frames[0].height >> 1));
            this.state = -1;
            return;
          }
          if (done) {
            super.velocity = 3072;
            countdown = 15;
            this.state = 6;
          }

          break;
        case 6:

          if (super.posY >= world.floorY && (world.player).posX == landX) {
            world.catchPickup(sequence, super.posX,
                              super.posY - (super.frames[0].height >> 1));
            this.state = -1;
            return;
          }
          // Gravity adds 1024 per update. At the floor line the speed is halved and reversed (8192
          // becomes -4096), so each bounce rises lower.
          super.velocity += 1024;
          super.posY += super.velocity;

          if (super.posY >= 175104
              - (world.shadowImage.height >> 1 << 10)) {
            super.posY = 175104
                - (world.shadowImage.height >> 1 << 10);

            super.velocity
                >>= 1;
            super.velocity
                = ( -super.velocity);
          }

          // After 15 updates the object is removed from world.objectCount, whether or not it is
          // still bouncing.
          if (--this.countdown
              == 0) {
            world.objectCount--;
            this.state = -1;
          }
          break;

      }
    }
  }

  private final void finishAction() {
    world.objectBoxed();
    this.state = -1;
  }

  private final void stopAction() {
    // Returns to the cycle's first frame and sets state 4, which update skips, so the object stays
    // frozen where it missed.
    this.seqIndex = 0;
    this.frame = sequences[this.sequence][0];
    world.loseLife(true);
    this.state = 4;
  }

  public final int remainingFor(int x) {
    // Gives steps left only while the current leg ends at x, and -1 otherwise. For example, state
    // 1 with duration 30 and progress 12 gives 18 for x 76032 and -1 for 42240.
    if (x == 42240 && this.state == 0) {
      return this.duration - this.progress;
    }
    if (x == 76032 && this.state == 1) {
      return this.duration - this.progress;
    }
    if (x == 109824 && this.state == 2) {
      return this.duration - this.progress;
    }
    return -1;
  }

  public final int remaining() {
    if (this.state != 0 && !(this.state == 1 | this.state == 2)) {
      return -1;
    }
    return this.duration - this.progress;
  }

  // Compares the remaining arc steps of this jump with the arc ends of another sequence.
  public final boolean hitsObstacle(int spot) {
    // end1 to end3 are the steps, counted from the other sequence's start, at which its three legs
    // end; each leg's last step is shared with the next leg's first. Row 0 {28,45,31,23} gives 27,
    // 71 and 101.
    int s[] = rangeTable[spot];
    int end1 = s[0] - 1;
    int end2 = end1 + s[1] - 1;
    int end3 = end2 + s[2] - 1;

    // n1 to n3 are this object's own coming arrival steps at the positions it has left. A hit is
    // any own arrival within 8 to 11 steps of the other sequence's arrival at a different
    // position. Arrivals at the same position are never compared.
    if (this.state == 0) {
      int n1 = this.duration - this.progress - 1;
      int n2
          = n1 + rangeTable[this.sequence][1]
          - 1;
      int n3
          = n2 + rangeTable[this.sequence][2]
          - 1;
      if (Math.abs(n1 - end2) < 8) {
        return true;
      }
      if (Math.abs(n1 - end3) < 9) {
        return true;
      }
      if (Math.abs(n2 - end1) < 8) {
        return true;
      }
      if (Math.abs(n2 - end3) < 10) {
        return true;
      }
      if (Math.abs(n3 - end1) < 9) {
        return true;
      }
      if (Math.abs(n3 - end2) < 10) {
        return true;
      }
    } else if (this.state == 1) {

      int n1 = this.duration - this.progress - 1;
      int n3
          = n1 + rangeTable[this.sequence][2]
          - 1;
      if (Math.abs(n1 - end1) < 8) {
        return true;
      }
      if (Math.abs(n1 - end3) < 9) {
        return true;
      }
      if (Math.abs(n3 - end1) < 8) {
        return true;
      }
      if (Math.abs(n3 - end2) < 9) {
        return true;
      }
    } else if (this.state == 2) {

      int n1 = this.duration - this.progress - 1;
      if (Math.abs(n1 - end1) < 11) {
        return true;
      }
      if (Math.abs(n1 - end2) < 11) {
        return true;
      }
    }
    return false;
  }

  private final void startJumpTo(int fromX, int fromY, int toX) {
    // Quadratic arc whose middle control point sits halfway in x and is raised above fromY by half
    // the vertical gap between fromY and baseY. It ends at (toX, baseY). The caller sets duration
    // afterwards.
    super.posX = fromX;
    super.posY = fromY;
    int midX = fromX + (toX - fromX >> 1);
    int highY = fromY
        - (Math.max(fromY, world.baseY) - Math.min(fromY, world.baseY) >> 1);
    int p[] = {
        fromX, fromY, midX, highY, toX, world.baseY}

    ;
    buildCurve(p);
    this.state = 5;

  }

  private final void startJump(int x, int y) {
    super.posX = x;
    super.posY = y;
    // The control point is raised one nibbles frame height, in fixed point, above the start, and
    // the arc ends at the first player x.
    int midX = x + (42240 - x >> 1);
    int highY
        = y - ((world.nibbles).frames[0].
        height
        << 10);
    int p[] = {
        x, y, midX, highY, 42240, world.baseY}

    ;

    buildCurve(p);
    this.duration = rangeTable[this.sequence][0];
    this.state = 0;
  }

  private final void startBounce(int kind, int fromX, int fromY, int targetX,
                                 int controlY) {
    world.resetJerryAnim();

    // Cubic arc with both inner control points at controlY, a quarter of the horizontal distance
    // either side of the midpoint; from 42240 to 76032 they sit at 50688 and 67584. Kind 3 ends at
    // y 180224 instead of baseY.
    int midX = fromX + (targetX - fromX >> 1);
    int offset = targetX - fromX >> 2;

    int p[] = {
        fromX, fromY, midX - offset, controlY, midX + offset, controlY, targetX,
        kind == 3 ? 180224 : world.baseY}

    ;
    buildCurve(p);
    this.duration = rangeTable[this.sequence][kind];
    this.state = kind;
  }

  public final boolean advanceCurve() {
    // Samples at t = progress * 4096 / duration before incrementing. With duration 28, the 29th
    // call evaluates t = 4096, the arc's end, and is the first call to return true.
    evalCurve(this.curve.length >> 1, this.curve,
              (this.progress << 12) / this.duration);
    return ++this.progress > this.duration;
  }

  // Stores the control points premultiplied by their binomial coefficients.
  private final void buildCurve(int p[]) {
    int pts = p.length >> 1;
    this.curve = new int[p.length];
    this.progress = 0;
    int last = pts - 1;
    int coef = 0;

    // Binomial coefficients are built step by step, and each division is exact. They run 1, 3, 3,
    // 1 for four points and 1, 2, 1 for three.
    for (int k = 0; k <= last; ++k) {
      if (k == 0) coef = 1;
      else if (k == 1) coef = last;
      else coef = coef * (last - k + 1) / k;
      this.curve[k * 2] = p[k * 2] * coef;
      this.curve[ (k * 2) + 1] = p[ (k * 2) + 1] * coef;
    }
  }

  // Evaluates the Bezier curve at tParam (12-bit fixed point) and moves there.
  private final void evalCurve(int pts, int ctrl[], int tParam) {
    // acc holds each premultiplied point times t to the power k. The second loop walks down from
    // the last point, multiplying by growing powers of (1 - t). Every product is in 12-bit fixed
    // point and shifted right by 12; at t = 0 only the first point remains.
    int acc[] = new int[ctrl.length];
    int last = pts - 1;
    int pw = tParam;
    acc[0] = ctrl[0];
    acc[1] = ctrl[1];

    for (int k = 1; k <= last; ++k) {
      acc[k * 2] = ctrl[k * 2] * pw >> 12;
      acc[ (k * 2) + 1] = ctrl[ (k * 2) + 1] * pw >> 12;
      pw = pw * tParam >> 12;
    }

    int finX = acc[last * 2];
    int finY = acc[ (last * 2) + 1];
    int omt = 4096 - tParam;
    int wk = omt;

    for (int m = last - 1; m >= 0; --m) {
      finX += acc[m * 2] * wk >> 12;
      finY += acc[ (m * 2) + 1] * wk >> 12;
      wk = wk * omt >> 12;
    }
    super.posX = finX;
    super.posY = finY;
  }
}
