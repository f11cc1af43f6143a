/*
 * Checks the arithmetic behind motion directly, without keys: FixedMath angles and results, Tween
 * paths in fixed point with 8 fractional bits (so >> 8 gives pixels), and SpriteAnimation frame
 * sequences. The phone is started once for the class only because SpriteAnimation is built with
 * the game's view. Each test builds its own objects, so the tests don't depend on each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** FixedMath, Tween and SpriteAnimation: the arithmetic behind everything that moves. */
public class MotionTest {
    @ClassRule
    public static final ExternalResource PHONE = Phone.running();

    @Test
    public void fixedMathHasTheRightSignInEveryQuadrantAndTakesNegativeAngles() {
        // Eighths of a turn, since a full circle is 256 units; results are scaled by 256, so 181
        // is 256 times sin 45 degrees, truncated.
        int[] angles = {0, 32, 64, 96, 128, 160, 192, 224};
        int[] sines = {0, 181, 256, 181, 0, -181, -256, -181};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], FixedMath.sin(angles[i]));
            // The cosine runs a quarter turn (64 units) ahead of the sine, so it takes the value
            // two eighths later, wrapping with % 8; whole turns added or taken away must not
            // change the sine.
            assertEquals("cos " + angles[i], sines[(i + 2) % 8], FixedMath.cos(angles[i]));
            assertEquals("sin " + (angles[i] - 256), sines[i], FixedMath.sin(angles[i] - 256));
            assertEquals("sin " + (angles[i] + 512), sines[i], FixedMath.sin(angles[i] + 512));
        }
        // -64 is a quarter turn backwards: sin gives -256 and cos gives 0.
        assertEquals(-256, FixedMath.sin(-64));
        assertEquals(0, FixedMath.cos(-64));
    }

    /** x (or y) in pixels after each step, up to and including the step that reports arrival. */
    private static List<Integer> path(Tween t, boolean y) {
        // Stops at 100 steps, so a tween that never reports arrival ends the loop and fails the
        // size or position checks instead of hanging.
        List<Integer> p = new ArrayList<>();
        boolean done;
        do {
            done = t.step();
            p.add((y ? t.y : t.x) >> 8);
        } while (!done && p.size() < 100);
        return p;
    }

    @Test
    public void tweenModesMoveLinearlyEaseInEaseOutAndJump() {
        // Linear from x 0 to 100 in 20 steps: 5 px a step, giving 5, 10, ... 100, with arrival
        // reported on the 20th.
        List<Integer> linear = path(new Tween(0, 0, 100, 0, 20), false);
        assertEquals(20, linear.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(5 * (i + 1), (int) linear.get(i));
        }

        // Mode 1 starts with a tenth of the 5 px step, which is 0 px after the shift, and the
        // steps then grow.
        Tween easeIn = new Tween(0, 0, 100, 0, 20);
        easeIn.setMode((byte) 1);
        List<Integer> in = path(easeIn, false);
        assertEquals("a tenth of the step first", 0, (int) in.get(0));
        assertTrue(in.get(3) - in.get(2) > in.get(2) - in.get(1));
        assertEquals(100, (int) in.get(in.size() - 1));

        // Mode 2 starts with ten normal steps at once, 50 px, and the steps then shrink.
        Tween easeOut = new Tween(0, 0, 100, 0, 20);
        easeOut.setMode((byte) 2);
        List<Integer> out = path(easeOut, false);
        assertEquals("ten steps at once first", 50, (int) out.get(0));
        assertTrue(out.get(2) - out.get(1) < out.get(1) - out.get(0));
        assertEquals(100, (int) out.get(out.size() - 1));

        // a jump: up at 10 px a step, pulled down 2 px a step per step, landing on the target
        Tween jump = new Tween(0, 0, 10, 100, 10);
        jump.setMode((byte) 3);
        // Trace: y goes -10, -18, -24, -28, -30, -30, -28 and so on, as stepY grows by 2 each
        // step, then falls until it lands on 100.
        jump.stepY = -10 << 8;
        jump.accelY = 2 << 8;
        List<Integer> arc = path(jump, true);
        assertEquals(-10, (int) arc.get(0));
        assertEquals("the top of the arc", -30, (int) java.util.Collections.min(arc));
        assertEquals(100, (int) arc.get(arc.size() - 1));
        assertEquals(10, jump.x >> 8);
        // 100 must appear only in the last entry, so the arc ends on the step that reaches the
        // target.
        assertFalse(arc.subList(0, arc.size() - 1).contains(100));
    }

    /** The frame after each update, and "end" once update reports the playback done. */
    private static String play(SpriteAnimation a) {
        // Begins with the frame before any update and stops after 12 updates at most, which is
        // enough to show one full loop cycle and every finite playback.
        StringBuilder s = new StringBuilder().append(a.currentFrame());
        for (int i = 0; i < 12; i++) {
            if (a.update()) {
                return s.append(" end").toString();
            }
            s.append(' ').append(a.currentFrame());
        }
        return s.toString();
    }

    @Test
    public void spriteAnimationPlaysLoopedOnceBackwardsAndPingPong() {
        SpriteAnimation a = new SpriteAnimation(Phone.view);
        byte[] frames = {4, 5, 6};
        // the last argument is the frame delay: 0 advances on every update
        a.setPlayback(frames, (byte) 0, -1, 0);
        assertEquals("loop", "4 5 6 4 5 6 4 5 6 4 5 6 4", play(a));
        a.setPlayback(frames, (byte) 0, 1, 0);
        // The last frame is shown for one more update before update reports the end.
        assertEquals("once, resting on the last frame", "4 5 6 6 end", play(a));
        a.setPlayback(frames, (byte) 1, 1, 0);
        assertEquals("backwards", "6 5 4 4 end", play(a));
        a.setPlayback(frames, (byte) 2, 1, 0);
        // Ping-pong shows the turning frame 6 twice and the end frame 4 twice before the end.
        assertEquals("ping-pong", "4 5 6 6 5 4 4 end", play(a));
    }
}
