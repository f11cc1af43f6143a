/**
 * Sine and cosine for angles in 1/256 of a turn (any int, negative and past a full turn too),
 * returned in 8.8 fixed point: 256 is 1.0.
 */
public final class FixedMath{
	public static int sin(int angle){
		return (int) Math.floor(Math.sin((angle & 255) * Math.PI / 128) * 256 + 0.5);
	}

	public static int cos(int angle){
		// a quarter turn ahead of the sine
		return sin(angle + 64);
	}
}
