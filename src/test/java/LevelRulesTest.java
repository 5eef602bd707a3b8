import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules of a level: its waves and goal from the map, and its end passed or failed. */
public class LevelRulesTest {

    /** Both tests play the first level, in the order they run. */
    private static void play() {
        Phone.start();
        if (Phone.game.state == 0) {
            Phone.pick("Level game");
        }
        Phone.await("play", () -> Phone.game.state == 2);
        Phone.sleep(200);
    }

    @Test
    public void parsesWavesAndTheHitsNeeded() {
        play();
        synchronized (Phone.game) {
            // Two waves of 2 and 3 walkers (a row not starting with '?' ends a wave); the last row
            // ends none and is dropped. Scoring kinds 0, 4 and 2 are the targets.
            byte[][] maps = (byte[][]) Phone.get("levelData");
            maps[2] = new byte[] {'0', '0', '4', '0', '0', '6',
                '?', 0, 2, '?',  '.', 1, 3, '.',
                '?', 4, 4, '.',  '?', 2, 3, '?',  '.', 8, 3, '.',
                '?', 6, 2, '.'};
            Phone.set("totalTargets", 0);
            Phone.call("parseLevel", 2);
            int[][][] waves = (int[][][]) Phone.get("levelObjects");
            assertEquals(2, waves.length);
            assertEquals(2, waves[0].length);
            assertEquals(3, waves[1].length);
            int[] walker = waves[1][1];
            assertEquals(2, walker[5]);
            assertEquals(3, walker[1]);
            assertEquals(0, walker[2]);
            assertEquals(1024, walker[6]);
            assertEquals(1, waves[1][0][2]);
            assertEquals(3, Phone.get("totalTargets"));
            assertEquals(1, Phone.get("requiredHits")); // 50% of 3 at level 2
            maps[2] = null;
            Phone.set("levelData", null);
            Phone.game.reset(new Gauge(null, false, 100, 0));
        }
    }

    @Test
    public void passesWithTheHitsNeededAndReplaysAFailedLevel() {
        play();
        Phone.await("the intro", () -> (int) Phone.get("phase") == 0);
        Phone.press(Phone.FIRE);
        Phone.await("the end of the intro", () -> (int) Phone.get("phase") == 1);
        Phone.game.points = 2000;

        // One hit short of the goal fails: the points go back to those at the level's start.
        Phone.set("score", (int) Phone.get("requiredHits") - 1);
        Phone.type("363");
        Phone.await("the verdict", () -> (int) Phone.get("phase") == 3);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.await("the result", () -> ((String[]) Phone.get("overlayText"))[1] != null);
        assertEquals("Not good enough.", ((String[]) Phone.get("overlayText"))[1]);
        assertEquals(0, Phone.game.points);
        Phone.press(Phone.FIRE);
        Phone.await("the level again", () -> Phone.game.state == 2 && (int) Phone.get("phase") == 0);
        assertEquals(0, Phone.get("level"));
        Phone.sleep(200);

        // The goal's hits exactly pass.
        Phone.press(Phone.FIRE);
        Phone.await("the end of the intro", () -> (int) Phone.get("phase") == 1);
        Phone.set("score", Phone.get("requiredHits"));
        Phone.type("363");
        Phone.await("the verdict", () -> (int) Phone.get("phase") == 3);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.await("the next level", () -> (int) Phone.get("level") == 1 && Phone.game.state == 2);
    }
}
