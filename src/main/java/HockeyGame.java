/*
 * Simulates a hockey-style match in which the left fighter is steered by keys and the other
 * players by AI, with a referee, goals, fouls and set pieces, and runs a sixteen-team tournament
 * around it. A worker thread started by startThread runs run(), which picks one loop from the
 * current flags and repeats a frame every 50 or 80 ms while Thread.currentThread() == thread; each
 * rally frame moves the players by key or AI, then the referee, then the puck through tryHit and
 * moveBall. Goals and period ends stop the loop through showScore, serveBall or finishPoint, which
 * clear or replace thread, and updateState then resolves the stoppage and starts the next worker.
 * Tournament results live in board and move forward through scheduleMatches, assignMatch,
 * updateScores, rankTeams and eliminateTeams as round goes from 0 to 8. writeTo and readFrom save
 * and restore the state in one shared field order, and since fields are used by both the calling
 * thread and the worker, setting thread is what stops a loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class HockeyGame extends GameModel implements Runnable {
   /**
    * Supplies the mode index, speed, referee level, foul switch, automatic-control switch and team
    * choices; resetGame reads them again at every reset, so a changed setting takes effect at the
    * next reset.
    */
   CountryList  settings;
   /**
    * Last keypad digit pressed, 0 when none: moveFighter turns 1-4 and 6-9 into a step and
    * pressKey5 starts a strike. It is cleared when the left fighter's strike ends, when
    * shotCooldown first reaches -1, and by resetPositions.
    */
   private int          direction     = 0;
   /**
    * Compared with direction in setPlayerAction to choose the fighter's speed; only setPhase sets
    * it, and moveBall drops it to 0 when the left fighter is stopped at a board edge.
    */
   private int          phase         = 0;
   /**
    * Set by resume on every call after the first; run then skips the title and face-off once, goes
    * straight to the rally loop and clears it.
    */
   private boolean      suspended     = false;
   /**
    * Set by startGame so the first resume after it only clears this flag and does not mark the
    * game suspended.
    */
   private boolean      started       = false;
   public boolean       running       = false;
   /**
    * The worker that owns the running loop; every loop runs only while Thread.currentThread() ==
    * thread, so assigning null or a new thread makes the current loop leave at its next check.
    */
   public Thread        thread;
   /**
    * Offset of the playing area, added into every centre computation together with boardWidth and
    * boardHeight.
    */
   private int          originY;
   private int          originX;
   /**
    * Board size, 96 by 65 after setDefaultBounds runs on each reset; the goal mouth spans the rows
    * from boardHeight / 3 to boardHeight - boardHeight / 3, which is 21 to 44 for a height of 65.
    */
   private int          boardWidth;
   private int          boardHeight;
   /**
    * Goal depth: moveBall counts a goal when the puck's leading edge passes margin from an end
    * limit without passing margin / 2, 8 and 4 with the default bounds.
    */
   public int           margin;
   private boolean      pendingStart  = true;
   /**
    * resetGame replaces all these sprite objects, so a reference held across a reset points to an
    * object the game no longer moves.
    */
   public MatchState    puck;
   public MatchState    fighterRight;
   public MatchState    defenderRight;
   public MatchState    ultraFighterRight;
   public MatchState    fighterLeft;
   public MatchState    defenderLeft;
   public MatchState    referee;
   public MatchState    flyer;
   /**
    * Frame counter for the demo loop in updateUltra, running up to 60 and then back to 19.
    */
   public byte ultraCounter = 0;
   /**
    * Base horizontal puck speed used by tryHit: returns go out at ballSpeed, strikes at ballSpeed
    * + 1 or + 2.
    */
   private int          ballSpeed     = 1;
   /**
    * Set when the puck enters a goal, midway through a knock-down that follows a foul or lock, and
    * by serveBall; the rally loop then calls serveBall and updateState resolves the stoppage.
    */
   public boolean       serveRequested = false;
   public boolean       goalFlash     = false;
   /**
    * Set when a period or match ends; with inMatch false it makes run play the interlude loop, and
    * updateState clears it when play restarts.
    */
   public boolean serveReady   = false;
   /**
    * Which end the puck entered: true for the low-x end, false for the high-x end; showScore
    * compares it with facingRight to pick the scoring side.
    */
   public boolean       fromRight     = false;
   /**
    * True after every reset in mode 1, which makes run play the demo loop until updateState clears
    * it.
    */
   public boolean       demoMode      = false;
   /**
    * Set by runRallyStep when the period clock runs out; the rally loop then calls finishPoint.
    */
   public boolean       timeOut       = false;
   public boolean       serving       = false;
   public boolean       showingTitle  = false;
   public int           leftScore     = 0;
   public int           rightScore    = 0;
   /**
    * Game clock: frameCount counts clock ticks from 0 to 59 and each wrap adds one to
    * elapsedSeconds; a period lasts until elapsedSeconds reaches 20, or 10 in overtime.
    */
   public byte elapsedSeconds;
   public byte frameCount;
   /**
    * Number of rally steps skipped between clock ticks, read from settings on reset; tickTimers
    * ticks on every (tickRate + 1)th step.
    */
   public int           tickRate      = 0;
   private int          tickCounter   = 0;
   public String        leftTeamName;
   public String        rightTeamName;
   public byte          playerTeam;
   public byte          opponentTeam;
   /**
    * Current period, 1 to 3 in regulation and 4 once overtime starts; finishPoint advances it and
    * showScore uses it to turn the clock into a match minute.
    */
   public byte          setNumber     = 1;
   /**
    * True once a match is over; updateState then ranks or reports instead of starting another
    * period, and run plays the after-match loop.
    */
   public boolean       inMatch       = false;
   public boolean       showingResult = false;
   Random               random        = new Random();
   /**
    * Rally steps left before the human's last key press expires; setPlayerAction sets 20 and
    * moveFighter counts it down.
    */
   public int           shotCooldown  = 0;
   public boolean       facingRight   = true;
   /**
    * Goal times appended by showScore as text such as "25 : 07.", one entry per goal; writeTo
    * saves them character by character.
    */
   public String        leftScoreLog  = "";
   public String        rightScoreLog = "";
   /**
    * Match statistics: guardWithin counts defender stops and showScore counts goals as rally wins,
    * run counts who took each face-off as turns, and resolveTurn increments the left fault and
    * bonus counters.
    */
   public byte leftRallyWins = 0;
   public byte rightRallyWins = 0;
   public byte leftTurns = 0;
   public byte rightTurns = 0;
   public byte leftFaults = 0;
   public byte rightFaults = 0;
   public byte leftBonus = 0;
   public byte rightBonus = 0;
   /**
    * Threshold from the referee setting (0, 30, 60 or 100): markFault runs on contact with a right
    * fighter only when ultraRoll is above it, so 100 rules those calls out.
    */
   public byte          difficulty    = 0;
   /**
    * Drawn by pressKey5 when a strike starts and kept for that whole strike.
    */
   private byte ultraRoll = 0;
   /**
    * False when settings ask for no fouls; animateSprite then skips contact with both right
    * fighters.
    */
   private boolean      powerEnabled  = false;
   /**
    * Set from settings outside mode 1 and always false in mode 1; while true the right fighter is
    * disabled each rally step, skipped by guardWithin and exempt from strike contact in
    * animateSprite.
    */
   public boolean       autoPlay      = false;

   // rows are teams; columns 0..15 hold match goals, 16 placement, 17 goals for,
   // 18 goals against, 19 points and 20 group rank
   public byte[][] board        = new byte[16][21];
   /**
    * Tournament round 0 to 8: rounds 0-2 play four groups of four, rounds 3-5 two groups of six
    * survivors, round 6 four knockout ties among eight, round 7 two ties among four and round 8
    * the last two ties.
    */
   public byte round;
   public byte swapTemp;
   /**
    * In mode 1 updateState alternates on it: the first call after a match ranks the teams and sets
    * it, the next call advances the round and clears it.
    */
   public boolean        ultraReady    = false;
   /**
    * Clock ticks left while the extra right fighter plays; resolveTurn starts it at 120 and
    * tickTimers counts it down and splits it into timerPrefix, timerTens and timerOnes.
    */
   public int rallyTimer;
   /**
    * Counted down by one per clock tick in tickTimers, clearing the right fighter's penaltyCount
    * on its last tick.
    */
   public int bonusTimer;
   public int          timerPrefix;
   public int          timerTens;
   public int          timerOnes;
   /**
    * True while a strike started with pressKey5 is under way; animateSprite tests contact with
    * opponents only then, and the strike's end or a puck hit by the left fighter clears it.
    */
   public boolean        ultraActive   = false;
   public boolean        pauseWanted   = false;
   /**
    * These two flags veto goals in showScore and, together with a knocked-down player, stop play;
    * resolveTurn and playMatch clear both.
    */
   public boolean        rallyLocked   = false;
   public boolean      faultCalled   = false;
   /**
    * Play mode: 0 for normal play, -2, -1, 1 or 2 for a set piece run by playMatch, and 10 briefly
    * after resolveTurn, which updateState turns into 1 or 2 from facingRight.
    */
   public int  matchState    = 0;
   /**
    * 0 turns the set-piece cycle off; otherwise cycleSpeed steps it 98, 102, 99, 101 and back, and
    * run plays matchState = speedState - 100, that is -2, 2, -1, 1.
    */
   public int          speedState    = 0;
   public boolean       overtime      = false;
   /**
    * After a tie in overtime recoverTimer is set to 110 and run plays set pieces with matchState =
    * recoverPhase, which cycleLevel steps -2, 2, -1, 1; goals, fouls resolved during set pieces
    * and expired set pieces each lower the timer by one.
    */
   public byte          recoverTimer  = 0;
   public byte          recoverPhase  = 0;
   /**
    * Tournament outcome, 0 while still playing: 5 after losing in round 6, 110 or 100 when
    * eliminated at round 3 or 6, and the final placement 1 to 4 after round 8; submitResult scores
    * only values up to 5.
    */
   public byte resultCode = 0;
   /**
    * Goals summed over every match of the game by updateScores, used for the final score.
    */
   public byte          leftTotal     = 0;
   public byte          rightTotal    = 0;
   /**
    * Country rank of the side the AI is steering, set in runRallyStep; ranks 1 to 3 use
    * updateGuard, others updateCover, and both read it again for their extra moves.
    */
   private int          swingLevel      = 0;
   public final int     matchPoints;

   /**
    * Only stores the settings; sprites exist only after resetGame, which startGame and readFrom
    * both call.
    */
   public HockeyGame(CountryList settings) {
      matchPoints   = 10;
      this.settings = settings;
   }

   /**
    * Writes the whole game state in one fixed order that readFrom mirrors field by field; adding
    * or moving a field here needs the same change there, or every later value is read into the
    * wrong field. tickCounter, shotCooldown, direction, phase and the flyer are not written, so
    * after a load they keep their reset values.
    */
   public void writeTo(DataOutputStream output) throws IOException {
      output.writeInt(leftScore);
      output.writeInt(rightScore);
      output.writeBoolean(facingRight);
      output.writeBoolean(serveRequested);
      output.writeBoolean(timeOut);
      output.writeByte(setNumber);
      output.writeBoolean(inMatch);
      output.writeByte(elapsedSeconds);
      output.writeByte(frameCount);
      output.writeInt(tickRate);
      output.writeUTF(leftTeamName);
      output.writeUTF(rightTeamName);
      output.writeInt(puck.x);
      output.writeInt(puck.y);
      output.writeInt(puck.dx);
      output.writeInt(puck.dy);
      output.writeInt(fighterLeft.x);
      output.writeInt(fighterLeft.y);
      output.writeInt(fighterLeft.dx);
      output.writeInt(fighterLeft.dy);
      output.writeInt(fighterLeft.limit);
      output.writeInt(fighterLeft.pace);
      output.writeInt(fighterLeft.penaltyCount);
      output.writeInt(fighterLeft.losses);
      output.writeInt(fighterLeft.bonusA);
      output.writeInt(defenderLeft.x);
      output.writeInt(defenderLeft.y);
      output.writeInt(defenderLeft.dx);
      output.writeInt(defenderLeft.dy);
      output.writeInt(defenderLeft.losses);
      output.writeInt(defenderLeft.bonusA);
      output.writeInt(fighterRight.x);
      output.writeInt(fighterRight.y);
      output.writeInt(fighterRight.dx);
      output.writeInt(fighterRight.dy);
      output.writeInt(fighterRight.pace);
      output.writeInt(fighterRight.penaltyCount);
      output.writeInt(fighterRight.losses);
      output.writeInt(fighterRight.bonusA);
      output.writeInt(ultraFighterRight.x);
      output.writeInt(ultraFighterRight.y);
      output.writeInt(ultraFighterRight.dx);
      output.writeInt(ultraFighterRight.dy);
      output.writeInt(ultraFighterRight.pace);
      output.writeInt(ultraFighterRight.penaltyCount);
      output.writeInt(ultraFighterRight.losses);
      output.writeInt(ultraFighterRight.bonusA);
      output.writeInt(defenderRight.x);
      output.writeInt(defenderRight.y);
      output.writeInt(defenderRight.dx);
      output.writeInt(defenderRight.dy);
      output.writeInt(defenderRight.losses);
      output.writeInt(defenderRight.bonusA);
      output.writeInt(referee.x);
      output.writeInt(referee.y);
      output.writeBoolean(serveReady);
      output.writeBoolean(ultraReady);
      output.writeByte(round);
      // The logs go out as a length followed by one writeChar per character, not writeUTF;
      // readFrom reads the same count back.
      output.writeInt(leftScoreLog.length());

      for(int i = 0; i < leftScoreLog.length(); i++) {
         output.writeChar(leftScoreLog.charAt(i));
      }

      output.writeInt(rightScoreLog.length());

      for(int i = 0; i < rightScoreLog.length(); i++) {
         output.writeChar(rightScoreLog.charAt(i));
      }

      // Board rows in order, 21 bytes each, 336 bytes in all.
      for(int j = 0; j < 16; j++) {
         for(int k = 0; k < 21; k++) {
            output.writeByte(board[j][k]);
         }
      }

      output.writeInt(rallyTimer);
      output.writeInt(bonusTimer);
      output.writeBoolean(rallyLocked);
      output.writeBoolean(faultCalled);
      output.writeInt(speedState);
      output.writeByte(leftRallyWins);
      output.writeByte(rightRallyWins);
      output.writeByte(leftTurns);
      output.writeByte(rightTurns);
      output.writeByte(leftFaults);
      output.writeByte(rightFaults);
      output.writeByte(leftBonus);
      output.writeByte(rightBonus);
      output.writeBoolean(overtime);
      output.writeByte(recoverTimer);
      output.writeByte(recoverPhase);
      output.writeBoolean(demoMode);
      output.writeByte(playerTeam);
      output.writeByte(opponentTeam);
      output.writeBoolean(goalFlash);
      output.writeBoolean(showingResult);
      output.writeByte(resultCode);
      output.writeByte(difficulty);
      output.writeBoolean(powerEnabled);
      output.writeBoolean(autoPlay);
      output.writeByte(leftTotal);
      output.writeByte(rightTotal);
   }

   /**
    * resetGame runs first so every sprite object exists before its fields are assigned and so
    * fields the stream does not carry take their reset values; values resetGame derives from
    * settings, such as team names and difficulty, are then overwritten from the stream.
    */
   public void readFrom(DataInputStream input) throws IOException {
      resetGame();
      leftScore = input.readInt();
      rightScore = input.readInt();
      facingRight = input.readBoolean();
      serveRequested = input.readBoolean();
      timeOut = input.readBoolean();
      setNumber = input.readByte();
      inMatch = input.readBoolean();
      elapsedSeconds = input.readByte();
      frameCount = input.readByte();
      tickRate = input.readInt();
      leftTeamName = input.readUTF();
      rightTeamName = input.readUTF();
      // Position and velocity of these four sprites are held in locals and applied through
      // updateState after the board, while the extra right fighter and the referee have their
      // fields set directly; the read order still follows writeTo exactly.
      int puckX = input.readInt();
      int puckY = input.readInt();
      int puckDx = input.readInt();
      int puckDy = input.readInt();
      int fighterLeftX = input.readInt();
      int fighterLeftY = input.readInt();
      int fighterLeftDx = input.readInt();
      int fighterLeftDy = input.readInt();
      fighterLeft.limit = input.readInt();
      fighterLeft.pace = input.readInt();
      fighterLeft.penaltyCount = input.readInt();
      fighterLeft.losses = input.readInt();
      fighterLeft.bonusA = input.readInt();
      int defenderLeftX = input.readInt();
      int defenderLeftY = input.readInt();
      int defenderLeftDx = input.readInt();
      int defenderLeftDy = input.readInt();
      defenderLeft.losses = input.readInt();
      defenderLeft.bonusA = input.readInt();
      int fighterRightX = input.readInt();
      int fighterRightY = input.readInt();
      int fighterRightDx = input.readInt();
      int fighterRightDy = input.readInt();
      fighterRight.pace = input.readInt();
      fighterRight.penaltyCount = input.readInt();
      fighterRight.losses = input.readInt();
      fighterRight.bonusA = input.readInt();
      ultraFighterRight.x = input.readInt();
      ultraFighterRight.y = input.readInt();
      ultraFighterRight.dx = input.readInt();
      ultraFighterRight.dy = input.readInt();
      ultraFighterRight.pace = input.readInt();
      ultraFighterRight.penaltyCount = input.readInt();
      ultraFighterRight.losses = input.readInt();
      ultraFighterRight.bonusA = input.readInt();
      int defenderRightX = input.readInt();
      int defenderRightY = input.readInt();
      int defenderRightDx = input.readInt();
      int defenderRightDy = input.readInt();
      defenderRight.losses = input.readInt();
      defenderRight.bonusA = input.readInt();
      referee.x = input.readInt();
      referee.y = input.readInt();
      serveReady = input.readBoolean();
      ultraReady = input.readBoolean();
      round = input.readByte();
      int leftLength = input.readInt();
      leftScoreLog = "";

      // Rebuilds each log one character at a time; a stored length of 0 leaves it empty.
      for(int i = 0; i < leftLength; i++) {
         leftScoreLog = new StringBuffer().append(leftScoreLog).append(input.readChar()).toString();
      }

      int rightLength = input.readInt();
      rightScoreLog = "";

      for(int i = 0; i < rightLength; i++) {
         rightScoreLog = new StringBuffer().append(rightScoreLog).append(input.readChar()).toString();
      }

      for(int i = 0; i < 16; i++) {
         for(int j = 0; j < 21; j++) {
            board[i][j] = input.readByte();
         }
      }

      rallyTimer = input.readInt();
      bonusTimer = input.readInt();
      rallyLocked = input.readBoolean();
      faultCalled = input.readBoolean();
      puck.updateState(puckX, puckY, puckDx, puckDy);
      fighterLeft.updateState(fighterLeftX, fighterLeftY, fighterLeftDx, fighterLeftDy);
      defenderLeft.updateState(defenderLeftX, defenderLeftY, defenderLeftDx, defenderLeftDy);
      fighterRight.updateState(fighterRightX, fighterRightY, fighterRightDx, fighterRightDy);
      defenderRight.updateState(defenderRightX, defenderRightY, defenderRightDx, defenderRightDy);
      speedState = input.readInt();
      leftRallyWins = input.readByte();
      rightRallyWins = input.readByte();
      leftTurns = input.readByte();
      rightTurns = input.readByte();
      leftFaults = input.readByte();
      rightFaults = input.readByte();
      leftBonus = input.readByte();
      rightBonus = input.readByte();
      overtime = input.readBoolean();
      recoverTimer = input.readByte();
      recoverPhase = input.readByte();
      demoMode = input.readBoolean();
      playerTeam = input.readByte();
      opponentTeam = input.readByte();
      goalFlash = input.readBoolean();
      showingResult = input.readBoolean();
      resultCode = input.readByte();
      difficulty = input.readByte();
      powerEnabled = input.readBoolean();
      autoPlay = input.readBoolean();
      leftTotal = input.readByte();
      rightTotal = input.readByte();
   }

   /**
    * Starts a new game in the mode chosen in settings. Mode 1 builds the tournament table and
    * schedules round 0; other modes take the player's team from settings, and mode 2 also turns on
    * the set-piece cycle by setting speedState to 98.
    */
   public void startGame() {
      started = true;
      resultCode = 0;
      leftTotal = 0;
      rightTotal = 0;

      // Mode 1 always plays with the right fighter enabled.
      if(settings.getModIndex() == 1) {
         autoPlay = false;
      } else {
         autoPlay = settings.isTrainingOnly();
      }

      if(settings.getModIndex() == 1) {
         // round starts at -1 and is raised to 0 around initBoard, so scheduleMatches sees round
         // 0.
         round = (-1);
         initBoard();
         round++;
         speedState = 0;
         resetGame();
         scheduleMatches();
      } else {
         playerTeam = (byte)settings.getYourCountryIndex();

         if(settings.getModIndex() == 2) {
            speedState = 98;
         } else {
            speedState = 0;
         }

         resetGame();
      }
   }

   /**
    * Moves the tournament on by one round: resetGame puts mode 1 back into demo mode,
    * scheduleMatches settles the other ties and picks the next opponent, and the new thread runs
    * the demo loop until updateState starts the match.
    */
   private void advanceRound() {
      round++;
      resetGame();
      scheduleMatches();
      startThread();
   }

   public void setPhase(int i) {
      phase = i;
   }

   /**
    * Keys work as a phone keypad: 2 and 8 move toward lower and higher y, 4 and 6 toward lower and
    * higher x, and 1, 3, 7 and 9 diagonally, as moveFighter reads direction; diagonals request
    * action 2 and straight moves action 3 from setPlayerAction.
    */
   public void pressKey1() {
      setDirection(1);
      setPlayerAction(2);
   }

   public void pressKey2() {
      // Keys 2 and 8 also move flyer.limit down or up by 20; run resets it to 0 and moveShuttle
      // adds 1 per frame.
      flyer.limit -= 20;
      setDirection(2);
      setPlayerAction(3);
   }

   public void pressKey3() {
      setDirection(3);
      setPlayerAction(2);
   }

   public void pressKey4() {
      setDirection(4);
      setPlayerAction(3);
   }

   public void pressKey5() {
      // A strike starts only when none is running, so presses during its six frames do not restart
      // it; this key leaves the speed untouched.
      if(!fighterLeft.active) {
         fighterLeft.active = true;
         fighterLeft.finished = true;
         ultraActive = true;
         ultraRoll = (byte)(1 + Math.abs(random.nextInt()) % 99);
      }

      setDirection(5);
   }

   public void pressKey6() {
      setDirection(6);
      setPlayerAction(3);
   }

   public void pressKey7() {
      setDirection(7);
      setPlayerAction(2);
   }

   public void pressKey8() {
      flyer.limit += 20;
      setDirection(8);
      setPlayerAction(3);
   }

   public void pressKey9() {
      setDirection(9);
      setPlayerAction(2);
   }

   /**
    * Moves the game on after play has stopped. A pending result is reported first; then demo mode
    * ends, or a finished match is ranked and the round advanced (mode 1) or reported (other
    * modes), or a stopped rally or finished period restarts with fresh positions and a new worker.
    * Only that last branch also checks the left fighter's spot through cycleFighterFrame.
    */
   public void updateState() {
      if(showingResult) {
         submitResult();
      }

      if(demoMode) {
         // Clearing thread stops the demo loop before startThread launches run again; with
         // demoMode now false run takes the face-off and rally path.
         if(thread != null) {
            thread = null;
         }

         demoMode = false;
         startThread();
      } else if(inMatch) {
         if(settings.getModIndex() == 1) {
            // Each finished tournament match takes two calls: the first ranks the groups and
            // restarts the worker, the second schedules the next round, and a result code set by
            // scheduling or scoring then ends the tournament with a report.
            if(ultraReady) {
               advanceRound();
               ultraReady = false;

               if(resultCode != 0) {
                  showingResult = true;
                  fireUpdate(null);
               }
            } else {
               if(thread != null) {
                  thread = null;
               }

               ultraReady = true;
               rankTeams();
               startThread();
            }
         } else {
            submitResult();
         }
      } else {
         if(serveRequested || serveReady) {
            // The right fighter's pace cycles 1, 2, 3, 4 and back to 1 at each restart.
            fighterRight.pace++;

            if(fighterRight.pace == 5) {
               fighterRight.pace = 1;
            }

            if(thread != null) {
               thread = null;
            }

            // Only a stoppage during play needs resolving; a finished period restarts directly. A
            // resolveTurn result of 10 becomes set piece 1 or 2 from facingRight, anything else
            // returns to normal play.
            if(serveRequested) {
               resolveTurn();

               if(matchState == 10) {
                  if(facingRight) {
                     matchState = 1;
                  } else {
                     matchState = 2;
                  }
               } else {
                  matchState = 0;
               }
            }

            // Every stoppage flag is cleared and the players reset before the new thread starts,
            // so run does not see serveReady and play the interlude again.
            serveRequested = false;
            goalFlash = false;
            serveReady = false;
            resetPositions();
            startThread();
         }

         cycleFighterFrame(false);
      }
   }

   /**
    * Advances the left fighter's pace through 1 to 4, skipping the value saved in penaltyCount.
    * Without force it acts only when the fighter is within two pixels of its top limit and in a
    * strip starting just left of the centre, and then also disables it with wins at -104, which
    * tickTimers counts up to -100 over four clock ticks before resetSprite enables it again.
    */
   private void cycleFighterFrame(boolean force) {
      int centerX = (boardWidth + originX) / 2 - 2;

      if(force || fighterLeft.y <= fighterLeft.minY + 2 && fighterLeft.x >= centerX && fighterLeft.x <= centerX + 3 * fighterLeft.getWidth() - 3) {
         if(!force) {
            fighterLeft.wins = -104;
            fighterLeft.enabled = false;
         }

         fighterLeft.pace++;

         if(fighterLeft.pace == 5) {
            fighterLeft.pace = 1;
         }

         // Example: pace 2 moves to 3, and with penaltyCount 3 it moves on to 4; a penaltyCount of
         // 0 is never matched.
         if(fighterLeft.pace == fighterLeft.penaltyCount) {
            fighterLeft.pace++;

            if(fighterLeft.pace == 5) {
               fighterLeft.pace = 1;
            }
         }
      }
   }

   /**
    * Settles a stoppage. In normal play a called foul either starts a set piece (matchState 10,
    * when the extra fighter's timer is still running) or brings the extra fighter in for 120
    * ticks; during a recovery series a foul uses up one set piece. The foul and lock flags are
    * always cleared, and the set-piece cycle advances when it is on.
    */
   private void resolveTurn() {
      if(matchState == 0) {
         if(faultCalled) {
            if(rallyTimer > 0) {
               matchState = 10;
               leftBonus++;
            } else {
               leftFaults++;
               // Shown as prefix 2 and zeros until tickTimers refreshes the digits;
               // cycleFighterFrame(true) moves the left fighter's pace past the saved penalty
               // value.
               rallyTimer = 120;
               timerPrefix = 2;
               timerTens = 0;
               timerOnes = 0;
               cycleFighterFrame(true);
            }
         }
      } else if(faultCalled && recoverTimer > 0) {
         recoverTimer--;
         cycleLevel();
      }

      rallyLocked = false;
      faultCalled = false;

      if(speedState != 0) {
         cycleSpeed();
      }
   }

   /**
    * Sets the fighter's speed multiplier from the key's action: when phase matches the pressed
    * direction, action 2 or 3 is used, except that action 3 from speed 1 only goes to 2, so
    * reaching 3 takes two presses; any other direction falls back to speed 1. Every call also
    * refills shotCooldown.
    */
   private void setPlayerAction(int action) {
      shotCooldown = 20;

      if(phase == direction) {
         if(action == 3 && fighterLeft.speed == 1) {
            fighterLeft.speed = 2;
            return;
         }

         fighterLeft.speed = action;
      } else {
         fighterLeft.speed = 1;
      }
   }

   /**
    * Linear search of the 16 country codes; a code that is not found yields 1, not -1.
    */
   public int indexOfTeam(String code) {
      for(int i = 0; i < 16; i++) {
         if(CountryList.countryCodes[i].equals(code)) {
            return i;
         }
      }

      return 1;
   }

   public void setDefaultBounds() {
      boardWidth   = 96;
      boardHeight = 65;
      margin     = 8;
   }

   public void setDirection(int dir) {
      direction = dir;
   }

   /**
    * Records a finished match in the table. Group rounds store both scores in the two cross cells;
    * knockout rounds store goals in column 17 and swap the placements assignMatch preset with the
    * player as winner. Knockout matches never arrive here tied, because finishPoint sends ties to
    * overtime first.
    */
   private void updateScores() {
      leftTotal += leftScore;
      rightTotal += rightScore;

      if(round < 6) {
         board[playerTeam][opponentTeam] = (byte)leftScore;
         board[opponentTeam][playerTeam] = (byte)rightScore;
      } else {
         board[playerTeam][17] = (byte)leftScore;
         board[opponentTeam][17] = (byte)rightScore;

         // Example in round 7: the player drawn as seed 1 against seed 4 is preset to place 1 and
         // the opponent to 3; a 2:3 loss swaps them, so the player is placed 3rd.
         if(rightScore > leftScore) {
            swapTemp = board[playerTeam][16];
            board[playerTeam][16] = board[opponentTeam][16];
            board[opponentTeam][16] = swapTemp;

            // Losing in round 6 leaves the player with the loser place 100 and sets result code 5;
            // in round 8 the result code becomes the player's placement, 1 to 4.
            if(round == 6) {
               resultCode = 5;
            }
         }

         if(round == 8) {
            resultCode = board[playerTeam][16];
         }
      }
   }

   /**
    * Ends a period or the match. After the third period a tied knockout match goes to overtime
    * with sides swapped and the clock reset, a tie after overtime sets up the recovery series
    * (recoverTimer 110, phase -2), and any other score ends and records the match; earlier periods
    * just swap sides and reset. Each path sets serveReady and replaces thread, so a loop that
    * called this exits.
    */
   public void finishPoint(boolean animate) {
      if(animate && setNumber < 5) {
         fireUpdate(null);

         try {
            Thread.sleep(1000L);
         } catch(Exception e) {}
      }

      // Reaching 4 means three periods are done; the branch that ends the match puts setNumber
      // back to 3.
      setNumber++;
      if(setNumber >= 4) {
         if(round >= 6 && leftScore == rightScore) {
            if(overtime) {
               recoverTimer = 110;
               recoverPhase = (-2);
            } else {
               overtime = true;
               facingRight = !facingRight;
               elapsedSeconds = 0;
               frameCount = 0;
            }
         } else {
            resolveTurn();
            inMatch = true;
            setNumber = 3;
            updateScores();
         }

         timeOut = false;

         try {
            Thread.sleep(700L);
         } catch(Exception e) {}

         if(animate) {
            fireUpdate(null);
         }

         serveReady = true;
         // Replacing thread here ends the caller's loop, and the new thread sees serveReady and
         // plays the interlude, or the after-match loop once inMatch is set, until updateState
         // acts.
         thread = null;
         startThread();

         try {
            Thread.sleep(500L);
         } catch(Exception e) {}
      } else {
         facingRight = !facingRight;
         elapsedSeconds = 0;
         frameCount = 0;
         timeOut = false;
         resetPositions();
         serveReady = true;
         thread = null;
         startThread();
      }
   }

   /**
    * Puts every per-match value back to its start, rebuilds all eight sprite objects at the
    * board's bounds and places them with resetPositions. Team names come from settings here; in
    * mode 1 scheduleMatches overwrites them afterwards. A referee setting outside 0 to 3 leaves
    * difficulty as it was.
    */
   public void resetGame() {
      recoverTimer = 0;
      overtime = false;
      matchState = 0;
      leftScore = 0;
      rightScore = 0;
      leftScoreLog = "";
      rightScoreLog = "";
      leftRallyWins = 0;
      rightRallyWins = 0;
      leftTurns = 0;
      rightTurns = 0;
      leftFaults = 0;
      rightFaults = 0;
      rightBonus = 0;
      leftBonus = 0;
      // Mode 1 always restarts in demo mode, which updateState leaves on its next call.
      demoMode = settings.getModIndex() == 1;
      ultraReady = false;
      serveRequested = false;
      goalFlash = false;
      setNumber = 1;
      timeOut = false;
      inMatch = false;
      showingResult = false;
      serveReady = false;
      elapsedSeconds = 0;
      frameCount = 0;
      tickCounter = 0;
      ultraActive = false;
      pauseWanted = false;
      rallyLocked = false;
      faultCalled = false;
      rallyTimer = 0;
      bonusTimer = 0;
      tickRate = settings.getSpeedIndex();
      switch(settings.getRefBlind()) {
      case 0:
         difficulty = 0;
         break;
      case 1:
         difficulty = 30;
         break;
      case 2:
         difficulty = 60;
         break;
      case 3:
         difficulty = 100;
         break;
      default:
         break;
      }

      powerEnabled = !settings.isNeverFaul();
      leftTeamName = settings.getYourCountry();
      rightTeamName = settings.getOpponentCountry();
      opponentTeam = (byte)indexOfTeam(rightTeamName);
      facingRight = true;
      setDefaultBounds();
      // Each sprite is a new object, so values such as pace and penaltyCount must be set after
      // this point; readFrom depends on that order.
      puck = new MatchState("puk", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, ballSpeed, 1, 3, 3);
      fighterLeft = new MatchState("fighter_l", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 0, 9, 11);
      defenderLeft = new MatchState("defender_l", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 0, 9, 11);
      fighterRight = new MatchState("fighter_r", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 0, 9, 11);
      defenderRight = new MatchState("defender_r", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 5, 9, 11);
      ultraFighterRight = new MatchState("ULTRA_fighter_r", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 0, 9, 11);
      referee = new MatchState("referee", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 5, 9, 11);
      flyer = new MatchState("brmbrm", 1, originX + 1, originY + 1, boardWidth - 1, boardHeight - 1, 0, 0, 0, 5, 25, 11);
      fighterLeft.penaltyCount = 0;
      fighterRight.penaltyCount = 0;
      ultraFighterRight.penaltyCount = 0;
      resetPositions();
   }

   /**
    * Prepares the 16-team table: every result cell holds 100, the marker for no result, and each
    * diagonal cell holds the team's own index as its seed position, which assignMatch looks up as
    * seed - 1.
    */
   private void initBoard() {
      for(byte team = 0; team < 16; team++) {
         for(int i = 0; i < 16; i++) {
            board[team][i] = 100;
         }

         board[team][team] = team;
      }

      playerTeam = (byte)settings.getYourCountryIndex();
   }

   /**
    * Plays or sets up one tie between the teams seeded firstSeed and secondSeed (1-based). If the
    * player is in it, only the opponent and team names are set, plus a preset placement in
    * knockout rounds; otherwise a random score is drawn and stored. A seed found on no diagonal
    * leaves that side as team 0.
    */
   private void assignMatch(int firstSeed, int secondSeed, int winnerPlace, int loserPlace, boolean knockout) {
      // Random goals shrink with the round: 0 to 9 in round 0 and 0 to 1 in round 8.
      byte firstGoals = (byte)(Math.abs(random.nextInt()) % (10 - round));
      byte secondGoals = (byte)(Math.abs(random.nextInt()) % (10 - round));
      byte firstTeam = 0;
      byte secondTeam = 0;

      for(byte team = 0; team < 16; team++) {
         if(board[team][team] == firstSeed - 1) {
            firstTeam = team;
         }

         if(board[team][team] == secondSeed - 1) {
            secondTeam = team;
         }
      }

      if(playerTeam != firstTeam && playerTeam != secondTeam) {
         // A team's rank is added only when the total stays non-negative, so a negative rank
         // cannot push goals below 0: rank -2 with 1 goal keeps 1.
         if(CountryList.countryRanks[firstTeam] + firstGoals >= 0) {
            firstGoals += CountryList.countryRanks[firstTeam];
         }

         if(CountryList.countryRanks[secondTeam] + secondGoals >= 0) {
            secondGoals += CountryList.countryRanks[secondTeam];
         }

         if(knockout) {
            // Knockout ties cannot stay level: the first team gets one extra goal and wins.
            if(firstGoals == secondGoals) {
               firstGoals++;
            }

            if(firstGoals > secondGoals) {
               board[firstTeam][16] = (byte)winnerPlace;
               board[secondTeam][16] = (byte)loserPlace;
            } else {
               board[secondTeam][16] = (byte)winnerPlace;
               board[firstTeam][16] = (byte)loserPlace;
            }
         }

         // Both directions are stored so each row reads as that team's goals against the opponent,
         // which rankTeams sums.
         board[firstTeam][secondTeam] = firstGoals;
         board[secondTeam][firstTeam] = secondGoals;

         if(knockout) {
            board[firstTeam][17] = firstGoals;
            board[secondTeam][17] = secondGoals;
         }
      } else {
         if(playerTeam == firstTeam) {
            opponentTeam = secondTeam;
         } else {
            opponentTeam = firstTeam;
         }

         if(knockout) {
            board[playerTeam][16] = (byte)winnerPlace;
            board[opponentTeam][16] = (byte)loserPlace;
         }

         rightTeamName = CountryList.countryCodes[opponentTeam];
         leftTeamName = CountryList.countryCodes[playerTeam];
      }
   }

   /**
    * Computes standings after a group round. Rounds 0-2 rank four groups of four rows; rounds 3-5
    * rank two blocks of eight rows, each holding the six survivors of two first-stage groups. For
    * each live row it sums goals for and against and points (2 per win, 1 per draw) over cells
    * that are not 100 and derives a rank in column 20; knockout rounds leave the table unchanged.
    */
   private void rankTeams() {
      int groupExtra = 4;
      int skippedGroups = 2;

      if(round <= 5) {
         if(round <= 2) {
            groupExtra = 0;
            skippedGroups = 0;
         }

         for(int group = 0; group < 4 - skippedGroups; group++) {
            int start = (4 + groupExtra) * group;

            for(int row = 0; row < 4 + groupExtra; row++) {
               byte points = 0;
               byte goalsFor = 0;
               byte goalsAgainst = 0;

               for(int col = 0; col < 4 + groupExtra; col++) {
                  if(row != col && board[start + row][start + col] != 100) {
                     byte scored = board[start + row][start + col];
                     byte conceded = board[start + col][start + row];
                     goalsFor += scored;
                     goalsAgainst += conceded;

                     if(scored > conceded) {
                        points += 2;
                     } else if(scored == conceded) {
                        points++;
                     }
                  }
               }

               board[start + row][17] = goalsFor;
               board[start + row][18] = goalsAgainst;
               board[start + row][19] = points;
               // The rank starts at the number of live teams in the group, 4 or 6, and the loop
               // below takes one off for each live rival this row beats, so the best team ends at
               // 1; an eliminated row is forced to 100.
               board[start + row][20] = (byte)(4 + skippedGroups);

               if(board[start + row][start + row] == 100) {
                  board[start + row][20] = 100;
               }
            }

            for(int row = 0; row < 4 + groupExtra; row++) {
               for(int col = 0; col < 4 + groupExtra; col++) {
                  // isBetter is a strict order that breaks every tie by row index, so ranks within
                  // a group are all different.
                  if(row != col && board[start + row][start + row] != 100 && board[start + col][start + col] != 100 && isBetter(start + row, start + col)) {
                     board[start + row][20]--;
                  }
               }
            }
         }
      } else if(round == 6) {
         ;
      }
   }

   /**
    * Orders two rows by points, then goals scored, then goal difference, and finally by the lower
    * row index, so it never returns true both ways.
    */
   private boolean isBetter(int first, int second) {
      if(board[first][19] > board[second][19]) {
         return true;
      }

      if(board[first][19] < board[second][19]) {
         return false;
      }

      if(board[first][17] > board[second][17]) {
         return true;
      }

      if(board[first][17] < board[second][17]) {
         return false;
      }

      if(board[first][17] - board[first][18] > board[second][17] - board[second][18]) {
         return true;
      }

      if(board[first][17] - board[first][18] < board[second][17] - board[second][18]) {
         return false;
      }

      return first < second;
   }

   /**
    * Removes teams whose rank in column 20 is at or above cutoff and reseeds the rest through the
    * diagonal. A removed team's row is filled with 100 and its column in every row too, so its old
    * results drop out of later sums. Rows are visited as j + 4k, so k is the first-stage group of
    * the row.
    */
   private void eliminateTeams(int cutoff) {
      for(int j = 0; j < 4; j++) {
         for(int k = 0; k < 4; k++) {
            if(board[j + 4 * k][20] >= cutoff) {
               for(int col = 0; col < 21; col++) {
                  board[j + 4 * k][col] = 100;

                  if(col < 16) {
                     board[col][j + 4 * k] = 100;
                  }
               }
            } else if(round < 6) {
               // After the first stage, ranks 1-3 of group k become seed positions 3k to 3k + 2,
               // so groups 0 and 1 fill seeds 1-6 of the next stage and groups 2 and 3 fill seeds
               // 7-12.
               board[j + 4 * k][j + 4 * k] = (byte)(board[j + 4 * k][20] + 3 * k - 1);
            } else if(round == 6) {
               // For the knockout draw the second block's ranks 1-4 become 5-8, so seed positions
               // run 0 to 7 across both blocks.
               if(k >= 2) {
                  board[j + 4 * k][20] += 4;
               }

               board[j + 4 * k][j + 4 * k] = (byte)(board[j + 4 * k][20] - 1);
            } else if(round == 7 || round == 8) {
               // From round 7 on only teams placed 1 to 4 by the previous knockout round remain,
               // reseeded by that placement.
               if(board[j + 4 * k][16] > 4) {
                  for(int col = 0; col < 21; col++) {
                     board[j + 4 * k][col] = 100;
                  }
               } else {
                  board[j + 4 * k][20] = board[j + 4 * k][16];
                  board[j + 4 * k][j + 4 * k] = (byte)(board[j + 4 * k][20] - 1);
               }
            }
         }
      }
   }

   /**
    * Draws the ties of the current round. Group rounds pair seeds within a group in a fixed
    * rotation so every pair meets once; the second stage only pairs seeds 1-3 with 4-6, as teams
    * from the same first-stage group already hold a result against each other. Elimination and
    * reseeding happen at the start of rounds 3, 6, 7 and 8.
    */
   private void scheduleMatches() {
      if(round <= 2) {
         for(byte group = 0; group < 4; group++) {
            if(round == 0) {
               assignMatch(1 + group * 4, 2 + group * 4, 0, 0, false);
               assignMatch(3 + group * 4, 4 + group * 4, 0, 0, false);
            } else if(round == 1) {
               assignMatch(1 + group * 4, 3 + group * 4, 0, 0, false);
               assignMatch(2 + group * 4, 4 + group * 4, 0, 0, false);
            } else if(round == 2) {
               assignMatch(1 + group * 4, 4 + group * 4, 0, 0, false);
               assignMatch(2 + group * 4, 3 + group * 4, 0, 0, false);
            }
         }
      } else if(round <= 5) {
         for(byte group = 0; group < 2; group++) {
            if(round == 3) {
               if(group == 0) {
                  eliminateTeams(4);
                  // A wiped player row means the player is out, and the result code records the
                  // stage.
                  if(board[playerTeam][playerTeam] == 100) {
                     resultCode = 110;
                  }
               }

               assignMatch(1 + group * 6, 4 + group * 6, 0, 0, false);
               assignMatch(2 + group * 6, 5 + group * 6, 0, 0, false);
               assignMatch(3 + group * 6, 6 + group * 6, 0, 0, false);
            } else if(round == 4) {
               assignMatch(1 + group * 6, 5 + group * 6, 0, 0, false);
               assignMatch(2 + group * 6, 6 + group * 6, 0, 0, false);
               assignMatch(3 + group * 6, 4 + group * 6, 0, 0, false);
            } else if(round == 5) {
               assignMatch(1 + group * 6, 6 + group * 6, 0, 0, false);
               assignMatch(2 + group * 6, 4 + group * 6, 0, 0, false);
               assignMatch(3 + group * 6, 5 + group * 6, 0, 0, false);
            }
         }
      } else if(round == 6) {
         eliminateTeams(5);
         if(board[playerTeam][playerTeam] == 100) {
            resultCode = 100;
         }

         // Knockout ties cross the two blocks: 1 v 8, 4 v 5, 2 v 7, 3 v 6; winners are placed 1 to
         // 4 and losers 100, which eliminateTeams later removes.
         assignMatch(1, 8, 1, 100, true);
         assignMatch(4, 5, 2, 100, true);
         assignMatch(2, 7, 3, 100, true);
         assignMatch(3, 6, 4, 100, true);
      } else if(round == 7) {
         eliminateTeams(10);
         // Winners of 1 v 4 and 2 v 3 are placed 1 and 2, losers 3 and 4; round 8 then plays 1 v 2
         // and 3 v 4 for the final places.
         assignMatch(1, 4, 1, 3, true);
         assignMatch(2, 3, 2, 4, true);
      } else if(round == 8) {
         eliminateTeams(10);
         assignMatch(1, 2, 1, 2, true);
         assignMatch(3, 4, 3, 4, true);
      }
   }

   /**
    * Puts all players back in their starting spots for the current side. With the default 96 by 65
    * board and zero origin, centerX is 47, centerY 31, spacingX 5 and spacingY 2, so the puck
    * starts at (47, 31). It also clears the left fighter's motion and key, clears referee.active
    * and sets every player to frame 3 with no knock-down count.
    */
   public void resetPositions() {
      // resetSprite re-enables the left fighter and refills its limit to 1000 before it is placed.
      resetSprite(fighterLeft);
      int centerX = (boardWidth + originX) / 2 - 1;
      int centerY = (boardHeight + originY) / 2 - 1;
      int spacingX = centerX / 10 + 1;
      int spacingY = centerY / 10 - 1;
      puck.updateState(centerX, centerY, 0, 0);

      if(facingRight) {
         fighterLeft.updateState(centerX + spacingX - 5, centerY - spacingY, 0, 0);
         defenderLeft.updateState((boardWidth - spacingX) - defenderLeft.getWidth() - 2, centerY - 2, 0, 0);
         fighterRight.updateState((centerX - spacingX) - defenderRight.getWidth() + 5, centerY + spacingY, 0, 0);
         ultraFighterRight.updateState(centerX - 2 * spacingX - defenderRight.getWidth(), centerY + spacingY - spacingX, 0, 0);
         defenderRight.updateState(spacingX, centerY, 0, 0);
      } else {
         fighterRight.updateState(centerX + spacingX - 5, centerY - spacingY, 0, 0);
         ultraFighterRight.updateState(centerX + 2 * spacingX, centerY + spacingY - spacingX, 0, 0);
         defenderRight.updateState((boardWidth - spacingX) - defenderLeft.getWidth() - 2, centerY, 0, 0);
         fighterLeft.updateState((centerX - spacingX) - defenderRight.getWidth() + 7, centerY + spacingY - 2, 0, 0);
         defenderLeft.updateState(spacingX, centerY, 0, 0);
      }

      fighterLeft.enabled = true;
      fighterLeft.wins = 0;
      fighterLeft.dx = 0;
      fighterLeft.dy = 0;
      setDirection(0);
      referee.updateState(centerX - referee.getWidth() / 2, centerY - referee.getHeight() / 2, 0, 0);
      referee.active = false;
      ultraActive = false;
      pauseWanted = false;
      fighterLeft.bonusA = 3;
      defenderLeft.bonusA = 3;
      fighterRight.bonusA = 3;
      ultraFighterRight.bonusA = 3;
      defenderRight.bonusA = 3;
      fighterLeft.losses = 0;
      defenderLeft.losses = 0;
      fighterRight.losses = 0;
      ultraFighterRight.losses = 0;
      defenderRight.losses = 0;
   }

   /**
    * Plays a six-step strike: strikeStep 1..5 show frames 1..3 (bonusA 8..10), and at 6 the strike
    * ends. Contact is only tested from the second step on, and only for the left fighter during a
    * strike started by pressKey5.
    */
   private void animateSprite(MatchState sprite) {
      sprite.strikeStep++;
      int frame = sprite.strikeStep / 2 + 1;

      if(sprite.strikeStep >= 6) {
         sprite.strikeStep = 0;
         sprite.active = false;
         sprite.finished = false;

         // Only the left fighter's strike clears the key direction, so the human must press again
         // to move after a strike.
         if(sprite.equals(fighterLeft)) {
            direction = 0;
         }

         ultraActive = false;
      } else {
         sprite.bonusA = 7 + frame;
         sprite.dy = 0;

         if(sprite.strikeStep > 1 && sprite.equals(fighterLeft) && ultraActive) {
            // Contact with the right fighter counts only in normal play with fouls on and the
            // right fighter in play; whether or not the foul is called, the touched player is
            // knocked back along its own motion.
            if(overlaps(fighterLeft, fighterRight) && matchState == 0 && powerEnabled && !autoPlay) {
               if(ultraRoll > difficulty) {
                  markFault();
               }

               kickBall(fighterRight, fighterRight.dx, fighterRight.dy);
            }

            // Touching the right defender always calls a foul, without the difficulty roll.
            if(overlaps(fighterLeft, defenderRight)) {
               markFault();
               kickBall(defenderRight, defenderRight.dx, defenderRight.dy);
            }

            if(rallyTimer > 0 && overlaps(fighterLeft, ultraFighterRight) && powerEnabled) {
               if(ultraRoll > difficulty) {
                  markFault();
               }

               kickBall(ultraFighterRight, ultraFighterRight.dx, ultraFighterRight.dy);
            }
         }
      }
   }

   /**
    * Calls a foul and saves the left fighter's pace at the first foul only; cycleFighterFrame
    * later skips that pace, and tickTimers or a right-side goal clears it.
    */
   private void markFault() {
      faultCalled = true;

      if(fighterLeft.penaltyCount == 0) {
         fighterLeft.penaltyCount = fighterLeft.pace;
      }
   }

   /**
    * Runs a knock-down over 20 calls: the first call sets losses to 20, while losses is above 15
    * (five calls) the player is pushed by pushX and pushY, then it stands still, and the call that
    * sees losses 1 returns it to frame 3. Callers keep calling each frame: moveFighter for the
    * left fighter while losses is positive, applyReturn or alignOpponent while bonusA is 14.
    */
   private void kickBall(MatchState sprite, int pushX, int pushY) {
      // Frame 11 also makes moveFighter skip the walk and strike animation for the left fighter.
      if(fighterLeft.equals(sprite) && !rallyLocked) {
         sprite.bonusA = 11;
      } else {
         sprite.bonusA = 14;
      }

      if(sprite.losses == 0) {
         sprite.losses = 20;
      }

      if(sprite.losses > 15) {
         sprite.dy = pushY;
         sprite.dx = pushX;
      } else {
         sprite.dy = 0;
         sprite.dx = 0;
      }

      // Midway through, a knock-down after a foul or lock stops play.
      if(sprite.losses == 12 && (faultCalled || rallyLocked)) {
         serveRequested = true;
      }

      if(sprite.losses > 1) {
         sprite.losses--;
      } else {
         sprite.bonusA = 3;
         sprite.losses = 0;
      }
   }

   /**
    * Walk animation: walkStep advances by 1, or by 3 when running, and restarts whenever the
    * facing frame changes. At 15 the stride flips between 0 and 1 and sets a one-pixel vertical
    * bob, which blockMove applies.
    */
   private void animateWalk(MatchState sprite, boolean toRight) {
      sprite.bonusA = 3;
      sprite.walkStep++;

      if(sprite.speed > 1) {
         sprite.walkStep++;
         sprite.walkStep++;
      }

      // A direction frame is picked only when the sprite is not moving against toRight; moving the
      // other way keeps the standing frame 3. The stride then adds 0 or 1, so 4 alternates with 5,
      // 6 with 7 and 1 with 2.
      if((!toRight || sprite.dx <= 0) && (toRight || sprite.dx >= 0)) {
         if(sprite.dy < 0) {
            sprite.bonusA = 4;
         } else if(sprite.dy > 0) {
            sprite.bonusA = 6;
         } else if(sprite.dx < 0) {
            sprite.bonusA = 1;
         } else if(sprite.dx > 0) {
            sprite.bonusA = 1;
         }
      }

      if(sprite.walkFrame != sprite.bonusA) {
         sprite.walkStep = 1;
      }

      sprite.walkFrame = sprite.bonusA;

      if(sprite.bonusA != 3) {
         sprite.bonusA += sprite.stride;
      }

      // walkStep restarts at 1 on a frame change, so a walking sprite reaches 15 after 14 more
      // steps and a running one, at 3 per step, after 5.
      if(sprite.walkStep >= 15) {
         sprite.walkStep = 0;

         if(toRight) {
            sprite.bob = -1 + 2 * sprite.stride;
         } else {
            sprite.bob = 1 - 2 * sprite.stride;
         }

         sprite.stride = 1 - sprite.stride;
      }
   }

   /**
    * Gives a player a fresh start: wins 0 ends any disabled countdown, enabled comes back on and
    * limit returns to 1000.
    */
   private void resetSprite(MatchState sprite) {
      sprite.wins = 0;
      sprite.bonusA = 0;
      sprite.enabled = true;
      sprite.limit = 1000;
      int divisor = Math.abs((new Random()).nextInt()) % 3 + 1;
      sprite.limit = 1000 - 0 * 1000 / 3 / divisor;
   }

   /**
    * Applies the human key to the left fighter and its defender for one step and returns whether
    * the human still controls it. The defender copies only vertical motion. Outside play the
    * fighter is held on its own half; in play a limit of at least 200 allows the speed multiplier,
    * each multiplied step costs 4 times its size, and a nearly empty limit can knock the fighter
    * down. It returns false once shotCooldown runs out, letting runRallyStep hand the fighter to
    * the AI.
    */
   private boolean moveFighter(boolean inPlay) {
      int oldDx = fighterLeft.dx;
      int oldDy = fighterLeft.dy;
      fighterLeft.dx = 0;
      fighterLeft.dy = 0;
      defenderLeft.dy = 0;

      if(direction == 2) {
         fighterLeft.dy = -1;
         defenderLeft.dy = -1;
      } else if(direction == 8) {
         fighterLeft.dy = 1;
         defenderLeft.dy = 1;
      } else if(direction == 4) {
         fighterLeft.dx = -1;
      } else if(direction == 6) {
         fighterLeft.dx = 1;
      } else if(direction == 1) {
         fighterLeft.dx = -1;
         fighterLeft.dy = -1;
         defenderLeft.dy = -1;
      } else if(direction == 3) {
         fighterLeft.dx = 1;
         fighterLeft.dy = -1;
         defenderLeft.dy = -1;
      } else if(direction == 7) {
         fighterLeft.dx = -1;
         fighterLeft.dy = 1;
         defenderLeft.dy = 1;
      } else if(direction == 9) {
         fighterLeft.dx = 1;
         fighterLeft.dy = 1;
         defenderLeft.dy = 1;
      }

      // Frame 11 marks a knock-down of the left fighter, whose animation kickBall drives below
      // instead.
      if(fighterLeft.bonusA != 11) {
         if(fighterLeft.active) {
            animateSprite(fighterLeft);
         } else {
            animateWalk(fighterLeft, facingRight);
         }
      }

      // Example with width 96 and facing right: an x of 48 or less is pushed to 49.
      if(!inPlay) {
         if(facingRight) {
            if(fighterLeft.x <= boardWidth / 2) {
               fighterLeft.x = boardWidth / 2 + 1;
            }
         } else if(fighterLeft.x >= (boardWidth / 2 - fighterLeft.getWidth()) + 2) {
            fighterLeft.x = boardWidth / 2 - 1 - fighterLeft.getWidth() + 2;
         }
      } else if(fighterLeft.enabled) {
         // limit * 5 >= 1000 means limit >= 200; at speed 2 a diagonal step moves 2 each way and
         // costs 8.
         int reserve = fighterLeft.limit * 5;

         if(reserve >= 1000) {
            fighterLeft.dx *= fighterLeft.speed;
            fighterLeft.dy *= fighterLeft.speed;
         }

         int step = Math.max(Math.abs(fighterLeft.dy), Math.abs(fighterLeft.dx));

         if(step > 1 && fighterLeft.limit > 1) {
            fighterLeft.limit = fighterLeft.limit - 4 * step;
         }

         if(fighterLeft.losses > 0) {
            kickBall(fighterLeft, oldDx, oldDy);
         } else if(fighterLeft.limit <= 10 && Math.abs(random.nextInt()) % 40 == 1) {
            kickBall(fighterLeft, oldDx, oldDy);
         }
      }

      if(fighterLeft.enabled) {
         moveBall(fighterLeft, false);
         moveBall(defenderLeft, false);

         // During set pieces the human always keeps control.
         if(matchState != 0) {
            return true;
         }

         shotCooldown--;

         if(shotCooldown < 0) {
            // The key is cleared only on the first step after the cooldown runs out, so the
            // fighter stops once rather than on every step.
            if(shotCooldown == -1) {
               direction = 0;
            }

            return false;
         }

         return true;
      }

      // A disabled left fighter stays put while its defender keeps moving.
      moveBall(defenderLeft, false);
      return true;
   }

   /**
    * Moves the referee one pixel per frame: first up to its top limit, then sideways toward the
    * puck, stopping while the puck's x lies between its own x - 1 and its right edge. It changes
    * its coordinates directly, so no edge or goal checks apply.
    */
   private void moveReferee() {
      referee.dx = 0;
      referee.dy = 0;

      if(referee.y > referee.minY) {
         referee.dy = -1;
      } else if(referee.x + referee.getWidth() < puck.x) {
         referee.dx = 1;
      } else if(referee.x > puck.x + 1) {
         referee.dx = -1;
      } else {
         referee.dx = 0;
      }

      referee.x = referee.x + referee.dx;
      referee.y = referee.y + referee.dy;
   }

   /**
    * Steers one player: the extra right fighter during play and the right fighter in a set piece.
    * A positive wins is a committed move that continues for that many frames without new
    * decisions; otherwise it reacts to the puck in a mirrored frame where play always goes toward
    * higher x, then restores the real coordinates and negates dx.
    */
   private void alignOpponent(MatchState player, boolean leftSide) {
      // Touching the puck starts a strike by setting active and finished, which tryHit and
      // animateSprite read.
      if(overlaps(player, puck)) {
         player.finished = true;
         player.active = true;
      }

      if(player.wins > 0) {
         player.wins--;
         moveBall(player, false);
         return;
      }

      int oldDx = player.dx;
      int oldDy = player.dy;
      int puckX = puck.x;
      int puckDx = puck.dx;
      int playerX = player.x;
      boolean handled = false;

      // mirror the field so the logic can assume play towards the right
      if(!leftSide) {
         // Mirroring maps x to boardWidth - x - width, so a puck at 10 with width 3 becomes 83 on
         // a 96-wide board.
         puck.x = boardWidth - puck.x - puck.getWidth();
         puck.dx = -puck.dx;
         player.x = boardWidth - player.x - player.getWidth();
      }

      player.dx = 0;
      player.dy = 0;

      // A puck just in front of the player (up to 4 px) coming back toward it makes the player
      // step forward; a puck deep in the far fifth moving away while the player is in the far
      // third makes it fall back and commit for 5 frames.
      if(puck.x >= player.x + player.getWidth() && puck.dx < 0 && puck.x <= player.x + player.getWidth() + 4 && puck.y > player.y && puck.y < player.y + player.getHeight()) {
         player.dx = 1;
         handled = true;
      } else if(puck.x > (4 * boardWidth) / 5 - 10 && player.x > boardWidth - boardWidth / 3 && puck.dx > 0) {
         player.dx = -1;
         handled = true;
         player.wins = 5;
      }

      // Otherwise it chases: vertically by comparing its y plus half its width with the puck,
      // horizontally by its centre.
      if(!handled) {
         if(player.y + player.getWidth() / 2 <= puck.y) {
            player.dy = 1;
         } else {
            player.dy = -1;
         }

         if(player.x + player.getWidth() / 2 <= puck.x) {
            player.dx = 1;
         } else if(player.x >= puck.x) {
            player.dx = -1;
         }
      }

      // The shared puck must be restored before anything else reads it this frame.
      if(!leftSide) {
         puck.x = puckX;
         puck.dx = puckDx;
         player.x = playerX;
         player.dx = -player.dx;
      }

      // Frame 14 means the player is knocked down and kickBall continues it; a walk frame shows
      // only during a committed move, otherwise frame 3.
      if(player.bonusA == 14) {
         kickBall(player, oldDx, oldDy);
      } else if(player.active) {
         animateSprite(player);
      } else {
         if(player.wins >= 1) {
            animateWalk(player, !facingRight);
         } else {
            player.bonusA = 3;
         }

         if(player.finished) {
            player.finished = false;
         }
      }

      moveBall(player, false);
   }

   /**
    * Slows a fast puck to at most 1 px per frame on its first wall bounce after a hit's grace runs
    * out: hits set wins to 20, moveBall counts it down, and at 0 the next bounce clamps dx and
    * sets wins to -1 so this happens only once per hit.
    */
   private void clampCharge(MatchState sprite) {
      if(sprite.wins == 0) {
         if(sprite.dx > 1) {
            sprite.dx = 1;
         } else if(sprite.dx < -1) {
            sprite.dx = -1;
         }

         sprite.wins = -1;
      }
   }

   // marks a player standing inside the goal crease
   private void checkReach(MatchState player) {
      // goalX is the goal line of the end this player scores into for the current facing;
      // showScore refuses that side's goal while the player is busy.
      int goalX = margin + 1;
      int lift = 0;

      if(player.equals(fighterLeft)) {
         if(!facingRight) {
            goalX = player.maxX - margin - 1;
         }
      } else if(player.equals(fighterRight)) {
         if(facingRight) {
            goalX = player.maxX - margin - 1;
         }
      } else {
         if(!player.equals(ultraFighterRight)) {
            return;
         }

         if(facingRight) {
            goalX = player.maxX - margin - 1;
         }
      }

      int nearestX;

      // nearestX is the point of the player's span closest to that goal line.
      if(goalX > margin + 1) {
         nearestX = Math.min(player.x + player.getWidth(), goalX);
      } else {
         nearestX = Math.max(player.x, goalX);
      }

      // lift picks the player's point nearest the centre row: its bottom edge when fully above it,
      // the centre row itself when straddling it, and its top edge when below.
      if(player.y < player.maxY / 2 - player.getHeight() - 1) {
         lift = player.getHeight();
      } else if(player.y <= player.maxY / 2 + 1) {
         lift = player.maxY / 2 - player.y;
      }

      // Busy when the squared distance to the goal centre is at most margin * margin / 4 + 2,
      // which is 18 for margin 8, so within about 4 px.
      if((player.y + lift - player.maxY / 2) * (player.y + lift - player.maxY / 2) + (goalX - nearestX) * (goalX - nearestX) <= (margin * margin) / 4 + 2) {
         player.busy = true;
      } else {
         player.busy = false;
      }
   }

   /**
    * Moves one sprite by its dx and dy for a frame. Players are only stopped at edges by blockMove
    * and checked for the crease. The puck goes through net, post, goal and wall handling in that
    * order and moves freely only if none of them has already placed it; noGoal true, as serveBall
    * passes, skips goal detection.
    */
   private void moveBall(MatchState sprite, boolean noGoal)  {
      boolean blocked = false;
      int height = sprite.getHeight();
      int width = sprite.getWidth();

      if(!sprite.equals(puck)) {
         blocked = blockMove(sprite, width, height);

         // Hitting an edge drops the left fighter back to speed 1.
         if(sprite.equals(fighterLeft) && blocked) {
            phase = 0;
            fighterLeft.speed = 1;
         }

         checkReach(sprite);
      } else {
         if(puck.wins > 0) {
            puck.wins--;
         }

         // These rows form the goal mouth; the puck's width stands for its vertical extent here as
         // well.
         if(sprite.y + width >= boardHeight / 3 && sprite.y <= boardHeight - boardHeight / 3) {
            // In the mouth, a puck crossing into the last margin / 2 of either end, or already at
            // an end limit, is parked at that end with dx 1 pointing outward and slides up or
            // down, in a random direction when dy was 0, so it stays in the net.
            if(sprite.maxX - width != sprite.x && (sprite.x + width + sprite.dx <= sprite.maxX - margin / 2 || sprite.x + width > sprite.maxX - margin / 2)) {
               if(sprite.minX == sprite.x || sprite.x >= margin / 2 + 1 && sprite.x + sprite.dx < margin / 2 + 1) {
                  if(sprite.dy == 0) {
                     // nextInt() % 2 is 0 for even values, so each direction has about even odds.
                     if(random.nextInt() % 2 == 0) {
                        sprite.dy = 1;
                     } else {
                        sprite.dy = -1;
                     }
                  }

                  sprite.updateState(sprite.minX, sprite.y + sprite.dy, -1, sprite.dy);
                  blocked = true;
               }
            } else {
               if(sprite.dy == 0) {
                  if(random.nextInt() % 2 == 0) {
                     sprite.dy = 1;
                  } else {
                     sprite.dy = -1;
                  }
               }

               sprite.updateState(sprite.maxX - width, sprite.y + sprite.dy, 1, sprite.dy);
               blocked = true;
            }
         }

         if(!blocked) {
            // Near either end, a puck entering the mouth rows from above or below hits a post: it
            // is set on the mouth edge and its dy reversed.
            if(sprite.equals(puck) && (sprite.x + width >= sprite.maxX - margin || sprite.x + width + sprite.dx >= sprite.maxX - margin || sprite.x <= margin || sprite.x + sprite.dx <= margin) && (sprite.y + width < boardHeight / 3 && sprite.y + width + sprite.dy >= boardHeight / 3 || sprite.y > boardHeight - boardHeight / 3 && sprite.y + sprite.dy <= boardHeight - boardHeight / 3) && (sprite.x + width + sprite.dx < sprite.maxX - margin / 2 || sprite.dx <= 0) && (sprite.dx >= 0 || sprite.x + sprite.dx > margin / 2)) {
               if(sprite.y + width < boardHeight / 3) {
                  sprite.y = boardHeight / 3 - width;
               } else {
                  sprite.y = boardHeight - boardHeight / 3;
               }

               sprite.updateState(sprite.x, sprite.y, sprite.dx, -sprite.dy);
               blocked = true;
            }

            // A puck already in the mouth near an end that tries to leave it vertically bounces
            // off the net side the same way.
            if(!blocked && (sprite.x + width >= sprite.maxX - margin || sprite.x + width + sprite.dx >= sprite.maxX - margin || sprite.x <= margin || sprite.x + sprite.dx <= margin) && (sprite.y > boardHeight / 3 && sprite.y + sprite.dy <= boardHeight / 3 || sprite.y + width < boardHeight - boardHeight / 3 && sprite.y + width + sprite.dy >= boardHeight - boardHeight / 3)) {
               if(sprite.y + sprite.dy <= boardHeight / 3) {
                  sprite.y = boardHeight / 3;
               } else {
                  sprite.y = boardHeight - boardHeight / 3 - width;
               }

               sprite.updateState(sprite.x, sprite.y, sprite.dx, -sprite.dy);
               blocked = true;
            }

            // Goal: moving toward an end, the puck's leading edge passes margin from that end
            // limit without passing margin / 2; it is moved in, play is stopped and showScore
            // credits a side.
            if(!noGoal && sprite.y + width > boardHeight / 3 && sprite.y < boardHeight - boardHeight / 3) {
               if(sprite.x + width + sprite.dx > sprite.maxX - margin && sprite.dx > 0 && sprite.x + width + sprite.dx < sprite.maxX - margin / 2) {
                  sprite.updateState(sprite.x + sprite.dx, sprite.y + sprite.dy, sprite.dx, sprite.dy);
                  serveRequested = true;
                  blocked = true;
                  fromRight = false;
                  showScore();
               } else if(sprite.x + sprite.dx < margin && sprite.dx < 0 && sprite.x + sprite.dx > margin / 2) {
                  sprite.updateState(sprite.x + sprite.dx, sprite.y + sprite.dy, sprite.dx, sprite.dy);
                  serveRequested = true;
                  blocked = true;
                  fromRight = true;
                  showScore();
               }
            }
         }

         // Plain wall bounces reflect dx or dy and place the puck on the limit; clampCharge then
         // slows it if the hit grace has run out.
         if(!blocked) {
            if(sprite.x + width + sprite.dx > sprite.maxX) {
               sprite.updateState(sprite.maxX - width, sprite.y, -sprite.dx, sprite.dy);
               blocked = true;
            } else if(sprite.x + sprite.dx < sprite.minX) {
               sprite.updateState(sprite.minX, sprite.y, -sprite.dx, sprite.dy);
               blocked = true;
            }

            if(sprite.y + height + sprite.dy > sprite.maxY) {
               sprite.updateState(sprite.x, sprite.maxY - height, sprite.dx, -sprite.dy);
               blocked = true;
            } else if(sprite.y + sprite.dy < sprite.minY) {
               sprite.updateState(sprite.x, sprite.minY, sprite.dx, -sprite.dy);
               blocked = true;
            }

            if(blocked) {
               clampCharge(puck);
            }
         }
      }

      // Only an unobstructed sprite moves here; every blocked path has already placed it.
      if(!blocked) {
         sprite.updateState(sprite.x + sprite.dx, sprite.y + sprite.dy, sprite.dx, sprite.dy);
      } else if(sprite.equals(puck)) {
         ;
      }
   }

   /**
    * Stops a player at the board edges, dropping its motion, and applies the walk bob
    * only when it stays inside. Defenders are also held between roughly the lines at one third and
    * two thirds of the height.
    */
   private boolean blockMove(MatchState sprite, int width, int height) {
      // Each edge stop zeroes both dx and dy and returns true, which moveBall takes as already
      // placed, so a sprite pressed against one edge does not slide along it that frame.
      if(sprite.x + width + sprite.dx > sprite.maxX) {
         int stopX = sprite.maxX - width;
         int stopY = sprite.y;
         sprite.dx = 0;
         sprite.dy = 0;
         sprite.updateState(stopX, stopY, 0, 0);
         return true;
      }

      if(sprite.x + sprite.dx < sprite.minX) {
         int stopX = sprite.minX;
         int stopY = sprite.y;
         sprite.dx = 0;
         sprite.dy = 0;
         sprite.updateState(stopX, stopY, 0, 0);
         return true;
      }

      if(sprite.y + height + sprite.dy + sprite.bob > sprite.maxY) {
         sprite.bob = 0;
         int stopX = sprite.x;
         int stopY = sprite.maxY - height;
         sprite.dx = 0;
         sprite.dy = 0;
         sprite.updateState(stopX, stopY, 0, 0);
         return true;
      }

      if(sprite.y + sprite.dy + sprite.bob < sprite.minY) {
         sprite.bob = 0;
         int stopX = sprite.x;
         int stopY = sprite.minY;
         sprite.dx = 0;
         sprite.dy = 0;
         sprite.updateState(stopX, stopY, 0, 0);
         return true;
      }

      if(sprite.equals(defenderLeft) || sprite.equals(defenderRight)) {
         if(sprite.y + sprite.dy > (sprite.maxY * 2) / 3 + 1 - sprite.getWidth() / 2) {
            sprite.dx = 0;
            sprite.dy = 0;
            return true;
         }

         if(sprite.y + sprite.dy < boardHeight / 3 - sprite.getWidth() / 2) {
            sprite.dx = 0;
            sprite.dy = 0;
            return true;
         }
      }

      if(sprite.bob != 0) {
         sprite.y += sprite.bob;
         sprite.bob = 0;
      }

      return false;
   }

   /**
    * Credits a goal found by moveBall: the left team when fromRight equals facingRight, otherwise
    * the right team. A goal is refused while a foul is pending (left) or a lock is set (right), or
    * while a scoring player stands in the crease, which sets referee.busy; play still stops
    * because moveBall has already set serveRequested. Each counted goal appends a time stamp to
    * that side's log.
    */
   private void showScore() {
      // A goal during the recovery series uses up one set piece, like an expired one.
      if(recoverTimer > 0) {
         recoverTimer--;
         cycleLevel();
      }

      String s = "";
      // Match minute with 20 per period: period 2 at elapsedSeconds 5 gives 25, and frameCount 7
      // makes the stamp "25 : 07."; minutes below 10 get a leading space.
      int minute = elapsedSeconds + (setNumber - 1) * 20;
      String minutePart;

      if(minute < 10) {
         minutePart = new StringBuffer().append(s).append(" ").append(minute).toString();
      } else {
         minutePart = new StringBuffer().append(s).append("").append(minute).toString();
      }

      String stamp;

      if(frameCount < 10) {
         stamp = new StringBuffer().append(minutePart).append(" : 0").append(frameCount).append(".").toString();
      } else {
         stamp = new StringBuffer().append(minutePart).append(" : ").append(frameCount).append(".").toString();
      }

      if(fromRight && facingRight || !fromRight && !facingRight) {
         if(faultCalled) {
            return;
         }

         if(matchState >= 0) {
            rallyLocked = false;
         }

         if(fighterLeft.busy) {
            referee.busy = true;
            return;
         }

         referee.busy = false;
         leftScore++;
         leftScoreLog = new StringBuffer().append(leftScoreLog).append(stamp).toString();
         leftRallyWins++;

         // Overtime ends on its first counted goal, which always falls within its 10
         // elapsedSeconds.
         if(overtime && elapsedSeconds < 10) {
            goalFlash = true;
            finishPoint(true);
         }
      } else {
         if(rallyLocked) {
            return;
         }

         if(matchState <= 0) {
            faultCalled = false;
         }

         if(fighterRight.busy || ultraFighterRight.busy) {
            referee.busy = true;
            return;
         }

         referee.busy = false;
         rightScore++;
         rightScoreLog = new StringBuffer().append(rightScoreLog).append(stamp).toString();
         rightRallyWins++;

         if(overtime && elapsedSeconds < 10) {
            goalFlash = true;
            finishPoint(true);
         }

         // A right goal in normal play ends the extra fighter's time and clears the saved penalty
         // pace.
         if(matchState == 0 && rallyTimer > 0) {
            fighterLeft.penaltyCount = 0;
            rallyTimer = 0;
         }
      }
   }

   /**
    * Keeps the puck inside the goal mouth rows and within margin / 2 of the ends (2 less at the
    * high end); serveBall applies it between its extra steps.
    */
   private void clampBall() {
      if(puck.y > (boardHeight - boardHeight / 3) - puck.getWidth()) {
         puck.y = (boardHeight - boardHeight / 3) - puck.getWidth() - 1;
      } else if(puck.y < boardHeight / 3) {
         puck.y = boardHeight / 3 + 1;
      }

      if(puck.x < margin / 2) {
         puck.x = margin / 2;
      } else if(puck.x > (boardWidth - margin / 2) - 2) {
         puck.x = (boardWidth - margin / 2) - 2;
      }
   }

   /**
    * Finishes a stoppage. When no foul or lock is pending and the puck is heading toward a goal,
    * it slows the puck to 1 px per frame and shows up to two goal-free steps into the net with 80
    * ms pauses; otherwise it only sets goalFlash. It then clears thread so the calling loop exits,
    * resets strikes and positions, and leaves serveRequested set for updateState.
    */
   public void serveBall() {
      if(!faultCalled && !rallyLocked) {
         if(puck.x < 40 && puck.dx < 0 || puck.x > 30 && puck.dx > 0) {
            if(puck.dx < 0) {
               puck.dx = -1;
            } else {
               puck.dx = 1;
            }

            clampBall();
            fireUpdate(null);

            try {
               Thread.sleep(80L);
            } catch(InterruptedException e) {}

            // The extra steps run only while the puck is still short of the back strip in its
            // direction.
            if(puck.x - 2 < puck.maxX - margin && puck.dx > 0 || puck.x + 4 > margin && puck.dx < 0) {
               moveBall(puck, true);
               clampBall();
               fireUpdate(null);
               goalFlash = true;

               try {
                  Thread.sleep(80L);
               } catch(InterruptedException e) {}

               moveBall(puck, true);
               clampBall();
            }
         }
      } else {
         goalFlash = true;
      }

      fireUpdate(null);

      try {
         Thread.sleep(80L);
      } catch(InterruptedException e) {}

      thread = null;
      serveRequested = true;
      fighterLeft.active = false;
      fighterLeft.strikeStep = 0;
      fighterRight.active = false;
      fighterRight.strikeStep = 0;
      ultraFighterRight.active = false;
      ultraFighterRight.strikeStep = 0;
      resetPositions();
   }

   /**
    * Box overlap that uses only half of each width in x and full heights in y, so sprites must
    * overlap more deeply in x: for a 9-wide sprite at x 10 the test reaches only 14.
    */
   private boolean overlaps(MatchState first, MatchState second) {
      if(first.x < second.x + second.getWidth() / 2 && first.x + first.getWidth() / 2 > second.x && first.y < second.y + second.getHeight() && first.y + first.getHeight() > second.y) {
         return true;
      }
      return false;
   }

   /**
    * True when second's top-left corner lies strictly inside first's box.
    */
   private boolean hitsFromLeft(MatchState first, MatchState second) {
      if(first.x < second.x && first.x + first.getWidth() > second.x && first.y < second.y && first.y + first.getHeight() > second.y) {
         return true;
      }
      return false;
   }

   /**
    * Resolves a puck contact with one player. A striking player redirects the puck from where it
    * hit: the top or bottom quarter gives -2 or 2, otherwise -1 or 1. A random roll of 0..8 adds 1
    * on 0-1, subtracts 1 on 2-3, giving -3..3. Speed is ballSpeed plus 1 (11 of 21 rolls) or 2.
    * Otherwise the puck bounces off the side it came from, using prevX to tell which side that
    * was.
    */
   private boolean tryHit(MatchState ball, MatchState player, boolean towardsLeft) {
      // A knocked-down player cannot touch the puck, and the extra right fighter can only while
      // rallyTimer runs.
      if(player.losses <= 0 && player.bonusA >= -99) {
         if(player.equals(ultraFighterRight) && rallyTimer <= 0) {
            return false;
         }

         boolean hit = false;
         boolean bounce = true;
         boolean isFighter = player.equals(fighterLeft);
         int ballWidth = ball.getWidth();
         int ballHeight = ball.getHeight();
         int playerWidth = player.getWidth();
         int playerHeight = player.getHeight();
         int quarter = playerHeight / 4;

         if(player.finished) {
            if(player.equals(ultraFighterRight)) {
               ;
            }

            // During a strike any box overlap counts, and the result replaces the puck's motion
            // entirely.
            if(player.x < ball.x + ballWidth && player.x + playerWidth > ball.x && player.y < ball.y + ballHeight && player.y + playerHeight > ball.y) {
               int spin = 0;
               int angle;

               if(player.y + quarter - ball.y > 0) {
                  angle = -2;
               } else if(player.y + playerHeight - quarter - ball.y < 0) {
                  angle = 2;
               } else if(player.y + 2 * quarter > ball.y) {
                  angle = -1;
               } else {
                  angle = 1;
               }

               if(player.equals(fighterLeft)) {
                  ultraActive = false;
               }

               Random shotRandom = new Random();
               // roll is 0 to 8: 0-1 add 1, 2-3 subtract 1 and 4-8 keep the angle, so a middle hit
               // at angle 1 ends at 0, 1 or 2.
               int roll = Math.abs(shotRandom.nextInt() % 9);

               if(roll <= 1) {
                  angle++;
               } else if(roll <= 3) {
                  angle--;
               }

               int boost;

               // Example: ballSpeed 1 and boost 2 send the puck off at 3, or -3 toward the low
               // end.
               if(Math.abs(shotRandom.nextInt()) % 21 < 11) {
                  boost = 1;
               } else {
                  boost = 2;
               }

               if(towardsLeft) {
                  ball.updateState(player.x - ballWidth, ball.y + ball.dy, (-ballSpeed) - boost, angle);
               } else {
                  ball.updateState(player.x + playerWidth, ball.y + ball.dy, ballSpeed + boost, angle);
               }

               return true;
            }
         }

         // Quick rejections when the puck cannot reach the player's span this frame, first
         // horizontally, then vertically.
         if(ball.dx > 0 && ball.x + ballWidth + ball.dx < player.x || ball.dx < 0 && ball.x + ball.dx > player.x + playerWidth) {
            return false;
         }

         if(ball.dy >= 0 && (ball.y > player.y + playerHeight || ball.y + ballHeight + ball.dy < player.y) || ball.dy <= 0 && (ball.y + ballHeight < player.y || ball.y + ball.dy > player.y + playerHeight)) {
            return false;
         }

         // prevX tells whether the puck was in front of the player before this frame. A puck
         // meeting the front is returned at base speed, though the left fighter returns it only
         // while moving in the return direction; a puck caught from behind is carried on at base
         // speed in its own direction and gets no bounce bonus.
         if(ball.dx > 0 && towardsLeft && ball.x + ballWidth <= player.prevX && ball.x + ballWidth + ball.dx > player.x) {
            if(!isFighter || player.dx < 0) {
               ball.updateState(player.x - ballWidth, ball.y + ball.dy, -ballSpeed, ball.dy);
               hit = true;
            }
         } else if(ball.dx < 0 && !towardsLeft && ball.x >= player.prevX + playerWidth && ball.x + ball.dx < player.x + playerWidth) {
            if(!isFighter || player.dx > 0) {
               ball.updateState(player.x + playerWidth, ball.y + ball.dy, ballSpeed, ball.dy);
               hit = true;
            }
         } else if(ball.dx < 0 && towardsLeft && ball.x >= player.prevX + playerWidth && ball.x + ball.dx < player.x + playerWidth) {
            ball.updateState(ball.x + ball.dx, ball.y, -ballSpeed, ball.dy);
            hit = true;
            bounce = false;
         } else if(ball.dx > 0 && !towardsLeft && ball.x + ballWidth <= player.prevX && ball.x + ballWidth + ball.dx > player.x) {
            ball.updateState(ball.x + ball.dx, ball.y, ballSpeed, ball.dy);
            hit = true;
            bounce = false;
         }

         // The vertical angle follows where the puck meets the player: top quarter -2, upper
         // middle -1, lower middle 1, bottom quarter 2.
         if(hit) {
            if(player.y + quarter - ball.y > 0) {
               ball.dy = -2;
            } else if(player.y + playerHeight - quarter - ball.y < 0) {
               ball.dy = 2;
            } else if(player.y + 2 * quarter > ball.y) {
               ball.dy = -1;
            } else {
               ball.dy = 1;
            }

            // A player moving in the return direction adds one to the speed and starts its strike
            // animation.
            if(bounce) {
               if(player.dx > 0 && !towardsLeft) {
                  ball.dx = ballSpeed + 1;
                  player.active = true;
               } else if(player.dx < 0 && towardsLeft) {
                  ball.dx = (-ballSpeed) - 1;
                  player.active = true;
               }
            }

            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Resolves puck contact for one rally frame, trying players in a fixed order and stopping at
    * the first contact; the puck moves freely only when nobody touched it, since tryHit has
    * already placed it on a hit. A fighter's hit sets puck.wins to 20 unless it is already 15 or
    * more, the grace clampCharge waits out, and a defender's stop adds to the other side's
    * rally-win counter.
    */
   private void guardWithin(MatchState ball, boolean skipFighterRight) {
      if(tryHit(ball, fighterLeft, facingRight)) {
         if(ball.wins < 15) {
            ball.wins = 20;
         }
      } else if(!skipFighterRight && tryHit(ball, fighterRight, !facingRight)) {
         if(ball.wins < 15) {
            ball.wins = 20;
         }
      } else if(tryHit(ball, ultraFighterRight, !facingRight)) {
         if(ball.wins < 15) {
            ball.wins = 20;
         }
      } else if(tryHit(ball, defenderLeft, facingRight)) {
         rightRallyWins++;
      } else if(tryHit(ball, defenderRight, !facingRight)) {
         leftRallyWins++;
      } else {
         moveBall(ball, false);
      }
   }

   /**
    * Moves only the human fighter during the face-off wait, held on its own half.
    */
   public void stepRally() {
      moveFighter(false);
   }

   /**
    * Demo animation for the extra right fighter: strikes begin at counts 20 and 40, and 60 drops
    * to 19 so the next frame is 20 again, giving strikes 20 and 21 frames apart.
    */
   private void updateUltra() {
      ultraCounter++;

      if(ultraCounter == 20 || ultraCounter == 40) {
         ultraFighterRight.active = true;
         ultraFighterRight.strikeStep = 0;
      }

      if(ultraFighterRight.active) {
         animateSprite(ultraFighterRight);
      } else {
         ultraFighterRight.bonusA = 3;
      }

      if(ultraCounter == 60) {
         ultraCounter = 19;
      }
   }

   /**
    * Moves the flyer: it bounces between just beyond its horizontal limits at 2 px per frame and,
    * when it sits exactly on a turning point, 2 times in 5 starts a vertical run, upward from the
    * bottom (losses -4 gives dy -2) or downward from the top (losses 0 gives dy 2), stopping at
    * the other limit.
    */
   private void moveShuttle() {
      flyer.limit++;
      flyer.x = flyer.x + flyer.dx;
      flyer.y = flyer.y + flyer.dy;

      if(flyer.y >= flyer.maxY - flyer.getHeight()) {
         flyer.y = flyer.maxY - flyer.getHeight();
         flyer.losses = -4;
         flyer.dy = 0;
      } else if(flyer.y <= flyer.minY) {
         flyer.y = flyer.minY;
         flyer.losses = 0;
         flyer.dy = 0;
      }

      if(flyer.x <= flyer.minX - 2) {
         flyer.dx = 2;

         if(flyer.x == flyer.minX - 2 && Math.abs(random.nextInt()) % 5 > 2) {
            flyer.dy = flyer.losses + 2;
         }
      } else if(flyer.x >= flyer.maxX - flyer.getWidth() + 1) {
         flyer.dx = -2;

         if(flyer.x == flyer.maxX - flyer.getWidth() + 1 && Math.abs(random.nextInt()) % 5 > 2) {
            flyer.dy = flyer.losses + 2;
         }
      }
   }

   /**
    * Advances the game clock once every tickRate + 1 rally steps: with tickRate 2 the third step
    * ticks. A tick also counts a disabled left fighter's wins toward re-enabling at -100, or else
    * drains its limit by 1, and counts down both timers.
    */
   private void tickTimers() {
      if(tickCounter == tickRate) {
         tickCounter = 0;
         frameCount++;

         if(!fighterLeft.enabled) {
            fighterLeft.wins++;

            if(fighterLeft.wins == -100) {
               resetSprite(fighterLeft);
            }
         } else if(fighterLeft.limit > 1) {
            fighterLeft.limit--;
         }

         if(rallyTimer > 0) {
            if(rallyTimer == 1) {
               fighterLeft.penaltyCount = 0;
            }

            rallyTimer--;

            // Above 59 the display shows prefix 1 and the digits of rallyTimer - 60, otherwise
            // prefix 0 and the digits of rallyTimer: 75 gives 1, 1, 5 and 42 gives 0, 4, 2.
            if(rallyTimer > 59) {
               timerPrefix = 1;
               timerTens = (rallyTimer - 60) / 10;
               timerOnes = (rallyTimer - 60) - timerTens * 10;
            } else {
               timerPrefix = 0;
               timerTens = rallyTimer / 10;
               timerOnes = rallyTimer - timerTens * 10;
            }
         }

         if(bonusTimer > 0) {
            if(bonusTimer == 1) {
               fighterRight.penaltyCount = 0;
            }

            bonusTimer--;
         }
      } else {
         tickCounter++;
      }

      if(frameCount == 60) {
         frameCount = 0;
         elapsedSeconds++;
      }
   }

   /**
    * One frame of normal play: check time, tick the clock, move the right side by its AI, the
    * extra fighter while its timer runs, the left side by key or AI, then the referee, and resolve
    * puck contact last, after every player has moved.
    */
   public void runRallyStep() {
      // Time is up when elapsedSeconds reaches 20 with frameCount 0, or 10 in overtime; the step
      // returns before ticking, so the clock stops there and the rally loop calls finishPoint.
      if(frameCount == 0 && elapsedSeconds == 20 || overtime && frameCount == 0 && elapsedSeconds == 10) {
         timeOut = true;
         return;
      }

      tickTimers();
      swingLevel = CountryList.countryRanks[opponentTeam];

      if(swingLevel > 0 && swingLevel < 4) {
         updateGuard(fighterRight, defenderRight, facingRight);
      } else {
         updateCover(fighterRight, defenderRight, facingRight);
      }

      if(rallyTimer > 0) {
         alignOpponent(ultraFighterRight, facingRight);
      }

      // When the human has not pressed a key for about 20 steps and automatic play is on, the left
      // side is steered by the AI chosen from the player's country rank, mirrored by passing
      // !facingRight.
      if(!moveFighter(true)) {
         if(settings.isAutomatic()) {
            swingLevel = CountryList.countryRanks[playerTeam];

            if(swingLevel > 0 && swingLevel < 4) {
               updateGuard(fighterLeft, defenderLeft, !facingRight);
            } else {
               updateCover(fighterLeft, defenderLeft, !facingRight);
            }
         }
      }

      moveReferee();
      fighterRight.enabled = !autoPlay;
      guardWithin(puck, autoPlay);
   }

   /**
    * Replaces the worker: the old thread is not joined and leaves its loop at its next check of
    * thread, while the new one starts run immediately.
    */
   public void startThread() {
      if(thread != null) {
         thread = null;
      }

      thread = new Thread(this);
      thread.start();
   }

   /**
    * After startGame the first resume only clears started; later ones set suspended so run goes
    * back to the rally without title or face-off.
    */
   public void resume() {
      if(started) {
         started = false;
      } else {
         suspended = true;
      }

      startThread();
   }

   /**
    * Clearing thread ends the running loop at its next check.
    */
   public void stop() {
      thread = null;
      running = false;
   }

   /**
    * Reports a score for codes 0 to 5: (6 - resultCode) * 100 plus goals for minus twice goals
    * against, so placement 1 with totals 20 and 8 gives 504. Elimination codes 100 and 110 report
    * 0 with an empty line.
    */
   private void submitResult() {
      String line = "";
      long points = 0L;

      if(resultCode <= 5) {
         line = new StringBuffer().append(leftTeamName).append("   ").append(resultCode).append(".    ").append(leftTotal).append(":").append(rightTotal).toString();
         points = (6 - resultCode) * 100 + leftTotal - 2 * rightTotal;
      }

      fireScore(points, line);
   }

   /**
    * Steps the set-piece cycle 98, 102, 99, 101 and back to 98; any other value restarts at 98.
    */
   private void cycleSpeed() {
      switch(speedState) {
      case 98:
         speedState = 102;
         break;
      case 99:
         speedState = 101;
         break;
      case 101:
         speedState = 98;
         break;
      case 102:
         speedState = 99;
         break;
      default:
         speedState = 98;
         break;
      }
   }

   /**
    * Steps recoverPhase -2, 2, -1, 1 and back, the same matchState order as the set-piece cycle;
    * any other value restarts at -2.
    */
   private void cycleLevel() {
      switch(recoverPhase) {
      case -2:
         recoverPhase = 2;
         break;
      case -1:
         recoverPhase = 1;
         break;
      case 1:
         recoverPhase = -2;
         break;
      case 2:
         recoverPhase = -1;
         break;
      default:
         recoverPhase = -2;
         break;
      }
   }

   /**
    * Entry point of each worker thread. It picks one activity from the flags, checked in this
    * order, and returns when it ends or when thread no longer points at it: the set-piece cycle,
    * the interlude after a period, the demo, the after-match loop, the recovery series, a pending
    * set piece, and otherwise the face-off and rally loop. Each loop paces itself at 50 or 80 ms
    * per frame minus the time the frame took.
    */
   public void run() {
      // The opponent's row is recomputed from its name, which tournament scheduling may have
      // changed.
      opponentTeam = (byte)indexOfTeam(rightTeamName);
      running = true;
      flyer.limit = 0;

      // While the extra right fighter plays it takes the pace after the right fighter's, with 4
      // wrapping to 1.
      if(matchState == 0 && rallyTimer > 0) {
         ultraFighterRight.pace = fighterRight.pace + 1;

         if(ultraFighterRight.pace == 5) {
            ultraFighterRight.pace = 1;
         }
      } else {
         ultraFighterRight.pace = 0;
      }

      if(speedState != 0) {
         matchState = speedState - 100;
         playMatch();
         return;
      }

      // Interlude between periods: only the flyer moves, until updateState starts the next period.
      if(serveReady && !inMatch) {
         flyer.enabled = true;
         flyer.updateState(originX, originY, 1, 0);

         while(Thread.currentThread() == thread) {
            long frameStart = System.currentTimeMillis();
            moveShuttle();
            fireUpdate(null);
            long spent = System.currentTimeMillis() - frameStart;

            try {
               // Sleeping 50 ms minus the frame's own time keeps a steady pace, never less than 1
               // ms.
               Thread.sleep(Math.max(1L, 50L - spent));
            } catch(InterruptedException e) {
               break;
            }
         }

         return;
      }

      // Demo loop: only the extra right fighter animates, until updateState ends demo mode.
      if(demoMode) {
         suspended = false;
         ultraCounter = 0;

         while(Thread.currentThread() == thread) {
            long frameStart = System.currentTimeMillis();
            updateUltra();
            fireUpdate(null);
            long spent = System.currentTimeMillis() - frameStart;

            try {
               Thread.sleep(Math.max(1L, 80L - spent));
            } catch(InterruptedException e) {
               break;
            }
         }

         return;
      } else {
         // After a match the flyer keeps moving, disabled, until updateState ranks or reports.
         if(inMatch) {
            flyer.enabled = false;

            while(Thread.currentThread() == thread) {
               long frameStart = System.currentTimeMillis();
               moveShuttle();
               fireUpdate(null);
               long spent = System.currentTimeMillis() - frameStart;

               try {
                  Thread.sleep(Math.max(1L, 80L - spent));
               } catch(InterruptedException e) {
                  break;
               }
            }

            return;
         }

         // Recovery series: while recoverTimer is above 100 a set piece is played with matchState
         // from recoverPhase. Once it is down to 100, a decided score ends the match through
         // finishPoint and a level score puts the timer back to 102, so the series goes on; from
         // 110, ten such events bring it to 100.
         if(recoverTimer != 0) {
            if(recoverTimer <= 100) {
               if(leftScore != rightScore) {
                  facingRight = true;
                  finishPoint(false);
                  return;
               }

               recoverTimer = 102;
            }

            matchState = recoverPhase;
            playMatch();
            return;
         }

         long frameDelay = 20L;

         // A pending set piece from resolveTurn: if it stopped through serveBall, matchState is
         // still set and updateState handles it; if it expired it set 0 and started a new thread,
         // so the loop below exits at once.
         if(matchState != 0) {
            playMatch();

            if(matchState != 0) {
               return;
            }
         } else if(!suspended) {
            title:
            {
               // At the very start of a period the title is shown for 1.5 s.
               if(frameCount == 0 && elapsedSeconds == 0 && Thread.currentThread() == thread) {
                  showingTitle = true;
                  fireUpdate(null);

                  try {
                     Thread.sleep(1500L);
                  } catch(Exception e) {
                     break title;
                  }

                  showingTitle = false;
               }
            }

            long now = System.currentTimeMillis();
            long serveDeadline = now + 3000L;

            // Face-off wait of up to 3 s: referee.active is set during the first second, only the
            // human fighter moves, and in the last second the puck can be touched; the wait ends
            // early once the puck moves.
            serving = true;
            puck.enabled = false;
            puck.dx = 0;
            puck.dy = 0;
            puck.wins = 0;
            fighterRight.enabled = true;

            while(now < serveDeadline && Thread.currentThread() == thread && puck.dx == 0) {
               if(now < serveDeadline - 2000L) {
                  referee.active = true;
               } else {
                  referee.active = false;
               }

               long frameStart = System.currentTimeMillis();
               stepRally();

               if(now > serveDeadline - 1000L) {
                  puck.enabled = true;
                  guardWithin(puck, autoPlay);
               }

               fireUpdate(null);
               now = System.currentTimeMillis();
               long spent = System.currentTimeMillis() - frameStart;

               try {
                  Thread.sleep(Math.max(1L, 80L - spent));
               } catch(Exception e) {
                  break;
               }
            }

            serving = false;
            puck.enabled = true;

            // Nobody took the puck, so the right fighter serves: a first roll of 0 to 4 sets the
            // speed bonus roll / 2, and when it is below 2 a second roll sets dy to -2 to 2 and
            // replaces it. Rolls 1 then 4 give dy 2 and a speed of 3; a first roll of 3 gives dy 0
            // and speed 2, toward higher x when facingRight.
            if(puck.dx == 0) {
               fighterRight.active = true;
               fighterRight.strikeStep = 0;
               Random serveRandom = new Random();
               int roll = Math.abs(serveRandom.nextInt()) % 5;

               if(roll < 2) {
                  roll = Math.abs(serveRandom.nextInt()) % 5;
                  puck.dy = -2 + roll;
               }

               int extraSpeed = roll / 2;

               if(facingRight) {
                  puck.dx = 1 + extraSpeed;
               } else {
                  puck.dx = (-1) - extraSpeed;
               }

               rightTurns++;
            } else {
               // A puck already moving means the human fighter took the face-off.
               leftTurns++;
            }
         } else {
            suspended = false;
         }

         // Rally loop: a stoppage ends this thread through serveBall and an expired period through
         // finishPoint, which replaces thread; otherwise one rally step runs per 80 ms.
         while(Thread.currentThread() == thread)  {
            if(serveRequested) {
               serveBall();
               return;
            }

            if(timeOut) {
               finishPoint(true);
            } else {
               long frameStart = System.currentTimeMillis();
               runRallyStep();
               fireUpdate(null);
               long spent = System.currentTimeMillis() - frameStart;

               try {
                  Thread.sleep(Math.max(1L, 80L - spent));
               } catch(InterruptedException e) {
                  break;
               }
            }
         }

         return;
      }
   }

   /**
    * Picks the set-piece bias from the opponent's rank: nextInt() % 6 gives -5 to 5, and a sum
    * with the rank above 4 returns 1, below -4 returns -1, else 0; rank 2 with roll 3 gives 5, so
    * 1.
    */
   private int rollAdvantageValue() {
      int roll = random.nextInt() % 6;
      int rank = CountryList.countryRanks[indexOfTeam(rightTeamName)];

      if(roll + rank > 0) {
         if(roll + rank > 4) {
            return 1;
         }
      } else if(roll + rank < -4) {
         return -1;
      }

      return 0;
   }

   /**
    * Plays one set piece chosen by matchState: magnitude 1 runs toward higher x, 2 toward lower x,
    * and the sign picks the taker, positive for the right fighter against the left defender,
    * negative for the human fighter against the right defender. The idle fighter is parked far off
    * the board. Each frame runs playPoint, and the set piece ends with a stoppage through
    * serveBall or when fighterLeft.limit, drained 15 per frame (10 for negative ones) from 1000,
    * drops below 0, after 67 or 101 frames.
    */
   private void playMatch() {
      referee.limit = 0;
      rallyLocked = false;
      faultCalled = false;
      fighterRight.enabled = true;
      int centerX = (boardWidth + originX) / 2 - 1;
      int centerY = (boardHeight + originY) / 2 - 1;
      int spareX = 0;
      int spareY = 0;
      boolean struck = false;
      int dir;
      int strikeX;

      // Negative set pieces flip facingRight back after resetPositions, so the players stand for
      // the opposite side; the defenders are then nudged a pixel.
      if(Math.abs(matchState) == 1) {
         facingRight = true;
         resetPositions();
         if(matchState < 0) {
            facingRight = false;
            defenderLeft.x--;
         }

         dir = 1;
         // strikeX is where the right fighter shoots: 67 toward higher x and 29 toward lower x
         // with width 96 and margin 8.
         strikeX = boardWidth - 3 * margin - 5;
         fighterRight.x = fighterRight.x - (centerX - fighterRight.x);
         defenderLeft.x++;
      } else {
         facingRight = false;
         resetPositions();
         if(matchState < 0) {
            facingRight = true;
            defenderLeft.x++;
         }

         dir = -1;
         strikeX = 3 * margin + 5;
         fighterRight.x = 3 * margin + centerX;
         defenderLeft.x--;
      }

      puck.x = centerX;
      fighterRight.y = centerY - fighterRight.getHeight() / 2 + 2;
      fighterRight.dx = dir;
      fighterRight.dy = 0;
      puck.dx = 0;
      puck.dy = 0;

      // An x of 10000 or plus or minus 1000 takes a fighter off the board so it cannot touch the
      // puck.
      if(matchState > 0) {
         fighterLeft.x = 10000;
      } else {
         fighterLeft.x = fighterRight.x;
         fighterLeft.y = fighterRight.y;
         defenderRight.x = defenderLeft.x;
         defenderRight.y = fighterLeft.y;
         fighterLeft.active = false;

         if(matchState == -1) {
            fighterRight.x = 1000;
         } else {
            fighterRight.x = -1000;
         }
      }

      boolean feint = false;
      // The advantage is rolled once per set piece, not per frame.
      int advantage = rollAdvantageValue();

      while(Thread.currentThread() == thread && matchState != 0) {
         if(serveRequested) {
            serveBall();
            break;
         }

         long frameStart = System.currentTimeMillis();

         if(matchState > 0) {
            // The shot is taken once, on the frame the puck is exactly at strikeX; a feint comes
            // when nextInt() % 8 is 6 or 7.
            if(puck.x == strikeX && !struck) {
               struck = true;
               fighterRight.active = true;

               if(random.nextInt() % 8 > 5) {
                  feint = true;
               }

               int aim = random.nextInt() % 2;

               if(aim == 0) {
                  aim = random.nextInt() % 2;
               }

               // The shot aims away from the defender: a centred, still defender gets a random
               // side, one above the centre row is shot at aim 1 (toward higher y) and one below
               // it at aim -1.
               if(Math.abs(defenderLeft.y - centerY) < 3 && defenderLeft.dy == 0) {
                  if(random.nextInt() % 8 < 5) {
                     aim = -1;
                  } else {
                     aim = 1;
                  }
               }

               if(defenderLeft.y < centerY - defenderLeft.getHeight() - 2) {
                  aim = 1;
               } else if(defenderLeft.y > centerY + 1) {
                  aim = -1;
               }

               int lowShot = 0;

               // aim -1 gives dy -2 at speed 4, aim 1 gives dy 1 at speed 3, and otherwise a flat
               // or slightly rising shot at speed 5, with small position shifts for each side.
               if(aim == -1) {
                  puck.y += aim;
                  puck.dy = 2 * aim;
                  puck.y += 2 * aim;
                  puck.dx = 4 * dir;
               } else if(aim == 1) {
                  puck.y += 4;
                  fighterRight.y += 2;
                  puck.x++;
                  puck.dy = aim;
                  puck.y += 2 * aim;
                  puck.dx = 3 * dir;
               } else if(random.nextInt() % 4 < 0) {
                  puck.dy = -1;
                  puck.y -= 4;
                  puck.dx = 5 * dir;
                  lowShot = 1;
               } else {
                  puck.y += 4;
                  puck.dx = 5 * dir;
               }

               if(dir == -1) {
                  if(puck.dy < 0) {
                     puck.y--;
                     if(puck.dx > -5) {
                        puck.dx += dir;
                     }

                     puck.x -= 2;
                  } else {
                     puck.y += 0;
                     puck.dx += dir;
                  }

                  if(feint) {
                     puck.x += 2 + lowShot;
                  }
               } else if(feint) {
                  puck.x -= 3;
                  if(puck.dx == 3 * dir) {
                     puck.y++;
                  } else if(puck.dx == 5 * dir) {
                     puck.x += 2;
                  }

                  // A feinted shot toward higher x also takes 50 off the limit that times the set
                  // piece.
                  fighterLeft.limit -= 50;
               }
            }
         } else if(fighterLeft.active && puck.dx != 0) {
            struck = true;
         }

         playPoint(dir, struck, advantage);

         // Running out of limit ends the set piece without a stoppage: it counts against the
         // recovery series and the set-piece cycle here and starts a fresh worker for normal play.
         if(fighterLeft.limit < 0) {
            resetPositions();
            matchState = 0;

            if(recoverTimer > 0) {
               recoverTimer--;
               cycleLevel();
            }

            if(speedState != 0) {
               cycleSpeed();
            }

            thread = null;
            startThread();
         }

         fireUpdate(null);
         long spent = System.currentTimeMillis() - frameStart;

         try {
            Thread.sleep(Math.max(1L, 80L - spent));
         } catch(InterruptedException e) {
            break;
         }
      }
   }

   /**
    * One frame of a set piece. The human fighter moves by key, but its limit is restored and cut
    * by a fixed 15 (10 for negative set pieces), so it serves as the set-piece timer.
    * referee.limit tracks the shot: 0 still live, 1 saved or past the goal line so the taker
    * cannot hit again, -1 turned back by the defender's advantage.
    */
   public void playPoint(int dir, boolean struck, int advantage)  {
      int savedLimit = fighterLeft.limit;
      moveFighter(true);
      fighterLeft.limit = savedLimit - 15;

      if(matchState < 0) {
         fighterLeft.limit += 5;
      }

      moveReferee();

      if(matchState > 0) {
         // Before the shot the right fighter skates with the puck, pushing it a pixel ahead
         // whenever they overlap.
         if(!struck && overlaps(fighterRight, puck)) {
            puck.dx = dir;
            puck.x++;
         }

         if(struck) {
            if(fighterRight.active) {
               animateSprite(fighterRight);
               moveBall(fighterRight, false);
            } else {
               alignOpponent(fighterRight, facingRight);
            }

            if(referee.limit == 0 && tryHit(puck, fighterRight, !facingRight)) {
               if(puck.wins < 15) {
                  puck.wins = 20;
               }
            } else if(tryHit(puck, defenderLeft, facingRight)) {
               referee.limit = 1;
            } else {
               moveBall(puck, false);

               // A puck that passes margin from the goal end without scoring also closes the shot.
               if(facingRight) {
                  if(puck.x > boardWidth - margin) {
                     referee.limit = 1;
                  }
               } else if(puck.x < margin) {
                  referee.limit = 1;
               }
            }
         } else {
            fighterRight.x += fighterRight.dx;
            moveBall(puck, false);
         }
      } else {
         // With advantage 1 the right defender turns the puck back when it reaches it.
         if(advantage == 1 && hitsFromLeft(defenderRight, puck)) {
            puck.dx = -dir;
            referee.limit = -1;
         }

         // Once the puck moves, the guard AI steers the right side's defender; the right fighter
         // itself stays parked off the board.
         if(puck.dx != 0) {
            updateGuard(fighterRight, defenderRight, !facingRight);
         }

         if(!struck && hitsFromLeft(fighterLeft, puck)) {
            puck.dx = dir;
         }

         if(struck && referee.limit == 0 && tryHit(puck, fighterLeft, facingRight)) {
            if(puck.wins < 15) {
               puck.wins = 20;
            }
         } else if(tryHit(puck, defenderRight, !facingRight)) {
            // With advantage -1 a defender save leaks and the puck keeps going toward the goal.
            if(advantage == -1) {
               puck.dx = dir;
               puck.x += dir;
            }

            referee.limit = 1;
         } else {
            moveBall(puck, false);
         }
      }
   }

   /**
    * AI for a side whose rank is 1 to 3. A committed move (wins above 0) just continues;
    * otherwise, in a frame mirrored so play goes toward higher x, it tries in turn a dash (rank
    * 3), a chase of a puck past the human fighter, checkAttack, guardWithinCheck and finally a
    * vertical follow, then restores the frame and animates and moves both players.
    */
   private void updateGuard(MatchState fighter, MatchState defender, boolean leftSide) {
      if(fighter.wins > 0) {
         fighter.wins--;
         moveBall(fighter, false);
         moveBall(defender, false);
         return;
      }

      int fighterDx = fighter.dx;
      int fighterDy = fighter.dy;
      int defenderDx = defender.dx;
      int defenderDy = defender.dy;
      int puckX = puck.x;
      int puckDx = puck.dx;
      int fighterX = fighter.x;
      boolean handled = false;

      if(!leftSide) {
         puck.x = boardWidth - puck.x - puck.getWidth();
         puck.dx = -puck.dx;
         fighter.x = boardWidth - fighter.x - fighter.getWidth();
      }

      fighter.dx = 0;
      fighter.dy = 0;
      defender.dy = 0;

      // Ranks 2 and 3 also charge limit up to 100 and strike when it is above 30 and the puck is
      // touched.
      if(swingLevel > 1) {
         if(swingLevel == 3 && !handled) {
            handled = tryBlock(fighter);
         }

         if(fighter.limit < 100) {
            fighter.limit++;
         }

         checkPower(fighter);
      }

      if(!handled) {
         // A puck moving forward that has reached the human fighter's x, while this fighter is in
         // the first two fifths and the puck in the first half, is chased for 8 frames.
         if(puck.dx > 0 && puck.x + 2 > fighterLeft.x && fighter.x < (2 * boardWidth) / 5 && puck.x < boardWidth / 2) {
            fighter.dx = 1;
            fighter.wins = 8;
            handled = true;
         }

         if(!handled) {
            handled = checkAttack(fighter, defender);
         }

         if(!handled) {
            handled = guardWithinCheck(fighter, defender, puck);
         }
      }

      if(!handled) {
         alignOpponentPair(fighter, defender);
      }

      if(!leftSide) {
         puck.x = puckX;
         puck.dx = puckDx;
         fighter.x = fighterX;
         fighter.dx = -fighter.dx;
      }

      applyReturn(fighter, defender, fighterDx, fighterDy, defenderDx, defenderDy);
   }

   /**
    * AI for every other rank. It moves toward the puck horizontally when the puck is in the middle
    * band and vertically either as a pair (rank -2) or each player on its own; ranks 0 and above
    * also recharge and can strike, and rank 4 adds a fast retreat and the dash. Like updateGuard
    * it works in a mirrored frame and ends with applyReturn.
    */
   private void updateCover(MatchState fighter, MatchState defender, boolean leftSide) {
      if(fighter.wins > 0) {
         fighter.wins--;
         moveBall(fighter, false);
         moveBall(defender, false);
         return;
      }

      int fighterDx = fighter.dx;
      int fighterDy = fighter.dy;
      int defenderDx = defender.dx;
      int defenderDy = defender.dy;
      int puckX = puck.x;
      int puckDx = puck.dx;
      int fighterX = fighter.x;
      boolean handled = false;

      if(!leftSide) {
         puck.x = boardWidth - puck.x - puck.getWidth();
         puck.dx = -puck.dx;
         fighter.x = boardWidth - fighter.x - fighter.getWidth();
      }

      fighter.dx = 0;
      fighter.dy = 0;
      defender.dy = 0;
      // checkAttack may set dx and a commitment here, and aimAtBall can still replace dx
      // afterwards.
      checkAttack(fighter, defender);
      aimAtBall(fighter, puck);

      if(swingLevel == -2) {
         if(!handled) {
            alignOpponentPair(fighter, defender);
         }
      } else if(!handled) {
         aimVertical(fighter);
         aimVertical(defender);
      }

      if(swingLevel > -1) {
         if(swingLevel == 4) {
            // Rank 4 retreats at 2 px per frame for 6 frames when the puck is behind it moving
            // back and it is more than 20 px from the low end.
            if(!handled && puck.dx < 0 && puck.x + 2 < fighter.x && fighter.x > 20) {
               fighter.dx = -2;
               fighter.wins = 6;
               handled = true;
            }

            if(!handled) {
               tryBlock(fighter);
            }
         }

         if(fighter.limit < 100) {
            fighter.limit++;
         }

         checkPower(fighter);
      }

      if(!leftSide) {
         puck.x = puckX;
         puck.dx = puckDx;
         fighter.x = fighterX;
         fighter.dx = -fighter.dx;
      }

      applyReturn(fighter, defender, fighterDx, fighterDy, defenderDx, defenderDy);
   }

   /**
    * Dashes forward at 2 px for 8 frames when the puck is heading forward past the human fighter's
    * near edge, at least 16 px ahead of this fighter and short of the last fifth, 76 on a 96-wide
    * board.
    */
   private boolean tryBlock(MatchState fighter) {
      if(puck.dx > 0 && puck.x + fighterLeft.getWidth() > fighterLeft.x && fighter.x < puck.x - 16 && puck.x < (4 * boardWidth) / 5) {
         fighter.dx = 2;
         fighter.wins = 8;
         return true;
      }

      return false;
   }

   /**
    * A charge above 30 plus puck contact starts a strike; AI fighters then drop the charge to 0
    * and need 31 more frames to strike again, while the human fighter keeps its limit.
    */
   private void checkPower(MatchState fighter) {
      if(fighter.limit > 30 && overlaps(fighter, puck)) {
         if(!fighter.equals(fighterLeft)) {
            fighter.limit = 0;
         }

         fighter.finished = true;
         fighter.active = true;
      }
   }

   /**
    * Finishes an AI frame: the fighter continues a knock-down, a strike or a committed walk, or
    * else stands; the defender only continues a knock-down; both then move.
    */
   private void applyReturn(MatchState fighter, MatchState defender, int fighterDx, int fighterDy, int defenderDx, int defenderDy) {
      if(fighter.bonusA == 14) {
         kickBall(fighter, fighterDx, fighterDy);
      } else if(fighter.active) {
         animateSprite(fighter);
      } else if(fighter.wins >= 1) {
         animateWalk(fighter, !facingRight);
      } else {
         fighter.bonusA = 3;
      }

      if(defender.bonusA == 14) {
         kickBall(defender, defenderDx, defenderDy);
      }

      moveBall(fighter, false);
      moveBall(defender, false);
   }

   /**
    * The same two reactions as in alignOpponent, but falling back commits for only 3 frames; on a
    * 96-wide board the second needs the puck beyond 76 and the fighter beyond 64.
    */
   private boolean checkAttack(MatchState fighter, MatchState defender) {
      if(puck.x >= fighter.x + fighter.getWidth() && puck.dx < 0 && puck.x <= fighter.x + fighter.getWidth() + 4 && puck.y > fighter.y && puck.y < fighter.y + fighter.getHeight()) {
         fighter.dx = 1;
         return true;
      }

      if(puck.x > (4 * boardWidth) / 5 && fighter.x > boardWidth - boardWidth / 3 && puck.dx > 0) {
         fighter.dx = -1;
         fighter.wins = 3;
         return true;
      }

      return false;
   }

   /**
    * Only when the puck is between 29 and 66 on a 96-wide board does the fighter move toward it.
    */
   private void aimAtBall(MatchState fighter, MatchState ball) {
      if(ball.x <= (4 * boardWidth) / 5 - 10 && ball.x >= boardWidth / 5 + 10) {
         if(ball.x > fighter.x + fighter.getWidth()) {
            fighter.dx = 1;
         } else if(ball.x < fighter.x - 2) {
            fighter.dx = -1;
         }
      }
   }

   private void aimVertical(MatchState sprite) {
      if(sprite.y + sprite.getWidth() / 2 <= puck.y) {
         sprite.dy = 1;
      } else {
         sprite.dy = -1;
      }
   }

   /**
    * Moves fighter and defender up or down together, toward the puck's row as judged from the
    * fighter.
    */
   private void alignOpponentPair(MatchState fighter, MatchState defender) {
      if(fighter.y + fighter.getWidth() / 2 <= puck.y) {
         fighter.dy = 1;
         defender.dy = 1;
      } else {
         fighter.dy = -1;
         defender.dy = -1;
      }
   }

   /**
    * Positional play for updateGuard. A puck in the far half moving away is followed while the
    * fighter is short of three quarters. With the puck in the near half the pair keeps the
    * defender inside the mouth rows, 21 to 44 for height 65, turning back with a one-frame
    * commitment at either edge, and otherwise tracks the puck's row; a puck above or below the
    * mouth sends the fighter back toward a sixth of the width. Returns whether a move was chosen.
    */
   private boolean guardWithinCheck(MatchState fighter, MatchState defender, MatchState ball) {
      if(ball.x > boardWidth / 2 && ball.dx > 0 && fighter.x < 3 * boardWidth / 4 && ball.x > fighter.x) {
         fighter.dx = 1;
         return true;
      }

      if(ball.x < boardWidth / 2) {
         if(defender.y >= boardHeight - boardHeight / 3 - defender.getHeight() / 2) {
            fighter.dy = -1;
            defender.dy = -1;
            fighter.wins = 1;
            return true;
         }

         if(defender.y <= boardHeight / 3 - defender.getHeight() / 2) {
            fighter.dy = 1;
            defender.dy = 1;
            fighter.wins = 1;
            return true;
         }

         if(ball.y < defender.y && defender.y > boardHeight / 3 - 2) {
            fighter.dy = -1;
            defender.dy = -1;
            return true;
         }

         if(ball.y > defender.y && defender.y < (boardHeight - boardHeight / 3) - defender.getHeight() + 1) {
            fighter.dy = 1;
            defender.dy = 1;
            return true;
         }

         if(ball.y <= boardHeight / 3 || ball.y >= boardHeight - boardHeight / 3) {
            if(fighter.x >= boardWidth / 6) {
               fighter.dx = -1;
            }

            return true;
         }
      }

      return false;
   }
}
