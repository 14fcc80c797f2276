public class GameState
{
	public GameState()
	{
		this.active = false;
		this.health = 100;
		this.lives = 0;
		this.visible = true;
		this.paused = false;
		this.weapon = 0;
		this.lastKey = -1;
		this.score = 0;
		this.angle = 270;
		this.state = 0;
		this.step = 1;
		this.flagged = false;
		this.mode = 0;
		this.scale = 1;
		this.level = -1;
		this.ammo = 0;
		this.substate = 0;
		this.enabled = true;
		this.alive = false;
		this.stats = new int[3];
		this.counts = new int[3];
		this.slots = new int[3];
	}

	boolean ended = false;
	int posX;
	int posY;
	int x;
	int y;
	short angle;
	byte direction;
	int[] stats;
	int[] counts;
	int[] slots;
	boolean visible;
	byte state;
	byte substate;
	int tick;
	boolean flagged;
	boolean active;
	boolean enabled;
	boolean alive;
	boolean paused;
	byte mode;
	byte speed = 20;
	byte scale;
	byte weapon;
	byte ammo;
	byte level;
	byte lastKey;
	short score;
	int coins;
	int keys;
	int z;
	short lives;
	short health;
	short maxHealth;
	byte mirror;
	byte frame;
	byte[][] frames;
	short[][] tiles;
	short[] heights;
	short bonus;
	byte step;
	byte phase;
	int velX;
	int velY;
	byte fill;
	boolean weaponFlag;
	byte pose;
	byte moveSpeed;
	byte actionState;
	byte aimState;
	int freezeTicks;
}
