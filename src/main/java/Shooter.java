/**
 * Stores a position, a blank Bullet, and an Animator on the special sheet.
 */
public class Shooter {
	int x;
	int y;
	
	Animator animator;	
	Bullet bullet;
	
	public Shooter(int x, int y, int type) {
		this.x = x;
		this.y = y;
		bullet = new Bullet();
		animator = new Animator();
		animator.sheet = GameCanvas.specialAnimSet;
		animator.setSequence(type);
	}
}
