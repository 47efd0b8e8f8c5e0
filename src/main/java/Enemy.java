public class Enemy {
	//grid cell of this enemy
	int column;
	int row;
	//what type of enemy is it? also an offset for the animator class
	int level;
	//how much health does it have?
	int health;
	//what is the enemy currently doing?
	int state;
	
	//counts up to the action delay, acting as a cooldown period
	private int ticks;
	//where the instance of this enemy sits on the canvas in pixels, in the centre of its cell
	int pixelX, pixelY;
	
	//what animation class assigned
	Animator animator;
		
	int timer;
	/**
	 * type is 1-based, and after subtracting one it must index spawnDelays and plantHitPoints.
	 */
	public Enemy(int column, int row, int type) {
		timer = 0;
		this.column = column;
		this.row = row;
		//type is 1-based, level is 0-based for the array lookups
		level = type - 1;
		state = 0;

		animator = new Animator(GameCanvas.plantAnimSet, GameCanvas.plantSheet);
		//each enemy has two sequences at level*2 and level*2 + 1, use bit shifting to read
		animator.setSequence(level << 1);

		// ticks starts at the full delay, so the first attack needs no wait.
		ticks = GameCanvas.spawnDelays[level];
		pixelX = GameCanvas.gridX + column * GameCanvas.cellWidth + GameCanvas.cellWidth / 2;
		pixelY = GameCanvas.gridY + row * GameCanvas.cellHeight + GameCanvas.cellHeight / 2;

		health = GameCanvas.plantHitPoints[level];
	}


	/**
	 * state 0 waits and 1 plays the action sequence. State 2 is final, since no branch here leaves
	 * it.
	 */
	public final void update() {

		//ensures that delays are within bounds
		if(ticks < GameCanvas.spawnDelays[level])
			ticks++;

		//kill if health too low
		if(health <= 0)
			state = 2;

		//each enemy type has its own behaviour
		switch(level < 6 ? level + 1 : level + 2) 
		{
		default:
			return;
		case 1:
		case 6:
		case 11:
		case 12:
		case 13:
		case 14:
			switch(state) 
			{
			case 0:
				//card 11 also checks the neighbouring lanes
				if (level + 1 == 11) {
					//above
					if (row > 0 && GameCanvas.zombieLanes[row - 1].size() > 0) {
						for (int i = 0; i < GameCanvas.zombieLanes[row - 1].size(); ++i) {
							Bullet zom = (Bullet)(GameCanvas.zombieLanes[row-1].elementAt(i));

							// Only zombies to the right of this enemy count, and those already
							// past it are ignored.
							if (zom.pixelX > pixelX) {

								if (ticks >= GameCanvas.spawnDelays[level] && animator.isFinished()) {
									state = 1;
									ticks = 0;
									timer = 0;
									animator.setSequence((level << 1) + 1);
								}
								// Returns on the first zombie ahead even while still waiting, so
								// the remaining lanes are not checked this tick.
								return;

							}
						}
					}

					//below
					if (row < GameCanvas.gridRows - 1  && GameCanvas.zombieLanes[row + 1].size() > 0) {
						for (int i = 0; i < GameCanvas.zombieLanes[row + 1].size(); ++i) {
							Bullet zom = (Bullet)(GameCanvas.zombieLanes[row+1].elementAt(i));

							if (zom.pixelX > pixelX) {

								if (ticks >= GameCanvas.spawnDelays[level] && animator.isFinished()) {
									state = 1;
									ticks = 0;
									timer = 0;
									animator.setSequence((level << 1) + 1);
								}
								return;

							}
						}
					}
				}

				//row
				if (GameCanvas.zombieLanes[row].size() > 0) {
					for (int i = 0; i < GameCanvas.zombieLanes[row].size(); ++i) {
						Bullet zom = (Bullet)(GameCanvas.zombieLanes[row].elementAt(i));

						if (zom.pixelX > pixelX) {

							if (ticks >= GameCanvas.spawnDelays[level] && animator.isFinished()) {
								state = 1;
								ticks = 0;
								timer = 0;
								animator.setSequence((level << 1) + 1);
							}
							return;

						}
					}
				}
				break;
			case 1:
				// Goes back to the idle sequence level * 2 once the action ends.
				if (animator.isFinished()) {
					state = 0;
					animator.setSequence(level << 1);
				}
				break;
			}
			break;

		case 2:
		case 10:
			switch(state) 
			{
			case 0:
				//act once the delay has passed and the animation has finished
				if (ticks >= GameCanvas.spawnDelays[level] && animator.isFinished()) {
					state = 1;
					ticks = 0;
					timer = 0;
					animator.setSequence((level << 1) + 1);
				}
				break;
			case 1:
				if (animator.isFinished()) {
					state = 0;
					animator.setSequence(level << 1);
				}
				break;
			}
			break;
		case 3:
		case 5:
		case 7:
		case 16:
			switch(state) 
			{
			case 0:
				// These types act once, and state 2 follows when the action sequence ends.
				if (level + 1 == 5) {
					//type 5 waits for a zombie at its cell
					if (GameCanvas.hasZombieAt(column, row)) {
						state = 1;
						ticks = 0;
						timer = 0;
						animator.setSequence((level << 1) + 1);
					}
				} else {
					//the others act immediately
					state = 1;
					ticks = 0;
					timer = 0;
					animator.setSequence((level << 1) + 1);
				}
				break;
			case 1:
				if (animator.isFinished()) {
					state = 2;
				}
				break;
			}
			break;
		case 4:
		case 15:
			if(state == 0) {
				//if health is lower than half, die
				if(health < GameCanvas.plantHitPoints[level] / 2) {
					state = 2;
				}
			}

			break;
		case 8:
			switch(state) 
			{
			case 0:
				// Card 7 reacts only to zombie types 3 and 5 within one column either side, in its
				// own or adjacent lanes.
				if (ticks >= GameCanvas.spawnDelays[level]) {
					int bulletColumn = 0;

					if (row > 0 && GameCanvas.zombieLanes[row - 1].size() > 0) {
						for (int i = 0; i < GameCanvas.zombieLanes[row - 1].size(); ++i) {
							Bullet zom = (Bullet)(GameCanvas.zombieLanes[row - 1].elementAt(i));
							if (zom.level + 1 == 3 || zom.level + 1 == 5) {
								bulletColumn = GameCanvas.columnAt(zom.pixelX);

								// Unlike the other types it keeps scanning, and each further match
								// restarts the action sequence.
								if ( bulletColumn == column || bulletColumn == column - 1 || bulletColumn == column + 1) {
									state = 1;
									ticks = 0;
									timer = 0;
									animator.setSequence((level << 1) + 1);
								}
							}
						}
					}

					if (row < GameCanvas.gridRows - 1 && GameCanvas.zombieLanes[row + 1].size() > 0) {
						for (int i = 0; i < GameCanvas.zombieLanes[row + 1].size(); ++i) {
							Bullet zom = (Bullet)(GameCanvas.zombieLanes[row + 1].elementAt(i));
							if (zom.level + 1 == 3 || zom.level + 1 == 5) {
								bulletColumn = GameCanvas.columnAt(zom.pixelX);

								if ( bulletColumn == column || bulletColumn == column - 1 || bulletColumn == column + 1) {
									state = 1;
									ticks = 0;
									timer = 0;
									animator.setSequence((level << 1) + 1);
								}
							}
						}
					}

					if (GameCanvas.zombieLanes[row].size() > 0) {
						for (int i = 0; i < GameCanvas.zombieLanes[row].size(); ++i) {
							Bullet zom = (Bullet)(GameCanvas.zombieLanes[row].elementAt(i));
							if (zom.level + 1 == 3 || zom.level + 1 == 5) {
								bulletColumn = GameCanvas.columnAt(zom.pixelX);

								if ( bulletColumn == column || bulletColumn == column - 1 || bulletColumn == column + 1) {
									state = 1;
									ticks = 0;
									timer = 0;
									animator.setSequence((level << 1) + 1);
								}
							}
						}
					}
				}
				break;
			case 1:
				if (animator.isFinished()) {
					state = 0;
					animator.setSequence(level << 1);
				}
				break;
			}
			break;
		case 9:
		}
	}
}
