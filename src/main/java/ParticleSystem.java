/*
 * Runs a particle effect around a point: an optional base sprite copied from a source animation,
 * plus an array of particles copied from another, with positions and velocities held in 8-bit
 * fixed point. The call order is setOrigin for position and effect type, then start to allocate
 * the arrays and seed the generator, then launch to place particles by mode. After that, advance
 * runs each tick and paint runs each frame; reset frees everything. Mode 0 scatters particles at
 * random angles, mode 1 places them one at a time on a widening path, and mode 2 spreads them at
 * evenly spaced angles.
 */
import java.util.Random;

public final class ParticleSystem{
	private GameView screen;
	private Random random;
	private SpriteAnimation sprite;
	private int originX;
	private int originY;
	private byte mode;
	private int timer;
	private int speed;
	private SpriteAnimation[] particles;

	private int[] posX;
	private int[] posY;
	private int[] velX;
	private int[] velY;
	private boolean gravity;

	public ParticleSystem(GameView parentScreen){
		screen = parentScreen;
		reset();
	}

	public final void setOrigin(SpriteAnimation sourceAnimation, int x, int y, byte effectType){
		// With a null source, any base sprite copied earlier is kept, and only the origin and mode
		// change.
		if (sourceAnimation != null){
			if (sprite == null){
				sprite = new SpriteAnimation(screen);
			}
			sprite.copyFrom(sourceAnimation);
		}

		originX = x;
		originY = y;
		mode = effectType;
	}

	public final void start(SpriteAnimation sourceAnimation, int particleCount, boolean gravity){
		// A zero count or a null source leaves the earlier arrays and generator untouched.
		if (particleCount > 0 && sourceAnimation != null){
			particles = new SpriteAnimation[particleCount];
			posX = new int[particleCount];
	        posY = new int[particleCount];
	        velX = new int[particleCount];
	        velY = new int[particleCount];
			this.gravity = gravity;

			for (int i = 0; i < particleCount; ++i){
				if (particles[i] == null){
					particles[i] = new SpriteAnimation(screen);
				}
				particles[i].copyFrom(sourceAnimation);
				posX[i] = posY[i] = velX[i] = velY[i] = 0;
			}

			random = new Random(System.currentTimeMillis());
		}
	}

	public final void launch(){
		if (particles != null){
			int angle;
			switch (mode){
				case 0:
					for (int i = 0; i < particles.length; ++i){
						// Get random angle
						if ((angle = random.nextInt() % 256) < 0){
							angle = -angle;
						}

						// Explode from center
						posX[i] = originX << 8;
						posY[i] = originY << 8;

						// Set velocity
						if (sprite != null){
							velX[i] = (((sprite.frameWidth << 5) * FixedMath.cos(angle)) >> 8);
							velY[i] = (((sprite.frameHeight << 5) * FixedMath.sin(angle)) >> 8);
						}
						else {
							velX[i] = (1280 * FixedMath.cos(angle)) >> 8;
							velY[i] = (1280 * FixedMath.sin(angle)) >> 8;
						}
					}
					break;

				case 1:
					posX[0] = originX << 8;
					posY[0] = originY << 8;
					timer = 24;
					speed = (1 << 8);
					break;

				case 2:
					// This gives 256/n per particle, so 8 particles get angles 0, 32, 64 and so on
					// up to 224; timer is borrowed as the running angle.
					angle = 65536 / (particles.length << 8);
					timer = 0;

					if (sprite != null){
						speed = sprite.frameWidth << 7;
					}
					else {
						speed = 10 << 7;
					}

					for (int i = 0; i < particles.length; ++i){
						if (particles[i] != null){
							// Align to origin
							posX[i] = originX << 8;
							posY[i] = originY << 8;

							// Set initial velocity
							velX[i] =  (speed * FixedMath.cos(timer)) >> 8;
							velY[i] = (speed * FixedMath.sin(timer)) >> 8;

							// Increment angle
							timer += angle;
						}
					}
					break;
			}
		}
	}

	public final boolean advance(boolean forceFinish){
		boolean completed = true;

		// Base
		if (sprite != null){
			// The base sprite sets the initial result; live particles only pull it to false when
			// forceFinish is true.
			completed = sprite.update();
		}

		// Particles
		if (particles != null){
			for (int i = 0; i < particles.length; ++i){
				if (particles[i] != null){
					// Mode 1 places the particle at index timer/24 on the first pass. Launch sets
					// timer to 24, so particle 1 is placed first, at radius 1 pixel. Each
					// placement then adds 24 to the angle and one pixel to the radius.
					if (mode == 1 && i == (timer/24)){
						posX[i] = originX << 8;
						posY[i] = originY << 8;
						posX[i] += (speed * FixedMath.cos(timer)) >> 8;
						posY[i] += (speed * FixedMath.sin(timer)) >> 8;
						timer += 24;
						speed += (1 << 8);
						// Stopping here means that on a placement tick the particles after this
						// index do not move.
						break;
					}
					else if (particles[i].update()){
						// End particle animation
						particles[i].reset();
						// Nulling the slot removes the particle from later updates and painting.
						particles[i] = null;
					}
					else {
						// Update particle
						posX[i] += velX[i];
						posY[i] += velY[i];

						// Gravity
						if (gravity){
							// Adds 32 (an eighth of a pixel) to the downward speed on every tick.
							velY[i] += (1 << 5);
						}

						if (forceFinish){
							completed = false;
						}
					}
				}
			}
		}

		return completed;
	}

	public final void paint(){
		int frame;

		// Base
		if (sprite != null){
			if ((frame = sprite.currentFrame()) >= 0 && frame < sprite.frameCount){
				sprite.drawFrame(originX, 4, originY, 4, frame, 0);
			}
		}

		// Particles
		if (particles != null){
			for (int i = 0; i < particles.length; ++i){
				// Mode 1 shows only the particles that advance has placed.
				if (particles[i] != null && (mode != 1 || i < timer / 24)){
					if ((frame = particles[i].currentFrame()) >= 0 && frame < particles[i].frameCount){
						// Positions are shifted right by 8 to turn fixed point into pixels.
						particles[i].drawFrame(posX[i] >> 8, 4, posY[i] >> 8, 4, frame, 0);
					}
				}
			}
		}
	}

	public final void reset(){
		// Dropping the generator means launch must not run before start reseeds it.
		random = null;

		if (sprite != null){
			sprite.reset();
			sprite = null;
		}

		originX = originY = 0;

		if (particles != null){
			for (int i = 0; i < particles.length; ++i){
				if (particles[i] != null){
					particles[i].reset();
					particles[i] = null;
				}
			}
			particles = null;
		}

		posX = null;
		posY = null;
		velX = null;
		velY = null;
	}
}
