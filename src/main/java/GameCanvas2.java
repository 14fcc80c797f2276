/*
 * Runs a game on a MIDP canvas from one worker thread. run loads resources, shows the intro and
 * title, then loops, polling keys every 7 ms, applying held keys through keyMask and single
 * presses through lastKey, and calling runFrame, which updates the world and repaints within a 77
 * ms frame budget. The key callbacks only set keyMask, lastKey and their flags, and the loop
 * consumes them. paint picks the loading, splash, gameplay HUD, pause-game or menu drawing from
 * shared static flags. In two-player mode, handleNetTick swaps fixed-layout byte buffers with the
 * peer through BluetoothLink, and host and client pack mirrored per-actor records.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main canvas class: game loop, input, rendering dispatch, networking.
public class GameCanvas2 extends AlphaCanvas implements Runnable {
    /**
     * Link used for two-player sync. It is null when its constructor threw during loadResources.
     */
    static BluetoothLink syncLink;
    /**
     * run resets this to 0 on every pass where no key is waiting.
     */
    static byte keyRepeatDelay = 0;

    /**
     * The screen centre: 110 is half of the 220-pixel height and centerX 88 is half of the
     * 176-pixel width. Crosshair pixels, vehicle brackets and health blocks are placed around this
     * point.
     */
    static int centerY = 110;
    /**
     * Code that keyPressed substitutes for the -7 key. 35 is the '#' code, which processKeyInput
     * treats as back.
     */
    int backKey;
    /**
     * While set in single-player, runFrame skips updateGame and the view update but still
     * repaints.
     */
    static boolean paused = true;
    /**
     * Set once the peer has echoed 1 in byte 0. Until then handleNetTick only sends handshake
     * frames.
     */
    static boolean handshakeDone = false;
    static int centerX = 88;

    // Packed resource names, unpacked with ResourceUtil.unpackString
    static final int[] encodedTitle = { 1953300480 };
    static final int[] encodedRecordStore = { 778922340 };
    static final int[] encodedImageA = { 1836069376 };
    static final int[] encodedImageB = { 1836069632 };
    static final int[] encodedPropertyName = { 1296647276, 1702112586, 1634872659, 1769628928 };
    static final int[] encodedJarEntry = { 1836069120 };
    static final int[] encodedBannerImage = { 1644167168 };
    static final int[] encodedLargeImage = { 1852571648 };
    static final int[] encodedSplashImage = { 1869742080 };
    static final int[] encodedFrameImage = { 1869766502 };
    static final int[] encodedIntroImage = { 1819934720 };
    static final int[] encodedNameFile = { 795700480 };

    static boolean reservedFlag = false;
    boolean dirty;
    /**
     * The four title animation frames. The array is null if any frame fails to load, and it is
     * dropped again when the title screen ends.
     */
    static Image[] frameImages;
    static boolean autoAimOn = true;

    /**
     * Overrides paint: 1 shows the sound-loading text, any other positive value shows the error
     * text, and -1 or 0 lets paint fall through to the normal screens.
     */
    static byte loadingState = -1;
    /**
     * True when the last press came from a navigation or soft key that was folded into a digit
     * code. Code entry on screen 15 ignores such presses.
     */
    boolean fromSoftKey;
    static boolean running = true;
    /**
     * With 0, keys '1' and '3' adjust the rest pitch and '7' and '9' strafe. With 1, the two pairs
     * swap roles.
     */
    static byte keyLayout = 0;

    /**
     * Counts 2, 1, 0 and wraps while the driven target's health is below 120. Any nonzero value
     * paints the vehicle HUD bars red.
     */
    static byte alertFlash = 0;

    static boolean overlayServiceOn = false;
    int screenState;
    static boolean loaded;
    static boolean initialized;
    static BitmapFont font;
    static int language = 1;
    static boolean inputReady = true;
    static Image bannerImage;
    static boolean enabled = true;
    static boolean terminalGameOn = false;
    /**
     * Set for '*', back and '0', so that run processes them once per press.
     */
    boolean oneShotKeyPending;
    /**
     * Set for every other key, so that run processes it on each loop pass while lastKey stays
     * nonzero.
     */
    boolean repeatingKeyHeld;
    /**
     * Digit-mapped code of the last key pressed, or 0 when no key is waiting.
     */
    int lastKey;
    /**
     * False from a press until processKeyInput has seen it. keyReleased uses it to decide whether
     * to drop lastKey at once or after processing.
     */
    boolean keyHandled;
    /**
     * Asks updateInput to zero lastKey after the current processing, so a key released before the
     * loop saw it still acts once.
     */
    static boolean clearKey = false;
    /**
     * Number of music files. A negative value makes loadLevelMusic count them by probing resource
     * names.
     */
    static byte musicFileCount = 6;
    /**
     * Track index of the menu theme. requestSound treats lower indices as level and effect tracks.
     */
    static int menuTrack = 11;
    static Image progressImage;
    static int saveSize = 400;
    static String[] levelNames = null;
    static boolean showLoading = true;
    static byte maxSensitivity = 4;
    static boolean menuOpen = false;
    /**
     * Counts network ticks since the last exchanged frame. handleNetTick resets it to 0 whenever a
     * frame is exchanged.
     */
    static int idleTicks;
    private Random rng = new Random();
    /**
     * One bit per held key: bits 0 to 8 stand for '2', '8', '4', '6', '1', '3', '5', '7' and '9'.
     * keyPressed sets a bit, keyReleased clears it, and handleKeys reads the mask on every loop
     * pass.
     */
    static short keyMask;
    static byte currentLevel;
    static Image splashImage;
    static String saveStoreName = "clone";
    static int maxLevelReached = 0;
    static boolean levelMusicOn;

    /**
     * addScore caps this at 30000.
     */
    static short score;
    static int flashCount = 0;
    static int pauseTimer = 0;
    static short[] levelScores;
    static byte sensitivity = 0;
    static boolean inertiaOn = true;

    /**
     * Shared counter. During play it is the fade-bar step (0 to 8); on the title screen it is the
     * current animation frame (0 to 3).
     */
    static int animFrame = 0;
    static String[] texts;
    static boolean soundOn = true;
    static boolean altMode = false;
    static boolean syncReady = false;
    static boolean optionEnabled = true;

    /**
     * Target frame length in milliseconds. runFrame sleeps away whatever part of it the frame did
     * not use.
     */
    final int frameDelay;

    /**
     * Number of exchanged frames, counted down by handleNetTick, before peer state is applied.
     * While it is above 0, each side only sends.
     */
    static int syncCounter = 5;
    static boolean matchRunning = false;
    /**
     * Set to 1 whenever a score screen is opened.
     */
    static byte screenRequest = 0;
    long lastFrameTime;
    Thread gameThread;
    static int frameAccum;
    static boolean vibrationOn = true;
    /**
     * Request to send to the peer with the next exchanged frame. On the host, 1 asks the client to
     * restart the level. On either side, 2 advances to the next level. handleServerRequest
     * consumes it.
     */
    static byte pendingRequest = 0;
    static boolean highDetail;
    static boolean optionFiveOn;
    // Set when the record store held no saved record: defaults are written on restore.
    static boolean noSavedRecord;
    static CodeEntryScreen activeScreen;

    /**
     * Creates the game thread but does not start it; resume starts it. keyHandled starts true, so
     * a release before any press simply clears lastKey.
     */
    public GameCanvas2() {
        screenState = 2;
        dirty = false;
        frameDelay = 77;
        backKey = 35;
        repeatingKeyHeld = false;
        oneShotKeyPending = false;
        lastKey = 0;
        fromSoftKey = false;
        keyHandled = true;
        gameThread = new Thread(this);
    }

    // Handle input, timers and network, then update game state once per frame.
    public final void updateGame() {
        if (GameCanvas.checkNotify()) {
            return;
        }
        ScriptRunner.checkCondition();
        // pushApartIndex rotates through 1 to actorCount-1, one step per frame. With 4 actors it
        // goes 1, 2, 3, 1. With a single actor it stays 0.
        if (GameCanvas.pushApartIndex + 1 >= GameCanvas.actorCount) {
            if (GameCanvas.actorCount > 1) {
                GameCanvas.pushApartIndex = 1;
            } else {
                GameCanvas.pushApartIndex = 0;
            }
        } else {
            GameCanvas.pushApartIndex++;
        }
        GameCanvas.beginFrame();
        GameCanvas.updateWorld();
        ScriptRunner.step();
        GameState[] actors = GameCanvas.actors;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            GameState current = actors[i];
            // While a script runs, AI updates are suspended and only freezeTicks count down, one
            // per frame.
            if (!ScriptRunner.running) {
                CreatureAi.updateState(current);
            } else if (current.freezeTicks > 0) {
                current.freezeTicks--;
            }
            // The player in slot 0 is never pushed. Every other living, enabled actor is pushed
            // away from the player and from the actor at the rotating index.
            if (i != 0 && !current.dead && current.enabled) {
                MathUtil.pushApart(current, 0);
                MathUtil.pushApart(actors[i], GameCanvas.pushApartIndex);
            }
            MathUtil.integrateActor(current);
            // Dead actors still integrate their motion but skip collision.
            if (!current.dead) {
                MathUtil.collide(i);
            }
            if (current.enabled) {
                GameCanvas.decaySpread(current);
            }
            GameCanvas.decayActor(current);
        }
        // In two-player mode the rest of the frame is skipped when handleNetTick reports that the
        // level was restarted or advanced.
        if (GameCanvas.multiplayer && handleNetTick()) {
            return;
        }
        GameCanvas.tickEffects();
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            EnvelopeSequencer.update(actors[i]);
        }
        // Route advancement and respawning run only in single-player or on the host. The client
        // gets actor state from the host's records instead.
        if (!GameCanvas.multiplayer || BluetoothLink.serverMode) {
            GameCanvas.advanceRoute();
            // After a successful respawn, the next one waits 100 frames, about 7.7 s at the 77 ms
            // frame length.
            if (GameCanvas.respawnDelay <= 0) {
                if (GameCanvas.routeAheadIndex < GameCanvas.routeRooms.length && GameCanvas.respawnFallen()) {
                    GameCanvas.respawnDelay = 100;
                }
            } else {
                GameCanvas.respawnDelay--;
            }
        }
        CreatureAi.updateTurrets();
        MathUtil.endFrameMotion();
        GameCanvas.decayEffects();
        GameCanvas.pickUpNearbyWeapons();
        GameCanvas.updateDoors();
        GameCanvas.updateNearbyInteraction();
        GameCanvas.updateLifts();
        GameCanvas.updatePlayerLight();
        if (GameCanvas.cursor != 0) {
            GameCanvas.updateBodies();
        }
        MathUtil.updateCameraRoom();
        GameCanvas.endFrame();
    }

    // Main timing loop body: runs one frame's worth of update + render.
    final void runFrame() {
        // The start time is taken before update and repaint, so the measured time covers the whole
        // frame including drawing.
        long startTime = GameCanvas.timeNow();
        // While the pause-screen game is on, it replaces the world update entirely.
        if (terminalGameOn) {
            PauseScreen.update();
        } else if (!GameCanvas.multiplayer) {
            if (!paused) {
                updateGame();
                GameCanvas.updatePlayerView();
                GameCanvas.collectVisibleRooms(GameCanvas.screenClipRect, GameCanvas.cameraRoom);
                GameCanvas.finishFrame(GameCanvas.roomQueue);
            }
        } else if (BluetoothLink.connected) {
            if (matchRunning) {
                updateGame();
                GameCanvas.updatePlayerView();
                GameCanvas.collectVisibleRooms(GameCanvas.screenClipRect, GameCanvas.cameraRoom);
                GameCanvas.finishFrame(GameCanvas.roomQueue);
            } else if (syncLink.inBuffer[1] == 1) {
                matchRunning = true;
            } else {
                BluetoothLink.frameReady = false;
            }
        } else if (matchRunning) {
            MenuView.returnToScreen((byte) -1);
            GameCanvas.multiplayer = false;
        }
        repaint();
        // serviceRepaints waits until paint has finished, so elapsed includes the drawing time.
        serviceRepaints();
        long elapsed = GameCanvas.timeNow() - startTime;
        lastFrameTime = elapsed;
        frameAccum = (int) (frameAccum + elapsed);
        // Example: a 30 ms frame sleeps 47 ms, and frameAccum grows by 77 either way. A frame of
        // 77 ms or more adds only its own time and does not sleep.
        if (elapsed >= frameDelay) {
            return;
        }
        frameAccum = (int) (frameAccum + (frameDelay - elapsed));
        try {
            Thread.sleep(frameDelay - elapsed);
        } catch (Exception ex) {
        }
    }

    /**
     * Marks a screen request and opens the level score view. A failing resize is ignored, so the
     * view still opens.
     */
    static final void openScoresInfo() {
        screenRequest = 1;
        try {
            CodeEntryScreen.resize(0, 220);
        } catch (Exception ex) {
        }
        if (altMode) {
            CodeEntryScreen.openLevelScores(null);
        } else {
            CodeEntryScreen.openLevelScores(null);
        }
    }

    /**
     * Same as openScoresInfo, but opens the online score view.
     */
    static final void openHighScores() {
        screenRequest = 1;
        try {
            CodeEntryScreen.resize(0, 220);
        } catch (Exception ex) {
        }
        if (altMode) {
            CodeEntryScreen.openOnlineScores(null);
        } else {
            CodeEntryScreen.openOnlineScores(null);
        }
    }

    // Render a text resource centred on a black screen.
    static final void drawErrorScreen(Graphics g) {
        String s = ResourceUtil.instance.readWords("se");
        String[] lines = ResourceUtil.instance.wrapTextDefault(s, font, 176, true);
        int lineH = font.computeLineHeight();
        // Centres the wrapped block vertically: (220 - lines * lineH) >> 1, so 3 lines of 10 px
        // start at y 95. Each line is also centred horizontally.
        int y = 220 - lines.length * lineH >> 1;
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < lines.length; i++) {
            font.drawStringAt(g, lines[i], 176 - font.stringWidth(lines[i]) >> 1, y + lineH * i, 20);
        }
    }

    /**
     * Only single-player adds score. The amount is scaled by (difficulty + 1) / 4, so 100 at
     * difficulty 1 adds 200 >> 2 = 50, and at difficulty 3 adds 100. The total is then capped at
     * 30000.
     */
    static void addScore(int amount) {
        if (!GameCanvas.multiplayer) {
            score += amount * (CreatureAi.difficulty + 1) >> 2;
        }
        if (score > 30000) {
            score = 30000;
        }
    }

    // Client side: pack the local player into the send buffer and apply the host's state.
    static void exchangeAsClient() {
        GameState player = GameCanvas.actors[0];
        // Positions are 16.16 fixed point. Only the integer part is sent, big-endian in two bytes,
        // so an x of 300.5 sends 0x01 then 0x2C.
        int px = player.x >> 16;
        int py = player.y >> 16;
        int pz = player.z >> 16;
        syncLink.outBuffer[0] = (byte) (px >> 8 & 0xff);
        syncLink.outBuffer[1] = (byte) px;
        syncLink.outBuffer[2] = (byte) (py >> 8 & 0xff);
        syncLink.outBuffer[3] = (byte) py;
        syncLink.outBuffer[4] = (byte) (pz >> 8 & 0xff);
        syncLink.outBuffer[5] = (byte) pz;
        syncLink.outBuffer[6] = (byte) (GameCanvas.cameraYaw >> 8 & 0xff);
        syncLink.outBuffer[7] = (byte) GameCanvas.cameraYaw;
        syncLink.outBuffer[8] = (byte) GameCanvas.cameraRoom;
        syncLink.outBuffer[9] = player.animation;
        // Byte 10 encodes movement relative to facing: 0 still, 1 forward, -1 backward, 2 and 3
        // the two perpendicular directions. Only the x components are compared. The receiver
        // rebuilds moveDir from this code and its own facing.
        if (player.moveDir[0] == 0 && player.moveDir[1] == 0 && player.moveDir[2] == 0) {
            syncLink.outBuffer[10] = 0;
        } else {
            syncLink.outBuffer[10] = 1;
            if (player.moveDir[0] != player.facing[0]) {
                if (player.moveDir[0] == -player.facing[0]) {
                    syncLink.outBuffer[10] = -1;
                } else if (player.moveDir[0] == player.facing[1]) {
                    syncLink.outBuffer[10] = 2;
                } else {
                    syncLink.outBuffer[10] = 3;
                }
            } else {
                syncLink.outBuffer[10] = 1;
            }
        }
        syncLink.outBuffer[11] = player.pose;
        syncLink.outBuffer[12] = (byte) GameCanvas.currentWeapon;
        syncLink.outBuffer[13] = player.moveSpeed;
        GameState[] actors = GameCanvas.actors;
        // Bit 0 of byte 14 is the muzzle flash. handleServerRequest may later overwrite the byte
        // with request code 2 or 3, and the host reads 1, 2 or 3 here.
        syncLink.outBuffer[14] = 0;
        syncLink.outBuffer[14] |= GameCanvas.muzzleFlash ? 1 : 0;
        // Bytes 15 to 18 carry the four destroyed-object bytes.
        syncLink.outBuffer[15] = GameCanvas.destroyedObjects[0];
        syncLink.outBuffer[16] = GameCanvas.destroyedObjects[1];
        syncLink.outBuffer[17] = GameCanvas.destroyedObjects[2];
        syncLink.outBuffer[18] = GameCanvas.destroyedObjects[3];
        // From byte 19 there is one health byte per actor. Slots 0 and last are swapped, because
        // each side keeps its own player in slot 0 and the peer's player in the last slot.
        int outOffset = 19;
        for (int actorIdx = 0; actorIdx < GameCanvas.actorCount; actorIdx++) {
            player = actors[actorIdx];
            if (actorIdx == 0) {
                player = actors[GameCanvas.actorCount - 1];
            }
            if (actorIdx == GameCanvas.actorCount - 1) {
                player = actors[0];
            }
            // A living actor sends its health. A dead actor (health below 0) sends minus its
            // animation, or -125 when disabled. The host turns -125 into an explosion and any
            // other non-positive value into that death animation.
            int healthValue = player.health;
            if (healthValue < 0) {
                healthValue = -player.animation;
                if (!player.enabled) {
                    healthValue = -125;
                }
            }
            syncLink.outBuffer[outOffset] = (byte) healthValue;
            outOffset++;
        }
        // Host data is applied only once syncCounter is 0. Host layout: byte 0 is the muzzle flash
        // or a request code, byte 1 the trigger, bytes 3 to 6 the destroyed objects, then one
        // 19-byte record per actor from byte 7.
        if (syncCounter == 0) {
            if (syncLink.inBuffer[0] == 1) {
                GameCanvas.addMuzzleFlash(actors[GameCanvas.actorCount - 1]);
            }
            GameCanvas.destroyedObjects[0] = syncLink.inBuffer[3];
            GameCanvas.destroyedObjects[1] = syncLink.inBuffer[4];
            GameCanvas.destroyedObjects[2] = syncLink.inBuffer[5];
            GameCanvas.destroyedObjects[3] = syncLink.inBuffer[6];
            GameCanvas.spawnEffects(GameCanvas.destroyedObjects);
            // Record fields: 0-5 position, 6-7 yaw, 8 room, 9 animation, 10 move code, 11 pose, 12
            // weapon with a flag in the high bit, 13 death code, 14 health, 15 action state, 16
            // aim state, 17 move speed.
            int offset = 7;
            for (int slotIdx = 0; slotIdx < GameCanvas.actorCount; slotIdx++) {
                GameState actorRef = actors[slotIdx];
                // Health is lowered to the host's value when that value is smaller and the actor
                // is alive. A higher incoming value is ignored here.
                if (syncLink.inBuffer[offset + 14] < actorRef.health && !actors[slotIdx].dead) {
                    actorRef.health = syncLink.inBuffer[offset + 14];
                }
                // The local player in slot 0 keeps its own position and pose. The peer's player in
                // the last slot is overwritten only while it is alive.
                if (slotIdx != 0 && (slotIdx != GameCanvas.actorCount - 1 || !actors[slotIdx].dead)) {
                    // A health byte of 101 marks the host's active actor. A locally dead actor
                    // carrying that marker is reinitialised with initBody.
                    if (actorRef.dead && syncLink.inBuffer[offset + 14] == 101) {
                        GameCanvas.initBody(actorRef);
                        syncLink.outBuffer[offset + actorRef.index] = (byte) actorRef.health;
                    }
                    // Decoding reverses the packing: the high byte keeps its sign, the low byte is
                    // masked to 0-255, and the result is shifted back to 16.16. So 0x01 then 0x2C
                    // gives 300 << 16.
                    actorRef.x = (syncLink.inBuffer[offset] << 8 | syncLink.inBuffer[offset + 1] & 0xff) << 16;
                    actorRef.y = (syncLink.inBuffer[offset + 2] << 8 | syncLink.inBuffer[offset + 3] & 0xff) << 16;
                    actorRef.z = (syncLink.inBuffer[offset + 4] << 8 | syncLink.inBuffer[offset + 5] & 0xff) << 16;
                    // The received yaw is used directly as an index into sinTable and cosTable, so
                    // the sender must keep it within table range.
                    actorRef.yaw = (short) (syncLink.inBuffer[offset + 6] << 8 | syncLink.inBuffer[offset + 7] & 0xff);
                    actorRef.facing[0] = -MathUtil.sinTable[actorRef.yaw];
                    actorRef.facing[1] = -MathUtil.cosTable[actorRef.yaw];
                    actorRef.room = syncLink.inBuffer[offset + 8];
                    if (!actorRef.dead) {
                        actorRef.animation = syncLink.inBuffer[offset + 9];
                    }
                    byte code = syncLink.inBuffer[offset + 10];
                    if (code != 0) {
                        if (code == -1 || code == 1) {
                            actorRef.moveDir[0] = actorRef.facing[0] * code;
                            actorRef.moveDir[1] = actorRef.facing[1] * code;
                        } else if (code == 2) {
                            actorRef.moveDir[0] = actorRef.facing[1];
                            actorRef.moveDir[1] = -actorRef.facing[0];
                        } else {
                            actorRef.moveDir[0] = -actorRef.facing[1];
                            actorRef.moveDir[1] = actorRef.facing[0];
                        }
                        actorRef.moveSpeed = syncLink.inBuffer[offset + 17];
                        actorRef.velocity[0] = actorRef.moveSpeed * actorRef.moveDir[0];
                        actorRef.velocity[1] = actorRef.moveSpeed * actorRef.moveDir[1];
                    } else {
                        actorRef.moveDir[0] = 0;
                        actorRef.moveDir[1] = 0;
                    }
                    actorRef.pose = syncLink.inBuffer[offset + 11];
                    // The low 7 bits hold the weapon number. A negative byte, meaning the high bit
                    // is set, turns weaponFlag on.
                    actorRef.heldWeapon = (byte) (syncLink.inBuffer[offset + 12] & 0x7f);
                    if (syncLink.inBuffer[offset + 12] < 0) {
                        actorRef.weaponFlag = true;
                    } else {
                        actorRef.weaponFlag = false;
                    }
                }
                // A nonzero death code kills the actor. A non-negative code replaces the default
                // animation (7, or 6 for kind 2). A negative code sets health to -31 and explodes
                // the actor.
                if (syncLink.inBuffer[offset + 13] != 0 && !actorRef.dead) {
                    actorRef.dead = true;
                    actorRef.animation = 7;
                    if (actorRef.kind == 2) {
                        actorRef.animation = 6;
                    }
                    actorRef.health = -1;
                    if (syncLink.inBuffer[offset + 13] >= 0) {
                        actorRef.animation = syncLink.inBuffer[offset + 13];
                    } else {
                        actorRef.health = -31;
                        GameCanvas.explodeActor(actorRef, true);
                    }
                    actorRef.animFrame = 0;
                    GameCanvas.dropWeapon(actorRef);
                }
                actorRef.actionState = syncLink.inBuffer[offset + 15];
                actorRef.aimState = syncLink.inBuffer[offset + 16];
                // Each record is 19 bytes, so the third actor's record starts at 7 + 2 * 19 = 45.
                offset += 19;
            }
            // A new nonzero trigger from the host is applied locally. If the host's player is in
            // another room, the local player is moved to the centre of that room's bounds, so both
            // players end up in the same room.
            if (syncLink.inBuffer[1] != 0 && GameCanvas.nearbyTrigger != syncLink.inBuffer[1]) {
                GameCanvas.nearbyTrigger = syncLink.inBuffer[1];
                GameCanvas.applyTriggers();
                if (GameCanvas.actors[0].room != GameCanvas.actors[GameCanvas.actorCount - 1].room) {
                    StateBuffer shape = GameCanvas.rooms[GameCanvas.actors[GameCanvas.actorCount - 1].room];
                    GameCanvas.actors[0].x = shape.minX + shape.maxX >> 1;
                    GameCanvas.actors[0].y = shape.minY + shape.maxY >> 1;
                    GameCanvas.actors[0].z = shape.minZ + shape.maxZ >> 1;
                    GameCanvas.actors[0].room = GameCanvas.actors[GameCanvas.actorCount - 1].room;
                }
            }
        }
    }

    // Exchange multiplayer state with the peer; returns true when the match ends or restarts.
    private final boolean handleNetTick() {
        byte code;
        idleTicks = idleTicks + 1;
        // Before the handshake, each received frame is answered with 1 in byte 0. The handshake
        // completes once the peer's byte 0 is also 1.
        if (handshakeDone) {
            if (BluetoothLink.connected) {
                // Between received frames, move directions are rebuilt from the last received move
                // codes and each actor's current facing, so remote actors keep moving along their
                // turned heading. The client uses every record from byte 7; the host only reads
                // byte 10 for the peer's player.
                if (!BluetoothLink.frameReady) {
                    if (!BluetoothLink.serverMode) {
                        int offset = 7;
                        for (int actorIdx = 0; actorIdx < GameCanvas.actorCount; actorIdx++) {
                            GameState actor = GameCanvas.actors[actorIdx];
                            code = syncLink.inBuffer[offset + 10];
                            if (code != 0) {
                                if (code == -1 || code == 1) {
                                    actor.moveDir[0] = actor.facing[0] * code;
                                    actor.moveDir[1] = actor.facing[1] * code;
                                } else if (code == 2) {
                                    actor.moveDir[0] = actor.facing[1];
                                    actor.moveDir[1] = -actor.facing[0];
                                } else {
                                    actor.moveDir[0] = -actor.facing[1];
                                    actor.moveDir[1] = actor.facing[0];
                                }
                            }
                            offset += 19;
                        }
                    } else {
                        code = syncLink.inBuffer[10];
                        GameState actor = GameCanvas.actors[GameCanvas.actorCount - 1];
                        if (code != 0) {
                            if (code == -1 || code == 1) {
                                actor.moveDir[0] = actor.facing[0] * code;
                                actor.moveDir[1] = actor.facing[1] * code;
                            } else if (code == 2) {
                                actor.moveDir[0] = actor.facing[1];
                                actor.moveDir[1] = -actor.facing[0];
                            } else {
                                actor.moveDir[0] = -actor.facing[1];
                                actor.moveDir[1] = actor.facing[0];
                            }
                        }
                    }
                }
                // A received frame is handled at once: the idle counter is reset, state is
                // exchanged, then requests are handled. A request that restarts or advances the
                // level returns true before the frame flag is cleared.
                if (BluetoothLink.frameReady) {
                    idleTicks = 0;
                    if (BluetoothLink.serverMode) {
                        exchangeAsHost();
                    } else {
                        exchangeAsClient();
                    }
                    if (handleServerRequest()) {
                        return true;
                    }
                    // Clearing frameReady lets the link deliver the next frame. syncCounter steps
                    // toward 0, after which incoming state is applied.
                    BluetoothLink.frameReady = false;
                    if (syncCounter > 0) {
                        syncCounter--;
                    }
                }
            }
        } else if (BluetoothLink.connected) {
            if (BluetoothLink.frameReady) {
                syncLink.outBuffer[0] = 1;
                if (syncLink.inBuffer[0] == 1) {
                    handshakeDone = true;
                }
                BluetoothLink.frameReady = false;
            }
        }
        return false;
    }

    // Start the background music track for the given level.
    private static final void loadLevelMusic(int level) {
        if (!soundOn) {
            return;
        }
        if (!levelMusicOn) {
            return;
        }
        try {
            if (SoundManager.instance == null) {
                SoundManager.create(NET_Lizard.game);
            }
            if (levelMusicOn) {
                SoundManager.loopTrack = 0;
            } else {
                SoundManager.loopTrack = -1;
            }
            String prefix = ResourceUtil.unpackString(encodedNameFile);
            // A negative count triggers a probe: names prefix + 0 + suffix, prefix + 1 + suffix
            // and so on are tried until one has no length. The result is the number of
            // consecutively numbered files.
            if (musicFileCount < 0) {
                musicFileCount = 0;
                while (ResourceUtil.instance.resourceLength(
                        prefix + musicFileCount + ResourceUtil.unpackString(encodedRecordStore)) > 0) {
                    musicFileCount++;
                }
            }
            if (musicFileCount > 0) {
                // Levels map cyclically onto six slots, level 16 uses slot 5, and the slot is then
                // reduced below the file count. Level 8 gives slot 1; with 4 files, slot 5 becomes
                // 1.
                int slot = (level - 1) % 6;
                if (level == 0x10) {
                    slot = 5;
                }
                while (slot >= musicFileCount) {
                    slot -= musicFileCount;
                }
                // The previous player in channel 0 is closed first. A failure there is ignored so
                // the new track still loads.
                try {
                    SoundManager.closePlayer(0);
                } catch (Exception ex) {
                }
                SoundManager.loadPlayer(prefix + slot + ResourceUtil.unpackString(encodedRecordStore), 0);
            }
        } catch (Exception ex) {
        }
        // Load errors are swallowed, and loadingState returns to -1 so paint goes back to the
        // normal screens.
        loadingState = -1;
    }

    // Paint the black bars at top and bottom; optionally advance the fade counter up to 8.
    static final void paintLetterbox(Graphics g, boolean ticking) {
        // The bars cover rows 0-33 and 184-219, the same bands the HUDs use. That leaves the
        // 150-row play area that paint fills from screenPixels.
        g.setColor(0);
        g.fillRect(0, 0, 176, 34);
        g.fillRect(0, 184, 176, 36);
        if (ticking) {
            animFrame++;
            if (animFrame > 8) {
                animFrame = 8;
            }
        }
    }

    private static void drawMuzzleFlash(Graphics graphics) {
        // Weapons 0 and 6 draw no flash sprite. The sprite's y is shifted down by the 34-pixel top
        // bar.
        if (GameCanvas.currentWeapon != 0 && GameCanvas.currentWeapon != 6 && MenuView.spriteImage != null && MenuView.spriteTable != null) {
            MenuView.drawSprite(graphics, GameCanvas.currentWeapon, GameCanvas.drawX, GameCanvas.drawY + 34);
        }
    }

    // Draw the in-game HUD: health, ammo counter, soft keys and crosshair.
    static final void drawHud(Graphics graphics) {
        GameState player = GameCanvas.actors[0];
        // The fade counter drops one step per HUD paint, so bars raised during a script shrink
        // back over eight paints.
        if (animFrame > 0) {
            animFrame = animFrame - 1;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 184, 176, 36);
        graphics.fillRect(0, 0, 176, 34);
        if (player.health > 0) {
            // Health is drawn at x 35, centred in the bottom 34 pixels. With an 8-pixel line the y
            // is 220 - (42 >> 1) = 199.
            font.drawStringAt(graphics, "" + player.health, 35, 220 - (34 + BitmapFont.lineHeight >> 1), 20);
        }
        if (GameCanvas.currentWeapon != 0) {
            // Ammo is shown as clip/reserve, right-aligned 29 px from the right edge, which keeps
            // it clear of the button drawn at x 148.
            String s = GameCanvas.clipAmmo[GameCanvas.currentWeapon] + "/" + GameCanvas.reserveAmmo[GameCanvas.currentWeapon];
            font.drawStringAt(graphics, s, 176 - font.stringWidth(s) - 2 - 27, 186 + (34 - font.computeLineHeight() >> 1), 20);
        }
        if (GameCanvas.muzzleFlash) {
            drawMuzzleFlash(graphics);
        }
        graphics.setClip(0, 0, 176, 220);
        drawArrows(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 34);
        MenuView.paintSmallButton(graphics, 1, 190, 27, 27);
        MenuView.paintButton(graphics, 148, 190, 27, 27);
        if (menuOpen) {
            MenuView.paintOrderMenu(graphics);
        }
        // A host still waiting for the client shows only the centred texts[62] and returns before
        // the prompt and crosshair are drawn.
        if (GameCanvas.multiplayer && BluetoothLink.serverMode && !matchRunning) {
            font.drawStringAt(graphics, texts[62], 176 - font.stringWidth(texts[62]) >> 1, 220 - BitmapFont.lineHeight >> 1, 20);
            return;
        }
        // The interaction prompt texts[26] appears only where triggers can be used: in
        // single-player or on the host.
        if (GameCanvas.nearbyTrigger != 0 && (!GameCanvas.multiplayer || BluetoothLink.serverMode)) {
            font.drawStringAt(graphics, texts[26], 176 - font.stringWidth(texts[26]) >> 1, 186 - BitmapFont.lineHeight, 20);
        }
        if (GameCanvas.multiplayer) {
            graphics.drawImage(bannerImage, 176 - bannerImage.getWidth(), 0, 20);
        }
        // The crosshair is four single pixels at distance spread from the centre. Spread 3 puts
        // them at (88,113), (88,107), (91,110) and (85,110).
        graphics.setColor(0xffffff);
        graphics.fillRect(centerX, centerY + player.spread, 1, 1);
        graphics.fillRect(centerX, centerY - player.spread, 1, 1);
        graphics.fillRect(centerX + player.spread, centerY, 1, 1);
        graphics.fillRect(centerX - player.spread, centerY, 1, 1);
    }

    private static void drawArrows(Graphics graphics) {
        // In free-look, four small triangles point at the four edges of the play area.
        graphics.setColor(0xffffff);
        if (GameCanvas.freeLook) {
            graphics.fillTriangle(88, 34, 93, 39, 83, 39);
            graphics.fillTriangle(88, 184, 93, 179, 83, 179);
            graphics.fillTriangle(0, 110, 5, 115, 5, 105);
            graphics.fillTriangle(176, 110, 171, 115, 171, 105);
        }
    }

    // Draw the title animation, the splash image or the loading bar depending on progress.
    static final void drawSplash(Graphics graphics) {
        // Progress 100 and above means the title screen. Below 100, the intro image is drawn once
        // and then the loading bar.
        if (MenuView.progress >= 100) {
            int offset = 0;
            // Above 105 the logo slides in. Its top is 220 - (h + 5) + offset * (h - 5) / 20, with
            // offset = progress - 105. For h = 45, progress 125 places it at 210, mostly
            // off-screen, and at 105 it rests at 170.
            if (MenuView.progress > 105) {
                offset = MenuView.progress - 105;
            }
            if (splashImage != null) {
                graphics.drawImage(splashImage, 0, 0, 20);
                // At 100 the prompt texts[49] is drawn. Each paint flips progress between 100 and
                // 101, so the prompt shows on every other frame.
                if (MenuView.progress == 100) {
                    font.drawStringAt(graphics, texts[49], 176 - font.stringWidth(texts[49]) >> 1, 220 - font.computeLineHeight() >> 1, 20);
                }
                graphics.setClip(0, 0, 176, 220);
                if (MenuView.progress == 100) {
                    MenuView.progress = 101;
                } else if (MenuView.progress == 101) {
                    MenuView.progress = 100;
                }
                // At 102 and above the logo is drawn before the animation frame; below 102 it is
                // drawn after it and ends up on top.
                if (MenuView.progress >= 102) {
                    graphics.drawImage(progressImage, 176 - progressImage.getWidth() >> 1, 220 - (progressImage.getHeight() + 5) + offset * (progressImage.getHeight() - 5) / 20, 20);
                }
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
                if (frameImages != null) {
                    graphics.drawImage(frameImages[animFrame], 176 - frameImages[animFrame].getWidth(), 220 - frameImages[animFrame].getHeight(), 20);
                }
                if (MenuView.progress < 102) {
                    graphics.drawImage(progressImage, 176 - progressImage.getWidth() >> 1, 220 - (progressImage.getHeight() + 5) + offset * (progressImage.getHeight() - 5) / 20, 20);
                }
            }
            return;
        }
        // The intro image is painted once, centred on black, and then dropped. Later paints draw
        // only the bar, so the image stays behind it. Progress 50 fills 66 of the 132 pixels.
        if (splashImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 220 - splashImage.getHeight() >> 1, 20);
            splashImage = null;
        } else {
            graphics.setColor(48698);
            graphics.fillRect(22, 202, 132, 1);
            graphics.setColor(65280);
            graphics.fillRect(22, 200, 132 * MenuView.progress / 100, 5);
        }
    }

    // Draw the vehicle / camera HUD: corner brackets, then the camera number or the vehicle's health bar.
    static final void drawVehicleHud(Graphics graphics) {
        GameState player = GameCanvas.actors[0];
        // Each corner bracket is an L of two 5-pixel strokes, placed 6 + spread pixels from the
        // centre.
        int spread = 6 + player.spread;
        int alertColor;
        if (alertFlash != 0) {
            alertColor = 16711680;
        } else {
            alertColor = 0;
        }
        graphics.setColor(alertColor);
        graphics.fillRect(0, 184, 176, 36);
        graphics.fillRect(0, 0, 176, 34);
        graphics.setColor(65280);
        graphics.fillRect(0, 184, 176, 1);
        graphics.fillRect(0, 34, 176, 1);
        graphics.setColor(0xffffff);
        graphics.fillRect(centerX - 5 - spread, centerY - spread, 5, 1);
        graphics.fillRect(centerX - spread, centerY - 5 - spread, 1, 5);
        graphics.fillRect(centerX + spread, centerY - spread, 5, 1);
        graphics.fillRect(centerX + spread, centerY - 5 - spread, 1, 5);
        graphics.fillRect(centerX - 5 - spread, centerY + spread, 5, 1);
        graphics.fillRect(centerX - spread, centerY + spread, 1, 5);
        graphics.fillRect(centerX + spread, centerY + spread, 5, 1);
        graphics.fillRect(centerX + spread, centerY + spread, 1, 5);
        // With a focused object, the top bar shows texts[57] and the object's number. Otherwise
        // the bottom bar shows the health of the actor in player.partner.
        if (GameCanvas.focusIndex != -1) {
            String label = texts[57] + " " + GameCanvas.focusIndex;
            font.drawStringAt(graphics, label, 176 - font.stringWidth(label) >> 1, 34 - font.computeLineHeight() >> 1, 20);
        } else {
            GameState target = GameCanvas.actors[player.partner];
            // Health appears to be out of 1024: red is (1024 - h) >> 2 and green is (h - 1) >> 2.
            // h = 1024 gives pure green 255; h = 512 gives about half of each.
            graphics.setColor(1024 - target.health >> 2 << 0x10 | target.health - 1 >> 2 << 8);
            // Blocks are 6 px apart on both sides of the centre: one per 64 health, plus one when
            // h & 0x3ff is nonzero. h = 1000 gives 15 + 1 = 16.
            int ticks = target.health >> 6;
            if ((target.health & 0x3ff) != 0) {
                ticks++;
            }
            for (int i = 0; i < ticks; i++) {
                graphics.fillRect(centerX + i * 6, 195, 5, 17);
                graphics.fillRect(centerX - i * 6, 195, 5, 17);
            }
            // The blocks overshoot, so background-colour rectangles hide everything past barWidth
            // = 96 * h >> 10 on each side. At h = 512 that leaves 48 px per side.
            int barWidth = 96 * target.health >> 10;
            graphics.setColor(alertColor);
            graphics.fillRect(centerX + barWidth, 195, 96 - barWidth, 17);
            graphics.fillRect(centerX - 96 + 5, 195, 96 - barWidth, 17);
            // Below 120 health, alertFlash counts 2, 1, 0 and wraps, so the bars are red on two of
            // every three paints.
            if (target.health < 120) {
                alertFlash--;
            }
            if (alertFlash < 0) {
                alertFlash = 2;
            }
        }
    }

    // Blank the play area behind the menu.
    static final void drawCurtain(Graphics graphics) {
        // During loading, the play area is blanked only when progress is exactly 10.
        if (!MenuView.loadingScreen || MenuView.progress == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 34, 176, 152);
        }
    }

    // Paint the animated fade bars while a fade is in progress.
    static final void drawFadeBars(Graphics graphics) {
        // The bars grow to 12 px at the full count of 8; a count of 4 gives 6 px.
        int height = 12 * animFrame >> 3;
        graphics.setColor(0);
        graphics.fillRect(0, 34, 176, height);
        graphics.fillRect(0, 184 - height, 176, height);
    }

    void setProgress(int val) {
        // Stores the value and paints synchronously, so each step of a loading loop appears on
        // screen.
        MenuView.progress = (byte) val;
        repaint();
        serviceRepaints();
    }

    // Show this canvas and start the game thread (a later startApp only shows it again).
    final void resume() {
        Display.getDisplay(NET_Lizard.app).setCurrent(this);
        // The isAlive check keeps the thread from being started a second time, which Thread.start
        // rejects.
        if (!gameThread.isAlive()) {
            gameThread.start();
        }
    }

    // Called when the canvas is hidden; open the menu and pause the game.
    public void hideNotify() {
        super.hideNotify();
        if (!MenuView.menuShown && !paused) {
            MenuView.menuShown = true;
            paused = true;
        }
    }

    static final String numberText(int value) {
        return "0";
    }

    // Look up the saved score of a level (0-based).
    static final int getLevelScore(int level) {
        // There is no bounds check: level must be 0 to 10, and loadResources must have built
        // levelScores, which starts out null.
        return levelScores[level];
    }

    // Key down handler: map soft keys to digits, build the key mask and remember the key.
    protected final void keyPressed(int internalKey) {
        int key = AlphaCanvas.identity(internalKey);
        // KeyInput, then the code-entry screen, see the key first. If either consumes it, no game
        // handling happens.
        if (KeyInput.consumeKey(key)) { return; }
        if (CodeEntryScreen.pressKey(key)) { return; }
        fromSoftKey = false;
        // Navigation codes -1 to -4 are folded into '2', '8', '4' and '6' (codes 50, 56, 52, 54),
        // and -5 and -6 into '5', so they share keyMask bits and menu handling. -7 becomes
        // backKey.
        if (key == -1) {
            key = 50;
            fromSoftKey = true;
        }
        if (key == -2) {
            key = 56;
            fromSoftKey = true;
        }
        if (key == -3) {
            key = 52;
            fromSoftKey = true;
        }
        if (key == -4) {
            key = 54;
            fromSoftKey = true;
        }
        if (key == -6) {
            fromSoftKey = true;
        }
        if (key == -6 || key == -5) {
            key = 53;
        }
        if (key == -7) {
            key = backKey;
            fromSoftKey = true;
        }
        // Each digit key sets its own keyMask bit; handleKeys polls the mask on every loop pass.
        switch (key) {
            case 50:  keyMask = (short) (keyMask | (1 << 0)); break;
            case 56:  keyMask = (short) (keyMask | (1 << 1)); break;
            case 52:  keyMask = (short) (keyMask | (1 << 2)); break;
            case 54:  keyMask = (short) (keyMask | (1 << 3)); break;
            case 49:  keyMask = (short) (keyMask | (1 << 4)); break;
            case 51:  keyMask = (short) (keyMask | (1 << 5)); break;
            case 53:  keyMask = (short) (keyMask | (1 << 6)); break;
            case 55:  keyMask = (short) (keyMask | (1 << 7)); break;
            case 57:  keyMask = (short) (keyMask | (1 << 8)); break;
        }
        // '*' (42), back and '0' (48) act once per press. Every other key repeats on each loop
        // pass while lastKey stays set.
        if (key == 42 || key == backKey || key == 48) {
            oneShotKeyPending = true;
            repeatingKeyHeld = false;
        } else {
            repeatingKeyHeld = true;
            oneShotKeyPending = false;
        }
        // keyHandled stays false until processKeyInput has seen this press.
        keyHandled = false;
        lastKey = key;
    }

    // Key up handler: clear mask bits.
    protected final void keyReleased(int internalKey) {
        int key = AlphaCanvas.identity(internalKey);
        if (KeyInput.releaseInput(key)) { return; }
        // If the press was already processed, lastKey is cleared now. Otherwise clearKey defers
        // that until updateInput has handled the key once, so short taps are not lost.
        if (keyHandled) { lastKey = 0; } else { clearKey = true; }
        if (CodeEntryScreen.releaseKey(key)) { return; }
        // Raw navigation codes and digit codes clear the same bits, matching the folding done in
        // keyPressed.
        switch (key) {
            case -1: case 50:  keyMask = (short) (keyMask & ~(1 << 0)); break;
            case -2: case 56:  keyMask = (short) (keyMask & ~(1 << 1)); break;
            case -3: case 52:  keyMask = (short) (keyMask & ~(1 << 2)); break;
            case -4: case 54:  keyMask = (short) (keyMask & ~(1 << 3)); break;
            case 49:  keyMask = (short) (keyMask & ~(1 << 4)); break;
            case 51:  keyMask = (short) (keyMask & ~(1 << 5)); break;
            case -6: case -5: case 53:  keyMask = (short) (keyMask & ~(1 << 6)); break;
            case 55:  keyMask = (short) (keyMask & ~(1 << 7)); break;
            case 57:  keyMask = (short) (keyMask & ~(1 << 8)); break;
        }
    }

    // Poll keyMask every tick and dispatch to player movement.
    private final void handleKeys() {
        // Held-key actions are off while the squad menu, the main menu or a script is active, and
        // while the player is dead.
        if (menuOpen) { return; }
        if (MenuView.menuShown) { return; }
        if (ScriptRunner.running) { return; }
        if (GameCanvas.actors != null) {
            if (!GameCanvas.actors[0].dead) {
                // '2' and '8' pitch the view in free-look or when an object is focused; otherwise
                // they walk forward and back.
                if ((keyMask & (1 << 0)) != 0) {
                    if (GameCanvas.freeLook || GameCanvas.focusIndex != -1) {
                        GameCanvas.pitchDown(sensitivity);
                    } else {
                        GameCanvas.moveForward();
                    }
                }
                if ((keyMask & (1 << 1)) != 0) {
                    if (GameCanvas.freeLook || GameCanvas.focusIndex != -1) {
                        GameCanvas.pitchUp(sensitivity);
                    } else {
                        GameCanvas.moveBackward();
                    }
                }
                if ((keyMask & (1 << 2)) != 0) {
                    // The turn step is sensitivity + 2, so sensitivity 0 turns by 2 per pass.
                    GameCanvas.turnLeft((byte) (sensitivity + 2));
                }
                if ((keyMask & (1 << 3)) != 0) {
                    GameCanvas.turnRight((byte) (sensitivity + 2));
                }
                // keyLayout decides whether the '1'/'3' pair or the '7'/'9' pair adjusts the rest
                // pitch; the other pair strafes.
                if ((keyMask & (1 << 4)) != 0) {
                    if (keyLayout == 0) {
                        GameCanvas.increaseRestPitch();
                    } else {
                        GameCanvas.strafeLeft();
                    }
                }
                if ((keyMask & (1 << 5)) != 0) {
                    if (keyLayout == 0) {
                        GameCanvas.decreaseRestPitch();
                    } else {
                        GameCanvas.strafeRight();
                    }
                }
                // Fire uses the player's weapon, or the focused turret when focusIndex is set.
                if ((keyMask & (1 << 6)) != 0) {
                    if (GameCanvas.focusIndex == -1) {
                        GameCanvas.firePlayerWeapon();
                    } else {
                        GameCanvas.fireMannedTurret();
                    }
                }
                if ((keyMask & (1 << 7)) != 0) {
                    if (keyLayout == 1) {
                        GameCanvas.increaseRestPitch();
                    } else {
                        GameCanvas.strafeLeft();
                    }
                }
                if ((keyMask & (1 << 8)) != 0) {
                    if (keyLayout == 1) {
                        GameCanvas.decreaseRestPitch();
                    } else {
                        GameCanvas.strafeRight();
                    }
                }
            }
        }
    }

    // Map raw key codes to logical game actions and toggle state flags.
    private final void processKeyInput() {
        // Marking the key as seen lets keyReleased clear lastKey directly.
        keyHandled = true;
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        int fire = 0;
        // On screen 15 each direct press is appended to cheatCode: '#' literally, other keys as
        // lastKey - 48, so '7' (55) appends 7. The code resets to empty on reaching 8 characters.
        // codeEntry is cleared first and set again only by '5'.
        if (MenuView.screen == 15) {
            MenuView.codeEntry = false;
            if (lastKey == 35 && !fromSoftKey) {
                MenuView.cheatCode = MenuView.cheatCode + "#";
            } else if (!fromSoftKey) {
                MenuView.cheatCode = MenuView.cheatCode + (lastKey - 48);
                clearKey = true;
            }
            if (MenuView.cheatCode.length() >= 8) {
                MenuView.cheatCode = "";
            }
        }
        switch (lastKey) {
            case 50 /* '2' */:
                up = 1;
                break;
            case 52 /* '4' */:
                left = 1;
                break;
            case 53 /* '5' */:
                fire = 1;
                MenuView.codeEntry = true;
                break;
            case 54 /* '6' */:
                right = 1;
                break;
            case 56 /* '8' */:
                down = 1;
                break;
        }
        // '#' first closes the pause-screen game. Otherwise it goes back, but on screen 15 only
        // when it came from the soft key, since a typed '#' belongs to the code.
        if (lastKey == 35) {
            if (terminalGameOn) {
                terminalGameOn = false;
                return;
            }
            if (MenuView.screen != 15) {
                MenuView.handleBack();
            } else if (fromSoftKey) {
                MenuView.handleBack();
            }
        }
        // '*' toggles the squad order menu, but only during play.
        if (lastKey == 42 && !MenuView.menuShown) {
            menuOpen = !menuOpen;
        }
        // '0' uses a nearby trigger if there is one. Otherwise it boards a nearby vehicle or
        // leaves the current one, then recomputes the camera room.
        if (lastKey == 48 && !MenuView.menuShown) {
            if (GameCanvas.nearbyTrigger != 0) {
                GameCanvas.applyTriggers();
            } else {
                if (GameCanvas.actors[0].partner == -1) {
                    GameCanvas.boardNearbyVehicle(0);
                } else {
                    GameCanvas.unlinkEntity(0);
                }
                MathUtil.updateCameraRoom();
            }
        }
        // During play, only the open squad menu uses directions: fire issues the order, and
        // up/down cycle squadOrder through 0, 1, 2 with wrap-around.
        if (!MenuView.menuShown) {
            if (menuOpen) {
                if (fire != 0) {
                    menuOpen = false;
                    GameCanvas.orderSquad();
                }
                if (down != 0) {
                    MenuView.squadOrder++;
                    if (MenuView.squadOrder >= 3) {
                        MenuView.squadOrder = 0;
                    }
                }
                if (up != 0) {
                    MenuView.squadOrder--;
                    if (MenuView.squadOrder < 0) {
                        MenuView.squadOrder = 2;
                    }
                }
                clearKey = true;
            }
        } else if (terminalGameOn) {
            if (fire != 0) {
                PauseScreen.serve();
            }
            if (left != 0) {
                PauseScreen.movePaddle(true);
            }
            if (right != 0) {
                PauseScreen.movePaddle(false);
            }
        } else {
            // In the menus, left, right and fire set clearKey so they act once per press, while up
            // and down repeat when held.
            if (up != 0) {
                MenuView.moveUp();
            }
            if (down != 0) {
                MenuView.moveDown();
            }
            if (left != 0) {
                MenuView.moveLeft();
                clearKey = true;
            }
            if (right != 0) {
                MenuView.moveRight();
                clearKey = true;
            }
            if (fire != 0) {
                MenuView.handleFire();
                clearKey = true;
            }
        }
    }

    // Dispatch a single input tick: route last key to the title/menu/game handler.
    private final void updateInput() {
        processKeyInput();
        // A pending clear is applied only after processing, so a key released early or marked for
        // clearing has still acted once.
        if (clearKey) {
            lastKey = 0;
            clearKey = false;
        }
    }

    static final int getLevelCount() {
        // Matches the 11-entry name and score tables built in loadResources.
        return 11;
    }

    // Load fonts, link, images and the level table and verify the jar checksum. Runs once on startup.
    void loadResources() {
        Object saved = null;
        if (GameCanvas.checkNotify()) {
            return;
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        loadFont();
        try {
            // Any Throwable from the link constructor leaves syncLink null, and start-up
            // continues.
            syncLink = new BluetoothLink(385);
        } catch (Throwable ex) {
            syncLink = null;
        }
        showIntro();
        MenuView.computeLayout();
        // The property string is parsed as a decimal number digit by digit. expected2 starts at 10
        // to the power of the length, and each digit is multiplied by the next lower power. "123"
        // gives 1*100 + 2*10 + 3 = 123.
        String appProp = NET_Lizard.app.getAppProperty(ResourceUtil.unpackString(encodedPropertyName));
        int expected2 = 10;
        int expected = 0;
        for (int cursorTmp2 = 0; cursorTmp2 < appProp.length() - 1; cursorTmp2++) {
            expected2 *= 10;
        }
        for (int cursorTmp2 = 0; cursorTmp2 < appProp.length(); cursorTmp2++) {
            expected += (appProp.charAt(cursorTmp2) - 48) * (expected2 /= 10);
        }
        // The last four bytes of this resource, each XORed with 0x64, form a big-endian int that
        // is compared with the parsed number.
        byte[] dataTmp = ResourceUtil.instance.readResource(ResourceUtil.unpackString(encodedJarEntry), -1);
        // A checksum mismatch deliberately fails with an index error.
        if ((((dataTmp[dataTmp.length - 4] ^ 0x64) & 0xff) << 24 | ((dataTmp[dataTmp.length - 3] ^ 0x64) & 0xff) << 16 | ((dataTmp[dataTmp.length - 2] ^ 0x64) & 0xff) << 8 | (dataTmp[dataTmp.length - 1] ^ 0x64) & 0xff) != expected) {
            dataTmp[dataTmp.length + 2] = 1;
            dataTmp[1000] = 1;
        }
        // Ten level names come from texts[31] to texts[40] and the eleventh from texts[60]. Scores
        // start at i + 10 and 20 before restoreSave runs.
        levelNames = new String[11];
        levelScores = new short[11];
        for (int i = 0; i < 10; i++) {
            levelNames[i] = texts[i + 31];
            levelScores[i] = (short) (i + 10);
        }
        levelNames[10] = texts[60];
        levelScores[10] = 20;
        GameCanvas.restoreSave(false, true);
        PauseScreen.init();
        showTitleScreen();
        bannerImage = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedBannerImage));
        // If the large image fails to load, running becomes false, so run skips its loop and goes
        // straight to shutdown.
        try {
            progressImage = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedLargeImage));
        } catch (Exception ex) {
            running = false;
        }
        // Start-up ends paused, with the menu shown and the splash screen switched off.
        paused = true;
        MenuView.menuShown = true;
        showLoading = false;
    }

    // Show the intro image while advancing the progress counter.
    final void showIntro() {
        // If the intro image fails to load, running is set to false, as in loadResources.
        try {
            splashImage = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedIntroImage));
        } catch (Exception ex) {
            running = false;
        }
        repaint();
        serviceRepaints();
        // Ten steps of 200 ms each raise progress by 10, so 100 in total over about two seconds,
        // repainting at every step.
        int v = 11;
        while (--v > 0) {
            repaint();
            serviceRepaints();
            MenuView.progress = (byte) (MenuView.progress + 10);
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
        }
        splashImage = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }

    // Show the animated title screen until the fire key is pressed.
    final void showTitleScreen() {
        try {
            splashImage = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedSplashImage));
        } catch (Exception ex) {
        }
        // All four frames must load. Any failure drops the whole array, and the title is drawn
        // without animation.
        frameImages = new Image[4];
        int i = 0;
        try {
            for (; i < 4; i++) {
                frameImages[i] = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedFrameImage) + i);
            }
        } catch (Exception ex) {
            frameImages = null;
        }
        try {
            progressImage = ResourceUtil.loadImage(ResourceUtil.unpackString(encodedFrameImage));
        } catch (Exception ex) {
            progressImage = null;
        }
        // Starting at 125 makes the logo slide. Each 200 ms step lowers progress down to 102, then
        // it jumps to 101, where paint keeps flipping it between 100 and 101.
        MenuView.progress = 125;
        // Without a title image the screen is skipped. Otherwise it repaints until lastKey is 53,
        // the '5' code that fire keys are folded into, and all title images are released
        // afterwards.
        if (splashImage != null) {
            lastKey = 0;
            do {
                repaint();
                serviceRepaints();
                if (lastKey == 53) {
                    break;
                }
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
                if (MenuView.progress > 102) {
                    MenuView.progress--;
                } else if (MenuView.progress == 102) {
                    MenuView.progress = 101;
                }
            } while (true);
        }
        progressImage = null;
        frameImages = null;
        splashImage = null;
    }

    // Start the music for a level.
    static void startLevelMusic(int level) {
        if (!soundOn) {
            return;
        }
        loadLevelMusic(level);
        // trySound(0) starts track 0 after loading, but only when level music is on.
        if (levelMusicOn) {
            trySound(0);
        }
    }

    // Load the font and the text table and hand the font to the menu.
    final void loadFont() {
        String str = ResourceUtil.instance.readWords(ResourceUtil.unpackString(encodedTitle));
        font = BitmapFont.createFont(0, 0, 8);
        font.charSpacing = -1;
        // texts is the string array returned for the text resource. Indices such as texts[26] or
        // texts[62] refer to it, and MenuView shares the font and its line height.
        texts = ResourceUtil.instance.wrapTextDefault(str, font, 0, false);
        MenuView.canvas = this;
        MenuView.font = font;
        MenuView.labelHeight = MenuView.font.computeLineHeight();
        if (MenuView.font != null) {
            MenuView.counter = MenuView.font.computeLineHeight();
        }
    }

    public static final void playMenuTheme() {
        // Passing true makes requestSound replace the track with menuTrack.
        requestSound(menuTrack, true);
    }

    // Get a level name for the score table.
    static final String getLevelName(int level) {
        // Returns an empty string until loadResources has built the name table.
        if (levelNames == null) {
            return "";
        }
        return levelNames[level];
    }

    // Main repaint dispatcher: pick the right screen (loading, error, menu, play).
    public final void paint(Graphics graphics) {
        try {
            // Any exception thrown while painting ends the paint silently. Overlays and the
            // code-entry screen take priority when they draw.
            if (KeyInput.paintOverlay(graphics)) {
                return;
            }
            if (CodeEntryScreen.paintScreen(graphics)) {
                return;
            }
            // loadingState 1 draws the sound-loading text; any other positive value draws the
            // error text.
            if (loadingState > 0) {
                if (loadingState == 1) {
                    drawLoadingScreen(graphics);
                } else {
                    drawErrorScreen(graphics);
                }
                return;
            }
            if (showLoading) {
                drawSplash(graphics);
                return;
            }
            if (!MenuView.menuShown) {
                // The frame in screenPixels covers the 150 play rows starting at y 34, with a scan
                // length of 176.
                graphics.drawRGB(GameCanvas.screenPixels, 0, 176, 0, 34, 176, 150, false);
                if (animFrame != 0) {
                    drawFadeBars(graphics);
                }
                if (ScriptRunner.running) {
                    paintLetterbox(graphics, true);
                    MenuView.paintScrollingText(graphics);
                } else if (GameCanvas.actors[0].partner == -1 && GameCanvas.focusIndex == -1) {
                    drawHud(graphics);
                } else {
                    drawVehicleHud(graphics);
                }
                return;
            }
            if (terminalGameOn) {
                PauseScreen.paint(graphics);
                return;
            }
            paintLetterbox(graphics, false);
            drawCurtain(graphics);
            MenuView.paint(graphics);
        } catch (Exception ex) {
        }
    }

    // Handle quit and restart requests exchanged with the peer; returns true when the match ends or restarts.
    static boolean handleServerRequest() {
        // On the host, pendingRequest 1 writes 2 (restart) into byte 0, overriding the
        // muzzle-flash bit that exchangeAsHost set. pendingRequest 2 writes 3, then polls every 20
        // ms for the next frame or a disconnect before advancing.
        if (BluetoothLink.serverMode) {
            if (pendingRequest == 1) {
                syncLink.outBuffer[0] = 2;
                pendingRequest = 0;
            }
            if (pendingRequest == 2) {
                pendingRequest = 0;
                syncLink.outBuffer[0] = 3;
                BluetoothLink.frameReady = false;
                do {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }
                } while (!BluetoothLink.frameReady && BluetoothLink.connected);
                GameCanvas.advanceLevel();
                return true;
            }
            // The client's byte 14 carries its answer: 3 advances the level, and 2 confirms a
            // restart. Both buffers are zeroed before the restart so no old values are applied.
            if (syncLink.inBuffer[14] == 3) {
                GameCanvas.advanceLevel();
                return true;
            }
            if (syncLink.inBuffer[14] == 2) {
                for (int i = 0; i < syncLink.outBuffer.length; i++) {
                    syncLink.outBuffer[i] = 0;
                }
                for (int i = 0; i < syncLink.inBuffer.length; i++) {
                    syncLink.inBuffer[i] = 0;
                }
                // The level is rebuilt behind the loading screen with the menu shown, then play
                // resumes unpaused. Returning true stops the current updateGame.
                MenuView.loadingScreen = true;
                MenuView.progress = 0;
                MenuView.menuShown = true;
                GameCanvas.startLevel(currentLevel);
                MenuView.loadingScreen = false;
                paused = false;
                return true;
            }
        } else {
            // On the client, a 3 from the host advances the level. A 2 is confirmed by echoing 2
            // in byte 14, waiting for the next frame, then restarting the current level. The
            // client's own pendingRequest 2 sends 3 the same way.
            if (syncLink.inBuffer[0] == 3) {
                GameCanvas.advanceLevel();
                return true;
            }
            if (pendingRequest == 2) {
                pendingRequest = 0;
                syncLink.outBuffer[14] = 3;
                BluetoothLink.frameReady = false;
                do {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }
                } while (!BluetoothLink.frameReady && BluetoothLink.connected);
                GameCanvas.advanceLevel();
                return true;
            }
            if (syncLink.inBuffer[0] == 2) {
                syncLink.outBuffer[14] = 2;
                BluetoothLink.frameReady = false;
                do {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }
                } while (!BluetoothLink.frameReady && BluetoothLink.connected);
                MenuView.loadingScreen = true;
                MenuView.progress = 0;
                MenuView.menuShown = true;
                GameCanvas.startLevel(currentLevel);
                MenuView.loadingScreen = false;
                paused = false;
                return true;
            }
        }
        return false;
    }

    // Main game thread: init, poll input/network, update and paint each frame.
    public final void run() {
        // Start-up runs on this thread, so the intro and title loops block only the game loop, not
        // key events.
        loadResources();
        CodeEntryScreen.getInstance(this, font);
        KeyInput.initKeys(this, font);
        overlayServiceOn = KeyInput.readFlag(overlayServiceOn);
        // If checkExit is true, the application shuts down without entering the loop.
        if (KeyInput.checkExit()) {
            NET_Lizard.shutdown();
            return;
        }
        lastKey = 0;
        while (running) {
            // With the overlay service on, a true result from pollKeys sends a game in progress
            // back to the menu and sets inputReady again. Its argument is true outside screens 2,
            // 6 and 7 while inputReady holds, or during loading.
            if (overlayServiceOn && KeyInput.pollKeys((MenuView.screen != 2 && MenuView.screen != 6 && MenuView.screen != 7) & inputReady | MenuView.loadingScreen)) {
                if (currentLevel != 0) {
                    MenuView.returnToScreen((byte) -1);
                }
                inputReady = true;
            }
            // While the overlay needs redrawing, only repainting runs; input and the game frame
            // wait.
            if (KeyInput.needsRedraw()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {
                }
            } else {
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {
                }
                // Held keys act on every pass. lastKey is processed only when it is one-shot or
                // repeating, and clearing oneShotKeyPending limits '*', '#' and '0' to one action
                // per press.
                if (keyMask != 0) {
                    handleKeys();
                }
                if (lastKey != 0) {
                    if (oneShotKeyPending || repeatingKeyHeld) {
                        updateInput();
                        oneShotKeyPending = false;
                    }
                } else {
                    keyRepeatDelay = 0;
                    // With no key waiting, holdRepeat can skip the rest of the pass, including the
                    // game frame.
                    if (overlayServiceOn && KeyInput.holdRepeat()) {
                        continue;
                    }
                }
                MenuView.updateScreen();
                runFrame();
                // The muzzle flash is cleared after each frame, so it is drawn and sent for that
                // frame only.
                GameCanvas.muzzleFlash = false;
            }
        }
        // Leaving the loop stops sound, saves progress and shuts the application down.
        shutdownSound();
        GameCanvas.saveProgress(false, true);
        NET_Lizard.shutdown();
    }

    // Host side: apply the client's state and pack every actor into the send buffer.
    static final void exchangeAsHost() {
        GameState player;
        GameState[] actors = GameCanvas.actors;
        // The client's player sits in the last slot. Its state comes from the client's header
        // bytes 0 to 18 once syncCounter is 0.
        player = actors[GameCanvas.actorCount - 1];
        if (syncCounter == 0) {
            player.x = (syncLink.inBuffer[0] << 8 | syncLink.inBuffer[1] & 0xff) << 0x10;
            player.y = (syncLink.inBuffer[2] << 8 | syncLink.inBuffer[3] & 0xff) << 0x10;
            player.z = (syncLink.inBuffer[4] << 8 | syncLink.inBuffer[5] & 0xff) << 0x10;
            // A dead client player still takes the new position but keeps its local yaw, room and
            // animation.
            if (!player.dead) {
                player.yaw = (short) (syncLink.inBuffer[6] << 8 | syncLink.inBuffer[7] & 0xff);
                player.facing[0] = -MathUtil.sinTable[player.yaw];
                player.facing[1] = -MathUtil.cosTable[player.yaw];
                player.room = syncLink.inBuffer[8];
                player.animation = syncLink.inBuffer[9];
            }
            byte code = syncLink.inBuffer[10];
            if (code != 0) {
                if (code == -1 || code == 1) {
                    player.moveDir[0] = player.facing[0] * code;
                    player.moveDir[1] = player.facing[1] * code;
                } else if (code == 2) {
                    player.moveDir[0] = player.facing[1];
                    player.moveDir[1] = -player.facing[0];
                } else {
                    player.moveDir[0] = -player.facing[1];
                    player.moveDir[1] = player.facing[0];
                }
                player.moveSpeed = syncLink.inBuffer[13];
                player.velocity[0] = player.moveSpeed * player.moveDir[0];
                player.velocity[1] = player.moveSpeed * player.moveDir[1];
            }
            player.pose = syncLink.inBuffer[11];
            // weaponFlag here follows whether any weapon is held, since the client sends its
            // weapon number without a flag bit.
            player.heldWeapon = syncLink.inBuffer[12];
            if (player.heldWeapon != 0) {
                player.weaponFlag = true;
            } else {
                player.weaponFlag = false;
            }
            // 1 in byte 14 is the client's muzzle flash. Values 2 and 3 are requests, which
            // handleServerRequest reads.
            if (syncLink.inBuffer[14] == 1) {
                GameCanvas.addMuzzleFlash(actors[GameCanvas.actorCount - 1]);
            }
            GameCanvas.destroyedObjects[0] = syncLink.inBuffer[15];
            GameCanvas.destroyedObjects[1] = syncLink.inBuffer[16];
            GameCanvas.destroyedObjects[2] = syncLink.inBuffer[17];
            GameCanvas.destroyedObjects[3] = syncLink.inBuffer[18];
            GameCanvas.spawnEffects(GameCanvas.destroyedObjects);
            // One health byte per actor from offset 19. Dead actors and the active one are
            // skipped, but the offset still advances, so bytes stay aligned with slots.
            int offset = 19;
            for (int slotIdx = 0; slotIdx < GameCanvas.actorCount; slotIdx++) {
                GameState actorRef = actors[slotIdx];
                if (!actorRef.dead && actorRef.index != GameCanvas.activeIndex) {
                    byte value = syncLink.inBuffer[offset];
                    // A non-positive value kills the actor: -125 explodes it, and any other value
                    // becomes the death animation -value. A positive value only ever lowers
                    // health.
                    if (value <= 0) {
                        actorRef.health = 0;
                        if (value == -125) {
                            actorRef.health = -31;
                            GameCanvas.explodeActor(actorRef, true);
                        } else {
                            actorRef.animation = (byte) (-value);
                        }
                    } else if (value < actorRef.health) {
                        actorRef.health = value;
                    }
                    if (actorRef.health <= 0) {
                        actorRef.dead = true;
                        actorRef.animFrame = 0;
                        GameCanvas.dropWeapon(actorRef);
                    }
                    offset++;
                } else {
                    offset++;
                }
            }
        }
        // Host header: byte 0 holds the muzzle-flash bit, byte 1 the applied trigger, bytes 3 to 6
        // the destroyed objects. Byte 2 is not written here.
        syncLink.outBuffer[0] = 0;
        syncLink.outBuffer[0] |= GameCanvas.muzzleFlash ? 1 : 0;
        syncLink.outBuffer[1] = GameCanvas.appliedTrigger;
        syncLink.outBuffer[3] = GameCanvas.destroyedObjects[0];
        syncLink.outBuffer[4] = GameCanvas.destroyedObjects[1];
        syncLink.outBuffer[5] = GameCanvas.destroyedObjects[2];
        syncLink.outBuffer[6] = GameCanvas.destroyedObjects[3];
        int offset = 7;
        // Records for every actor follow from byte 7, 19 bytes each. Slots 0 and last are swapped,
        // so the client finds itself in slot 0 and the host's player in its last slot.
        for (int slotIdx = 0; slotIdx < GameCanvas.actorCount; slotIdx++) {
            GameState actorRef = actors[slotIdx];
            if (slotIdx == 0) {
                actorRef = actors[GameCanvas.actorCount - 1];
            }
            if (slotIdx == GameCanvas.actorCount - 1) {
                actorRef = actors[0];
            }
            int px = actorRef.x >> 0x10;
            int py = actorRef.y >> 0x10;
            int pz = actorRef.z >> 0x10;
            syncLink.outBuffer[offset] = (byte) (px >> 8 & 0xff);
            syncLink.outBuffer[offset + 1] = (byte) px;
            syncLink.outBuffer[offset + 2] = (byte) (py >> 8 & 0xff);
            syncLink.outBuffer[offset + 3] = (byte) py;
            syncLink.outBuffer[offset + 4] = (byte) (pz >> 8 & 0xff);
            syncLink.outBuffer[offset + 5] = (byte) pz;
            // The host's own player sends cameraYaw instead of its actor yaw.
            if (slotIdx == GameCanvas.actorCount - 1) {
                syncLink.outBuffer[offset + 6] = (byte) (GameCanvas.cameraYaw >> 8 & 0xff);
                syncLink.outBuffer[offset + 7] = (byte) GameCanvas.cameraYaw;
            } else {
                syncLink.outBuffer[offset + 6] = (byte) (actorRef.yaw >> 8 & 0xff);
                syncLink.outBuffer[offset + 7] = (byte) actorRef.yaw;
            }
            syncLink.outBuffer[offset + 8] = (byte) actorRef.room;
            syncLink.outBuffer[offset + 9] = actorRef.animation;
            if (actorRef.moveDir[0] == 0 && actorRef.moveDir[1] == 0 && actorRef.moveDir[2] == 0) {
                syncLink.outBuffer[offset + 10] = 0;
            } else {
                syncLink.outBuffer[offset + 10] = 1;
                if (actorRef.moveDir[0] != actorRef.facing[0]) {
                    if (actorRef.moveDir[0] == -actorRef.facing[0]) {
                        syncLink.outBuffer[offset + 10] = -1;
                    } else if (actorRef.moveDir[0] == actorRef.facing[1]) {
                        syncLink.outBuffer[offset + 10] = 2;
                    } else {
                        syncLink.outBuffer[offset + 10] = 3;
                    }
                } else {
                    syncLink.outBuffer[offset + 10] = 1;
                }
                // Move speed in byte 17 is written only for moving actors; for still actors the
                // previous value stays in the buffer.
                syncLink.outBuffer[offset + 17] = actorRef.moveSpeed;
            }
            syncLink.outBuffer[offset + 11] = actorRef.pose;
            syncLink.outBuffer[offset + 12] = actorRef.heldWeapon;
            // The high bit of byte 12 is the weapon flag. For the host's player it is set whenever
            // currentWeapon is nonzero.
            if (slotIdx == GameCanvas.actorCount - 1) {
                syncLink.outBuffer[offset + 12] = (byte) GameCanvas.currentWeapon;
                if (GameCanvas.currentWeapon != 0) {
                    syncLink.outBuffer[offset + 12] |= 0x80;
                }
            } else if (actorRef.weaponFlag) {
                syncLink.outBuffer[offset + 12] |= 0x80;
            }
            // The death code is written on the first dead frame and then kept while the actor
            // stays dead. Animations 9 and 10 are sent as 8 and 7, and a disabled actor sends -1,
            // which makes the client explode it.
            if (actorRef.dead) {
                if (syncLink.outBuffer[offset + 13] == 0) {
                    syncLink.outBuffer[offset + 13] = actorRef.animation;
                    if (syncLink.outBuffer[offset + 13] == 9) {
                        syncLink.outBuffer[offset + 13] = 8;
                    }
                    if (syncLink.outBuffer[offset + 13] == 10) {
                        syncLink.outBuffer[offset + 13] = 7;
                    }
                    if (!actorRef.enabled) {
                        syncLink.outBuffer[offset + 13] = -1;
                    }
                }
            } else {
                syncLink.outBuffer[offset + 13] = 0;
            }
            // Health below -101 is sent as -101. The active actor sends 101 instead, as a marker.
            if (actorRef.index != GameCanvas.activeIndex) {
                syncLink.outBuffer[offset + 14] = actorRef.health < -101 ? -101 : (byte) actorRef.health;
            } else {
                syncLink.outBuffer[offset + 14] = 101;
            }
            syncLink.outBuffer[offset + 15] = actorRef.actionState;
            syncLink.outBuffer[offset + 16] = actorRef.aimState;
            offset += 19;
        }
    }

    public void showNotify() {
        Object saved = null;
        // Unless checkNotify reports true, one frame is run and painted as soon as the canvas is
        // shown, with exceptions ignored.
        if (GameCanvas.checkNotify()) {
            return;
        }
        super.showNotify();
        try {
            runFrame();
        } catch (Exception ex) {
        }
    }

    // Request a sound track, loading the sound system first if needed.
    static final void requestSound(int track, boolean menuTheme) {
        // Before any level (currentLevel 0 or less), tracks below menuTrack are ignored. Tracks
        // from menuTrack up play only when requested as the menu theme.
        if (currentLevel <= 0 && track < menuTrack) {
            return;
        }
        if (!menuTheme && track >= menuTrack) {
            return;
        }
        if (soundOn) {
            // On first use, loadingState 1 and a synchronous repaint show the loading text while
            // the sound system is created. The method then waits 3 s before requesting the track.
            if (SoundManager.instance == null) {
                loadingState = 1;
                NET_Lizard.game.repaint();
                NET_Lizard.game.serviceRepaints();
                SoundManager.create(NET_Lizard.game);
                try {
                    Thread.sleep(3000L);
                } catch (Exception ex) {
                }
            }
            // loopTrack is 0 when level music is on and -1 otherwise.
            if (levelMusicOn) {
                SoundManager.loopTrack = 0;
            } else {
                SoundManager.loopTrack = -1;
            }
            if (menuTheme) {
                track = menuTrack;
            }
            SoundManager.requestTrack(track);
            loadingState = -1;
        }
    }

    static final void trySound(int track) {
        // While level music is on, only track 0 and menu-range tracks are requested; effect tracks
        // between them are dropped.
        if (!levelMusicOn || track == 0 || track >= menuTrack) {
            requestSound(track, false);
        }
    }

    public static void shutdownSound() {
        SoundManager.shutdown();
    }

    public static void stopSounds() {
        SoundManager.stopAll();
    }

    static final void playShotSound(int weapon) {
        // Weapon numbers double as track numbers; weapon 0 plays nothing.
        if (weapon == 0) {
            return;
        }
        trySound(weapon);
    }

    // Draw the text shown while the sound system loads.
    static final void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        String[] lines = ResourceUtil.instance.wrapTextDefault(texts[29], font, 176, true);
        int lineH = font.computeLineHeight();
        // startY = centerX + ((centerY - lines * lineH) >> 1), so 2 lines of 10 px start at 88 +
        // 45 = 133. texts[13] is then drawn centred on the whole screen.
        int startY = centerX + (centerY - lines.length * lineH >> 1);
        for (int i = 0; i < lines.length; i++) {
            font.drawStringAt(g, lines[i], 176 - font.stringWidth(lines[i]) >> 1, startY + i * lineH, 20);
        }
        font.drawStringAt(g, texts[13], 176 - font.stringWidth(texts[13]) >> 1, 220 - font.computeLineHeight() >> 1, 20);
    }

    // Vibrate once (player hit, or vibration just switched on), if vibration is on.
    static final void vibrate() {
        if (vibrationOn) {
            try {
                SoundManager.vibrateAlert();
            } catch (Exception ex) {
            }
        }
    }

}
