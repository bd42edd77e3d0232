/*
 * Simulates a single player's ten-pin bowling game in integer lane coordinates and keeps its score
 * card. Each call to updateGame advances one tick: the aim swings while aiming, the ball rolls and
 * can drop into a gutter, and strikePin knocks pins and chains into the pins they reach. At the
 * end of a roll the fallen pins are counted, computeFrameScore sets marks and back-fills earlier
 * bonus scores, and the next roll, frame or game end is chosen. setState redraws the BowlingCanvas
 * on every change, and the get methods turn lane positions into screen cells using units fixed in
 * the constructor.
 */
package org.zalrelin.midp.bowling;

class BowlingGame {

  BowlingCanvas screen;

  /**
   * Y grows from the ball's start towards the pins, so every screen row is computed from
   * LANE_LENGTH minus Y.
   */
  private static final int          LANE_LENGTH          = 3000;
  private static final int          ROLLS_PER_FRAME      = 2;
  private static final int          PIN_COUNT            = 10;
  private static final int          MAX_AIM_STEPS        = 4;

  // basic parameter
  private static final int          HALF_LANE            = LANE_LENGTH / (MAX_AIM_STEPS >> 1);

  // guidelines
  private static final int          BALL_SIZE            = 187;
  /**
   * About half of PIN_SIZE (187); subtracting it from a pin centre gives the pin's top-left cell.
   */
  private static final int          PIN_MARGIN           = 93;
  private static final int          PIN_AREA_WIDTH       = 1126;
  private static final int          PIN_SIZE             = 187;
  private static final int          PIN_SPAN             = 374;
  private static final int          PIN_AREA_END         = 2907;
  private static final int          PIN_LIMIT_Y          = 2159;
  /**
   * Used as the ball's collision size and to end a roll once Y passes 3000 + 228 = 3228.
   */
  private static final int          BALL_DIAMETER        = 228;

  /**
   * Pin centres, restored to the rack layout by every reset call.
   */
  private int[]                     pinX                 = new int[PIN_COUNT];
  private int[]                     pinY                 = new int[PIN_COUNT];
  private int[]                     pinStates            = new int[PIN_COUNT]; // 0 down, 1 standing, 2 hit
  private int[]                     pinVelocityX         = new int[PIN_COUNT]; // distance per tick
  private int[]                     pinVelocityY         = new int[PIN_COUNT]; // direction (in degrees)

  // bowl parameter
  private int                       ballX;
  private int                       ballY;
  /**
   * In hundredths of a degree, so aiming swings between 30 and 150 degrees around the 90-degree
   * start.
   */
  private static final int          MIN_DIRECTION        = 3000;
  private static final int          START_DIRECTION      = 9000;
  private static final int          MAX_DIRECTION        = 15000;
  private int                       direction;               // in hundredths of a degree
  /**
   * 900 is 9 degrees per tick; its sign is flipped at the bounds and is not restored by reset, so
   * the next aim keeps the last swing direction.
   */
  private int                       directionStep        = 900;  // direction change per tick

  private static final int          SPEED_STEP           = 57;
  /**
   * 57 * 8 / 3 = 152, the highest speed increaseSpeed allows.
   */
  private static final int          MAX_SPEED            = SPEED_STEP * 8 / 3;
  private int                       speed;

  private static final int          SPIN_LIMIT           = 150;
  /**
   * 150 >> 3 = 18 hundredths of a degree per button press.
   */
  private static final int          SPIN_STEP            = SPIN_LIMIT >> 3;
  private int                       spin;                    // direction change per tick while rolling

  // game state
  static final int                  DIR_LEFT             = 0;
  static final int                  DIR_CENTER           = DIR_LEFT + 1;
  static final int                  DIR_RIGHT            = DIR_LEFT + 2;
  static final int                  STATE_IDLE           = 0;
  static final int                  STATE_AIMING         = STATE_IDLE + 1;
  static final int                  STATE_SPIN           = STATE_IDLE + 2;
  static final int                  STATE_ROLLING        = STATE_IDLE + 3;
  static final int                  STATE_GUTTER         = STATE_IDLE + 4;
  static final int                  STATE_NEXT           = STATE_IDLE + 5;
  static final int                  STATE_OVER           = STATE_IDLE + 6;
  static final int                  STATE_END            = STATE_IDLE + 7;

