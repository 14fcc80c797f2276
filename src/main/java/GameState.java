/**
 * Plain record of game-object state with no methods of its own. The constructor sets starting
 * values such as health 100, pitch 270, held weapon 1 and skin 1, sets target and partner to -1,
 * and starts with animating and enabled on, alive off.
 */
public class GameState
{
	public GameState()
	{
		this.dead = false;
		this.health = 100;
		this.currentPose = 0;
		this.animating = true;
		this.paused = false;
		this.fireDelay = 0;
		this.partner = -1;
		this.yaw = 0;
		this.pitch = 270;
		this.state = 0;
		this.heldWeapon = 1;
		this.flagged = false;
		this.mode = 0;
		this.skin = 1;
		this.target = -1;
		this.spread = 0;
		this.substate = 0;
		this.enabled = true;
		this.alive = false;
		// Three-element vectors, one slot per axis, allocated zeroed.
		this.moveDir = new int[3];
		this.velocity = new int[3];
		this.facing = new int[3];
	}

	boolean ended = false;
	int lastRoom;
	int goalX;
	int x;
	int y;
	short pitch;
	byte index;
	int[] moveDir;
	int[] velocity;
	int[] facing;
	boolean animating;
	byte state;
	byte substate;
	int tick;
	boolean flagged;
	boolean dead;
	boolean enabled;
	boolean alive;
	boolean paused;
	byte mode;
	byte modeTimer = 20;
	byte skin;
	byte fireDelay;
	byte spread;
	byte target;
	byte partner;
	short yaw;
	int coins;
	int keys;
	int z;
	short currentPose;
	short health;
	short light;
	byte animation;
	byte animFrame;
	byte[][] poseNormals;
	short[][] poseVertices;
	short[] faces;
	short room;
	byte heldWeapon;
	byte phase;
	int goalY;
	int goalZ;
	byte kind;
	boolean weaponFlag;
	byte pose;
	byte moveSpeed;
	byte actionState;
	byte aimState;
	int freezeTicks;
}
