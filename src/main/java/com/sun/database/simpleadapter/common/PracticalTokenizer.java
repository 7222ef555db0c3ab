package com.sun.database.simpleadapter.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
This class Parses a block of input into tokens.

                                               <br>
<p>
Each token consists of zero or more characters from a
<em>user data</em> stream followed by a <em>delimiter</em>.
The <em>delimiter</em> is removed from the value that is returned.
</p>
<p>
A String is a valid input to PracticalTokenizer. If the data
is in a <code>Reader</code> that is also OK.
</p>

                                               <br>
 <p>
Most cases are handled naturally by an application using
instances of PracticalTokenizer. The following cases are noted:
 </p>

                                               <br>
 <dl>
  <dt><b>Alone delimiter</b>
  </dt><dd>
   (There is a <em>delimiter</em> followed immediately
   by another <em>delimiter</em> or
   maybe
   by the end of data)
  </dd>
  <dd>
   Returns token type TT_WORD and <code>sval</code> = zero length String
  </dd>
 </dl>

 <dl>
  <dt><b>End of line</b>
  </dt><dd>
   (End of line is significant and a line separator is read)
  </dd>
  <dd>
   The characters before the line separator are returned as TT_WORD;
   the following call returns token type TT_EOL.
  </dd>
 </dl>

 <dl>
  <dt><b>End of input</b>
  </dt><dd>
   The characters read before the end of input are returned
   as a TT_WORD token. After that, calls to <code>nextToken</code>
   return TT_EOF.
  </dd>
 </dl>

                                               <p>
 Here's an example, where there is a <em>delimiter</em> followed immediately
 by another <em>delimiter</em> or
 maybe
 by the end of data:
 </p>

                                               <br><hr><blockquote><pre>
 PracticalTokenizer pt = new PracticalTokenizer(",", "chocolate mousse,");
 // delimiter is one comma.
                                               <br>
 pt.nextToken();             //  "chocolate mousse"
                                               <br>
 pt.nextToken();             //  ""
                                               <br>
 pt.nextToken();             //  TT_EOF
                                               <br>
 // . . .
                                               <br>
 pt = new PracticalTokenizer(", ", "");
 // delimiter is one comma followed by one space.
 // Notice that an empty String is a valid input.
                                               <br>
 pt.nextToken();             //  ""
                                               <br>
 pt.nextToken();             //  TT_EOF
                                               <br>
 // . . .
                                               <br>
 pt = new PracticalTokenizer(", ", "apple, banana, , date");
                                               <br>
 pt.nextToken();             //  "apple"
                                               <br>
 pt.nextToken();             //  "banana"
                                               <br>
 pt.nextToken();             //  ""
                                               <br>
 pt.nextToken();             //  "date"
 </pre></blockquote><hr>
*/