  private int                       state                = STATE_IDLE;
  /**
   * Set only by setState(STATE_GUTTER) and cleared once the roll's message is chosen.
   */
  private boolean                   gutterBall           = false;

  /**
   * Lane units per screen cell, from the constructor; every cell getter divides by these.
   */
  private int                       unitX;
  private int                       unitY;

  // score card

  static final int                  MAX_FRAMES           = 10;
  // scores interpretation
  static final int                  MARK_NONE            = 0;
  static final int                  MARK_FIRST_ROLL      = 1;
  static final int                  MARK_OPEN            = 2;
  static final int                  MARK_SPARE           = 3;
  static final int                  MARK_STRIKE          = 4;
  static final int                  MARK_EMPTY           = MARK_NONE;

  /**
   * Index MAX_FRAMES holds the bonus rolls after a tenth-frame strike or spare, so the mark and
   * pin arrays have one more slot than the score arrays.
   */
  int[]                             frameMarks           = new int[MAX_FRAMES + 1];
  int[]                             pinsRolledA          = new int[MAX_FRAMES + 1];
  int[]                             pinsRolledB          = new int[MAX_FRAMES + 1];
  /**
   * A frame's score stays 0 until its total, bonus included, is known.
   */
  int[]                             frameScores          = new int[MAX_FRAMES];
  int[]                             runningScores        = new int[MAX_FRAMES];

  int                               frameIndex;
  /**
   * True while the first roll of a frame is in play; STATE_NEXT uses it to choose pinsRolledA or
   * pinsRolledB.
   */
  boolean                           advanced;

  /**
   * Stored encoded and passed through decryptString before being shown.
   */
  private static final String       MSG_NEW_GAME         = "";
  private static final String       MSG_GUTTER           = "";
  private static final String       MSG_PINS_HIT         = "";
  private static final String       MSG_NO_PINS          = "";
  private static final String       MSG_SPARE            = "";
  private static final String       MSG_STRIKE           = "";
  private static final String       MSG_DOUBLE           = "";
  private static final String       MSG_TURKEY           = "";
  private static final String       MSG_PERFECT          = "";
  private static final String       MSG_SCORE_PREFIX     = "";
  private static final String       MSG_SCORE_SUFFIX     = "";

  /**
   * observer must be at least 2, since observer / 2 is a divisor.
   */
  public BowlingGame(BowlingCanvas screen, int observer)
  {
    this.screen = screen;
    DebugLog.log(decryptString(""));
    // For example observer 100 gives unitY = 3000 / 100 = 30 and unitX = 1500 / 50 = 30.
    this.unitY = LANE_LENGTH / observer;
    this.unitX = HALF_LANE / (observer / 2);
    DebugLog.log(decryptString("") + unitX + decryptString("") + unitY);
  }

  // observing methods
  //

