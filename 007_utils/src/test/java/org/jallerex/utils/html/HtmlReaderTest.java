/*
 * Feeds strings to HtmlReader, collects tokens until nextToken returns null, and compares their
 * kinds and text forms with an expected list. Positions, decoded entity characters and a style
 * attribute parsed by CssParser are checked too.
 */
package org.jallerex.utils.html;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HtmlReaderTest {
	private static List<HtmlToken> read(String html) throws IOException {
		HtmlReader reader = new HtmlReader(html);
		List<HtmlToken> tokens = new ArrayList<HtmlToken>();
		for (HtmlToken token; (token = reader.nextToken()) != null;)
			tokens.add(token);
		return tokens;
	}

	/**
	 * Class name plus text, so a wrong token kind fails even when the text matches.
	 */
	private static List<String> describe(List<HtmlToken> tokens) {
		List<String> list = new ArrayList<String>();
		for (HtmlToken token : tokens)
			list.add(token.getClass().getSimpleName() + " " + token);
		return list;
	}

	@Test
	public void pageYieldsDeclarationCommentTextEntityAndStyle() throws IOException {
		List<HtmlToken> tokens = read("<!DOCTYPE html>\n<html><!-- note --><body style=\"color: red; margin:0\">A &amp; B</body></html>");
		assertEquals(Arrays.asList("HtmlDeclaration <!DOCTYPE html>", "HtmlText \n", "HtmlTag <html>",
				"HtmlComment <!-- note -->", "HtmlTag <body style=\"color: red; margin:0\">", "HtmlText A ",
				"HtmlEntity &amp;", "HtmlText  B", "HtmlTag </body>", "HtmlTag </html>"), describe(tokens));
		// A comment is placed at its '!', a tag at its '<'.
		assertEquals(23, tokens.get(3).getPosition());
		// The DOCTYPE takes 0 to 14, the newline 15, the html tag 16 to 21, and the comment 22 to
		// 34, so the body tag's '<' is at 35.
		assertEquals(35, tokens.get(4).getPosition());
		assertEquals('&', ((HtmlEntity) tokens.get(6)).asChar());

		// The parsed style shows the semicolon-separated attribute as comma-separated
		// declarations, with margin's value trimmed.
		CssStyle style = new CssParser(((HtmlTag) tokens.get(4)).getValue("style")).parseStyle("body");
		assertEquals("CssStyle body: color: red, margin: 0", style.toString());
	}

	@Test
	public void strayAmpersandStaysTextAndUnclosedCommentTakesTheRest() throws IOException {
		List<HtmlToken> tokens = read("a & b&#x42;<!-- open <b>");
		// The stray ampersand starts a new text token rather than an entity, and the unclosed
		// comment's text form gains a closing marker.
		assertEquals(Arrays.asList("HtmlText a ", "HtmlText & b", "HtmlEntity &#x42;", "HtmlComment <!-- open <b>-->"),
				describe(tokens));
		// The hex reference 42 is the character B.
		assertEquals('B', ((HtmlEntity) tokens.get(2)).asChar());
	}
}