public class PracticalTokenizer
{
char delimiter[];
char lineSeparator[];
Reader input;
String inputString;
int currentPointer = 0;
int delimiterLength;
int lineSeparatorLength;
boolean EOLIsSignificantFlag = false;
boolean EOFFoundFlag = false;
boolean EOLFoundFlag = false;
boolean inputIsReader = false;
StringBuffer tokenBuffer;

/**
 Token types returned by the <code>nextToken</code> method.
 The values are chosen so as not to collide with other
 returned character values.
*/
public static final int TT_WORD=-1,
                        TT_EOF=-2,
                        TT_EOL=-3;

/**
 After a call to the <code>nextToken</code> method, this field contains the type
 of the token just read: TT_WORD for a token of user data, TT_EOL for an
 end of line, or TT_EOF when the end of input has been reached.
*/
public int ttype = TT_WORD;

/**
 After a call to the <code>nextToken</code> method that returns TT_WORD,
 this field contains the value of the token just read.
 This may be an empty String.
*/
public String sval = null;

/**
Sets up a PracticalTokenizer object with a <code>Reader</code> and a
delimiter.

@param delim Any character pattern may act as a <em>delimiter</em>.
             For example, CR-LF is a common <em>delimiter</em>.

@param input A Reader from which tokens are read. It may already be opened
             so that reading can begin where the last tokenizer stopped.
             <br>Note that this constructor does NOT open the input.
*/
public PracticalTokenizer( String delim, Reader input )
    {
    // The platform line separator sets what end-of-line matching looks for: "\n" gives
    // lineSeparatorLength 1 and "\r\n" gives 2.
    lineSeparator = System.getProperty("line.separator").toCharArray();
    delimiter = delim.toCharArray();
    this.input = input;
    inputIsReader = true;
    // An empty delim gives delimiterLength 0, and nextToken then returns each character as a token
    // of its own.
    delimiterLength = delim.length();
    lineSeparatorLength = System.getProperty("line.separator").length();
    }

/**
Sets up a PracticalTokenizer object with a String buffer as input
and a string as a delimiter.
Notice that this input String may be empty e.g. zero length.
Inputs are always treated like Java Strings.
That is to say, one 16 bit character per '<code>char</code>'.

@param delim A string to be used as the <em>delimiter</em>.
          Note that this String is converted to a character array.

@param input A Java String to tokenize.
*/
public PracticalTokenizer( String delim, String input )
    {
    lineSeparator = System.getProperty("line.separator").toCharArray();
    delimiter = delim.toCharArray();
    this.inputString = input;
    inputIsReader = false;
    currentPointer = 0;
    delimiterLength = delim.length();
    lineSeparatorLength = System.getProperty("line.separator").length();
    }

/**
<P>
Determines whether line separators end a token. When set, a line
separator ends the current token, and the following call to
<code>nextToken</code> returns TT_EOL.
</P>
@param flag when true, causes end-of-line to be delimited.
*/
public void eolIsSignificant(boolean flag)
    {
    EOLIsSignificantFlag = flag;
    }

/**
Get the next token. The ttype token field contains TT_WORD
if a token of user data was read, or TT_EOL if the previous
token was ended by a line separator.
The sval token field contains the value of a TT_WORD token.
The ttype field contains TT_EOF if end of data is reached.

@exception java.io.IOException if thrown by the underlying Reader
when it is accessed.
*/
public int nextToken() throws IOException, EOFException
    {
    int nc;
    int delimiterPointer=0;
    int lineSeparatorPointer=0;
    boolean terminateFlag=false;
    // Each call gets a fresh buffer, so a String already handed out in sval is never changed by a
    // later call.
    tokenBuffer = new StringBuffer("");
    // Once end of input has been seen, every later call returns TT_EOF without reading anything.
    if(EOFFoundFlag)
        {
        ttype = TT_EOF;
        }
    else
    if(EOLFoundFlag)
        {
        ttype = TT_EOL;
        EOLFoundFlag = false;
        terminateFlag=true;
        }
    else
        {
        // Characters are read until the delimiter is complete, or until the line separator is
        // complete when EOL is significant, or until input runs out.
        ttype = TT_WORD;
        // read till we hit the block token
        while(terminateFlag==false && (nc=readNext()) != -1)
            {
            // did we hit the token?
            if(delimiterLength == 0)
                {
                // With an empty delimiter, the first character read ends the token.
                terminateFlag=true;
                }
            else
            if(nc == delimiter[delimiterPointer])
                {
                // The delimiter matches only when all delimiterLength characters arrive in a row.
                if(++delimiterPointer == delimiterLength)
                    {
                    terminateFlag=true;
                    }
                }
            else
            if(delimiterPointer > 0)
                {
                // A mismatch after a partial match backs up to the longest delimiter start that
                // still ends here, so "a<<!>" with delimiter "<!>" still ends at its "<!>".
                String seen = new String(delimiter, 0, delimiterPointer) + (char)nc;
                while(delimiterPointer > 0 && !seen.endsWith(new String(delimiter, 0, delimiterPointer)))
                    {
                    delimiterPointer--;
                    }
                }
            // The line separator is tracked alongside the delimiter, and whichever completes first
            // ends the token.
            if(EOLIsSignificantFlag)
                {
                if(nc == lineSeparator[lineSeparatorPointer])
                    {
                    if(++lineSeparatorPointer == lineSeparatorLength )
                        {
                        EOLFoundFlag=true;
                        terminateFlag=true;
                        }
                    }
                else
                    {
                    lineSeparatorPointer = 0;
                    }
                }
            // The characters of the delimiter or line separator are appended as well. They are cut
            // off below.
            tokenBuffer.append((char)nc);
            }
        }
    if(terminateFlag == true)
        {
        if(ttype == TT_WORD)
            {
            try
                {
                // When the line separator completed, its length is trimmed instead of the
                // delimiter's. For example, "abc\r\n" with separator "\r\n" loses 2 characters and
                // yields "abc".
                if(EOLFoundFlag)
                    {
                    tokenBuffer.setLength(tokenBuffer.length() - lineSeparatorLength );
                    }
                else
                    {
                    tokenBuffer.setLength(tokenBuffer.length() - delimiterLength );
                    }
                }
            catch(ArrayIndexOutOfBoundsException aioobe)
                {
                throw new Error("PracticalTokenizer.nextToken(): delimiter plus token is shorter than delimiter alone.");
                }
            }
        }
    else
        {
        // Input ran out before a delimiter. Whatever was collected, possibly nothing, becomes the
        // last TT_WORD; this is how "chocolate mousse," yields a final "". Later calls return
        // TT_EOF.
        EOFFoundFlag = true;
        }
    // set the sval field
    if(ttype == TT_WORD)
        {
        sval = tokenBuffer.toString();
        }
    return ttype;
    }

// Reads one character; returns -1 at the end of input.
private int readNext()
   throws IOException, EOFException
   {
   int endFlag = 0;
   if(inputIsReader)
       {
       // Reader.read returns -1 at end of stream.
       return input.read();
       }
   else
       {
       try
           {
           // charAt gives a value from 0 to 65535, so it never collides with the -1 end marker.
           // Past the end, charAt throws and -1 is returned. currentPointer keeps growing, so
           // every later call also returns -1.
           return inputString.charAt(currentPointer++);
           }
       catch(StringIndexOutOfBoundsException e)
           {
           if(endFlag==0)
               {
               endFlag=1;
               return -1;
               }
            throw new EOFException("End of String");
           }
       }
   }

}
