import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Actor2 {

  public int[] pos;
  public int[] vel;
  public int frame2;
  public boolean dying = false;
  public boolean airborne;
  public boolean locked = false;
  public boolean active;
  public boolean blocked3;
  public boolean blocked2;
  public int depth;
  public boolean finished;
  public int height;
  public int kind = 0;
  public int color;
  public int colorIndex;
  public int brake;
  public int boost;
  public boolean pitting = false;
  public boolean animating = false;
  public long timer;
  static final int[] COLORS = {16776960, 255, 65280, 16711680, 9961723};
  static final int[] PALETTE_B = {16777088, 8454016, 8421631, 16744576, 9994491};
  public boolean active2;
  public static int bestScore;
  public static int cameraY;
  public int groupId = -1;
  public static int gravity = -16384;
  public static final int frameDelta = FixedMath.intToFixed(50);
  public static final int BORDER_WIDTH = FixedMath.intToFixed(8);
  public static int[] ROUTE_MODES = {0, 0, 0, 256, 256, 256, 256, 256, 256, 256, 256, 256, 0, 256};
  public static final int MAX_SPEED = FixedMath.intToFixed(33);
  public static int[] offsets;
  public static int offsetCount;
  public static int originX;
  public static int originY;
  public static int rowCount;
  public static boolean rowsShifted;
  public static int bitmapIndex;
  public int state;
  public static long startTime;
  public static int columnCount;
  public static int dropCount;
  public static long lastDropTime;
  public static boolean done;
  public static int shotCount;
  public static int brakeLevel;
  public static boolean ready;
  public static Actor2 current;
  public static final int BOOST_DELAY = FixedMath.intToFixed(20);
  public static final int BOOST_TIME = FixedMath.intToFixed(40);
  public static int delayTimer;
  public static int comboCount;
  public static boolean resetting;
  public static int homeX;
  public static int homeY;
  public static final int SPIN_STEP = FixedMath.intToFixed(3);
  public boolean removed = false;
  public static int aiFrames;
  public static int scrollOffset;
  public static int scrollTarget;
  public static int scrollSpeed;
  public static int chainLength;
  public static int pointsGained;
  public static int pointsShown;
  public static int cellSize = 48;
  public static int idleCounter;
  public static final int FIELD_LEFT = FixedMath.intToFixed(20);
  public static final int MIN_X2 = FIELD_LEFT + FixedMath.intToFixed(10);
  public static final int MAX_X = Actor2.FIELD_RIGHT - FixedMath.intToFixed(10);
  public static final int MID_X = MIN_X2 + MAX_X >> 1;
  public static final int LEAD_OFFSET = FixedMath.intToFixed(20);
  public static int hitCount;
  public static boolean debug;
  public static final int SWAY_RATE = FixedMath.intToFixed(10);
  public static int phase;
  public static Actor leftActor;
  public static Actor rightActor;
  public static int swaySpeed;
  Actor frontAxle;
  Actor2 partner = null;
  int scanIndex = -1;
  int[] lastPos;
  public static int landedIndex = 0;
  public boolean exploded = false;
  public static Actor2 bestRacer;
  public static int bestIndex;
  public static int bestGroup;
  public static int bonus2;
  public static boolean finishedFlag = false;
  public boolean hasAI;
  public static Actor2 other;
  public int[] cell = new int[2];
  public int linkCount;
  public static Actor aura;
  public static Vector cameraTargets;
  public static int cameraTargetCount;
  public int groundIndex;
  public int spriteIndex;
  public static int fallSpeed;
  public static boolean paused;
  public static int popCount;
  public static boolean gridChanged;
  public static int topRow;
  public Image image;
  public int flashTimer;
  public int imageFrame;
  public static Image[] frames;
  public int[] vertices;
  public int level;
  public static int[][] grid;
  public static boolean alternateState;
  public static int rawA;
  public static int rawB;
  public static Actor2[] pool;

  /**
   * Per-frame update for one actor in the aim-and-shoot mode. Order matters: the skip key is
   * handled first and can set done, which ends every later frame early.
   */
  public final void update2() {
    finishedFlag = false;
    // Skip: while skips remain, an actor that is not still aiming is parked as placed (state 3)
    // and the newest placed actor becomes the only camera target. Only the first skip takes a
    // charge, and stage 57 never takes one.
    if (Game.isKeyHeld(1048576))
    {
      if (this.state != 0 && Game.skipsLeft > 0)
      {
        this.state = 3;
        this.active2 = false;
        // It is added to placedActors before it is removed from movingActors, so it is never
        // missing from both lists.
        Game.placedActors.addElement(this);
        Game.movingActors.removeElement(this);
        if(current != null){
                removeFromGroup(current);
        }
      }
      if (Game.placedActors.size() > Game.baseActors.size() && Game.skipsLeft > 0)
      {
        cameraTargets.removeAllElements();

        Actor2 last = ((Actor2)Game.placedActors.lastElement());

        cameraTargets.addElement(last);

        cameraTargetCount = 1;
        if (!done)
        {
          done = true;
          if (Game.stageId != 57)
            Game.skipsLeft -= 1;
        }
        Game.focusTimer = 20;
      }

    }
    if (done)
      return;
    // Going past the limit drops the actor (state 4) and costs 5000 points. The track change is
    // skipped in game modes 1 and 2.
    if (reachedLimit()) {
      if(Game.gameMode != 1 && Game.gameMode != 2)
                    Game.setTrack(11);
        state = 4;
        Game.registerActor(this);
        Game.warningTimer = 32;
        Game.score -= 5000;
    }
    // The two side actors are pinned to fixed screen spots every frame.
    leftActor.posX = 20;
    leftActor.posY = 90;
    rightActor.posX = 220;
    rightActor.posY = 90;
    if (state != 0) {
        if(leftActor.finished)
      leftActor.setAnim(3, leftActor.dir);
        if(rightActor.finished)
      rightActor.setAnim(3, rightActor.dir);
    }
    if (state == 0) {
            int spanHeight = getSpan();
            int minY = getMinY();
            
            // State 0 (aiming): shift the shape so its lowest y lands on getSpan(), keeping the
            // vertex offsets.
            pos[1] = spanHeight + (pos[1] - minY);
            updatePoints();
            boolean leftSide;
            // The side actor on the aim side plays anim 6 and the other plays anim 3.
            if( (leftSide = pos[0] - MID_X < 0) ) {
                leftActor.setAnim(6, leftActor.dir); rightActor.setAnim(3, rightActor.dir);
            }else{
                rightActor.setAnim(6, rightActor.dir); leftActor.setAnim(3, leftActor.dir);                
            }            
            if (Game.isKeyPressed(8208)) {
                if (leftSide) {
                  leftActor.setAnim(7, leftActor.dir);
                } else {
                  rightActor.setAnim(7, rightActor.dir);
                }
                // On fire, the horizontal speed is worked out to reach the current aim point,
                // phase, over the height gap to bestScore. The vertical speed is fixed at
                // LEAD_OFFSET, and the actor switches to state 1 (flying).
                int gap = bestScore - pos[1];
                rawA = FixedMath.fixedDiv(phase - pos[0], combine(LEAD_OFFSET, gravity, gap));
                rawB = LEAD_OFFSET;

                FixedMath.setVector(vel, rawA, LEAD_OFFSET);
                state = 1;
                return;
            }

            // swing the aim point back and forth between the bounds
            int step = SWAY_RATE * swaySpeed / 100;
            if (debug) {
                phase += step;

                if (phase > MAX_X) {
                    phase = MAX_X;
                  debug = false;
                }
            } else {
              phase -= step;

              if (phase < MIN_X2) {
                phase = MIN_X2;
                debug = true;
              }
            }

            // rawA and rawB are refreshed every aiming frame so a preview can show the current
            // throw.
            int gap = bestScore - pos[1];
            rawA = FixedMath.fixedDiv(phase - pos[0], combine(LEAD_OFFSET, gravity, gap));
            rawB = LEAD_OFFSET;

            return;
    }

    boolean moved;
    // Moving during tutorial step 1 after more than 50 idle ticks moves the idle start back 50 s
    // and clears the tick count.
    if ( (moved = updateMove()) && (Game.tutorialStep == 1) && (Game.idleTicks > 50))
    {
      Game.idleStart = Game.currentTime() - 50000L;
      Game.idleTicks = 0;
    }
    
    cameraY = getMaxY();
    if (locked) 
    {
      // A locked actor ends its flight on touching the bonus target, or on any move, without being
      // placed.
      if (intersects(Game.bonusTarget.sprite.vertices, 1))
      {
        Game.bonusCount += 1;
        Game.bonusTarget.setState(6, 5);
        Game.movingActors.removeElement(this);
        Game.indicator.setState(4, 1);
        Game.comboTimer = 0;
        updatePoints();
        return;
      }
      if (moved)
      {
        Game.indicator.setState(4, 1);
        Game.movingActors.removeElement(this);
        updatePoints();
        Game.comboTimer = 0;
        return;
      }
    }

      // Without a forced landing this actor settles as placed. When the AI is on, tutorial mode 1
      // may hold it in flight for up to 1000 ms of delayTimer first.
      if ( ((!Game.forceLand && colorIndex != 4 && !pitting) || !moved))
    {
      if ((state != 0) && (hasAI))
      {
          boolean runAI = false;
          if (Game.tutorialMode == 1 && !alternateState)
          {
            delayTimer = (int)(delayTimer + Game.frameTime);

            if (delayTimer < 1000)
              runAI = true;
            else
              delayTimer = 0;
          }
          if (!runAI)
          {
            state = 3;

            markOwners();

            updatePoints();
          }
      }
    } else {
      state = 3;
      // A forced landing copies the ground index of `other`. A colour-4 or explosive hit plays
      // sound 10 and sets finishedFlag, which mutes the group sound below.
      groundIndex = other.groundIndex;
      if (Game.explosiveHit || colorIndex == 4)
      {
        Game.playSound(10, 1);
          finishedFlag = true;
      }
      updatePoints();
      Game.onShotEnded();
      if (other.colorIndex < 4) other.partner = this;
    }
    if (((moved) || (hasLinks())) && (state == 0) && (Game.cannons[0].state != 0) && (Game.cannons[0].state != 3))
    {
      Game.onShotEnded();
      state = 1;
    }

    // State 3 (landed): zero the velocity and start the flash, then group with neighbours unless
    // selectWinners ended the round.
    if (state == 3)
    {
      if (hasAI)
        done = selectWinners();
      vel[1] = (vel[0] = 0);
      flashTimer = 500;
      bonus2 = 100;

      if (!done)
      {
        // Index 0 of placedActors is skipped here. updatePhysics treats touching it as the end of
        // the run.
        for (int j = 1; j < Game.placedActors.size(); j++)
        {
          Actor2 other = (Actor2)Game.placedActors.elementAt(j);
        
            // Neighbours match on equal brake, equal colour, or an ungrouped colour-4 actor, and
            // must not already share this actor's group.
            if( 
            (this.brake == other.brake || this.colorIndex == other.colorIndex || (other.colorIndex == 4 && other.groupId < 0))
            
          
          && ( (groupId >= 0 && groupId != other.groupId) || groupId < 0) 
          && isAdjacent((Actor2)other))
          {
            if (other.groupId < 0)
            {
              // An ungrouped colour-4 neighbour becomes the partner and is not grouped.
              if(other.colorIndex == 4 && colorIndex != 4)
              { 
                  partner = other;
              }else{                
                  if (groupId < 0) {
                    createGroup(other);
                  } else { 
                    addToGroup(groupId, other);
                  }
              }
            } else {
              if (groupId < 0) {
                addToGroup(other.groupId, this);
                
                if(Game.tutorialPage == 1 && Game.stageId == 56){
                    Game.inputEnabled = false;
                    Game.tutorialPage = 5;
                     Game.showHint(14);
                    Game.inputEnabled = true;
                }
              } else {
                // Two groups meet: after mergeGroup, every group from the absorbed index onward is
                // reassigned.
                int g = other.groupId;
                mergeGroup(other.groupId);
                for (int k = g; k < Game.groups.size(); k++)
                  assignGroup(k);
              }
            }
          }
        }
        // On stages 54 and 55, the group is neither queued for popping nor scored.
        if((Game.stageId != 54) && (Game.stageId != 55))
        {

          
          Game.groupsDirty = true;

          if (groupId >= 0)
          {
            // If groupId points past the end of groups, every group is reassigned before groupId
            // is read.
            if (groupId >= Game.groups.size())
            {
              for (int j = 0; j < Game.groups.size(); j++)
                assignGroup(j);
            }
            Vector group = (Vector)Game.groups.elementAt(groupId);
            for (int j = 0; j < group.size(); j++) {
              Game.popList.addElement(group.elementAt(j));
            }
            // The bonus is 100 per member; for example, a group of 3 gives 300.
            raiseBonus(group.size() * 100);
          }
        }

        if (groupId >= 0)
        {
          Vector group = (Vector)Game.groups.elementAt(groupId);
          
          if ((Game.tutorialMode != 1 || alternateState) && !Game.isReplay() && !finishedFlag)
          {
            // The sound depends on group size: 2 plays sound 7, 3 plays sound 8, and larger groups
            // play sound 9.
            if (group.size() == 2) {
              Game.playSound(7, 1);
            }
            else if (group.size() == 3) {
              Game.playSound(8, 1);
            }
            else {
              Game.playSound(9, 1);
            }
          }
        } else {
          if (((Game.tutorialMode != 1 || alternateState) && !Game.isReplay()))
            Game.playSound(6, 1);
        }
        Game.updateCombo(0);
        // A popup is shown once the shape reaches the bottom line, adjusted for scroll.
        if (getMaxY() >= Game.bottomLine - Game.scrollY)
        {
          showPopup(this);
        }
      }

      active2 = false;
      Game.placedActors.addElement(this);
      Game.movingActors.removeElement(this);
       Game.registerActor(this);
      int lastScore;
      // bestScore holds the highest max y among placed actors, and bestGroup holds the vertex
      // index that reached it.
      if( (!done) && ((lastScore = getMaxY()) > bestScore) ) {
         bestScore= lastScore;
         bestGroup = bestIndex;
         bestRacer = this;
      }
    } else if (state == 4) {
      active2 = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
      return;
    }

  }

  /**
   * Movement for the platform-hopping mode. State 0 rides frontAxle, state 1 flies and looks for a
   * landing, state 5 floats up off screen.
   */
  public final void updateMovement() {
   if ((isStopped()) &&(state != 4) && (!Actor.initialized))
    {
        if(Game.gameMode != 1 && Game.gameMode != 2)
                    Game.setTrack(11);
        
      state = 4;
      Game.lostCount += 1;
    }
    if (state == 0)
    {
      pos[0] = frontAxle.posX;
      // When the platform type is 2 and levelConfig[3] is 1, the actor sits a flat 18 units off
      // the platform. Otherwise the offset of its lowest vertex is kept.
      if ((frontAxle.params[6] == 2) && (Game.levelConfig[3] == 1))
      {
        pos[1] = frontAxle.posY + FixedMath.intToFixed(18);
      } else {
        pos[1] = (frontAxle.posY + FixedMath.intToFixed(18) + (pos[1] - vertices[findMinIndex()]));
      }
      return;
    }
    if (state == 1)
    {
      // A locked actor reaching the exit counts as rescued and earns a bonus of 1000. Input is
      // switched off at this point.
      if ((locked) && (intersects(Game.exitTarget.sprite.vertices, 1)))
      {
        Game.bonusCount += 1;
        Game.exitTarget.setState(6, 18);
        Game.movingActors.removeElement(this);
        Game.indicator.setState(4, 1);
       
        updatePoints();
        Game.inputEnabled = false;
       
        pos[1] = Game.exitTarget.sprite.pos[1];
        Game.rescued += 1;
        landedIndex = 0;
        raiseBonus(1000);
        showPopup(this);
        bonus2 = 100;
      
        return;
      }
      advanceTrack(Game.frameStep);
      updatePoints();
      if (Game.gameMode == 0)
      {
        // scanIndex -1 means no scan is running. The scan starts on the first frame the actor
        // falls (vel[1] < 0). It holds the highest platform whose top is at or below the actor.
        // lastPos[j] is 1 for such platforms, and lastPos must hold at least platforms.size()
        // entries.
        if ((vel[1] < 0) && (scanIndex == -1))
        {
          int minY = getMinY();
          scanIndex = 0;

          for (int j = 0; j < Game.platforms.size(); j++) {
            Actor a;
            if ((a = (Actor)Game.platforms.elementAt(j)).target.getMaxY() <= minY) {
              scanIndex = j;
            }
          }
          for (int j = 0; j < Game.platforms.size(); j++) {
            Actor b;
            if( (b = (Actor)Game.platforms.elementAt(j)).target.getMaxY() > minY)
              lastPos[j] = 0;
            else
              lastPos[j] = 1;
          }
        }

        if (scanIndex >= 0)
        {
          int minY = getMinY();
          int minX = getMinX();
          int maxX = getMaxX();
          // Candidates are checked from scanIndex downward. Only platforms that were below on the
          // previous frame and are above now count, meaning the actor crossed them this frame.
          for (int j = scanIndex; j >= 0; j--)
          {
            if (lastPos[j] != 0)
            {
              Actor t = (Actor)Game.platforms.elementAt(j);
              if (minY < t.target.getMaxY())
              {
                int size = FixedMath.intToFixed(8);
                // The catch width is ±8 units, widened to ±28 when the scan starts at the last
                // platform.
                if( (scanIndex) == Game.platforms.size() - 1)
                  size = FixedMath.intToFixed(28);
                if ((minX < t.posX + size) && (maxX > t.posX - size))
                {
                  landedIndex = j;
                  Game.aimVisible = false;
                  frontAxle = t;
                  frontAxle.state = 0;
                  if (t.params[6] != 3)
                  {
                    if(t.params[6] == 2) 
                        t.setAnim(11, t.dir);
                    else
                    t.setAnim(5, t.dir);
                  }
                  else
                    t.setAnim(16, t.dir);
                  
                  t.shake = -6;

                  state = 0;
                  scanIndex = -1;
                  pos[0] = frontAxle.posX;
                  pos[1] = (frontAxle.posY + FixedMath.intToFixed(18) + (pos[1] - vertices[findMinIndex()]));
                  updatePoints();
                  // Landing higher on a different platform of type 2 or lower earns 100 points and
                  // moves the high-water mark, Actor.lastY and Actor.owner.
                  if ((t.params[6] <= 2) && (!Actor.initialized))
                  {
                    if ((FixedMath.roundFixed(pos[1] - Actor.lastY) > 0) && (Actor.owner != null) && (!Actor.owner.equals(t)))
                    {
                      raiseBonus(100);
                      Actor.lastY = pos[1];
                      Actor.owner = t;
                      showPopup(this);
                      bonus2 = 100;
                    }
                  }
                  Actor.initialized = false;
                  aura = Game.spawnEffect(0, frontAxle.posX, frontAxle.posY, 2, 0);
                  break;
                }
                if (j == scanIndex) {
                  if (scanIndex >= 0)
                    scanIndex -= 1;
                  else if (scanIndex == 0)
                    scanIndex = -2;
                }
              }
            }
          }
        }
        // The below-flags are refreshed after the scan, so the next frame compares against this
        // frame's positions.
        int minY = getMinY();
        for (int j = 0; j < Game.platforms.size(); j++) {
            Actor b;
            if( (b = (Actor)Game.platforms.elementAt(j)).target.getMaxY() > minY)
              lastPos[j] = 0;
            else
              lastPos[j] = 1;
          }
      }
    } else if (state == 4) { 
      active2 = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
      return;
    } else if (state == 5) {
      // State 5 rises 5 units per frame and is removed once its screen y is above -30. Both
      // cannons are rearmed only while levelConfig[0] still exceeds rescued.
      pos[1] += FixedMath.intToFixed(5);

      if (Game.toScreenY(pos[1]) < -30)
      {
        Game.movingActors.removeElement(this);
        Game.removedActors.addElement(this);
        Game.rescued += 1;
        if ((Game.levelConfig[0] - Game.rescued) > 0)
        {
          Game.cannons[0].setState(0, 2);
          Game.cannons[1].setState(0, 2);
        }
        landedIndex = 0;
      }
    }
  }

    /**
     * Per-frame update for the stacking mode.
     */
    public final void updatePhysics()
  {
    finishedFlag = false;
    // While resetting, the actor steps SPIN_STEP per axis toward home and does nothing else until
    // it arrives.
    if (resetting) {
      pos[0] = FixedMath.stepToward(pos[0], SPIN_STEP, homeX);
      pos[1] = FixedMath.stepToward(pos[1], SPIN_STEP, homeY);

      if ((pos[0] == homeX) && (pos[1] == homeY))
        resetting = false;
      return;
    }

    if (Game.isKeyHeld(1048576)) {
        if( !ready ) {
        if (!locked && !done) {
            // A skip here needs more placed actors than the base count plus enemy.params[15]. It
            // makes the last placed actor current and sets ready.
            if (Game.placedActors.size() > Game.baseActors.size() + Game.enemy.params[15] && Game.skipsLeft > 0) {
              state = 0;
              cameraTargets.removeAllElements();
              current = ((Actor2) Game.placedActors.lastElement());
              cameraTargets.addElement(current);
              cameraTargetCount = 1;

              if (!done) {
                done = true;
                Game.skipsLeft -= 1;
                ready = true;
              }
               Game.focusTimer = 20;
            }
        }
      }
    }

    if (ready) {
      if (done) {
        advanceRace();
      }
      if(Game.cannons[0].state == 0 || Game.cannons[0].state == 3) {
        Game.finishIntro();
        return;
      }
      else{
        // While ready and cannon state 2 is active, the actor drops BOOST_DELAY per frame. Past
        // bottomLine plus BOOST_TIME, fresh copies go to the front of ammoQueue. current is
        // inserted last, so it is fired first.
        if (Game.cannons[0].state == 2) {
            pos[1] += BOOST_DELAY;
            if (pos[1] > Game.bottomLine + BOOST_TIME) {
                Actor2 temp;
                (temp = new Actor2(new int[]{0, 0}, kind, colorIndex)).level = level;
                Game.ammoQueue.insertElementAt(temp, 0);
                Game.movingActors.removeElement(this);
                if (current != null) { 
                    (temp = new Actor2(new int[]{0, 0},  current.kind, current.colorIndex)).level = current.level;
                    temp.groupId = -1;
                    Game.ammoQueue.insertElementAt(temp, 0);
                    removeFromGroup(current);
                    current = null;
                }
                ready = false;
                Game.cannons[0].setState(0, 5);
                Game.cannons[1].setState(0, 5);
            }
        }
        return;
      }
    }

    if (done)
    {
      advanceRace();
      if (exploded){
        pos[0] += Game.scrollX;
        updatePoints();
      }
      return;
    }

    if (reachedLimit()) {
        if(Game.gameMode != 1 && Game.gameMode != 2)
            Game.setTrack(11);
      state = 4;
      Game.registerActor(this);
    }

    if (state == 0)
    {
        // cycle through the four colours while animating
        if( animating && (Game.currentTime() - timer) > 500L )
        {
            brake = colorIndex = (colorIndex+1)%4;
            color = COLORS[colorIndex];
            boost = PALETTE_B[colorIndex];
            timer = Game.currentTime();
        }
      FixedMath.setVector(vel, 0, aiFrames);
      height = 0;
      height = 0;
      
      handleInput();
     
       // The actor also launches without a key press once its pos[1] plus scrollY falls below
       // bottomLine.
       boolean offscreen = (pos[1] + Game.scrollY) < Game.bottomLine;
      if ((Game.isKeyHeld(65538) && !Game.menuOpen && !Game.isKeyHeld(16777216)) 
      || offscreen
              )
      {
        Game.setTrack(-1);
        state = 1;
      }
    }

    boolean moved = false;
    
    if (!locked)
    {
      if (moved = updateMove()) {
        brakeLevel = 0;
      }
    } else {
      clampOffset(Game.frameStep);
      advanceTrack(Game.frameStep);
    }

    if (locked) {
      if (intersects(Game.enemy.sprite.vertices, 1))
      {
        Game.bonusTime = 0L;
        Game.bonusDuration = 30000L;
        Game.levelDone = false;
        Game.bonusCount += 1;
        Game.enemy.setState(6, 5);
        Game.movingActors.removeElement(this);
        Game.onShotEnded();
        Game.indicator.setState(4, 1);
        pos[1] = Game.fromScreenY(238);
        updatePoints();
        return;
      }
      if (intersects(((Actor2)Game.baseActors.elementAt(0)).vertices, 1))
      {
        Game.movingActors.removeElement(this);
        Game.onShotEnded();
        Game.indicator.setState(4, 1);
        pos[1] = Game.fromScreenY(243);
        updatePoints();
        return;
      }
    }

    // Touching placed actor 0 while unlocked ends the run: done and exploded are set and lostCount
    // goes up.
    if (isAdjacent((Actor2)Game.placedActors.elementAt(0)) && !locked)
    {
      done = true;
      exploded = true;
      cameraTargets.removeAllElements();
      cameraTargets.addElement(this);
      cameraTargetCount = 1;
      Game.onShotEnded();

      Game.lostCount += 1;
      return;
    }

    // When levelConfig[1] is nonzero, the forced-landing branch is never taken.
    if ( ((!Game.forceLand && colorIndex != 4 && !pitting) || !moved) || (Game.levelConfig[1] != 0))
    {
      if ((state != 0) && (hasAI))
      {
            state = 3;

            markOwners();

            updatePoints();
      }
    } else {
      state = 3;
     if (Game.explosiveHit || colorIndex == 4)
      {
        Game.playSound(10, 1);
        finishedFlag = true;
      }
      updatePoints();
      Game.onShotEnded();
    }

    if ((moved || hasLinks()) && (state == 0))
    {
        if( Game.cannons[0].state != 0 && Game.cannons[0].state != 3 )
        {
            // After moving or linking, launch happens after 200 ms of idleCounter if the key is
            // pressed, or by itself at 500 ms. idleCounter resets whenever this condition fails.
            idleCounter = (int)(idleCounter + Game.frameTime);
            if((Game.isKeyPressed(65538) && idleCounter > 200) || idleCounter >= 500){
                Game.onShotEnded();
                state = 1;
                idleCounter = 0;
            }
        }
    }
    else {
        idleCounter = 0;
    }
    

    if (state == 3)
    {
      if (hasAI)
        done = selectWinners();

      vel[1] = (vel[0] = 0);
      flashTimer = 500;
      bonus2 = 100;

      if (!done)
      {
          for (int j = 1; j < Game.placedActors.size(); j++) {
            Actor2 other = (Actor2)Game.placedActors.elementAt(j);

            // Here grouping matches on equal color only.
            if ((color == other.color) &&
                    ((groupId >= 0 && groupId != other.groupId) || (groupId < 0)) &&  (isAdjacent((Actor2)other))) {
              if (other.groupId < 0) {
                if (groupId < 0) {
                  createGroup(other);
                } else
                  addToGroup(groupId, other);
              } else if (groupId < 0) { addToGroup(other.groupId, this); } else {
                  int g = other.groupId;
                  mergeGroup(other.groupId);
                  for (int k = g; k < Game.groups.size(); k++)
                    assignGroup(k);
              }
            }
          }
          showPopup(this);
      }

      if (groupId >= 0)
      {
        Vector group = (Vector)Game.groups.elementAt(groupId);
        
          if ((Game.tutorialMode != 1 || alternateState) && !Game.isReplay() && !finishedFlag)
          {
            if (group.size() == 2) {
              Game.playSound(7, 1);
            }
            else if (group.size() == 3) {
              Game.playSound(8, 1);
            }
            else {
              Game.playSound(9, 1);
            }
          }
      } else {
          if ((Game.tutorialMode != 1 || alternateState) && !Game.isReplay())
              Game.playSound(6, 1);
      }

      active2 = false;
      Game.placedActors.addElement(this);
      Game.movingActors.removeElement(this);

      // The best-score update runs only when levelConfig[1] is 0.
      if( (!done) && (Game.levelConfig[1]==0) ) {
        Game.registerActor(this);
        int lastScore;
        if( (lastScore = getMaxY()) > bestScore) {
          int r = Game.toScreenY(bestScore);
           bestScore= lastScore;
           bestGroup = bestIndex;
           bestRacer = this;
            
           // Crossing screen y 145 on the way up halves enemy.delay. Crossing y 50 sets it to 0,
           // except in endless mode.
           if( Game.toScreenY(bestScore) < 145 && r > 145 ) {
               Game.enemy.delay /= 2;
           }
           if( Game.toScreenY(bestScore) < 50 && r > 50 && !Game.isEndless()) Game.enemy.delay = 0;
        }
      }

      // When levelConfig[1] is 1, stat 4 is counted and capped at enemy.params[5]. Reaching a
      // positive cap completes the level.
      if( Game.levelConfig[1]==1 && !done ){
            if( Game.isLastStage() )
                {
                     Game.result = 1;
                }
                Game.stats[5][0] =  Game.countStat(4);
             if( Game.stats[5][0]  >=  Game.enemy.params[5] && Game.enemy.params[5] > 0 )
            {
                Game.stats[5][0] =  Game.enemy.params[5];
                Game.levelDone = true;
            }
      }
    } else if (state == 4) {
      active2 = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
    }
  }

  /**
   * Rebuilds bestScore from placed actors that are neither dying nor active. Because the start is
   * 0, a max y of 0 or less is never recorded.
   */
  public static void findLeader() {
    bestScore = 0;
    Actor2 actor;
    for (int i = 0; i < Game.placedActors.size(); i++) {
      if ((!(actor = (Actor2)Game.placedActors.elementAt(i)).dying) && (!actor.active)) {
        int lastScore;
        if( (lastScore = actor.getMaxY()) > bestScore) {
          bestScore= lastScore;
          bestGroup = bestIndex;
          bestRacer = actor;
        }
      }
    }
  }

  /**
   * vertices holds vertex i at x = 1+2i and y = 2+2i; for example, vertex 3 has y at index 8.
   * shapeTables[kind][0] gives the count. This also sets the static bestIndex to the top vertex.
   */
  public final int getMaxY() {
    int count = shapeTables[kind][0];
    int max = vertices[2];
    bestIndex = 0;
    
          for (int i = 1; i < count; i++)
          {
            int offset = 2 + (i << 1);
            if (vertices[offset] > max) {
              max = vertices[offset]; 
              bestIndex = i;
              
            }
          }
    return max;
  }

  public final int getMinY() {
    int count = shapeTables[kind][0];
    int min = vertices[2];
    for (int i = 1; i < count; i++)
    {
      int offset = 2 + (i << 1);
      if (min > vertices[offset])
        min = vertices[offset];
    }
    return min;
  }

  public final int getMinX() {
    int count = shapeTables[kind][0];
    int min = vertices[1];
    for (int i = 1; i < count; i++)
    {
      int offset = 1 + (i << 1);
      if (min > vertices[offset])
        min = vertices[offset];
    }
    return min;
  }

  public final int getMaxX() {
    int count = shapeTables[kind][0];
    int max = vertices[1];
    for (int i = 1; i < count; i++) {
      int offset = 1 + (i << 1);
      if (max < vertices[offset]) {
        max = vertices[offset];
      }
    }
    return max;
  }

  /**
   * Returns the array index, not the vertex number, of the smallest y. It scans all of vertices,
   * not just shapeTables' count.
   */
  public final int findMinIndex() {
    int index = 2;
    int min = vertices[2];
    for (int i = 2; i < vertices.length; i += 2)
    {
      if (vertices[i] < min) {
        min = vertices[i];
        index = i;
      }
    }
    return index;
  }

}
