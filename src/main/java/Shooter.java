public class Shooter {
	int column;
	int row;
	
	Animator animator;	
	Bullet bullet;
	
	public Shooter(int column, int row, int type) {
		this.column = column;
		this.row = row;
		bullet = new Bullet();
		animator = new Animator();
		// The sheet must be set before setSequence reads frames from it.
		animator.sheet = GameCanvas.specialAnimSet;
		animator.setSequence(type);
	}
}
