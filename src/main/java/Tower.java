public class Tower {


	//lane of this projectile
	int row;
	//where the instance of this projectile sits on the canvas in pixels
	int pixelX, pixelY;
	//what type of tower is it?
	int level;
	//what is the tower currently doing?
	int state;
	
	//what animation class assigned
	Animator animator;
	
	int cooldown = 0;

	public Tower(int x, int row, int type) {
		this.row = row;
		pixelX = x - 6;
		pixelY = GameCanvas.gridY + row * GameCanvas.cellHeight + GameCanvas.cellHeight / 2 - 20;
		level = type;
		state = 0;

		// This animator has no sheet, and one must be assigned before setSequence or drawing.
		animator = new Animator();
	}

}
