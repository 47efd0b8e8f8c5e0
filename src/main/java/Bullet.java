public class Bullet {
	//level will represent both which type it is and 
	//an offset for the animator class
	int row;
	int level;

	//frames left slowed by ice
	int slowTimer;

	//used to calc collision
	int pixelX, pixelY;
	//used to calc collision
	int minX, maxX;
	//health left
	int health;
	//1 walking, 2 attacking, 3 dying, 4 to be removed
	int state;

	//what animation class assigned
	Animator animator;

	int ticks = 0;
	int frameTimer = 0;
	//set once disarmed or worn down to its kind's threshold
	boolean disarmed;
	//hit counter
	int hits;
	public Bullet(){
	}
	/**
	 * type is 1-based, so type 2 gives level 1 and starting sequence 6.
	 */
	public Bullet(int x, int lane, int type) {
		row = lane;
		level = type - 1;

		pixelX = x;
		pixelY = GameCanvas.gridY + lane * GameCanvas.cellHeight + GameCanvas.cellHeight / 2;

		//collision bounds around pixelX
		minX = pixelX - 13;
		// The bounds are uneven: an x of 100 gives 87 to 110.
		maxX = pixelX + 10;

		animator = new Animator(GameCanvas.zombieAnimSet, GameCanvas.zombieSheet);
		//each type uses 5 sequences, starting at level * 5
		animator.setSequence(level * 5 + 1);

		//ready state
		slowTimer = 0;
		hits = 0;
		state = 1;
		disarmed = false;	

		// level must index zombieHealth as well.
		health = GameCanvas.zombieHealth[level];
	}
}
