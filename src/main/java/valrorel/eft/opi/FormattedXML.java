/*
 * Keeps one XML message both as bytes and as indented text, with the name of the charset linking
 * them. Each constructor derives the missing side from the one given and runs the text through
 * prettyPrint. So getText returns the indented form, while getBytes holds the bytes as given or as
 * encoded from the unindented text. The setters replace one field and recompute nothing.
 */
package valrorel.eft.opi;

import valrorel.eft.common.log.EPSLogger;

/**
 * Class to manage simultaneously XML in byte and text formats
 * 
 */

public class FormattedXML
{
  // Attributes
  private static EPSLogger log = EPSLogger.getEPSLogger(valrorel.eft.opi.FormattedXML.class);
  private byte[] bytes;
  private String text;
  private String encoding;
  
  public FormattedXML(byte[] bytes)
  {
    this.bytes = bytes;
    // Decodes with the platform default charset, matching the "default" recorded below.
    this.text = prettyPrint(new String(bytes));
    this.encoding = "default";
  }
  public FormattedXML(byte[] bytes, String encoding)
  {
    this.bytes = bytes;
    try
    {
      // An unknown charset name makes this throw; the fallback decodes with the default charset
      // but still stores the requested name.
      this.text = prettyPrint(new String(bytes,encoding));
    }
    catch (Exception e)
    {
      this.text = prettyPrint(new String(bytes));      
    }
    this.encoding = encoding;
  }
  public FormattedXML(String text)
  {
    this.bytes = text.getBytes();
    this.text = prettyPrint(text);
    this.encoding = "default";
  }
  public FormattedXML(String text, String encoding)
  {
    try
    {
      this.bytes = text.getBytes(encoding);
    }
    catch (Exception e)
    {
      this.bytes=text.getBytes();
    }
    this.text = prettyPrint(text);
    this.encoding = encoding;
  }
  public FormattedXML(byte[] bytes, String text, String encoding)
  {
    // No conversion is done, so the bytes and text passed in must already match.
    this.bytes=bytes;
    this.text = prettyPrint(text);
    this.encoding = encoding;
  }
  
  public byte[] getBytes()
  {
    return this.bytes;
  }

  public void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public String getText()
  {
    return this.text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getEncoding()
  {
    return this.encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  // Method to pretty print the given XML string
  public static String prettyPrint(String xml)
  {
    String result = "";
    int cursor=0;
    int indent=0;
    String linefeed = "";
    try
    {
      while (cursor < xml.length())
      {
        boolean opening = false;
        boolean closing = false;
        // Each pass prints one tag, or a tag with its text and closing tag, on its own line.
        // Characters between an emitted tag and the next '<' are skipped, which drops the old
        // indentation.
        int opener = xml.indexOf("<",cursor);
        if (opener == -1 || opener == xml.length()-1)
          break;
        // Declarations such as "<?xml ...?>" and "<!...>" count as both opening and closing, so
        // they leave the indent alone.
        if (xml.charAt(opener+1) == '?')
        {
          opening = true;
          closing = true;
        }
        else if (xml.charAt(opener+1) == '!')
        {
          opening = true;
          closing = true;
        }
        else if (xml.charAt(opener+1) == '/')
          closing = true;
        else
          opening = true;
        int closer = xml.indexOf(">",opener+1);
        if (closer == -1)
          break;
        if (xml.charAt(closer-1) == '/')
          closing = true;
        // An opening tag followed by text, or by whitespace and then a closing tag, is printed on
        // one line with that text, and with its close when the next tag is a closing tag. For
        // example "<a>1</a>" stays one line. Tags that are directly
        // adjacent, as in "<a></a>", are split over two lines.
        if (!closing && closer != xml.length()-1)
        {
          int lookahead = xml.indexOf("<",closer+1);
          if (lookahead == -1)
            break;
          if (lookahead != closer+1 && (!xml.substring(closer+1,lookahead).trim().equals("") || xml.charAt(lookahead+1) == '/'))
          {
            if (xml.charAt(lookahead+1) == '/')
            {
              // The printed slice now runs through the closing tag and counts as both open and
              // close, which keeps the indent level.
              closer = xml.indexOf(">",lookahead+1);
              if (closer == -1)
                break;
              closing = true;
            }
            else
              closer = lookahead-1;
          }
        }
        // A closing tag drops one level before printing so it lines up with its opener; extra
        // closes stop at zero.
        if (closing && !opening)
        {
          if (--indent < 0) indent=0;
        }
        // Two spaces per level: "<a><b>1</b></a>" gives "<a>", then "  <b>1</b>", then "</a>".
        result = result + linefeed + spaces(indent*2) + xml.substring(opener,closer+1);
        if (opening && !closing) indent++;
        cursor=closer+1;
        linefeed = "\n";
      }
      // Non-blank leftovers, including a tag the loop stopped before, are appended trimmed on a
      // new line with a warning.
      if (cursor < xml.length())
      {
        String tail = xml.substring(cursor);
        if (!tail.trim().equals(""))
        {
          log.warn("XML not well formatted after index "+cursor);
          result = result + linefeed + tail.trim();
        }
      }
    }
    catch (Exception e)
    {
      log.error("prettying failed after index "+cursor+" - "+e);
      // Any runtime error, such as a null input or a cut-off tag that reads past the end, returns
      // the input unchanged.
      result=xml;
    }
    return result;
  }
  
  private static String spaces(int length)
  {
    byte[] buff = new byte[length];
    for (int i=0; i<length; i++) buff[i] = 32;
    return new String(buff);
  }
}