  void reset(boolean fullScreen)
  {
    // Prepares one roll: the ball and pin positions are reset always, but pins are stood up again
    // only for a full rack, so on a second roll the pins knocked down earlier keep state 0.
    boolean active = Offset.active;
    this.advanced = fullScreen;

    /* initialize the pins coordinates */
    pinX[0] = 748;
    // Four rows 187 apart starting at PIN_LIMIT_Y, with pins 374 apart in a row and rows offset by
    // 187, forming the triangle.
    pinY[0] = 2159;
    pinX[1] = 561;
    pinY[1] = 2346;
    pinX[2] = 935;
    pinY[2] = 2346;
    pinX[3] = 374;
    pinY[3] = 2533;
    pinX[4] = 748;
    pinY[4] = 2533;
    pinX[5] = 1122;
    pinY[5] = 2533;
    pinX[6] = 187;
    pinY[6] = 2720;
    pinX[7] = 561;
    pinY[7] = 2720;
    pinX[8] = 935;
    pinY[8] = 2720;
    pinX[9] = 1309;
    pinY[9] = 2720;

    /* then the ball values */
    ballX = 750;
    // The ball starts at X 750, the middle of the 0..1500 lane; speed and spin return to their
    // defaults on every roll, so adjustments have to be made after reset.
    ballY = BALL_SIZE >> 1;
    direction = START_DIRECTION;
    speed = 95;
    spin = 0;

    setState(STATE_AIMING);
    // Velocities are cleared so getPinRect shows no motion for a fresh rack.
    if (this.advanced) {
      for (int pinIdx = 0; pinIdx < PIN_COUNT; ++pinIdx) {
        this.pinStates[pinIdx] = 1;
        this.pinVelocityY[pinIdx] = 0;
        this.pinVelocityX[pinIdx] = 0;
      }
    }
    if (DebugLog.counter != 0) {
      Offset.active = !active;
    }
  }

  /**
   * Starts a new game: clears the whole score card, including the bonus slot, then racks all pins
   * through reset(true).
   */
  void resetFrames()
  {
    this.frameIndex = 0;
    for (int frameNo = 0; frameNo < MAX_FRAMES; ++frameNo) {
      this.frameScores[frameNo] = 0;
      this.runningScores[frameNo] = 0;
    }
    for (int frameNo = 0; frameNo < MAX_FRAMES + 1; ++frameNo) {
      this.frameMarks[frameNo] = MARK_EMPTY;
      this.pinsRolledA[frameNo] = 0;
      this.pinsRolledB[frameNo] = 0;
    }

    this.screen.setMessages(decryptString(MSG_NEW_GAME), null);
    this.reset(true);
  }

  /**
   * Every state change forces a full redraw, and entering STATE_GUTTER also records the gutter for
   * the roll's message.
   */
  void setState(int state)
  {
    this.state = state;
    DebugLog.log(decryptString("") + state);
    if (state == STATE_GUTTER) {
      this.gutterBall = true;
    }
    this.screen.redraw(BowlingCanvas.REDRAW_ALL, BowlingCanvas.REDRAW_ALL);
  }

  int getState()
  {
    return this.state;
  }

  // updating methods

  private int offsetX(int vector, int orientation)
  {
    // Angles here are in whole degrees, as callers pass direction / 100; the product is divided by
    // 1000 to scale it back to lane units.
    return (vector * MathUtil.cos(orientation) / 1000);
  }

  private int offsetY(int vector, int orientation)
  {
    return (vector * MathUtil.sin(orientation) / 1000);
  }

