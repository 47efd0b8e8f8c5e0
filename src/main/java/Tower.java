public class Tower {


	//grid column of this tower
	int column;
	//where the instance of this tower sits on the canvas in pixels
	int pixelY, pixelX;
	//what type of tower is it?
	int level;
	//what is the tower currently doing?
	int state;
	
	//what animation class assigned
	Animator animator;
	
	int cooldown = 0;

	public Tower(int row, int column, int type) {
		this.column = column;
		pixelY = row - 6;
		pixelX = GameCanvas.gridY + column * GameCanvas.cellHeight + GameCanvas.cellHeight / 2 - 20;
		level = type;
		state = 0;

		// This animator has no sheet, and one must be assigned before setSequence or drawing.
		animator = new Animator();
	}

}
