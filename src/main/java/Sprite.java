// A moving thing in the level: the truck, an obstacle, scenery or a spark.
// x and y are kept in 1/4096 px (y up from the ground); velocity moves them by velX * ms >> 10
public final class Sprite {
	public int type;
	public int x;
	public int y;
	public int velX;
	public int velY;
	public int accX;
	public int accY;
	public int width;
	public int height;
	public int state;
	public int timer;
	public boolean active;
	public boolean background;

	public Sprite(int type) {
		this.type = type;
	}

	public final int getPixelX() {
		return this.x >> 12;
	}

	public final int getPixelY() {
		return this.y >> 12;
	}

	public final void setPixelPosition(int x, int y) {
		this.x = x << 12;
		this.y = y << 12;
	}

	public final void update(int ms) {
		this.velX += this.accX * ms;
		this.velY += this.accY * ms;
		this.x += this.velX * ms >> 10;
		this.y += this.velY * ms >> 10;
		this.timer += ms;
	}
}
