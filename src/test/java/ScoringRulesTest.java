import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules of a throw: losing kinds, the floor at 0 points, misses, and the kind never struck. */
public class ScoringRulesTest {

    @Test
    public void losingKindsMissesAndBoxes() {
        Phone.start();
        Phone.play("Timed round");
        Phone.game.points = 1000;
        Phone.set("score", 2);
        Phone.set("multiplier", 3);

        // A losing kind takes its points times the multiplier, a hit, and the multiplier.
        Phone.wall(1, 3);
        Phone.throwBlock(500);
        Phone.await("a hit", () -> (int) Phone.get("score") == 1);
        assertEquals(100, Phone.game.points);
        assertEquals(1, Phone.get("multiplier"));
        assertEquals(4, Phone.get("hitKind")); // the dismayed pose
        Phone.await("the pose's end", () -> (int) Phone.get("phase") == 1 && (int) Phone.get("subState") == 0);

        // Points never go below 0, nor hits.
        Phone.wall(1, 3);
        Phone.throwBlock(500);
        Phone.await("a hit", () -> (int) Phone.get("score") == 0 && Phone.game.points == 0);
        Phone.await("the pose's end", () -> (int) Phone.get("phase") == 1 && (int) Phone.get("subState") == 0);

        // A miss resets the multiplier and changes no points.
        Phone.game.points = 500;
        Phone.set("multiplier", 5);
        Phone.wall(4, 4);
        Phone.throwBlock(250);
        Phone.await("the miss", () -> (int) Phone.get("subState") == 4);
        assertEquals(1, Phone.get("multiplier"));
        assertEquals(500, Phone.game.points);
        Phone.await("idle", () -> (int) Phone.get("subState") == 0);

        // Kind 8 is never struck: the block lands behind it.
        Phone.wall(8, 3);
        Phone.throwBlock(500);
        Phone.await("the miss", () -> (int) Phone.get("subState") == 4);
        assertEquals(500, Phone.game.points);
    }
}