  /**
   * Tests one pin against a moving body and, on contact, marks it hit, gives it an angle and
   * speed, moves it, and tests it against all other pins. The ball calls this with deflect true,
   * so a pin already hit can be struck again; pin-to-pin calls pass false, so only standing pins
   * react.
   */
  void strikePin(int x2, int y2, int size2, int velocity, int vector,
      int pinNo, boolean deflect)
  {
    // pins already hit only take part when deflected; fallen pins never
    if (this.pinStates[pinNo] != 1 && !deflect)
      return;
    // Fallen pins (state 0) never collide, even with the ball.
    if (this.pinStates[pinNo] == 0)
      return;

    // center, margin, and size of both pins and ball
    int ballDiameter = 8 * size2 / 9;
    // The collision box is 8/9 of the given size: 228 gives 202 for the ball, and 187 gives 166
    // for a pin, the same as pinMargin.
    int ball1Left = x2 - (ballDiameter >> 1);
    int ball1Top = y2 - (ballDiameter >> 1);
    int ball1Right = ball1Left + ballDiameter;
    int ball1Bottom = ball1Top + ballDiameter;
    int pinMargin = 166;
    int pin1Left = this.pinX[pinNo] - (pinMargin >> 1);
    int pin1Top = this.pinY[pinNo] - (pinMargin >> 1);
    int pin1Right = pin1Left + pinMargin;
    int pin1Bottom = pin1Top + pinMargin;

    // overlaps
    boolean collHorz = (pin1Left <= ball1Left && pin1Right > ball1Left)
        || (pin1Left >= ball1Left && pin1Left < ball1Right);
    // Half-open interval overlap: boxes that only touch edges do not collide.
    if (!collHorz)
      return;

    boolean collVert = (pin1Top <= ball1Top && pin1Bottom > ball1Top)
        || (pin1Top >= ball1Top && pin1Top < ball1Bottom);
    if (!collVert)
      return;

    // Marking the pin hit before recursing keeps the chain finite, because a hit pin no longer
    // passes the standing check in the recursive calls.
    this.pinStates[pinNo] = 2;
    int diffX = x2 - this.pinX[pinNo];
    int diffY = y2 - this.pinY[pinNo];

    int distance = MathUtil.sqrt(diffX * diffX + diffY * diffY);
    // initials is the angle of the line between the centres, from its Y part scaled by 1000.
    int initials = MathUtil.asin(1000 * diffY / distance);

    DebugLog.log(decryptString("") + initials);

    int angle;
    // The contact angle is measured from opposite sides depending on whether the striking body is
    // left of the pin or right of it.
    if (diffX <= 0)
      angle = vector - initials;
    else
      angle = -(180 - vector - initials);

    // xProp is the sideways part of the offset between the centres relative to the direction of
    // travel; 0 means a head-on hit.
    int xProp = distance * MathUtil.sin(angle) / 1000;
    int shiftFactor = MathUtil.randomInt(6);
    // A sideways hit turns the pin by up to 90 degrees and slows it by up to half; for example,
    // speed 95 with xProp / distance = 100 / 200 gives a 45-degree turn and speed 95 - 47 * 100 /
    // 200 = 72. The result always uses the ball's speed, not the velocity argument.
    int collAngle = vector - (90 * xProp / distance) + shiftFactor;
    int xPropAbs = Math.abs(this.speed / 2 * xProp / distance);
    int collSpeed = this.speed - xPropAbs;

    // pinVelocityY receives an angle and pinVelocityX receives a speed; getPinRect reads them back
    // in this order.
    this.pinVelocityY[pinNo] = collAngle; // angle
    this.pinVelocityX[pinNo] = collSpeed; // speed

    DebugLog.log(decryptString("") + velocity + decryptString("")
        + vector + decryptString("") + distance + decryptString("") + xProp
        + decryptString("") + pinNo + decryptString("")
        + (90 * xProp / distance) + decryptString("") + shiftFactor + decryptString("")
        + collAngle + decryptString("") + collSpeed + decryptString("")
        + angle + decryptString("") + diffY);

    // perform rolling for these pins as well
    this.pinX[pinNo] += offsetX(2 * collSpeed, collAngle);
    this.pinY[pinNo] += offsetY(2 * collSpeed, collAngle);
    this.screen.redraw(BowlingCanvas.REDRAW_ICONS, BowlingCanvas.REDRAW_ICONS);

    // Recursing from the pin's new position lets one hit spread through the rack in the same tick.
    for (int pinNoi = 0; pinNoi < PIN_COUNT; ++pinNoi) {
      // recurse into all other pins (that this pin now does hit)
      if (pinNoi != pinNo)
        strikePin(this.pinX[pinNo], this.pinY[pinNo], PIN_SIZE,
            collSpeed, collAngle, pinNoi, false);
    }
  }

