/*
 * Runs a software-rendered 3D first-person shooter out of shared static state. Loaders parse
 * binary level, model, unit and image resources into rooms, portals, objects, actors and textures.
 * Each frame the view walks from the camera's room through portals, drawing room meshes and then
 * distance-sorted actors, objects, effects and projectiles. Gameplay methods trace shots through
 * rooms, damage actors and run doors, lifts, weapons and the camera. Positions are 16.16 fixed
 * point, and angles are whole degrees that index MathUtil's sine and cosine tables. The instance
 * side shows a splash image, decrypted with RC4 and checked with SHA-1, for a fixed run of frames,
 * then hands control to the MIDlet.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Index into routeRooms where friendly actors (skin below 3) respawn in respawnFallen.
     * resetState starts it one behind routeAheadIndex, at 0 and 1, and advanceRoute moves both
     * together, so it always trails by one.
     */
    static byte routeBehindIndex;
    /**
     * Index into routeRooms where enemies respawn. advanceRoute moves it on each time the player
     * enters routeRooms[routeAheadIndex].
     */
    static byte routeAheadIndex;
    /**
     * Level-specific switch state. On level 11, bits 1 and 2 record the two switches handled in
     * applyTriggers, and door 65 opens once both are set. On level 9, loadLevel sets it to 61 and
     * a nonzero value enables trigger 100. updateBodies also adds it each call to the pitch of
     * type-29 objects, spinning them.
     */
    static byte cursor;
    static int[][] weaponPalettes;
    static byte[][] weaponPixels;
    /**
     * Accumulator for regenerateEnergy. It gains 2 per call and wraps at 17, so the player regains
     * one health point every ninth call.
     */
    static short fadeLevel;
    static int[] planeNormals;
    /**
     * Sprite ids per effect type. addEffect sets an effect's life to the list length plus one, and
     * renderSprites draws entry life - 1, so the entry shown moves from the end of the list toward
     * its start as the life counts down.
     */
    private static final int[][] effectFrames;
    /**
     * Model per object type. loadObjectFrames fills only the types marked in modelUsed, so other
     * entries stay null.
     */
    static Frame[] frames;
    /**
     * Level objects in room order. Each room owns the slice firstObject..objectEnd, which
     * updateDoors relies on to find a door's two leaves.
     */
    static FrameState[] objects;
    /**
     * Portals between rooms. Each knows its two rooms, its four corners and its axis, and carries
     * a seen flag that stops it being queued twice in one traversal.
     */
    static PolygonClipper[] portals;
    /**
     * Per-room geometry: bounding box, vertices, faces, clip planes, portal list and object slice.
     * doorStates and doorCenters use the same index.
     */
    static StateBuffer[] rooms;
    /**
     * Unit meshes per actor kind 0..4. Actors point at these arrays by reference through
     * applyFrameSets, so a change to a set's pose arrays reaches every actor of that kind.
     */
    static TileMap[] frameSets;
    /**
     * Actor slot 0 is the player. In multiplayer, loadLevel adds one more slot at the end, which
     * updateLifts and respawnFallen treat specially.
     */
    static GameState[] actors;
    /**
     * Packed resource-name data. ResourceUtil.unpackString turns it into the prefix used for
     * texture resources, with the texture index appended in loadTextures.
     */
    static final int[] fogColors;
    /**
     * Packed name of the sprite-atlas resource read in loadTextures.
     */
    static final int[] skyColors;
    /**
     * Packed prefix of the weapon image resources, with indices 1..11 appended in
     * loadWeaponImages.
     */
    static final int[] groundColors;
    static int brightness;
    /**
     * Number of textures loadTextures attempted for the current level, counted even when a read
     * fails.
     */
    static byte loadedTextureCount;
    /**
     * Spare rounds per weapon 0..6. takeRound refills the clip from these, and pickUpWeapon caps
     * them at maxReserveAmmo.
     */
    static byte[] reserveAmmo;
    // the level's spawn list: rooms along the player's route
    static byte[] routeRooms;
    /**
     * Rounds loaded per weapon. takeRound spends one per shot and refills from reserveAmmo when
     * the clip is empty.
     */
    static byte[] clipAmmo;
    /**
     * Direction of the death-camera orbit distance, either +1 or -1. updateDeathCamera flips it at
     * the 200 and 500 limits.
     */
    static byte deathCameraDistanceStep;
    /**
     * Added to weapon 6's sprite index in drawWeapon, indexed by the current fireCooldown.
     */
    static final byte[] weapon6FireFrameOffsets;
    static final short[] spriteHeights;
    /**
     * Position scale pairs (x, y) for weapon 6, indexed by fireCooldown << 1. They replace
     * weaponPositions while that weapon is drawn.
     */
    static final short[] weapon6FirePositions;
    /**
     * Height in whole units, per actor kind, of the point markAimZone projects to decide whether
     * auto-aim should tilt up or down.
     */
    static final byte[] aimPointHeights;
    static byte[] inventory;
    /**
     * Per-actor screen zone from markAimZone: 0 not drawn, 1 below the middle row, 2 above it, 3
     * across it. autoAim reads and clears these.
     */
    static byte[] aimZones;
    /**
     * Pairs subtracted from the weapon position per reloadTimer value, while the extra reload
     * sprite 11 is drawn for weapon 3.
     */
    static final short[] weapon3ReloadOffsets;
    /**
     * Trigger within the player's reach, chosen by updateNearbyInteraction. Positive values name
     * doors or switches, negative values name lifts, and 0 means none. applyTriggers acts on it.
     */
    static byte nearbyTrigger;
    /**
     * Weapon lower and raise counter. selectNextWeapon sets it to 8, tickWeaponSwap counts it down
     * and switches weapon at 4, and tickReload pushes it up to 4 while reloading. drawWeapon turns
     * it into a vertical offset.
     */
    static byte weaponLowerStep;
    /**
     * Weapon that becomes current when tickWeaponSwap's counter reaches 4.
     */
    static int nextWeapon;
    /**
     * reciprocal16[i] = 65536 / i for i in 1..440, with entry 0 left at 0. bounceFragment uses it
     * to normalise a velocity by its speed, which is capped at 100.
     */
    static int[] reciprocal16;
    /**
     * True during a networked match. It adds an actor slot in loadLevel and changes how exits and
     * lifts are handled.
     */
    static boolean multiplayer;
    /**
     * Atlas sprite rectangles from loadAtlasRegions: six unsigned bytes per region, of which
     * loadTextures uses x, y, width and height.
     */
    static short[][] atlasRegions;
    /**
     * Ticks between shots per weapon, loaded into fireCooldown when a shot fires.
     */
    static final byte[] fireDelays;
    /**
     * Frame buffer 176 pixels wide. allocateScreenPixels sizes it to 27104 ints, which is 176 by
     * 154.
     */
    static int[] screenPixels;
    /**
     * Current orbit radius of the death camera. It swings between about 200 and 500 in steps of
     * 10.
     */
    static short deathCameraDistance;
    static int[] reciprocal18;
    static short messageTimer;
    /**
     * Number of ints written to roomQueue this frame. Entries are five ints each, so it always
     * moves in steps of 5 and finishFrame resets it to 0.
     */
    static int clipRectCount;
    /**
     * Queue of visible rooms. Each entry holds four clip offsets (top, bottom, left, right,
     * measured from the view center) followed by a room index. Its 200 ints hold 40 entries.
     */
    static int[] roomQueue;
    /**
     * True for the frame a shot is fired. It lights the player fully and brightens walls and
     * objects near flashX, flashY.
     */
    static boolean muzzleFlash;
    static short bossHealth;
    /**
     * Ten scratch vectors. Shot traces use 0..3, orderSquad reads 9 as the look target, and
     * renderers use them as clipped output vertices.
     */
    static Vec3[] vectors;
    /**
     * Scratch ints shared by several callers: sort keys in collectDrawables and particle or shot
     * parameters for MathUtil.initParticle. Its size is 65 + actorCount + objectCount.
     */
    static int[] drawDistances;
    static int[] spriteDelays;
    /**
     * Ten scratch vectors used as clip input, both for face vertices and for portal corners.
     */
    static Vec3[] effectPool;
    /**
     * Index of the object the player views and fires from, or -1 in normal play. updatePlayerView
     * switches to updateViewAngle while it is set.
     */
    static byte focusIndex;
    static int currentTexture;
    /**
     * Scratch ints shared by several callers: the draw indices sorted by collectDrawables and the
     * start position handed to MathUtil.initParticle.
     */
    static int[] drawList;
    /**
     * Face order written by the depth sorters and read back to front by renderSprites. It has 206
     * entries.
     */
    static int[] yOffsets;
    /**
     * Last four objects destroyed by shots, newest first, with -1 for an empty entry. pushRecent
     * fills it.
     */
    static byte[] destroyedObjects;
    /**
     * Four id slots that enterLevel fills with -1.
     */
    static byte[] soundIds;
    /**
     * Trigger value last handled by applyTriggers. On levels 10 and 11 it holds the rewritten lift
     * index rather than the raw trigger.
     */
    static byte appliedTrigger;
    static byte selectedItem;
    static byte alertLevel;
    /**
     * Starting health per actor kind, used by loadLevel and initBody. For example, kind 3 starts
     * with 1024 and the player, kind 0, with 100.
     */
    static final short[] initDelays;
    /**
     * Lift records as triples of object index, step count and direction (1 up, -1 down, 0 idle).
     * loadObjectFrames builds it from objects of type 40..43.
     */
    static short[] liftTable;
    static int lightCount;
    /**
     * Static light positions in whole units as x, y, z triples, lightCount of them.
     * updatePlayerLight reads them.
     */
    static short[] lightPoints;
    static boolean freeLook;
    /**
     * Object types that appear in the level. loadObjectFrames reads models only for these. It is
     * nulled by clearFlags after loading.
     */
    static boolean[] modelUsed;
    /**
     * Sixteen x, y, z triples in whole units: the reach points of level 11's lifts checked in
     * updateNearbyInteraction.
     */
    static final short[] itemPositions;
    /**
     * Texture indices referenced by room faces, objects, units or actor skins. loadTextures reads
     * only these.
     */
    static boolean[] textureUsed;
    /**
     * Actor kinds present in the level, so loadUnitFrames reads only those unit meshes.
     */
    static boolean[] unitKindUsed;
    static byte ambientLight;
    static byte minLight;
    /**
     * Cap on reserveAmmo per weapon, applied when picking up a weapon the player already owns.
     */
    static final byte[] maxReserveAmmo;
    /**
     * Rounds per clip per weapon. Weapons 0 and 6 have 0.
     */
    static final byte[] clipSizes;
    /**
     * View-space vertex buffer of 618 ints (206 x, y, z triples), filled by the MathUtil
     * transforms.
     */
    static int[] viewVertices;
    static byte flashTimer;
    /**
     * Forward and sideways pairs placing weapon 3 in a kind-2 actor's hand, indexed by animation
     * frame minus 20.
     */
    static final byte[] lowWeapon3Offsets;
    /**
     * Forward and sideways pairs for weapon 1 held by a kind-2 actor, indexed by animation frame
     * minus 10.
     */
    static final byte[] lowWeapon1Offsets;
    /**
     * Forward offsets for weapon 4 held by a kind-2 actor. attachNodeToActor reads only even steps
     * below 10.
     */
    static final byte[] lowWeapon4Offsets;
    /**
     * Forward and sideways pairs for weapon 2 held by a kind-2 actor, indexed by animation frame
     * minus 20.
     */
    static final byte[] lowWeapon2Offsets;
    static boolean levelComplete;
    static String[][] messagePages;
    public static Random random;
    /**
     * Countdown for tickFlash's red tint, set to 15 when the player boards a vehicle. emitParticle
     * also steps it as a rolling counter to vary fragment models.
     */
    static byte alarmLevel;
    /**
     * Rolling counter that emitParticle uses to cycle gore fragments through models 44..51.
     */
    static byte shakeTimer;
    static short timeLeft;
    static byte pickupTimer;
    static byte hitFlash;
    static byte damageDirection;
    /**
     * First drawList value that denotes an object. resetState sets it to the actor count.
     */
    static int objectDrawBase;
    /**
     * Reusable object used to draw fragments, projectiles and held weapons. Its type, geometry and
     * pose are overwritten before each use.
     */
    static FrameState currentObject;
    static int cameraShake;
    static short objectCount;
    /**
     * Projection distance in pixels. It equals the 176-pixel view width, and markAimZone divides
     * by view z with it.
     */
    static int projectionScale;
    static int cellSizeFixed;
    /**
     * Per room, the resting coordinate in whole units around which a door's leaves slide.
     */
    static short[] doorCenters;
    /**
     * Per room: 10 locked, 0 open or moving, 1 fully closed. A nonzero value is also set by
     * loadLevel for every room holding a door leaf.
     */
    static byte[] doorStates;
    /**
     * Palette per texture index, matching textures.
     */
    static int[][] texturePalettes;
    /**
     * Scratch palette of up to 128 entries that drawSprite fills with the weapon palette shaded by
     * the player's light.
     */
    static int[] shadedPixels;
    /**
     * Palette shared by all atlas sprites.
     */
    static int[] atlasPalette;
    static final byte[] enemyCounts;
    static final short[] weapon1ReloadOffsets;
    /**
     * View-space clip planes for the whole screen: near, top, bottom, right, left.
     */
    static final int[][] screenPlanes;
    /**
     * Portal most recently crossed by the shot being traced, or -1. It is passed back to
     * MathUtil.crossedPortal so the trace does not recross the same portal.
     */
    static short tracePortal;
    static final int[] screenClipRect;
    /**
     * Level values read first by loadLevel. Entry 0 is the exit room checked in checkLevelExit.
     */
    static byte[] blockers;
    /**
     * Spread added per shot, per weapon. addSpread caps the total at 15.
     */
    static final byte[] spreadPerShot;
    /**
     * Ticks left in the current reload. takeRound sets it to 20.
     */
    static byte reloadTimer;
    static final int[] triangleOffsets;
    static byte comboCount;
    static final short[] lightPositions;
    static final short[] spawnCoords;
    /**
     * Five bytes per object of type 31: object index, room, an unset byte, then 0 and 1.
     */
    static byte[] turretTable;
    /**
     * Pitch per type-31 object, sized to match turretTable.
     */
    static short[] turretPitches;
    static short traceRoom;
    /**
     * Room holding the camera. It is the root of the portal traversal.
     */
    static int cameraRoom;
    static short roomCount;
    /**
     * Sway phase in degrees. It gains 6 per frame, and drawWeapon reads it at two and three times
     * speed.
     */
    static short weaponSwayAngle;
    /**
     * Pitch turn velocity. pitchUp and pitchDown build it up, and the view updates decay it toward
     * 0.
     */
    static int pitchSpeed;
    /**
     * Yaw turn velocity, built by turnLeft and turnRight when inertia is on and decayed toward 0
     * each view update.
     */
    static int yawSpeed;
    static int elapsedTicks;
    static int deathTimer;
    /**
     * Camera pitch in degrees. In free view it is clamped to 180..359 and eased toward restPitch.
     */
    static int cameraPitch;
    /**
     * Pitch the camera settles back to. loadLevel sets it to 270, and the rest-pitch methods move
     * it by 2 within 180..359.
     */
    static int restPitch;
    /**
     * Camera yaw in degrees, kept in 0..359 after each view update.
     */
    static int cameraYaw;
    /**
     * Camera position in 16.16 world units, placed 70 units above the viewed actor's feet.
     */
    static int[] cameraPos;
    /**
     * Forward distance and height pairs placing weapon 3 for kind 0 and 1 actors, indexed by
     * animation frame minus 8.
     */
    static final int[] weapon3Offsets;
    /**
     * Forward distance and height pairs placing weapon 1 for kind 0 and 1 actors, indexed by
     * animation frames 0..7.
     */
    static final int[] weapon1Offsets;
    /**
     * Forward distance pairs placing weapon 4 for kind 0 and 1 actors. attachNodeToActor uses a
     * fixed height instead of the second value.
     */
    static final int[] weapon4Offsets;
    /**
     * Forward distance and height pairs placing weapon 2 for kind 0 and 1 actors, indexed by
     * animation frame minus 8.
     */
    static final int[] weapon2Offsets;
    /**
     * Fifty slots of 13 ints for shots, particles and fragments. As read here: 0..2 position in
     * 16.16; 3..5 velocity or direction; 6 remaining life, where 0 marks a free slot; 7 room; 8
     * shooter index in bits 8..15 with a speed shift or radius in the low byte; 9 kind; 10 damage
     * and shot type; 11 packed pitch and yaw or a color.
     */
    static int[][] projectiles;
    /**
     * First drawList value that denotes a projectile slot. It lies 15 past effectDrawBase.
     */
    static int projectileDrawBase;
    static final int[] weaponColors;
    /**
     * Ticks until the player may fire again. Weapons 2 and 6 also use it to pick their firing
     * frame.
     */
    static byte fireCooldown;
    /**
     * Damage per shot by weapon, stored in bits 8..15 of the shot kind and read back by
     * damageActor.
     */
    static final byte[] shotDamage;
    /**
     * Speed shift per weapon. Shot velocity is scaled by 2 to the shift, and updateProjectile uses
     * 1 shifted by it as the hit radius.
     */
    static final byte[] shotSpeedShifts;
    /**
     * Sprite index for weapon 2, indexed by fireCooldown >> 1. With fireDelays[2] = 9, the
     * cooldown maps to entries 0..4.
     */
    static final byte[] weapon2FireFrames;
    /**
     * Life in ticks per weapon's shot. It is loaded into the slot's life counter.
     */
    static final short[] shotLifetimes;
    /**
     * Number of projectile slots with nonzero life. decayEffects-style walks stop once they have
     * seen this many.
     */
    static short projectileCount;
    static boolean velocityChanged;
    /**
     * 1 where the player owns the weapon. Slot 0 is always owned.
     */
    static byte[] weaponOwned;
    /**
     * Position of the weapon-cycling cursor used by selectNextWeapon, in 0..4.
     */
    static byte weaponCycleIndex;
    /**
     * Screen position scales per weapon as (x, y) pairs. drawSprite maps 256 to the right or
     * bottom edge and 128 to the middle.
     */
    static final short[] weaponPositions;
    /**
     * Horizontal weapon kick in -70..70, added to the sprite position and decayed by 5 per frame.
     */
    static byte recoilX;
    /**
     * Vertical weapon kick in -40..40, added to the sprite position and decayed by 5 per frame.
     */
    static byte recoilY;
    /**
     * First drawList value that denotes an effect row. It lies objectCount past objectDrawBase.
     */
    static int effectDrawBase;
    /**
     * Fifteen effect rows of x, y, z (16.16), type, remaining life (0 free) and room.
     */
    static int[][] effectTable;
    /**
     * Number of live effect rows. addEffect refuses new effects at 15.
     */
    static short effectCount;
    static byte terminalIndex;
    static boolean vibrationEnabled;
    /**
     * Room texture coordinates as u, v pairs, scaled by 64/100 in loadLevel. Faces store offsets
     * into this array.
     */
    static short[] texCoords;
    /**
     * Pixel indices per texture, from extractImage.
     */
    static byte[][] textures;
    /**
     * Pixel data per atlas region, cut out of the atlas image.
     */
    static byte[][] atlasSprites;
    /**
     * Set by turnLeft and turnRight when a yaw key acts this frame. While set, yaw speed decays by
     * 1 instead of 8. The view update clears it.
     */
    static boolean yawKeyHeld;
    /**
     * Set by pitchUp and pitchDown when a pitch key acts this frame, giving slow decay. It is
     * cleared each view update.
     */
    static boolean pitchKeyHeld;
    static short actorCount;
    /**
     * Scratch direction written by MathUtil.setDirection before each shot, particle or fragment.
     */
    static int[] dirVector;
    /**
     * Set by movement code to make the view bob this frame. updateViewBob clears it.
     */
    static boolean viewBobbing;
    /**
     * Current bob height in whole units. It lifts the camera and, multiplied by 4, lowers the
     * weapon sprite.
     */
    static byte viewBob;
    /**
     * Bob step per frame. It is 4 in size, and its sign flips at the 0 and 16 limits.
     */
    static byte viewBobStep;
    static int currentWeapon;
    /**
     * Weapon image width, height and header byte 4 per image index, from readFrameValue.
     */
    static short[][] weaponImageSizes;
    static short viewBrightness;
    /**
     * Left edge last computed by drawSprite before clipping.
     */
    static short drawX;
    /**
     * World x of the last player shot, used to light nearby faces and objects during a muzzle
     * flash.
     */
    static int flashX;
    /**
     * Top edge last computed by drawSprite before clipping.
     */
    static short drawY;
    static int flashY;
    static int flashZ;
    // round-robin index of the actor pushed apart from the others this frame
    static int pushApartIndex;
    // frames until the next respawn try
    static short respawnDelay;
    static int cameraDistance;
    /**
     * Twenty strings filled by loadStrings with the decimal text of 4-byte values. paint then
     * passes them through decodeString one per call.
     */
    private static String[] encodedStrings;
    /**
     * Packed resource read in the static block. loadStrings replaces it with the decrypted bytes
     * and then drops it.
     */
    private static byte[] data;
    /**
     * How many encodedStrings entries paint has decoded so far, up to 20.
     */
    private int stringsDecoded = 0;
    /**
     * Frame period of the splash thread in milliseconds.
     */
    private int frameDelayMs = 64;
    /**
     * Splash length. It is reached after 2048 / 64 = 32 shown frames, because run counts only
     * frames shown.
     */
    private long totalRunMs = 2048L;
    private static long elapsedMs = 0L;
    private static MIDlet midlet = null;
    private Image image = null;
    /**
     * Required first byte of the encrypted blob in decryptData.
     */
    private byte cipherFlag = 2;
    /**
     * RC4 permutation, set up by initKeyState and advanced by rc4Crypt.
     */
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 i index, kept between rc4Crypt calls.
     */
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values H0..H4, set by resetSha1 and updated by processBlock.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Number of message bits already compressed. It grows by 512 per block and feeds the length
     * field in finishDigest.
     */
    private long shaByteCount;
    /**
     * Bytes waiting in shaBuffer for a full 64-byte block.
     */
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Becomes 1 when the splash run ends. Until then timeNow returns 0, loadResource and
     * getCurrentDisplayable return null, and paint draws the splash.
     */
    private static int counter = 0;
    private static int decoyInt0 = 1513334237;
    private static long decoyLong1 = 19526;
    private static int decoyInt2 = -1987871310;
    private static long decoyLong3 = 420348316;
    private static int decoyInt4 = 1060761828;
    private static long decoyLong5 = -1340827931;
    private static int decoyInt6 = 3172692;
    private static long decoyLong7 = 19526;
    private static int decoyInt8 = 19526;
    /**
     * Value compared by verifyChecksumNine.
     */
    private static long checksumNine = 19526L;
    private static int decoyInt10 = 19526;
    private static long decoyLong11 = 19526;
    private static int decoyInt12 = 19526;
    /**
     * Value compared by checkNotify.
     */
    private static long checksumThirteen = 466702828L;
    private static int decoyInt14 = 19526;
    /**
     * Value compared by verifyChecksumFifteen.
     */
    private static long checksumFifteen = 3172692L;
    private static int decoyInt16 = -1987871310;
    private static long decoyLong17 = 19526;
    private static int decoyInt18 = 19526;
    private static long decoyLong19 = 420348316;
    /**
     * Index of the actor respawnFallen last brought back.
     */
    static byte activeIndex;


    static {
        // Twenty string slots and a 20778-byte buffer for the packed splash resource.
        encodedStrings = new String[20];
        data = new byte[20778];
        counter = 0;
        random = new Random();
        multiplayer = false;
        triangleOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0, 1, 2,
                0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3, 4,
                5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        // The projection scale equals the 176-pixel view width. cellSizeFixed holds the same
        // number in 16.16 form.
        projectionScale = 176;
        cellSizeFixed = 176 << 16;
        screenClipRect = new int[]{76, 77, 88, 89};
        // Near plane first, then top, bottom, right and left edge planes. Their third terms are
        // the pixel extents from the view center (88, 76) of a 176 by 152 view. finishFrame builds
        // the same shape with portal offsets in those places.
        screenPlanes = new int[][]{{0, 0, projectionScale}, {0, -projectionScale, 76}, {0, projectionScale, 77}, {projectionScale, 0, 88}, {-projectionScale, 0, 89}};
        cameraRoom = 0;
        cameraShake = 0;
        clipRectCount = 0;
        // Eleven effect types. Type 0 lists four sprites (3, 2, 1, 0), and type 10 lists four as
        // two pairs.
        effectFrames = new int[][]{{3, 2, 1, 0}, {6, 6}, {4}, {5}, {8, 7}, {9}, {10}, {11}, {12}, {13}, {8, 8, 7, 7}};
        currentWeapon = 0;
        weaponCycleIndex = 0;
        nextWeapon = 0;
        muzzleFlash = false;
        // Per-weapon tables indexed 0..6: fire delay, ownership (only slot 0 at start), loaded and
        // spare rounds, clip size, reserve cap and spread per shot.
        fireDelays = new byte[]{6, 4, 9, 2, 20, 4, 5};
        weaponOwned = new byte[]{1, 0, 0, 0, 0, 0, 0};
        clipAmmo = new byte[]{0, 0, 0, 0, 0, 0, 0};
        reserveAmmo = new byte[]{0, 0, 0, 0, 0, 0, 0};
        clipSizes = new byte[]{0, 9, 5, 30, 5, 10, 0};
        maxReserveAmmo = new byte[]{0, 72, 50, 120, 30, 50, 0};
        spreadPerShot = new byte[]{0, 7, 11, 4, 6, 7, 0};
        fireCooldown = 0;
        recoilX = 0;
        recoilY = 0;
        // Fourteen scales as seven (x, y) pairs. Weapon 0 sits at (128, 256), centered at the
        // bottom, and the others at (256, 256), so the sprite's right and bottom edges meet the
        // screen's.
        weaponPositions = new short[]{128, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256};
        spriteHeights = new short[]{128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130};
        // Twenty (x, y) pairs subtracted from weapon 1's position while sprite 10 plays its
        // reload, indexed by reloadTimer << 1.
        weapon1ReloadOffsets = new short[]{70, 0, 70, 0, 70, 0, 90, 40, 100, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255, 200,
                255, 200, 255, 200, 255, 150, 255, 150, 255, 150, 200, 150, 150, 90, 80, 80, 0, 70, 0};
        weapon3ReloadOffsets = new short[]{120, 10, 120, 20, 120, 30, 140, 40, 160, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255,
                200, 255, 200, 255, 200, 255, 150, 255, 150, 255, 170, 200, 170, 150, 160, 80, 140, 10, 120, 10};
        enemyCounts = new byte[]{5, 5, 5, 5, 5, 5};
        // Nine speed shifts. Index 1 (shift 6) is also used for turret shots.
        shotSpeedShifts = new byte[]{2, 6, 6, 9, 9, 6, 6, 2, 2};
        // Five (x, y) scale pairs for weapon 6's firing frames.
        weapon6FirePositions = new short[]{128, 256, 64, 200, 0, 256, 230, 256, 256, 256};
        weapon6FireFrameOffsets = new byte[]{0, 2, 2, 2, 1};
        viewBob = 0;
        viewBobStep = 4;
        weaponSwayAngle = 0;
        freeLook = false;
        // Five sprite ids for weapon 2 across its fire cooldown.
        weapon2FireFrames = new byte[]{8, 10, 10, 11, 8};
        weaponColors = new int[]{0, 16776960, 16776960, 16776960, 16776960, 255, 0};
        // Shot lifetimes in ticks. Index 4, with 70 ticks, is the weapon that fires rockets.
        shotLifetimes = new short[]{2, 8, 7, 6, 70, 8, 2};
        // Damage per weapon. Entry 6 is 127, the most a signed byte holds.
        shotDamage = new byte[]{20, 20, 30, 20, 120, 60, 127};
        // Eight starting health values, indexed by actor kind.
        initDelays = new short[]{100, 100, 100, 1024, 80, 2000, 100, 2500};
        // Eight aim-point heights. Kinds 1 and 2 are aimed at 70 units up; other kinds are aimed
        // at their feet.
        aimPointHeights = new byte[]{0, 70, 70, 0, 0, 0, 0, 0};
        viewBrightness = 255;
        cursor = 0;
        appliedTrigger = 0;
        shakeTimer = 0;
        alarmLevel = 0;
        // Packed name data, each read only through ResourceUtil.unpackString.
        fogColors = new int[]{1999599360};
        skyColors = new int[]{796209152};
        groundColors = new int[]{1718616064};
        vibrationEnabled = false;
        // Forty-eight coordinates, 16 triples, read only by the level 11 branch of
        // updateNearbyInteraction.
        itemPositions = new short[]{3290, -1650, 135, 1050, 4790, 3430, 1050, -1190, 4642, 1050, 2390, 5857, 3590, 300, 7049, 750,
                2690, 9142, -750, 2690, 9142, -2690, 750, 9142, -750, -2690, 9125, 1050, -2955, 9137, 2840, -1200, 9149,
                750, 2690, 10055, -750, 2690, 10055, -2690, 750, 10055, -750, -2690, 10038, 1050, -2955, 10050};
        fadeLevel = 0;
        terminalIndex = 0;
        focusIndex = -1;
        hitFlash = 0;
        comboCount = 0;
        messageTimer = 0;
        flashTimer = 0;
        ambientLight = 50;
        minLight = 30;
        spawnCoords = new short[]{-2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014};
        lightPositions = new short[]{2100, -1800, 3600, 0, 0, 1500};
        selectedItem = -1;
        levelComplete = false;
        yawSpeed = 0;
        pitchSpeed = 0;
        yawKeyHeld = false;
        pitchKeyHeld = false;
        // Start the death-camera orbit at radius 490, growing by 10 per call, so it turns back at
        // 500 on the next call.
        deathCameraDistanceStep = 1;
        deathCameraDistance = 490;
        elapsedTicks = 0;
        deathTimer = 0;
        // Eight (distance, height) pairs per table, one per animation frame. Weapon 4's heights
        // are 16.16 numbers rather than whole units.
        weapon1Offsets = new int[]{119, 176, 119, 174, 119, 176, 123, 176, 120, 178, 123, 178, 126, 178, 122, 178};
        weapon2Offsets = new int[]{66, 183, 69, 182, 71, 181, 74, 177, 68, 183, 72, 180, 74, 179, 66, 182};
        weapon3Offsets = new int[]{51, 176, 55, 177, 59, 176, 62, 175, 56, 178, 59, 177, 64, 175, 55, 178};
        weapon4Offsets = new int[]{56, 12124160, 59, 12124160, 62, 12058624, 65, 11993088, 58, 12124160, 62, 11993088, 65, 11927552,
                59, 12124160};
        // Offsets for kind-2 actors. Weapons 1..3 use (forward, sideways) pairs and weapon 4 lists
        // forward values only.
        lowWeapon4Offsets = new byte[]{53, 53, 50, 48, 46, 46, 48, 52, 56, 58};
        lowWeapon1Offsets = new byte[]{110, -5, 110, -5, 109, -7, 109, -9, 109, -8, 111, -4, 111, -2, 111, -2, 111, -2, 111, -5};
        lowWeapon2Offsets = new byte[]{85, -15, 75, -15, 74, -15, 73, -17, 73, -18, 73, -18, 75, -18, 78, -16, 81, -15, 82, -13};
        lowWeapon3Offsets = new byte[]{67, -14, 57, -14, 54, -14, 54, -16, 53, -17, 53, -18, 54, -16, 55, -15, 56, -13, 57, -12};
        Object placeholder = null;
        byte[] buffer = new byte[20778];
        // Load the packed resource data; a missing resource leaves the buffer empty.
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception exception) {}
    }

    public GameCanvas() {}

    /**
     * Hits every enabled actor of kind 0..2 within 500 units of center, when
     * CreatureAi.canSeePoint allows, with damage (250000 - d²) >> 10. That is 244 at the center
     * and (250000 - 90000) >> 10 = 156 at 300 units. The second argument goes straight to
     * canSeePoint; the callers here pass the blast's room. Dead but still enabled bodies are hit
     * too, so their health can fall below -30 and explodeActor removes them.
     */
    static void applyBlastDamage(Vec3 center, short owner) {
        // Starting at 1 under the god-mode cheat leaves the player, actor 0, untouched.
        for (int index = MenuView.godModeCheat ? 1 : 0; index < actorCount; index++) {
            GameState actor = actors[index];
            if (actor.enabled && actor.kind <= 2) {
                int dx = actor.x - center.x >> 16;
                int dy = actor.y - center.y >> 16;
                int dz = actor.z - center.z >> 16;
                int distanceSq = dx * dx + dy * dy + dz * dz;
                if (distanceSq < 250000 && CreatureAi.canSeePoint(actors[index], center, owner)) {
                    // Distances are squared whole units, so the falloff is quadratic and reaches
                    // zero at exactly 500 units.
                    actor.health -= 250000 - distanceSq >> 10;
                    if (actor.health < 0) {
                        actor.dead = true;
                        actor.animation = 7;
                        // A negative dot product of the direction to the blast with the actor's
                        // facing means the blast came from behind, which picks death animation 8
                        // instead of 7.
                        if ((center.x - actor.x >> 16) * actor.facing[0] + (center.y - actor.y >> 16) * actor.facing[1] < 0) {
                            actor.animation = 8;
                        }
                        if (actor.kind == 2) {
                            actor.animation = 6;
                        }
                        actor.animFrame = 0;
                        explodeActor(actor, true);
                    }
                }
            }
        }
    }

    /**
     * Starts an effect in the first row whose life is 0 or less. The early return at 15 live
     * effects guarantees a free row, as long as effectCount matches the rows in use.
     */
    public static final void addEffect(int x, int y, int z, byte type, short room) {
        if (effectCount >= 15) {
            return;
        }
        int[][] effectTable = GameCanvas.effectTable;
        int slot = 0;
        effectCount++;
        while (true) {
            if (effectTable[slot][4] <= 0) {
                effectTable[slot][0] = x;
                effectTable[slot][1] = y;
                effectTable[slot][2] = z;
                effectTable[slot][3] = type;
                // Life is one more than the frame count, so renderSprites' index life - 1 stays
                // inside the frame list while the effect is alive.
                effectTable[slot][4] = effectFrames[type].length + 1;
                effectTable[slot][5] = room;
                return;
            }
            slot++;
        }
    }

    /**
     * Advances all 50 projectile slots once. A slot whose life reaches 0 is freed. Fragments (kind
     * -2000 or below) bounce through bounceFragment, and everything else moves through
     * stepParticle, which may also free the slot on impact.
     */
    public static final void tickEffects() {
        int[][] slots = projectiles;
        for (int index = 49; index >= 0; index--) {
            int[] slot = slots[index];
            if (slot[6] != 0) {
                slot[6]--;
                if (slot[6] == 0) {
                    projectileCount--;
                } else if (slot[9] <= -2000) {
                    bounceFragment(slot);
                } else {
                    stepParticle(slot);
                }
            }
        }
    }

    /**
     * Counts down each live effect row. The walk stops after seeing effectCount live rows. An
     * expiring row lowers effectCount and is not counted, and the loop then passes over it as a
     * free row on the next iteration.
     */
    public static final void decayEffects() {
        int[][] effectTable = GameCanvas.effectTable;
        int counted = 0;
        int slot = 0;
        while (counted < effectCount) {
            if (effectTable[slot][4] <= 0) {
                slot++;
                continue;
            }
            effectTable[slot][4]--;
            if (effectTable[slot][4] <= 0) {
                effectCount--;
                continue;
            }
            counted++;
            slot++;
        }
    }

    /**
     * Traces one shot's segment (vectors[0] to vectors[1], in whole units, from setupRay) room by
     * room. findHitObject first cuts the segment back to any object it strikes, so the actor tests
     * only see the part before that object. If an actor is struck, the impact is handled and the
     * slot freed. Otherwise an object hit goes to hitObject, or crossPortal moves the trace into
     * the next room and the loop repeats.
     */
    static void updateProjectile(int[] shot, Vec3[] vectors) {
        int hit = 0;
        GameState[] actorList = actors;
        Vec3 probe = vectors[2];
        Vec3 start = vectors[0];
        Vec3 end = vectors[1];
        int shooter = shot[8] >> 8 & 0xff;
        traceRoom = (short) shot[7];
        int radius;
        // Kind -2 stores its radius directly in the low byte. Other kinds store a shift, so a
        // shift of 6 gives a radius of 64.
        if (shot[9] == -2) {
            radius = shot[8] & 0xff;
        } else {
            radius = 1 << (shot[8] & 0xff);
        }
        tracePortal = -1;
        do {
            int target = findHitObject(shot, vectors, tracePortal);
            for (int index = 0; index < actorCount; index++) {
                GameState actor = actorList[index];
                // Tested actors must be in the room being traced, not dead and not the shooter.
                // Disabled actors count only while their phase is 0.
                if (actor.room == traceRoom && !actor.dead && shooter != index && (actor.enabled || actor.phase == 0)) {
                    probe.x = actor.x >> 16;
                    probe.y = actor.y >> 16;
                    probe.z = actor.z >> 16;
                    probe.radius = radius;
                    // Each actor kind has its own hit shape in MathUtil.hitShapes. A later actor
                    // that also matches replaces the earlier target.
                    if (MathUtil.segmentHits(probe, MathUtil.hitShapes[actor.kind], start, end)) {
                        hit = 1;
                        target = index;
                    }
                }
            }
            if (hit != 0) {
                // From here the impact point in end is treated as 16.16, the form addEffect and
                // applyBlastDamage expect.
                end.x <<= 16;
                end.y <<= 16;
                end.z <<= 16;
                // Kind 3 gets the yellow burst instead of red sparks.
                if (actorList[target].kind != 3) {
                    for (int count = 0; count < 4; count++) {
                        emitSparks(end.x, end.y, end.z, traceRoom);
                    }
                } else {
                    for (int count = 0; count < 4; count++) {
                        emitBurst(end.x, end.y, end.z, traceRoom);
                    }
                }
                // Rockets (kind 1) explode with blast damage. Type-4 shots add only the explosion
                // sprite, and a hit on the player adds effect type 4.
                if (shot[9] == 1) {
                    addEffect(end.x, end.y, end.z, (byte) 0, traceRoom);
                    applyBlastDamage(end, traceRoom);
                } else {
                    if ((shot[10] & 0xff) == 4) {
                        addEffect(end.x, end.y, end.z, (byte) 0, traceRoom);
                    }
                    if (target == 0) {
                        addEffect(end.x, end.y, end.z, (byte) 4, traceRoom);
                    }
                }
                projectileCount--;
                shot[6] = 0;
                if (!actorList[target].dead) {
                    damageActor(actorList[target], shot, end);
                }
                return;
            }
            if (target != -1) {
                hitObject(shot, target, end);
                return;
            }
        } while (crossPortal(shot, start, end));
    }

    // Shifts the recent-event history by one and stores the newest entry at the front.
    static final void pushRecent(byte event, byte[] history) {
        // The oldest of the four entries falls off the end.
        for (int index = 2; index >= 0; index--) {
            destroyedObjects[index + 1] = destroyedObjects[index];
        }
        destroyedObjects[0] = event;
    }

    /**
     * Nudges camera pitch one degree toward the nearest enemy (skin above 2) that was drawn last
     * frame, using the zone markAimZone stored for it. Zone 1 raises the pitch value and zone 2
     * lowers it, while zone 3 leaves it alone. Every zone from index 1 up is cleared on the way.
     * Returns true when a candidate was found, or always in free-look mode, and the caller skips
     * easing back to the rest pitch in that case.
     */
    private static final boolean autoAim() {
        if (freeLook) {
            return true;
        }
        GameState[] actorList = actors;
        GameState player = actorList[0];
        int bestDistance = 0;
        byte bestFlag = 0;
        boolean found = false;
        for (int index = 1; index < actorCount; index++) {
            if (!actorList[index].dead && aimZones[index] > 0 && actorList[index].skin > 2) {
                GameState candidate = actorList[index];
                // Distance is Manhattan in 16.16 units, which only matters for comparison.
                int distance = Math.abs(candidate.x - player.x) + Math.abs(candidate.y - player.y) + Math.abs(candidate.z - player.z);
                if (!found) {
                    bestDistance = distance;
                    bestFlag = aimZones[index];
                    found = true;
                    aimZones[index] = 0;
                    continue;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestFlag = aimZones[index];
                }
            }
            aimZones[index] = 0;
        }
        if (bestFlag == 1) {
            cameraPitch++;
        }
        if (bestFlag == 2) {
            cameraPitch--;
        }
        return found;
    }

    /**
     * Orbits the camera around the dead player. The radius swings between 200 and 500 units in
     * steps of 10, and yaw advances 4 degrees per call, a full circle in 90 calls. To aim at the
     * body, the actor is moved to the camera position for turnPitchTowards and then put back with
     * its original coordinates.
     */
    static final void updateDeathCamera(GameState actor) {
        actor.flagged = true;
        actor.heldWeapon = (byte) currentWeapon;
        actor.yaw = (short) cameraYaw;
        actor.pitch = (short) cameraPitch;
        if (Math.abs(deathCameraDistance) >= 500 || Math.abs(deathCameraDistance) <= 200) {
            deathCameraDistanceStep = (byte) -deathCameraDistanceStep;
        }
        deathCameraDistance += deathCameraDistanceStep * 10;
        if (actor.currentPose == 20) {
            // Pose 20 sets the orbit center 160 units behind the body; other poses use 200 units
            // ahead. The camera rises 70 units (4587520 = 70 << 16).
            cameraPos[0] = actor.x - actor.facing[0] * 160 + MathUtil.sinTable[cameraYaw] * deathCameraDistance;
            cameraPos[1] = actor.y - actor.facing[1] * 160 + MathUtil.cosTable[cameraYaw] * deathCameraDistance;
            cameraPos[2] = actor.z + 4587520;
        } else {
            cameraPos[0] = actor.x + actor.facing[0] * 200 + MathUtil.sinTable[cameraYaw] * deathCameraDistance;
            cameraPos[1] = actor.y + actor.facing[1] * 200 + MathUtil.cosTable[cameraYaw] * deathCameraDistance;
            cameraPos[2] = actor.z + 4587520;
        }
        int savedX = actor.x;
        int savedY = actor.y;
        int groundZ = actor.z - MathUtil.eyeOffset[0];
        actor.x = cameraPos[0];
        actor.y = cameraPos[1];
        actor.z = cameraPos[2];
        CreatureAi.turnPitchTowards(actor, savedX, savedY, groundZ, 20);
        actor.x = savedX;
        actor.y = savedY;
        actor.z = groundZ + MathUtil.eyeOffset[0];
        cameraPitch = actor.pitch;
        MathUtil.keepCameraInRoom(cameraPos, cameraRoom);
        MathUtil.updateCameraRoom();
        cameraYaw += 4;
    }

    static final void copyPosition(GameState target, GameState source) {
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
        target.room = source.room;
    }

    /**
     * View update while the player mans an object (focusIndex set). The camera sits at the
     * object's position. The yaw and pitch speeds decay by 1 per call while the key is held and by
     * 8 once it is released. Pitch is limited to 210..329, narrower than free view. Both key flags
     * are cleared at the end, so the turn methods must set them again each frame.
     */
    static final void updateViewAngle() {
        FrameState view = objects[focusIndex];
        cameraPos[0] = view.posX;
        cameraPos[1] = view.posY;
        cameraPos[2] = view.posZ;
        MathUtil.updateCameraRoom();
        if (yawSpeed > 0) {
            if (yawKeyHeld) {
                yawSpeed--;
            } else {
                yawSpeed -= 8;
                if (yawSpeed < 0) {
                    yawSpeed = 0;
                }
            }
        }
        if (yawSpeed < 0) {
            if (yawKeyHeld) {
                yawSpeed++;
            } else {
                yawSpeed += 8;
                if (yawSpeed > 0) {
                    yawSpeed = 0;
                }
            }
        }
        if (pitchSpeed > 0) {
            if (pitchKeyHeld) {
                pitchSpeed--;
            } else {
                pitchSpeed -= 8;
                if (pitchSpeed < 0) {
                    pitchSpeed = 0;
                }
            }
        }
        if (pitchSpeed < 0) {
            if (pitchKeyHeld) {
                pitchSpeed++;
            } else {
                pitchSpeed += 8;
                if (pitchSpeed > 0) {
                    pitchSpeed = 0;
                }
            }
        }
        // Scripted sequences freeze turning but still let speeds decay.
        if (!ScriptRunner.running) {
            view.yaw += yawSpeed;
            cameraPitch += pitchSpeed;
        }
        if (view.yaw < 0) {
            view.yaw += 360;
        }
        if (view.yaw > 359) {
            view.yaw -= 360;
        }
        if (cameraPitch > 329) {
            cameraPitch = 329;
        }
        if (cameraPitch < 210) {
            cameraPitch = 210;
        }
        yawKeyHeld = false;
        pitchKeyHeld = false;
        cameraYaw = view.yaw;
    }

    /**
     * Free-view camera update. While riding, actor 0 is moved onto its vehicle and the camera
     * follows the vehicle. A living actor places the camera 70 units above its feet, and a dead
     * one hands over to the orbit camera. Pitch then eases back to restPitch by 2 per call unless
     * auto-aim found a target: from 275 it goes 273, 271, 270. Turn speeds decay and apply as in
     * updateViewAngle, with pitch limited to 180..359.
     */
    static final void updatePlayerView() {
        GameState actor = actors[0];
        if (focusIndex != -1) {
            updateViewAngle();
        } else {
            if (actor.partner != -1) {
                GameState follow = actors[actor.partner];
                copyPosition(actors[0], follow);
                actor = follow;
            }
            if (!ScriptRunner.running) {
                if (!actor.dead) {
                    cameraRoom = actor.room;
                    actor.flagged = true;
                    actor.heldWeapon = (byte)currentWeapon;
                    // Facing points along -sin, -cos of the yaw, the same convention moveForward
                    // uses.
                    actor.facing[0] = -MathUtil.sinTable[cameraYaw];
                    actor.facing[1] = -MathUtil.cosTable[cameraYaw];
                    actor.yaw = (short)cameraYaw;
                    actor.pitch = (short)cameraPitch;
                    cameraPos[0] = actor.x;
                    cameraPos[1] = actor.y;
                    cameraPos[2] = actor.z + 4587520;
                } else {
                    updateDeathCamera(actor);
                }
                updateViewBob();
                if (GameCanvas2.autoAimOn) {
                    if (!autoAim()) {
                        if (cameraPitch < restPitch) {
                            cameraPitch += 2;
                            if (cameraPitch > restPitch) {
                                cameraPitch = restPitch;
                            }
                        }

                        if (cameraPitch > restPitch) {
                            cameraPitch -= 2;
                            if (cameraPitch < restPitch) {
                                cameraPitch = restPitch;
                            }
                        }
                    }
                }

                if (!GameCanvas2.autoAimOn) {
                    if (cameraPitch < restPitch) {
                        cameraPitch += 2;
                        if (cameraPitch > restPitch) {
                            cameraPitch = restPitch;
                        }
                    }

                    if (cameraPitch > restPitch) {
                        cameraPitch -= 2;
                        if (cameraPitch < restPitch) {
                            cameraPitch = restPitch;
                        }
                    }
                }
            }

            if (yawSpeed > 0) {
                if (yawKeyHeld) {
                    --yawSpeed;
                } else {
                    yawSpeed -= 8;
                    if (yawSpeed < 0) {
                        yawSpeed = 0;
                    }
                }
            }

            if (yawSpeed < 0) {
                if (yawKeyHeld) {
                    ++yawSpeed;
                } else {
                    yawSpeed += 8;
                    if (yawSpeed > 0) {
                        yawSpeed = 0;
                    }
                }
            }

            if (pitchSpeed > 0) {
                if (pitchKeyHeld) {
                    --pitchSpeed;
                } else {
                    pitchSpeed -= 8;
                    if (pitchSpeed < 0) {
                        pitchSpeed = 0;
                    }
                }
            }

            if (pitchSpeed < 0) {
                if (pitchKeyHeld) {
                    ++pitchSpeed;
                } else {
                    pitchSpeed += 8;
                    if (pitchSpeed > 0) {
                        pitchSpeed = 0;
                    }
                }
            }

            if (!ScriptRunner.running) {
                cameraYaw += yawSpeed;
                cameraPitch += pitchSpeed;
            }

            // Yaw may leave 0..359 through the speeds or the death camera's +4, so it is wrapped
            // once here.
            if (cameraYaw < 0) {
                cameraYaw = cameraYaw + 360;
            }

            if (cameraYaw > 359) {
                cameraYaw = cameraYaw - 360;
            }

            if (cameraPitch > 359) {
                cameraPitch = 359;
            }

            if (cameraPitch < 180) {
                cameraPitch = 180;
            }

            yawKeyHeld = false;
            pitchKeyHeld = false;
        }
    }

    /**
     * Starts a weapon switch unless a reload or another switch is under way. The cursor steps
     * through 0..4 until it lands on an owned weapon other than 0, for at most 10 tries. Weapons 5
     * and 6 are never reached this way. With only weapon 0 owned, ten steps of five slots bring
     * the cursor back to its start, so nextWeapon stays the same. For example, owning weapons 1
     * and 3 from cursor 1 gives 2, then 3, so nextWeapon is 3.
     */
    public static final void selectNextWeapon() {
        int count;
        if (reloadTimer == 0) {
            if (weaponLowerStep != 0) {
                return;
            }

            weaponLowerStep = 8;
            count = 0;

            // advance to the next owned weapon, skipping slot 0, at most 10 tries
            do {
                ++weaponCycleIndex;
                if (weaponCycleIndex > 4) {
                    weaponCycleIndex = 0;
                }
            } while((weaponOwned[weaponCycleIndex] != 1 || weaponCycleIndex == 0) && ++count < 10);

            nextWeapon = weaponCycleIndex;
        }
    }

    /**
     * Frees all 50 projectile slots and all 15 effect rows and zeroes both counts.
     */
    static void clearTables() {
        int[][] effects = projectiles;
        int[][] table = effectTable;

        for (int i = 0; i < 50; ++i) {
            effects[i][6] = 0;
        }

        for (int i = 0; i < 15; ++i) {
            table[i][4] = 0;
        }

        projectileCount = 0;
        effectCount = 0;
    }

    // true when the object lies outside one of the view planes
    private static final boolean isCulled(int[][] planes, FrameState object) {
        // Objects of type 40..43 are never culled. For the others, the offset to the camera is
        // rotated by yaw and then pitch into whole view units and tested against the five planes.
        // Each edge test is loosened by the frame's clipHorizontal or clipVertical, which
        // loadObjectFrames derived from the model's bounding radius, so objects only partly on
        // screen are still drawn.
        if (object.type > 39 && object.type < 44) {
            return false;
        } else {
            Frame frame = frames[object.type];
            int dx = cameraPos[0] - object.posX;
            int dy = cameraPos[1] - object.posY;
            int dz = cameraPos[2] - object.posZ;
            int viewX = (int)((long)dx * MathUtil.cosTable[cameraYaw] - (long)dy * MathUtil.sinTable[cameraYaw] >> 16);
            int rotY = (int)((long)dx * MathUtil.sinTable[cameraYaw] + (long)dy * MathUtil.cosTable[cameraYaw] >> 16);
            int viewZ = (int)((long)dz * MathUtil.cosTable[cameraPitch] - (long)rotY * MathUtil.sinTable[cameraPitch] >> 16);
            int viewY = (int)((long)dz * MathUtil.sinTable[cameraPitch] + (long)rotY * MathUtil.cosTable[cameraPitch] >> 16);
            int tx = viewX >> 16;
            int ty = viewY >> 16;
            int tz = viewZ >> 16;
            // Near plane: a view depth of 0 or less means the object is behind the eye.
            if ((long)tz * planes[0][2] <= 0L) {
                return true;
            } else if ((long)ty * planes[1][1] + (long)tz * planes[1][2] <= -frame.clipVertical) {
                return true;
            } else if ((long)ty * planes[2][1] + (long)tz * planes[2][2] <= -frame.clipVertical) {
                return true;
            } else if ((long)tx * planes[3][0] + (long)tz * planes[3][2] <= -frame.clipHorizontal) {
                return true;
            } else if ((long)tx * planes[4][0] + (long)tz * planes[4][2] > -frame.clipHorizontal) {
                return false;
            }
            return true;
        }
    }

    //задаем текущее поведение ботам
    static void orderSquad() {
        // Applies MenuView.squadOrder to every friendly kind-1 actor (skin below 3) the player can
        // see. Order 0 sends them to the look target that MathUtil.findLookTarget leaves in
        // vectors[9]. Order 1 sends them to the player's position. Order 2 clears their target and
        // mode timer. Each move order sets mode 1 for 50 ticks.
        GameState[] units = actors;
        switch(MenuView.squadOrder) {
            case 0:
                MathUtil.findLookTarget();

                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.kind == 1 && unit.skin < 3 && CreatureAi.canSeeActor(actors[0], unit)) {
                        unit.target = -1;
                        unit.mode = 1;
                        unit.goalX = vectors[9].x;
                        unit.goalY = vectors[9].y;
                        unit.modeTimer = 50;
                    }
                }
                break;
            case 1:
                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.kind == 1 && unit.skin < 3 && CreatureAi.canSeeActor(actors[0], unit)) {
                        unit.target = -1;
                        unit.mode = 1;
                        unit.modeTimer = 50;
                        unit.goalX = actors[0].x;
                        unit.goalY = actors[0].y;
                    }
                }
                break;
            case 2:
                for(int i = 1; i < units.length; ++i) {
                    GameState unit = units[i];
                    if (unit.kind == 1 && unit.skin < 3 && CreatureAi.canSeeActor(actors[0], unit)) {
                        unit.target = -1;
                        unit.modeTimer = 0;
                    }
                }
            default:
        }
    }

    //спавним эффекты у сработавших обьектов
    static final void spawnEffects(byte[] ids) {
        // ids holds four object indices with -1 for an empty slot. Only enabled objects are
        // handled and reset to -1; a disabled object's id is left in place.
        Vec3 v = vectors[0];

        for(int i = 0; i < 4; ++i) {
            byte id = ids[i];
            if (id >= 0) {
                FrameState obj = objects[id];
                if (obj.enabled) {
                    // Type 9 breaks into six fragments placed 20 to 80 units around its
                    // mid-height.
                    if (obj.type == 9) {
                        obj.enabled = false;
                        v.x = obj.posX;
                        v.y = obj.posY;
                        v.z = obj.posZ + (obj.boxMaxZ >> 1);
                        emitParticle(v.x, v.y, v.z, obj.room, (byte)3);
                        emitParticle(v.x + 50 * 65536, v.y + 20 * 65536, v.z, obj.room, (byte)3);
                        emitParticle(v.x - 50 * 65536, v.y + 40 * 65536, v.z, obj.room, (byte)3);
                        emitParticle(v.x - 30 * 65536, v.y + 80 * 65536, v.z, obj.room, (byte)3);
                        emitParticle(v.x - 50 * 65536, v.y - 50 * 65536, v.z, obj.room, (byte)3);
                        emitParticle(v.x - 40 * 65536, v.y - 40 * 65536, v.z, obj.room, (byte)3);
                    }

                    // Type 0 explodes: explosion sprite and blast damage from its mid-height.
                    if (obj.type == 0) {
                        addEffect(obj.posX, obj.posY, obj.posZ, (byte)0, obj.room);
                        obj.enabled = false;
                        v.x = obj.posX;
                        v.y = obj.posY;
                        v.z = obj.posZ + (obj.boxMaxZ >> 1);
                        applyBlastDamage(v, obj.room);
                    }

                    ids[i] = -1;
                }
            }
        }

    }

    //спавним искры
    public static final void emitSparks(int x, int y, int z, int room) {
        // Emits one red spark particle (kind 2) in a random direction with pitch in 180..270 and
        // any yaw. Its speed shift is 4 or 5, its life 5 ticks, and its red level 70..240 goes in
        // the red channel, which stepParticle fades by 20 per tick.
        MathUtil.setDirection(dirVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
        int[] data = drawDistances;
        int[] pos = drawList;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = 2;
        data[1] = room;
        data[2] = (random.nextInt() & 1) + 4;
        data[3] = 5;
        data[4] = 3;
        // (random & 255) + 70 spans 70..325, so the cap at 240 gives the brightest values extra
        // weight.
        int color = (random.nextInt() & 255) + 70;
        if (color > 240) {
            color = 240;
        }

        data[5] = color << 16;
        MathUtil.initParticle(pos, dirVector, data);
    }

    //спавним огоньки
    public static final void emitBurst(int x, int y, int z, int room) {
        // Same as emitSparks but with life 10, gravity term 2 and a color of full red with green
        // 100..255, giving yellow to orange.
        MathUtil.setDirection(dirVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
        int[] data = drawDistances;
        int[] pos = drawList;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = 2;
        data[1] = room;
        data[2] = (random.nextInt() & 1) + 4;
        data[3] = 10;
        data[4] = 2;
        int color = (random.nextInt() & 255) + 100;
        if (color > 255) {
            color = 255;
        }

        data[5] = 0xff0000 | color << 8;
        MathUtil.initParticle(pos, dirVector, data);
    }

    //спавним партикл
    public static final void emitParticle(int x, int y, int z, int room, byte type) {
        // Emits one tumbling fragment with model or sprite id particleId. Type 0 cycles ids 9..12.
        // Types above 10 become type 1 with variant type - 10; explodeActor passes 10 + skin. Type
        // 1 cycles gore models 44..51, type 3 alternates 59 and 60, and any other type uses 58.
        // The kind -2000 - id tells tickEffects and renderSprites that this slot is a fragment.
        int variant = 0;
        byte particleId;
        if (type == 0) {
            // alarmLevel and shakeTimer are stepped here as rolling counters, so successive calls
            // vary the model.
            particleId = (byte)(9 + (alarmLevel & 3));
            ++alarmLevel;
            MathUtil.setDirection(dirVector, 270, Math.abs(random.nextInt() % 360));
        } else {
            if (type > 10) {
                variant = type - 10;
                type = 1;
            }

            if (type == 1) {
                particleId = (byte)(44 + (shakeTimer & 7));
                ++shakeTimer;
                MathUtil.setDirection(dirVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
            } else if (type == 3) {
                ++alarmLevel;
                particleId = (byte)(59 + (alarmLevel & 1));
                MathUtil.setDirection(dirVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
            } else {
                particleId = 58;
            }
        }

        int[] data = drawDistances;
        int[] pos = drawList;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        data[0] = -2000 - particleId;
        data[1] = room;
        // Parameter 2 is 100 for ids 20..57, 50 otherwise and 0 for id 58. Parameter 3 is 250 for
        // ids below 20 and 400 otherwise. Parameters 4 and 5 are random angles in 0..358.
        if (particleId >= 20 && particleId <= 57) data[2] = 100; else data[2] = 50;
        if (particleId < 20) data[3] = 250; else data[3] = 400;
        data[4] = Math.abs(random.nextInt() % 359);
        if (particleId == 58) data[2] = 0;
        data[5] = Math.abs(random.nextInt() % 359);
        if (particleId > 43 && particleId < 52) data[6] = variant;
        MathUtil.initFragment(pos, dirVector, data);
    }

    //затемняем экран
    static final void fadeBrightness(short level) {
        // Scales each channel of the first 26400 pixels (176 by 150) by level / 256. Level 128
        // turns a green of 200 into 100. While the player is dead, red is multiplied by 1 with no
        // shift and so kept whole, tinting the view red. While alive, viewBrightness then climbs
        // by 1 per call toward 255, fading the view back in.
        if (level > 255) {
            level = 255;
            viewBrightness = 255;
        }
        if (level < 0) {
            level = 0;
            viewBrightness = 0;
        }
        int remaining = 26400;
        int[] pixels = screenPixels;
        short redLevel = level;
        int redShift = 8;
        if (actors[0].dead) {
            redLevel = 1;
            redShift = 0;
        }
        while(--remaining >= 0) {
            int colorVal = pixels[remaining];
            pixels[remaining] = ((colorVal >> 16 & 255) * redLevel >> redShift << 16) | ((colorVal >> 8 & 255) * level >> 8 << 8) | (colorVal & 255) * level >> 8;
        }
        if (redShift != 0 && viewBrightness < 255) {
            viewBrightness = (short)(viewBrightness + 1);
        }

    }

    /**
     * Drops the level's geometry arrays: blockers, texture coordinates, door data, plane normals,
     * rooms and lights.
     */
    public static final void releaseResources() {
        blockers = null;
        texCoords = null;
        doorStates = null;
        doorCenters = null;
        planeNormals = null;
        rooms = null;
        lightPoints = null;
    }

    /**
     * Nulls chosen pose frames: 42, 35, 7 and 15 for kind 1; 9, 19 and 29 for kind 2; 9 for kind
     * 3. Actors hold the same pose arrays as frameSets through applyFrameSets, so clearing through
     * either reference empties the shared entry. The player, kind 0, shares set 1 and is covered
     * by it.
     */
    public static final void clearSlots2() {
        GameState actor;
        int slot;
        for(slot = 0; slot < actorCount; ++slot) {
            actor = actors[slot];
            switch(actor.kind) {
                case 1:
                    actors[slot].poseVertices[42] = null;
                    actors[slot].poseNormals[42] = null;
                    actors[slot].poseVertices[35] = null;
                    actors[slot].poseNormals[35] = null;
                    actors[slot].poseVertices[7] = null;
                    actors[slot].poseNormals[7] = null;
                    actors[slot].poseVertices[15] = null;
                    actors[slot].poseNormals[15] = null;
                    break;
                case 2:
                    actors[slot].poseVertices[9] = null;
                    actors[slot].poseNormals[9] = null;
                    actors[slot].poseVertices[19] = null;
                    actors[slot].poseNormals[19] = null;
                    actors[slot].poseVertices[29] = null;
                    actors[slot].poseNormals[29] = null;
                    break;
                case 3:
                    actors[slot].poseVertices[9] = null;
                    actors[slot].poseNormals[9] = null;
            }
        }

        if (unitKindUsed[1]) {
            frameSets[1].poseVertices[42] = null;
            frameSets[1].poseNormals[42] = null;
            frameSets[1].poseVertices[35] = null;
            frameSets[1].poseNormals[35] = null;
            frameSets[1].poseVertices[7] = null;
            frameSets[1].poseNormals[7] = null;
            frameSets[1].poseVertices[15] = null;
            frameSets[1].poseNormals[15] = null;
        }

        if (unitKindUsed[2]) {
            frameSets[2].poseVertices[9] = null;
            frameSets[2].poseNormals[9] = null;
            frameSets[2].poseVertices[19] = null;
            frameSets[2].poseNormals[19] = null;
            frameSets[2].poseVertices[29] = null;
            frameSets[2].poseNormals[29] = null;
        }

        if (unitKindUsed[3]) {
            frameSets[3].poseVertices[9] = null;
            frameSets[3].poseNormals[9] = null;
        }
    }

    /**
     * Drops every loaded level structure in stages, reporting progress from 10 to 100, then asks
     * for garbage collection twice. The order is only for the progress display; each step nulls
     * independent fields.
     */
    public static final void unloadAll() {
        clearScreenPixels();
        MenuView.canvas.setProgress(10);
        clearFlags();
        MenuView.canvas.setProgress(20);
        clearArrays();
        MenuView.canvas.setProgress(30);
        releaseResources();
        MenuView.canvas.setProgress(40);
        clearModels();
        MenuView.canvas.setProgress(50);
        clearActors();
        MenuView.canvas.setProgress(60);
        ScriptRunner.clearScript();
        MenuView.canvas.setProgress(70);
        clearCaches();
        MenuView.canvas.setProgress(80);
        clearHandler();
        clearNames();
        MenuView.canvas.setProgress(90);
        ScriptRunner.clearScript();
        MenuView.canvas.setProgress(100);
        MenuView.canvas.setProgress(100);
        System.gc();
        System.gc();
    }

    /**
     * Usage flags are needed only while loading; enterLevel drops them once textures are in.
     */
    public static final void clearFlags() {
        textureUsed = null;
        modelUsed = null;
        unitKindUsed = null;
    }

    /**
     * Drops the scratch and per-level tables made by allocateTables and resetState.
     */
    public static final void clearArrays() {
        yOffsets = null;
        spriteDelays = null;
        drawList = null;
        drawDistances = null;
        roomQueue = null;
        effectPool = null;
        vectors = null;
        reciprocal16 = null;
        reciprocal18 = null;
        viewVertices = null;
        cameraPos = null;
        dirVector = null;
        projectiles = null;
        effectTable = null;
        aimZones = null;
        shadedPixels = null;
    }

    /**
     * Drops the reusable render object.
     */
    public static final void clearHandler() {
        currentObject = null;
    }

    /**
     * Drops the wrapped message pages.
     */
    static final void clearNames() {
        messagePages = null;
    }

    /**
     * Drops models and level objects.
     */
    public static final void clearModels() {
        frames = null;
        objects = null;
    }

    /**
     * Drops the frame buffer.
     */
    public static final void clearScreenPixels() {
        screenPixels = null;
    }

    /**
     * Drops textures, their palettes and the atlas.
     */
    public static final void clearCaches() {
        textures = null;
        texturePalettes = null;
        atlasPalette = null;
        atlasSprites = null;
        atlasRegions = null;
    }

    /**
     * Drops unit meshes and actors.
     */
    public static final void clearActors() {
        frameSets = null;
        actors = null;
    }

    /**
     * Carries out the trigger updateNearbyInteraction found, per level. Door triggers set
     * doorStates to 0, which unlocks them for updateDoors. Lift triggers set a lift's direction.
     * On levels 10 and 11 a negative trigger -n names lift n - 1, so -2 sets liftTable[5] to 1. On
     * level 11, switches 64 and 65 set cursor bits 1 and 2, and door 65 opens once cursor is 3.
     */
    static final void applyTriggers() {
        switch(GameCanvas2.currentLevel) {
            case 2:
                doorStates[nearbyTrigger] = 0;
                break;
            case 3:
                // Level 3's first use starts lift 0; later uses open the door the trigger names.
                if (liftTable[2] == 0) {
                    liftTable[2] = 1;
                } else {
                    doorStates[nearbyTrigger] = 0;
                }
                break;
            case 4:
                if (nearbyTrigger == -1) {
                    liftTable[2] = 1;
                } else {
                    doorStates[nearbyTrigger] = 0;
                }
                break;
            case 5:
                if (nearbyTrigger == 18) {
                    doorStates[nearbyTrigger] = 0;
                    doorStates[21] = 0;
                }
                break;
            case 6:
                if (nearbyTrigger == -1) {
                    liftTable[2] = 1;
                }
                break;
            case 8:
                if (nearbyTrigger == -1) {
                    liftTable[2] = 1;
                }
                break;
            case 9:
                if (nearbyTrigger == 100) {
                    cursor = 0;
                } else if (nearbyTrigger < 0) {
                    // Level 9 stores the trigger's magnitude as lift 0's direction.
                    liftTable[2] = (byte)Math.abs(nearbyTrigger);
                } else {
                    doorStates[nearbyTrigger] = 0;
                }
                break;
            case 10:
                if (nearbyTrigger < 0) {
                    nearbyTrigger = (byte)Math.abs(nearbyTrigger);
                    nearbyTrigger = (byte)(nearbyTrigger - 1);
                    liftTable[nearbyTrigger * 3 + 2] = 1;
                } else {
                    doorStates[nearbyTrigger] = 0;
                }
                break;
            case 11:
                if (nearbyTrigger > 50) {
                    if (nearbyTrigger == 64) {
                        cursor |= 1;
                    }

                    if (nearbyTrigger == 65) {
                        cursor |= 2;
                    }

                    if (cursor == 3) {
                        doorStates[65] = 0;
                    }
                } else if (nearbyTrigger < 0) {
                    nearbyTrigger = (byte)Math.abs(nearbyTrigger);
                    nearbyTrigger = (byte)(nearbyTrigger - 1);
                    if (liftTable[nearbyTrigger * 3 + 1] != 0) {
                        liftTable[nearbyTrigger * 3 + 1] = 0;
                    }

                    liftTable[nearbyTrigger * 3 + 2] = 1;
                } else {
                    // Positive level-11 triggers below 51 send lift n - 1 down (direction -1).
                    nearbyTrigger = (byte)(nearbyTrigger - 1);
                    liftTable[nearbyTrigger * 3 + 2] = -1;
                }
        }

        // Recorded after levels 10 and 11 may have rewritten nearbyTrigger into a lift index.
        appliedTrigger = nearbyTrigger;
    }

    /**
     * Depth-first walk of the rooms visible from room through clipRect. clipPortal narrows the
     * rectangle through each unseen portal and appends a five-int entry to roomQueue, returning
     * the room beyond or -1. The walk recurses into each new room with its own rectangle. Portal
     * seen flags stop a portal being entered twice, and finishFrame clears them.
     */
    public static final void collectVisibleRooms(int[] clipRect, int room) {
        int[] childClip = new int[4];
        int count = rooms[room].portalCount;
        int[] queue = roomQueue;

        while(--count >= 0) {
            int childRoom = clipPortal(clipRect, rooms[room].portals[count], queue, room);
            if (childRoom >= 0) {
                // A room whose door is fully closed (state 1) or has a negative state gets both
                // its portals marked seen, so the walk does not look past the door.
                if (doorStates[childRoom] == 1 || doorStates[childRoom] < 0) {
                    portals[rooms[childRoom].portals[0]].seen = true;
                    portals[rooms[childRoom].portals[1]].seen = true;
                }

                // The entry clipPortal just pushed is the last five ints.
                int base = clipRectCount - 5;
                childClip[0] = queue[base];
                childClip[1] = queue[base + 1];
                childClip[2] = queue[base + 2];
                childClip[3] = queue[base + 3];
                // Room 999 stands for outside the level. It is not descended into, and its entry's
                // room index is replaced by -1.
                if (queue[base + 4] == 999) {
                    queue[base + 4] = -1;
                } else {
                    collectVisibleRooms(childClip, childRoom);
                }
            }
        }
    }

    // each queued entry holds four clip-plane offsets followed by a room index
    public static final void finishFrame(int[] entries) {
        // Draws the queued rooms from the last entry back to the first, each clipped by its own
        // planes, then the camera's room with the full screen planes last, so nearer rooms paint
        // over farther ones. It then draws the weapon overlay, or the red flash while riding or
        // manning, and applies any fade. The seen flags are cleared first, ready for the next
        // traversal.
        int[][] planes = new int[][]{{0, 0, 1}, {0, -projectionScale, 0}, {0, projectionScale, 0}, {projectionScale, 0, 0}, {-projectionScale, 0, 0}};
        PolygonClipper[] list = portals;

        for(int i = portals.length - 1; i >= 0; --i) {
            list[i].seen = false;
        }

        for(int i = clipRectCount - 5; i >= 0; i -= 5) {
            // Each entry's four offsets replace the third term of the top, bottom, right and left
            // planes, with the projection scale as the slope.
            planes[1][2] = entries[i];
            planes[2][2] = entries[i + 1];
            planes[3][2] = entries[i + 2];
            planes[4][2] = entries[i + 3];
            prepareAndRender(entries[i + 4], planes);
        }

        prepareAndRender(cameraRoom, screenPlanes);
        clipRectCount = 0;
        if (!ScriptRunner.running && !actors[0].dead) {
            if (actors[0].partner == -1 && focusIndex == -1) {
                drawWeapon();
            } else {
                tickFlash();
            }
        }

        if (viewBrightness != 255) {
            fadeBrightness(viewBrightness);
        }
    }

    /**
     * Draws a run-length-encoded weapon image into target. The position comes from scales where
     * 256 means the right or bottom edge: w = 80 and h = 60 at (256, 256) gives left 96 and top
     * 152 - 60 - 2 = 90. The palette is first shaded by the player's light, never below 30,
     * keeping alpha. In the pixel stream, a negative byte -n followed by an index means that color
     * repeated n + 1 times; any other byte is a single pixel. Color 0 is transparent.
     */
    public static final void drawSprite(int[] target, int index, int scaleX, int scaleY) {
        int spriteWidth = weaponImageSizes[index][0];
        int spriteHeight = weaponImageSizes[index][1];
        int fullWidth = spriteWidth;
        int top = 152 - (scaleY * spriteHeight >> 8) - 2;
        int left = (scaleX * (176 - spriteWidth) >> 8);
        drawX = (short)left;
        drawY = (short)top;
        // The image is drawn only if some of it overlaps the 176 by 152 view.
        if (left < 176 && left + spriteWidth >= 0 && top < 152 && top + spriteHeight >= 0) {
            int[] imagePalette = weaponPalettes[index];
            byte[] imagePixels = weaponPixels[index];
            int[] scratchPixels = shadedPixels;
            short lumaScale = actors[0].light;
            if (lumaScale < 30) {
                lumaScale = 30;
            }

            int pixelCount = imagePalette.length;

            for(int i = 0; i < pixelCount; ++i) {
                int pixel = imagePalette[i];
                scratchPixels[i] = (pixel & -16777216) + ((pixel >> 16 & 255) * lumaScale >> 8 << 16) + ((pixel >> 8 & 255) * lumaScale >> 8 << 8) + ((pixel & 255) * lumaScale >> 8);
            }

            int u = 0;
            int v = 0;
            int rowSkip = 176 - spriteWidth;
            // Clipping on the left or top starts decoding columns or rows later and widens the row
            // skip to match.
            if (left < 0) {
                u = -left;
                rowSkip -= left;
                left = 0;
            }

            if (top < 0) {
                v = -top;
                top = 0;
            }

            if (left + spriteWidth > 176) {
                spriteWidth = 176 - left;
                rowSkip = 176 - spriteWidth;
            }

            if (top + spriteHeight > 152) {
                spriteHeight = 152 - top;
            }

            int byteIndex = 0;
            int runLength = 0;
            int color = 0;
            int destOffset = top * 176 + left;

            for(int row = v; row < spriteHeight; ++row) {
                for(int col = u; col < spriteWidth; ++col) {
                    if (runLength == 0) {
                        byte run = imagePixels[byteIndex];
                        if (run < 0) {
                            runLength = 0 - run;
                            ++byteIndex;
                        }

                        color = scratchPixels[imagePixels[byteIndex++]];
                        // A transparent run is skipped in one jump. If it runs past the row end,
                        // the rest of the row is skipped and the leftover length carries into the
                        // next row.
                        if (color == 0 && runLength > 0) {
                            if (col + runLength < fullWidth) {
                                destOffset += runLength + 1;
                                col += runLength;
                                runLength = 0;
                                continue;
                            }

                            runLength = runLength - (fullWidth - col) + 1;
                            destOffset += fullWidth - col;
                            break;
                        }
                    } else {
                        if (color == 0 && runLength > 0 && col + runLength <= fullWidth) {
                            destOffset += runLength;
                            col += runLength - 1;
                            runLength = 0;
                            continue;
                        }

                        --runLength;
                    }

                    if (color != 0) {
                        target[destOffset] = color;
                    }

                    ++destOffset;
                }

                destOffset += rowSkip;
            }

        }
    }

    /**
     * Draws the entries collectDrawables sorted, from the last index down. Values at or above
     * projectileBase are projectile slots, then effect rows, then objects, and values below
     * objectBase are actors. Fragments and kind 0 and 1 shots are posed on currentObject and drawn
     * as models. Effects, light fragments and particles become sprites or squares. Objects are
     * culled and lit. Actors get their held weapon's faces appended to their own. Faces are
     * depth-sorted, back-face culled when asked, clipped to table and drawn as fans.
     */
    private static final void renderSprites(int[][] table, int count) {
        int[][] effects = effectTable;
        int[][] slots = projectiles;
        int[][] chunks = effectFrames;
        FrameState[] objs = objects;
        int[] verts = viewVertices;
        Vec3[] clipVerts = effectPool;
        Vec3[] projVerts = vectors;
        Vec3 clipA = clipVerts[0];
        Vec3 clipB = clipVerts[1];
        Vec3 clipC = clipVerts[2];
        Vec3 projA = projVerts[0];
        int[] drawOrder = drawList;
        int[] faceOrder = yOffsets;
        int objectBase = objectDrawBase;
        int effectBase = effectDrawBase;
        int projectileBase = projectileDrawBase;
        // Despite their names, sinZ and cosZ hold cos(yaw) and sin(yaw), and sinX and cosX hold
        // cos(pitch) and sin(pitch); the normal rotation below uses them in that sense.
        int sinZ = MathUtil.cosTable[cameraYaw];
        int cosZ = MathUtil.sinTable[cameraYaw];
        int sinX = MathUtil.cosTable[cameraPitch];
        int cosX = MathUtil.sinTable[cameraPitch];

        for (int i = count - 1; i >= 0; i--) {
            int j;
            short[] vertexData;
            int faceCount;
            boolean cullFace;
            boolean useSorted;
            boolean isActor;
            if (drawOrder[i] >= projectileBase) {
                j = drawOrder[i] - projectileBase;
                if (slots[j][9] <= -2000) {
                    // Fragment ids 20 and above are models. Ids above 58 map down by 49, so 59 and
                    // 60 use models 10 and 11. Ids below 20 are alpha sprites.
                    if (slots[j][9] <= -2020) {
                        currentObject.type = (byte) (-slots[j][9] - 2000);
                        if (currentObject.type > 58) currentObject.type -= 49;
                        currentObject.faces = frames[currentObject.type].faces;
                        currentObject.vertices = frames[currentObject.type].vertices;
                        vertexData = currentObject.faces;
                        faceCount = frames[currentObject.type].faces.length >> 4;
                        currentObject.posX = slots[j][0];
                        currentObject.posY = slots[j][1];
                        currentObject.posZ = slots[j][2];
                        currentObject.pitch = (currentObject.type == 58) ? 0 : slots[j][11];
                        currentObject.yaw = slots[j][10];
                        MathUtil.transformObject(currentObject, 0);
                        cullFace = true;
                        isActor = false;
                        useSorted = false;
                    } else {
                        TriangleRasterizer.drawSpriteAlpha(-slots[j][9] - 2000, slots[j][0], slots[j][1], slots[j][2], table);
                        continue;
                    }
                } else {
                    if (slots[j][9] > 1) {
                        TriangleRasterizer.drawParticleSquare(slots[j], table);
                        continue;
                    }
                    // Kinds 0 and 1 use models 56 and 57, turned by the packed pitch and yaw. Only
                    // kind 1 is back-face culled.
                    currentObject.type = (byte) (56 + slots[j][9]);
                    currentObject.faces = frames[currentObject.type].faces;
                    currentObject.vertices = frames[currentObject.type].vertices;
                    vertexData = currentObject.faces;
                    faceCount = frames[currentObject.type].faces.length >> 4;
                    currentObject.posX = slots[j][0];
                    currentObject.posY = slots[j][1];
                    currentObject.posZ = slots[j][2];

                    currentObject.pitch = 359 - (slots[j][11] >> 16);
                    currentObject.yaw = 359 - (slots[j][11] & 65535);
                    MathUtil.transformObject(currentObject, 0);
                    isActor = false;
                    cullFace = slots[j][9] != 0;
                    useSorted = false;
                }
            } else if (drawOrder[i] >= effectBase) {
                j = drawOrder[i] - effectBase;
                TriangleRasterizer.drawSpriteAlpha(chunks[effects[j][3]][effects[j][4] - 1], effects[j][0], effects[j][1], effects[j][2], table);
                continue;
            } else if (drawOrder[i] >= objectBase) {
                j = drawOrder[i] - objectBase;
                FrameState obj = objs[j];
                useSorted = obj.visible;
                vertexData = obj.faces;
                faceCount = obj.faces.length >> 4;
                if (isCulled(table, obj)) continue;
                MathUtil.transformObject(obj, 0);
                brightness = obj.light;
                if (muzzleFlash) {
                    // brighten objects close to the muzzle flash
                    int dx = flashX - obj.posX >> 16;
                    // Falloff (dx² + dy²) >> 12: at 500 units that is 61, adding 194 to the
                    // brightness; at 1024 units or more it adds nothing.
                    int dy = flashY - obj.posY >> 16;
                    int d = (int) (65536L * (dx * dx + dy * dy) >> 28);
                    if (d > 255) d = 255;
                    if ((brightness += 255 - d) > 255) brightness = 255;
                }
                cullFace = obj.cullFaces;
                isActor = false;
            } else {
                j = drawOrder[i];
                // Unit meshes have room for 22 extra faces and 13 extra vertices, so the held
                // weapon's faces can be appended after the actor's.
                vertexData = actors[j].faces;
                if (actors[j].kind != 0) {
                    faceCount = frameSets[actors[j].kind].faceCount;
                } else {
                    faceCount = frameSets[1].faceCount;
                }
                MathUtil.transformActor(actors[j]);
                if (!actors[j].dead && actors[j].kind < 3 && actors[j].flagged && actors[j].heldWeapon != 0) {
                    // append the attached model's drawOrder to the end of the actor mesh
                    attachNodeToActor(currentObject, actors[j]);
                    currentObject.pitch = 0;
                    currentObject.yaw = 359 - actors[j].yaw;
                    currentObject.type = (byte) (actors[j].heldWeapon + 51);
                    int k = actors[j].kind;
                    if (k == 0) k = 1;
                    currentObject.faces = frames[currentObject.type].faces;
                    currentObject.vertices = frames[currentObject.type].vertices;
                    MathUtil.transformObject(currentObject, frameSets[k].vertexCount);
                    for (int l = 0; l < (currentObject.faces.length >> 4); l++) {
                        System.arraycopy(currentObject.faces, l << 4, vertexData, faceCount << 4, 16);
                        // Appended faces index vertices placed after the actor's own, so their
                        // first three entries are shifted by the actor's vertex count times 3.
                        vertexData[faceCount << 4] += (frameSets[k].vertexCount * 3);
                        vertexData[(faceCount << 4) + 1] += (frameSets[k].vertexCount * 3);
                        vertexData[(faceCount << 4) + 2] += (frameSets[k].vertexCount * 3);
                        faceCount++;
                    }
                }
                useSorted = false;
                isActor = true;
                cullFace = true;
            }
            if (isActor) {
                MathUtil.sortFacesByDepth(vertexData, verts, faceCount);
            } else {
                currentTexture = vertexData[9];
                if (currentTexture < 6) currentTexture += slots[j][12] - 1;
                MathUtil.sortAllFacesByDepth(vertexData, verts);
            }
            for (int k = faceCount - 1; k >= 0; k--) {
                int face = faceOrder[k] << 4;
                int idxA;
                if (cullFace) {
                    // rotate the face normal into view space and skip back drawOrder
                    short nx = vertexData[face + 13];
                    // Rotates the face normal by yaw and then pitch into view space. A dot product
                    // of 0 or less with the face's first view-space vertex means the face points
                    // away and is skipped.
                    short ny = vertexData[face + 14];
                    short nz = vertexData[face + 15];
                    vertexData[face + 13] = (short) (nx * sinZ - ny * cosZ >> 16);
                    vertexData[face + 14] = (short) (nx * cosZ + ny * sinZ >> 16);
                    vertexData[face + 15] = (short) (nz * sinX - vertexData[face + 14] * cosX >> 16);
                    vertexData[face + 14] = (short) (nz * cosX + vertexData[face + 14] * sinX >> 16);
                    idxA = vertexData[face];
                    if ((long) vertexData[face + 13] * verts[idxA] + (long) vertexData[face + 14] * verts[idxA + 1]
                            + (long) vertexData[face + 15] * verts[idxA + 2] <= 0L) continue;
                } else {
                    idxA = vertexData[face];
                }

                clipA.x = verts[idxA]; idxA++;
                clipA.y = verts[idxA]; idxA++;
                clipA.z = verts[idxA];
                int idxB = vertexData[face + 1];
                clipB.x = verts[idxB]; idxB++;
                clipB.y = verts[idxB]; idxB++;
                clipB.z = verts[idxB];
                int idxC = vertexData[face + 2];
                clipC.x = verts[idxC]; idxC++;
                clipC.y = verts[idxC]; idxC++;
                clipC.z = verts[idxC];
                face += 3;
                clipA.u = vertexData[face]; face++;
                clipA.v = vertexData[face]; face++;
                clipB.u = vertexData[face]; face++;
                clipB.v = vertexData[face]; face++;
                clipC.u = vertexData[face]; face++;
                clipC.v = vertexData[face]; face++;
                // clipSpans returns the vertex count of the clipped polygon. The loops below fan
                // it from vertex 0, so n vertices give n - 2 triangles: 3 vertices give just (0,
                // 1, 2).
                int clipped = PolygonClipper.clipSpans(projVerts, clipVerts, table);
                int last = clipped - 1;
                if (clipped == 0) continue;
                if (isActor) {
                    // Actor faces with texture 6 or below take the actor's skin, which is how one
                    // mesh wears different team textures.
                    currentTexture = vertexData[face];
                    if (currentTexture > 6) {
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTrianglePerspective(projA, projVerts[last + 1], projVerts[last + 2]);
                    } else {
                        currentTexture = actors[j].skin;
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTriangleOpaque(projA, projVerts[last + 1], projVerts[last + 2]);
                    }

                } else {
                    if (currentTexture > 6) {
                        last--;
                        if (!useSorted) {
                            while (--last >= 0) TriangleRasterizer.projectTriangleKeyed(projA, projVerts[last + 1], projVerts[last + 2]);
                        } else while (--last >= 0) TriangleRasterizer.projectTrianglePerspective(projA, projVerts[last + 1], projVerts[last + 2]);

                    } else {
                        last--;
                        while (--last >= 0) TriangleRasterizer.projectTriangleOpaque(projA, projVerts[last + 1], projVerts[last + 2]);
                    }
                }
            }

            // Only actors with triangles actually drawn get an aim zone; markAimZone checks the
            // triangle count before it is reset here.
            if (isActor) markAimZone(j);
            TriangleRasterizer.triangleCount = 0;
        }

    }

    /**
     * Red flash while riding or manning. alarmLevel 0 keeps only the red channel every frame,
     * 1..10 on a random half of frames, and above 10 not at all; the level then counts down.
     * Boarding sets 15, so the view shows 5 normal frames, then 10 flickering frames, then steady
     * red.
     */
    static final void tickFlash() {

        int[] pixels = screenPixels;
        if (alarmLevel <= 10) {
            if (alarmLevel == 0) {
                for (int i = 0; i < 26399; i++) {
                    pixels[i] &= 0xFF0000;
                }
            } else {
                if ((random.nextInt() & 1) != 0) {
                    for (int i = 0; i < 26399; i++) {
                        pixels[i] &= 0xFF0000;
                    }

                }
            }
        }
        if (alarmLevel > 0) alarmLevel--;
    }

    /**
     * Limits the top, bottom and right offsets to the half-screen sizes 76 and 88, draws the
     * room's walls, then the room's contents in distance order. The limits are written into the
     * array passed in.
     */
    private static final void prepareAndRender(int room, int[][] table) {
        if (table[1][2] > 76) table[1][2] = 76;
        if (table[2][2] > 76) table[2][2] = 76;
        if (table[3][2] > 88) table[3][2] = 88;
        renderMesh(room, table);
        renderSprites(table, collectDrawables(room));
    }

    /**
     * Draws every face of a room without culling. A face is 7 shorts: three vertex offsets (index
     * × 3), three texture-coordinate offsets (index × 2), and a word with the texture in the low
     * byte and the brightness in the high byte. The brightness is raised by a muzzle flash near
     * the face's first vertex and, on level 4, by the two moving lights at objects 0 and 13.
     */
    private static final void renderMesh(int room, int[][] table) {
        short[] shapeA = rooms[room].vertices;
        short[] shapeB = rooms[room].faces;
        int count = rooms[room].faceCount * 7;
        Vec3[] clipVerts = effectPool;
        Vec3[] projVerts = vectors;
        Vec3 clipA = clipVerts[0];
        Vec3 clipB = clipVerts[1];
        Vec3 clipC = clipVerts[2];
        Vec3 projA = projVerts[0];
        short[] uv = texCoords;
        MathUtil.transformRoomVertices(shapeA, rooms[room].vertexCount);
        int[] verts = viewVertices;
        int i, j;
        int camX = flashX >> 16;
        int camY = flashY >> 16;
        int clipped, last, renderType;
        for (i = 0; i < count; i += 7) {
            j = shapeB[i];
            clipA.x = verts[j]; j++;
            clipA.y = verts[j]; j++;
            clipA.z = verts[j];
            j = shapeB[i + 1];
            clipB.x = verts[j]; j++;
            clipB.y = verts[j]; j++;
            clipB.z = verts[j];
            j = shapeB[i + 2];
            clipC.x = verts[j]; j++;
            clipC.y = verts[j]; j++;
            clipC.z = verts[j];
            j = shapeB[i + 3];
            clipA.u = uv[j]; j++;
            clipA.v = uv[j];
            j = shapeB[i + 4];
            clipB.u = uv[j]; j++;
            clipB.v = uv[j];
            j = shapeB[i + 5];
            clipC.u = uv[j]; j++;
            clipC.v = uv[j];
            clipped = PolygonClipper.clipSpans(projVerts, clipVerts, table);
            if (clipped > 0) {
                // Lighting is worked out only for faces that survived clipping.
                brightness = shapeB[i + 6] >> 8 & 0xFF;
                if (muzzleFlash) brightness = lightLevel(camX - shapeA[shapeB[i]], (camY - shapeA[shapeB[i] + 1]), brightness);
                if (GameCanvas2.currentLevel == 4) {
                    brightness = triangleLightLevel(shapeA, shapeB, i, brightness, objects[0]);
                    brightness = triangleLightLevel(shapeA, shapeB, i, brightness, objects[13]);
                }
            }
            last = clipped - 1;
            if (clipped > 0) {
                renderType = shapeB[i + 6] & 0xFF;
                currentTexture = renderType;
                last--;
                while (--last >= 0) {
                    TriangleRasterizer.projectTrianglePerspective(projA, projVerts[last + 1], projVerts[last + 2]);
                }
            }
        }
    }

    // Marks whether the actor's marker lies below (1), above (2) or across (3) the screen's middle row.
    private static final void markAimZone(int index) {
        // The point is projected with the center at (88, 76). Screen y grows downward, so sy = 90
        // gives 85, which is at least 76, and the zone is 1, below the middle row. A point within
        // 5 pixels of row 76 on both sides stays zone 3.
        if (TriangleRasterizer.triangleCount == 0) return;
        GameState actor = actors[index];
        // Kind 4 actors never get an aim zone.
        if (actor.kind == 4) return;
        Vec3 point = new Vec3();
        point.worldX = actor.x;
        point.worldY = actor.y;
        point.worldZ = actor.z + (aimPointHeights[actor.kind] << 16);
        MathUtil.toCameraSpace(point);
        if (point.z <= 0) return;
        point.sx = (short) (88L + (long) point.x * projectionScale / point.z);
        point.sy = (short) (76L - (long) point.y * projectionScale / point.z);
        aimZones[index] = 3;
        if (point.sy - 5 >= 76) aimZones[index] = 1;
        if (point.sy + 5 <= 76) aimZones[index] = 2;
    }

    /**
     * Unloads the level, switches to menu screen 15 and starts the menu music.
     */
    static final void resetGame() {
        MenuView.loadingScreen = true;
        MenuView.progress = 0;
        unloadAll();
        MenuView.screen = 15;
        MenuView.loadingScreen = false;
        GameCanvas2.stopSounds();
        GameCanvas2.playMenuTheme();
    }

    /**
     * Draws the held weapon sprite. It starts at the weapon's position plus recoil and swaps in
     * reload or firing frames when their images loaded. While switching, the height follows |4 -
     * step| << 6: 256, 192, 128, 64, 0, 64, 128, 192 for steps 8 down to 1, so the weapon drops
     * and rises with the swap at step 4. Otherwise view bob lowers it by viewBob × 4. A sway of 12
     * at double and triple phase is added, and both scales are limited to 0..256.
     */
    public static final void drawWeapon() {
        int l = currentWeapon;
        int i = weaponPositions[currentWeapon << 1];
        int j = weaponPositions[(currentWeapon << 1) + 1];
        i += recoilX; j += recoilY;
        if (currentWeapon == 0) return;
        if (currentWeapon == 1 && reloadTimer != 0) {
            l = 5;
            // Each alternate sprite falls back to the weapon's own image when it did not load.
            if (weaponPixels[l] == null) l = currentWeapon;
        }
        if (currentWeapon == 2) {
            l = weapon2FireFrames[fireCooldown >> 1];
            if (weaponPixels[l] == null) l = currentWeapon;
        }
        if (currentWeapon == 3 && reloadTimer != 0) {
            l = 7;
            if (weaponPixels[l] == null) l = currentWeapon;
        }
        if (currentWeapon == 6) {
            l += weapon6FireFrameOffsets[fireCooldown];
            i = weapon6FirePositions[fireCooldown << 1]; j = weapon6FirePositions[(fireCooldown << 1) + 1];
        }
        if (weaponLowerStep > 0) j = Math.abs(4 - weaponLowerStep) << 6;
        else j -= (viewBob << 2);
        // sway the weapon around its position
        int k = weaponSwayAngle * 2;
        int m = weaponSwayAngle * 3;
        if (k >= 360) k -= 360;
        if (m >= 360) {
            m -= 360;
            if (m >= 360) m -= 360;
        }
        i += 13 + ((MathUtil.sinTable[k] * 12) >> 16);
        j -= 13 + ((MathUtil.cosTable[m] * 12) >> 16);
        if (i < 0) i = 0; if (i > 256) i = 256;
        if (j < 0) j = 0; if (j > 256) j = 256;
        if (l == 5) {
            // During a reload, the extra sprite (10 for weapon 1, 11 for weapon 3) is drawn first
            // at an offset from reloadTimer, then the main sprite over it.
            int x = i - weapon1ReloadOffsets[reloadTimer << 1];
            if (x < 0) x = 0;
            int y = j - weapon1ReloadOffsets[(reloadTimer << 1) + 1];
            if (y < 0) y = 0;
            drawSprite(screenPixels, 10, x, y);
        }
        if (l == 7) {
            int x = i - weapon3ReloadOffsets[reloadTimer << 1];
            if (x < 0) x = 0;
            int y = j - weapon3ReloadOffsets[(reloadTimer << 1) + 1];
            if (y < 0) y = 0;
            drawSprite(screenPixels, 11, x, y);
        }
        drawSprite(screenPixels, l, i, j);

    }

    /**
     * Drops the actor's weapon by re-enabling the first disabled pickup of the matching type (51 +
     * heldWeapon), placed 100 units below the actor's z in its room. loadLevel disabled the pickup
     * each armed actor started on, so one is normally available. If none is found, nothing drops.
     */
    static void dropWeapon(GameState actor) {
        FrameState[] objs = objects;
        for (int i = 0; i < objectCount; i++) {
            FrameState obj = objs[i];
            if (!obj.enabled && obj.type - 51 == actor.heldWeapon) {
                obj.enabled = true;
                obj.posX = actor.x;
                obj.posY = actor.y;
                obj.posZ = actor.z - 6553600;
                obj.room = actor.room;
                return;
            }
        }
    }

    /**
     * Separates a rider from its vehicle and enables both again. When the player leaves,
     * alarmLevel returns to 0, which makes tickFlash's red tint steady while another vehicle may
     * be boarded.
     */
    static final void unlinkEntity(int index) {
        GameState actor = actors[index];
        if (actor.partner >= 0) {
            // unlink other actor
            actors[actor.partner].partner = -1; actors[actor.partner].enabled = true;
            actor.partner = -1; actor.enabled = true;
            if (index == 0) alarmLevel = 0;
        }
    }

    /**
     * True when any living actor stands within 450 units, in x and y, of the box's center. It is
     * always false during scripts, so doors stay as they are then.
     */
    public static final boolean hasNearbyEntity(StateBuffer box) {
        if (ScriptRunner.running) return false;
        GameState[] entities = actors;
        int j, k, l, i;
        // get center of the box
        i = (box.minX + box.maxX) >> 1; k = (box.minY + box.maxY) >> 1;
        for (j = 0; j < entities.length; j++) {
            if (entities[j].dead) continue;
            int z = i - entities[j].x >> 16;
            z *= z;
            l = k - entities[j].y >> 16;
            z += l * l;
            l = z;
            if (l < 450 * 450) return true;
        }
        return false;
    }

    /**
     * Spends one round and returns true if the clip has any. An empty clip refills from reserve
     * and starts a 20-tick reload, returning false so no shot fires this time. For example, clip
     * 0, reserve 7 and clip size 9 give clip 7, reserve 0 and a reload. With both empty it returns
     * false and no reload starts.
     */
    public static final boolean takeRound() {
        int j = currentWeapon;
        if (clipAmmo[j] == 0) {
            if (reserveAmmo[j] == 0) return false;
            if (clipSizes[j] > reserveAmmo[j]) {
                clipAmmo[j] = reserveAmmo[j];
                reserveAmmo[j] = 0;
            } else {
                reserveAmmo[j] = (byte) (reserveAmmo[j] - clipSizes[j]);
                clipAmmo[j] = clipSizes[j];
            }
        } else {
            clipAmmo[j]--; return true;
        }
        reloadTimer = 20;
        return false;
    }

    /**
     * Opens the terminal menu when the player comes within 400 Manhattan units of a type-12
     * object, and pauses the game. terminalIndex remembers the terminal so it does not reopen
     * until the player has left every terminal's reach, which resets it to -1. A multiplayer
     * client skips this.
     */
    static final void checkTerminalProximity() {
        if (multiplayer && !BluetoothLink.serverMode) return;
        FrameState[] objs = objects;
        for (int i = 0; i < objectCount; i++) {
            if (objs[i].type == 12) {
                if (Math.abs((objs[i].posX - actors[0].x) >> 16)
                        + Math.abs((objs[i].posY - actors[0].y) >> 16)
                        + Math.abs((objs[i].posZ - actors[0].z) >> 16) < 20 * 20) {
                    // opens once as the player walks up, not again until the player has left its reach
                    if (terminalIndex != i) {
                        terminalIndex = (byte) i;
                        MenuView.screen = 25;
                        MenuView.menuShown = true;
                        GameCanvas2.paused = true;
                    }
                    return;
                }
            }
        }
        terminalIndex = -1;
    }

    /**
     * Places the muzzle sprite for an actor's shot at a per-weapon point: forward distance times
     * -sin and -cos of yaw plus a sideways offset times cos and -sin, all in whole units scaled by
     * the 16.16 tables. Heights are constants in 16.16, such as 12713984 = 194 << 16, less the
     * kind's eye offset. Weapon 4 uses effect 9 and the others effect 3. Other kinds use animation
     * 3 or 2 to pick a right or left point 130 units aside and 299 units up.
     */
    static final void addMuzzleFlash(GameState actor)  {
        if (actor.kind < 2)  {
            switch(actor.heldWeapon)  {
                case 1:
                    addEffect((actor.x + 146 * -MathUtil.sinTable[actor.yaw]) + -1 * MathUtil.cosTable[actor.yaw], (actor.y + 146 * -MathUtil.cosTable[actor.yaw]) + -1 * -MathUtil.sinTable[actor.yaw], (actor.z + 12713984) - MathUtil.eyeOffset[actor.kind], (byte)3, actor.room);
                    return;

                case 2:
                    addEffect((actor.x + 131 * -MathUtil.sinTable[actor.yaw]) + -26 * MathUtil.cosTable[actor.yaw], (actor.y + 131 * -MathUtil.cosTable[actor.yaw]) + -26 * -MathUtil.sinTable[actor.yaw], (actor.z + 12648448) - MathUtil.eyeOffset[actor.kind], (byte)3, actor.room);
                    return;

                case 3:
                    addEffect((actor.x + 120 * -MathUtil.sinTable[actor.yaw]) + -26 * MathUtil.cosTable[actor.yaw], (actor.y + 120 * -MathUtil.cosTable[actor.yaw]) + -26 * -MathUtil.sinTable[actor.yaw], (actor.z + 12779520) - MathUtil.eyeOffset[actor.kind], (byte)3, actor.room);
                    return;

                case 4:
                    addEffect((actor.x + 135 * -MathUtil.sinTable[actor.yaw]) + -37 * MathUtil.cosTable[actor.yaw], (actor.y + 135 * -MathUtil.cosTable[actor.yaw]) + -37 * -MathUtil.sinTable[actor.yaw], (actor.z + 13107200) - MathUtil.eyeOffset[actor.kind], (byte)9, actor.room);
                    return;

                case 0:
                default:
                    return;
            }
        }
        if (actor.kind == 2)  {
            switch(actor.heldWeapon)  {
                case 1:
                    addEffect(((actor.x + 135 * -MathUtil.sinTable[actor.yaw]) + -5 * MathUtil.cosTable[actor.yaw]), actor.y + 135 * -MathUtil.cosTable[actor.yaw] + -5 * -MathUtil.sinTable[actor.yaw], (actor.z + 12779520 - MathUtil.eyeOffset[actor.kind]), (byte)3, actor.room);
                    return;

                case 2:
                    addEffect(((actor.x + 147 * -MathUtil.sinTable[actor.yaw]) + -13 * MathUtil.cosTable[actor.yaw]), actor.y + 147 * -MathUtil.cosTable[actor.yaw] + -13 * -MathUtil.sinTable[actor.yaw], (actor.z + 12582912 - MathUtil.eyeOffset[actor.kind]), (byte)3, actor.room);
                    return;

                case 3:
                    addEffect(((actor.x + 122 * -MathUtil.sinTable[actor.yaw]) + -12 * MathUtil.cosTable[actor.yaw]), actor.y + 122 * -MathUtil.cosTable[actor.yaw] + -12 * -MathUtil.sinTable[actor.yaw], (actor.z + 12517376 - MathUtil.eyeOffset[actor.kind]), (byte)3, actor.room);
                    return;

                case 4:
                    addEffect(((actor.x + 133 * -MathUtil.sinTable[actor.yaw]) + -26 * MathUtil.cosTable[actor.yaw]), actor.y + 133 * -MathUtil.cosTable[actor.yaw] + -26 * -MathUtil.sinTable[actor.yaw], (actor.z + 13107200 - MathUtil.eyeOffset[actor.kind]), (byte)9, actor.room);
                    return;

                case 0:
                default:
                    return;
            }
        }
        if (actor.animation == 3)  {
            addEffect(actor.x + 100 * -MathUtil.sinTable[actor.yaw] + 130 * MathUtil.cosTable[actor.yaw], actor.y + 100 * -MathUtil.cosTable[actor.yaw] + 130 * -MathUtil.sinTable[actor.yaw], actor.z + 19595264 - MathUtil.eyeOffset[actor.kind], (byte)9, actor.room);
        }
        if (actor.animation == 2) {
        addEffect(actor.x + 100 * -MathUtil.sinTable[actor.yaw] - 130 * MathUtil.cosTable[actor.yaw], actor.y + 100 * -MathUtil.cosTable[actor.yaw] - 130 * -MathUtil.sinTable[actor.yaw], actor.z + 19595264 - MathUtil.eyeOffset[actor.kind], (byte)9, actor.room);
        }
    }


    
    /**
     * Brings back one dead actor of kind 0..2. It picks the lowest health among those, starting
     * from the last actor, and needs health below -100, which decayActor reaches over time. The
     * actor is tried at a random point in a route room's box: routeAheadIndex for enemies,
     * routeBehindIndex for friends. The try is kept only when it is at least 700 Manhattan units
     * from the player in x and y and out of the player's sight, or behind the player. Otherwise
     * the old position is restored. Returns true on success.
     */
    static boolean respawnFallen()  {
        if (ScriptRunner.running)
            return false;
        GameState list[] = actors;
        GameState actor = actors[actorCount - 1];
        int count = actorCount;
        if (multiplayer)
            count--;
        for (int i = 1; i < count; i++)
            if (list[i].kind < 3 && list[i].dead && list[i].health < actor.health)
                actor = list[i];

        if (actor.dead && actor.health < -100)  {
            byte routeSlot = routeAheadIndex;
            if (actor.skin < 3)
                routeSlot = routeBehindIndex;
            StateBuffer area = rooms[routeRooms[routeSlot]];
            short savedRoom = actor.room;
            int savedX = actor.x;
            int savedY = actor.y;
            int savedZ = actor.z;
            actor.room = routeRooms[routeSlot];
            actor.x = area.minX + MathUtil.randomBelow(area.maxX - area.minX);
            actor.y = area.minY + MathUtil.randomBelow(area.maxY - area.minY);
            actor.z = area.minZ + MathUtil.randomBelow(area.maxZ - area.minZ);
            MathUtil.alignToFloor(actor);
            // Respawn only far enough from the player and out of its sight
            if (Math.abs((actor.x - actors[0].x) >> 16) + Math.abs((actor.y - actors[0].y) >> 16) >= 700 && (!CreatureAi.canSeeActor(actor, actors[0]) || CreatureAi.facesAway(actors[0], actor)))
                {
                    initBody(actor);
                    activeIndex = actor.index;
                    if (actor.skin < 3)
                        {
                            // A returning friend triggers a temporary "follow the player" order
                            // for all visible friends, and the menu's order is restored
                            // afterwards.
                            byte savedOrder = MenuView.squadOrder;
                            MenuView.squadOrder = 1;
                            orderSquad();
                            MenuView.squadOrder = savedOrder;
                        }
                    return true;
                }
            actor.room = (byte)savedRoom;
            actor.x = savedX;
            actor.y = savedY;
            actor.z = savedZ;
        }
        return false;
    }

    // Reads a header value of a frame resource: 2 gives byte 4, 0 and 1 give the 16-bit values after the palette
    public static int readFrameValue(byte[] buffer, byte which)  {
        int j = 0;
        if (buffer[3] == 1)
            j = 1;
        if (which == 2)
            return buffer[4];
        // With a palette count of 16 in the 3-byte format, the palette fills bytes 6..53, so i is
        // 53, the width comes from bytes 54 and 55 and the height from 56 and 57. A count byte
        // such as -56 reads as 200.
        int k = buffer[5];
        if (k < 0)
            k += 256;
        int i;
        if (j != 0)
            i = 5 + (k << 2);
        else
            i = 5 + k * 3;
        if (which == 0)  {
            i++;
            short s1 = buffer[i];
            if (s1 < 0)
                s1 += 256;
            i++;
            short s2 = buffer[i];
            if (s2 < 0)
                s2 += 256;
            k = s1 << 8 | s2;
        }
        if (which == 1)  {
            i++;
            i++;
            i++;
            short s1 = buffer[i];
            if (s1 < 0)
                s1 += 256;
            i++;
            short s2 = buffer[i];
            if (s2 < 0)
                s2 += 256;
            k = s1 << 8 | s2;
        }
        return k;
    }

    /**
     * Picks up every enabled weapon object of type 52..55 within 290 Manhattan units (19005440 =
     * 290 << 16) of the player.
     */
    public static final void pickUpNearbyWeapons()  {
        GameState player = actors[0];
        int playerX = player.x;
        int playerY = player.y;
        int playerZ = player.z;
        FrameState list[] = objects;
        for (int i = 0; i < objectCount; i++)  {
            FrameState object = list[i];
            if (!object.enabled || object.type <= 51 || object.type >= 56 || Math.abs(object.posX - playerX) + Math.abs(object.posY - playerY) + Math.abs(object.posZ - playerZ) >= 19005440)
                continue;
            pickUpWeapon(object);
        }
    }

	
    /**
     * Handles a shot that struck object i at point, converting point to 16.16 first. Type 0
     * explodes with blast damage and is recorded in destroyedObjects, unless a script runs. Type 9
     * shatters into six fragments and is recorded. Any other object takes a burst and a decal
     * effect, an extra explosion for rockets, and the shot slot is freed. Only the last two cases
     * free the slot.
     */
    static void hitObject(int[] shot, int i, Vec3 point)
    {
        FrameState object = objects[i];
        point.x <<= 16;
        point.y <<= 16;
        point.z <<= 16;
        if (object.type == 0 && !ScriptRunner.running)
        {
            addEffect(point.x, point.y, point.z, (byte)0, object.room);
            object.enabled = false;
            applyBlastDamage(point, object.room);
            pushRecent((byte)i, destroyedObjects);
            return;
        }
        if (object.type != 9)
        {
            for (int j = 0; j < 4; j++)
                emitBurst(point.x, point.y, point.z, object.room);

            // Effect 1 is the normal impact; type-4 shots use effect 0 instead.
            addEffect(point.x, point.y, point.z, (byte)((shot[10] & 255) != 4 ? 1 : 0), object.room);
            if (shot[9] == 1)
            {
                addEffect(point.x, point.y, point.z, (byte)0, object.room);
                applyBlastDamage(point, object.room);
            }
            projectileCount--;
            shot[6] = 0;
            return;
        } else
        {
            pushRecent((byte)i, destroyedObjects);
            object.enabled = false;
            emitParticle(point.x, point.y, point.z, object.room, (byte)3);
            emitParticle(point.x + 0x320000, point.y + 0x140000, point.z, object.room, (byte)3);
            emitParticle(point.x - 0x320000, point.y + 0x280000, point.z, object.room, (byte)3);
            emitParticle(point.x - 0x1e0000, point.y + 0x500000, point.z, object.room, (byte)3);
            emitParticle(point.x - 0x320000, point.y - 0x320000, point.z, object.room, (byte)3);
            emitParticle(point.x - 0x280000, point.y - 0x280000, point.z, object.room, (byte)3);
            projectileCount--;
            shot[6] = 0;
            return;
        }
    }

    /**
     * Tests the segment points[0]..points[1] against every enabled object except type 31. It
     * returns the index of the last object hit, or -1. When any object is hit, end is replaced by
     * the point intersectObject left in points[3]. Coordinates are scaled to 16.16 for the tests
     * and back to whole units afterwards, so callers see whole units.
     */
    static int findHitObject(int shot[], Vec3 points[], int i)
    {
        Vec3 start = points[0];
        Vec3 end = points[1];
        Vec3 hit = points[3];
        FrameState list[] = objects;
        int j = -1;
        int k = -1;
        // Work in 16.16 fixed point while testing
        start.x <<= 16;
        // All six coordinates must be scaled together; the shifts back below undo them.
        start.y <<= 16;
        start.z <<= 16;
        end.x <<= 16;
        end.y <<= 16;
        end.z <<= 16;
        hit.x = end.x;
        hit.y = end.y;
        hit.z = end.z;
        for (int i1 = 0; i1 < list.length; i1++)
        {
            FrameState object = list[i1];
            if (!object.enabled || object.type == 31)
                continue;
            if (k == -1)
            {
                j = MathUtil.intersectObject(hit, start, end, object);
                if (j != -1)
                    k = i1;
                continue;
            }
            if (MathUtil.intersectObject(hit, start, end, object) != -1)
                k = i1;
        }

        if (j >= 0)
        {
            end.x = hit.x;
            end.y = hit.y;
            end.z = hit.z;
        }
        start.x >>= 16;
        start.y >>= 16;
        start.z >>= 16;
        end.x >>= 16;
        end.y >>= 16;
        end.z >>= 16;
        return k;
    }

    /**
     * Moves the trace through a portal if the segment crosses one, swapping traceRoom to the far
     * side and returning true so updateProjectile tests that room too. Otherwise the last room is
     * saved in shot[7] and walls are tested. A wall hit adds bursts, a decal and any rocket blast
     * and frees the slot. start and end are left in 16.16 on that path, which addEffect and
     * applyBlastDamage expect. setupRay rebuilds them next tick.
     */
    static boolean crossPortal(int shot[], Vec3 start, Vec3 end)
    {
        start.x <<= 16;
        start.y <<= 16;
        start.z <<= 16;
        end.x <<= 16;
        end.y <<= 16;
        end.z <<= 16;
        tracePortal = (short)MathUtil.crossedPortal(traceRoom, start, end, tracePortal);
        if (tracePortal != -1)
        {
            if (portals[tracePortal].roomA == traceRoom)
            {
                traceRoom = portals[tracePortal].roomB;
            } else
            {
                traceRoom = portals[tracePortal].roomA;
            }
            start.x >>= 16;
            start.y >>= 16;
            start.z >>= 16;
            end.x >>= 16;
            end.y >>= 16;
            end.z >>= 16;
            return true;
        }
        shot[7] = traceRoom;
        if (MathUtil.hitWall(traceRoom, start, end) != -1)
        {
            for (int j = 0; j < 4; j++)
                emitBurst(end.x, end.y, end.z, traceRoom);

            addEffect(end.x, end.y, end.z, (byte)((shot[10] & 255) != 4 ? 1 : 0), traceRoom);
            if (shot[9] == 1)
            {
                addEffect(end.x, end.y, end.z, (byte)0, traceRoom);
                applyBlastDamage(end, traceRoom);
            }
            projectileCount--;
            shot[6] = 0;
        }
        return false;
    }
    /**
     * Lowers a dead actor's health by 1 per call down to -600, where the body is disabled. From
     * -100 that takes 500 calls.
     */
    static void decayActor(GameState actor) {
        if (actor.dead && actor.health > -600)  {
            actor.health--;
            if (actor.health <= -600)
                actor.enabled = false;
        }
    }

  

    /**
     * Kills an actor not already dead. Animation 7 or 8 comes from bit 0 of side, and kind 2
     * always uses 7. Flag bit 0 gibs the body, because health -120 is below explodeActor's -30
     * limit. Otherwise four sparks fly.
     */
    static void startDying(GameState actor, byte side, byte flags)  {
        if (!actor.dead)  {
            emitParticle(actor.x, actor.y, actor.z, actor.room, (byte)0);
            actor.dead = true;
            actor.animation = (byte)(7 + (side & 1));
            if (actor.kind == 2)
                actor.animation = 7;
            actor.animFrame = 0;
            if ((flags & 1) == 1)  {
                actor.health = -120;
                explodeActor(actor, true);
            }  
            
            else  {
                for (int i = 0; i < 4; i++)
                    emitSparks(actor.x, actor.y, actor.z, actor.room);
            }
        }
    }
    
    /**
     * Applies a shot to actor. Base damage is shotDamage from bits 8..15 of shot[10], plus 5 on
     * difficulty 2 against non-players, or plus a random 1..16 otherwise. Kind 3 takes 8 times the
     * damage when ridden by a non-player and half otherwise, and turns into a kind-4 wreck at 0
     * health, killing any rider. Other kinds above 2 are unaffected. The player's damage is
     * quartered on difficulty 0 and halved otherwise. A hit more than 95 units above the feet
     * kills non-players outright for 300 points and doubles damage to the player.
     */
    static void damageActor(GameState actor, int[] shot, Vec3 point)  {
        if (ScriptRunner.running)
            return;
        int i = shot[10] >> 8 & 255;
        if (CreatureAi.difficulty == 2 && actor.kind != 0)
            i += 5;
        else
            i += (random.nextInt() & 0xf) + 1;
        // Shooter index 127 marks a turret shot, which has no shooter actor to update.
        int j = shot[8] >> 8 & 255;
        if (j != 127)  {
            if (!actors[j].dead)
                actors[j].phase--;
            // Friendly fire, meaning a friendly kind-1 actor hitting the player or any hit on a
            // same-skin actor, is quartered, and the shooter's phase is given back.
            if (actor.index == 0 && actors[j].kind == 1 && actors[j].skin < 3 || actors[j].skin == actor.skin)  {
                actors[j].phase++;
                i >>= 2;
            }
            if (actor.kind == actors[j].kind && actor.skin == actors[j].skin)
                actors[j].phase++;
        }
        if (actor.kind != 0)  {
            if (actor.kind == 3)  {
                if(actor.partner != -1 && actors[actor.partner].index != 0)
                    actor.health -= i << 3;
                else
                    actor.health -= i >> 1;
                if (actor.health <= 0)  {
                    actor.dead = true;
                    actor.enabled = true;
                    if(actor.partner != -1)  {
                        GameState linked = actors[actor.partner];
                        linked.partner = -1;
                        linked.enabled = true;
                        linked.dead = true;
                        linked.health = 0;
                        linked.animation = 7;
                        linked.animFrame = 0;
                    }
                    addEffect(actor.x, actor.y, actor.z, (byte)0, actor.room);
                    actor.partner = -1;
                    actor.faces = frameSets[4].faces;
                    actor.poseVertices = frameSets[4].poseVertices;
                    actor.poseNormals = frameSets[4].poseNormals;
                    actor.kind = 4;
                    actor.animation = 1;
                    actor.animFrame = -1;
                    actor.tick = 0;
                }
                return;
            }
            if (actor.kind != 1 && actor.kind != 2)
                    return;
        }
        else  {
            GameCanvas2.vibrate();
            if (MenuView.godModeCheat)
                return;
            if (CreatureAi.difficulty == 0)
                i >>= 2;
            else
                i >>= 1;
        }
        if (point.z - actor.z > 0x5f0000)  {
            if (actor.index != 0)  {
                GameCanvas2.addScore(300);
                actor.health = -1;
            }  
            else
                actor.health -= i << 1;
            emitParticle(point.x, point.y, point.z, actor.room, (byte)0);
            emitParticle(point.x, point.y, point.z, actor.room, (byte)0);
        }  
        else
            actor.health -= i;
        // Only the player's hits on enemies (skin above 2) score, one point per damage point.
        if (j == 0 && actor.skin > 2)
            GameCanvas2.addScore(i);
        emitParticle(point.x, point.y, point.z, actor.room, (byte)0);
        if (actor.health <= 0)  {
            actor.dead = true;
            actor.animation = 7;
            if (actor.kind == 1 && (point.x - actor.x >> 16) * actor.facing[0] + (point.y - actor.y >> 16) * actor.facing[1] < 0)
                actor.animation = 8;
            if (actor.kind == 2)
                actor.animation = 6;
            actor.animFrame = 0;
            // Shot value 20 kills without gibbing; other killing shots may gib when health falls
            // below -30.
            if (shot[10] != 20)
                explodeActor(actor, true);
            dropWeapon(actor);
            if (actor.index == 0)  {
                focusIndex = -1;
                MenuView.screen = 2;
            }
        }  
        
        else if (j != 127 && actor.index != 0)
            if (actor.target == -1)  {
                if (actor.skin != actors[j].skin)  {
                    actor.mode = 2;
                    actor.target = (byte)j;
                    actor.modeTimer = 30;
                }
            }  
            
            else if (actor.skin != actors[j].skin && Math.abs(actors[j].x - actor.x) + Math.abs(actors[j].y - actor.y) <= Math.abs(actors[actor.target].x - actor.x) + Math.abs(actors[actor.target].y - actor.y))  {
                actor.mode = 2;
                actor.target = (byte)j;
                actor.modeTimer = 30;
            }
    }

    /**
     * Gibs kinds 0..2 whose health is below -30. The body is disabled and replaced by 8 gore
     * fragments (variant 10 + skin), 7 small fragments, two type-10 effect sprites 64 units apart
     * and, if asked, one debris fragment 128 units lower. Other kinds and healthier bodies are
     * left alone.
     */
    static void explodeActor(GameState actor, boolean withDebris)  {
        switch (actor.kind)  {
            default:
                return;

            case 0:
            case 1:
            case 2:
                if (actor.health < -30)  {
                    actor.enabled = false;
                    for (int i = 0; i < 8; i++)
                        emitParticle(actor.x, actor.y, actor.z, actor.room, (byte)(10 + actor.skin));

                    for (int j = 0; j < 7; j++)
                        emitParticle(actor.x, actor.y, actor.z, actor.room, (byte)0);

                    addEffect(actor.x, actor.y, actor.z - 0x400000, (byte)10, actor.room);
                    addEffect(actor.x, actor.y, actor.z, (byte)10, actor.room);
                    if (withDebris)
                        emitParticle(actor.x, actor.y, actor.z - 0x800000, actor.room, (byte)2);
                }
                return;
            }
    }

    // Entries come in triples: object index, step count, direction
    static final void updateLifts()  {
        // Moves each lift whose direction is set, but only while the player stands on it: inside
        // its x and y half-size boxMaxX and within 400 units vertically. In multiplayer the last
        // actor is checked instead. Lifts move 10 units per call. Going down, they snap to the
        // room floor and stop when MathUtil.updateLiftRoom reports 2. Going up, they count reports
        // of 1 and stop at the room floor after the second.
        if (liftTable != null)  {
            GameState player = actors[0];
            for (int i = 0; i < liftTable.length; i += 3)
                if (liftTable[i + 2] != 0)  {
                    FrameState object = objects[liftTable[i]];
                    if (multiplayer)
                        player = actors[actorCount - 1];
                    if (object.posX - object.boxMaxX < player.x && object.posX + object.boxMaxX > player.x && object.posY - object.boxMaxX < player.y && object.posY + object.boxMaxX > player.y && Math.abs(player.z - object.posZ) <= 0x1900000)
                        if (liftTable[i + 2] < 0)  {
                            object.posZ -= 655360;
                            if (MathUtil.updateLiftRoom(object) == 2)  {
                                object.posZ = rooms[object.room].minZ;
                                liftTable[i + 2] = 0;
                                liftTable[i + 1] = 0;
                            }
                        }  
                        
                        else if (liftTable[i + 1] < 2)  {
                            object.posZ += 655360;
                            if (MathUtil.updateLiftRoom(object) == 1)  {
                                liftTable[i + 1]++;
                                if (liftTable[i + 1] >= 2)  {
                                    liftTable[i + 1] = 2;
                                    object.posZ = rooms[object.room].minZ;
                                }
                            }
                        }
                }
        }
    }
    /**
     * Sets the player's light level, which shades the weapon sprite. A muzzle flash gives 255.
     * Otherwise each light adds 255 - min(255, d² >> 14), where d is the distance in whole units:
     * 1000 units adds 194, and 2048 units or more adds nothing. The total is capped at 255, and a
     * running total under 20 is raised to 30. Level 4 adds the two moving lights at objects 0 and
     * 13 with a steeper x-y falloff.
     */
    public static final void updatePlayerLight() {
        int iLights = lightCount * 3;
        GameState player = actors[0];
        short[] lS = lightPoints;
        int iX = actors[0].x >> 16;
        int iY = actors[0].y >> 16;
        int iZ = actors[0].z >> 16;
        if (muzzleFlash) {
            player.light = 255;
            return;
        }
        player.light = 0;
        for (int i = 0; i < iLights; i+=3) {
            int iX2 = iX - lS[i];
            int iY2 = iY - lS[i + 1];
            int iZ2 = iZ - lS[i + 2];
            int iShade = (int)((65536L * (iX2 * iX2 + iY2 * iY2 + iZ2 * iZ2)) >> 30);
            if (iShade > 255)
                iShade = 255;
            player.light += 255 - iShade;
            if (player.light > 255) {
                player.light = 255;
                break;
            }
            if (player.light < 20)
                player.light = 30;
        }

        if (player.light < 0) 
            player.light = 0;
        if (GameCanvas2.currentLevel == 4) {
            int iX3 = iX - (objects[0].posX >> 16);
            int iY3 = iY - (objects[0].posY >> 16);
            int iShade = (int)((65536L * (iX3 * iX3 + iY3 * iY3)) >> 28);
            if (iShade > 255)
                iShade = 255;
            player.light += 255 - iShade;
            if (player.light > 255)
                player.light = 255;
            if (player.light < 20)
                player.light = 20;
            int iX4 = iX - (objects[13].posX >> 16);
            int iY4 = iY - (objects[13].posY >> 16);
            iShade = (int)((65536L * (iX4 * iX4 + iY4 * iY4)) >> 28);
            if (iShade > 255)
                iShade = 255;
            player.light += 255 - iShade;
            if (player.light > 255)
                player.light = 255;
            if (player.light < 20)
                player.light = 30;
        }
    }
    /**
     * Loads weapon images 1..11 with their palettes and sizes. Slot 0 is never loaded, and a
     * missing resource leaves its slot null, which drawWeapon checks before using alternate
     * frames.
     */
    public static final void loadWeaponImages() {
        weaponPixels = new byte[12][];
        weaponPalettes = new int[12][];
        weaponImageSizes = new short[36][3];
        for (int i = 1; i < 12; i++) {
            byte[] buffer = ResourceUtil.instance.readResource(ResourceUtil.unpackString(groundColors) + i, -1);
            if (buffer != null) {
                weaponPalettes[i] = readPalette(buffer);
                weaponPixels[i] = extractImage(buffer, false, 0, 0, 0, 0);
                weaponImageSizes[i][0] = (short)readFrameValue(buffer, (byte)0);
                weaponImageSizes[i][1] = (short)readFrameValue(buffer, (byte)1);
                weaponImageSizes[i][2] = (short)readFrameValue(buffer, (byte)2);
            }
        }

    }
    // Palette entries are RGB triplets, or a flag byte plus RGB when byte 3 is 1
    public static final int[] readPalette(byte[] buffer)  {
        // With the flagged format, an entry whose flag byte is 0 becomes color 0, which drawSprite
        // treats as transparent; other entries get alpha 0xFF.
        boolean hasAlpha = false;
        int i = 3;
        if (buffer[i] == 1)
            hasAlpha = true;
        i++;
        i++;
        int j = buffer[i];
        if (j < 0)
            j += 256;
        int colors[] = new int[j];
        if (!hasAlpha)  {
            for (int k = 0; k < j; k++)  {
                i++;
                colors[k] = (buffer[i] & 0xff) << 16;
                i++;
                colors[k] |= (buffer[i] & 0xff) << 8;
                i++;
                colors[k] |= buffer[i] & 0xff;
            }
            return colors;
        }
        for (int l = 0; l < j; l++)  {
            i++;
            if (buffer[i] != 0)  {
                i++;
                colors[l] = 0xff000000 | (buffer[i] & 0xff) << 16;
                i++;
                colors[l] |= (buffer[i] & 0xff) << 8;
                i++;
                colors[l] |= buffer[i] & 0xff;
            }  
            
            else  {
                i += 3;
                colors[l] = 0;
            }
        }
        return colors;
    }

	/**
	 * Reads pixel indices from an image resource. After the palette come a 16-bit width and height
	 * and one more byte, then the pixels. Without fullImage it returns all pixels: width × height
	 * bytes when byte 4 is 0, or every remaining byte (the run-length stream drawSprite decodes)
	 * when byte 4 is 1. With fullImage it copies the width by height rectangle at (x, y) from
	 * uncompressed pixels, stepping rows by the image width.
	 */
	public static final byte[] extractImage(byte[] data, boolean fullImage, int x, int y, int width, int height)
	{
		int paletteFlag = 0;
		if(data[3] == 1)
			paletteFlag = 1;

		int compressedFlag = 0;

		if(data[4] == 1)
			compressedFlag = 1;

		int paletteCount = data[5];

		if(paletteCount < 0)
			paletteCount += 256;

		int pos;
		if(paletteFlag != 0)
			pos = 5 + (paletteCount << 2);
		else
			pos = 5 + (paletteCount * 3);


		int count, imgW;
		byte[] result;
		if(!fullImage)
		{
			int hiW, imgH;

			pos++;
			hiW = data[pos] << 8;
			pos++;
			imgW = hiW | data[pos];
			pos++;

			hiW = data[pos] << 8;
			pos++;
			imgH = hiW | data[pos];

			if(imgW < 0) imgW += 256;
			if(imgH < 0) imgH += 256;

			pos++;

			if(compressedFlag == 0)
			{
				count = imgW * imgH;

				result = new byte[count];

				for(int k = 0; k < count; k++)
				{
					pos++;

					result[k] = data[pos];
				}

				return result;
			}
			else
			{
				pos++;

				count = data.length - pos;
				result = new byte[count];

				for(int k = 0; k < count; k++)
					result[k] = data[pos++];

				return result;
			}
		}

		int index = 0;

		pos++;
		count = data[pos] << 8;
		pos++;
		imgW = count | data[pos];
		pos++;
		pos++;

		if(imgW < 0) imgW += 256;
		result = new byte[width * height];

		int start;
		// The two increments step over the height and the extra header byte to the first pixel.
		start = pos + (y * imgW + x);
		start++;
		start++;

		for(int row = 0; row < height; row++)
		{
			int rowStart = row * imgW + start;

			for(int col = 0; col < width; col++)
			{
				result[index] = data[rowStart + col];
				index++;
			}
		}

		return result;
	}

	/**
	 * Reads region rectangles from the "cu" resource, six unsigned bytes each, and returns the
	 * region count.
	 */
	private static final int loadAtlasRegions()
	{
		byte[] data = ResourceUtil.instance.readResource("cu", -1);
		int count = data.length / 6;

		atlasRegions = new short[count][6];

		for(int i = 0; i < count; i++)
		{
			int base = i * 6;

			for(int j = 0; j < 6; j++)
			{
				atlasRegions[i][j] = (short)data[base + j];

				if(atlasRegions[i][j] < 0)
					atlasRegions[i][j] += 256;
			}
		}

		return (short)count;
	}

	/**
	 * Parses a level file of big-endian 16-bit values. pos starts at -2 and moves 2 before each
	 * read. Sections come in order: blockers, start position and angles, rooms, plane normals,
	 * texture coordinates, per-room geometry, portals, objects per room, actors per room, lights,
	 * one skipped value and route rooms. It fills the usage flags that later loaders rely on, so
	 * allocateUsageFlags and allocateTables must run first.
	 */
	public static final void loadLevel(int level)
	{
		int wallCount, planeCount, uvCount, objIdx, objCount, actorIdx, entryCount, specialCount, specialPos, groupCount, pos = -2;

		cursor = 0;

		if(level == 9) cursor = 61;

		byte[] data = ResourceUtil.instance.readResource(new StringBuffer().append("lvl").append(level).toString(), -1);

		pos += 2;
		wallCount = MathUtil.combineBytes(data[0], data[1]);

		if(wallCount != 0)
			blockers = new byte[wallCount];

		for(int w = 0; w < wallCount; w++)
		{
			pos += 2;

			blockers[w] = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		pos += 2;
		cameraPos[0] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		cameraPos[1] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		cameraPos[2] = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
		pos += 2;
		cameraPitch = MathUtil.combineBytes(data[pos], data[pos + 1]);
		pos += 2;
		cameraYaw = MathUtil.combineBytes(data[pos], data[pos + 1]);

		// Stored angles are signed 16-bit values; convert them to 0..359
		if(cameraYaw > 361) cameraYaw -= 65536;
		if(cameraPitch > 361) cameraPitch -= 65536;

		// Stored yaw 90 becomes 270, and stored -90 (65446 before the wrap) becomes 90. Pitch
		// works around 270: stored 0 gives 270 and stored 10 gives 260.
		if(cameraYaw < 0)
			cameraYaw = -cameraYaw;
		else
			cameraYaw = 360 - cameraYaw;

		if(cameraYaw == 360) cameraYaw = 0;

		if(cameraPitch < 0)
			cameraPitch = 270 + cameraPitch;
		else
			cameraPitch = 270 - cameraPitch;

		if(cameraPitch == 360) cameraPitch = 0;

		restPitch = 270;

		pos += 2;
		roomCount = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
		pos += 2;
		planeCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		planeNormals = new int[planeCount];

		for(int idx = 0; idx < planeCount; idx += 3)
		{
			pos += 2;
			// Normals are stored in ten-thousandths and become 16.16: 10000 becomes 65536.
			planeNormals[idx] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			planeNormals[idx + 1] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			planeNormals[idx + 2] = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
		}

		pos += 2;
		uvCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		texCoords = new short[uvCount];

		for(int idx = 0; idx < uvCount; idx += 2)
		{
			pos += 2;
			// Texture coordinates are stored in hundredths of the texture size and scaled to 64,
			// so 50 becomes 32.
			texCoords[idx] = (short)(64 * MathUtil.combineBytes(data[pos], data[pos + 1]) / 100);
			pos += 2;
			texCoords[idx + 1] = (short)(64 * MathUtil.combineBytes(data[pos], data[pos + 1]) / 100);
		}

		rooms = new StateBuffer[roomCount];
		doorStates = new byte[roomCount];

		for(int idx = 0; idx < roomCount; idx++)
			rooms[idx] = new StateBuffer();

		for(int idx = 0; idx < roomCount; idx++)
		{
			pos += 2;
			rooms[idx].minX = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			rooms[idx].minY = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			rooms[idx].minZ = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			rooms[idx].maxX = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			rooms[idx].maxY = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;
			rooms[idx].maxZ = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			pos += 2;

			int vertCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			int faceCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			rooms[idx].vertices = new short[vertCount * 3];
			rooms[idx].vertexCount = vertCount;
			rooms[idx].faces = new short[faceCount * 7];
			rooms[idx].faceCount = faceCount;

			for(int k = 0; k < vertCount; k++)
			{
				pos += 2;
				rooms[idx].vertices[k * 3] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				rooms[idx].vertices[k * 3 + 1] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				rooms[idx].vertices[k * 3 + 2] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			}

			short[] bufferB = rooms[idx].faces;

			for(int k = 0; k < faceCount; k++)
			{
				int base = k * 7;
				pos += 2;
				// Face vertex numbers are stored times 3 so they index x, y, z triples directly.
				rooms[idx].faces[base] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
				pos += 2;
				rooms[idx].faces[base + 1] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
				pos += 2;
				rooms[idx].faces[base + 2] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) * 3);
			}

			pos += 2;
			int tableCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			rooms[idx].planes = new int[tableCount << 1];

			for(int k = 0; k < tableCount; k++)
			{
				pos += 2;
				rooms[idx].planes[k << 1] = MathUtil.combineBytes(data[pos], data[pos + 1]) * 3;
				pos += 2;
				// Each clip plane is a normal offset paired with the first vertex offset of a face
				// in that plane, giving a point on the plane for bounceFragment and
				// clampInsideRoom.
				rooms[idx].planes[(k << 1) + 1] = bufferB[MathUtil.combineBytes(data[pos], data[pos + 1]) * 7];
			}

			rooms[idx].centerX = (rooms[idx].minX + rooms[idx].maxX) >> 1;
			rooms[idx].centerY = (rooms[idx].minY + rooms[idx].maxY) >> 1;

			for(int k = 0; k < faceCount; k++)
			{
				int base = k * 7;
				pos += 2;
				rooms[idx].faces[base + 3] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
				pos += 2;
				rooms[idx].faces[base + 4] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
				pos += 2;
				rooms[idx].faces[base + 5] = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) << 1);
			}

			// The texture and brightness sections are byte-wide. pos steps one at a time here and
			// is moved back at the end so the 2-byte pattern resumes.
			pos++;

			for(int k = 0; k < faceCount; k++)
			{
				pos++;

				int value = data[pos];

				if(value < 0)
					value += 256;

				rooms[idx].faces[k * 7 + 6] = (short)value;

				// Only texture ids below 50 are marked for loading.
				if(rooms[idx].faces[k * 7 + 6] < 50)
					textureUsed[rooms[idx].faces[k * 7 + 6]] = true;
			}

			// The high byte of each face's last entry takes a value of at least 70
			for(int k = 0; k < faceCount; k++)
			{
				pos++;

				int value = MathUtil.combineBytes(data[pos], data[pos + 1]) & 0xff;

				// Faces are never darker than 70.
				if(value < 70)
					value = 70;

				int low = rooms[idx].faces[k * 7 + 6] & 0xff;
				rooms[idx].faces[k * 7 + 6] = (short)((value << 8) | low);
			}

			pos--;
		}

		pos += 2;
		groupCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		portals = new PolygonClipper[groupCount];

		for(int idx = 0; idx < groupCount; idx++)
		{
			portals[idx] = new PolygonClipper();
			portals[idx].vertices[0] = new Vec3();
			portals[idx].vertices[1] = new Vec3();
			portals[idx].vertices[2] = new Vec3();
			portals[idx].vertices[3] = new Vec3();
		}

		for(int idx = 0; idx < groupCount; idx++)
		{
			for(int k = 0; k < 4; k++)
			{
				pos += 2;
				portals[idx].vertices[k].worldX = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				portals[idx].vertices[k].worldY = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				portals[idx].vertices[k].worldZ = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
			}

			pos += 2;
			int flagA = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			int flagB = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			int flagC = (int)((65536 * MathUtil.combineBytes(data[pos], data[pos + 1])) / 10000L);
			pos += 2;
			// Portal room numbers are stored 1-based. 1000 on file becomes 999, the outside marker
			// that collectVisibleRooms does not enter.
			portals[idx].roomA = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) - 1);
			pos += 2;
			portals[idx].roomB = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) - 1);

			if(portals[idx].roomA == 999 || portals[idx].roomB == 999)
				velocityChanged = true;

			// The axis is the first nonzero normal component: 1 for x, 2 for y, 3 for z.
			// clipPortal uses it to measure the eye's distance to the portal plane.
			if(flagA != 0)
				portals[idx].axis = 1;
			else if(flagB != 0)
				portals[idx].axis = 2;
			else if(flagC != 0)
				portals[idx].axis = 3;
		}

		for(int idx = 0; idx < groupCount; idx++)
		{
			if(portals[idx].roomA < 999)
			{
				// Each portal is listed in both of its rooms. The room's portals array must be
				// large enough for this; it is trimmed to size further down.
				rooms[portals[idx].roomA].portals[rooms[portals[idx].roomA].portalCount] = (byte)idx;
				rooms[portals[idx].roomA].portalCount++;
			}

			if(portals[idx].roomB < 999)
			{
				rooms[portals[idx].roomB].portals[rooms[portals[idx].roomB].portalCount] = (byte)idx;
				rooms[portals[idx].roomB].portalCount++;
			}
		}

		pos += 2;
		objects = new FrameState[objectCount = (short)MathUtil.combineBytes(data[pos], data[pos + 1])];
		doorCenters = new short[roomCount];

		for(int idx = 0; idx < objectCount; idx++)
			objects[idx] = new FrameState();

		objIdx = 0;

		for(int link = 0; link < roomCount; link++)
		{
			pos += 2;
			objCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
			rooms[link].firstObject = (short)objIdx;
			rooms[link].objectEnd = (short)(objIdx + objCount);

			for(int k = 0; k < objCount; k++)
			{
				objects[objIdx].room = (short)link;
				pos += 2;
				objects[objIdx].posX = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].posY = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].posZ = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				objects[objIdx].yaw = MathUtil.combineBytes(data[pos], data[pos + 1]);
				pos += 2;
				objects[objIdx].pitch = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);

				// Object angles use the same conversion as the camera's, with an extra wrap for
				// values stored as large unsigned numbers.
				if(objects[objIdx].pitch > 360) objects[objIdx].pitch = 65536 - objects[objIdx].pitch;
				if(objects[objIdx].yaw > 360) objects[objIdx].yaw = 65536 - objects[objIdx].yaw;

				if(objects[objIdx].pitch < 0) objects[objIdx].pitch = 360 + objects[objIdx].pitch;

				if(objects[objIdx].yaw < 0)
					objects[objIdx].yaw = 360 + objects[objIdx].yaw;
				else
					objects[objIdx].yaw = 360 - objects[objIdx].yaw;

				if(objects[objIdx].yaw == 360) objects[objIdx].yaw = 0;

				pos += 2;
				objects[objIdx].type = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);

				// Types 3..6 and 34..37 are door leaves. Their room becomes a door room with a
				// center: z + 150 for the vertical types below 10, y + 300 for types 34 and 35,
				// and x + 300 for 36 and 37.
				if((objects[objIdx].type > 2 && objects[objIdx].type < 7) ||
				   (objects[objIdx].type > 33 && objects[objIdx].type < 38))
				{
					doorStates[link] = 1;

					if(objects[objIdx].type < 10)
						doorCenters[link] = (short)((objects[objIdx].posZ >> 16) + 150);
					else if(objects[objIdx].type < 36)
						doorCenters[link] = (short)((objects[objIdx].posY >> 16) + 300);
					else
						doorCenters[link] = (short)((objects[objIdx].posX >> 16) + 300);
				}

				modelUsed[objects[objIdx].type] = true;
				pos += 2;
				objects[objIdx].light = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);

				// Object light is the low byte, at least 70. The 2-byte step after it skips one
				// more stored value per object.
				if(objects[objIdx].light < 0) objects[objIdx].light += 256;

				objects[objIdx].light &= 0xff;

				if(objects[objIdx].light < 70) objects[objIdx].light = 70;

				pos += 2;
				objIdx++;
			}
		}

		// Build the list of objects of type 31, five bytes per entry
		turretTable = null;
		// Turret entries hold the object index in a byte.
		turretPitches = null;
		specialCount = 0;

		for(int k = 0; k < objects.length; k++)
			if(objects[k].type == 31) specialCount++;

		turretTable = new byte[specialCount * 5];
		turretPitches = new short[specialCount];
		specialPos = 0;

		for(int k = 0; k < objects.length; k++)
		{
			if(objects[k].type != 31) continue;

			turretTable[specialPos * 5] = (byte)k;
			turretTable[specialPos * 5 + 1] = (byte)objects[k].room;
			turretTable[specialPos * 5 + 3] = 0;
			turretTable[specialPos * 5 + 4] = 1;
			specialPos++;
		}

		// Shrink each shape's portal array to its actual size
		for(int k = 0; k < rooms.length; k++)
		{
			// Each room's portal array is replaced by one exactly portalCount long, copying the
			// entries.
			byte[] oldFlags = rooms[k].portals;
			rooms[k].portals = null;
			int phase = rooms[k].portalCount;
			rooms[k].portals = new byte[phase];

			for(int m = 0; m < phase; m++)
				rooms[k].portals[m] = oldFlags[m];
		}

		// Load the actors; slot 0 takes the start position
		pos += 2;
		// The stored count excludes the player, so one slot is added for actor 0, and another in
		// multiplayer.
		actorCount = (short)(MathUtil.combineBytes(data[pos], data[pos + 1]) + 1);

		if(multiplayer) actorCount++;

		aimZones = new byte[actorCount];
		actors = new GameState[actorCount];

		for(int k = 0; k < actorCount; k++)
		{
			actors[k] = new GameState();
			actors[k].index = (byte)k;
		}

		actorIdx = 1;
		actors[0].x = cameraPos[0];
		actors[0].y = cameraPos[1];
		actors[0].z = cameraPos[2];

		for(int link = 0; link < roomCount; link++)
		{
			pos += 2;
			entryCount = MathUtil.combineBytes(data[pos], data[pos + 1]);

			for(int n = 0; n < entryCount; n++)
			{
				GameState actor = actors[actorIdx];

				pos += 2;
				actor.x = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.y = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.z = MathUtil.combineBytes(data[pos], data[pos + 1]) << 16;
				pos += 2;
				actor.kind = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);

				// The stored kind carries a team in its tens: 31, 21 and 11 become kind 1 with
				// skins 4, 3 and 2. Kind 2 takes skin 5, and kinds 3 and 4 take skin 6.
				int fillValue = actor.kind;

				// An actor standing on a weapon pickup, same x and y and within 30 units in z,
				// takes that weapon, and the pickup is hidden for dropWeapon to reuse.
				for(int q = 0; q < objectCount; q++)
				{
					FrameState state = objects[q];

					if(state.type > 51 && state.type < 56 && state.posX == actor.x && state.posY == actor.y && Math.abs((state.posZ - actor.z) >> 16) <= 30)
					{
						actor.heldWeapon = (byte)(state.type - 51);
						state.enabled = false;
					}
				}

				if(fillValue > 30)
				{
					fillValue -= 30;
					if(fillValue == 1)
					{
						actor.skin = 4;
						textureUsed[4] = true;
					}
				}
				else if(fillValue > 20)
				{
					fillValue -= 20;
					if(fillValue == 1)
					{
						actor.skin = 3;
						textureUsed[3] = true;
					}
				}
				else if(fillValue > 10)
				{
					fillValue -= 10;
					if(fillValue == 1)
					{
						actor.skin = 2;
						textureUsed[2] = true;
					}
				}

				if(fillValue == 2) actor.skin = 5;
				if(fillValue == 3 || fillValue == 4) actor.skin = 6;

				actor.kind = (byte)fillValue;
				unitKindUsed[fillValue] = true;

				pos += 2;

				int angle = MathUtil.combineBytes(data[pos], data[pos + 1]);

				if(angle > 360) angle -= 65536;

				int angleIdx;
				if(angle < 0)
					angleIdx = -angle;
				else
					angleIdx = 360 - angle;

				if(angleIdx == 360) angleIdx = 0;

				actor.facing[0] = -MathUtil.sinTable[angleIdx];
				actor.facing[1] = -MathUtil.cosTable[angleIdx];
				actor.yaw = (short)angleIdx;
				actor.room = (short)link;
				actorIdx++;
			}
		}

		// Every actor, including the player, starts with its kind's health.
		for(int k = 0; k < actors.length; k++)
			actors[k].health = initDelays[actors[k].kind];

		// Light points: x, y, z triples (updatePlayerLight)
		pos += 2;
		byte angleCount = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		lightCount = angleCount;
		lightPoints = new short[angleCount * 3];

		for(int k = 0; k < angleCount; k++)
		{
			pos += 2;
			lightPoints[k * 3] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			lightPoints[k * 3 + 1] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
			pos += 2;
			lightPoints[k * 3 + 2] = (short)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		// Skip one unused value
		pos += 2;

		// Route rooms, used for respawning, come last.
		pos += 2;
		int extraCount = MathUtil.combineBytes(data[pos], data[pos + 1]);
		routeRooms = new byte[extraCount];

		for(int k = 0; k < extraCount; k++)
		{
			pos += 2;
			routeRooms[k] = (byte)MathUtil.combineBytes(data[pos], data[pos + 1]);
		}

		// Initialize each actor, the first one last
		cameraRoom = 0;

		// Places every actor in its room and sets its facing. Actor 0 also sets the camera room,
		// position and yaw. The others get a random mode timer from MathUtil.randomBelow(10), so
		// their decisions do not all fall on the same frame.
		for(int k = actorCount - 1; k >= 0; k--)
		{
			MathUtil.updateRoom(actors[k]);
			MathUtil.setFacingFromHeading(actors[k]);

			if(k == 0)
			{
				cameraRoom = actors[k].room;
				cameraPos[0] = actors[0].x;
				cameraPos[1] = actors[0].y;
				cameraPos[2] = actors[0].z + 70 * 65536;
				actors[0].yaw = (short)cameraYaw;
			}
			else
				actors[k].modeTimer = (byte)MathUtil.randomBelow(10);
		}

		actors[0].room = (short)cameraRoom;
	}

    /**
     * Loads a level from scratch. It resets link state, allocates buffers, parses the level,
     * starts music, loads models and units, runs the level script setup, resets state, and loads
     * weapon images, textures and messages, applying the all-weapons cheat at the end. The order
     * matters: the draw buffers need actorCount and objectCount from loadLevel, and loadTextures
     * needs the usage flags that the level, object and unit loaders fill.
     */
    public static final void enterLevel(int level) {
        int i;
        int i2;
        int amount;
        int count;
        GameCanvas2.pendingRequest = 0;
        GameCanvas2.matchRunning = false;
        GameCanvas2.syncCounter = 5;
        GameCanvas2.handshakeDone = false;
        GameCanvas2.currentLevel = (byte) level;

        destroyedObjects = new byte[4];
        for (i = 0; i < 4; i++) {
            destroyedObjects[i] = -1;
        }
        soundIds = new byte[4];
        for (i = 0; i < 4; i++) {
            soundIds[i] = -1;
        }
        // Integrity check: the app property must match the value stored at the end of the resource;
        // on a mismatch the out-of-range write stops the game.
        count = 10;
        amount = 0;
        String str = NET_Lizard.app.getAppProperty(ResourceUtil.unpackString(GameCanvas2.encodedPropertyName));
        // Builds a power of ten one digit longer than the string, then divides it down while
        // adding each digit, so "123" gives 100 + 20 + 3 = 123.
        for (i2 = 0; i2 < str.length() - 1; i2++) {
            count *= 10;
        }
        for (i2 = 0; i2 < str.length(); i2++) {
            count /= 10;
            amount += (str.charAt(i2) - '0') * count;
        }
        byte[] b = ResourceUtil.instance.readResource(ResourceUtil.unpackString(GameCanvas2.encodedImageA), -1);
        if ((((b[b.length - 4] ^ 101) & 0xff) << 24 | ((b[b.length - 3] ^ 101) & 0xff) << 16
                | ((b[b.length - 2] ^ 101) & 0xff) << 8 | (b[b.length - 1] ^ 101) & 0xff) != amount) {
            b[b.length + 2] = 1;
            b[800] = 1;
        }
        allocateScreenPixels();
        MenuView.canvas.setProgress(10);
        allocateUsageFlags();
        MenuView.canvas.setProgress(15);
        allocateTables();
        MenuView.canvas.setProgress(25);
        loadLevel(level);
        MenuView.canvas.setProgress(40);
        GameCanvas2.startLevelMusic(level);
        // 65 extra entries cover the 15 effect rows and 50 projectile slots that collectDrawables
        // can also list.
        drawList = new int[65 + actorCount + objectCount];
        drawDistances = new int[65 + actorCount + objectCount];
        allocateCurrentObject();
        loadObjectFrames();
        MenuView.canvas.setProgress(45);
        loadUnitFrames();
        MenuView.canvas.setProgress(50);
        clearSlots2();
        MenuView.canvas.setProgress(55);
        if (level != 0) {
            ScriptRunner.loadScript(level);
        }
        resetState(level);

        if (level != 0) {
            loadWeaponImages();
        }
        MenuView.canvas.setProgress(60);
        loadTextures();
        MenuView.canvas.setProgress(90);

        clearFlags();
        if (level != 0) {
            loadMessagePages(level);
        }
        MenuView.canvas.setProgress(100);

        if (MenuView.allWeaponsCheat) {
            for (i = 1; i < 7; i++) {
                clipAmmo[i] = clipSizes[i];
                reserveAmmo[i] = maxReserveAmmo[i];
                weaponOwned[i] = 1;
            }
        }

        // Same integrity check as above.
        amount = 0;
        count = 10;
        String str2 = NET_Lizard.app.getAppProperty(ResourceUtil.unpackString(GameCanvas2.encodedPropertyName));
        for (i2 = 0; i2 < str2.length() - 1; i2++) {
            count *= 10;
        }
        for (i2 = 0; i2 < str2.length(); i2++) {
            count /= 10;
            amount += (str2.charAt(i2) - 48) * count;
        }
        byte[] b2 = ResourceUtil.instance.readResource(ResourceUtil.unpackString(GameCanvas2.encodedImageA), -1);
        if ((((b2[b2.length - 4] ^ 0x65) & 0xff) << 24 | ((b2[b2.length - 3] ^ 0x65) & 0xff) << 16
                | ((b2[b2.length - 2] ^ 0x65) & 0xff) << 8 | (b2[b2.length - 1] ^ 0x65) & 0xff) != amount) {
            b2[b2.length + 2] = 1;
            b2[500] = 1;
        }
        // A multiplayer client runs the script straight to its end, flags its outgoing frame and
        // starts the match at once.
        if (multiplayer) {
            ScriptRunner.runToEnd();
            if (!BluetoothLink.serverMode) {
                GameCanvas2.syncLink.outBuffer[1] = 1;
                BluetoothLink.frameReady = false;
                GameCanvas2.matchRunning = true;
            }
        }
    }


    /**
     * Points each actor at its kind's unit mesh, with the player (kind 0) using set 1. The arrays
     * are shared, not copied, so every actor of a kind deforms the same buffers.
     */
    public static final void applyFrameSets() {
        for (int i = 0; i < actors.length; i++) {
            byte b = actors[i].kind;
            if (b == 0) {
                b = 1;
            }
            if (frameSets[b] != null) {
                actors[i].poseNormals = frameSets[b].poseNormals;
                actors[i].poseVertices = frameSets[b].poseVertices;
                actors[i].faces = frameSets[b].faces;
            }
        }
    }

    /**
     * Sizes match the resource counts: 57 textures, 59 object models and 5 unit kinds.
     */
    public static final void allocateUsageFlags() {
        textureUsed = new boolean[57];
        modelUsed = new boolean[59];
        unitKindUsed = new boolean[5];
    }

    /**
     * Allocates per-level scratch. 206-entry face order arrays, 40 portal entries of 5 ints, ten
     * pairs of scratch vectors, reciprocal tables, 206 view vertices, 50 projectile slots of 13
     * ints, 15 effect rows of 6 ints and a 128-color shading palette.
     */
    public static final void allocateTables() {
        int i;
        yOffsets = new int[206];
        spriteDelays = new int[206];
        roomQueue = new int[200];
        effectPool = new Vec3[10];
        vectors = new Vec3[10];
        for (i = 0; i < 10; i++) {
            effectPool[i] = new Vec3();
            vectors[i] = new Vec3();
        }
        reciprocal16 = new int[441];
        for (i = 1; i < 441; i++) {
            reciprocal16[i] = 65536 / i;
        }
        reciprocal18 = new int[24640];
        for (i = 1; i < 24640; i++) {
            // reciprocal18[i] = 262144 / i for i up to 24639.
            reciprocal18[i] = 262144 / i;
        }
        viewVertices = new int[618];

        cameraPos = new int[3];
        dirVector = new int[3];
        projectiles = new int[50][13];
        effectTable = new int[15][6];
        shadedPixels = new int[128];
    }

    /**
     * Reads the message texts for a level from the "tg" resource, split into fields with code 61;
     * level n uses row n - 1. Each page is wrapped to the 176-pixel view width.
     */
    static final void loadMessagePages(int level) {
        int i;
        int levelIndex = level - 1;
        String[][] levelTexts = ResourceUtil.instance.splitFields("tg", 61);
        String[] pages = new String[levelTexts[levelIndex].length];
        for (int i3 = 0; i3 < levelTexts[levelIndex].length; i3++) {
            pages[i3] = new String(levelTexts[levelIndex][i3]);
        }
        messagePages = new String[pages.length][];
        for (i = 0; i < pages.length; i++) {
            String str = pages[i];
            messagePages[i] = ResourceUtil.instance.wrapTextDefault(str, GameCanvas2.font, 176, true);
        }
    }

    /**
     * Loads each object model marked in modelUsed from "o/o" plus its index. Faces use 16 shorts:
     * three vertex offsets, three u, v pairs, the texture, three normal bytes and scratch. The
     * "oi" resource then gives four flag bytes per type, and each level object takes its model's
     * geometry and box. Finally liftTable is built from objects of type 40..43.
     */
    private static final void loadObjectFrames() {
        frames = new Frame[59];
        for (int index = 0; index < 59; index++) {
            if (modelUsed[index]) {
                int pos = -2;
                byte[] bArr = ResourceUtil.instance.readResource(new StringBuffer().append("o/o").append(index).toString(), -1);
                frames[index] = new Frame();
                Frame frame = frames[index];
                pos += 2;
                frame.maxX = MathUtil.combineBytes(bArr[0], bArr[1]) << 16;
                pos += 2;
                frame.maxY = MathUtil.combineBytes(bArr[2], bArr[3]) << 16;
                pos += 2;
                frame.maxZ = MathUtil.combineBytes(bArr[4], bArr[5]) << 16;
                pos += 2;
                frame.minX = MathUtil.combineBytes(bArr[6], bArr[7]) << 16;
                pos += 2;
                frame.minY = MathUtil.combineBytes(bArr[8], bArr[9]) << 16;
                pos += 2;
                frame.minZ = MathUtil.combineBytes(bArr[10], bArr[11]) << 16;
                int extentX = frame.maxX >> 16;
                int extentY = frame.maxY >> 16;
                int extentZ = frame.maxZ >> 16;
                int lengthSquared = extentX * extentX + extentY * extentY + extentZ * extentZ;
                // integer square root, one bit at a time
                int bit = 65536;
                // Bit-by-bit integer square root of the box's corner distance, for values up to
                // 65535. For extents 30, 40 and 0, the root is 50.
                int root = 0;
                while ((bit >>= 1) > 0) {
                    if ((root + bit) * (root + bit) <= lengthSquared) {
                        root += bit;
                    }
                }
                // The culling slack scales the bounding radius by the projection constants: 50
                // gives 140800 horizontally and 15200 vertically.
                frame.clipHorizontal = ((root << 3) * 176) << 1;
                frame.clipVertical = (root << 1) * 152;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                int vertexCount = MathUtil.combineBytes(bArr[20], bArr[21]);
                pos += 2;
                int faceCount = MathUtil.combineBytes(bArr[22], bArr[23]);
                pos += 2;
                int uvCount = MathUtil.combineBytes(bArr[24], bArr[25]);
                frame.vertexCount = vertexCount;
                frame.vertices = new short[vertexCount * 3];
                frame.faces = new short[faceCount << 4];
                int uvLength = uvCount << 1;
                int[] uvs = new int[uvLength];
                int vertex = 0;
                for (int i = 0; i < vertexCount; i++) {
                    pos += 2;
                    frame.vertices[vertex] = (short) MathUtil.combineBytes(bArr[pos], bArr[pos + 1]);
                    pos += 2;
                    frame.vertices[vertex + 1] = (short) MathUtil.combineBytes(bArr[pos], bArr[pos + 1]);
                    pos += 2;
                    frame.vertices[vertex + 2] = (short) MathUtil.combineBytes(bArr[pos], bArr[pos + 1]);
                    vertex += 3;
                }
                int face = 0;
                for (int i = 0; i < faceCount; i++) {
                    pos += 2;
                    frame.faces[face] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    frame.faces[face + 1] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    frame.faces[face + 2] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                    face += 16;
                }
                face = 0;
                pos++;
                for (int i = 0; i < faceCount; i++) {
                    pos++;
                    frame.faces[face + 10] = bArr[pos];
                    pos++;
                    frame.faces[face + 11] = bArr[pos];
                    pos++;
                    frame.faces[face + 12] = bArr[pos];
                    face += 16;
                }
                pos--;
                int uvScale = 64;
                // Models 44..51 use texture coordinates at twice the usual scale.
                if (index >= 44 && index <= 51) {
                    uvScale = 128;
                }
                for (int i = 0; i < uvLength; i += 2) {
                    pos += 2;
                    uvs[i] = (int) (uvScale * MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) / 100L);
                    pos += 2;
                    uvs[i + 1] = (int) (uvScale * MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) / 100L);
                }
                face = 0;
                for (int i = 0; i < faceCount; i++) {
                    pos += 2;
                    frame.faces[face + 3] = (short) uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 4] = (short) uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    frame.faces[face + 5] = (short) uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 6] = (short) uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    frame.faces[face + 7] = (short) uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    frame.faces[face + 8] = (short) uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    face += 16;
                }
                face = 0;
                pos += 2;
                for (int i = 0; i < faceCount; i++) {
                    frame.faces[face + 9] = bArr[pos];
                    textureUsed[frame.faces[face + 9]] = true;
                    pos++;
                    face += 16;
                }
            }
        }
        byte[] objectFlags = ResourceUtil.instance.readResource("oi", -1);
        for (int i = 0; i < objects.length; i++) {
            FrameState frameState = objects[i];
            if (frameState.type < 120) {
                int flagPos = frameState.type << 2;
                // The four flag bytes per type set cullFaces, visible, active and locked. A
                // visible object is drawn with perspective texturing instead of keyed texturing.
                if (objectFlags[flagPos] == 1) {
                    frameState.cullFaces = true;
                }
                if (objectFlags[flagPos + 1] == 1) {
                    frameState.visible = true;
                }
                if (objectFlags[flagPos + 2] == 1) {
                    frameState.active = true;
                }
                if (objectFlags[flagPos + 3] == 1) {
                    frameState.locked = true;
                }
                Frame model = frames[frameState.type];
                frameState.vertices = model.vertices;
                frameState.faces = model.faces;
                frameState.boxMaxX = model.maxX;
                frameState.boxMinX = model.minX;
                frameState.boxMaxY = model.maxY;
                frameState.boxMinY = model.minY;
                frameState.boxMaxZ = model.maxZ;
                frameState.boxMinZ = model.minZ;
            }
        }
        int liftCount = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].type > 39 && objects[i].type < 44) {
                liftCount++;
            }
        }
        liftTable = new short[liftCount * 3];
        int lift = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].type > 39 && objects[i].type < 44) {
                liftTable[lift * 3] = (short) i;
                liftTable[(lift * 3) + 1] = 0;
                liftTable[(lift * 3) + 2] = 0;
                lift++;
            }
        }
    }

    /**
     * Loads the saved record. With no record it resets to defaults and saves them. Options live at
     * bytes 0..21. Byte 21 sets auto-aim again and overrides byte 3. Per-level progress sits in
     * 18-byte records starting at 22, so level 3 reads from 22 + 36 = 58. A record holds
     * difficulty, an owned-weapon bitmask with bit n for weapon n, seven clip counts, seven
     * reserve counts, the cycle index and the current weapon. Level scores follow it as big-endian
     * pairs.
     */
    static final void restoreSave(boolean keepStage, boolean withOptions) {
        ResourceUtil.firstLoad = true;
        ResourceUtil.loadBuffer();
        if (GameCanvas2.noSavedRecord) {
            resetGameState();
            return;
        }
        if (withOptions) {
            SoundManager.volumeLevel = ResourceUtil.buffer[0];
            if (ResourceUtil.buffer[1] == 1) {
                GameCanvas2.initialized = true;
            } else {
                GameCanvas2.initialized = false;
            }
            if (ResourceUtil.buffer[2] == 1) {
                GameCanvas2.inertiaOn = false;
            } else {
                GameCanvas2.inertiaOn = true;
            }
            if (ResourceUtil.buffer[3] == 1) {
                GameCanvas2.autoAimOn = true;
            } else {
                GameCanvas2.autoAimOn = false;
            }
            GameCanvas2.sensitivity = ResourceUtil.buffer[11];
            if (ResourceUtil.buffer[12] == 0) {
                GameCanvas2.highDetail = true;
            } else {
                GameCanvas2.highDetail = false;
            }
            if (ResourceUtil.buffer[16] == 1) {
                GameCanvas2.vibrationOn = true;
            } else {
                GameCanvas2.vibrationOn = false;
            }
            GameCanvas2.keyLayout = ResourceUtil.buffer[20];
            if (ResourceUtil.buffer[21] == 1) {
                GameCanvas2.autoAimOn = true;
            } else {
                GameCanvas2.autoAimOn = false;
            }
        }
        if (!keepStage) {
            GameCanvas2.currentLevel = ResourceUtil.buffer[17];
        }
        if (GameCanvas2.currentLevel == 0) {
            GameCanvas2.currentLevel = 1;
        }
        CreatureAi.difficulty = ResourceUtil.buffer[18];
        GameCanvas2.maxLevelReached = ResourceUtil.buffer[19];
        // each stage keeps an 18-byte record starting at offset 22
        int pos = 22 + (18 * (GameCanvas2.currentLevel - 1));
        int bit = 1;
        CreatureAi.difficulty = ResourceUtil.buffer[pos];
        pos++;
        int weapon = 0;
        while (weapon < 7) {
            if ((ResourceUtil.buffer[pos] & bit) != 0) {
                weaponOwned[weapon] = 1;
            } else {
                weaponOwned[weapon] = 0;
            }
            bit <<= 1;
            weapon++;
        }
        pos++;
        for (int i5 = 0; i5 < 7; i5++) {
            clipAmmo[i5] = ResourceUtil.buffer[pos];
            pos++;
        }
        for (int i6 = 0; i6 < 7; i6++) {
            reserveAmmo[i6] = ResourceUtil.buffer[pos];
            pos++;
        }
        // Weapon 0 is owned whatever the record says.
        weaponOwned[0] = 1;
        weaponCycleIndex = ResourceUtil.buffer[pos];
        pos++;
        currentWeapon = ResourceUtil.buffer[pos];
        pos++;
        for (int i8 = 0; i8 < GameCanvas2.levelScores.length; i8++) {
            GameCanvas2.levelScores[i8] = (short) ((ResourceUtil.buffer[pos] << 8) | (ResourceUtil.buffer[pos + 1] & 255));
            pos += 2;
        }
    }

    /**
     * 176 by 154 pixels.
     */
    public static final void allocateScreenPixels() {
        screenPixels = new int[27104];
    }

    public static final void allocateCurrentObject() {
        currentObject = new FrameState();
    }

    /**
     * Loads each texture marked in textureUsed, skipping any that fail, and moves the progress bar
     * through 60..90 in proportion to the texture index. It then cuts every atlas region out of
     * the atlas image and lets the menu load its sprites.
     */
    public static final void loadTextures() {
        int i2;
        int i3;
        loadedTextureCount = 0;
        textures = new byte[57][];
        texturePalettes = new int[57][];
        int shownProgress = 0;
        for (i2 = 0; i2 < 57; i2++) {
            if (textureUsed[i2]) {
                loadedTextureCount = (byte) (loadedTextureCount + 1);
                try {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(ResourceUtil.unpackString(fogColors));
                    stringBuffer.append(i2);
                    byte[] textureData = ResourceUtil.instance.readResource(stringBuffer.toString(), -1);
                    texturePalettes[i2] = readPalette(textureData);
                    textures[i2] = extractImage(textureData, false, 0, 0, 0, 0);
                    i3 = (i2 * 30) / 57;
                    if (i3 > shownProgress) {
                        shownProgress = i3;
                        MenuView.canvas.setProgress(i3 + 60);
                    }
                } catch (Exception ex) {
                    // a texture that fails to load is skipped
                }
            }
        }
        atlasSprites = new byte[91][];
        byte[] atlasData = ResourceUtil.instance.readResource(ResourceUtil.unpackString(skyColors), -1);
        int regionCount = loadAtlasRegions();
        atlasPalette = readPalette(atlasData);
        i2 = 0;
        while (i2 < regionCount) {
            i3 = atlasRegions[i2][0];
            int i6 = atlasRegions[i2][1];
            int i7 = atlasRegions[i2][2];
            int i8 = atlasRegions[i2][3];
            atlasSprites[i2] = extractImage(atlasData, true, i3, i6, i7, i8);
            i2++;
        }
        MenuView.loadSprites();
    }

    /**
     * Loads the unit mesh of each kind marked in unitKindUsed from "un" plus the kind. Vertex
     * arrays get 13 spare vertices per pose and the face array 22 spare faces, room that
     * renderSprites uses to append a held weapon. Each pose has its own vertices and face normals.
     * Texture coordinates are stored in thousandths and scaled to 128. It finishes by pointing the
     * actors at the sets.
     */
    private static final void loadUnitFrames() {
        actors[0].state = 1;
        frameSets = new TileMap[5];
        for (int kind = 0; kind < 5; kind++) {
            if (unitKindUsed[kind]) {
                int pos = -2;
                byte[] bArr = ResourceUtil.instance.readResource(new StringBuffer().append("un").append(kind).toString(), -1);
                frameSets[kind] = new TileMap();
                TileMap set = frameSets[kind];
                pos += 2;
                set.minX = MathUtil.combineBytes(bArr[0], bArr[1]) << 16;
                pos += 2;
                set.minY = MathUtil.combineBytes(bArr[2], bArr[3]) << 16;
                pos += 2;
                set.minZ = MathUtil.combineBytes(bArr[4], bArr[5]) << 16;
                pos += 2;
                set.maxX = MathUtil.combineBytes(bArr[6], bArr[7]) << 16;
                pos += 2;
                set.maxY = MathUtil.combineBytes(bArr[8], bArr[9]) << 16;
                pos += 2;
                set.maxZ = MathUtil.combineBytes(bArr[10], bArr[11]) << 16;
                pos += 2;
                int vertexCount = MathUtil.combineBytes(bArr[12], bArr[13]);
                pos += 2;
                int faceCount = MathUtil.combineBytes(bArr[14], bArr[15]);
                pos += 2;
                int uvCount = MathUtil.combineBytes(bArr[16], bArr[17]);
                pos += 2;
                int poseCount = MathUtil.combineBytes(bArr[18], bArr[19]);
                set.poseVertices = new short[poseCount][];
                set.poseNormals = new byte[poseCount][];
                set.vertexCount = vertexCount;
                set.faceCount = faceCount;
                for (int i15 = 0; i15 < poseCount; i15++) {
                    set.poseNormals[i15] = new byte[faceCount * 3];
                    set.poseVertices[i15] = new short[(vertexCount + 13) * 3];
                }
                set.faces = new short[(faceCount + 22) << 4];
                int uvLength = uvCount << 1;
                short[] uvs = new short[uvLength];
                int signX = 1;
                int signY = 1;
                // the first three sets are mirrored on both axes
                if (kind < 3) {
                    // Kinds 0..2 have x and y negated in both vertices and normals, so the normals
                    // stay consistent with the mirrored mesh.
                    signX = -1;
                }
                if (kind < 3) {
                    signY = -1;
                }
                for (int i3 = 0; i3 < poseCount; i3++) {
                    for (int i12 = 0; i12 < vertexCount; i12++) {
                        pos += 2;
                        set.poseVertices[i3][i12 * 3] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * signX);
                        pos += 2;
                        set.poseVertices[i3][(i12 * 3) + 1] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * signY);
                        pos += 2;
                        set.poseVertices[i3][(i12 * 3) + 2] = (short) MathUtil.combineBytes(bArr[pos], bArr[pos + 1]);
                    }
                }
                int faceLength = faceCount << 4;
                for (int i12 = 0; i12 < faceLength; i12 += 16) {
                    pos += 2;
                    set.faces[i12] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    set.faces[i12 + 1] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                    pos += 2;
                    set.faces[i12 + 2] = (short) (MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) * 3);
                }
                int normalLength = faceCount * 3;
                pos++;
                for (int i = 0; i < poseCount; i++) {
                    for (int i12 = 0; i12 < normalLength; i12 += 3) {
                        pos++;
                        set.poseNormals[i][i12] = (byte) (bArr[pos] * signX);
                        pos++;
                        set.poseNormals[i][i12 + 1] = (byte) (bArr[pos] * signY);
                        pos++;
                        set.poseNormals[i][i12 + 2] = bArr[pos];
                    }
                }
                pos--;
                for (int i12 = 0; i12 < uvLength; i12 += 2) {
                    pos += 2;
                    uvs[i12] = (short) (int) (128L * MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) / 1000L);
                    pos += 2;
                    uvs[i12 + 1] = (short) (int) (128L * MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) / 1000L);
                }

                for (int i11 = 0; i11 < faceLength; i11 += 16) {
                    pos += 2;
                    set.faces[i11 + 3] = uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    set.faces[i11 + 4] = uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.faces[i11 + 5] = uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    set.faces[i11 + 6] = uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.faces[i11 + 7] = uvs[MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1];
                    set.faces[i11 + 8] = uvs[(MathUtil.combineBytes(bArr[pos], bArr[pos + 1]) << 1) + 1];
                }
                for (int i5 = 0; i5 < faceLength; i5 += 16) {
                    pos += 2;
                    set.faces[i5 + 9] = (byte) MathUtil.combineBytes(bArr[pos], bArr[pos + 1]);
                    textureUsed[set.faces[i5 + 9]] = true;
                }
            }
        }
        applyFrameSets();
    }

    /**
     * Clears score, HUD and per-level counters and wipes the link buffers. The draw index bases
     * are laid out as actors, then objects, then 15 effects, then projectiles: 10 actors and 40
     * objects give bases 10, 50 and 65. The script is reset only for levels other than 0.
     */
    public static final void resetState(int nextLevel) {
        GameCanvas2.score = 0;
        alertLevel = 0;
        MenuView.hudTimer = 0;
        MenuView.hudMessage = 0;
        MenuView.countdown = 5;
        MenuView.streak = 0;
        MenuView.comboCount = 0;
        MenuView.levelComplete = false;
        weaponCycleIndex = 0;
        GameCanvas2.syncCounter = 5;

        if (GameCanvas2.syncLink != null) {
            int length = GameCanvas2.syncLink.outBuffer.length;

            for (int index = 0; index < length; ++index) {
                GameCanvas2.syncLink.outBuffer[index] = 0;
                GameCanvas2.syncLink.inBuffer[index] = 0;
            }
        }

        selectedItem = -1;
        focusIndex = -1;
        terminalIndex = -1;
        nearbyTrigger = 0;
        routeBehindIndex = 0;
        routeAheadIndex = 1;
        GameCanvas2.alertFlash = 0;
        pickupTimer = 0;
        GameCanvas2.animFrame = 0;
        ambientLight = 50;
        minLight = 30;
        flashTimer = 0;
        comboCount = 0;
        messageTimer = 0;
        hitFlash = 0;
        GameCanvas2.frameAccum = 0;
        timeLeft = 180;
        damageDirection = 0;
        projectileDrawBase = (short) ((effectDrawBase = (short) ((objectDrawBase = (short) actors.length) + objectCount)) + 15);
        if (nextLevel != 0) {
            ScriptRunner.reset();
        }

        freeLook = false;
        effectCount = 0;
        projectileCount = 0;
        dirVector = new int[3];
        reloadTimer = 0;
        viewBrightness = 255;
        appliedTrigger = 0;
        fadeLevel = 0;
    }

    /**
     * Restarts a level: it frees the old level, reloads level data, models, units and textures,
     * and clears owned weapons. Unlike enterLevel it loads no music, script, weapon images or
     * messages, and it sets currentLevel only after loading.
     */
    public static final void startLevel(int level) {
        GameCanvas2.pendingRequest = 0;
        GameCanvas2.matchRunning = false;
        GameCanvas2.syncCounter = 5;
        GameCanvas2.handshakeDone = false;
        MenuView.loadingScreen = true;
        MenuView.progress = 0;
        rooms = null;
        MenuView.canvas.setProgress(10);
        portals = null;
        MenuView.canvas.setProgress(20);
        actors = null;
        MenuView.canvas.setProgress(40);
        frames = null;
        MenuView.canvas.setProgress(50);
        objects = null;
        MenuView.canvas.setProgress(60);
        dirVector = null;
        effectTable = null;
        dirVector = new int[3];
        projectiles = new int[50][13];
        effectTable = new int[15][6];
        allocateUsageFlags();
        allocateTables();
        MenuView.canvas.setProgress(65);
        loadLevel(level);
        MenuView.canvas.setProgress(70);
        actors[0].state = 1;
        allocateCurrentObject();
        loadObjectFrames();
        MenuView.canvas.setProgress(80);
        loadUnitFrames();
        MenuView.canvas.setProgress(90);
        clearWeapons();
        resetState(level);
        MenuView.canvas.setProgress(100);
        loadTextures();
        MenuView.canvas.setProgress(101);
        GameCanvas2.currentLevel = (byte) level;
        if (MenuView.allWeaponsCheat) {
            for (int index = 1; index < 7; ++index) {
                clipAmmo[index] = clipSizes[index];
                reserveAmmo[index] = maxReserveAmmo[index];
                weaponOwned[index] = 1;
            }
        }

        if (multiplayer) {
            ScriptRunner.runToEnd();
            if (!BluetoothLink.serverMode) {
                GameCanvas2.syncLink.outBuffer[1] = 1;
                BluetoothLink.frameReady = false;
                GameCanvas2.matchRunning = true;
            }
        }

        MenuView.loadingScreen = false;
        GameCanvas2.paused = false;
        MenuView.menuShown = false;
    }

    /**
     * Steers a homing shot. The shooter actor is borrowed as a scratch pose: it is placed at the
     * shot's position and turned up to 10 toward its goal in yaw and pitch. The new angles are
     * packed as pitch << 16 | yaw into slot 11, the velocity is rebuilt from them and scaled by 2
     * to the speed shift, and the shot moves one step. Only the shooter's position is restored;
     * its yaw and pitch keep the shot's heading.
     */
    public static void steerRocket(int[] vectorData) {
        GameState shooter = actors[vectorData[8] >> 8 & 255];
        shooter.pitch = (short) (vectorData[11] >> 16);
        shooter.yaw = (short) vectorData[11];
        int savedX = shooter.x;
        int savedY = shooter.y;
        int savedZ = shooter.z;
        shooter.x = vectorData[0];
        shooter.y = vectorData[1];
        shooter.z = vectorData[2];
        CreatureAi.turnYawTowards(shooter, shooter.goalX, shooter.goalY, 10);
        CreatureAi.turnPitchTowards(shooter, shooter.goalX, shooter.goalY, shooter.goalZ, 10);
        vectorData[11] = shooter.pitch << 16 | shooter.yaw;
        int shift = vectorData[8] & 255;
        vectorData[3] = (int) ((long) -MathUtil.sinTable[shooter.yaw] * -MathUtil.sinTable[shooter.pitch] >> 16) << shift;
        vectorData[4] = (int) ((long) -MathUtil.cosTable[shooter.yaw] * -MathUtil.sinTable[shooter.pitch] >> 16) << shift;
        vectorData[5] = -MathUtil.cosTable[shooter.pitch] << shift;
        vectorData[0] += vectorData[3];
        vectorData[1] += vectorData[4];
        vectorData[2] += vectorData[5];
        shooter.x = savedX;
        shooter.y = savedY;
        shooter.z = savedZ;
    }


    /**
     * Sway advances 6 degrees per frame, one cycle every 60 frames.
     */
    static final void advanceWeaponSway() {
        weaponSwayAngle += 6;
        if (weaponSwayAngle >= 360) {
            weaponSwayAngle = (short) (weaponSwayAngle - 360);
        }

    }

    /**
     * Writes options (bytes 0..16, when asked), the highest level reached, capped at 15, and, when
     * asked, the current level's 18-byte progress record, in the same layout restoreSave reads.
     * The buffer is then marked dirty and saved.
     */
    static final void saveProgress(boolean withProgress, boolean withOptions) {
        int i;
        if (withOptions) {
            ResourceUtil.buffer[0] = (byte) SoundManager.volumeLevel;
            ResourceUtil.buffer[1] = (byte) (GameCanvas2.initialized ? 1 : 0);
            ResourceUtil.buffer[2] = (byte) (GameCanvas2.inertiaOn ? 0 : 1);
            ResourceUtil.buffer[3] = (byte) (GameCanvas2.autoAimOn ? 1 : 0);
            ResourceUtil.buffer[11] = GameCanvas2.sensitivity;
            ResourceUtil.buffer[12] = (byte) (GameCanvas2.highDetail ? 0 : 1);
            ResourceUtil.buffer[13] = (byte) (GameCanvas2.noSavedRecord ? 0 : 1);
            if (GameCanvas2.soundOn) {
                ResourceUtil.buffer[15] = 1;
            } else {
                ResourceUtil.buffer[15] = 0;
            }

            if (GameCanvas2.vibrationOn) {
                ResourceUtil.buffer[16] = 1;
            } else {
                ResourceUtil.buffer[16] = 0;
            }
        }

        ResourceUtil.buffer[19] = (byte) GameCanvas2.maxLevelReached;
        if (ResourceUtil.buffer[19] > 15) {
            ResourceUtil.buffer[19] = 15;
        }

        if (withProgress) {
            ResourceUtil.buffer[17] = GameCanvas2.currentLevel;
            ResourceUtil.buffer[18] = CreatureAi.difficulty;
            ResourceUtil.buffer[20] = GameCanvas2.keyLayout;
            if (GameCanvas2.autoAimOn) {
                ResourceUtil.buffer[21] = 1;
            } else {
                ResourceUtil.buffer[21] = 0;
            }

            int j = 1;

            // each stage keeps an 18-byte record from offset 22
            i = 22 + 18 * (GameCanvas2.currentLevel - 1);
            ResourceUtil.buffer[i] = CreatureAi.difficulty;
            i++;
            ResourceUtil.buffer[i] = 0;

            int index;
            for (index = 0; index < 7; ++index) {
                // Builds the owned-weapon bitmask by OR-ing bit n for each owned weapon n.
                ResourceUtil.buffer[i] = (byte) (ResourceUtil.buffer[i] | (weaponOwned[index] == 0 ? 0 : j));
                j <<= 1;
            }

            ++i;

            for (index = 0; index < 7; ++index) {
                ResourceUtil.buffer[i] = clipAmmo[index];
                ++i;
            }

            for (index = 0; index < 7; ++index) {
                ResourceUtil.buffer[i] = reserveAmmo[index];
                ++i;
            }

            ResourceUtil.buffer[i] = weaponCycleIndex;
            ++i;
            ResourceUtil.buffer[i] = (byte) currentWeapon;
            ++i;

            for (index = 0; index < GameCanvas2.levelScores.length; ++index) {
                ResourceUtil.buffer[i] = (byte) (GameCanvas2.levelScores[index] >> 8 & 255);
                ResourceUtil.buffer[i + 1] = (byte) GameCanvas2.levelScores[index];
                i += 2;
            }
        }

        ResourceUtil.dirty = true;
        ResourceUtil.saveBuffer();
    }

    /**
     * Kicks the weapon sprite up by 16..31 and sideways by 16..31 in a random direction (always
     * positive for weapon 4), limited to ±40 vertically and ±70 horizontally. decayRecoil pulls
     * both back by 5 per frame, so a kick of -20 is gone in 4 frames.
     */
    public static final void kickRecoil() {
        int mul = 16;
        int dy = -mul;

        dy -= random.nextInt() & 15;
        recoilY = (byte) (recoilY + dy);
        if (recoilY < -40) {
            recoilY = -40;
        }

        if (recoilY > 40) {
            recoilY = 40;
        }

        int dx = 1;
        if (currentWeapon != 4 && (random.nextInt() & 1) == 0) {
            dx = -1;
        }

        dx *= mul + (random.nextInt() & 15);
        recoilX = (byte) (recoilX + dx);
        if (recoilX < -70) {
            recoilX = -70;
        }

        if (recoilX > 70) {
            recoilX = 70;
        }

    }

    /**
     * Turns a portal into a clip rectangle for the room beyond it and pushes a five-int entry onto
     * candidateOut. Returns the far room, or -1 when the portal was already seen or is clipped
     * away entirely. Near the portal, where projecting it would be unreliable, the incoming
     * rectangle is reused. Otherwise the corners are moved into view space, clipped against the
     * current rectangle, projected, and their bounds become the new offsets from the screen
     * center.
     */
    private static final int clipPortal(int[] candidate, int index, int[] candidateOut, int tag) {
        PolygonClipper currentCandidate = portals[index];
        if (portals[index].seen) {
            return -1;
        }
        Vec3[] corners = effectPool;
        Vec3[] clipped = vectors;
        int[] eye = cameraPos;
        corners[0] = currentCandidate.vertices[3];
        corners[1] = currentCandidate.vertices[1];
        corners[2] = currentCandidate.vertices[0];
        corners[3] = currentCandidate.vertices[2];

        int distance = currentCandidate.axis;

        // distance from the eye to the portal's plane; an eye outside the portal's extent counts as beyond the threshold
        switch (distance) {
            // Distance is taken along the portal's axis, and counts only when the eye is below the
            // portal's upper extent on the other two axes; otherwise it is set just over the
            // 150-unit limit.
            case 1:
                if (Math.max(corners[0].worldY, Math.max(corners[1].worldY, corners[2].worldY)) > eye[1]
                        && Math.max(corners[0].worldZ, Math.max(corners[1].worldZ, corners[2].worldZ)) > eye[2]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].worldX);
                    break;
                }
                distance = 9830401;
                break;
            case 2:
                if (Math.max(corners[0].worldX, Math.max(corners[1].worldX, corners[2].worldX)) > eye[0]
                        && Math.max(corners[0].worldZ, Math.max(corners[1].worldZ, corners[2].worldZ)) > eye[2]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].worldY);
                    break;
                }
                distance = 9830401;
                break;
            case 3:
                if (Math.max(corners[0].worldY, Math.max(corners[1].worldY, corners[2].worldY)) > eye[1]
                        && Math.max(corners[0].worldX, Math.max(corners[1].worldX, corners[2].worldX)) > eye[0]) {
                    distance = Math.abs(eye[distance - 1] - corners[0].worldZ);
                    break;
                }
                distance = 9830401;
                break;
            default:
                break;
        }

        if (distance <= 9830400) {
            // close to the portal: keep the incoming clip rectangle
            currentCandidate.seen = true;
            candidateOut[clipRectCount] = candidate[0];
            candidateOut[clipRectCount + 1] = candidate[1];
            candidateOut[clipRectCount + 2] = candidate[2];
            candidateOut[clipRectCount + 3] = candidate[3];
            if (currentCandidate.roomA == tag) {
                candidateOut[clipRectCount + 4] = currentCandidate.roomB;
                clipRectCount += 5;
                return currentCandidate.roomB;
            } else {
                candidateOut[clipRectCount + 4] = currentCandidate.roomA;
                clipRectCount += 5;
                return currentCandidate.roomA;
            }

        } else {
            int i;
            for (i = 3; i >= 0; --i) {
                MathUtil.toCameraSpace(corners[i]);
            }

            int count;
            if ((count = PolygonClipper.clipRight(clipped, corners, candidate[2], 4)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipLeft(corners, clipped, candidate[3], count)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipBottom(clipped, corners, candidate[1], count)) == 0) {
                return -1;
            } else if ((count = PolygonClipper.clipTop(corners, clipped, candidate[0], count)) == 0) {
                return -1;
            } else {
                for (i = count - 1; i >= 0; --i) {
                    MathUtil.projectToScreen(corners[i]);
                }

                short maxY = corners[0].sy;
                short minY = corners[0].sy;
                short maxX = corners[0].sx;
                short minX = corners[0].sx;

                for (i = count - 1; i > 0; --i) {
                    if (maxX < corners[i].sx) {
                        maxX = corners[i].sx;
                    }

                    if (minX > corners[i].sx) {
                        minX = corners[i].sx;
                    }

                    if (maxY < corners[i].sy) {
                        maxY = corners[i].sy;
                    }

                    if (minY > corners[i].sy) {
                        minY = corners[i].sy;
                    }
                }

                // Bounds become offsets from the center (88, 76). A portal spanning x 60..120 and
                // y 50..100 stores 26, 25, 29 and 33.
                candidateOut[clipRectCount] = 76 - minY;
                candidateOut[clipRectCount + 1] = maxY - 76 + 1;
                candidateOut[clipRectCount + 2] = 88 - minX + 1;
                candidateOut[clipRectCount + 3] = maxX - 88 + 1;
                if (currentCandidate.roomA == tag) {
                    candidateOut[clipRectCount + 4] = currentCandidate.roomB;
                    clipRectCount += 5;
                    currentCandidate.seen = true;
                    return currentCandidate.roomB;
                } else {
                    candidateOut[clipRectCount + 4] = currentCandidate.roomA;
                    clipRectCount += 5;
                    currentCandidate.seen = true;
                    return currentCandidate.roomA;
                }
            }
        }
    }

    /**
     * Fires from the manned object along the camera's pitch and yaw.
     */
    public static final void fireMannedTurret() {
        FrameState r = objects[focusIndex];
        fireTurret(r, cameraPitch, cameraYaw, cameraRoom);
    }

    public static final void tickFireCooldown() {
        if (fireCooldown > 0) {
            --fireCooldown;
        }

    }


    /**
     * Fires one shot from turret along pitch and yaw, with spread 10. It uses weapon 1's speed,
     * life and damage. Shooter index 127 (32512 = 127 << 8) marks the shot as having no shooter
     * actor, and damageActor skips its shooter bookkeeping. The shot type becomes 4 when the
     * player's current weapon is 5.
     */
    static final void fireTurret(FrameState turret, int pitch, int yaw, int room) {
        int[] shotParams = drawDistances;
        int[] shotOrigin = drawList;
        MathUtil.setDirection(dirVector, MathUtil.spreadAngle(pitch, 10), MathUtil.spreadAngle(yaw, 10));
        shotOrigin[0] = turret.posX + dirVector[0];
        shotOrigin[1] = turret.posY + dirVector[1];
        shotOrigin[2] = turret.posZ + dirVector[2];
        shotParams[0] = 0;
        shotParams[1] = room;
        shotParams[2] = 32512 | shotSpeedShifts[1];
        shotParams[3] = shotLifetimes[1];
        int shotKind = 3 | shotDamage[1] << 8;
        if (currentWeapon == 5) {
            shotKind = 4 | shotDamage[1] << 8;
        }

        shotParams[4] = shotKind;
        shotParams[5] = pitch << 16 | yaw;
        MathUtil.initParticle(shotOrigin, dirVector, shotParams);
    }


    /**
     * Fires an AI actor's weapon along its pitch and yaw, widened by its spread, which then grows.
     * Kind 3 plays firing animation 2 or 3 by its phase bit, matching addMuzzleFlash's two
     * barrels. The shot leaves 35 units above the feet. Weapon 4 fires rockets (kind 1). Weapon 2
     * adds two more pellets with 3 extra spread.
     */
    static final void fireActorWeapon(GameState shooter) {
        int[] shotParams = drawDistances;
        int[] shotOrigin = drawList;
        MathUtil.setDirection(dirVector, MathUtil.spreadAngle(shooter.pitch, shooter.spread), MathUtil.spreadAngle(shooter.yaw, shooter.spread));
        addSpread(shooter);
        if (shooter.kind == 3) {
            shooter.animFrame = -1;
            shooter.animation = (byte) (2 + (shooter.phase & 1));
        }

        shotOrigin[0] = shooter.x + dirVector[0];
        shotOrigin[1] = shooter.y + dirVector[1];
        shotOrigin[2] = shooter.z + 2293760 + dirVector[2];

        addMuzzleFlash(shooter);
        shotParams[0] = shooter.heldWeapon == 4 ? 1 : 0;
        shotParams[1] = shooter.room;
        shotParams[2] = shooter.index << 8 | shotSpeedShifts[shooter.heldWeapon];
        shotParams[3] = shotLifetimes[shooter.heldWeapon];
        int shotKind = 3 | shotDamage[shooter.heldWeapon] << 8;
        if (currentWeapon == 5) {
            shotKind = 4 | shotDamage[shooter.heldWeapon] << 8;
        }

        shotParams[4] = shotKind;
        shotParams[5] = shooter.pitch << 16 | shooter.yaw;
        MathUtil.initParticle(shotOrigin, dirVector, shotParams);
        if (shooter.heldWeapon == 2) {
            MathUtil.setDirection(dirVector, MathUtil.spreadAngle(shooter.pitch, shooter.spread + 3), MathUtil.spreadAngle(shooter.yaw, shooter.spread + 3));
            MathUtil.initParticle(shotOrigin, dirVector, shotParams);
            MathUtil.setDirection(dirVector, MathUtil.spreadAngle(shooter.pitch, shooter.spread + 3), MathUtil.spreadAngle(shooter.yaw, shooter.spread + 3));
            MathUtil.initParticle(shotOrigin, dirVector, shotParams);
        }
    }

    // Fires the current weapon.
    public static final void firePlayerWeapon() {
        // Nothing fires when unarmed on foot. A shot needs no cooldown, no weapon swap and no
        // reload. On foot it also needs takeRound to supply a round; a ridden vehicle fires with
        // weapon 3's stats and uses no ammo.
        if (currentWeapon == 0 && actors[0].partner == -1) {
            return;
        }
        if (fireCooldown == 0 && weaponLowerStep == 0 && reloadTimer == 0) {
            GameState shooter = actors[0];
            if (shooter.partner == -1) {
                if (currentWeapon != 0 && !takeRound()) {
                    return;
                }
            } else {
                shooter = actors[actors[0].partner];
            }

            int weapon = currentWeapon;
            if (shooter.partner != -1) {
                weapon = 3;
            }

            GameCanvas2.playShotSound(weapon);
            fireCooldown = fireDelays[weapon];
            MathUtil.setDirection(dirVector, MathUtil.spreadAngle(cameraPitch, actors[0].spread), MathUtil.spreadAngle(cameraYaw, actors[0].spread));
            addSpread(actors[0]);
            kickRecoil();

            int[] shotParams = drawDistances;
            shotParams[0] = weapon == 4 ? 1 : 0;
            shotParams[1] = actors[0].room;
            shotParams[2] = shooter.index << 8 | shotSpeedShifts[weapon];
            shotParams[3] = shotLifetimes[weapon];
            int shotKind = 3 | shotDamage[weapon] << 8;
            if (weapon == 5) {
                shotKind = 4 | shotDamage[weapon] << 8;
            }

            shotParams[4] = shotKind;
            shotParams[5] = cameraPitch << 16 | cameraYaw;
            // Player shots leave from the camera position, not the shooter's body. The shooter's
            // position is then stored for muzzle-flash lighting.
            MathUtil.initParticle(cameraPos, dirVector, shotParams);
            if (weapon == 2) {
                MathUtil.setDirection(dirVector, MathUtil.spreadAngle(cameraPitch, actors[0].spread + 3), MathUtil.spreadAngle(cameraYaw, actors[0].spread + 3));
                MathUtil.initParticle(cameraPos, dirVector, shotParams);
                MathUtil.setDirection(dirVector, MathUtil.spreadAngle(cameraPitch, actors[0].spread + 3), MathUtil.spreadAngle(cameraYaw, actors[0].spread + 3));
                MathUtil.initParticle(cameraPos, dirVector, shotParams);
            }

            flashX = shooter.x;
            flashY = shooter.y;
            flashZ = shooter.z;
            muzzleFlash = true;
        }
    }

    /**
     * Moves a fragment. Its direction (slots 3..5) and speed (slot 8) are combined into a velocity
     * and pulled down 16 units per tick. Its spin grows by 20. It is renormalised with an integer
     * square root and reciprocal16, the speed is capped at 100, and the fragment is stepped. Any
     * room plane it ends behind pushes it back out and reflects the direction, d - 2(n·d)n. Sprite
     * fragments stop on impact, while model fragments halve their speed. Below speed 3 the
     * fragment is kept inside the room, laid flat and stopped.
     */
    static void bounceFragment(int[] vectorData) {
        if (vectorData[8] != 0) {
            int[] normals = planeNormals;
            int room = vectorData[7];
            int vx = vectorData[3] * vectorData[8];
            int vy = vectorData[4] * vectorData[8];
            int vz = vectorData[5] * vectorData[8];
            int dx = vx >> 16;
            int dy = vy >> 16;
            int dz = vz >> 16;
            vz -= 1048576;
            vectorData[10] += 20;
            if (vectorData[10] > 359) {
                vectorData[10] -= 359;
            }

            vectorData[11] += 20;
            if (vectorData[11] > 359) {
                vectorData[11] -= 359;
            }

            // integer square root: the speed
            int remainder = dx * dx + dy * dy + dz * dz;
            // Digit-by-digit square root: each step tests one result bit from the top. 100 gives
            // 10.
            int speed = 0;

            int bit;
            for (bit = 1073741824; bit != 0; bit >>= 2) {
                int trial;
                if (remainder >= (trial = speed | bit)) {
                    remainder -= trial;
                    speed = speed >> 1 | bit;
                } else {
                    speed >>= 1;
                }
            }

            if (speed > 100) {
                speed = 100;
            }

            int scale = reciprocal16[speed];
            vectorData[3] = (int) ((long) vx * scale >> 16);
            vectorData[4] = (int) ((long) vy * scale >> 16);
            vectorData[5] = (int) ((long) vz * scale >> 16);

            if (speed > 100) {
                vectorData[8] = 100;
            } else {
                vectorData[8] = speed;
            }

            int steps = vectorData[8];
            int px = vectorData[0] + vectorData[3] * steps;
            int py = vectorData[1] + vectorData[4] * steps;
            int pz = vectorData[2] + vectorData[5] * steps;
            StateBuffer buffer = rooms[room];
            int[] faces = buffer.planes;
            short[] verts = buffer.vertices;
            int face = faces.length - 2;

            for (; face >= 0; face -= 2) {
                int normal = faces[face];
                int vert = faces[face + 1];
                long dist = (long) ((px >> 16) - verts[vert]) * normals[normal]
                        + (long) ((py >> 16) - verts[vert + 1]) * normals[normal + 1]
                        + (long) ((pz >> 16) - verts[vert + 2]) * normals[normal + 2];

                if (dist < 0L) {
                    long push = -(dist >> 16);
                    px = (int) (px + push * normals[normal]);
                    py = (int) (py + push * normals[normal + 1]);
                    pz = (int) (pz + push * normals[normal + 2]);
                    long dot = (long) normals[normal] * vectorData[3] + (long) normals[normal + 1] * vectorData[4] + (long) normals[normal + 2] * vectorData[5] >> 16;
                    dot <<= 1;
                    vectorData[3] = (int) (vectorData[3] - (normals[normal] * dot >> 16));
                    vectorData[4] = (int) (vectorData[4] - (normals[normal + 1] * dot >> 16));
                    vectorData[5] = (int) (vectorData[5] - (normals[normal + 2] * dot >> 16));
                    // Kinds -2000..-2019 are sprite fragments and stop dead; model fragments, at
                    // -2020 and below, keep bouncing at half speed.
                    if (vectorData[9] > -2020) {
                        vectorData[8] = 0;
                    } else {
                        vectorData[8] >>= 1;
                    }
                }
            }

            if (vectorData[8] < 3) {
                clampInsideRoom(vectorData);
                MathUtil.layFlat(vectorData);
                vectorData[8] = 0;
            } else {
                vectorData[0] = px;
                vectorData[1] = py;
                vectorData[2] = pz;
            }

        }
    }


    /**
     * Pulls both recoil offsets 5 closer to 0 per call without overshooting.
     */
    public static final void decayRecoil() {
        if (recoilX > 0) {
            recoilX = (byte) (recoilX - 5);
            if (recoilX < 0) {
                recoilX = 0;
            }
        }

        if (recoilX < 0) {
            recoilX = (byte) (recoilX + 5);
            if (recoilX > 0) {
                recoilX = 0;
            }
        }

        if (recoilY > 0) {
            recoilY = (byte) (recoilY - 5);
            if (recoilY < 0) {
                recoilY = 0;
            }
        }
        if (recoilY < 0) {
            recoilY = (byte) (recoilY + 5);
            if (recoilY > 0) {
                recoilY = 0;
            }
        }

    }


    /**
     * Spread relaxes by 1 per call, so a maximum spread of 15 is gone in 15 calls.
     */
    public static final void decaySpread(GameState gs) {
        if (gs.spread > 0) {
            --gs.spread;
        }
    }


    // Collects what stands in the room (actors, objects, effects, projectiles), sorted by distance from the eye; returns the count.
    private static final int collectDrawables(int room) {
        // The player is listed only when dead, so the orbiting death camera sees the body.
        // Objects, effects and projectiles are offset by their draw bases so renderSprites can
        // tell them apart. Distances are Manhattan in 16.16, and renderSprites walks the sorted
        // list from its last entry.
        int[] inds = drawList;
        int[] dists = drawDistances;
        int x = cameraPos[0];
        int y = cameraPos[1];
        int z = cameraPos[2];
        int objectBase = objectDrawBase;
        int count = 0;
        int[][] effectRows = effectTable;
        int[][] projectileRows = projectiles;
        int size = 0;
        int row = 0;
        int start = 1;
        if (actors[0].dead) {
            start = 0;
        }

        int index;
        for (index = actorCount - 1; index >= start; --index) {
            GameState gs = actors[index];
            if (gs.enabled && room == gs.room) {
                inds[count] = index;
                dists[count] = Math.abs(gs.x - x) + Math.abs(gs.y - y) + Math.abs(gs.z - z);
                ++count;
            }
        }

        for (index = 0; index < objectCount; ++index) {
            FrameState object = objects[index];
            if (object.enabled && object.room == room) {
                inds[count] = index + objectBase;
                dists[count] = Math.abs(object.posX - x) + Math.abs(object.posY - y) + Math.abs(object.posZ - z);
                ++count;
            }
        }

        int base = objectBase + objectCount;

        while (size < effectCount) {
            if (effectRows[row][4] == 0) {
                ++row;
                continue;
            }

            if (effectRows[row][5] == room) {
                inds[count] = row + base;
                dists[count] = Math.abs(effectRows[row][0] - x) + Math.abs(effectRows[row][1] - y) + Math.abs(effectRows[row][2] - z);
                ++count;
            }

            ++size;
            ++row;
        }

        base += 15;
        size = 0;
        row = 0;

        while (size < projectileCount) {
            if (projectileRows[row][6] == 0) {
                ++row;
                continue;
            }

            if (projectileRows[row][7] == room) {
                inds[count] = row + base;
                dists[count] = Math.abs(projectileRows[row][0] - x) + Math.abs(projectileRows[row][1] - y) + Math.abs(projectileRows[row][2] - z);
                ++count;
            }

            ++size;
            ++row;
        }

        MathUtil.sortByKey(dists, inds, 0, count - 1);
        return count;
    }

  /**
   * Restores default options and level 1, clears all level scores and saves the options only.
   */
  static final void resetGameState()
  {
    GameCanvas2.vibrationOn = true;
    GameCanvas2.maxLevelReached = 0;
    GameCanvas2.noSavedRecord = false;
    GameCanvas2.autoAimOn = true;
    SoundManager.volumeLevel = 60;
    GameCanvas2.currentLevel = 1;
    GameCanvas2.sensitivity = 0;
    GameCanvas2.keyLayout = 0;
    for (int i = 0; i < GameCanvas2.levelScores.length; i++) {
      GameCanvas2.levelScores[i] = 0;
    }
    GameCanvas2.initialized = true;
    saveProgress(false, true);
  }
  
  /**
   * Picks up a weapon object and hides it. A new weapon gets a full clip plus one clip in reserve
   * and starts a switch, which lands on the next owned weapon in cycle order. An owned weapon adds
   * two clips to reserve, capped: weapon 1 with 60 spare gets 60 + 18 = 78, capped to 72.
   */
  public static final void pickUpWeapon(FrameState pickup)
  {
    pickup.enabled = false;
    int weapon = pickup.type - 51;
    if (weaponOwned[weapon] == 0)
    {
      weaponOwned[weapon] = 1;
      clipAmmo[weapon] = clipSizes[weapon];
      reserveAmmo[weapon] = clipSizes[weapon];
      selectNextWeapon();
    }
    else
    {
      int newReserve = reserveAmmo[weapon] + (clipSizes[weapon] << 1);
      if (newReserve > maxReserveAmmo[weapon])
      {
        newReserve = maxReserveAmmo[weapon];
      }
      reserveAmmo[weapon] = (byte)newReserve;
    }
  }
  
  /**
   * Counts a weapon switch down from 8 and swaps weapons at 4, halfway through, while the sprite
   * is fully lowered. It waits during a reload. After a reload leaves the counter at 4, the first
   * step goes to 3 with no swap, so the same weapon rises again.
   */
  static final void tickWeaponSwap()
  {
    if (weaponLowerStep > 0)
    {
      if (reloadTimer == 0) {
        weaponLowerStep -= 1;
        if (weaponLowerStep == 4) {
          currentWeapon = nextWeapon;
        }
      }
    }
  }
  
  /**
   * Spins type-29 objects by cursor degrees per call. It then pulls living actors toward a fixed
   * point (1800, -3300): those between 1700 and 2000 units high, with x in -2100..4200 and within
   * 3900 units of it. The pull per call is (3900 - d) >> 7 units along the direction to the point,
   * so at d = 2620 it is 10 units. Actors within 30 units, or past x = 1800, are killed and
   * gibbed.
   */
  public static final void updateBodies()
  {
    FrameState[] objPool = objects;
    GameState[] actorPool = actors;
    for (int m = 0; m < objectCount; m++)
    {
      FrameState obj = objPool[m];
      int code = obj.type;
      if (code == 29)
      {
        obj.pitch += cursor;
        if (obj.pitch > 359)
        {
          obj.pitch -= 360;
        }
      }
    }
    for (int i = 0; i < actorCount; i++)
    {
      GameState actor = actorPool[i];
      if (!actor.dead)
      {
        if ((actor.z > 111411200) && (actor.z < 131072000))
        {
          if ((actor.x > -137625600) && (actor.x < 275251200))
          {
            int dx = (actor.x >> 16) - 1800;
            int dy = (actor.y >> 16) + 3300;
            int dist2 = dx * dx + dy * dy;
            if (dist2 < 15210000)
            {
              // integer square root of dist2
              int dist = 0;
              // Digit-by-digit integer square root of dist2, consuming dist2 as it goes.
              for (int d = 1073741824; d != 0; d >>= 2) {
                if (dist2 >= (d | dist))
                {
                  dist2 -= (d | dist);
                  dist = (dist >> 1) + d;
                }
                else
                {
                  dist >>= 1;
                }
              }
              if ((dist < 30) || (actor.x > 117964800))
              {
                actor.dead = true;
                actor.animation = 7;
                actor.animFrame = 0;
                actor.health = -100;
                explodeActor(actor, true);
              }
              else
              {
                actor.velocity[0] -= (dx << 16) / dist * (3900 - dist >> 7);
                actor.velocity[1] -= (dy << 16) / dist * (3900 - dist >> 7);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * On levels 6 and 7, links actor i with the first free kind-3 vehicle within 400 Manhattan units
   * and hides both from the actor list's drawing and collisions. The player boarding starts the
   * alarm countdown that drives tickFlash.
   */
  static final void boardNearbyVehicle(int i)
  {
    GameState rider = actors[i];
    GameState[] actorList = actors;
    if ((GameCanvas2.currentLevel != 7) && (GameCanvas2.currentLevel != 6)) {
      return;
    }
    for (int j = 0; j < actorCount; j++)
    {
      if (actorList[j].kind == 3)
      {
        GameState vehicle = actorList[j];
        if (vehicle.partner == -1)
        {
          int dist = Math.abs(vehicle.x - rider.x >> 16) + Math.abs(vehicle.y - rider.y >> 16) + Math.abs(vehicle.z - rider.z >> 16);
          if (dist < 400)
          {
            rider.partner = (byte)j;
            vehicle.partner = (byte)i;
            vehicle.enabled = false;
            rider.enabled = false;
            if (i == 0)
            {
              alarmLevel = 15;
            }
            return;
          }
        }
      }
    }
  }
  
  /**
   * Lowers the rest pitch by 2, not below 180.
   */
  static final void decreaseRestPitch()
  {
    restPitch -= 2;
    if (restPitch < 180) {
      restPitch = 180;
    }
  }
  
  /**
   * Raises the rest pitch by 2, not above 359.
   */
  static final void increaseRestPitch()
  {
    restPitch += 2;
    if (restPitch > 359) {
      restPitch = 359;
    }
  }
  
  /**
   * Builds pitch speed by j + 2 per call up to 5 << j: j = 1 gives +3 per call, capped at 10.
   */
  static final void pitchUp(int j)
  {
    pitchKeyHeld = true;
    pitchSpeed += j + 2;
    if (pitchSpeed > 5 << j) {
      pitchSpeed = 5 << j;
    }
  }
  
  /**
   * With inertia on, yaw speed builds by j + 1 per call toward -(5 << j). The camera also turns j
   * degrees directly, except on the call where the speed hits its limit. With inertia off, only
   * the direct turn applies.
   */
  static final void turnLeft(int j)
  {
    yawKeyHeld = true;
    if (GameCanvas2.inertiaOn)
    {
      yawSpeed -= j + 1;
    }
    if (yawSpeed < -5 << j)
    {
      yawSpeed = (-5 << j);
      return;
    }
    cameraYaw -= j;
    if (cameraYaw < 0)
    {
      cameraYaw += 360;
    }
  }
  
  /**
   * Mirror of turnLeft: speed builds toward +(5 << j), and the direct turn is j degrees clockwise.
   */
  static final void turnRight(int j)
  {
    yawKeyHeld = true;
    if (GameCanvas2.inertiaOn)
    {
      yawSpeed += j + 1;
    }
    if (yawSpeed > 5 << j)
    {
      yawSpeed = 5 << j;
      return;
    }
    cameraYaw += j;
    if (cameraYaw > 359)
    {
      cameraYaw -= 360;
    }
  }
  
  /**
   * Builds negative pitch speed by j + 2 per call down to -(5 << j).
   */
  static final void pitchDown(int j)
  {
    pitchKeyHeld = true;
    pitchSpeed -= j + 2;
    if (pitchSpeed < -5 << j) {
      pitchSpeed = (-5 << j);
    }
  }
  
  /**
   * Moves one non-fragment slot. Particles (kind above 1) fall 8 units per tick, twice that for
   * kind 2, whose red and green also fade by 20. They are pushed back inside their room's planes.
   * Shots (kind 1 or below, or -1024) are traced through setupRay and updateProjectile. Then
   * everything but rockets moves by its velocity, and rockets move through steerRocket instead.
   */
  static void stepParticle(int[] obj)
  {
    int[] norms = planeNormals;
    Vec3[] verts = vectors;
    int kind = obj[9];
    if (kind > 1)
    {
      if (kind == 2)
      {
        int red = (obj[11] >> 16 & 0xFF) - 20;
        if (red < 0) {
          red = 0;
        }
        int green = (obj[11] >> 8 & 0xFF) - 20;
        if (green < 0) {
          green = 0;
        }
        obj[11] = (red << 16 | green << 8);
        obj[5] -= 524288;
      }
      obj[5] -= 524288;
      StateBuffer buf = rooms[obj[7]];
      int[] idx = buf.planes;
      short[] va = buf.vertices;
      for (int k = idx.length - 2; k >= 0; k -= 2)
      {
        int j = idx[k];
        int l = idx[(k + 1)];
        long depth = (long)((obj[0] >> 16) - va[l]) * norms[j] + (long)((obj[1] >> 16) - va[(l + 1)]) * norms[(j + 1)] + (long)((obj[2] >> 16) - va[(l + 2)]) * norms[(j + 2)];
        if (depth <= 0L)
        {
          obj[0] = ((int)(obj[0] + (-depth * norms[j] >> 16)));
          obj[1] = ((int)(obj[1] + (-depth * norms[(j + 1)] >> 16)));
          obj[2] = ((int)(obj[2] + (-depth * norms[(j + 2)] >> 16)));
        }
      }
    }
    if ((kind <= 1) || (kind == -1024))
    {
      if (!setupRay(obj)) {
        return;
      }
      updateProjectile(obj, verts);
    }
    if (obj[9] != 1)
    {
      obj[0] += obj[3];
      obj[1] += obj[4];
      obj[2] += obj[5];
      return;
    }
    steerRocket(obj);
  }
  
  /**
   * Pushes a slot's position back in front of every plane of its room, along each plane's normal.
   */
  static void clampInsideRoom(int[] obj)
  {
    int[] norms = planeNormals;
    StateBuffer buf = rooms[obj[7]];
    int[] idx = buf.planes;
    short[] va = buf.vertices;
    for (int k = idx.length - 2; k >= 0; k -= 2)
    {
      int j = idx[k];
      int l = idx[(k + 1)];
      long depth = (long)((obj[0] >> 16) - va[l]) * norms[j] + (long)((obj[1] >> 16) - va[(l + 1)]) * norms[(j + 1)] + (long)((obj[2] >> 16) - va[(l + 2)]) * norms[(j + 2)];
      if (depth <= 0L)
      {
        obj[0] = ((int)(obj[0] + (-depth * norms[j] >> 16)));
        obj[1] = ((int)(obj[1] + (-depth * norms[(j + 1)] >> 16)));
        obj[2] = ((int)(obj[2] + (-depth * norms[(j + 2)] >> 16)));
      }
    }
  }
  
  /**
   * Revives an actor with its kind's starting health, no target, the first animation and mode 0.
   */
  static void initBody(GameState body)
  {
    body.goalX = 0;
    body.goalY = 0;
    body.dead = false;
    body.enabled = true;
    body.animating = true;
    body.ended = false;
    body.health = initDelays[body.kind];
    body.mode = 0;
    body.animation = 0;
    body.animFrame = 0;
    body.currentPose = 0;
    body.target = -1;
    body.alive = false;
  }
  
  /**
   * While movement sets viewBobbing, the bob steps by 4 and turns around at 0 and 16 by stepping
   * back twice. From 0 it runs 4, 8, 12, then 16 turns into 8, 4, then 0 turns into 8, 12 and so
   * on. Without movement it sinks back to 0. The camera is raised by the bob, so this must run
   * after the camera position is set.
   */
  static final void updateViewBob()
  {
    if (viewBobbing)
    {
      viewBob = ((byte)(viewBob + viewBobStep));
      if ((16 <= viewBob) || (viewBob <= 0))
      {
        viewBobStep = ((byte)-viewBobStep);
        viewBob = ((byte)(viewBob + (viewBobStep << 1)));
      }
      viewBobbing = false;
    }
    else
    {
      if (viewBobStep < 0)
      {
        viewBobStep = ((byte)-viewBobStep);
      }
      if (viewBob > 0)
      {
        viewBob = ((byte)(viewBob - viewBobStep));
      }
      if (viewBob < 0) {
        viewBob = 0;
      }
    }
    cameraPos[2] += (viewBob << 16);
  }
  
  /**
   * Takes away all weapons but 0 with their ammo and makes weapon 0 current.
   */
  static void clearWeapons()
  {
    for (int i = 1; i < 7; i++)
    {
      weaponOwned[i] = 0;
      clipAmmo[i] = 0;
      reserveAmmo[i] = 0;
    }
    currentWeapon = 0;
  }
  
  // RC4 key schedule
  private void initKeyState(byte[] key)
  {
    // Signed key and state bytes still give the right sum modulo 256 after the & 0xFF.
    for (int i = 0; i < 256; i++) {
      rc4State[i] = ((byte)i);
    }
    int j = 0;
    for (int k = 0; k < 256; k++)
    {
      j = (j + rc4State[k] + key[(k % key.length)]) & 0xFF;
      byte tmp = rc4State[k];
      rc4State[k] = rc4State[j];
      rc4State[j] = tmp;
    }
    rc4I = 0;
    rc4J = 0;
  }
  
  /**
   * Hashes a string's bytes from last to first, starting at 147 and doing hash * 147 XOR byte at
   * each step. Both paths return the hash reached.
   */
  private static final int hashString(String s)
  {
    byte[] bytes = s.getBytes();
    int hash = 147;
    int i;
    try
    {
      for (i = bytes.length; i > 0; i--) {
        hash = hash * 147 ^ bytes[(i - 1)];
      }
      i = hash;
    }
    catch (Exception e)
    {
      i = hash;
    }
    return i;
  }
  
  /**
   * Returns 0 until the splash run has finished.
   */
  public static long timeNow()
  {
    return counter < 1 ? 0L : System.currentTimeMillis();
  }
  
  /**
   * Returns null until the splash run has finished. Without a class, the path is made absolute and
   * resolved from the system class.
   */
  public static InputStream loadResource(Class clazz, String path) {
    if (counter < 1) {
      return null;
    }
    if (clazz != null) {
      return clazz.getResourceAsStream(path);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return "".getClass().getResourceAsStream(path);
  }
  
  /**
   * Each character c at position p becomes (c - 1) XOR p; subtraction binds tighter than XOR here.
   */
  private String decodeString(String s) {
    int len = s.length();
    char[] chars = new char[len];
    s.getChars(0, len, chars, 0);
    char g = 0;
    int h = 0;
    for (h = 0; h < chars.length; h++) {
      chars[h] = (char)(chars[h] - 1 ^ g++);
    }
    return new String(chars);
  }
  
  /**
   * RC4 keystream: each byte of in is XORed with the next keystream byte into out. The i and j
   * indices persist across calls.
   */
  private void rc4Crypt(byte[] in, int in_off, byte[] out, int out_off, int len)
  {
    int i = rc4I;
    int j = rc4J;
    for (int k = 0; k < len; k++)
    {
      i = i + 1 & 0xFF;
      j = j + rc4State[i] & 0xFF;
      byte tmp = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = tmp;
      out[(out_off + k)] = ((byte)(in[(in_off + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
    }
    rc4I = i;
    rc4J = j;
  }
  
  /**
   * Standard SHA-1 initial values. shaH4's first assignment is replaced by the standard value
   * further down.
   */
  private final void resetSha1()
  {
    shaH0 = 1732584193;
    shaH1 = -271733879;
    shaH2 = -1732584194;
    shaH3 = 271733878;
    shaH4 = 0;
    shaByteCount = 0L;
    shaBufferLength = 0;
    shaH4 = -1009589776;
    shaBuffer = new byte[64];
    shaWords = new int[80];
  }
  
  /**
   * Big-endian 32-bit write.
   */
  private static void writeInt(byte[] buf, int pos, int val)
  {
    buf[pos] = ((byte)(val >>> 24));
    buf[(pos + 1)] = ((byte)(val >>> 16));
    buf[(pos + 2)] = ((byte)(val >>> 8));
    buf[(pos + 3)] = ((byte)val);
  }
  
  // SHA-1 compression of one 64-byte block
  private void processBlock(byte[] input, int offset)
  {
    // Expands the block to 80 words, then runs four rounds of 20 steps, each with its own function
    // and constant, and adds the result into the chaining values.
    int[] w = shaWords;
    int t;
    for (int i = 0; i < 16; i++)
    {
      t = input[offset] << 24 | (input[(offset + 1)] & 0xFF) << 16 | (input[(offset + 2)] & 0xFF) << 8 | input[(offset + 3)] & 0xFF;
      w[i] = t;
      offset += 4;
    }
    for (int j = 16; j < 80; j++)
    {
      t = w[(j - 3)] ^ w[(j - 8)] ^ w[(j - 14)] ^ w[(j - 16)];
      w[j] = (t << 1 | t >>> 31);
    }
    t = shaH0;
    int b = shaH1;
    int c = shaH2;
    int d = shaH3;
    int e = shaH4;
    int k;
    for (k = 0; k < 20; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b & c | (b ^ 0xFFFFFFFF) & d) + e + w[k] + 1518500249);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 40; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b ^ c ^ d) + e + w[k] + 1859775393);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 60; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b & c | b & d | c & d) + e + w[k] + -1894007588);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    for (; k < 80; k++)
    {
      int T = t << 5 | t >>> 27;
      T += ((b ^ c ^ d) + e + w[k] + -899497514);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = t;
      t = T;
    }
    shaH0 += t;
    shaH1 += b;
    shaH2 += c;
    shaH3 += d;
    shaH4 += e;
    shaByteCount += 512L;
  }
  
  /**
   * Pads the buffered tail: a 0x80 byte, zeros up to byte 56 (using an extra block if the tail is
   * too long), then the 64-bit bit count. It then writes the 20-byte digest. The buffers are
   * dropped after the first call, so later calls only rewrite the digest.
   */
  private final void finishDigest(byte[] output, int offset)
  {
    byte[] buf = shaBuffer;
    int len = shaBufferLength;
    if (buf != null)
    {
      long bc = shaByteCount + (len << 3);
      
      buf[(len++)] = ((byte)-128);
      if (len > 56)
      {
        while (len < 64) {
          buf[(len++)] = 0;
        }
        processBlock(buf, 0);
        len = 0;
      }
      while (len < 56) {
        buf[(len++)] = 0;
      }
      writeInt(buf, 56, (int)(bc >> 32));
      writeInt(buf, 60, (int)bc);
      processBlock(buf, 0);
      shaBuffer = null;
      shaWords = null;
    }
    writeInt(output, offset, shaH0);
    writeInt(output, offset + 4, shaH1);
    writeInt(output, offset + 8, shaH2);
    writeInt(output, offset + 12, shaH3);
    writeInt(output, offset + 16, shaH4);
  }
  
  /**
   * Finishes the hash into a new 20-byte array. resetSha1 must run before hashing again.
   */
  private final byte[] digest()
  {
    byte[] d = new byte[20];
    finishDigest(d, 0);
    return d;
  }
  
  /**
   * Tops up a partly filled buffer first, compresses whole 64-byte blocks straight from input, and
   * keeps the rest for later.
   */
  private final void updateDigest(byte[] input, int offset, int len)
  {
    if (shaBufferLength > 0)
    {
      int copyLen = 64 - shaBufferLength;
      if (len >= copyLen)
      {
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, copyLen);
        processBlock(shaBuffer, 0);
        shaBufferLength = 0;
        offset += copyLen;
        len -= copyLen;
      }
    }
    while (len >= 64)
    {
      processBlock(input, offset);
      offset += 64;
      len -= 64;
    }
    System.arraycopy(input, offset, shaBuffer, shaBufferLength, len);
    shaBufferLength += len;
  }
  
  /**
   * Returns the current screen only after the splash run has finished.
   */
  public static Displayable getCurrentDisplayable() {
    if (Display.getDisplay(midlet).getCurrent() == null) {
      return null;
    }
    if (counter < 1) {
      return null;
    }
    return Display.getDisplay(midlet).getCurrent();
  }
  
  /**
   * Ends the splash phase for the counter-gated methods.
   */
  private void markStarted() {
    counter += 1;
  }
  
  /**
   * Big-endian 32-bit read.
   */
  private static int readInt(byte[] buf, int pos) {
    return (buf[pos] & 0xFF) << 24 | (buf[(pos + 1)] & 0xFF) << 16 | (buf[(pos + 2)] & 0xFF) << 8 | buf[(pos + 3)] & 0xFF;
  }
  
  /**
   * Decrypts the packed blob. Byte 0 must equal cipherFlag, and bytes 1..7 plus key are hashed
   * into the RC4 key. After decryption, the last 20 bytes must equal SHA-1 of the 8 header bytes
   * and the decrypted body. The body starts with a length and a marker that must be -1. 36 is the
   * smallest size: 8 header bytes, 8 body header bytes and 20 digest bytes.
   */
  private byte[] decryptData(byte[] key, byte[] encrypted)
  {
    int dataLen = encrypted.length;
    if ((dataLen < 36) || (encrypted[0] != cipherFlag)) {
      throw new IllegalArgumentException();
    }
    resetSha1();
    updateDigest(encrypted, 1, 7);
    updateDigest(key, 0, key.length);
    initKeyState(digest());
    
    byte[] tmp = new byte[dataLen - 8];
    rc4Crypt(encrypted, 8, tmp, 0, dataLen - 8);
    
    resetSha1();
    updateDigest(encrypted, 0, 8);
    updateDigest(tmp, 0, dataLen - 8 - 20);
    byte[] digest = digest();
    for (int i = 0; i < 20; i++) {
      if (digest[i] != tmp[(dataLen - 8 - 20 + i)]) {
        throw new IllegalArgumentException();
      }
    }
    int len = readInt(tmp, 0);
    int magic = readInt(tmp, 4);
    
    byte[] result = new byte[len];
    if (magic == -1) {
      // The payload copied is everything between the body header and the digest; result has the
      // stored length.
      System.arraycopy(tmp, 8, result, 0, dataLen - 8 - 20 - 8);
    } else throw new IllegalArgumentException();
    return result;
  }
  
  /**
   * The 16-byte key is the two 8-character literals, each passed through decodeString, placed side
   * by side. Any failure returns null.
   */
  private byte[] loadData()
  {
    try
    {
      byte[] key = new byte[16];
      System.arraycopy(decodeString("87b73aad").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString("24g;g24c").getBytes(), 0, key, 8, 8);
      return decryptData(key, data);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * The first 80 decrypted bytes become twenty 4-byte values stored as decimal text, and the rest
   * is the splash image. A failed decrypt or image ends the MIDlet.
   */
  private void loadStrings()
  {
    try
    {
      data = loadData();
      int p = 0;
      for (int i = 0; i < encodedStrings.length; i++)
      {
        encodedStrings[i] = ("" + ((data[p] & 0xFF) << 24 | (data[(p + 1)] & 0xFF) << 16 | (data[(p + 2)] & 0xFF) << 8 | data[(p + 3)] & 0xFF));
        p += 4;
      }
      image = Image.createImage(data, 80, data.length - 80);
      data = null;
      if (image == null) {
        midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
  }
  
  /**
   * Draws str in white outlined in black, drawing it one pixel off in each of four directions
   * first. Anchor 20 is TOP | LEFT.
   */
  private static final void DrawEffect(Graphics g, String str, int x, int y)
  {
    g.setColor(0);
    g.drawString(str, x, y - 1, 20);
    g.drawString(str, x - 1, y, 20);
    g.drawString(str, x + 1, y, 20);
    g.drawString(str, x, y + 1, 20);
    
    g.setColor(16777215);
    g.drawString(str, x, y, 20);
  }
  
  /**
   * Hands control to the MIDlet, cast to the game's MIDlet class: first setupGame, then
   * restartGame.
   */
  public void startServices()
    throws Exception
  {
    ((NET_Lizard)midlet).setupGame();
    ((NET_Lizard)midlet).restartGame();
  }
  
  /**
   * Decrypts the splash data before showing the canvas full screen, so paint has the image from
   * the first frame.
   */
  public GameCanvas(MIDlet midlet0) {
    elapsedMs = 0L;
    midlet = midlet0;
    loadStrings();
    
    setFullScreenMode(true);
    
    Display.getDisplay(midlet).setCurrent(this);
  }
  
  /**
   * Splash loop. Each shown frame is paced to 64 ms and counted as 64 ms however long it took, and
   * frames while hidden are not counted, so the splash lasts 32 shown frames. The counter is then
   * set and the MIDlet takes over.
   */
  public void run()
  {
    while (elapsedMs < totalRunMs) {
      if (isShown())
      {
        long start = System.currentTimeMillis();
        updateFrame();
        repaint();
        serviceRepaints();
        int elapsedTime = (int)(System.currentTimeMillis() - start);
        if (elapsedTime < frameDelayMs) {
          try
          {
            Thread.sleep(frameDelayMs - elapsedTime);
          } catch (Exception e) {}
          elapsedMs += frameDelayMs;
        } else {
          elapsedMs += frameDelayMs;
        }
      }
      else
      {
        try
        {
          Thread.sleep(frameDelayMs);
        } catch (Exception e) {}
      }
    }
    markStarted();
    try
    {
      startServices();
    } catch (Exception ex) {}
  }
  
  private void updateFrame()
  {
  }
  
  /**
   * Runs the splash loop on a new thread.
   */
  public void start2()
  {
    new Thread(this).start();
  }
  
  /**
   * Draws only during the splash: it decodes one of the 20 strings per call and centers the image
   * on black. Anchor 3 is HCENTER | VCENTER.
   */
  public void paint(Graphics g)
  {
    if (counter >= 1) {
      return;
    }
    
    if (stringsDecoded < 20)
    {
      encodedStrings[stringsDecoded] = decodeString(encodedStrings[stringsDecoded]);
      stringsDecoded += 1;
    }
    
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(16777215);
    if (image != null)
    {
      g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
    }
  }
  
  /**
   * True when the hash of string 15, less elapsedMs, differs from the stored value.
   */
  public static boolean verifyChecksumFifteen()
  {
    long checksum = hashString(encodedStrings[15]) - elapsedMs;
    boolean result = checksumFifteen != checksum;
    return result;
  }
  
  /**
   * Same test for string 9.
   */
  public static boolean verifyChecksumNine()
  {
    long checksum = hashString(encodedStrings[9]) - elapsedMs;
    boolean result = checksumNine != checksum;
    return result;
  }
  
  /**
   * Same test for string 13.
   */
  public static boolean checkNotify()
  {
    long checksum = hashString(encodedStrings[13]) - elapsedMs;
    boolean result = checksumThirteen != checksum;
    return result;
  }

    /**
     * Moves along sin, cos of the camera yaw, opposite to facing. While riding, the vehicle is
     * steered instead of the player.
     */
    static final void moveBackward() {
        if (actors[0].partner == -1) {
            actors[0].moveDir[0] = MathUtil.sinTable[cameraYaw];
            actors[0].moveDir[1] = MathUtil.cosTable[cameraYaw];
        } else {
            actors[actors[0].partner].moveDir[0] = MathUtil.sinTable[cameraYaw];
            actors[actors[0].partner].moveDir[1] = MathUtil.cosTable[cameraYaw];
        }
        velocityChanged = true;
    }

    /**
     * Strafes along cos, -sin of the yaw, for the player or the ridden vehicle.
     */
    static final void strafeRight() {
        if (actors[0].partner == -1) {
            actors[0].moveDir[0] = MathUtil.cosTable[cameraYaw];
            actors[0].moveDir[1] = -MathUtil.sinTable[cameraYaw];
        } else {
            actors[actors[0].partner].moveDir[0] = MathUtil.cosTable[cameraYaw];
            actors[actors[0].partner].moveDir[1] = -MathUtil.sinTable[cameraYaw];
        }
        velocityChanged = true;
    }

    /**
     * Strafes along -cos, sin of the yaw.
     */
    static final void strafeLeft() {
        if (actors[0].partner == -1) {
            actors[0].moveDir[0] = -MathUtil.cosTable[cameraYaw];
            actors[0].moveDir[1] = MathUtil.sinTable[cameraYaw];
        } else {
            actors[actors[0].partner].moveDir[0] = -MathUtil.cosTable[cameraYaw];
            actors[actors[0].partner].moveDir[1] = MathUtil.sinTable[cameraYaw];
        }
        velocityChanged = true;
    }

    /**
     * Moves along the facing direction, -sin and -cos of the yaw.
     */
    static final void moveForward() {
        if (actors[0].partner == -1) {
            actors[0].moveDir[0] = -MathUtil.sinTable[cameraYaw];
            actors[0].moveDir[1] = -MathUtil.cosTable[cameraYaw];
        } else {
            actors[actors[0].partner].moveDir[0] = -MathUtil.sinTable[cameraYaw];
            actors[actors[0].partner].moveDir[1] = -MathUtil.cosTable[cameraYaw];
        }
        velocityChanged = true;
    }

    // Clamps the player against locked doors and records which trigger (door, item or switch) is within reach.
    static final void updateNearbyInteraction() {
        // Reach is 300 Manhattan units (19660800 = 300 << 16) from a fixed point per trigger. A
        // locked door (state 10) also clamps the player's x or y so they stay on the near side.
        // Checks run in order and later ones overwrite earlier ones, while an early return skips
        // the rest. A multiplayer client does nothing here.
        if (multiplayer && !BluetoothLink.serverMode) {
            return;
        }
        GameState player = actors[0];
        nearbyTrigger = 0;
        switch (GameCanvas2.currentLevel) {
            case 2:
                if (doorStates[9] == 10) {
                    if (player.room == 8 && player.x < 304742400) {
                        player.x = 304742400;
                    }
                    if (Math.abs(player.x - 284819456) + Math.abs(player.y - 110755840) < 19660800) {
                        nearbyTrigger = 9;
                    }
                }
                if (doorStates[32] == 10) {
                    if (player.room == 31 && player.x < -285081600) {
                        player.x = -285081600;
                    }
                    if (Math.abs(player.x + 281280512) + Math.abs(player.y - 235274240) < 19660800) {
                        nearbyTrigger = 32;
                    }
                    return;
                }
                break;
            case 3:
                if (liftTable[2] == 0) {
                    if (Math.abs(player.x + 274595840) + Math.abs(player.y - 117964800) < 19660800) {
                        nearbyTrigger = 1;
                    }
                    return;
                }
                if (doorStates[39] == 10) {
                    if (player.x > 6553600) {
                        player.x = 6553600;
                    }
                    if (Math.abs(player.x + 274595840) + Math.abs(player.y + 9961472) < 19660800) {
                        nearbyTrigger = 39;
                    }
                }
                return;
            case 4:
                if (doorStates[15] == 10) {
                    if (player.room == 13 && player.y > -134348800) {
                        player.y = -134348800;
                    }
                    if (Math.abs(player.x - 88473600) + Math.abs(player.y - 38666240) < 19660800) {
                        nearbyTrigger = 15;
                    }
                }
                if (doorStates[30] == 10) {
                    if (player.room == 29 && player.y < 108134400) {
                        player.y = 108134400;
                    }
                    if (Math.abs(player.x) + Math.abs(player.y - 108134400) < 19660800) {
                        nearbyTrigger = 30;
                    }
                    return;
                }
                if (liftTable[2] == 0 && Math.abs(player.x - 4390912) + Math.abs(player.y - 655360) < 19660800) {
                    nearbyTrigger = -1;
                }
                return;
            case 5:
                if (doorStates[18] == 10) {
                    if ((player.room == 13 || player.room == 23) && player.x > 68812800) {
                        player.x = 68812800;
                    }
                    if (Math.abs(player.x + 16384000) + Math.abs(player.y - 59441152) + Math.abs(player.z - 46923776) < 19660800) {
                        nearbyTrigger = 18;
                    }
                    return;
                }
                break;
            case 6:
                if (liftTable[2] == 0) {
                    if (Math.abs(player.x - 78643200) + Math.abs(player.y - 274595840) + Math.abs(player.z - 65536000) < 19660800) {
                        nearbyTrigger = -1;
                    }
                    return;
                }
                break;
            case 8:
                if (liftTable[2] == 0) {
                    if (Math.abs(player.x - 39321600) + Math.abs(player.y + 472514560) < 19660800) {
                        nearbyTrigger = -1;
                    }
                    return;
                }
                break;
            case 9:
                if (liftTable[2] == 0 && Math.abs(player.x - 77987840) + Math.abs(player.y + 373555200) < 19660800) {
                    nearbyTrigger = -1;
                }
                if (doorStates[44] == 10) {
                    if (player.room == 45 && player.y < -522649600) {
                        player.y = -522649600;
                    }
                    if (Math.abs(player.x + 9240576) + Math.abs(player.y + 530186240) < 19660800) {
                        nearbyTrigger = 44;
                    }
                }
                if (cursor != 0) {
                    if (Math.abs(player.x + 29818880) + Math.abs(player.y + 294256640) < 19660800) {
                        nearbyTrigger = 100;
                    }
                    return;
                }
                break;
            case 10:
                if (liftTable[2] == 0 && Math.abs(player.x) + Math.abs(player.y - 77660160) < 19660800) {
                    nearbyTrigger = -1;
                }
                if (liftTable[5] == 0 && Math.abs(player.x - 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                    nearbyTrigger = -2;
                }
                if (liftTable[8] == 0 && Math.abs(player.x + 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                    nearbyTrigger = -3;
                }
                if (doorStates[42] == 10) {
                    if (player.room == 41 && player.x < -104857600) {
                        player.x = -104857600;
                    }
                    if (Math.abs(player.x + 28835840) + Math.abs(player.y - 933888000) < 19660800) {
                        nearbyTrigger = 42;
                    }
                }
                if (doorStates[45] == 10) {
                    if (player.room == 41 && player.y > 792985600) {
                        player.y = 792985600;
                    }
                    if (Math.abs(player.x - 206438400) + Math.abs(player.y - 737280000) < 19660800) {
                        nearbyTrigger = 45;
                    }
                    return;
                }
                break;
            case 11:
                // Level 11 lists lifts 0..10, idle or going down, as triggers -1..-11 at the first
                // 11 positions. If none is in reach, lifts 5..9, idle or going up, are checked at
                // positions five triples later. The two switches sit at height 10078.
                for (int index = 0; index < 11; index++) {
                    if ((liftTable[2 + index * 3] == 0 || liftTable[2 + index * 3] == -1) && Math.abs(player.x - (itemPositions[index * 3] << 16))
                            + Math.abs(player.y - (itemPositions[index * 3 + 1] << 16)) + Math.abs(player.z - (itemPositions[index * 3 + 2] << 16))
                            < 19660800) {
                        nearbyTrigger = (byte) -(index + 1);
                    }
                }
                if (nearbyTrigger == 0) {
                    for (int index = 5; index < 10; index++) {
                        if ((liftTable[2 + index * 3] == 0 || liftTable[2 + index * 3] == 1) && Math.abs(player.x - (itemPositions[index * 3 + 15] << 16))
                                + Math.abs(player.y - (itemPositions[index * 3 + 1 + 15] << 16))
                                + Math.abs(player.z - (itemPositions[index * 3 + 2 + 15] << 16)) < 19660800) {
                            nearbyTrigger = (byte) index;
                        }
                    }
                }
                if (doorStates[65] == 10 && player.room == 39 && player.x > 128450560) {
                    player.x = 128450560;
                }
                if ((cursor & 1) == 0
                        && Math.abs(player.x - 30277632) + Math.abs(player.y + 18612224) + Math.abs(player.z - 660471808) < 19660800) {
                    nearbyTrigger = 64;
                }
                if ((cursor & 2) == 0
                        && Math.abs(player.x + 29294592) + Math.abs(player.y + 39714816) + Math.abs(player.z - 660471808) < 19660800) {
                    nearbyTrigger = 65;
                }
                break;
            default:
                break;
        }
    }

    // Brightness falloff with squared distance, capped at 255.
    static final int lightLevel(int dx, int dy, int base) {
        // Adds brightness 255 - min(255, (dx² + dy²) >> 12) to base, capped at 255. A distance of
        // 512 adds 191; 1024 or more adds nothing.
        int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
        if (falloff > 255) {
            falloff = 255;
        }
        int level = base + (255 - falloff);
        if (level > 255) {
            level = 255;
        }
        return level;
    }

    // Same falloff, measured from the light node to the centroid of a triangle.
    static final int triangleLightLevel(short[] vertices, short[] indices, int offset, int base, FrameState light) {
        // Vertex entries are offsets into the x, y, z triples, so + 1 reads the y of each corner.
        int dx = (light.posX >> 16) - (vertices[indices[offset]] + vertices[indices[offset + 1]] + vertices[indices[offset + 2]]) / 3;
        int dy = (light.posY >> 16) - (vertices[indices[offset] + 1] + vertices[indices[offset + 1] + 1] + vertices[indices[offset + 2] + 1]) / 3;
        int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
        if (falloff > 255) {
            falloff = 255;
        }
        int level = base + (255 - falloff);
        if (level > 255) {
            level = 255;
        }
        return level;
    }

    // Returns true once the last level has been completed.
    static final boolean advanceLevel() {
        // At level 12 or above, shows the final screen and returns true. Otherwise it stores the
        // level score, advances, saves, then unloads, loads the next level and waits for a key
        // behind the loading screen. maxLevelReached is raised after the save, so the saved record
        // keeps the old value until the next save.
        if (GameCanvas2.currentLevel >= 12) {
            MenuView.screen = 29;
            MenuView.menuShown = true;
            GameCanvas2.paused = true;
            return true;
        }
        GameCanvas2.levelScores[GameCanvas2.currentLevel - 1] = GameCanvas2.score;
        // levels 6 and 7 are skipped when advancing
        if (++GameCanvas2.currentLevel == 6 || GameCanvas2.currentLevel == 7) {
            GameCanvas2.currentLevel = 8;
        }
        saveProgress(true, false);
        if (GameCanvas2.maxLevelReached < GameCanvas2.currentLevel) {
            GameCanvas2.maxLevelReached = GameCanvas2.currentLevel;
        }
        MenuView.menuShown = true;
        GameCanvas2.paused = true;
        MenuView.loadingScreen = true;
        MenuView.progress = 0;
        unloadAll();
        MenuView.progress = 0;
        enterLevel(GameCanvas2.currentLevel);
        MenuView.waitForKey();
        MenuView.screen = 2;
        MenuView.loadingScreen = false;
        MenuView.menuShown = false;
        GameCanvas2.paused = false;
        return false;
    }

    /**
     * When the camera enters the exit room, the level ends. Levels 6 and 7 also need the camera
     * within 500 units of a fixed point. A multiplayer game posts request 2 instead of advancing.
     * Returns true only when advanceLevel reports the last level done.
     */
    static final boolean checkLevelExit() {
        boolean finished = false;
        if (cameraRoom == blockers[0]) {
            if (GameCanvas2.currentLevel == 6) {
                if (Math.abs(-345178112 - cameraPos[0]) + Math.abs(-1060110336 - cameraPos[1]) < 32768000) {
                    advanceLevel();
                }
                return false;
            }
            if (GameCanvas2.currentLevel == 7) {
                if (Math.abs(-967966720 - cameraPos[0]) + Math.abs(-452198400 - cameraPos[1]) < 32768000) {
                    advanceLevel();
                }
                return false;
            }
            if (!multiplayer) {
                finished = advanceLevel();
            } else {
                GameCanvas2.pendingRequest = 2;
            }
        }
        return finished;
    }

    /**
     * Moves both route indices on once the player stands in the next route room, so respawns
     * follow the player's progress.
     */
    static void advanceRoute() {
        if (routeAheadIndex < routeRooms.length && actors[0].room == routeRooms[routeAheadIndex]) {
            routeBehindIndex++;
            routeAheadIndex++;
        }
    }

    /**
     * Builds the shot's segment for this tick: from its position to position plus velocity, in
     * whole units. The step vector is the velocity shifted down by the speed shift, and the probe
     * is zeroed. Kind -2 leaves the vectors as they were. It always returns true.
     */
    static final boolean setupRay(int[] ray) {
        int kind = ray[9];
        Vec3[] points = vectors;
        int shift = ray[8] & 0xff;
        if (kind != -2) {
            Vec3 start = points[0];
            start.x = ray[0] >> 16;
            start.y = ray[1] >> 16;
            start.z = ray[2] >> 16;
            start.dx = ray[3] >> shift;
            start.dy = ray[4] >> shift;
            start.dz = ray[5] >> shift;
            Vec3 end = points[1];
            end.x = ray[0] + ray[3] >> 16;
            end.y = ray[1] + ray[4] >> 16;
            end.z = ray[2] + ray[5] >> 16;
            Vec3 origin = points[2];
            origin.x = 0;
            origin.y = 0;
            origin.z = 0;
        }
        return true;
    }

    // Slides the two leaves of every unlocked door towards open or closed along their axis.
    public static final void updateDoors() {
        // Door rooms hold exactly two leaf objects. One (node) moves toward lower coordinates and
        // the other toward higher ones, along z for types 3..6, along y for 34 and 35 and along x
        // for 36 and 37. Each call, both leaves slide 20 units: apart when an actor is within
        // reach, together otherwise. They stop at limits around the room's door center, and the
        // horizontal ones travel twice as far.
        StateBuffer[] doorList = rooms;
        FrameState node = null;
        FrameState[] nodeList = objects;
        for (int doorIndex = 0; doorIndex < roomCount; doorIndex++) {
            StateBuffer door = doorList[doorIndex];
            if (door.objectEnd - door.firstObject == 2 && doorStates[doorIndex] != 10) {
                FrameState other = nodeList[door.firstObject];
                if (other.type > 2 && other.type < 7) {
                    if (nodeList[door.firstObject].type != 3 && nodeList[door.firstObject].type != 5) {
                        other = nodeList[door.firstObject + 1];
                        node = nodeList[door.firstObject];
                    } else {
                        node = nodeList[door.firstObject + 1];
                        other = nodeList[door.firstObject];
                    }
                } else {
                    if (other.type <= 33 || other.type >= 38) {
                        continue;
                    }
                    if (other.type == 34) {
                        other = nodeList[door.firstObject];
                        node = nodeList[door.firstObject + 1];
                    }
                    if (other.type == 35) {
                        node = nodeList[door.firstObject];
                        other = nodeList[door.firstObject + 1];
                    }
                    if (other.type == 36) {
                        node = nodeList[door.firstObject];
                        other = nodeList[door.firstObject + 1];
                    }
                    if (other.type == 37) {
                        other = nodeList[door.firstObject];
                        node = nodeList[door.firstObject + 1];
                    }
                }
                int position;
                int scale;
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        position = node.posX;
                        scale = 2;
                    } else {
                        position = node.posZ;
                        scale = 1;
                    }
                } else {
                    position = node.posY;
                    scale = 2;
                }
                int newPos;
                int newMin;
                int newMax;
                if (hasNearbyEntity(door)) {
                    newPos = position - 1310720;
                    // Opening limit for the first leaf: 300 units, or 600 horizontally, below the
                    // center.
                    if (newPos >> 16 < doorCenters[doorIndex] - scale * 300) {
                        newPos = (doorCenters[doorIndex] << 16) - scale * 19660800;
                        newMin = newPos;
                        newMax = newPos + scale * 9830400;
                    } else {
                        newMin = newPos;
                        newMax = newMin + scale * 9830400;
                    }
                } else {
                    newPos = position + 1310720;
                    if (newPos >> 16 > doorCenters[doorIndex] - scale * 150) {
                        newPos = (doorCenters[doorIndex] << 16) - scale * 9830400;
                        newMin = newPos;
                        newMax = newPos + scale * 9830400;
                    } else {
                        newMin = newPos;
                        newMax = newMin + scale * 9830400;
                    }
                }
                int otherPosition;
                int otherScale;
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        node.minX = newMin;
                        node.maxX = newMax;
                        node.posX = newPos;
                        otherPosition = other.posX;
                        otherScale = 2;
                    } else {
                        node.minZ = newMin;
                        node.maxZ = newMax;
                        node.posZ = newPos;
                        otherPosition = other.posZ;
                        otherScale = 1;
                    }
                } else {
                    node.minY = newMin;
                    node.maxY = newMax;
                    node.posY = newPos;
                    otherPosition = other.posY;
                    otherScale = 2;
                }
                // A moving door reads as open (0) unless its state is negative; it reads as closed
                // (1) once the second leaf reaches its closed limit below.
                if (doorStates[doorIndex] >= 0) {
                    doorStates[doorIndex] = 0;
                }
                int otherPos;
                int otherMin;
                int otherMax;
                if (hasNearbyEntity(door)) {
                    otherPos = otherPosition + 1310720;
                    if (otherPos >> 16 > doorCenters[doorIndex]) {
                        otherPos = doorCenters[doorIndex] << 16;
                        otherMin = otherPos;
                        otherMax = otherPos + otherScale * 9830400;
                    } else {
                        otherMin = otherPos;
                        otherMax = otherMin + otherScale * 9830400;
                    }
                } else {
                    otherPos = otherPosition - 1310720;
                    if (otherPos >> 16 < doorCenters[doorIndex] - otherScale * 150) {
                        otherPos = (doorCenters[doorIndex] << 16) - otherScale * 9830400;
                        otherMin = otherPos;
                        otherMax = otherPos + otherScale * 9830400;
                        if (doorStates[doorIndex] >= 0) {
                            doorStates[doorIndex] = 1;
                        }
                    } else {
                        otherMin = otherPos;
                        otherMax = otherMin + otherScale * 9830400;
                    }
                }
                if (node.type != 34 && node.type != 35) {
                    if (node.type > 10) {
                        other.minX = otherMin;
                        other.maxX = otherMax;
                        other.posX = otherPos;
                    } else {
                        other.minZ = otherMin;
                        other.maxZ = otherMax;
                        other.posZ = otherPos;
                    }
                } else {
                    other.minY = otherMin;
                    other.maxY = otherMax;
                    other.posY = otherPos;
                }
            }
        }
    }

    // Per-frame timers of the held weapon: fire delay, switch, reload, recoil and the weapon sway.
    static final void beginFrame() {
        tickFireCooldown();
        tickWeaponSwap();
        tickReload();
        decayRecoil();
        advanceWeaponSway();
    }

    /**
     * Per-frame world upkeep; only health regeneration for now.
     */
    static final void updateWorld() {
        regenerateEnergy();
    }

    // After the frame: a terminal within reach opens its menu, the exit zone ends the level.
    static final void endFrame() {
        checkTerminalProximity();
        checkLevelExit();
    }

    /**
     * Regains one health point every ninth call, up to 100, unless the player's ended flag is set.
     */
    static final void regenerateEnergy() {
        if (!actors[0].ended && (fadeLevel += 2) >= 17) {
            fadeLevel = 0;
            actors[0].health++;
            if (actors[0].health > 100) {
                actors[0].health = 100;
            }
        }
    }

    /**
     * On foot, spread grows by the spread of the player's current weapon or the actor's held
     * weapon; riding uses weapon 3's. The total is capped at 15.
     */
    public static final void addSpread(GameState actor) {
        if (actor.partner == -1) {
            actor.spread += spreadPerShot[actor.kind == 0 ? currentWeapon : actor.heldWeapon];
        } else {
            actor.spread += spreadPerShot[3];
        }
        if (actor.spread > 15) {
            actor.spread = 15;
        }
    }

    // Places the node at the actor's held weapon, following its animation frame.
    private static final void attachNodeToActor(FrameState node, GameState actor) {
        // Kind 0 and 1 actors take weapon 1's offsets over animation frames 0..7 and weapons 2..4
        // over frames 8..15. Kind 2 actors use frames from 10 or 20. Outside those frames the node
        // keeps its last position. Offsets are whole units along the facing and to the side,
        // scaled by the 16.16 tables.
        if (actor.kind < 2) {
            switch (actor.heldWeapon) {
                case 1:
                    if (actor.animFrame < 8) {
                        node.posX = actor.x + weapon1Offsets[actor.animFrame << 1] * -MathUtil.sinTable[actor.yaw];
                        node.posY = actor.y + weapon1Offsets[actor.animFrame << 1] * -MathUtil.cosTable[actor.yaw];
                        node.posZ = actor.z + (weapon1Offsets[(actor.animFrame << 1) + 1] << 16) - MathUtil.eyeOffset[actor.kind];
                        return;
                    }
                    break;
                case 2:
                    {
                        int step = actor.animFrame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.posX = actor.x + weapon2Offsets[index] * -MathUtil.sinTable[actor.yaw] + -26 * MathUtil.cosTable[actor.yaw];
                            node.posY = actor.y + weapon2Offsets[index] * -MathUtil.cosTable[actor.yaw] + -26 * -MathUtil.sinTable[actor.yaw];
                            node.posZ = actor.z + (weapon2Offsets[index + 1] << 16) - MathUtil.eyeOffset[actor.kind];
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        int step = actor.animFrame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.posX = actor.x + weapon3Offsets[index] * -MathUtil.sinTable[actor.yaw] + -26 * MathUtil.cosTable[actor.yaw];
                            node.posY = actor.y + weapon3Offsets[index] * -MathUtil.cosTable[actor.yaw] + -26 * -MathUtil.sinTable[actor.yaw];
                            node.posZ = actor.z + (weapon3Offsets[index + 1] << 16) - MathUtil.eyeOffset[actor.kind];
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int step = actor.animFrame - 8;
                        if (step >= 0 && step <= 7) {
                            int index = step << 1;
                            node.posX = actor.x + weapon4Offsets[index] * -MathUtil.sinTable[actor.yaw] + -37 * MathUtil.cosTable[actor.yaw];
                            node.posY = actor.y + weapon4Offsets[index] * -MathUtil.cosTable[actor.yaw] + -37 * -MathUtil.sinTable[actor.yaw];
                            node.posZ = actor.z + 11927552 - MathUtil.eyeOffset[actor.kind];
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (actor.kind == 2) {
            switch (actor.heldWeapon) {
                case 1:
                    {
                        int step = actor.animFrame - 10;
                        if (step < 0 || step > 9) {
                            break;
                        }
                        node.posX = actor.x + lowWeapon1Offsets[step << 1] * -MathUtil.sinTable[actor.yaw] + lowWeapon1Offsets[(step << 1) + 1] * MathUtil.cosTable[actor.yaw];
                        node.posY = actor.y + lowWeapon1Offsets[step << 1] * -MathUtil.cosTable[actor.yaw] + lowWeapon1Offsets[(step << 1) + 1] * -MathUtil.sinTable[actor.yaw];
                        node.posZ = actor.z + 11599872 - MathUtil.eyeOffset[actor.kind];
                        return;
                    }
                case 2:
                    {
                        int step = actor.animFrame - 20;
                        if (step >= 0 && step <= 9) {
                            int index = step << 1;
                            node.posX = actor.x + lowWeapon2Offsets[index] * -MathUtil.sinTable[actor.yaw] + lowWeapon2Offsets[index + 1] * MathUtil.cosTable[actor.yaw];
                            node.posY = actor.y + lowWeapon2Offsets[index] * -MathUtil.cosTable[actor.yaw] + lowWeapon2Offsets[index + 1] * -MathUtil.sinTable[actor.yaw];
                            node.posZ = actor.z + 11796480 - MathUtil.eyeOffset[actor.kind];
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        int step = actor.animFrame - 20;
                        if (step >= 0 && step <= 9) {
                            int index = step << 1;
                            node.posX = actor.x + lowWeapon3Offsets[index] * -MathUtil.sinTable[actor.yaw] + lowWeapon3Offsets[index + 1] * MathUtil.cosTable[actor.yaw];
                            node.posY = actor.y + lowWeapon3Offsets[index] * -MathUtil.cosTable[actor.yaw] + lowWeapon3Offsets[index + 1] * -MathUtil.sinTable[actor.yaw];
                            node.posZ = actor.z + 11337728 - MathUtil.eyeOffset[actor.kind];
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int step = actor.animFrame - 20;
                        if (step >= 0 && step <= 20) {
                            int index = step << 1;
                            if (index < 10) {
                                node.posX = actor.x + lowWeapon4Offsets[index] * -MathUtil.sinTable[actor.yaw] + -26 * MathUtil.cosTable[actor.yaw];
                                node.posY = actor.y + lowWeapon4Offsets[index] * -MathUtil.cosTable[actor.yaw] + -26 * -MathUtil.sinTable[actor.yaw];
                                node.posZ = actor.z + 11927552 - MathUtil.eyeOffset[actor.kind];
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Counts the reload down and lowers the weapon sprite over four ticks, holding it at step 4.
     * Weapons 1 and 3 with their reload sprites loaded stay raised, because drawWeapon shows the
     * reload animation instead.
     */
    static final void tickReload() {
        if (reloadTimer > 0) {
            reloadTimer--;
            if (++weaponLowerStep >= 4) {
                weaponLowerStep = 4;
            }
            if (currentWeapon == 1 && weaponPixels[5] != null) {
                weaponLowerStep = 0;
            }
            if (currentWeapon == 3 && weaponPixels[7] != null) {
                weaponLowerStep = 0;
            }
        }
    }
}
