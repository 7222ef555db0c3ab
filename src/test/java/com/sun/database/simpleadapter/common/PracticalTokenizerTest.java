/*
 * Checks that PracticalTokenizer splits a string or a Reader on a delimiter of one or more
 * characters. Each piece comes back from nextToken as TT_WORD with its text in sval, and TT_EOF
 * follows the last piece. With eolIsSignificant on, a line end comes back as its own TT_EOL token.
 */
package com.sun.database.simpleadapter.common;

import static org.junit.Assert.*;

import java.io.StringReader;
import org.junit.Test;

public class PracticalTokenizerTest {

	@Test
	public void stringWithMultiCharacterDelimiterGivesEmptyTokens() throws Exception {
		// The delimiter is the whole two-character ", ", so the space after each comma goes with
		// it; the back-to-back delimiters in ", , " yield an empty word, which is why "" is
		// expected third.
		PracticalTokenizer pt = new PracticalTokenizer(", ", "apple, banana, , date");
		for (String expected : new String[] {"apple", "banana", "", "date"}) {
			assertEquals(PracticalTokenizer.TT_WORD, pt.nextToken());
			assertEquals(expected, pt.sval);
		}
		assertEquals(PracticalTokenizer.TT_EOF, pt.nextToken());
		// A trailing delimiter still produces one last empty word before TT_EOF.
		pt = new PracticalTokenizer(",", "chocolate mousse,");
		pt.nextToken();
		assertEquals("chocolate mousse", pt.sval);
		pt.nextToken();
		assertEquals("", pt.sval);
		assertEquals(PracticalTokenizer.TT_EOF, pt.nextToken());
	}

	@Test
	public void delimiterStartingInsideAFailedPartialMatch() throws Exception {
		// Each row holds the input and then its expected words. In "a<<!>b<!>c" the first '<'
		// starts a match that fails at the second '<', and that second '<' begins the real
		// delimiter, so the word must be "a<" with neither character lost; "a<!<!>b" fails later,
		// after "<!", and must keep "a<!".
		for (String[] c : new String[][] {{"a<<!>b<!>c", "a<", "b", "c"}, {"a<!<!>b", "a<!", "b"}}) {
			PracticalTokenizer pt = new PracticalTokenizer("<!>", c[0]);
			for (int i = 1; i < c.length; i++) {
				assertEquals(PracticalTokenizer.TT_WORD, pt.nextToken());
				assertEquals(c[i], pt.sval);
			}
			assertEquals(PracticalTokenizer.TT_EOF, pt.nextToken());
		}
	}

	@Test
	public void readerWithSignificantEndOfLine() throws Exception {
		// The line end is built from the platform separator; the test expects it to end the word
		// "b" and then come back on its own as TT_EOL rather than inside a word.
		String eol = System.getProperty("line.separator");
		PracticalTokenizer pt = new PracticalTokenizer("|", new StringReader("a|b" + eol + "c"));
		pt.eolIsSignificant(true);
		assertEquals(PracticalTokenizer.TT_WORD, pt.nextToken());
		assertEquals("a", pt.sval);
		assertEquals(PracticalTokenizer.TT_WORD, pt.nextToken());
		assertEquals("b", pt.sval);
		assertEquals(PracticalTokenizer.TT_EOL, pt.nextToken());
		assertEquals(PracticalTokenizer.TT_WORD, pt.nextToken());
		assertEquals("c", pt.sval);
		assertEquals(PracticalTokenizer.TT_EOF, pt.nextToken());
	}
}
