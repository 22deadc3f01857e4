package auth.utauthd;

import auth.sdk.Log;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SmartCardID {
	private final static String SCCS_ID = "@(#)SmartCardID.java\t1.24 04/09/14 SMI";

	/**
	 * The epi that provides IO
	 */
	private Terminal term;

	/**
	 * Prefix of the message tags added to outgoing messages.
	 * The tag of each incoming smart card response is checked.
	 */
	private String msgTag;
	private int tagCtr = 0;
	private String expectedMsgTag = null; // !null if expecting response
	private boolean needMsgTags = false; // True if we must have tags


	/*
	 * Timing state and methods. mStime increases by mSticks every call
	 * to tick().
	 */
	private int mStime = 0;
	private int mSticks = 0;
	
	/**
	* Where we keep information from the info req parts of messages
	* from the terminal. Cleared at beginning of each token insert event.
	*/
	private Hashtable tokenInfo;

	/**
	 * A complete list of token types for the terminal. If the token type
	 * is present in this list then no identification is done.
	 */
	private Vector terminalTokens;

	private int state; // Next action
	private final static int STATE_DEBUG = 0;
	private final static int STATE_INIT = 1;
	private final static int STATE_ERROR = 2;
	private final static int STATE_TIMEOUT = 3;
	private final static int STATE_SEND_APDU = 10;
	private final static int STATE_XCHANGE_APDU = 11;
	private final static int STATE_SETPROTO = 12;
	private final static int STATE_SEND_PTS = 13;
	private final static int STATE_RECEIVE_APDU = 20;
	private final static int STATE_RECEIVE_APDU_NO_DATA = 21;
	private final static int STATE_SETPROTO_DONE = 30;
	private final static int STATE_PTS_DONE = 31;
	private final static int STATE_PROCESS = 40;
	private final static int STATE_FINISHED = 41;
	private final static int STATE_TOKEN_REMOVED = 42;
	private final static int STATE_WAITFOR_TOKEN = 43;
	private final static int STATE_CARD_RESET = 100;
	private final static int STATE_CARD_RESET_DONE = 101;

	// Constants for the terminal protocol
	// Message name for terminal request
	private String ti_INFO_REQ = "infoReq";

	// Request field names
	private String ir_EVENT_MSG = "event";

	// Request field values
	private String ir_INSERT_EVENT = "insert";
	private String ir_REMOVE_EVENT = "remove";

	// Token info field names
	private String ir_TOKEN_TYPE = "type";
	private String ir_TOKEN_ID = "id";
	private String ir_TOKEN_ATR = "atr";
	private String ir_TOKEN_ATR_HIST_START = "atr.hs";
	
	// Request field values when using unknown tokens
	private String ir_UNKNOWN_TOKEN = "unknown";
	private String ir_UNKNOWN_ID = "unknown";
	public final static String ir_PSEUDO_TOKEN = "pseudo";

	// Message name for requesting that we taskControl a smartCard operation
	private String tc_SMARTCARD = "controlSmartCard";

	// Command name for the taskControlSmartCard that contains
	// a raw APDU request
	private String ai_APDU_INF = "apduInf";

	// Fields for ai_APDU_INF
	private String ai_HEAD = "head";
	private String ai_RLEN = "rlen";
	private String ai_TDATA = "tdata";
	private String ai_HASH_BITMASK="hash_bitmask";
	private String ai_SYNC = "sync";
	private String ai_NORETRY = "noretry";
	private String ai_LED = "led";
	
	// Command name for a card reset
	private String ai_CARD_RESET_INF = "cardReset";
	
	// Command names for card protocol selection and PTS
	private String ai_SETPROTO = "cardProto";
	private String ai_SEND_PTS = "cardPTS";

	// Informational message from the terminal with smart card results
	private String ti_INFO_SMARTCARD = "infoSmartCard";
	private String isc_APDU_RESULT = "apdu_result";
	private String isc_APDU_RESULT_ERROR = "0";
	private String isc_APDU_RESULT_OK = "1";
	private String isc_REC_LEN = "rec_len";
	private String isc_REC_DATA = "rec_data";
	private String isc_HASH_RESULT = "hash_result";
	private String isc_PROC_BYTE = "proc_byte";
	private String isc_STATUS = "status";
	// Result fields for ai_CARD_RESET_INF
	private String isc_RESET_RESULT = "reset_result";
	private String isc_RESET_RESULT_ERROR = "0";
	private String isc_RESET_RESULT_OK = "1";
	private String isc_RESET_ATR = ir_TOKEN_ATR;
	private String isc_RESET_ATR_HIST_START = ir_TOKEN_ATR_HIST_START;
	// Fields for ai_SETPROTO
	private String isc_SETPROTO_RESULT = "cardProto_result";
	private String isc_SETPROTO_ERROR = "0";
	private String isc_SETPROTO_OK = "1";
	// Fields for ai_SEND_PTS
	private String isc_SEND_PTS_RESULT = "cardPTS_result";
	private String isc_SEND_PTS_RESULT_ERROR = "0";
	private String isc_SEND_PTS_RESULT_OK = "1";
	
	// Configuration file information. 
	private Vector configFiles; // containing Vectors of token params/info strings
	private int configFileIndex; // current config file
	private int configFileTokenIndex; // current token within current config file
	private int labelsIndex = 0; // offset within config file of labels
	private int firstConfigFileTokenIndex = 1; // offset within config file of first token
	private static final int noExceptionHandlerIndex = -1;
	private int exceptionHandlerIndex = noExceptionHandlerIndex; // if != noExceptionHandlerIndex,
	// the token index to continue at when the next exception occurs
	private static final int noLabelIndex = -1;
	// Label names to token offsets of the current config file
	private Hashtable labels;
	/*
	 * Value of the ConfigTokensSourceKey label of the current config file, if any.
	 */
	private String configTokensSource = null;
	
	// Used to get and process the SmartCardWords in the Config files.
	private SmartCardWordsImpl scwi;

	/**
	 * Prefix for names of words in configFiles used to communicate with
	 * smart card emulation word implementation object.
	 */
	static final String WIpropPrefix = "_WI_";

	/**
	 * A new instance waits for an insert event; an infoSmartCard arriving first is rejected
	 * because no message tag is expected yet.
	 */
	public SmartCardID(Terminal term, Vector configFiles, Vector terminalTokens, String msgTag) {
		this.term = term;
		this.state = STATE_WAITFOR_TOKEN;
		ATRprops = new Properties();
		labels = new Hashtable();
		tokenInfo = new Hashtable();
		this.configFiles = configFiles;
		configFileIndex = 0;
		configFileTokenIndex = firstConfigFileTokenIndex;
		this.terminalTokens = terminalTokens;
		this.msgTag = msgTag;
		scwi = new SmartCardWordsImpl(this);
	}

	/**
	<p>Called when a message from the terminal arrives.</p>
	<p>When we get an InfoReq with a token type not handled by the terminal,
	subsequent calls to process should be InfoSmartCard.</p>
	Return true if processing is done, false while waiting for a terminal response. */
	public boolean process(String name, Hashtable params)  throws SmartCardIDException {

		boolean success = false;

		// State this method processes is as follows:
		//
		//   InfoReq(insert)-->InfoReq(remove)
		//      \
		//      '-->InfoSmartCard(s)-->send SC rsp(s)-/
		// 
		// This method is called with inputs of InfoReq and InfoSmartCard.
		
		if (name.equals(ti_INFO_REQ)) {
			// An insert event stores the token info and starts the identification.
			// A remove event finishes the current token.
			String eventValue = (String)params.get(ir_EVENT_MSG);
			if (eventValue.equals(ir_INSERT_EVENT)) {
				String tokenType = (String)params.get(ir_TOKEN_TYPE);
				if (tokenType == null) {
					throw new SmartCardIDException("No token type received for message: [" +
					name + "] " + "event: [" + eventValue + "]");
				}
				// Tokens of the terminal's own types need no identification.
				if(terminalTokens.contains(tokenType.toLowerCase()) == false) {
					// Keep a copy of the InfoReq message fields.
					tokenInfo.clear();
					Enumeration e = params.keys();
					while(e.hasMoreElements()) {
						String key = (String)e.nextElement();
						tokenInfo.put(key, params.get(key));
					}
					// Throws if the insert event carries no ATR, before any identification starts.
					setupATRprops(name, eventValue, params);
					state = STATE_INIT;
				}
				else {
					// The terminal handles this token type itself, so identification is skipped
					// and the caller sees processing as done.
					state = STATE_INIT;
					return true;
				}
			}
			else if (eventValue.equals(ir_REMOVE_EVENT)) {
				state = STATE_TOKEN_REMOVED;
			}
			else {
				state = STATE_WAITFOR_TOKEN;
				throw new SmartCardIDException("Unknown event: [" + eventValue + "] " +
				"for message: [" + name + "] from terminal");
			}
		} 
		else if (name.equals(ti_INFO_SMARTCARD)) {
			// Check the tag of the response against the tag of the last request.
			String msgTagExpected = expectedMsgTag;
			// The expected tag is cleared before checking, so each tag is accepted once; a
			// duplicate or late response then finds no expected tag and throws.
			expectedMsgTag = null;
			String msgTagFound = (String)params.get("tag");
			if (msgTagExpected == null) {
				if (msgTagFound == null) {
					msgTagFound = "(no message tag received)";
				}
				throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
				"message tag: [" + msgTagFound +"] not expected");
			}
			// An untagged response is accepted unless needMsgTags is set; a tagged one must match
			// exactly.
			if (msgTagFound != null) {
				if(msgTagFound.equals(msgTagExpected) == false) {
					throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
					"has wrong message tag. Expected: [" + msgTagExpected + "] " +
					"Received: [" + msgTagFound +"] ");
				}
			} else if (needMsgTags) {
				throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
				"does not have a message tag");
			}			
		}
		else {
			throw new SmartCardIDException("Unknown message: [" + name + "] from terminal");
		}
		
		// Handlers that send to the terminal set this false and leave success false, so the caller
		// waits for the next infoSmartCard; the following call resumes in the state they set.
		boolean outer_loop_continue;
		do {
			// Run state handlers until one has to wait for the terminal
			// or processing is done.
			outer_loop_continue = true;
		switch(state) {
			
		// Every insert restarts at the first config file with an empty word stack and no pending
		// exception handler.
		case STATE_INIT:
			// Restart with the first config file.
			configFileIndex = 0;
			configFileTokenIndex = firstConfigFileTokenIndex;
			scwi.clear();
			exceptionHandlerIndex = noExceptionHandlerIndex;
			// set the first config file's labels
			loadLabels(configFileIndex);
			state = STATE_PROCESS;
			break;
		// Reached after a remove event or an unknown event; returns done without touching the
		// config file position.
		case STATE_WAITFOR_TOKEN:
			// Nothing to do until a token is inserted.
			outer_loop_continue = false;
			success = true;
			break;
		case STATE_TOKEN_REMOVED:
			state = STATE_WAITFOR_TOKEN;
			success = true;
			break;
		case STATE_TIMEOUT:
			state = STATE_INIT;
			throw new SmartCardIDException("Timeout while waiting for terminal response");
		case STATE_SEND_APDU:
			{
				// Send the APDU to the terminal using taskControl.
				Hashtable pt = new Hashtable();
				stuffAPDU(pt, params);

				// Stash the command's name
				pt.put("command", ai_APDU_INF);

				if (write(tc_SMARTCARD, pt,  getUniqueTag())  == false) {
					throw new SmartCardIDException("Error sending message to terminal");
				}
				state = STATE_RECEIVE_APDU_NO_DATA;
				outer_loop_continue = false;
			}
			break;
		case STATE_CARD_RESET_DONE:
			{
				String resResetResult = (String)params.get(isc_RESET_RESULT);
				if (resResetResult == null) {
					throw new SmartCardIDException("Missing cardReset operation result");
				}
				boolean apduOK = false;
				if (resResetResult.equals(isc_RESET_RESULT_OK)) {
					String resATR = (String)params.get(isc_RESET_ATR);
					if (resATR == null) {
						throw new SmartCardIDException("Missing ATR from cardReset");
					}
					// The history start is read here but the properties below take it again from
					// params.
					String resHistStart = (String)params.get(isc_RESET_ATR_HIST_START);
					if (resHistStart == null) {
						throw new SmartCardIDException("Missing ATR history start from cardReset");
					}
					apduOK = true;
					// Push ATR
					scwi.pushHex(resATR);
					// Setup properties
					setupATRprops(ti_INFO_SMARTCARD, ai_CARD_RESET_INF, params);
				}
				// Push on success flag.
				scwi.push(apduOK);
				// proceed with next action.
				state = STATE_PROCESS;
			}
			break;
		case STATE_SEND_PTS:
			{
				String ptsBytes = (String)params.get(CardPTS);

				// set up the message to be taskControl'd to the terminal.
				Hashtable setpts = new Hashtable();
				setpts.put("pts", ptsBytes);
				setpts.put("command", ai_SEND_PTS);

				if (write(tc_SMARTCARD, setpts,  getUniqueTag())  == false) {
					throw new SmartCardIDException("Error sending pts message to terminal");
				}
				state = STATE_PTS_DONE;
				outer_loop_continue = false;
			}
			break;
		case STATE_SETPROTO:
			{
				String protocolByte = (String)params.get(CardProtocol);

				// set up the message to be taskControl'd to the terminal.
				Hashtable setproto = new Hashtable();
				setproto.put("protocol", protocolByte);
				setproto.put("command", ai_SETPROTO);

				if (write(tc_SMARTCARD, setproto,  getUniqueTag())  == false) {
					throw new SmartCardIDException("Error sending card_proto message to terminal");
				}
				state = STATE_SETPROTO_DONE;
				outer_loop_continue = false;
			}
			break;
		case STATE_SETPROTO_DONE:
			{
				String resSetProto = (String)params.get(isc_SETPROTO_RESULT);
				if (resSetProto == null) {
					throw new SmartCardIDException("Missing cardProto operation result");
				}
				// push success flag onto stack.
				if (resSetProto.equals(isc_SETPROTO_OK)) {
					scwi.push(true);
				} else {
					scwi.push(false);
				}
				// proceed with next action.
				state = STATE_PROCESS;
			}
			break;
		case STATE_PTS_DONE:
			{
				/*
				 * PTS sent by cardPTS taskControl
				 */
				String resPTS = (String)params.get(isc_SEND_PTS_RESULT);
				if (resPTS == null) {
					throw new SmartCardIDException("Missing cardPTS operation result");
				}
				// push success flag onto stack.
				if (resPTS.equals(isc_SEND_PTS_RESULT_OK)) {
					scwi.push(true);
				} else {
					scwi.push(false);
				}
				// proceed with next action.
				state = STATE_PROCESS;
			}
			break;
		case STATE_XCHANGE_APDU:
			{
				/*
				 * Send the APDU data using a taskControl message. Set up
				 * state for next action: RECEIVE_APDU.
				 */
				
				Hashtable pt = new Hashtable();
				stuffAPDU(pt, params);

				// If there is a bitmask for hash results, then add it to the
				// apdu message, and remove it from the word params list.
				String bitmask = (String)params.get(Xchange_APDU_bitmask);
				// The bitmask is removed after use so it is not sent with a later APDU that has
				// none.
				if(bitmask != null) {
					pt.put(ai_HASH_BITMASK, bitmask);
					params.remove(Xchange_APDU_bitmask);
				}
				
				// Stash the command's name
				pt.put("command", ai_APDU_INF);
				
				// Send APDU to the terminal using taskControl.
				if (write(tc_SMARTCARD, pt,  getUniqueTag())  == false) {
					state = STATE_ERROR;
					throw new SmartCardIDException("Error sending message to terminal");
				}
				// On return from this method and subsequent call, state will be
				// handled by case STATE_RECEIVE_APDU:
				state = STATE_RECEIVE_APDU;
				outer_loop_continue = false;
			}
			break;
		case STATE_RECEIVE_APDU_NO_DATA:
		// Both receive states parse the same reply; they differ only in whether the data-pushed
		// flag is pushed.
		case STATE_RECEIVE_APDU:
			{
				// receive the response bytes from the terminal using HexStringRep.
				String resAPDUResult = (String)params.get(isc_APDU_RESULT);
				if (resAPDUResult == null) {
					throw new SmartCardIDException("Missing APDU operation result");
				}
				String resProcByte = (String)params.get(isc_PROC_BYTE);
				if (resProcByte == null) {
					throw new SmartCardIDException("Missing APDU Procedure Byte");
				}
				String resStatus = (String)params.get(isc_STATUS);
				if (resStatus == null) {
					throw new SmartCardIDException("Missing APDU Status");
				}
				String resRecvLen = (String)params.get(isc_REC_LEN);
				if (resRecvLen == null) {
					throw new SmartCardIDException("Missing APDU Receive Length");
				}
				boolean gotBytes = false;
				try {
					// rec_len is hex; "00" means no data, and text that is not hex throws rather
					// than being read as zero.
					if (Integer.parseInt(resRecvLen, 16) > 0) {
						gotBytes = true;
					}
				} catch(NumberFormatException e) {
					throw new SmartCardIDException("APDU Receive Length format error: [" +
					resRecvLen + "]");
				}
				boolean apduOK = false;
				if (resAPDUResult.equals(isc_APDU_RESULT_OK)) {
					boolean pushedData = false;
					apduOK = true;
					// On success the stack gets, bottom to top: data, hash result if present,
					// data-pushed flag (exchange only), procedure byte, status, success flag. On
					// failure only the last three are pushed, so config words must read the
					// success flag first.
					if (gotBytes) {
						String recvData = (String)params.get(isc_REC_DATA);
						String hashResult = (String)params.get(isc_HASH_RESULT);
						if (recvData == null) {
							throw new SmartCardIDException("Missing APDU data");
						}
						pushedData = true;
						// Push data
						scwi.pushHex(recvData);
						// Push hash result
						if(hashResult != null) {
							scwi.pushHex(hashResult);
							params.remove(isc_HASH_RESULT);
						}
					}
					if (state != STATE_RECEIVE_APDU_NO_DATA) {
						// Push flag telling whether data was pushed
						scwi.push(pushedData);
					}
				}
				// Push procedure byte as hex
				scwi.pushHex(resProcByte);
				// Push status as hex
				scwi.pushHex(resStatus);
				// Push on success flag.
				scwi.push(apduOK);
				// proceed with next action.
				state = STATE_PROCESS;
			}
			break;
		case STATE_ERROR:
			state = STATE_INIT;
			throw new SmartCardIDException("Error while communicating with terminal");
		case STATE_FINISHED:
			// Copy the stored token info into the message.
			Enumeration eInfo = tokenInfo.keys();
			while(eInfo.hasMoreElements()) {
				String key = (String)eInfo.nextElement();
				params.put(key, tokenInfo.get(key));
			}
			// Copy the token name and ID set by the config file words
			// to the ir_TOKEN_TYPE and ir_TOKEN_ID fields of the message.
			params.put(ir_TOKEN_TYPE, params.get(TokenType));
			params.put(ir_TOKEN_ID, params.get(TokenID));
			success = true;
			outer_loop_continue = false;
			break;
		// processMsg may also set a send state and return false; the loop then runs that handler
		// in the same call.
		case STATE_PROCESS:
			// Process all of the unprocessed smart card configuration files' words.
			if((success = processMsg(params)) == true) {
				state = STATE_FINISHED;
			}
			// otherwise if the state is other than STATE_PROCESS, other state
			// handlers need to be run.
			break;
		case STATE_CARD_RESET:
			{
				// Send a request to the terminal to reset the card.
				
				Hashtable pt = new Hashtable();
				
				// Stash the command's name
				pt.put("command", ai_CARD_RESET_INF);
				
				// Send reset request to the terminal using taskControl.
				if (write(tc_SMARTCARD, pt,  getUniqueTag())  == false) {
					state = STATE_ERROR;
					throw new SmartCardIDException("Error sending message to terminal");
				}
				// On return from this method and subsequent call, state will be
				// handled by case STATE_CARD_RESET_DONE:
				state = STATE_CARD_RESET_DONE;
				outer_loop_continue = false;
			}
			break;
		default:
			int badState = state;
			state = STATE_INIT;
			throw new SmartCardIDException("Invalid state: " + badState);
		}
		} while(outer_loop_continue == true);
		
		return success;
	}

	public boolean processMsg(Hashtable params) {
		String word = null;

		// Each config file is a Vector whose element labelsIndex (0) is the label Hashtable and
		// whose words start at firstConfigFileTokenIndex (1).
		while(configFileIndex < configFiles.size()) {
			Vector cfileTokens = (Vector)configFiles.get(configFileIndex);
			int cfileTokensSize = cfileTokens.size();
			while (configFileTokenIndex < cfileTokensSize) {
				// The index is advanced before the word runs, so a jump or file skip below sets
				// the next word to run, and a return resumes at the word after the one that asked
				// the terminal.
				word = (String)cfileTokens.get(configFileTokenIndex++);
				try {
					int ret = scwi.wordImpl(word, params);
					switch (ret) {
					case SmartCardWordsImpl.Next_Word:
					case SmartCardWordsImpl.Debug_Set:
						// Nothing more to do for this word.
						break;
					// Codes that need a terminal round trip set the state and return false; the
					// word stack and position are kept for the resumed call.
					case SmartCardWordsImpl.Send_APDU:
						state = STATE_SEND_APDU;
						return false;
					case SmartCardWordsImpl.Xchange_APDU:
						state = STATE_XCHANGE_APDU;
						return false;
					case SmartCardWordsImpl.Card_Proto:
						state = STATE_SETPROTO;
						return false;
					case SmartCardWordsImpl.Send_PTS:
						state = STATE_SEND_PTS;
						return false;
					case SmartCardWordsImpl.ID_Available:
						state = STATE_FINISHED;
						return true;
					// Ends only this config file; the next file then starts with an empty stack.
					case SmartCardWordsImpl.No_ID:
						// Skip the rest of this config file.
						configFileTokenIndex = cfileTokensSize;
						break;
					case SmartCardWordsImpl.Display_Message:
						// Show debug msg.
						System.out.print((String)params.get(Display_Message));
						break;
					case SmartCardWordsImpl.Log_Message:
						// Log debug msg.
						Log.notice((String)params.get(Display_Message));
						break;
					case SmartCardWordsImpl.Jump:
					case SmartCardWordsImpl.Set_Exception_Handler:
						// A missing, non-numeric or too-large label offset ends the current config
						// file instead of jumping.
						int labelIndex = labelIndex((String)params.get(Jump_Label),
						cfileTokensSize);
						if (labelIndex == noLabelIndex) {
							// Consider it an error, stop processing config file tokens.
							labelIndex = cfileTokensSize;
						}
						// Jump goes there now; Set_Exception_Handler only records where the next
						// exception resumes.
						if (ret == SmartCardWordsImpl.Jump) {
							// Go to the label
							configFileTokenIndex = labelIndex;
						}
						else {
							// Jump to the exception handler on the next exception.
							exceptionHandlerIndex = labelIndex;
						}
						break;
					case SmartCardWordsImpl.Card_Reset:
						state = STATE_CARD_RESET;
						return false;
					default:
						Log.configError("SmartCardID:processMsg: wordImpl unknown return code: " +
						ret);
						// Skip the rest of this config file.
						configFileTokenIndex = cfileTokensSize;
						break;
					}
				} catch (EmptyStackException e) {
					// Without a recorded handler the index goes to the end of the file, ending it;
					// with one, processing resumes there.
					StringBuffer blurb = new StringBuffer("");
					configFileTokenIndex = 
					adjustConfigTokenIndex(cfileTokensSize, blurb);
					String errMsg = "SmartCardID:processMsg: EmptyStackException";
					String wErrMsg;
					if ((wErrMsg = e.getMessage()) != null) {
						errMsg = errMsg + ": " + wErrMsg;
					}
					String logMsg = errMsg + blurb.toString();
					Log.configError(logMsg);
					// push exception message String
					scwi.push(errMsg);
					// push exception name String
					scwi.push("EmptyStackException");
					System.out.println(logMsg);
				} catch (NumberFormatException e) {
					StringBuffer blurb = new StringBuffer("");
					configFileTokenIndex = 
					adjustConfigTokenIndex(cfileTokensSize, blurb);
					String errMsg = "SmartCardID:processMsg: NumberFormatException";
					String wErrMsg;
					if ((wErrMsg = e.getMessage()) != null) {
						errMsg = errMsg + ": " + wErrMsg;
					}
					String logMsg = errMsg + blurb.toString();
					Log.configError(logMsg);
					// push exception message String
					scwi.push(errMsg);
					// push exception name String
					scwi.push("NumberFormatException");
					System.out.println(logMsg);
				} catch (SmartCardWordException e) {
					StringBuffer blurb = new StringBuffer("");
					configFileTokenIndex = 
					adjustConfigTokenIndex(cfileTokensSize, blurb);
					String errMsg = e.getMessage() + blurb.toString();
					Log.configError(errMsg);
					// push exception message String
					scwi.push(e.getMessage());
					// push exception name String
					scwi.push("SmartCardWordException");
					System.out.println(errMsg);
				}
			} // end inner while loop
			// Moving to the next file resets the stack and pending handler so nothing carries over
			// between files.
			configFileIndex++;
			// next config file
			loadLabels(configFileIndex);
			configFileTokenIndex = firstConfigFileTokenIndex;
			scwi.clear();
			exceptionHandlerIndex = noExceptionHandlerIndex;
		} // outer while loop
	
		// No config file identified the token, so report it as unknown.
		params.put(TokenType, ir_UNKNOWN_TOKEN);
		params.put(TokenID, ir_UNKNOWN_ID);
		
		state = STATE_FINISHED;
		return true;
	}
	
	/**
	 * The APDU is a hex string: the first 8 digits (4 header bytes) form head, digits 8 and 9 (the
	 * length byte) are dropped, and the rest is tdata. "00A40400023F00" gives head "00A40400" and
	 * tdata "3F00".
	 */
	private void stuffAPDU(Hashtable to, Hashtable from) {
		String apduData = (String)from.get(Xchange_APDU);
		String respDataLen = (String)from.get(Xchange_APDU_rlen);

		/*
		 * create the buffer/message to send... the APDU request to the terminal
		 * for the inserted token.
		 */
		// Stash the APDU. Break it into the parts expected by the terminal.
		int totalLength = apduData.length();
		to.put(ai_HEAD, apduData.substring(0, Math.min(8, totalLength)));
		// A 10-digit APDU yields an empty tdata; shorter ones send no tdata field.
		if (apduData.length() >= 10) {
			to.put(ai_TDATA, apduData.substring(10));
		}
		// If there is supposed to be a response, stash the maximum number
		// of response bytes.
		if (respDataLen != null) {
			to.put(ai_RLEN, respDataLen);
		}
	}

	private void setupATRprops(String name, String eventValue, Hashtable params) throws SmartCardIDException {
		// Cleared first so a history value from an earlier card never survives a new ATR without
		// one.
		ATRprops.clear();
		String ATRhex = null;
		String ATRhexHistOffsetVal = null;
		int ATRhexHistOffset;
		if ((ATRhex = (String)params.get(ir_TOKEN_ATR)) == null) {
			throw new SmartCardIDException("No ATR received for message: [" +
			name + "] " + "event: [" + eventValue + "]");
		}
		ATRprops.setProperty(ATR_data_prop, scwi.getHexFromString(ATRhex));
		if ((ATRhexHistOffsetVal = (String)params.get(ir_TOKEN_ATR_HIST_START)) != null) {
			try {
				// The history start is a byte offset; two hex digits per byte.
				ATRhexHistOffset = Integer.parseInt(ATRhexHistOffsetVal, 16) * 2;
				// An offset at or past the end of the ATR is logged and atr.history is left unset.
				if (ATRhexHistOffset < ATRhex.length()) {
					ATRprops.setProperty(ATR_history_prop,
					scwi.getHexFromString(ATRhex.substring(ATRhexHistOffset)));
				} else {
					// Invalid offset
					Log.unexpectedError("SmartCardID: invalid ATR history start: " +
					ATRhexHistOffset );
				}
			} catch(NumberFormatException e) {
				// Invalid offset
				Log.unexpectedError("SmartCardID: invalid ATR history start: [" +
				ATRhexHistOffsetVal + "]");
			}
		}
	}

	/**
	 * Copies the file's labels, which map label names to word offsets as decimal strings, and
	 * reads ConfigTokensSourceKey from them.
	 */
	private void loadLabels(int cfi) {
		configTokensSource = null;
		if(configFiles.isEmpty()) {
			return;
		}
		// Past the last file there are no labels to load; this happens when processMsg steps
		// beyond the final file.
		if (configFileIndex >= configFiles.size()) {
			return;
		}
		Hashtable tmpls = (Hashtable)((Vector)configFiles.get(cfi)).get(labelsIndex);
		labels.clear();
		if (tmpls == null) {
			return;
		}
		String k;

		Enumeration e = tmpls.keys();
		while(e.hasMoreElements()) {
			k = (String)e.nextElement();
			labels.put(k, tmpls.get(k));
		}
		configTokensSource = (String)labels.get("ConfigTokensSourceKey");
	}

	/**
	 * offsetMax is the file's word count; an offset equal to it is allowed and just ends the file.
	 */
	private int labelIndex(String labelName, int offsetMax) {
		int labelIndex;
		String labelIndexStr;
		if ((labelIndexStr = (String)labels.get(labelName)) != null ) {
			try {
				labelIndex = Integer.parseInt(labelIndexStr);
				if (labelIndex > offsetMax) {
					Log.configError("SmartCardID:processMsg: label: [" + labelName + "] " + 
					"has invalid offset: " + labelIndex);
					labelIndex = noLabelIndex;
				}
			} catch (NumberFormatException e) {
				labelIndex = noLabelIndex;
				Log.configError("SmartCardID:processMsg: label: [" +labelName+ "] " +
				"is not a valid label");
			}
		} else {
			labelIndex = noLabelIndex;
			Log.configError("SmartCardID:processMsg: unknown label: [" + labelName + "]");
		}
		return labelIndex;
	}
	
	/**
	 * A handler set by code 50 is used once, then cleared, so a second exception ends the file
	 * unless the words record a handler again.
	 */
	private int adjustConfigTokenIndex(int cfileTokensSize, StringBuffer sbuff) {
		int index = cfileTokensSize;
		if(this.exceptionHandlerIndex != noExceptionHandlerIndex ) {
			index = this.exceptionHandlerIndex;
			sbuff.append(" (caught)");
			this.exceptionHandlerIndex = noExceptionHandlerIndex;
		}
		return index;
	}
	
	public void tick() {
		// mStime grows by the step set in setTickTime; a step of 0 leaves it unchanged.
		mStime += mSticks;	
	}
	
	public void setTickTime(int ticks) {
		mSticks = ticks;
	}

	/*
	 * The tag will be used to identify responses to service requests.
	 */
	private synchronized String getUniqueTag() {		
		// Each request gets a fresh tag and becomes the only one accepted; with msgTag "t1" and
		// tagCtr 26 the tag is "t1:1a".
		expectedMsgTag = msgTag + ":" + 
			Integer.toHexString(tagCtr++);
		return expectedMsgTag;
	}
	
	/**
	 * Sends a message to the terminal. The message tag "tag" field is set
	 * to tag (overwriting any existing value.)
	 */
	private boolean write(String tmName, Hashtable msg, String tag) {
		// Overwrites any existing tag so the reply can be matched against expectedMsgTag.
		msg.put("tag", tag);
		return term.write(tmName, msg);
	}

	/**
	 * Filled per insert or card reset; atr.atr holds the whole ATR and atr.history the bytes from
	 * the history start.
	 */
	Properties ATRprops;
	static final String ATR_prop_prefix = "atr.";
	static final String ATR_data_prop = ATR_prop_prefix + "atr";
	static final String ATR_history_prop = ATR_prop_prefix + "history";
	static final String DEBUG_prop_prefix = "debug.";
	static final String DEBUG_words = DEBUG_prop_prefix+"words";
	static final String DEBUG_msg = DEBUG_prop_prefix+"msg";
	static final String DTU_prop_prefix = "dtu.";
	
	static final String TokenID = WIpropPrefix + "TokenID.ID";
	static final String TokenType = WIpropPrefix + "TokenID.name";
	
	static final String Xchange_APDU = WIpropPrefix + "Xchange_APDU.APDU";
	static final String Xchange_APDU_rlen = WIpropPrefix + "Xchange_APDU.rlen";
	static final String Xchange_APDU_bitmask =
	WIpropPrefix + "Xchange_APDU.bitmask";
	static final String Display_Message = WIpropPrefix + "Display_Message";
	static final String Debug_Set = WIpropPrefix + "Debug_Set";
	static final String Jump_Label = WIpropPrefix + "Jump_Label";

	// Parameter names of the card protocol and PTS words in config files.
	static final String CardPTS = WIpropPrefix + "cardPTS";
	static final String CardProtocol = WIpropPrefix + "cardProtocol";

}
