/*
 * Draws the screens of a hockey match on an MIDP canvas and passes key presses and releases to the
 * shared HockeyGame object. paint chooses one view from the game's flags: the result screen, the
 * title image, the field with scoreboard and energy bar, match statistics, or standings tables.
 * Views are assembled from images cut into cells by drawSprite, with positions scaled from game
 * coordinates into the field rectangle that initLayout fixes in the constructor. Several draw
 * methods also write back to the game: drawFaceoff moves players, and drawStats and drawGroups
 * count down flyer.wins and flyer.limit to scroll their text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas extends GameScreen {
    /**
     * Game state read throughout drawing; drawFaceoff, drawStats and drawGroups also write to it
     * while painting.
     */
    HockeyGame game;

    /**
     * The draw methods switch between these two fonts and leave the last one set on the Graphics,
     * so text code sets a font before drawing.
     */
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private final int keyUp = this.getKeyCode(Canvas.UP);
    private final int keyFire = this.getKeyCode(Canvas.FIRE);
    private final int keyLeft = this.getKeyCode(Canvas.LEFT);
    private final int keyRight = this.getKeyCode(Canvas.RIGHT);
    private final int keyDown = this.getKeyCode(Canvas.DOWN);

    private final int centerX = 35;

    private Display display;
    private boolean colorDisplay;
    private boolean fastMode;
    private boolean visible;
    /**
     * Starts true and is set true again by refresh; onHighScore clears it, after which keyPressed
     * replays the stored score on each press.
     */
    private boolean paused;
    /**
     * Score and text last given to onHighScore, kept for replaying through GameScreen.onHighScore.
     */
    private long lastTime;
    private String lastMessage;
    /**
     * Sprite-sheet row selectors filled by updateLayout: periodA and periodB are team slots from
     * teamSlot, and offsetA and offsetB are 0 or 4, so a slot plus its offset picks a row of the
     * player sheet.
     */
    private int periodA, periodB, offsetA, offsetB;
    /**
     * Player sheet grid, 14 columns by 9 rows, set by updateLayout before player cells are cut.
     */
    private int sheetColumns;
    private int sheetRows;

    /**
     * centerHalf is the x that drawLine centres on when given centre 0; bottomY, the screen height
     * plus 5, is the lowest y at which drawLine still draws.
     */
    private int centerHalf = 0, bottomY = 0;
    /**
     * Field rectangle from initLayout that spriteX and spriteY scale game coordinates into; a
     * fieldTop of 0 turns the scaling off.
     */
    private int screenWidth, fieldHeight, fieldTop;
    private int fieldMarginA, fieldMarginB;

    /**
     * Images loaded in the constructor; imagePlayers, imageBrmbrm and imageEnergy start null and
     * load on first use, and imagePlayers and imageEnergy can be set back to null and loaded again
     * later.
     */
    Image imageBackground;
    Image imagePuck;
    Image imagePlayers;
    Image imageBigNums;
    Image imageSmallNums;
    Image imageStates;
    Image imageBrmbrm;
    Image imageEnergy;
    Image imagePeriod;
    Image imageOvertime;
    Image imageChange;

    /**
     * Layout bits read by drawPopup, as listed above it; 24 sets bits 3 and 4, so popups sit
     * right-aligned 5 pixels from the edge and 8 pixels from the top.
     */
    public static int textBoxBorder = 24;
    /**
     * In drawPopup, textColor fills the box and textBoxFill draws its outline; the popup text
     * itself is drawn in fixed red over a grey shadow.
     */
    public static int textBoxFill = 0x000000;
    public static int textColor = 0xFFFFFF;
    public static Font popupFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Starts paused with no player sheet. The fixed images load in order inside one try, so a
     * failed load leaves that image and all later ones in the list null and is only printed.
     * Layout values come from the canvas size at construction time.
     */
    public MatchCanvas(HockeyProf app, HockeyGame gameObj) {
        super(app);
        colorDisplay = Display.getDisplay(app).isColor();
        fastMode = false;
        visible = true;
        paused = true;
        centerHalf = 0;
        bottomY = 0;
        imagePlayers = null;

        this.game = gameObj;

        try {
            imageBackground = Image.createImage("/background.png");
            imagePuck = Image.createImage("/puk.png");
            imageSmallNums = Image.createImage("/small-nums.png");
            imageChange = Image.createImage("/change.png");
            imageBigNums = Image.createImage("/big-nums.png");
            imageStates = Image.createImage("/states.png");
            imagePeriod = Image.createImage("/period.png");
            imageOvertime = Image.createImage("/ot.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These two values drive drawLine's centring and its culling below the screen.
        centerHalf = getWidth() / 2;
        bottomY = getHeight() + 5;
        // Initialize layout
        initLayout();
    }

    /**
     * Clears running, then restarts through startGame, and marks the canvas paused so keyPressed
     * stops replaying the stored score.
     */
    public void refresh() {
        game.running = false;
        game.startGame();
        paused = true;
    }

    /**
     * Any update from the game only schedules a repaint; data is not read.
     */
    public void onUpdate(Object data) {
        repaint();
    }

    /**
     * Centres the image loaded by key as goal plus the frame number on the field rectangle; a 1 by
     * 1 frame grid draws the whole image. Example: a 40-pixel-wide sprite on a 128-wide screen
     * gets x = 64 - 20 = 44.
     */
    private void drawGoal(Graphics g, int team) {
        Image sprite = loadImage("goal" + team);
        int x = screenWidth / 2 - sprite.getWidth() / 2;
        int y = fieldTop + fieldHeight / 2 - sprite.getHeight() / 2;

        drawSprite(g, sprite, x, y, 1, 1, 1, 1);
    }

    /**
     * Clears to black and writes a message picked by resultCode: below 4, a medal line named by
     * the localized key g plus the code; 4 and 5, a placing; above 99, the stage of elimination
     * (100 gives Qualification, others Prequalification). Codes 6 to 99 show only THE END and the
     * prompt.
     */
    private void drawEndScreen(Graphics g) {
        int offsetX = 0;
        int lineSpacing = 0;
        int yPos = 0;

        if (screenWidth > 128) {
            offsetX = 10;
            lineSpacing = 6;
        }

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (game.resultCode < 4) {
            g.setFont(largeFont);
            g.setColor(0xFF0000);
            drawLine(g, "Congratulations!", 10 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setColor(0xABCDEF);
            drawLine(g, "Team " + game.leftTeamName, 28 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setFont(smallFont);
            drawLine(g, "awarded", 46 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setColor(0xFF0000);
            g.setFont(largeFont);
            drawLine(g, localize("g" + game.resultCode) + " " + "medal", 58 + offsetX + yPos, 0);
            yPos += lineSpacing;
        } else if (game.resultCode < 6) {
            g.setFont(largeFont);
            g.setColor(0xABCDEF);
            drawLine(g, "Team " + game.leftTeamName, 28 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setFont(smallFont);
            drawLine(g, "finished at", 46 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setColor(0xFF0000);
            g.setFont(largeFont);

            String suffix = "th";
            if (!suffix.equals("th")) {
                suffix = "";
            }
            // For resultCode 5 this reads 5th place.
            drawLine(g, game.resultCode + suffix + " " + "place", 58 + offsetX + yPos, 0);
            yPos += lineSpacing;
        } else if (game.resultCode > 99) {
            g.setFont(largeFont);
            g.setColor(0xABCDEF);
            drawLine(g, "Team " + game.leftTeamName, 28 + offsetX + yPos, 0);

            g.setFont(smallFont);
            drawLine(g, "have been eliminated in", 46 + offsetX + yPos, 0);
            yPos += lineSpacing;

            g.setColor(0xFF0000);
            g.setFont(largeFont);
            if (game.resultCode == 100) {
                drawLine(g, "Qualification", 58 + offsetX + yPos, 0);
            } else {
                drawLine(g, "Prequalification", 58 + offsetX + yPos, 0);
            }
            yPos += lineSpacing;
        }

        g.setColor(0xFFEEFF);
        g.setFont(largeFont);
        drawLine(g, "THE END", 82 + offsetX + yPos, 0);
        yPos += lineSpacing;

        g.setFont(smallFont);
        drawLine(g, "(Press '0' to end match)", 108 + offsetX + yPos, 0);
    }

    /**
     * Tests the game flags in a fixed order, so an earlier flag hides later ones: result screen,
     * title image, plain field during a match, field with the timeout image, goal scene, serve
     * scene, and otherwise the field with players.
     */
    private void drawMatch(Graphics g) {
        if (g == null) {
            return;
        }

        if (game.showingResult) {
            drawEndScreen(g);
            return;
        }

        if (game.showingTitle) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());

            try {
                // The title image is loaded on each paint and centred; if it fails, the white
                // screen stays. With the default layout the centre y is 16 + 43 = 59.
                Image adImage = Image.createImage("/reklama.png");
                int x = screenWidth / 2;
                int y = fieldTop / 2 + fieldHeight / 2;
                g.drawImage(adImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception e) {
                // Ignore image loading errors
            }
            return;
        } else if (game.inMatch) {
            drawField(false, false, g);
        } else if (game.timeOut) {
            drawField(false, false, g);
            int x = screenWidth / 2;
            int y = fieldTop + fieldHeight / 2;
            try {
                Image timeout = Image.createImage("/endtime.png");
                g.drawImage(timeout, x, y, Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception e) {
                // Ignore image loading errors
            }
        } else if (game.goalFlash) {
            // A called fault or locked rally gives 6 while rallyTimer runs and 4 after it;
            // otherwise a busy referee gives 5; otherwise 2 from the right and 1 from the left.
            // Frame 6 draws referee frame 4 but still loads the goal6 image.
            int goalFrame;

            drawField(false, false, g);

            if (game.faultCalled || game.rallyLocked) {
                if (game.rallyTimer > 0) {
                    goalFrame = 6;
                } else {
                    goalFrame = 4;
                }
            } else if (game.referee.busy) {
                goalFrame = 5;
            } else {
                if (game.fromRight) {
                    goalFrame = 2;
                } else {
                    goalFrame = 1;
                }
            }

            if (goalFrame == 6) {
                drawGoalie(g, 4);
            } else {
                drawGoalie(g, goalFrame);
            }

            drawGoal(g, goalFrame);
        } else if (game.serving) {
            drawField(false, true, g);
            if (game.referee.active) {
                drawGoalie(g, 3);
            }
        } else {
            drawField(true, false, g);
        }

        g.setColor(0); // Black
        g.setFont(largeFont);
    }

    /**
     * While the game is not running the screen is filled white. Any exception while drawing is
     * printed and dropped, so a failed frame does not leave paint.
     */
    public void paint(Graphics g) {
        try {
            if (game.running) {
                drawMatch(g);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the score and text and unpauses, so keyPressed replays them later. Only a shown
     * result with a positive score goes up to GameScreen; otherwise the app's menu is shown.
     */
    public void onHighScore(long score, String text) {
        paused = false;
        lastTime = score;
        lastMessage = text;

        if (game.showingResult && score > 0) {
            super.onHighScore(lastTime, lastMessage);
        } else {
            app.showMenu();
        }
    }

    /**
     * The game stops when the canvas leaves the display and resumes through showNotify when it
     * returns.
     */
    public void hideNotify() {
        game.stop();
    }

    public void showNotify() {
        game.resume();
    }

    /**
     * Fixed field geometry in pixels; only the width follows the canvas. A fieldTop of 33 and a
     * fieldHeight of 86 put the field on rows 33 to 119.
     */
    private void initLayout() {
        screenWidth = getWidth();
        fieldHeight = 86;
        fieldTop = 33;
        fieldMarginA = 11;
        fieldMarginB = 12;
    }

    /**
     * Each digit is drawn as frame 10 minus the digit of a 10-cell strip; since drawSprite counts
     * frames from the right end, that shows the cell numbered by the digit from the left. Example:
     * elapsedSeconds 47 gives secOnes 3 and secTens 6, showing cells 7 and 4.
     */
    private void drawScoreboard(Graphics g) {
        int secOnes = 10 - game.elapsedSeconds % 10;
        int secTens = 10 - game.elapsedSeconds / 10;

        int tenthsOnes = 10 - game.frameCount % 10;
        int tenthsTens = 10 - game.frameCount / 10;

        // Period digit, drawn only outside overtime.
        int periodNum = 10 - game.setNumber;

        int rightHo = game.rightScore;
        int leftHo = game.leftScore;

        int leftHoOnes = 10 - leftHo % 10;
        int leftHoTens = 10 - leftHo / 10;

        int rightHoOnes = 10 - rightHo % 10;
        int rightHoTens = 10 - rightHo / 10;

        // 128-pixel-wide screens use the first set of fixed coordinates and every other width the
        // second. Clock and period are drawn only while speedState is 0.
        if (screenWidth == 128) {
            int timeRow = 2;

            if (game.speedState == 0) {
                drawSprite(g, imageSmallNums, 90, timeRow, tenthsOnes, 10, 1, 1);
                drawSprite(g, imageSmallNums, 86, timeRow, tenthsTens, 10, 1, 1);

                drawSprite(g, imageSmallNums, 80, timeRow, secOnes, 10, 1, 1);
                drawSprite(g, imageSmallNums, 76, timeRow, secTens, 10, 1, 1);

                if (game.overtime) {
                    drawSprite(g, imageOvertime, 36, timeRow, 1, 1, 1, 1);
                } else {
                    drawSprite(g, imagePeriod, 36, timeRow, 1, 1, 1, 1);
                    drawSprite(g, imageSmallNums, 63, timeRow, periodNum, 10, 1, 1);
                }
            }

            int teamRow = 9;
            // imageStates holds 16 cells, and 16 minus a team index shows the cell with that
            // index; the left team's cell is drawn on the right and the right team's on the left.
            drawSprite(g, imageStates, 81, teamRow, 16 - game.indexOfTeam(game.leftTeamName), 16, 1, 1);
            drawSprite(g, imageStates, 36, teamRow, 16 - game.indexOfTeam(game.rightTeamName), 16, 1, 1);

            int scoreRow = 12;
            // A tens digit is drawn only from 10 goals up. A single left digit stays at the ones
            // position, while a single right digit takes the tens position, x 53 on narrow
            // screens.
            if (leftHo >= 10) {
                drawSprite(g, imageBigNums, 72, scoreRow, leftHoOnes, 10, 1, 1);
                drawSprite(g, imageBigNums, 67, scoreRow, leftHoTens, 10, 1, 1);
            } else {
                drawSprite(g, imageBigNums, 72, scoreRow, leftHoOnes, 10, 1, 1);
            }

            if (rightHo >= 10) {
                drawSprite(g, imageBigNums, 53, scoreRow, rightHoTens, 10, 1, 1);
                drawSprite(g, imageBigNums, 58, scoreRow, rightHoOnes, 10, 1, 1);
            } else {
                drawSprite(g, imageBigNums, 53, scoreRow, rightHoOnes, 10, 1, 1);
            }

            int statusRow = 16;
            // While rallyTimer runs, three timer digits replace nothing else on this row and use
            // the same frame rule.
            if (game.rallyTimer > 0) {
                drawSprite(g, imageSmallNums, 80, statusRow, 10 - game.timerPrefix, 10, 1, 1);
                drawSprite(g, imageSmallNums, 86, statusRow, 10 - game.timerTens, 10, 1, 1);
                drawSprite(g, imageSmallNums, 90, statusRow, 10 - game.timerOnes, 10, 1, 1);
            }
        } else {
            int timeRow = 4;

            if (game.speedState == 0) {
                drawSprite(g, imageSmallNums, 131, timeRow, tenthsOnes, 10, 1, 1);
                drawSprite(g, imageSmallNums, 123, timeRow, tenthsTens, 10, 1, 1);

                drawSprite(g, imageSmallNums, 113, timeRow, secOnes, 10, 1, 1);
                drawSprite(g, imageSmallNums, 105, timeRow, secTens, 10, 1, 1);

                if (game.overtime) {
                    drawSprite(g, imageOvertime, 40, timeRow, 1, 1, 1, 1);
                } else {
                    drawSprite(g, imagePeriod, 40, timeRow, 1, 1, 1, 1);
                    drawSprite(g, imageSmallNums, 91, timeRow, periodNum, 10, 1, 1);
                }
            }

            int teamRow = 16;
            drawSprite(g, imageStates, 115, teamRow, 16 - game.indexOfTeam(game.leftTeamName), 16, 1, 1);
            drawSprite(g, imageStates, 41, teamRow, 16 - game.indexOfTeam(game.rightTeamName), 16, 1, 1);

            int scoreRow = 15;
            if (leftHo >= 10) {
                drawSprite(g, imageBigNums, 103, scoreRow, leftHoOnes, 10, 1, 1);
                drawSprite(g, imageBigNums, 93, scoreRow, leftHoTens, 10, 1, 1);
            } else {
                drawSprite(g, imageBigNums, 103, scoreRow, leftHoOnes, 10, 1, 1);
            }

            if (rightHo >= 10) {
                drawSprite(g, imageBigNums, 67, scoreRow, rightHoTens, 10, 1, 1);
                drawSprite(g, imageBigNums, 77, scoreRow, rightHoOnes, 10, 1, 1);
            } else {
                drawSprite(g, imageBigNums, 67, scoreRow, rightHoOnes, 10, 1, 1);
            }

            int statusRow = 28;
            if (game.rallyTimer > 0) {
                drawSprite(g, imageSmallNums, 115, statusRow, 10 - game.timerPrefix, 10, 1, 1);
                drawSprite(g, imageSmallNums, 123, statusRow, 10 - game.timerTens, 10, 1, 1);
                drawSprite(g, imageSmallNums, 131, statusRow, 10 - game.timerOnes, 10, 1, 1);
            }
        }
    }

    /**
     * Draws the background at the origin, then, when ultraReady, only the standings tables.
     * Otherwise it draws the scoreboard, the energy bar and one lower part: stats in demo mode,
     * when a serve is ready outside a match, or during a match; players and the referee in the
     * remaining case.
     */
    public void drawField(boolean showPlayers, boolean fault, Graphics g) {
        g.drawImage(imageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (game.ultraReady) {
            drawGroups(g);
            return;
        }

        drawScoreboard(g);

        // The bar is hidden while serveReady, and its image is dropped then, so drawEnergy loads
        // it again next time.
        if (!game.serveReady) {
            drawEnergy(g);
        } else {
            imageEnergy = null;
        }

        if (game.demoMode) {
            drawStats(g);
        } else if (game.serveReady && !game.inMatch) {
            drawStats(g);
        } else if (!game.inMatch) {
            // Referee frame 4 while a fault is called or the rally is locked, frame 3 otherwise.
            drawPlayers(g);
            if (game.faultCalled || game.rallyLocked) {
                drawGoalie(g, 4);
            } else {
                drawGoalie(g, 3);
            }
        } else {
            drawStats(g);
        }
    }

    /**
     * Maps a team index 0 to 15 to a player-sheet slot 1 to 4; any other index gives 0. Example:
     * team 2 gives slot 3.
     */
    private int teamSlot(int team) {
        int xD;
        switch (team) {
            case 1:
                xD = 1;
                break;

            case 2:
                xD = 3;
                break;

            case 3:
                xD = 4;
                break;

            case 4:
                xD = 2;
                break;

            case 5:
                xD = 3;
                break;

            case 6:
                xD = 3;
                break;

            case 7:
                xD = 4;
                break;

            case 8:
                xD = 1;
                break;

            case 9:
                xD = 2;
                break;

            case 10:
                xD = 1;
                break;

            case 11:
                xD = 3;
                break;

            case 12:
                xD = 3;
                break;

            case 13:
                xD = 1;
                break;

            case 14:
                xD = 2;
                break;

            case 15:
                xD = 3;
                break;

            case 0:
                xD = 4;
                break;

            default:
                xD = 0;
                break;
        }
        return xD;

    }

    /**
     * Cuts one cell from an image split into framesX by framesY equal cells and draws it at posX,
     * posY. Frames count from the right and bottom: frameX equal to framesX is the leftmost column
     * and 1 the rightmost. Example: a 100-wide strip of 10 with frameX 7 is moved left by 10 * 3 =
     * 30, so the clip shows pixels 30 to 39, cell 3.
     */
    private void drawSprite(Graphics g, Image image, int posX, int posY, int frameX, int framesX, int frameY, int framesY) {
        int cx = 0;
        int cy = 0;
        int cw = getWidth();
        int ch = getHeight();

        // clipRect intersects with the current clip, so an earlier clip also cuts the cell.
        g.clipRect(posX, posY, image.getWidth() / framesX, image.getHeight() / framesY);

        int clipX = posX - image.getWidth() / framesX * (framesX - frameX);
        int clipY = posY - image.getHeight() / framesY * (framesY - frameY);
        int clipAnchor = Graphics.TOP | Graphics.LEFT;

        g.drawImage(image, clipX, clipY, clipAnchor);

        // Resets the clip to the whole canvas, discarding any clip a caller had set.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Game coordinates run 0 to 96 across and 0 to 65 down. They are scaled to the field on
     * screen, and x is centred on half the actor's width. While fieldTop is 0, the raw
     * values pass through unscaled.
     */
    private int spriteX(MatchState actor) {
        if (fieldTop == 0) {
            return actor.x;
        } else {
            // Worked example: with screenWidth 128, x 48 and width 8, the screen x is (48 + 4) *
            // 128 / 96 - 4 = 65.
            return (actor.x + actor.width / 2) * screenWidth / 96 - actor.width / 2;
        }
    }

    private int spriteY(MatchState actor) {
        if (fieldTop == 0) {
            return actor.y;
        } else {
            // Worked example: with fieldHeight 86, fieldTop 33 and y 65, the screen y is 65 * 86 /
            // 65 + 33 = 119.
            return actor.y * fieldHeight / 65 + fieldTop;
        }
    }


    /**
     * Keys 1 to 9 set the phase of that number; arrows and fire follow the keypad layout 2, 4, 6,
     * 8 and 5. Key 0 and other keys do nothing on release.
     */
    protected void keyReleased(int key) {
        if (key == Canvas.KEY_NUM1) {
            game.setPhase(1);
        } else if (key == Canvas.KEY_NUM2) {
            game.setPhase(2);
        } else if (key == Canvas.KEY_NUM3) {
            game.setPhase(3);
        } else if (key == Canvas.KEY_NUM4) {
            game.setPhase(4);
        } else if (key == Canvas.KEY_NUM5) {
            game.setPhase(5);
        } else if (key == Canvas.KEY_NUM6) {
            game.setPhase(6);
        } else if (key == Canvas.KEY_NUM7) {
            game.setPhase(7);
        } else if (key == Canvas.KEY_NUM8) {
            game.setPhase(8);
        } else if (key == Canvas.KEY_NUM9) {
            game.setPhase(9);
        } else {
            switch (getGameAction(key)) {
                case UP:
                    game.setPhase(2);
                    break;
                case LEFT:
                    game.setPhase(4);
                    break;
                case RIGHT:
                    game.setPhase(6);
                    break;
                case DOWN:
                    game.setPhase(8);
                    break;
                case FIRE:
                    game.setPhase(5);
                    break;
            }
        }
    }

    /**
     * Once onHighScore has unpaused the canvas, each press first replays the stored score through
     * GameScreen.onHighScore. Keys that handleKeyCode accepts end there; the rest go to the game,
     * with 0 calling updateState and arrows and fire reusing the 2, 4, 6, 8 and 5 handlers.
     */
    public void keyPressed(int key) {
        if (!paused) {
            super.onHighScore(lastTime, lastMessage);
        }

        if (handleKeyCode(key)) {
            return;
        }

        if (key == Canvas.KEY_NUM1) {
            game.pressKey1();
        } else if (key == Canvas.KEY_NUM2) {
            game.pressKey2();
        } else if (key == Canvas.KEY_NUM3) {
            game.pressKey3();
        } else if (key == Canvas.KEY_NUM4) {
            game.pressKey4();
        } else if (key == Canvas.KEY_NUM5) {
            game.pressKey5();
        } else if (key == Canvas.KEY_NUM6) {
            game.pressKey6();
        } else if (key == Canvas.KEY_NUM7) {
            game.pressKey7();
        } else if (key == Canvas.KEY_NUM8) {
            game.pressKey8();
        } else if (key == Canvas.KEY_NUM9) {
            game.pressKey9();
        } else if (key == Canvas.KEY_NUM0) {
            game.updateState();
        } else {
            switch (getGameAction(key)) {
                case UP:
                    game.pressKey2();
                    break;
                case LEFT:
                    game.pressKey4();
                    break;
                case RIGHT:
                    game.pressKey6();
                    break;
                case DOWN:
                    game.pressKey8();
                    break;
                case FIRE:
                    game.pressKey5();
                    break;
            }
        }
    }

    /**
     * Draws a bar along the bottom whose visible width is screenWidth times fighterLeft.limit
     * divided by 1000, so limit works as per mille of the full width. Example: a limit of 500 on a
     * 128-wide screen shows 64 pixels.
     */
    private void drawEnergy(Graphics g) {
        try {
            // A failed load is ignored, leaving imageEnergy null.
            if (imageEnergy == null) {
                imageEnergy = Image.createImage("/energy.png");
            }
        } catch (Exception e) {
        }

        int cx = 0;
        int cy = 0;
        int cw = getWidth();
        int ch = getHeight();

        int x = 0;
        int y;

        // The bar sits 3 pixels above the bottom on 128-wide screens and 7 pixels above it
        // otherwise.
        if (screenWidth == 128) {
            y = getHeight() - 3;
        } else {
            y = getHeight() - 7;
        }

        int w = screenWidth * game.fighterLeft.limit;

        g.clipRect(x, y, x + w / 1000, y + imageEnergy.getHeight());
        g.drawImage(imageEnergy, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);

        // The warning appears only for limits 167 to 249, where 4 times limit is below 1000 and 6
        // times limit above it, and only while speedState and matchState are both 0.
        if (game.speedState == 0) {
            if (game.fighterLeft.limit * 4 < 1000
                    && game.fighterLeft.limit * 6 > 1000
                    && game.matchState == 0) {
                String[] msgEnergy = {"CHANGE !!! "};
                drawPopup(g, msgEnergy);
            }
        }
    }

    /**
     * Only on 128-wide screens, draws up to four marks per side from the 5-cell change strip,
     * where 6 minus the slot shows cell slot minus 1. Left mark n is skipped when the left fighter
     * is enabled with pace n while matchState is 0 or below, or when penaltyCount equals n.
     */
    private void drawChangeMarks(Graphics g, int teamA, int teamB) {
        if (screenWidth == 128) {
            int alpha;
            int yD = 21;

            if ((game.matchState > 0 || !game.fighterLeft.enabled || game.fighterLeft.pace != 1)
                    && game.fighterLeft.penaltyCount != 1) {
                drawSprite(g, imageChange, 73, yD, 6 - teamA, 5, 1, 1);
            }
            if ((game.matchState > 0 || !game.fighterLeft.enabled || game.fighterLeft.pace != 2)
                    && game.fighterLeft.penaltyCount != 2) {
                drawSprite(g, imageChange, 80, yD, 6 - teamA, 5, 1, 1);
            }
            if ((game.matchState > 0 || !game.fighterLeft.enabled || game.fighterLeft.pace != 3)
                    && game.fighterLeft.penaltyCount != 3) {
                drawSprite(g, imageChange, 87, yD, 6 - teamA, 5, 1, 1);
            }
            if ((game.matchState > 0 || !game.fighterLeft.enabled || game.fighterLeft.pace != 4)
                    && game.fighterLeft.penaltyCount != 4) {
                drawSprite(g, imageChange, 94, yD, 6 - teamA, 5, 1, 1);
            }

            // Right marks at x 26, 33, 40 and 47 test pace 4, 1, 2 and 3 in that order; each is
            // skipped when the right fighter is enabled with that pace while matchState is 0 or
            // above, or when ultraFighterRight has that pace.
            alpha = 4;

            if ((game.matchState < 0 || !game.fighterRight.enabled || game.fighterRight.pace != 4)
                    && game.ultraFighterRight.pace != 4) {
                drawSprite(g, imageChange, 22 + alpha, yD, 6 - teamB, 5, 1, 1);
            }
            if ((game.matchState < 0 || !game.fighterRight.enabled || game.fighterRight.pace != 1)
                    && game.ultraFighterRight.pace != 1) {
                drawSprite(g, imageChange, 29 + alpha, yD, 6 - teamB, 5, 1, 1);
            }
            if ((game.matchState < 0 || !game.fighterRight.enabled || game.fighterRight.pace != 2)
                    && game.ultraFighterRight.pace != 2) {
                drawSprite(g, imageChange, 36 + alpha, yD, 6 - teamB, 5, 1, 1);
            }
            if ((game.matchState < 0 || !game.fighterRight.enabled || game.fighterRight.pace != 3)
                    && game.ultraFighterRight.pace != 3) {
                drawSprite(g, imageChange, 43 + alpha, yD, 6 - teamB, 5, 1, 1);
            }
        }
    }

    /**
     * At y 120, a running rallyTimer draws team A's mark at x 73 and a running bonusTimer draws
     * team B's mark at x 48; either one also draws the strip's last cell, frame 1 of 5, at x 60.
     */
    private void drawSubMarks(Graphics g, int teamA, int teamB) {
        int yD = 120;
        if (game.rallyTimer > 0) {
            drawSprite(g, imageChange, 73, yD, 6 - teamA, 5, 1, 1);
            drawSprite(g, imageChange, 60, yD, 1, 5, 1, 1);
        }
        if (game.bonusTimer > 0) {
            drawSprite(g, imageChange, 48, yD, 6 - teamB, 5, 1, 1);
            drawSprite(g, imageChange, 60, yD, 1, 5, 1, 1);
        }
    }

    /**
     * Turns both team indexes into sheet slots. If both land on the same slot, B moves to 3 when A
     * is 2 and to 2 otherwise, so the teams get different rows. facingRight adds 4 to A's slot,
     * otherwise to B's, so with slots 1 to 4 one team uses values 5 to 8 and the other 1 to 4.
     */
    private void updateLayout() {
        periodA = game.indexOfTeam(game.leftTeamName);
        periodB = game.indexOfTeam(game.rightTeamName);

        periodA = teamSlot(periodA);
        periodB = teamSlot(periodB);

        if (periodA == periodB) {
            if (periodA == 2) {
                periodB = 3;
            } else if (periodA != 2) {
                periodB = 2;
            }
        }

        if (game.facingRight) {
            offsetA = 4;
            offsetB = 0;
        } else {
            offsetB = 4;
            offsetA = 0;
        }

        sheetColumns = 14;
        sheetRows = 9;
    }

    /**
     * Draws the puck, the change and substitution marks, then the players. A matchState of 0 or
     * below draws fighterLeft and defenderRight, 0 or above defenderLeft and fighterRight, so 0
     * draws all four; at 0 with rallyTimer running, ultraFighterRight is added.
     */
    private void drawPlayers(Graphics g) {
        if (game.puck.enabled) {
            g.drawImage(imagePuck, spriteX(game.puck), spriteY(game.puck), Graphics.TOP | Graphics.LEFT);
        }

        updateLayout();

        drawChangeMarks(g, periodA, periodB);
        drawSubMarks(g, periodA, periodB);

        try {
            if (imagePlayers == null) {
                imagePlayers = Image.createImage("/players.png");
            }

            if (game.matchState <= 0) {
                if (game.fighterLeft.enabled) {
                    // sheetColumns + 1 - bonusA shows column bonusA - 1, and the row comes from
                    // the team slot plus its offset. Example: periodA 2 and offsetA 4 give frameY
                    // 4 of 9, which moves the sheet up 5 rows to row index 5.
                    drawSprite(g, imagePlayers, spriteX(game.fighterLeft), spriteY(game.fighterLeft), sheetColumns + 1 - game.fighterLeft.bonusA, sheetColumns, sheetRows + 1 - (periodA + offsetA), sheetRows);
                }
                // With bonusA 14 the right defender uses its own column and the team row;
                // otherwise it uses the team's column in the bottom row, frameY 1.
                if (game.defenderRight.bonusA == 14) {
                    drawSprite(g, imagePlayers, spriteX(game.defenderRight), spriteY(game.defenderRight), sheetColumns + 1 - game.defenderRight.bonusA, sheetColumns, sheetRows + 1 - (periodB + offsetB), sheetRows);
                } else {
                    drawSprite(g, imagePlayers, spriteX(game.defenderRight), spriteY(game.defenderRight), sheetColumns + 1 - (periodB + offsetB), sheetColumns, sheetRows + 1 - 9, sheetRows);
                }
            }

            if (game.matchState >= 0) {
                drawSprite(g, imagePlayers, spriteX(game.defenderLeft), spriteY(game.defenderLeft), sheetColumns + 1 - (periodA + offsetA), sheetColumns, sheetRows + 1 - 9, sheetRows);
                if (game.fighterRight.enabled) {
                    drawSprite(g, imagePlayers, spriteX(game.fighterRight), spriteY(game.fighterRight), sheetColumns + 1 - game.fighterRight.bonusA, sheetColumns, sheetRows + 1 - (periodB + offsetB), sheetRows);
                }
            }

            if (game.matchState == 0 && game.rallyTimer > 0) {
                drawSprite(g, imagePlayers, spriteX(game.ultraFighterRight), spriteY(game.ultraFighterRight), sheetColumns + 1 - game.ultraFighterRight.bonusA, sheetColumns, sheetRows + 1 - (periodB + offsetB), sheetRows);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the referee from the bottom row of the player sheet, 4 pixels above its scaled y, in
     * column 7 plus position. Example: position 3 gives frameX 4, moving the sheet left 10 cells.
     */
    private void drawGoalie(Graphics g, int position) {
        try {
            if (imagePlayers == null) {
                imagePlayers = Image.createImage("/players.png");
            }
        } catch (Exception e) {
        }
        drawSprite(g, imagePlayers, spriteX(game.referee), spriteY(game.referee) - 4, 15 - (8 + position), 14, 1, 9);
    }

    /**
     * Skips text whose top is above -15 or below bottomY. A centreX of 0 means the screen centre;
     * any other value is the x the text is centred on.
     */
    private void drawLine(Graphics g, String text, int lineY, int centerX) {
        if (lineY < -15 || lineY > bottomY) return;
        if (centerX == 0) {
            g.drawString(text, centerHalf, lineY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(text, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the flyer animation or the face-off scene, then either a scrolling statistics list or,
     * in demo mode, a round introduction, then the prompt. state is 1 with the flyer and 0 with
     * the face-off; it adjusts the period number shown and picks the prompt text.
     */
    private void drawStats(Graphics g) {
        int yPos = 0;
        int state = 1;
        int nagY = 20;

        int countD;

        if (game.flyer.enabled) {
            countD = 0;
            // There are two frames: frame 2 is shown while dx is below 1, and frame 1
            // otherwise.
            if (game.flyer.dx < 1) {
                countD = 1;
            }
            try {
                // The player sheet reference is dropped while the flyer is shown; later draws load
                // it again.
                if (imagePlayers != null) {
                    imagePlayers = null;
                }
                if (imageBrmbrm == null) {
                    imageBrmbrm = Image.createImage("/brmbrm.png");
                }
                drawSprite(g, imageBrmbrm, spriteX(game.flyer), spriteY(game.flyer), 2 - countD, 2, 1, 1);
            } catch (Exception e) {
            }
        } else {
            drawFaceoff(g);
            state = 0;
        }

        g.setColor(0xFF0000);
        yPos = 0;

        if (!game.demoMode) {
            // The list starts flyer.limit pixels above the bottom edge, so limit sets the scroll
            // position.
            yPos = getHeight() - game.flyer.limit;

            // Outside overtime, or when setNumber is 4, the period shown is setNumber minus state.
            if (!game.overtime || game.setNumber == 4) {
                drawLine(g, "After " + (game.setNumber - state) + ". period", yPos, 0);
            } else {
                drawLine(g, "After Over time", yPos, 0);
            }
            yPos += nagY;

            g.setColor(0x0000FF);

            // The right team's value goes first on each line and the left team's after eleven
            // spaces.
            drawLine(g, game.rightTeamName +
                    "           " + game.leftTeamName, yPos, 0);
            yPos += nagY;

            g.setColor(0xFF0000);
            drawLine(g, "Goals", yPos, 0);
            yPos += nagY;

            g.setColor(0x0000FF);

            // The score logs hold entries each ended by a dot. Each row takes the next entry from
            // each log, or nine spaces once a log has none left, and rows go on while either log
            // has a dot. Example: left A.B. and right C. give the rows C and A, then blank and B.
            // Text after the last dot is not shown.
            int index_L = game.leftScoreLog.indexOf(".", 0);
            int index_R = game.rightScoreLog.indexOf(".", 0);

            int index = Math.max(index_L, index_R);

            String line_L = game.leftScoreLog;
            String line_R = game.rightScoreLog;

            String left = "         ";
            String right = "         ";

            drawLine(g, game.rightScore +
                    "           " + game.leftScore, yPos, 0);
            yPos += nagY + 2;

            while (index > -1) {
                g.setFont(smallFont);

                if (index_L > -1) {
                    left = line_L.substring(0, line_L.indexOf("."));
                    line_L = line_L.substring(line_L.indexOf(".") + 1, line_L.length());
                    index_L = line_L.indexOf(".", 0);
                } else {
                    left = "         ";
                }

                if (index_R > -1) {
                    right = line_R.substring(0, line_R.indexOf("."));
                    line_R = line_R.substring(line_R.indexOf(".") + 1, line_R.length());
                    index_R = line_R.indexOf(".", 0);
                } else {
                    right = "         ";
                }
                index = Math.max(index_L, index_R);

                drawLine(g, right + "           " + left, yPos, 0);

                yPos += nagY - 2;
            }

            g.setColor(0xFF0000);
            g.setFont(largeFont);
            drawLine(g, "Penalty", yPos, 0);
            yPos += nagY;

            g.setColor(0x0000FF);
            drawLine(g, game.rightFaults +
                    "           " + game.leftFaults, yPos, 0);
            yPos += nagY + 2;

            // This block appears only while leftBonus is positive.
            if (game.leftBonus > 0) {
                g.setColor(0xFF0000);
                g.setFont(largeFont);
                drawLine(g, "Penalty shooting", yPos, 0);
                yPos += nagY;
                g.setColor(0x0000FF);
                drawLine(g, game.rightBonus +
                        "           " + game.leftBonus, yPos, 0);
                yPos += nagY + 2;
            }

            g.setColor(0xFF0000);
            drawLine(g, "Face-off", yPos, 0);
            yPos += nagY;

            g.setColor(0x0000FF);
            drawLine(g, game.rightTurns +
                    "           " + game.leftTurns, yPos, 0);
            yPos += nagY + 2;

            g.setColor(0xFF0000);
            drawLine(g, "Shots on Goal", yPos, 0);
            yPos += nagY;

            g.setColor(0x0000FF);
            drawLine(g, game.rightRallyWins +
                    "           " + game.leftRallyWins, yPos, 0);
            yPos += nagY;

            // Half a screen is added after the last line, so the prompt lands that far below the
            // list and the scroll test below measures that point.
            yPos += getHeight() / 2;

        } else {
            // Demo branch: a white screen with two player figures at the top corners; the right
            // one ends 5 pixels from the edge using one cell width, the sheet width over 14. Which
            // figures appear depends on whether ultraCounter is below 40.
            try {
                if (imagePlayers == null) {
                    imagePlayers = Image.createImage("/players.png");
                }
            } catch (Exception e) {
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            yPos = 0;
            int msgY = 10;
            updateLayout();

            if (game.ultraCounter < 40) {

                drawSprite(g, imagePlayers, getWidth() - 5 - imagePlayers.getWidth() / 14, 10, sheetColumns + 1 - game.fighterRight.bonusA, sheetColumns, sheetRows + 1 - (periodA + offsetA), sheetRows);
                drawSprite(g, imagePlayers, 5, 10, sheetColumns + 1 - game.ultraFighterRight.bonusA, sheetColumns, sheetRows + 1 - (periodB + offsetB), sheetRows);
            } else {
                drawSprite(g, imagePlayers, getWidth() - 5 - imagePlayers.getWidth() / 14, 10, sheetColumns + 1 - game.ultraFighterRight.bonusA, sheetColumns, sheetRows + 1 - (periodA + offsetA), sheetRows);
                drawSprite(g, imagePlayers, 5, 10, sheetColumns + 1 - game.defenderRight.bonusA, sheetColumns, sheetRows + 1 - (periodB + offsetB), sheetRows);
            }

            yPos += msgY;
            g.setColor(0xFF0000);

            int roundNum = game.round;
            String nag = "";

            // Round 0 adds a welcome; later rounds draw an empty line but still advance y. The
            // round is then shown one-based.
            if (roundNum == 0) {

                drawLine(g, "Welcome", yPos, 0);
                yPos += nagY;
                String to = "to";
                if (!to.equals("to")) {
                    to = "";
                }

                String text = "World Cup";
                drawLine(g, to + " " + text, yPos, 0);
                yPos += nagY;
            } else {
                drawLine(g, "", yPos, 0);
                yPos += nagY;
            }

            g.setColor(0x000000);
            g.setFont(smallFont);
            String text = "This is";
            g.setColor(0xFF0000);
            g.setFont(largeFont);
            nag = "round";
            drawLine(g, text + " " + (roundNum + 1) +
                    ". " + nag, yPos, 0);
            yPos += nagY;

            g.setColor(0x0000FF);
            drawLine(g, "your opponent is", yPos, 0);
            yPos += nagY;

            drawLine(g, CountryList.countryNames[game.opponentTeam], yPos, 0);
            yPos += nagY + 5;

            // Rounds 6, 7 and 8 add a stage line; other non-zero rounds draw an empty one.
            if (roundNum != 0) {
                g.setColor(0x000000);
                g.setFont(smallFont);
                String msgTime = "";
                if (roundNum == 8) {
                    msgTime = "This is your final match";
                } else if (roundNum == 7) {
                    msgTime = "This is semi-final match";
                } else if (roundNum >= 6) {
                    msgTime = "This is play off match";
                }

                drawLine(g, msgTime, yPos, 0);
                yPos += nagY;
            }
        }

        g.setColor(0x000000);
        g.setFont(smallFont);

        if (state != 0) {
            drawLine(g, "(Press '0' to continue)", yPos, 0);
        } else {
            drawLine(g, "(Press '0' to end match)", yPos, 0);
        }

        // When the prompt's y equals half the height plus 6, wins is set to 40. While the prompt
        // is above that line, each paint spends one win and lowers limit by one, moving the list
        // down a pixel; once wins are used up, limit becomes -20, which starts the list 20 pixels
        // below the bottom. Example: a height of 160 puts the line at 86.
        if (yPos == getHeight() / 2 + 6) {
            game.flyer.wins = 40;
        }

        if (yPos < getHeight() / 2 + 6) {
            if (game.flyer.wins > 0) {
                game.flyer.wins--;
                game.flyer.limit--;
            } else {
                game.flyer.limit = -20;
            }
        }
    }

    /**
     * Prints a header with the group letter and four country codes, then a 4 by 4 grid for teams
     * offset to offset + 3, and returns the y below it plus a gap. Cells show xxx on the diagonal,
     * --- when the board holds 100, and otherwise the two teams' mutual entries. Example:
     * board[0][1] 3 and board[1][0] 2 print 3:2 in row 0, column 1.
     */
    private int drawGroup(Graphics g, int offset, String line, int _yPos) {
        int nagY = 10;
        int yImg = _yPos;

        String wStr = " " + line + "   " + CountryList.countryCodes[offset + 0] +
                "  " + CountryList.countryCodes[offset + 1] +
                "  " + CountryList.countryCodes[offset + 2] +
                "  " + CountryList.countryCodes[offset + 3]
                ;

        drawLine(g, wStr, yImg, 0);
        yImg += nagY + 2;

        for (int i = 0; i < 4; ++i) {
            wStr = CountryList.countryCodes[offset + i] + " ";

            for (int j = 0; j < 4; ++j) {
                if (i == j) {
                    wStr += " xxx "; // no team vs team
                } else if (game.board[offset + i][offset + j] == 100) {
                    wStr += " --- ";
                } else {
                    wStr += " " + game.board[offset + i][offset + j] +
                            ":" + game.board[offset + j][offset + i] + " ";
                }
            }

            drawLine(g, wStr, yImg, 0);
            yImg += nagY;
        }

        yImg += nagY + 2;

        return yImg;
    }

    /**
     * Draws a table from board columns: teams are listed in order of their column 20 value, 1
     * first, with columns 17 and 18 shown as a pair and column 19 after them; round 8 uses column
     * 16 instead. Returns the y below the table plus a gap.
     */
    private int drawBracket(Graphics g, int offset, String line, int _yPos) {
        int nagY = 10;
        int yImg = _yPos;
        if (game.round <= 5) {
            drawLine(g, "TAB " + line, yImg, 0);
            yImg += 20;
        }

        // Rounds up to 2 list the group's 4 teams for values 1 to 4; a value held by no team
        // prints nothing.
        if (game.round <= 2) {
            for (int j = 0; j < 4; ++j) {
                for (int i = 0; i < 4; ++i) {
                    if (game.board[offset + i][20] == (j + 1)) {
                        drawLine(g, CountryList.countryCodes[offset + i] + "  ", yImg, 20);
                        drawLine(g, game.board[offset + i][17] +
                                ":" + game.board[offset + i][18], yImg, getWidth() - 50);
                        drawLine(g, game.board[offset + i][19] + "", yImg, getWidth() - 15);
                        yImg += nagY;
                    }
                }
            }
        } else if (game.round <= 5) {
            for (int j = 0; j < 6; ++j) {
                for (int i = 0; i < 8; ++i) {
                    if (game.board[offset + i][20] == (j + 1)) {
                        drawLine(g, CountryList.countryCodes[offset + i] + "  ", yImg, 20);
                        drawLine(g, game.board[offset + i][17] +
                                ":" + game.board[offset + i][18], yImg, getWidth() - 50);
                        drawLine(g, game.board[offset + i][19] + "", yImg, getWidth() - 15);
                        yImg += nagY;
                    }
                }
            }

        } else if (game.round == 6 || game.round == 7) {
            int counter = 4;
            if (game.round > 6) counter = 2;
            for (int i = 0; i < counter; ++i) {
                String s_left = "";
                String s_right = "";
                for (int j = 0; j < 16; ++j) {
                    if (game.board[j][20] == (i + 1)) {
                        s_left = CountryList.countryCodes[j] + "   " + game.board[j][17];
                    } else if (game.board[j][20] == (counter * 2 - i)) {
                        s_right = game.board[j][17] + "   " + CountryList.countryCodes[j];
                    }
                }
                drawLine(g, s_left + " : " + s_right, yImg, 0);
                yImg += nagY;
            }
        } else if (game.round == 8) {
            for (int j = 0; j < 4; ++j) {
                String s_left = "";
                String s_right = "";
                for (int i = 0; i < 16; ++i) {
                    if (game.board[i][16] == (j + 1)) {
                        s_right = CountryList.countryCodes[i];
                        drawLine(g, (j + 1) + ".     " + s_right, yImg, 0);
                        yImg += nagY;
                    }
                }
            }
        }

        yImg += nagY + 2;

        return yImg;
    }


    /**
     * Draws the standings for the current round, scrolled by flyer.limit as in drawStats. Rounds
     * up to 2 show four groups of four (A to D at offsets 0, 4, 8, 12), each with its table and
     * the grid under it; rounds 3 to 5 show two groups of eight; later rounds show one knockout
     * table.
     */
    private void drawGroups(Graphics g) {
        int nagY = 10;
        int yPos = 0;
        g.setColor(0xFF0000);

        yPos = getHeight() - game.flyer.limit;
        String nag = "";
        if (game.round <= 5) {
            nag = "After " + (game.round + 1) + ". round" + " ";
        } else if (game.round == 6) {
            nag = "Quarterfinals";
        } else if (game.round == 7) {
            nag = "Semi-final";
        } else if (game.round == 8) {
            nag = "Final";
        }

        drawLine(g, nag, yPos, 0);
        yPos += 20 + 2;

        g.setColor(0x0000FF);

        g.setFont(smallFont);

        if (game.round <= 2) {
            nag = "A";
            // The bracket call runs first as the argument, so the table is drawn above the grid,
            // which starts at the y it returns.
            yPos = drawGroup(g, 0, nag, drawBracket(g, 0, nag, yPos));
            g.setColor(0x11AAFF);
            nag = "B";
            yPos = drawGroup(g, 4, nag, drawBracket(g, 4, nag, yPos));
            g.setColor(0xFF0000);
            nag = "C";
            yPos = drawGroup(g, 8, nag, drawBracket(g, 8, nag, yPos));
            g.setColor(0xFFAA00);
            nag = "D";
            yPos = drawGroup(g, 12, nag, drawBracket(g, 12, nag, yPos));
        } else if (game.round <= 5) {
            nag = "E";
            yPos = drawBracket(g, 0, nag, yPos);
            g.setColor(0x11AAFF);
            nag = "F";
            yPos = drawBracket(g, 8, nag, yPos);
        } else {
            nag = "BUS";
            yPos = drawBracket(g, 0, nag, yPos);
        }

        yPos += nagY;
        g.setColor(0x000000);
        g.setFont(smallFont);
        drawLine(g, "(Press '0' to continue)", yPos, 0);

        // Same hold as in drawStats, but the line sits 22 pixels above the bottom and the hold
        // lasts 80 paints.
        if (yPos == getHeight() - 20 - 2) {
            game.flyer.wins = 80;
        }

        if (yPos < getHeight() - 20 - 2) {
            if (game.flyer.wins > 0) {
                game.flyer.wins--;
                game.flyer.limit--;
            } else {
                game.flyer.limit = -20;
            }
        }
    }

    /**
     * This has side effects on the game state. It forces facingRight on and rewrites the positions
     * of fighterLeft and defenderLeft on every paint.
     */
    private void drawFaceoff(Graphics g) {
        try {
            if (imagePlayers == null) {
                imagePlayers = Image.createImage("/players.png");
            }
        } catch (Exception e) {
        }

        if (!game.facingRight) {
            game.facingRight = true;
        }

        updateLayout();

        // Puts fighterLeft margin pixels right of the middle of its x range and defenderLeft
        // margin plus one width left of it, at minY. Example: minX 10, maxX 80, margin 5 and width
        // 8 give x 50 and 32.
        game.fighterLeft.x = (game.fighterLeft.minX + game.fighterLeft.maxX) / 2 + game.margin;
        game.defenderLeft.x = (game.fighterLeft.minX + game.fighterLeft.maxX) / 2 - game.margin - game.fighterLeft.width;
        game.fighterLeft.y = game.fighterLeft.minY;

        // Draws a stack of count sprites, each moved down by height - 1. If count is 0 or below,
        // the loop does not run and only the final pair is drawn.
        int count = game.fighterLeft.maxX / (game.fighterLeft.height + 1) - 2;

        for (int state = 0; state < count; state = state + 1) {
            // Stack sprites use column 2 with each team's row; the defender's copy sits at
            // defenderLeft's x and 2 pixels lower.
            drawSprite(g, imagePlayers, spriteX(game.fighterLeft), spriteY(game.fighterLeft), 14 + 1 - 3, 14, 9 + 1 - (periodA + offsetA), 9);
            drawSprite(g, imagePlayers, spriteX(game.defenderLeft), spriteY(game.fighterLeft) + 2, 14 + 1 - 3, 14, 9 + 1 - (periodB + offsetB), 9);
            game.fighterLeft.y += game.fighterLeft.height - 1;
        }
        // The final pair uses each team's column in the bottom row, both at fighterLeft's y after
        // one more pixel.
        game.fighterLeft.y += 1;
        drawSprite(g, imagePlayers, spriteX(game.fighterLeft), spriteY(game.fighterLeft), 14 + 1 - (periodA + offsetA), 14, 9 + 1 - 9, 9);
        drawSprite(g, imagePlayers, spriteX(game.defenderLeft), spriteY(game.fighterLeft), 14 + 1 - (periodB + offsetB), 14, 9 + 1 - 9, 9);
    }

    /**
     * Looks the key up through the app and returns the key itself when no text is found, so a
     * missing g1 shows as g1.
     */
    public String localize(String source_txt) {
        String txt = app.getString(source_txt);
        if (txt == null) {
            txt = source_txt;
        }
        return txt;
    }

    private Image loadImage(String name) {
        return app.loadImageByKey(name);
    }

    /*
     * textBoxBorder bits:
     * bit 0 - X center
     * bit 1 - Y center
     * bit 3 - X right
     * bit 5 - Y bottom
     */

    public void drawPopup(Graphics g, String[] txt) {
        // Sizes the box from the widest line and from font height times line count, places it by
        // the textBoxBorder bits, draws a filled rounded box with an outline 1 pixel inside it,
        // and prints each line over a one-pixel grey shadow. Example: two lines in a 12-pixel font
        // give height 24 and a box 32 tall.
        int h = popupFont.getHeight();
        int height = h * txt.length;
        int viewHeight = getHeight();

        int width = 0;

        for (int counter = 0; counter < txt.length; counter++) { // Find largest string - width
            width = Math.max(width, popupFont.stringWidth(txt[counter]));
        }

        int xOffset = 5;
        int yOffset = 8;

        int triangleOffset = 15;
        boolean pin = false;

        // Centring wins over right alignment when both bits are set, and vertical centring wins
        // over bottom alignment; with neither, the box starts 5 and 8 pixels from the top-left.
        if ((textBoxBorder & 1) == 1) { // X Center
            xOffset = (getWidth() - width) / 2;
        } else if ((textBoxBorder & 8) == 8) {// X Right
            xOffset = getWidth() - width - 5;
        }

        if ((textBoxBorder & 2) == 2) { // Y Center
            yOffset = (viewHeight - height) / 2;
        } else if ((textBoxBorder & 32) == 32) {		// Y Bottom
            yOffset = viewHeight - height - 5;
        }

        g.setColor(textColor);
        g.fillRoundRect(xOffset - 4, yOffset - 4, width + 8, height + 8, 10, 10);

        if (pin) {
            g.fillArc(xOffset + triangleOffset, yOffset + height + 8, 7, 7, 0, 360);
            g.fillArc(xOffset + triangleOffset - 5, (yOffset + height + 8) + 8, 5, 5, 0, 360);
            g.fillArc(xOffset + triangleOffset - 10, (yOffset + height + 8) + 13, 3, 3, 0, 360);
        }

        g.setColor(textBoxFill);
        g.drawRoundRect(xOffset - 3, yOffset - 3, width + 5, height + 5, 10, 10);

        g.setFont(popupFont);

        for (int counter = 0; counter < txt.length; counter++) {
            g.setColor(0xA0A0A0);
            g.drawString(txt[counter], xOffset + 1, yOffset + 1, Graphics.TOP | Graphics.LEFT); //shadow
            g.setColor(0xFF0000);
            g.drawString(txt[counter], xOffset, yOffset, Graphics.TOP | Graphics.LEFT); // real
            yOffset += h;
        }
    }
}
