package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Interpreter for a small stack language of "words" used while processing a card's ATR. Plain
 * words are pushed as data, and command words arrive encoded as CMD_prefixchar followed by a
 * decimal code. Most numeric operands on the stack are hex strings parsed with radix 16.
 */
public class SmartCardWordsImpl 
{
  private static final String SCCS_ID = "@(#)SmartCardWordsImpl.java\t1.24 04/09/14 XYZ";
  private SmartCardID scid;
  private Stack configStack;
  private String bTRUE = "true";
  private String bFALSE = "false";
  private Properties configProps;
  private Hashtable clist = null;
  
  private int tagLength;
	private boolean useTagLength;
	private String bigLengthFlag;
	private int bigLengthSize;
	private boolean bigLengthEndian;
	private String tBuffer = null;
	private int tBufferPos;
	private boolean tBufferValid = false;
	private int vBufferOffset;
  private String useTagLengthFlag = "useTag";
	private String useBigEndianFlag = "bigEndian";
	private String useLittleEndianFlag = "littleEndian";
  
  // if set to true, msgDebug words are displayed;
  // if set to false, they are silently dropped.
  private boolean debugMessage = false;
  
  /**
   * "Execute" control stack.
   */
  private Stack executeControl;

	/**
	* The prefix character to indicate that the following ascii digits
	* are a command code.
	*/
	static final char CMD_prefixchar = (char)0xff;
  
   /**
    * Code 0 is reserved for "no command". A word that does not start with the prefix character
    * falls into that case and is pushed as data.
    */
   private static final int IDX_nocode = 0;
  // property cmds
  private static final String CMD_setprop = "setprop";
  private static final int IDX_setprop = 10;
  
  private static final String CMD_getprop = "getprop";
  private static final int IDX_getprop = 11;

  // integer cmds
  private static final String CMD_add = "+";
  private static final int IDX_add = 22;
  
  private static final String CMD_subtract = "-";
  private static final int IDX_subtract = 23;
  
  private static final String CMD_equals = "=";
  private static final int IDX_equals = 30;
  
  private static final String CMD_hexequals = "hexequals";
  /**
   * Hex variants are their base code plus 100, so they stay distinct from every other code in the
   * switch. Every IDX value must be unique, or two words would dispatch to the same case.
   */
  private static final int IDX_hexequals = IDX_equals+100;

  private static final String CMD_lessThan = "<";
  private static final int IDX_lessThan = 31;
  
  private static final String CMD_lessThanOrEqual = "<=";
  private static final int IDX_lessThanOrEqual = 32;
  
  private static final String CMD_greaterThan = ">";
  private static final int IDX_greaterThan = 33;
  
  private static final String CMD_greaterThanOrEqual = ">=";
  private static final int IDX_greaterThanOrEqual = 34;

  private static final String CMD_multiply = "*";
  private static final int IDX_multiply = 35;
  
  private static final String CMD_divide = "/";
  private static final int IDX_divide = 36;

  // string Cmds

  private static final String CMD_length = "length";
  private static final int IDX_length = 40;
  
  private static final String CMD_hexlength = "hexlength";
  private static final int IDX_hexlength = IDX_length+100;
  
  private static final String CMD_chop = "chop";
  private static final int IDX_chop = 41;
  
  private static final String CMD_hexchop = "hexchop";
  private static final int IDX_hexchop = IDX_chop+100;
  
  private static final String CMD_toUpper = "toUpper";
  private static final int IDX_toUpper = 42;
  
  private static final String CMD_toLower = "toLower";
  /**
   * Codes derived from IDX_toUpper by adding multiples of 100 give 142 to 842. None of them
   * collide with the other fixed codes.
   */
  private static final int IDX_toLower = IDX_toUpper+100;
  
  private static final String CMD_toASCII = "toASCII";
  private static final int IDX_toASCII = IDX_toUpper+200;
  
  private static final String CMD_toHEX = "toHEX";
  private static final int IDX_toHEX = IDX_toUpper+300;
  
  private static final String CMD_findString = "findString";
  private static final int IDX_findString = IDX_toUpper+400;
  
  private static final String CMD_padLeft = "padLeft";
  private static final int IDX_padLeft = IDX_toUpper+500;
  
  private static final String CMD_hexpadLeft = "hexpadLeft";
  private static final int IDX_hexpadLeft = IDX_toUpper+600;
  
  private static final String CMD_padRight = "padRight";
  private static final int IDX_padRight = IDX_toUpper+700;
  
  private static final String CMD_hexpadRight = "hexpadRight";
  private static final int IDX_hexpadRight = IDX_toUpper+800;
  
  // stack cmds
  private static final String CMD_dup = "dup";
  private static final int IDX_dup = 43;
  
  private static final String CMD_drop = "drop";
  private static final int IDX_drop = 44;
  
  private static final String CMD_not = "!";
  private static final int IDX_not = 45;
  
  private static final String CMD_concat = "concat";
  private static final int IDX_concat = 46;
  
  private static final String CMD_swap = "swap";
  private static final int IDX_swap = 47;
  
  private static final String CMD_clearstack = "clearstack";
  private static final int IDX_clearstack = 48;

  // card i/o
  private static final String CMD_sendAPDU = "sendAPDU";
  private static final int IDX_sendAPDU = 50;
  
  private static final String CMD_exchangeAPDU = "exchangeAPDU";
  private static final int IDX_exchangeAPDU = 51;
  
  private static final String CMD_exchangeAPDUwHash = "exchangeAPDUwithHash";
  private static final int IDX_exchangeAPDUwHash = 52;
  
  private static final String CMD_cardProto = "cardProto";
  private static final int IDX_cardProto = 53;
  
  private static final String CMD_sendPTS = "sendPTS";
  private static final int IDX_sendPTS = 54;
  
  // hex cmds
  private final static String CMD_shiftBytesRIGHT = "shiftBytesRIGHT";
  private final static int IDX_shiftBytesRIGHT = 60;

  private final static String CMD_shiftBytesLEFT = "shiftBytesLEFT";
  private final static int IDX_shiftBytesLEFT = 61;

  private final static String CMD_shiftBitsRIGHT = "shiftBitsRIGHT";
  private final static int IDX_shiftBitsRIGHT = 62;

  private final static String CMD_shiftBitsLEFT = "shiftBitsLEFT";
  private final static int IDX_shiftBitsLEFT = 63;

