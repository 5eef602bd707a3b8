/*
 * Checks the canvas text helpers with the running MIDlet's fonts. joinText replaces only the first
 * placeholder, and a styleText span measures at the small font's width. wrapText keeps each line
 * within 60 pixels unless the line has no space to break at, keeps the span whole, and changes
 * only spaces into line breaks.
 */
import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The text helpers: placeholders, styled spans, wrapping and measuring. */
public class TextRulesTest {

    @Test
    public void joinsStylesWrapsAndMeasures() {
        Phone.start();
        BaseCanvas game = Phone.game;
        Font small = Phone.midlet.smallFont;
        Font font = Phone.midlet.font;

        assertEquals("a X b #", game.joinText("a # b #", "#", "X"));
        assertEquals("a b", game.joinText("a b", "#", "X"));

        String span = game.styleText("123", small);
        assertEquals(small.stringWidth("123"), game.measureWidth(span));

        String text = "Throw " + span + " blocks at the walkers on every row\nnow";
        String wrapped = game.wrapText(text, 60);
        String[] lines = wrapped.split("\n");
        for (String line : lines) {
            assertTrue(line, game.measureWidth(line) <= 60 || !line.contains(" "));
        }
        assertTrue(wrapped.contains(span));
        assertEquals("now", lines[lines.length - 1]);
        assertEquals(text.replace('\n', ' '), wrapped.replace('\n', ' '));
        // measureHeight counts one regular font height per line, including the line that holds the
        // small span.
        assertEquals(lines.length * font.getHeight(), game.measureHeight(wrapped));
        assertEquals(font.stringWidth("Throw ") + small.stringWidth("123"), game.measureWidth("Throw " + span));
    }
}