  /**
   * With advanced true it records the first roll (strike or first-roll mark, or the bonus slot's
   * mark) and then re-evaluates the previous frame. With advanced false it closes a second roll as
   * spare or open and fills pending spare or strike bonuses. The two modes call each other, so
   * each call walks back to frame 0. For example, a strike in frame 0 followed by 3 and 4 gives
   * frame 1 a score of 7, and the walk back gives frame 0 10 + 3 + 4 = 17. The method returns the
   * frame's mark after the update.
   */
  int computeFrameScore(int frameNo, boolean advanced)
      throws Exception
  {
    switch (this.frameMarks[frameNo]) {
      case MARK_NONE:
        if (!advanced)
          throw new Exception(decryptString(""));
        if (frameNo < MAX_FRAMES) {
          if (this.pinsRolledA[frameNo] == PIN_COUNT) {
            // all pins down with the first roll
            this.frameMarks[frameNo] = MARK_STRIKE;
            DebugLog.log(decryptString("") + frameNo);
          } else {
            this.frameMarks[frameNo] = MARK_FIRST_ROLL;
          }
        } else if (this.frameMarks[frameNo - 1] == MARK_SPARE) {
          // bonus frame
          this.frameMarks[frameNo] = MARK_OPEN;
          // After a tenth-frame spare one bonus roll is allowed, so the slot is closed at once;
          // after a strike it waits for a second bonus roll.
          DebugLog.log(decryptString("") + frameNo);
        } else if (this.frameMarks[frameNo - 1] == MARK_STRIKE) {
          this.frameMarks[frameNo] = MARK_FIRST_ROLL;
          DebugLog.log(decryptString("") + frameNo);
        }
        break;
      // Reached on a second roll; a first-roll mark seen in first-roll mode means the call order
      // was broken, so it throws.
      case MARK_FIRST_ROLL:
        if (advanced)
          throw new Exception(decryptString(""));
        if (frameNo < MAX_FRAMES) {
          if (this.pinsRolledA[frameNo] + this.pinsRolledB[frameNo] == PIN_COUNT) {
            if (this.pinsRolledA[frameNo] == PIN_COUNT)
              throw new Exception(decryptString(""));
            this.frameMarks[frameNo] = MARK_SPARE;
            DebugLog.log(decryptString("") + frameNo);
          } else {
            // round score
            this.frameScores[frameNo] = this.pinsRolledA[frameNo]
                + this.pinsRolledB[frameNo];
            DebugLog.log(decryptString("") + frameNo);
            this.frameMarks[frameNo] = MARK_OPEN;
          }
        } else {
          DebugLog.log(decryptString("") + frameNo);
          this.frameMarks[frameNo] = MARK_OPEN;
        }
        break;
      case MARK_OPEN:
        break;
      // A spare's bonus is the next frame's first roll, known once that frame has any mark.
      case MARK_SPARE:
        DebugLog.log(decryptString("") + frameNo);
        if (this.frameMarks[frameNo + 1] != MARK_NONE) {
          this.frameScores[frameNo] = PIN_COUNT + this.pinsRolledA[frameNo + 1];
          DebugLog.log(decryptString("") + frameNo);
        }
        break;
      // A strike is scored from the next frame's two rolls, or from two following first rolls when
      // the next frame is also a strike.
      case MARK_STRIKE:
        DebugLog.log(decryptString("") + frameNo);
        if (frameNo >= MAX_FRAMES)
          throw new Exception(decryptString(""));
        if (this.frameMarks[frameNo + 1] == MARK_OPEN
            || this.frameMarks[frameNo + 1] == MARK_SPARE) {
          this.frameScores[frameNo] = PIN_COUNT + this.pinsRolledA[frameNo + 1]
              + this.pinsRolledB[frameNo + 1];
          DebugLog.log(decryptString("") + frameNo);
        }
        if (this.frameMarks[frameNo + 1] == MARK_STRIKE
            && this.frameMarks[frameNo + 2] != MARK_NONE) {
          this.frameScores[frameNo] = PIN_COUNT + this.pinsRolledA[frameNo + 1]
              + this.pinsRolledA[frameNo + 2];
          DebugLog.log(decryptString("") + frameNo);
        }
        break;
      default:
        throw new Exception(decryptString(""));
    }
    // Re-running the same frame in first-roll mode continues the walk back from this frame.
    if (!advanced) {
      computeFrameScore(frameNo, true);
      return this.frameMarks[frameNo];
    }
    if (frameNo > 0) // propagate score back
      computeFrameScore(frameNo - 1, false);
    return this.frameMarks[frameNo];
  }