  private final static String CMD_maskAND = "&";
  private final static int IDX_maskAND = 64;

  private final static String CMD_maskOR = "|";
  private final static int IDX_maskOR = 65;

  private final static String CMD_complement = "~";
  private final static int IDX_complement = 66;

  private final static String CMD_andNot = "&~";
  private final static int IDX_andNot = 67;

  private final static String CMD_xor = "^";
  private final static int IDX_xor = 68;

  private final static String CMD_setBit = "setBit";
  private final static int IDX_setBit = 69;

  private final static String CMD_clearBit = "clearBit";
  private final static int IDX_clearBit = 70;

  private final static String CMD_flipBit = "flipBit";
  private final static int IDX_flipBit = 71;

  private final static String CMD_testBit = "testBit";
  private final static int IDX_testBit = 72;  


  // message cmds;
  private static final String CMD_msg = "msg";
  private static final int IDX_msg = 80;
  
  private static final String CMD_msgDebug = "msgDebug";
  private static final int IDX_msgDebug = IDX_msg+1;
  
  private static final String CMD_msgLog = "msgLog";
  private static final int IDX_msgLog = IDX_msg+2;
  
  private static final String CMD_showstack = "showstack";
  private static final int IDX_showstack = IDX_msg+3;

  // control cmds
  private static final String CMD_jmp = "jmp";
  private static final int IDX_jmp = 90;
  
  private static final String CMD_jmpIfTrue = "jmpIfTrue";
  private static final int IDX_jmpIfTrue = 91;

  private static final String CMD_jmpIfFalse = "jmpIfFalse";
  private static final int IDX_jmpIfFalse = 92;
  
  private static final String CMD_returnID = "returnID";
  private static final int IDX_returnID = 93;
  
  private static final String CMD_return = "return";
  private static final int IDX_return = 94;
	
  private static final String CMD_onException = "onException";
  private static final int IDX_onException = 95;
  
  // Card i/o
  private static final String CMD_cardReset = "cardReset";
  private static final int IDX_cardReset = 100;
  
  // Session management
  private static final String CMD_hasSession = "hasSession";
  private static final int IDX_hasSession = IDX_cardReset+1;
  
  // utility cmds
  private static final String CMD_isWord = "isWord";
  private static final int IDX_isWord = IDX_cardReset+2;
  
  private static final String CMD_needWords = "needWords";
  private static final int IDX_needWords = IDX_cardReset+3;
  
  private static final String CMD_setupTbufferParser = "setupTbufferParser";
  private static final int IDX_setupTbufferParser = IDX_cardReset+4;

	private static final String CMD_parseTbuffer = "parseTbuffer";
  /**
   * This is 204, derived from IDX_setupTbufferParser (104) plus 100.
   */
  private static final int IDX_parseTbuffer = IDX_setupTbufferParser+100;
  
  // states
  static final int Next_Word 		    = 0;
  static final int Send_APDU 		    = 10;
  static final int Xchange_APDU     = 11;
  static final int Card_Proto       = 12;
  static final int Send_PTS			    = 13;
  
  // if there is a TokenID available
  static final int ID_Available 		= 20;
  // there is no attached TokenID
  static final int No_ID 		        = 21;
  
  static final int Display_Message  = 30;
  static final int Log_Message		  = 31;
  static final int Debug_Set		  	= 32;
  
  static final int Jump = 40;

  // ending state which causes the exception handler (if set)
  // to be notified with null TokenID params.
  static final int Set_Exception_Handler = 50;
  
  static final int Card_Reset = 100;
  
  /**
   * Main constructor.
   */
  public SmartCardWordsImpl(SmartCardID scid) 
  {
    this.scid = scid;
    executeControl = new Stack();
    configStack = new Stack();
    configProps = new Properties();
  }
  
  /**
   * Constructor that only supports command code lookup.
   */
  public SmartCardWordsImpl(Hashtable clist)
  {
    // Only the caller's table is filled here. The stacks, the properties and this object's own
    // clist are left unset, so this instance is meant only for code lookup.
    populateCmdList(clist);
  }
  
