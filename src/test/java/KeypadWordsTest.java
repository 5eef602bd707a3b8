/*
 * Drives takeKey both through play and directly. Typed digit strings switch displays or end a
 * level, and each registered word returns its index only on its last key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: keypad words typed during play. */
public class KeypadWordsTest {

    @Test
    public void wordsToggleAndEnd() {
        Phone.start();
        Phone.play("Level game");
        Phone.type("3733636"); // freemem
        Phone.await("the free memory", () -> (boolean) Phone.get("showMemory"));
        Phone.type("6753559"); // mrkelly
        Phone.await("the boxes", () -> (boolean) Phone.get("showBoxes"));
        Phone.type("363"); // end
        Phone.await("the end of the level", () -> (int) Phone.get("phase") == 3);
        assertEquals(0, Phone.get("score"));
    }

    @Test
    public void eachWordGivesItsOwnIndex() {
        Phone.start();
        // A key outside '0'..'9' clears the typed buffer, so the loop starts from nothing.
        Phone.game.takeKey(Phone.LEFT);
        String[] words = {"363", "223363", "4663363", "47328363", "26675383", "3733636", "6753559"};
        for (int i = 0; i < words.length; i++) {
            for (int k = 0; k < words[i].length() - 1; k++) {
                assertEquals(-1, Phone.game.takeKey(words[i].charAt(k)));
            }
            assertEquals(i, Phone.game.takeKey(words[i].charAt(words[i].length() - 1)));
        }
        // Keys typed before a word do not hide it; a key off the keypad's letters breaks a word.
        Phone.game.takeKey('9');
        // takeKey drops leading keys until the rest begins some word, so 9 and 1 are discarded and
        // 3, 6, 3 match index 0.
        Phone.game.takeKey('1');
        Phone.game.takeKey('3');
        Phone.game.takeKey('6');
        assertEquals(0, Phone.game.takeKey('3'));
        Phone.game.takeKey('3');
        Phone.game.takeKey('6');
        // LEFT clears the pending "36", so the next 3 only begins a word and gives -1.
        Phone.game.takeKey(Phone.LEFT);
        assertEquals(-1, Phone.game.takeKey('3'));
    }
}