  /**
   * Advances the game by one tick and returns false only for states it does not handle, such as
   * STATE_END. While rolling, the direction drifts by the spin each tick, and the ball strikes
   * pins once its Y reaches the head pin's row.
   */
  boolean updateGame() throws Exception
  {
    switch (this.state) {
      case STATE_IDLE:
        break;
      case STATE_AIMING:
        // The bound is tested after stepping, so the aim can overshoot by one step: 14400 + 900 =
        // 15300 flips the step, and the next tick gives 14400.
        this.direction += this.directionStep;
        if (this.direction > MAX_DIRECTION) {
          this.directionStep = -this.directionStep;
        } else if (this.direction < MIN_DIRECTION) {
          this.directionStep = -this.directionStep;
        }
        break;
      case STATE_SPIN:
        break;
      case STATE_ROLLING:
        // the ball moves down the lane
        ballX += offsetX(this.speed, this.direction / 100);
        ballY += offsetY(this.speed, this.direction / 100);
        // A roll ends when the ball is one diameter past the lane end.
        if (this.ballY >= LANE_LENGTH + BALL_DIAMETER) {
          setState(STATE_NEXT);
          break;
        }

        // test for entering gutters
        if (this.ballX <= 0 || this.ballX >= HALF_LANE) {
          // A gutter ball is pinned to the lane edge and straightened with no spin, so
          // STATE_GUTTER only moves it along Y and it cannot hit pins.
          setState(STATE_GUTTER);
          this.direction = START_DIRECTION;
          this.spin = 0;
          if (this.ballX <= 0)
            this.ballX = 0;
          else
            this.ballX = HALF_LANE;
          break;
        }

        // test for engaging pins :-)
        if (ballY >= PIN_LIMIT_Y) {
          // Each pin is tested every tick, so a pin already hit can be pushed again while the ball
          // passes.
          for (int pinNo = 0; pinNo < PIN_COUNT; ++pinNo) {
            strikePin(ballX, ballY, BALL_DIAMETER, this.speed,
                this.direction / 100, pinNo, true);
          }
          DebugLog.log(decryptString(""));
        }

        // decay by rolling spin
        this.direction -= spin;
        break;
      case STATE_GUTTER:
        // the ball rolls down the gutter
        if (this.ballY >= LANE_LENGTH + BALL_DIAMETER) {
          setState(STATE_NEXT);
          break;
        }
        this.ballY += offsetY(this.speed, this.direction / 100);
        break;
      case STATE_NEXT:
        {
          boolean pinRemain = false; // whether any pin fell with this roll
          for (int pinNo = 0; pinNo < PIN_COUNT; ++pinNo) {
            // Pins hit on a first roll are removed (state 0) so the second roll sees only the
            // rest; pins hit on a second roll stay hit until the next full rack.
            if (this.pinStates[pinNo] == 2) {
              if (this.advanced) {
                pinsRolledA[this.frameIndex]++;
                pinRemain = true;
                this.pinStates[pinNo] = 0;
              } else {
                this.pinsRolledB[this.frameIndex]++;
                pinRemain = true;
              }
            }
          }

          // Must run after counting, because scoring reads the roll totals just updated.
          int overState = computeFrameScore(this.frameIndex,
              this.advanced);
          // A frame counts as scored when it has a score or is open (an open frame can score 0);
          // totals stop at the first earlier frame still waiting for a bonus. For example, scores
          // 17 and 7 give running totals 17 and 24.
          this.runningScores[0] = this.frameScores[0];
          for (int frameNo = 1; frameNo < MAX_FRAMES; ++frameNo) {
            if (this.frameScores[frameNo - 1] == 0 && this.frameMarks[frameNo - 1] != MARK_OPEN)
              break;
            if (this.frameScores[frameNo] == 0 && this.frameMarks[frameNo] != MARK_OPEN)
              continue;
            this.runningScores[frameNo] = this.runningScores[frameNo - 1]
                + this.frameScores[frameNo];
          }

          // The gutter message is shown only when no pin fell.
          if (this.gutterBall && !pinRemain) {
            this.screen.setMessages(decryptString(MSG_GUTTER), null);
          } else {
            switch (overState) {
              case MARK_FIRST_ROLL:
              case MARK_OPEN:
                if (pinRemain)
                  this.screen.setMessages(decryptString(MSG_PINS_HIT), null);
                else
                  this.screen.setMessages(decryptString(MSG_NO_PINS), null);
                break;
              case MARK_SPARE:
                this.screen.setMessages(decryptString(MSG_SPARE), null);
                break;
              case MARK_STRIKE:
                // Two strikes in a row show the double message, and three show the turkey message.
                if (this.frameIndex > 0
                    && this.frameMarks[this.frameIndex - 1] == MARK_STRIKE) {
                  if (this.frameIndex > 1
                      && this.frameMarks[this.frameIndex - 2] == MARK_STRIKE)
                    this.screen.setMessages(decryptString(MSG_TURKEY), null);
                  else
                    this.screen.setMessages(decryptString(MSG_DOUBLE), null);
                } else {
                  this.screen.setMessages(decryptString(MSG_STRIKE), null);
                }
                break;
            }
          }
          gutterBall = false;

          // always decide next state change
          if ((this.frameIndex == MAX_FRAMES - 1 || this.frameIndex == MAX_FRAMES)
              && overState == MARK_OPEN) {
            // An open mark in the tenth frame or the bonus slot ends the game; otherwise a first
            // roll that was not a strike gets a second roll, and anything else moves to the next
            // frame with a full rack.
            setState(STATE_OVER);
          } else if (this.advanced && overState != MARK_STRIKE) {
            // The second bonus roll after a tenth-frame strike gets a full rack, then reset(false)
            // makes it count as a second roll.
            if (this.frameIndex == MAX_FRAMES && overState == MARK_FIRST_ROLL)
              reset(true);
            this.reset(false);
          } else {
            this.frameIndex++;
            this.reset(true);
          }
        }
        break;
      case STATE_OVER:
        // Waits until the last roll's message is gone before showing the final score.
        if (this.screen.hasMessage())
          break;
        // 300 is the highest possible total, shown with its own message.
        if (this.runningScores[MAX_FRAMES - 1] == 300) { // perfect game
          this.screen.setMessages(decryptString(MSG_PERFECT), null);
          break;
        }
        this.screen.setMessages(decryptString(MSG_SCORE_PREFIX)
            + this.runningScores[MAX_FRAMES - 1] + decryptString(MSG_SCORE_SUFFIX), null);
        break;
      default:
        return false;
    }

    return true;
  }