  /**
   * Populates a master list of command names and the values
   * used internally by this object to handle them quickly.
   * @param clist Hashtable that will be filled with <code>String</code>
   * command representations as keys and a <CODE>String</CODE> value composed
   * of fixed values used by this object to do the actual work.
   */
  private static void populateCmdList(Hashtable clist)
  {
    // property cmds
    clist.put(CMD_setprop,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_setprop));
    clist.put(CMD_getprop,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_getprop));

    // integer cmds
    clist.put(CMD_add,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_add));
    clist.put(CMD_subtract,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_subtract));
    clist.put(CMD_equals,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_equals));
    clist.put(CMD_hexequals,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hexequals));
    clist.put(CMD_lessThan,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_lessThan));
    clist.put(CMD_lessThanOrEqual,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_lessThanOrEqual));
    clist.put(CMD_greaterThan,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_greaterThan));
    clist.put(CMD_greaterThanOrEqual,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_greaterThanOrEqual));
    clist.put(CMD_multiply,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_multiply));
    clist.put(CMD_divide,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_divide));


    // string Cmds
    clist.put(CMD_length,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_length));
    clist.put(CMD_hexlength,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hexlength));
    clist.put(CMD_chop,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_chop));
    clist.put(CMD_hexchop,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hexchop));
    clist.put(CMD_toUpper,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_toUpper));
    clist.put(CMD_toLower,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_toLower));
    clist.put(CMD_toASCII,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_toASCII));
    clist.put(CMD_toHEX,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_toHEX));
    clist.put(CMD_findString,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_findString));
    clist.put(CMD_padLeft,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_padLeft));
    clist.put(CMD_hexpadLeft,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hexpadLeft));
    clist.put(CMD_padRight,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_padRight));
    clist.put(CMD_hexpadRight,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hexpadRight));

    // stack cmds
    clist.put(CMD_dup,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_dup));
    clist.put(CMD_drop,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_drop));
    clist.put(CMD_not,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_not));
    clist.put(CMD_concat,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_concat));
    clist.put(CMD_swap,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_swap));
    clist.put(CMD_clearstack,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_clearstack));

    // card i/o
    clist.put(CMD_sendAPDU,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_sendAPDU));
    clist.put(CMD_exchangeAPDU,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_exchangeAPDU));
    clist.put(CMD_exchangeAPDUwHash,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_exchangeAPDUwHash));
    clist.put(CMD_cardProto,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_cardProto));
    clist.put(CMD_sendPTS,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_sendPTS));

    // hex cmds
    clist.put(CMD_shiftBytesRIGHT,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_shiftBytesRIGHT));
    clist.put(CMD_shiftBytesLEFT,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_shiftBytesLEFT));
    clist.put(CMD_shiftBitsRIGHT,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_shiftBitsRIGHT));
    clist.put(CMD_shiftBitsLEFT,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_shiftBitsLEFT));
    clist.put(CMD_maskAND,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_maskAND));
    clist.put(CMD_maskOR,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_maskOR));
    clist.put(CMD_complement,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_complement));
    clist.put(CMD_andNot,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_andNot));
    clist.put(CMD_xor,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_xor));
    clist.put(CMD_setBit,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_setBit));
    clist.put(CMD_clearBit,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_clearBit));
    clist.put(CMD_flipBit,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_flipBit));
    clist.put(CMD_testBit,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_testBit));

    // message cmds;
    clist.put(CMD_msg,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_msg));
    clist.put(CMD_msgDebug,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_msgDebug));
    clist.put(CMD_msgLog,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_msgLog));
    clist.put(CMD_showstack,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_showstack));

    // control cmds
    clist.put(CMD_jmp,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_jmp));
    clist.put(CMD_jmpIfTrue,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_jmpIfTrue));
    clist.put(CMD_jmpIfFalse,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_jmpIfFalse));
    clist.put(CMD_returnID,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_returnID));
    clist.put(CMD_return,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_return));
    clist.put(CMD_onException,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_onException));

    // Card i/o
    clist.put(CMD_cardReset,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_cardReset));

    // Session management
    clist.put(CMD_hasSession,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_hasSession));
    
    // utility cmds
    clist.put(CMD_isWord,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_isWord));
    clist.put(CMD_needWords,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_needWords));
    clist.put(CMD_setupTbufferParser,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_setupTbufferParser));
    clist.put(CMD_parseTbuffer,Character.toString(CMD_prefixchar)+
              Integer.toString(IDX_parseTbuffer));
  }
  /**
   * Executes the Next Word, as if it were from the ATR.
   * Returns an state requested by the actual word.
   * Some of those states will modify the supplied hashtable
   * with keys/values, the names of which are direct key/value
   * requests to the ATR parsing loop.
   * 
   * @param command The command word to act on.
   * @param ctable The table to receive key/value pairs.
   * @throws EmptyStackException if a command pops more words than
   * are on the stack.
   * @throws NumberFormatException if a command employed an ill-
   * formed hex number on the stack, or if a math operation
   * would cause a divide by zero error.
   * @throws SmartCardWordException if an invalid command
   * is encountered.
   */
  public int wordImpl(String command,Hashtable ctable) 
  throws EmptyStackException, NumberFormatException, 
    SmartCardWordException
  {
    int nextstate = Next_Word;
    int wordCommand = IDX_nocode;
    
    // Does the command string contain the special leading
    // character?
    if (command.length() > 0)
    {
      // The text after the prefix must be decimal digits. A data word that happens to begin with
      // the prefix character makes parseInt throw NumberFormatException.
      if (command.charAt(0) == CMD_prefixchar)
        wordCommand = Integer.parseInt(command.substring(1));
    }

    switch (wordCommand)
    {
      case IDX_nocode:
        // no command in this word, treat it as a data
        // push for future commands
        configStack.push(command);
        break;
        
      case IDX_setprop:
      {
        // The key is on top of the stack and the value is below it. A script therefore pushes the
        // value first, then the key, then calls setprop.
        String key = (String)configStack.pop();
        String value = (String)configStack.pop();

        // don't let anybody, including this program change any atr entries!
        if (key.startsWith("atr."))
          throw new SmartCardWordException("ATR property [" + key + 
                                           "] is READ ONLY");
        else if (key.startsWith("dtu."))
        {
          // Because the key starts with "dtu.", indexOf returns 0 and this strips exactly that
          // prefix. For example, "dtu.x" becomes "x", while a bare "dtu." leaves an empty name,
          // which is rejected below.
          String truekey = key.substring(key.indexOf("dtu.")+"dtu.".length());
          if (truekey.length() < 1)
            throw new SmartCardWordException("Missing DTU property name");
            
          // DTU properties are kept in the caller's table
          // rather than in configProps.
          ctable.put(truekey,value);
        }
        else
        {
          configProps.setProperty(key,value);
        
          // Only this key also drives debugMessage. checkBoolean throws when the value is neither
          // "true" nor "false", and by then the property has already been stored.
          if (key.equals("debug.msg"))
          {
            // Set this internal value for future use
            // by the word processor.
            if (checkBoolean(value))
              debugMessage = true;
            else
              debugMessage = false;
          }
        }
      }
      break;
        
      case IDX_getprop:
      {
        String keyName = (String)configStack.pop();
        String keyValue;

        // We always retrieve the atr properties from the
        // token id interested in, but we don't put it
        // into the configProps.
        if (keyName.startsWith("atr."))
        {
          // If there is no entry in the TokenID's ATRprops
          // properties, fail.
          if ((keyValue=scid.ATRprops.getProperty(keyName)) == null)
            throw new SmartCardWordException("ATR property [" + keyName + 
                                             "] not found");
        }
        // DTU properties are read from the caller's table.
        else if (keyName.startsWith("dtu."))
        {
          String truekey = keyName.substring(keyName.indexOf("dtu.")+"dtu.".length());
          if (truekey.length() < 1)
            throw new SmartCardWordException("Missing DTU property name");
          
          if ((keyValue = (String)ctable.get(truekey)) == null)
            throw new SmartCardWordException("Property [" + keyName + 
                                             "] not found");
        }
        else
        {
          if ((keyValue = configProps.getProperty(keyName)) == null)
            throw new SmartCardWordException("Property [" + keyName + 
                                             "] not found");
        }

        // A lookup that finds nothing throws rather than pushing a default, so a script cannot
        // tell "missing" apart from an error without onException.
        configStack.push(keyValue);
      }
      break;

    // integer ops
        
      case IDX_add:
      {
        // For binary ops the top of the stack is the right operand. Pushing "a", "3" and then "-"
        // computes a - 3 = 7.
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.add(num2).toString(16));
      }
      break;
        
      case IDX_subtract:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.subtract(num2).toString(16));
      }
      break;
        
      case IDX_equals:
      {        
        String op2 = (String)configStack.pop();
        String op1 = (String)configStack.pop();

        // This is a textual comparison that ignores case. "0A" equals "0a", but "a" does not equal
        // "0a". Use hexequals for numeric equality.
        if (op1.equalsIgnoreCase(op2))
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;
      
      case IDX_hexequals:
      {        
        BigInteger val2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger val1 = 
          new BigInteger((String)configStack.pop(),16);
        
        // This is a numeric comparison, so "0a" and "a" are equal here.
        if (val1.equals(val2))
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;
        
      case IDX_lessThan:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        // Operands are compared as hex numbers. For example, "ff 100 <" pushes true because 255 <
        // 256.
        if (num1.compareTo(num2) < 0)
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      case IDX_lessThanOrEqual:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        if (num1.compareTo(num2) <= 0)
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      case IDX_greaterThan:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        if (num1.compareTo(num2) > 0)
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      case IDX_greaterThanOrEqual:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        if (num1.compareTo(num2) >= 0)
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      case IDX_multiply:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.multiply(num2).toString(16));
      }
      break;

      case IDX_divide:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        try
        { 
          // Use divideAndRemainder to allow a stack-based
          // implementation of using the remainder on another
          // calculation.
          BigInteger[] answer = num1.divideAndRemainder(num2);
          // The remainder is pushed first so that the quotient ends up on top. For example, "7 2
          // /" leaves "1" under "3", and a drop keeps only the remainder.
          pushHex(answer[1].toString(16));
          pushHex(answer[0].toString(16));
        }
        catch (ArithmeticException ae)
        {
          // BigInteger signals division by zero with ArithmeticException. It is rethrown as
          // NumberFormatException to match this method's declared contract.
          throw new NumberFormatException("divide by zero");
        }
      }
      break;

      // Begin String Ops
      case IDX_length:
        // The result is the character count in hex. For example, a 20-character string pushes
        // "14".
        pushHex(Integer.toString(((String)configStack.
                                  pop()).length(),16));
        break;
      
      case IDX_hexlength:
        // The byte count in hex: two characters are one byte, so "3f00" pushes "2".
        pushHex(Integer.toString(((String)configStack.
                                  pop()).length()/2,16));
        break;

      case IDX_chop:
      case IDX_hexchop:
      {
        // The operands, from the top of the stack down, are the count, the start offset and the
        // string. Both numbers are hex.
        int nchars = Integer.parseInt((String)configStack.pop(),16);
        int startpos = Integer.parseInt((String)configStack.pop(),16);
        String instring = (String)configStack.pop();

        // If it's a hex operation, make up for the
        // fact that we're picking up hex bytes, and
        // we need string characters.
        if (wordCommand == IDX_hexchop)
        {
          // A hex byte is two characters, so for hexchop a request of start 1, count 2 on "a1b2c3"
          // becomes substring(2,6), which is "b2c3".
          nchars *= 2;
          startpos *= 2;
        }

        // A start equal to the length is rejected even when the count is 0, so an empty chop at
        // the very end also throws.
        if ((startpos >= instring.length()) ||
            ((startpos + nchars) > instring.length()))
          throw new SmartCardWordException("length or offset out of range");

        String answer = instring.substring(startpos,startpos+nchars);
        if (wordCommand == IDX_hexchop)
           pushHex(answer);
        else
         configStack.push(answer);
      }
      break;

      case IDX_toUpper:
        configStack.push(((String)configStack.pop()).toUpperCase());
        break;

      // Stack ops
      case IDX_dup:
        // This pushes the same String reference again. That is harmless because strings are
        // immutable.
        configStack.push(configStack.peek());
        break;

      case IDX_drop:
        configStack.pop();
        break;
        
      case IDX_not:
        // The operand must be exactly "true" or "false", or checkBoolean throws
        // NumberFormatException.
        if (checkBoolean((String)configStack.pop()))
          configStack.push(bFALSE);
        else
          configStack.push(bTRUE);
        break;
        
      case IDX_concat:
      {
        String str2 = (String)configStack.pop();
        String str1 = (String)configStack.pop();
        // The string lower in the stack comes first. For example, "ab cd concat" yields "abcd".
        configStack.push(str1 + str2);
      }
      break;

      case IDX_swap:
      {
        String op1 = (String)configStack.pop();
        String op2 = (String)configStack.pop();
        configStack.push(op1);
        configStack.push(op2);
      }
      break;

      case IDX_clearstack:
        configStack.clear();
        break;

      // card i/o

      case IDX_sendAPDU:
        // ctable is the responsibility of the calling
        // function. for the word processor to do its
        // thing, a few parameters need to be placed
        // in the ctable to inform the calling function
        // what it's supposed to do now.
        // Make sure that there's no leftover
        // _WI_Xchange_APDU.rlen in the table!!!
        ctable.remove("_WI_Xchange_APDU.rlen");
        ctable.put("_WI_Xchange_APDU.APDU",configStack.pop());

        nextstate = Send_APDU;
        break;

      case IDX_exchangeAPDU:
      {
        // The expected response length is one byte (0 to ff) and is stored back into ctable as
        // hex. A negative hex value such as "-1" passes this check.
        int rlen = Integer.parseInt((String)configStack.pop(),16);
        if (rlen > 255)
          throw new SmartCardWordException("length out of range: " + rlen);
        ctable.put("_WI_Xchange_APDU.rlen",Integer.toString(rlen,16));

        ctable.put("_WI_Xchange_APDU.APDU",configStack.pop());
        
        // no bitmask for a plain exchange
        ctable.remove("_WI_Xchange_APDU.bitmask");
        nextstate = Xchange_APDU;
      }
      break;

      case IDX_exchangeAPDUwHash:
      {
        // the bitmask is on top of the stack
        ctable.put("_WI_Xchange_APDU.bitmask",configStack.pop());

        int rlen = Integer.parseInt((String)configStack.pop(),16);
        if (rlen > 255)
          throw new SmartCardWordException("length out of range: " + rlen);
        ctable.put("_WI_Xchange_APDU.rlen",Integer.toString(rlen,16));
        ctable.put("_WI_Xchange_APDU.APDU",configStack.pop());

        nextstate = Xchange_APDU;
      }
      break;

      case IDX_cardProto:
        ctable.remove("_WI_cardProtocol");
        ctable.put("_WI_cardProtocol",configStack.pop());
        nextstate = Card_Proto;
        break;

      case IDX_sendPTS:
        ctable.remove("_WI_cardPTS");
        ctable.put("_WI_cardPTS",configStack.pop());
        nextstate = Send_PTS;
        break;

      // hex ops
      case IDX_shiftBytesRIGHT:
      {
        // Convert the byte count into a bit count.
        int shiftval = (Integer.parseInt((String)configStack.pop(),16)*8);
        BigInteger num1 = new BigInteger((String)configStack.pop(),16);

        pushHex(num1.shiftRight(shiftval).toString(16));
      }
      break;

      case IDX_shiftBytesLEFT:
      {
        // Convert the byte count into a bit count.
        int shiftval = (Integer.parseInt((String)configStack.pop(),16)*8);
        BigInteger num1 = new BigInteger((String)configStack.pop(),16);

        pushHex(num1.shiftLeft(shiftval).toString(16));
      }
      break;

      case IDX_shiftBitsRIGHT:
      {
        int shiftval = Integer.parseInt((String)configStack.pop(),16);
        BigInteger num1 = new BigInteger((String)configStack.pop(),16);

        pushHex(num1.shiftRight(shiftval).toString(16));
      }
      break;

      case IDX_shiftBitsLEFT:
      {
        int shiftval = Integer.parseInt((String)configStack.pop(),16);
        BigInteger num1 = new BigInteger((String)configStack.pop(),16);

        pushHex(num1.shiftLeft(shiftval).toString(16));
      }
      break;

      case IDX_maskAND:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.and(num2).toString(16));
      }
      break;

      case IDX_maskOR:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.or(num2).toString(16));
      }
      break;

      case IDX_complement:
      {
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        // BigInteger.not is the two's-complement -x-1, so "0f" yields "-10". The result is signed,
        // not a fixed-width bitwise inverse.
        pushHex(num1.not().toString(16));
      }
      break;

      case IDX_andNot:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.andNot(num2).toString(16));
      }
      break;

      case IDX_xor:
      {
        BigInteger num2 = 
          new BigInteger((String)configStack.pop(),16);
        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);

        pushHex(num1.xor(num2).toString(16));
      }
      break;

      case IDX_setBit:
      {
        int bitnum = Integer.parseInt((String)configStack.pop(),16);
        // This checks explicitly because parseInt accepts a leading "-", and BigInteger's bit
        // methods reject negative indexes with ArithmeticException.
        if (bitnum < 0)
          throw new SmartCardWordException("negative bit number");

        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);
        pushHex(num1.setBit(bitnum).toString(16));
      }
      break;

      case IDX_clearBit:
      {
        int bitnum = Integer.parseInt((String)configStack.pop(),16);
        if (bitnum < 0)
          throw new SmartCardWordException("negative bit number");

        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);
        pushHex(num1.clearBit(bitnum).toString(16));
      }
      break;

      case IDX_flipBit:
      {
        int bitnum = Integer.parseInt((String)configStack.pop(),16);
        if (bitnum < 0)
          throw new SmartCardWordException("negative bit number");

        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);
        pushHex(num1.flipBit(bitnum).toString(16));
      }
      break;

      case IDX_testBit:
      {
        int bitnum = Integer.parseInt((String)configStack.pop(),16);
        if (bitnum < 0)
          throw new SmartCardWordException("negative bit number");

        BigInteger num1 = 
          new BigInteger((String)configStack.pop(),16);
        if (num1.testBit(bitnum))
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      // message ops
      case IDX_msg:
        // place the display string into the
        // ctable for the caller to take care of
        // it's actual display or log.
        ctable.put("_WI_Display_Message",
                   configStack.pop() + "\n");
        nextstate = Display_Message;
        break;
        
      case IDX_msgDebug:
      {
        // take the message off the stack, and don't
        // put in the _WI_Display_Message, unless
        // the debug flag is on.
        String message = (String)configStack.pop();

        if (debugMessage)
        {
          ctable.put("_WI_Display_Message",
                     message + "\n");
          nextstate = Display_Message;
        }
      }
      break;
              
      case IDX_msgLog:
        // place the display string into the
        // ctable for the caller to take care of
        // it's actual display or log.
        ctable.put("_WI_Display_Message",
                   configStack.pop());
        nextstate = Log_Message;
        break;
        
      case IDX_showstack:
      {
        String message = "";
        int numitems=configStack.size();
        int count=0;
        if (numitems > 0)
        {
          // The entries are listed from the top down, so entry (0) is the top of the stack. For
          // example, after pushing "a" then "b" the text is "[(0):b]\n[(1):a]\n".
          while (numitems-- > 0)
            message = message + "[(" + (count++) + "):" + 
              configStack.get(numitems) + "]\n";
        } else message = "(empty)";
        
        ctable.put("_WI_Display_Message",
                   message + "\n");
        nextstate = Display_Message;
      }
      break;
        
      // control ops
      case IDX_jmp:
        // place the jump label into the
        // ctable for the caller to act on.
        ctable.put("_WI_Jump_Label",
                   configStack.pop());
        nextstate = Jump;
        break;
        
      case IDX_jmpIfTrue:
      {
        // The label is on top and the condition is beneath it, so a script pushes the flag, then
        // the label, then jmpIfTrue. Both are popped even when no jump happens.
        String label = (String)configStack.pop();

        if (checkBoolean((String)configStack.pop()))
        {
          ctable.put("_WI_Jump_Label",label);
          nextstate = Jump;
        }
      }
      break;
      
      case IDX_jmpIfFalse:
      {
        String label = (String)configStack.pop();

        if (!checkBoolean((String)configStack.pop()))
        {
          ctable.put("_WI_Jump_Label",label);
          nextstate = Jump;
        }
      }
      break;
      
      case IDX_returnID:
        // Hand the token name and ID back to the caller.
        ctable.put("_WI_TokenID.name",
                   configStack.pop());
        ctable.put("_WI_TokenID.ID",
                   configStack.pop());
        nextstate = ID_Available;
        break;
        
      case IDX_return:
        // no TokenID to return
        nextstate = No_ID;
        break;

      case IDX_onException:
        // jump to this emulated exception handler when
        // needed. 
        ctable.put("_WI_Jump_Label",
                   configStack.pop());
        // Only the label is recorded. Jumping to it when an error occurs is left to the caller
        // that sees this state.
        nextstate = Set_Exception_Handler;
        break;
        
      case IDX_cardReset:
        nextstate = Card_Reset;
        break;
        
      case IDX_hasSession:
      {
        boolean isLive = false;
        String token = (String)configStack.pop();
        // Each line is expected to hold the token followed by a session number. Any line with a
        // number of 0 or more makes the result true.
        String grplistdata = GroupManager.listSessionsByToken(token);
        
        BufferedReader br = 
	  new BufferedReader(new StringReader(grplistdata));
        String line;
        
        // in this case, return true if ANY session is found, because
        // the purpose of this is to determine if the token is represented
        // by a session at all.
        try
        {
                while ((line = br.readLine()) != null)
                {
                  Log.notice("hasSession: token=[" + 
                             token + "] " +
                             "sessioninfo=[" + line + "]");
                  
                  StringTokenizer st = new StringTokenizer(line);
		  // token
                  st.nextToken();
                  
		  // session number
                  try
                  {
                    int sessionNumber = Integer.parseInt(st.nextToken());
                    if (sessionNumber >= 0)
			isLive = true;
                  }
                  catch (NumberFormatException nfe)
                  {
                    // A non-numeric session number is converted to NoSuchElementException. The
                    // catch below then reports it the same way as a line with too few fields.
                    throw new NoSuchElementException("Bad display data " +
                      "from group manager: [" + nfe.getMessage() + "]");
                  }
                }
        }
        catch (NoSuchElementException nse)
        {
          throw new SmartCardWordException("Error getting session info " +
                                           "for token: [" + token + "] " +
                                           ": [" + nse.getMessage() + "]");
        }
        catch (IOException ioe)
        {
          throw new SmartCardWordException("Bad token data from group " +
                                           "manager for token: [" + token + "]");
        }
        
        if (isLive)
          configStack.push(bTRUE);
        else
          configStack.push(bFALSE);
      }
      break;

      case IDX_isWord:
      case IDX_needWords:
      {
        // The command table is built only on first use and is then kept for this instance.
        if (clist == null)
        {
          // isolate the command list in a 'clist'
          // object for lookup/verification
          clist = new Hashtable();
          populateCmdList(clist);
        }

        // The popped string is split on whitespace, and every word must be a known command name,
        // not an encoded word.
        StringTokenizer st = 
          new StringTokenizer((String)configStack.pop());
        boolean foundUnknown = false;
        
        while ((!foundUnknown) && st.hasMoreTokens())
        {
          String word = st.nextToken();
          if (!clist.containsKey(word))
          {
            // isWord stops at the first unknown name and leaves that name under "false". If all
            // names are known, only "true" is pushed. An empty list counts as all known.
            if (wordCommand == IDX_isWord)
            {
              configStack.push(word);
              configStack.push(bFALSE);
              foundUnknown = true;
            }
            else throw new SmartCardWordException("required word not a SwapDrop word: " +
                                                   word);
          } // nope, something doesn't yet exist...
        } // keep going until the end of the list, or error

        if (!foundUnknown)
          configStack.push(bTRUE);
      }
      break;
      
      case IDX_setupTbufferParser:
        {
          // The parser setup words, from the bottom of the stack:
          // 0 -- tbuffer value as a HEX string
          // 1 -- endian flag for lengths
          // 2 -- flag marking a big length field
          // 3 -- size in bytes of a big length field
          // 4 -- tag length, or the flag to use the
          //      length of the requested tag.
          
          tBufferValid = false;
          
          useTagLength = false;
					
          // where we are in the tbufferString
          tBufferPos = 0;
          
          vBufferOffset = 0;
          
          tagLength = 0;
          
          // The operands are popped in this order: tag length (top), big-length size, big-length
          // flag, endian flag, and finally the T-buffer.
          String tLengthString = 
	    ((String)configStack.pop()).toLowerCase();
          
          // how many bytes constitute the bigLength field
          bigLengthSize = 
	    Integer.parseInt((String)configStack.pop(),16);
					
          bigLengthFlag = 
	    ((String)configStack.pop()).toLowerCase();
          
					String bigEndianLengthFlag = 
            ((String)configStack.pop()).toLowerCase();
          
          tBuffer = 
            ((String)configStack.pop()).toLowerCase();
          
          // Now we digest the popped items.
          try
          {
            // see if we are to use the specified "tLength" value
            // or to do parsing using a dynamically derived tag
            // length.
            if (tLengthString.equals(useTagLengthFlag.toLowerCase()))
              useTagLength = true;
            else
            {
              // The tag length is given in hex bytes and kept in characters. For example, "2"
              // means a 4-character tag.
              tagLength = 
                Integer.parseInt(tLengthString,16) * 2;
            }
          }
          catch (NumberFormatException nfe)
          {
            throw new SmartCardWordException("invalid tag length specification");
          }
          
          if (bigEndianLengthFlag.equals(useBigEndianFlag.toLowerCase()))
            bigLengthEndian = true;
          else if (bigEndianLengthFlag.equals(useLittleEndianFlag.toLowerCase()))
            bigLengthEndian = false;
          else throw new SmartCardWordException("invalid endian specification");
          
          // We can't have an odd number of bytes in the tBuffer!!!
          if ((tBuffer.length() & 0x01) == 1)
            throw new SmartCardWordException("tBuffer length is odd");
          
          tBufferValid = true;
        }
        break;
	
      
	    case IDX_parseTbuffer:
      {
        // now to parse the tbuffer and put the virtual buffer
        // value onto the stack.
                  
        String wantedTagString = 
          ((String)configStack.pop()).toLowerCase();
        
        // A result of 0 or more is the length of the matching value. -1 means the tag was not
        // found before the end of the buffer.
        int vBufferSize = 
          parseTbuffer(wantedTagString);
        
        boolean found = false;
        if (vBufferSize >= 0)
        {
                // return the value offset, followed by the
                // value length, followed by a flag stating
                // whether or not we found the item we were
                // looking for.  true on success, false on failure.
          found = true;
          // On success the stack receives the offset, then the size, then "true". On failure it
          // receives only "false", so scripts must test the flag before popping the other two.
          configStack.push(Integer.toString(vBufferOffset, 16));
          configStack.push(Integer.toString(vBufferSize, 16));
                // the next vBufferOffset to begin searching at is
                // the current vBufferOffset + the vBufferSize
          vBufferOffset = vBufferOffset + vBufferSize;
        }
        else
        {
							// restart the search from the beginning
							tBufferPos = 0;
							vBufferOffset = 0;
        }
        
        if (found)
        {
          configStack.push(bTRUE);
        }
        else 
          configStack.push(bFALSE);
      }
      break;
    
            case IDX_toASCII:
            {
              String hexString = (String)configStack.pop();
              int len;
              if (((len = hexString.length()) & 0x01) == 1)
                throw new SmartCardWordException("hex string has " +
                                                 "odd number of characters: " + len);
              
              char[] hexChars = hexString.toCharArray();
              char[] asciiChars = new char[len/2];
              for(int i=0, j=0; i < len/2; i++)
              {
                // Each pair of hex digits becomes one char. For example, "4142" becomes "AB".
                asciiChars[i] = (char)((Character.digit(hexChars[j++], 16) << 4) | 
                                       (Character.digit(hexChars[j++], 16)));
              }
              configStack.push(String.valueOf(asciiChars));
            }
            break;
            
            case IDX_toHEX:
            {
              String asciiString = (String)configStack.pop();
              char[] asciiChars = asciiString.toCharArray();
              int len = asciiString.length();
              char[] hexChars = new char[len*2];
              
              // Each char becomes two hex digits taken from its high and low nibble. For example,
              // "A" (0x41) becomes "41".
              for(int i=0, j=0; i < len; i++)
              {
                hexChars[j++] = Character.forDigit(
                                                   asciiChars[i]>>4, 16);
                hexChars[j++] = Character.forDigit(
                                                   asciiChars[i]&0x0f, 16);
              }
              pushHex(String.valueOf(hexChars));
            }
            break;
            
            case IDX_findString:  // search string starting from offset 0
            {
              // The pattern is on top and the text is beneath it. On a match the stack receives
              // the hex offset, then "true". On no match it receives only "false".
              String aString = (String)configStack.pop();
              String searchString = (String)configStack.pop();

              int stringPos; 
              if( (stringPos = searchString.indexOf(aString)) < 0)
                configStack.push(bFALSE);  // string not found
              else 
              {
                pushHex(Integer.toString(stringPos,16));  // return offset
                configStack.push(bTRUE);
              }
              break;
            }
            
            case IDX_toLower:   // on stack
            {
              configStack.push(((String)configStack.pop()).toLowerCase());
              break;
            }

            case IDX_padLeft:
            case IDX_padRight:
            {
              // From the top down the operands are the target length in characters (hex), the pad
              // text and the input. For example, "7 0 3 padLeft" gives "007".
              int finalLen = Integer.parseInt((String)configStack.pop(),16);
              String padValue = (String)configStack.pop();
              String inputString = (String)configStack.pop();
             
              String resultString = inputString;
              // An input already at or over the target length is pushed unchanged and never
              // truncated, even when the pad text is empty.
              if(inputString.length() >= finalLen){
                  configStack.push(inputString);
                  break;
              }
              
              if(padValue.length() == 0)
                throw new SmartCardWordException("pad value is empty");

              // string smaller than requested, and we have pad to use
              int padLen = finalLen - inputString.length();
              char[] padString = new char[padLen];
              for(int i = 0; i < padLen; i++)
                padString[i] = padValue.charAt( i % padValue.length() ); // pad the input
                                   
              if(wordCommand  == IDX_padLeft)
                resultString = new String(padString) + inputString;
              else
                resultString = inputString + new String(padString);
              
              configStack.push(resultString);
              break;
            }
            
            case IDX_hexpadLeft:
            case IDX_hexpadRight:
            {
                int finalLen = Integer.parseInt((String)configStack.pop(),16);
                int pVal = Integer.parseInt((String)configStack.pop(),16);
                String inputString = (String)configStack.pop();

                // The parsed value is discarded and serves only to throw NumberFormatException on
                // non-hex input. Inputs too large for an int also throw.
                Integer.parseInt(inputString,16);   // just a form of validation we want to do...
                
                // The pad is one byte, so its high and low nibbles below are each a single hex
                // digit.
                if(pVal > 0xFF)
                    throw new SmartCardWordException("pad value too large: " + 
                                                    Integer.toString(pVal,16));
                  
                // finalLen is in bytes; finalStringLen is in chars
                int finalStringLen = finalLen * 2;  
                String resultString = inputString;
                    
                if(inputString.length() >= finalStringLen){      
                    pushHex(inputString);
                    break;
                }
                 
                // We need to construct the target(pad) string from nibbles
                // as we deal with both even and odd cases
                int i = 0;
                int padLen = finalStringLen - inputString.length();
                char[] padString = new char[padLen];
                char padHighChar = Integer.toString(pVal>>4,16).charAt(0);
                char padLowChar = Integer.toString(pVal&0x0F,16).charAt(0);
                if(wordCommand == IDX_hexpadLeft){
                    // For an odd-length input the pad must end with a high nibble so bytes stay
                    // aligned. For example, input "abc" to 3 bytes with pad "0f" gives "0f0" +
                    // "abc" = "0f0abc".
                    if( (inputString.length() & 0x01) == 1){
                        padString[i+(padLen-1)] = padHighChar;
                        padLen = padLen - 1;
                    }
                    // This fills pairs from the end backwards, writing the low nibble and then the
                    // high nibble, two characters per pass.
                    for(i = padLen; i > 0; i--){  
                        padString[i-1] = padLowChar;
                        padString[i-2] = padHighChar;
                        i--;
                    }
                    resultString = new String(padString) + inputString;
                }
                else 
                {
                    i = 0;
                    if( (inputString.length() & 0x01) == 1)
                        padString[i++] = padLowChar;    // inputString takes high

                    for( ; i < padLen; i++){
                        padString[i] = padHighChar;
                        padString[++i] = padLowChar;
                    }
                    resultString = inputString + new String(padString);
                }
                  
                pushHex(resultString);
            }
            break;
            
      default:
        throw (new SmartCardWordException("Invalid word encountered: [" +
          command + "]"));
    }

    return (nextstate);
  }

  /**
   * Determines whether the string represents
   * a true or false.
   * 
   * @return A boolean interpretation of the string value.
   * @throws NumberFormatException if the contents of the
   * string are not representative of the word-based boolean
   * form.
   */
  private boolean checkBoolean(String bword)
  throws NumberFormatException
  {
    if (bword.equals(bTRUE))
      return(true);
    else if (bword.equals(bFALSE))
      return(false);
    else throw (new NumberFormatException("Invalid boolean word: [" +
      bword + "]"));
  }

  /**
   * Pushes a string onto the command stack.
   * There is no transformation involved.
   */
  public void push(String item)
  {
    configStack.push(item);
  }

   /**
     * Pushes a text-represented boolean onto the stack
     */
  public void push(boolean logic)
  {
      if(logic)
        configStack.push(bTRUE);
      else
          configStack.push(bFALSE);
  }

  /**
   * Pushes a hex string onto the command stack.
   */
  public void pushHex(String item)
  {
    // Hex results are normalized to lower case so later textual comparisons and tBuffer matching
    // see one form.
    configStack.push(item.toLowerCase());
  }


  /**
   * Returns the string in lower case hex form.
   */
  public String getHexFromString(String item)
  {
    return(item.toLowerCase());
  }


  /**
   * Clears stack.
   */
  public void clearStack()
  {
    configStack.clear();
    // This also empties the execute-control stack, not just the data stack.
    executeControl.clear();
  }


  /**
   * Clears properties set with setprop.
   */
  public void clearProperties()
  {
    configProps.clear();

    // Clear this internal value to make sure it
    // is off for the next ATR processing iteration.
    debugMessage = false;
  }


  /**
   * Clears the stack and the property array.
   */
  public void clear()
  {
    clearStack();
    clearProperties();
  }
	
	/**
	 * This walks the T-buffer as a sequence of entries, each made of a tag, then a one-byte length
	 * or the big-length flag followed by bigLengthSize length bytes. Value bytes are not stored in
	 * the buffer; instead vBufferOffset sums the lengths of skipped entries.
	 */
	private int parseTbuffer(String wantedTag) throws SmartCardWordException
	{
		// now continue to examine the tbuffer until we find the requested tag value.
		if (!tBufferValid)
			throw (new SmartCardWordException("T-buffer parser not properly initialized"));
		
		if (useTagLength)
			tagLength = wantedTag.length();
		else
		{
			// This length check here can also ensure that a requesting
			// application does in fact know what it was asking for,
			// in terms of tag length.
			if (wantedTag.length() < tagLength)
				throw (new SmartCardWordException("tag smaller than " +
				  "required tag length"));
    		else if (wantedTag.length() > tagLength)
				throw (new SmartCardWordException("tag larger than " +
				  "required tag length"));
		}
		// An odd count on either length cannot line up with byte boundaries.
		if ( ((wantedTag.length() | tagLength) & 0x01) == 1)
			throw (new SmartCardWordException("tag length is odd"));

		if(tBuffer.length() < tagLength)
			throw (new SmartCardWordException("tBuffer smaller than tag"));
		
		try
		{
		// The scan resumes at tBufferPos, which persists between calls. It is reset only by setup
		// or by a failed search.
		while(tBufferPos < (tBuffer.length() - tagLength))
		{
			// if big size value, extract it to get the multiplier value.
			int vBufferSizeIdx = tBufferPos+tagLength;
			int vBufferSizeEnd = vBufferSizeIdx + 2;
			int vBufferValStart = tBufferPos;
			// These two characters are the short length byte that follows the tag. In the big form
			// they are the flag, whose length bytes are skipped next.
			tBufferPos += 2;
			if (tBuffer.startsWith(bigLengthFlag,vBufferSizeIdx))
			{
				vBufferSizeIdx += 2;
				// For example, with flag "81", big size 2 and one-byte tag "0a", the entry
				// "0a810100" reads its length from "0100".
				vBufferSizeEnd = vBufferSizeIdx + (bigLengthSize * 2);
				tBufferPos += (bigLengthSize * 2);
			}
			// move tBufferPos past the tag...
			tBufferPos += tagLength;
			String vBufferSize = tBuffer.substring(vBufferSizeIdx,vBufferSizeEnd);
			// For little-endian input the bytes are swapped before parsing, so "0100" becomes
			// "0001", which is 1 rather than 256.
			if (!bigLengthEndian)
				vBufferSize = flipEndian(vBufferSize);
			
			int tAmount = Integer.parseInt(vBufferSize,16);
			// now we have a tCandidate start position
			// and a tag to examine.
			if (tBuffer.regionMatches(true,vBufferValStart,wantedTag,0,
			  tagLength))
				return (tAmount);
			else
				// update the offset and continue
				vBufferOffset += tAmount;
			}
		}
		catch (IndexOutOfBoundsException ioobe)
		{
			// do nothing as this is considered a failure to find item.
		}
		return(-1);  
	}
   
	/**
	* Flips endian ordering in hex string and returns resulting
	* hex string.
	*/
	public String flipEndian(String inputHexString) throws 
    SmartCardWordException
	{
		int len = inputHexString.length();
		char[] bytes = new char[len];
		char[] chars = inputHexString.toCharArray();
		int startpos = 0;
		int pos = len-1;

		// An odd number of characters cannot be split into whole bytes.
		if ((len & 0x01) == 1)
			throw (new SmartCardWordException("not enough bytes in buffer to flipEndian"));
		
		// writing to the new array, little endian to big endian, so read
		// backwards.
		for (int count = 0; count < (len/2); count++)
		{
	  		bytes[startpos++] = chars[pos-1];
	  		bytes[startpos++] = chars[pos];
	  		pos -= 2;
		}
		return(new String(bytes));
	}
  

  /**
   * Returns the command character for a command word
   * found in the hashlist.
   * 
   * @throws SmartCardWordException if the command was
   * not found in the list of command words.
   */
  public String getCmdWordCode(String cmdWord) throws SmartCardWordException
  {
    if (clist == null)
    {
      // isolate the command list in a 'clist'
      // object for lookup/verification
      clist = new Hashtable();
      populateCmdList(clist);
    }
   
    // This returns the encoded word, meaning the prefix character plus the decimal code, that
    // wordImpl expects in place of the name.
    String cmdCode = (String)clist.get(cmdWord);
    
    if (cmdCode == null)
      throw(new SmartCardWordException("no command found for: [" +
        cmdWord + "]"));

    return(cmdCode);
  }



} // end class
