import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device inside the test JVM. With the
 * system class loader the game classes are the test's own, so their private fields can be read.
 * A hook in front of the game's screen runs test actions on the frame loop's thread, between
 * frames, so a key is pressed in one frame and released two frames later (before key repeat).
 */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final long TIMEOUT_MS = 20000;

    static Solitaire midlet;
    static GameView view;
    static SolitaireGame game;
    private static Hook hook;
    private static File home;

    private Phone() {
    }

    /** A fresh start before, and a shutdown after: a class's tests (@ClassRule) or each test (@Rule). */
    static ExternalResource running() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start();
            }

            @Override
            protected void after() {
                try {
                    stop();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** Starts the MIDlet with no saved record and waits for the main menu. */
    static void start() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("solitaire-home").toFile();
            File dir = home;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir, true)));
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", home.getPath());
        }
        delete(home, false);
        launch();
    }

    /** Shuts the running MIDlet down the way Exit does and starts it again; saved records stay. */
    static void restart() throws Exception {
        stop();
        launch();
    }

    /** Ends the running MIDlet, if any, through its own shutdown. */
    static void stop() throws Exception {
        if (midlet != null && midlet.getCanvas() != null) {
            onGameThread(() -> {
                midlet.shutdown();
                return null;
            });
            waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
        midlet = null;
        view = null;
        game = null;
    }

    private static void launch() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file",
            "--appclassloader", "system", "Solitaire"});
        waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Solitaire
            && MIDletBridge.getCurrentMIDlet() != old);
        midlet = (Solitaire) MIDletBridge.getCurrentMIDlet();
        waitUntil("the canvas", () -> midlet.getCanvas() != null);
        view = midlet.getCanvas();
        waitUntil("the main menu", () -> get(view, "currentScreen") instanceof SolitaireGame);
        game = (SolitaireGame) get(view, "currentScreen");
        hook = new Hook(game);
        set(view, "currentScreen", hook);
        frames(1);
    }

    /** Deletes the saved records under f or, with all, f and everything under it. */
    private static void delete(File f, boolean all) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child, all);
            }
        }
        if (all || f.getName().endsWith(".rs")) {
            f.delete();
        }
    }

    // ---- frames and keys ----

    /** Runs the task on the frame loop's thread before the next frame's update, and returns its result. */
    static <T> T onGameThread(Callable<T> task) throws Exception {
        return await(hook.schedule(0, task));
    }

    /** Runs task(i) in each of the next n frames, i = 0..n-1, and returns the results in order. */
    static <T> List<T> eachFrame(int n, java.util.function.IntFunction<T> task) throws Exception {
        List<FutureTask<T>> tasks = new ArrayList<>();
        synchronized (hook) {
            for (int i = 0; i < n; i++) {
                int frame = i;
                tasks.add(hook.schedule(i, () -> task.apply(frame)));
            }
        }
        List<T> results = new ArrayList<>();
        for (FutureTask<T> t : tasks) {
            results.add(await(t));
        }
        return results;
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) throws Exception {
        await(hook.schedule(n - 1, () -> null));
    }

    /** Presses each key in turn: down in the next frame, up two frames later. */
    static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            FutureTask<Object> release;
            synchronized (hook) {
                hook.schedule(0, () -> {
                    view.keyPressed(k);
                    return null;
                });
                release = hook.schedule(2, () -> {
                    view.keyReleased(k);
                    return null;
                });
            }
            await(release);
        }
    }

    /** Waits until the soft key shows the label with this string id at rest, then presses it. */
    static void soft(int keyCode, int labelId) throws Exception {
        waitForLabel(keyCode, labelId);
        press(keyCode);
    }

    /** Waits until the soft key's label is the string with this id, at rest (-1: no label). */
    static void waitForLabel(int keyCode, int labelId) throws Exception {
        String side = keyCode == SOFT_LEFT ? "left" : "right";
        waitUntil(side + " soft label " + Integer.toHexString(labelId), () -> {
            Tween t = (Tween) get(view, side + "Cursor");
            return (Integer) get(view, side + "Item") == labelId && (labelId < 0
                || get(view, side + "Label") != null && t.y >> 8 == (Integer) get(view, side + "CursorY"));
        });
    }

    private static <T> T await(FutureTask<T> task) throws Exception {
        try {
            return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Polls the condition until it holds, failing after the time-out. */
    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // ---- the game's round ----

    static BoardScreen board() {
        return (BoardScreen) get(game, "board");
    }

    static int state() {
        return (Byte) get(board(), "state");
    }

    static void waitForState(int state) throws Exception {
        try {
            waitUntil("board state " + state, () -> state() == state);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still in state " + state());
        }
    }

    /** Presses each key while the board is in play (state 2), waiting for that state before each one. */
    static void play(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            waitForState(2);
            press(k);
        }
    }

    /** Waits for a banner or dialog state and presses fire until the board leaves it. */
    static void skip(int state) throws Exception {
        waitForState(state);
        while (state() == state) {
            press(FIRE);
        }
    }

    static boolean[][] cards() {
        return (boolean[][]) get(board(), "faceUp");
    }

    // ---- reflection ----

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }

    /** The text of string GROUP.INDEX as src/main/pack/strings.txt gives it. */
    static String text(int group, int index) {
        String key = group + "." + index + " ";
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("src/main/pack/strings.txt"), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (String line : lines) {
            if (line.startsWith(key)) {
                return line.substring(key.length()).replace("\\r", "\r").replace("\\s", " ").replace("\\\\", "\\");
            }
        }
        throw new AssertionError("no string " + key);
    }

    /** Stands in front of the game's screen and runs scheduled test actions between frames. */
    private static final class Hook implements Lifecycle {
        private final Lifecycle screen;
        private final List<Object[]> tasks = new ArrayList<>();
        private long frame;

        Hook(Lifecycle screen) {
            this.screen = screen;
        }

        synchronized <T> FutureTask<T> schedule(int delayFrames, Callable<T> task) {
            FutureTask<T> f = new FutureTask<>(task);
            tasks.add(new Object[] {frame + 1 + delayFrames, f});
            return f;
        }

        public void onUpdate() {
            List<FutureTask<?>> due = new ArrayList<>();
            synchronized (this) {
                frame++;
                for (int i = 0; i < tasks.size(); ) {
                    if ((Long) tasks.get(i)[0] <= frame) {
                        due.add((FutureTask<?>) tasks.remove(i)[1]);
                    } else {
                        ++i;
                    }
                }
            }
            for (FutureTask<?> f : due) {
                f.run();
            }
            screen.onUpdate();
        }

        public void onShow() {
            screen.onShow();
        }

        public void onHide() {
            screen.onHide();
        }

        public void onRelease() {
            screen.onRelease();
        }
    }
}