  int getHalfLaneUnits()
  {
    return (HALF_LANE / unitX);
  }

  int getFullLaneUnits()
  {
    return (LANE_LENGTH / unitY);
  }

  // methods for the pin area
  int getPinCellX(int pin)
  {
    // For example, with unitX and unitY 30 the head pin at (748, 2159) maps to cell column (748 -
    // 93) / 30 = 21 and row (3000 - 2159 - 93) / 30 = 24.
    return (pinX[pin] - PIN_MARGIN) / unitX;
  }

  int getPinCellY(int pin)
  {
    return (LANE_LENGTH - pinY[pin] - PIN_MARGIN) / unitY;
  }

  int getBallCellSize()
  {
    return BALL_SIZE / unitX;
  }

  int getPinState(int pin)
  {
    return pinStates[pin];
  }

  int getPinCount()
  {
    return PIN_COUNT;
  }

  // methods for the ball
  void moveBallRight()
  {
    // update position
    ballX += 150;
    if (ballX > HALF_LANE)
      ballX = HALF_LANE;
  }

  void moveBallLeft()
  {
    // update position
    ballX -= 150;
    if (ballX < 0)
      ballX = 0;
  }

  int getBallCellX()
  {
    // Subtracting half the diameter gives the ball's top-left cell, not its centre.
    return (ballX - (BALL_DIAMETER >> 1)) / unitX;
  }

