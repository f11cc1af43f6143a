/**
 * Moves a point toward a target in 8-bit fixed point, one step per call to step, which returns
 * true once both axes reach the target. setTarget derives a per-step delta from the distance and
 * step count. setMode then reshapes it: ease in starts at a tenth of the delta and doubles each
 * step up to ten times it, while ease out starts at ten times the delta and halves down to it. In
 * jump mode accelY is added to the vertical step on each call, and the remaining field can hold
 * the point still before it moves.
 */
public final class Tween {
	private static final byte MODE_NORMAL	= 0;
	private static final byte MODE_EASE_IN	= 1;
	private static final byte MODE_EASE_OUT	= 2;
	private static final byte MODE_JUMP	= 3;

	public byte mode;
	public int stepX;
	public int stepY;
	public int accelY;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int remaining;
	private int velX;
	private int velY;

	public Tween(){
		// Defaults
		mode = MODE_NORMAL;
		setBounds(0, 0, 0, 0, 0);
	}

	public Tween(int originX, int originY){
		// Defaults
		mode = MODE_NORMAL;
		setBounds(originX, originY, originX, originY, 0);
	}

	public Tween(int originX, int originY, int x, int y, int steps){
		// Defaults
		mode = MODE_NORMAL;
		setBounds(originX, originY, x, y, steps);
	}

	public final void setBounds(int originX, int originY, int x, int y, int steps){
		this.x = originX << 8;
		this.y = originY << 8;
		setTarget(x, y, steps);
	}

	public final void setTarget(int x, int y, int steps){
		targetX = x << 8;
		targetY = y << 8;

		// Calculate velocity
		if (steps > 0){
			// For example, a 100-pixel gap over 20 steps: 25600 << 8 / 5120 = 1280, which is 5
			// pixels a step.
			stepX = ((targetX - this.x) << 8) / (steps << 8);
			stepY = ((targetY - this.y) << 8) / (steps << 8);
		}
		else {
			stepX = stepY = 0;
		}

		velX = stepX;
		velY = stepY;
		// Normal mode leaves the computed delta as it is.
		setMode(MODE_NORMAL);
	}

	public final void setMode(byte easingMode){
		mode = easingMode;

		switch (mode){
			// Ease in
			case MODE_EASE_IN:
				// velX and velY become the limit; 2560 is 10 in 8.8 fixed point, so the step
				// starts at one tenth of the base delta.
				velX = (stepX * 2560) >> 8;
				velY = (stepY * 2560) >> 8;
				stepX = (stepX << 8) / 2560;
				stepY = (stepY << 8) / 2560;
				break;

			// Ease out
			case MODE_EASE_OUT:
				stepX = (stepX * 2560) >> 8;
				stepY = (stepY * 2560) >> 8;
				velX = (stepX << 8) / 2560;
				velY = (stepY << 8) / 2560;
				break;
		}
	}

	public final boolean step(){
		// Setting remaining to n holds the point still for n - 1 calls; at 0 or below, the point
		// moves on every call.
		if (--remaining > 0){
			return false;
		}

		if (x == targetX && y == targetY){
			return true;
		}

		boolean stopFlagX = true;
		boolean stopFlagY = true;

		// Snapping to the target when the next step would reach or pass it keeps the point from
		// overshooting.
		if (stepX >= 0 && (x + stepX) >= targetX){
			x = targetX;
		}
		else if (stepX < 0 && (x + stepX) <= targetX){
			x = targetX;
		}
		else {
			x += stepX;
			stopFlagX = false;
		}

		switch (mode){
			// Jump checks the sign of the acceleration
			case MODE_JUMP:
				// In jump mode, the sign of the acceleration rather than the step decides the
				// finishing side, so a point can rise first and then land on targetY.
				if (accelY >= 0 && (y + stepY) >= targetY){
					y = targetY;
				}
				else if (accelY < 0 && (y + stepY) <= targetY){
					y = targetY;
				}
				else {
					y += stepY;
					stopFlagY = false;
				}
				break;
			default:
				if (stepY >= 0 && (y + stepY) >= targetY){
					y = targetY;
				}
				else if (stepY < 0 && (y + stepY) <= targetY){
					y = targetY;
				}
				else {
					y += stepY;
					stopFlagY = false;
				}
				break;
		}

		switch (mode){
			// Ease in
			case MODE_EASE_IN:
				stepX <<= 1;
				stepY <<= 1;

				if ((stepX >= 0 && stepX > velX) || (stepX < 0 && stepX < velX)){
					stepX = velX;
				}
				if ((stepY >= 0 && stepY > velY) || (stepY < 0 && stepY < velY)){
					stepY = velY;
				}

				break;

			// Ease out
			case MODE_EASE_OUT:
				stepX >>= 1;
				stepY >>= 1;

				if ((stepX >= 0 && stepX < velX) || (stepX < 0 && stepX > velX)){
					stepX = velX;
				}
				if ((stepY >= 0 && stepY < velY) || (stepY < 0 && stepY > velY)){
					stepY = velY;
				}

				break;

			// Jump
			case MODE_JUMP:
				// Acceleration
				stepY += accelY;
				break;
		}

		return (stopFlagX && stopFlagY)? true : false;
	}
}
