public class Bullet {
	//level will represent both which type it is and 
	//an offset for the animator class
	int column;
	int level;

	//what state it is currently in
	int state;

	//used to calc collision
	int pixelX, pixelY;
	//used to calc collision
	int minX, maxX;
	//max health
	int maxHealth;
	//how much damage back to enemy
	int damage;

	//what animation class assigned
	Animator animator;

	int ticks = 0;
	int frameTimer = 0;
	//active flag
	boolean active;
	//hit counter
	int hits;
	public Bullet(){
	}
	/**
	 * type is 1-based, so type 2 gives level 1 and starting sequence 6.
	 */
	public Bullet(int x, int lane, int type) {
		column = lane;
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
		state = 0;
		hits = 0;
		damage = 1;
		active = false;	

		// level must index itemValues as well.
		maxHealth = GameCanvas.itemValues[level];
	}
}