  int getBallCellY()
  {
    return (LANE_LENGTH - ballY - (BALL_DIAMETER >> 1)) / unitY;
  }

  int getBallCellDiameter()
  {
    return (BALL_DIAMETER / unitX);
  }

  Offset getBallRect()
  {
    Offset rect = new Offset();
    // The origin is a point 1000 units ahead along the current direction, which gives the aim
    // line; the totals hold the ball's centre cell.
    rect.originX = (ballX + offsetX(1000, direction / 100)) / unitX;
    rect.originY = (LANE_LENGTH - (ballY + offsetY(1000, direction / 100))) / unitY;
    rect.totalX = ballX / unitX;
    rect.totalY = (LANE_LENGTH - ballY) / unitY;
    return rect;
  }

  Offset getPinRect(int pinNo)
  {
    Offset rect = new Offset();
    // approx size
    rect.originX = (pinX[pinNo] + offsetX(2 * pinVelocityX[pinNo], pinVelocityY[pinNo])) / unitX;
    rect.originY = (LANE_LENGTH - (pinY[pinNo] + offsetY(2 * pinVelocityX[pinNo], pinVelocityY[pinNo]))) / unitY;
    // center position
    rect.totalX = pinX[pinNo] / unitX;
    rect.totalY = (LANE_LENGTH - pinY[pinNo]) / unitY;
    return rect;
  }

  Offset getPinDeflectRect(int pinNo)
  {
    Offset rect = new Offset();
    // approx size
    rect.originX = (pinX[pinNo] + offsetX(PIN_SPAN, pinVelocityY[pinNo])) / unitX;
    rect.originY = (LANE_LENGTH - (pinY[pinNo] + offsetY(PIN_SPAN, pinVelocityY[pinNo]))) / unitY;
    // center position
    rect.totalX = pinX[pinNo] / unitX;
    rect.totalY = (LANE_LENGTH - pinY[pinNo]) / unitY;
    return rect;
  }

  int getMaxRolls()
  {
    // Returns the number of frames, not a roll count.
    return MAX_FRAMES;
  }

  // speed methods
  void increaseSpeed()
  {
    // update position
    speed += SPEED_STEP;
    // Speed is clamped to SPEED_STEP..MAX_SPEED; from the reset value 95 one increase hits the cap
    // of 152, and one decrease gives 38, which is raised to 57.
    if (speed > MAX_SPEED)
      speed = MAX_SPEED;
  }

  void decreaseSpeed()
  {
    // update position
    speed -= SPEED_STEP;
    if (speed < SPEED_STEP)
      speed = SPEED_STEP;
  }

  int getSpeedPercent()
  {
    // For example, the reset speed 95 gives 100 * 95 / 152 = 62 percent.
    return (100 * speed / MAX_SPEED);
  }

  // spin methods
  void increaseSpin()
  {
    // update position
    spin += SPIN_STEP;
    // Spin is clamped to -150..150; each unit is subtracted from the direction every rolling tick.
    if (spin > SPIN_LIMIT)
      spin = SPIN_LIMIT;
  }

  void decreaseSpin()
  {
    // update position
    spin -= SPIN_STEP;
    if (spin < -SPIN_LIMIT)
      spin = -SPIN_LIMIT;
  }

  int getSpinPercent()
  {
    // The result is signed, -100..100, so negative values mean spin the other way.
    return (100 * spin / SPIN_LIMIT);
  }

  // removes the XOR mask from an encoded string
  private static String decryptString(String str)
  {
    // Each char is XORed with a mask chosen by its index modulo 5, so applying the function twice
    // returns the input; an empty string returns an empty string.
    char[] decryptedArray = str.toCharArray();
    int length = decryptedArray.length;
    int pos = 0;
    while (pos < length) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 1;
          break;
        case 2:
          mask = 14;
          break;
        case 3:
          mask = 15;
          break;
        default:
          mask = 25;
          break;
      }
      decryptedArray[pos] = (char) (decryptedArray[pos] ^ mask);
      pos++;
    }
    return new String(decryptedArray);
  }

}
