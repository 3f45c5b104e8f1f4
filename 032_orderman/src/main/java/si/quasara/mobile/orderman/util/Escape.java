package si.quasara.mobile.orderman.util;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.command.output.Macro;
import si.quasara.mobile.orderman.command.output.MacroManager;

/**
 * Builds device commands as hex text, two hex digits per byte. The results are plain strings, so
 * callers concatenate several commands into one sequence. Multi-byte numbers are written low byte
 * first.
 */
public class Escape {

	/**
	 * These are one-character strings decoded from codes 9 and 13, so newLine is a lone CR.
	 */
	public static String tab = fromCode(9);
	public static String newLine = fromCode(13);

	/**
	 * These are bit flags and can be combined. For example, YES | NO = 3 gives both buttons.
	 */
	public static final int MESSAGE_BOX_YES_BUTTON = 1;
	public static final int MESSAGE_BOX_NO_BUTTON = 2;
	public static final int MESSAGE_BOX_OK_BUTTON = 4;
	public static final int MESSAGE_BOX_CANCEL_BUTTON = 8;
	public static final int MESSAGE_BOX_LARGE_FONT = 64;
	public static final int MESSAGE_BOX_VIBRA_CALL_ACTIVATION = 128;

	
	public static final int MOD_MACRO = 2;
	public static final int MOD_LIST = 4;
	public static final int MOD_OVRKEY = 8;
	
	/**
	 * These are prop bits for touch_button.
	 */
	public static final int TOUCH_BUTTON_PROP_CURSOR_MOVES_RIGHT = 1; //Cursor is moved one character right, if button is pressed. Used only on keyboard buttons with ASCII values.
	public static final int TOUCH_BUTTON_PROP_EXTENDED_SPACING = 2; //Frame of touch button is extended to the right if next button is empty.
	
	/**
	 * These are mode bits for touch_button and touch_start.
	 */
	public static final int TOUCH_BUTTON_MOD_MACRO = 2;
	public static final int TOUCH_BUTTON_MOD_LIST = 4;
	public static final int TOUCH_BUTTON_MOD_ENTER = 8;
	public static final int TOUCH_BUTTON_MOD_RESET = 16;
	public static final int TOUCH_BUTTON_MOD_EXT = 32;
	public static final int TOUCH_BUTTON_MOD_DISABLE = 64;

	
	public static String toHex(String input) {
		return toHex(input, true);
	}

	/**
	 * By default each CR or LF becomes a space. This keeps the 0D terminators used by list entries
	 * out of the payload. Characters with no windows-1250 mapping are replaced by the encoder's
	 * substitute byte, so each mappable character gives exactly one byte.
	 */
	public static String toHex(String input, boolean replaceCRLFwithSpace) {
		try {
			if (replaceCRLFwithSpace)
				input = input.replaceAll("[\\r\\n]", " ");
			byte data[] = input.getBytes("windows-1250");
			StringBuilder sbuf = new StringBuilder(100);
			for (byte x : data) {
				sbuf.append(Escape.toHex(x));
			}
			return sbuf.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the low 8 bits are kept, and the result is padded to exactly two lowercase hex digits.
	 * For example, 300 becomes 0x2c and gives "2c", and -1 gives "ff". This is why sign-extended
	 * byte values print as one byte.
	 */
	public static String toHex(int input) {
		input = input & 0xFF;
		String out = Integer.toHexString(input);
		out = out.length() == 1 ? "0" + out : out;
		return out;
	}
	
	/**
	 * Writes numberOfBytes bytes with the low byte first, each masked to 8 bits. For example,
	 * toHex(0x1234, 2) gives "3412" and toHex(16, 2) gives "1000". Bytes past the value's width
	 * come out as "00".
	 */
	public static String toHex(int input, int numberOfBytes) {
		StringBuilder sbuf = new StringBuilder(2*numberOfBytes);
		for (int i = 0; i < numberOfBytes; i++) {
			sbuf.append(toHex(input));
			input = input / 256;
		}
		return sbuf.toString();
	}
	
	/**
	 * Positions past the end of the array are emitted as "00", so the result always has 2*length
	 * characters. For a 3-element array with start 2 and length 3, the output is element 2
	 * followed by "0000".
	 */
	public static String toHex(int[] input, int start, int length) {
		StringBuffer sbuf = new StringBuffer();
		for (int i = start; i < start+length; i++) {
			sbuf.append(toHex(i<input.length ? input[i] : 0));
		}
		return sbuf.toString();
	}
	
	public static String toHex(byte[] input, int start, int length) {
		StringBuffer sbuf = new StringBuffer();
		for (int i = start; i < start+length; i++) {
			sbuf.append(toHex(i<input.length ? input[i] : 0));
		}
		return sbuf.toString();
	}
	
	/**
	 * The single byte is decoded as windows-1250. If the charset is unavailable the result is "?".
	 */
	public static String fromCode(int code) {
		byte ch[] = new byte[] { (byte) code };
		try {
			return new String(ch, "windows-1250");
		} catch (UnsupportedEncodingException e) {
		}
		return "?";
	}

	public static String removeLineTerminators(CharSequence inputStr) {
		String patternStr = "[\\r\\n]+";
		String replaceStr = " ";
		Pattern pattern = Pattern.compile(patternStr);
		// Replace all occurrences of pattern in input
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.replaceAll(replaceStr);
	}

	
	// Deklaracije funkcij

	public static String cls() {
		return "1B43";
	}

	public static String get_fax(String size) {
		return "1B9E" + toHex(size);
	}

	public static String get_number(int length, boolean password, String header) {
		// Only the low 4 bits of length are sent, so a length of 20 is sent as 4. Bit 0x40 marks
		// password input. The header is zero-terminated.
		int mode = (length & 0xf);
		if (password) mode |= 0x40;
		return "1B95" + toHex(mode) + toHex(header) + "00";
	}
	
	public static String get_string_mode() {
		return "1B53";
	}
	
	/**
	 * x and y keep 7 bits each, and bit 7 marks text-oriented coordinates. For example, x = 5 in
	 * text mode is sent as 0x85.
	 */
	public static String get_string(int x, int y, boolean textoriented, int width) {
		x = x & 0x7F;
		y = y & 0x7F;
		width = width & 0xFF;
		if (textoriented) {
			x = x | 0x80;
			y = y | 0x80;
		}
		return "1B55" + toHex(x) + toHex(y) + toHex(width);
	}
	
	public static String get_string() {
		return "1B55FFFF00";
	}
	
	public static String flush_keyboard_buf() {
		return "1B54";
	}

	/**
	 * Width keeps 6 bits and editmode fills the top two bits of the same byte. For example, width
	 * 10 with editmode 2 gives 10 + 128 = 138 = "8a". An editmode above 3 spills past 8 bits and
	 * is masked off in toHex.
	 */
	public static String edit_string(int x, int y, boolean textoriented, int width, int editmode, String text) {
		x = x & 0x7F;
		y = y & 0x7F;
		width = width & 0x3F;
		int elByte = width + editmode*64;
		if (textoriented) {
			x = x | 0x80;
			y = y | 0x80;
		}
		return "1B75" + toHex(x) + toHex(y) + toHex(elByte) + toHex(StringUtils.rpad(text, width));
	}

	public static String ramdisk_format() {
		return "1B88";
	}

	public static String set_list_type_singleselection() {
		return "1BA100000000" + "00000000";
	}
	public static String set_list_type_multiselection() {
		return "1BA103000000" + "00000000";
	}
	public static String set_entry_type_singleClickSelect() {
		return "1BA200000000" + "00000000";
	}
	public static String set_entry_type_maxQtyOne() {
		return "1BA203000000" + "01000000";
	}
	public static String set_entry_type_radio() {
		return set_entry_type_radio(0);
	}
	public static String set_entry_type_radio(int group) {
		return set_entry_type_radio(group, false);
	}
	public static String set_entry_type_radio(int group, boolean selected) {
		// The group goes out as two bytes, low first. The last two bytes carry the selected flag.
		return "1BA20100" + toHex(group,2) + "0000" + (selected ? "0100" : "0000");
	}
	public static String set_entry_type_counter(int max) {
		return set_entry_type_counter(0, max);
	}
	public static String set_entry_type_counter(int min, int max) {
		return set_entry_type_counter(min, max, 0);
	}
	public static String set_entry_type_counter(int min, int max, int deflt) {
		// Minimum, maximum and default are each two bytes, low first. For example, max 10 gives
		// "0a00".
		return "1BA203" + "00" + toHex(min,2) + toHex(max,2) + toHex(deflt,2);
	}

	public static String listfile_open(String listname, String caption) {
		// listname must have at least four characters, or substring throws. Only those four are
		// sent.
		String name = listname.substring(0, 4);
		return "1B85" + toHex(name) + toHex(caption) + "0D";
	}

	public static String dlistfile_open(String listname, String caption) {
		String name = listname.substring(0, 4);
		return "1B8D" + toHex(name) + toHex(caption) + "0D";
	}

	public static String listfile_entry(String entryname) {
		return toHex(entryname) + "0D";
	}
	
	public static String listfile_subListEntry(String entryname, String data) {
		return listfile_entry(entryname, 4, data); //sub list
	}

	private static String listfile_entry(String entryname, int mode, String data) {
		mode = mode & 0xFF;
		// 0x03 separates the name from the mode byte, and 0D ends the entry. CR and LF inside the
		// name or data were already turned into spaces.
		return toHex(entryname) + "03" +toHex(mode) + toHex(data) + "0D";
	}
	
	public static String listfile_close() {
		return "1B86";
	}

	public static String listfile_show(String listname, boolean smallfont) {
		String name = listname.substring(0, 4);
		int mode = (smallfont ? 0 : 1);
		return "1B87" + toHex(name) + toHex(mode);
	}

	public static String getInfo() {
		return "1B9800";
	}

	/**
	 * Izbere cel zaslon in ga racvsari
	 * @return
	 */
	public static String fullscreen() {
		// sys_mode(4) selects the full 160 by 160 display, and the window then covers all of it.
		return
		Escape.sys_mode(4) + 
		Escape.set_window(0, 0, 160, 160);
	}
	
	/**
	 * Nastavi zaslonski nacin. Zelo pomembna ukaza - fullscreen()
	 * @param mode integer
	 * 1: Reserved
	 * 2: Do not cancel UI on power key pushing.
	 * 4: Fullscreen mode (display 160 by 160 pixels). Mini-OS messages are not supressed by this flag, see flag 8.
	 * 8: All mini-OS messages are supressed.
	 * 16: Beeper disabled.
	 * 32: Do not reset light timer on key input.
	 * 64: Disable toolbar gesture.
	 * 128: Do not turn off flashing cursor in in-window backlighting. 
	 * @return escape command
	 */
	public static String sys_mode(int mode) {
		mode = mode & 0xFF;
		return "1B97" + toHex(mode);
	}

	public static String msg_box(int mode, String header, String text) {
		mode = mode & 0xFF;
		// Header and text are each zero-terminated, and mode is masked to one byte.
		return "1B92" + toHex(mode) + toHex(header) + "00" + toHex(text) + "00";
	}
	
	public static String msg_window(String header) {
		return "1B9300" + toHex(header) + "00";
	}
	
	public static String text(String text) {
		return toHex(text);
	}

	public static String sel_font(int num) {
		num = num & 0xFF;
		return "1B4A" + toHex(num);
	}

	public static String invers_on() {
		return "1B48";
	}

	public static String invers_off() {
		return "1B49";
	}

	public static String touch_reset() {
		return "1B80";
	}

	public static String touch_button(int prop, int key, int mode, String modeData, String text) {
		return "1B8E" + toHex(prop) + toHex(key) + toHex(mode) + toHex(modeData) + toHex(text) + "00";
	}
	
	/**
	 * Define keys with enter mode set to macro starting with number in low and high byte, or a list.
	 * @param prop 1 (bit 0): Cursor is moved one character right, if button is pressed.   2 (bit 1): Frame of touch button is extended to the right if next button is empty.
	 * @param key
	 * @param mode 4 - vodi do seznama (List)
	 * @param macroNumber - naslov seznama 
	 * @param text
	 * @return
	 */
	public static String touch_button(int prop, int key, int mode, int macroNumber, String text) {
		return "1B8E" + toHex(prop) + toHex(key) + toHex(mode) + toHex(macroNumber, 2) + toHex(text) + "00";
	}
	
	public static String touch_button(int prop, int key, int mode, String modedata, int ascii) {
		return "1B8E" + toHex(prop) + toHex(key) + toHex(mode) + toHex(modedata) + toHex(ascii) + "00";
	}
	
	public static String touch_enable() {
		return "1B94";
	}
	
	public static String touch_disable() {
		return "1BF9";
	}

	public static String touch_start(int key, int mode, String modedata) {
		return "1B82" + toHex(key) + toHex(mode) + toHex(modedata);
	}
	
	public static String touch_start(int key, int mode, int modedata) {
		return "1B82" + toHex(key) + toHex(mode) + toHex(modedata);
	}
	
	public static String touch_stop() {
		return "1B83";
	}
	
	public static String locate(int x, int y) {
		return "1B41" + toHex(x) + toHex(y);
	}
	
	public static String graphic_locate(int x, int y) {
		return "1B42" + toHex(x) + toHex(y);
	}
	
	public static String graphic_locate_rel(int x, int y) {
		return "1B90" + toHex(x) + toHex(y);
	}
	
	private static String runmacro(int number) {
		return "1B6C" + toHex(number);
	}
	
	public static String runmacro(String macroName) {
		// The macro number comes from MacroManager, and only its low byte is sent.
		return runmacro(MacroManager.getNum(macroName));
	}

	public static String runmacro(Macro macro) {
		return runmacro(macro.getNumber());
	}

	public static String newMacro(int macroNumber) {
		return toHex(macroNumber) + "01";
	}

	public static String repeat_sequence(int times, String sequence) {
		// The count byte is the sequence's character count, masked to 8 bits.
		return "1B57" + toHex(times) + toHex(sequence.length()) + toHex(sequence);
	}
	
	public static String set_text_properties(int mode, int xb, int yb) {
		return "1B50" + toHex(mode) + toHex(xb) + toHex(yb);
	}
	
	public static String font_prop(int byte1, int byte2, int byte3) {
		return "1B84" + toHex(byte1) + toHex(byte2) + toHex(byte3);
	}
	
	public static String set_window(int x, int y, int width, int height) {
		return "1B61" + toHex(x) + toHex(y) + toHex(width) + toHex(height);
	}

	/**
	 * Every coordinate and size has its high byte fixed to 00, so each one is limited to 0–255.
	 */
	public static String drawSquare(int x, int y, int width, int height) {
		return "1B9C" +
				"0100" + // Cmd (& set type square)
				toHex(x) + // X1
				"00" + // X1 hi
				toHex(y) + // Y1
				"000000" + // Y1 hi, pattern 
				toHex(width) + // width
				"00" + // width hi
				toHex(height) + // height
				"000001"; // height hi, fill
	}
	
	public static String toggle_line(int line) {
		return "1B24" + toHex(line);
	}
	
	public static String cursor_on() {
		return "1B46";
	}
	
	public static String cursor_off() {
		return "1B47";
	}
	
	/**
	 * Set characters available for param get_string
	 * @param data - characters
	 * @return
	 */
	public static String init_keyboard(byte data[]) {
		StringBuilder result = new StringBuilder(30); 
		// Each byte widens to a signed int, and toHex masks it back to one byte.
		for(int field : data) {
			result.append(toHex(field));
		}
		return "1B51" + toHex(data.length) + result.toString();
	}
	
	/**
	 * Transfers up to 400 bytes of program data to medic. This allows adding medic functionality
	 * from main program, e.g. communication protocol. Remember it's enough to transfer program
	 * data maximum of three times, to be sure it is programmed in medic properly (i.e. 100 bytes
	 * total or 200 bytes total)
	 * @param part
	 * @param data - Program data for medic. If started, macro 128 is always executed first,
	 * afterwards, all interrupt routines are executed until RTS is reached. RTS returns to
	 * main program, which is then continued
	 * @param length - number of bytes
	 * @return esc command
	 */
	public static String special_func(int part, int data[], int length) {
		// Only parts 1 and 2 exist. Part 1 starts reading at data[0] and part 2 at data[200]. The
		// selector byte sent is 4 + part, which is 5 or 6.
		if (part != 1 && part != 2) throw new IllegalArgumentException("value of 'part' should be 1 or 2");
		int offs = (part == 1)? 0 : 200;
		return "1BFA" + toHex(4 + part) + toHex(data, offs, length);
	}

	/**
	 * Sets bluetooth mode to given link argument.
	 * @param link - integer, least significant 2 bits used. Coding: 3: normal mode (bluetooth is enabled only temporarily after power on, remaining disabled until next power up) 2: receiver mode (bluetooth is always enabled) * 1: bluetooth is enabled after power on, switched back to off after 5 or more minutes of no reception acitivity (key press or received data). 0: bluetooth mode turned off
	 * @return
	 */
	public static String bluetooth(int link) {
		return "1BAE" + "0002" + Escape.toHex(link) + "00";
	}

	public static String printer_PrintModeSetup() {
		return "1BAF" + "09" + "080000000000000000";
	}
	
	public static String printer_SelectFont(int xpos, int width, int height, int fonttype, int rotation, int spacing) {
		return "1BAF" + "05" + "0A" + 
		toHex(xpos) + 
		"000000" + 
		toHex(width) + 
		toHex(height) + 
		toHex(fonttype) + 
		toHex(rotation) + 
		toHex(spacing) + 
		"00";
	}
	
	public static String printer_ClearBuffer() {
		return "1BAF0100";
	}
	
	/**
	 * oddaj sliko iz baze slik
	 * @param x - Horizontal offset. Needs to be multiple of 8. If not so, is rounded.
	 * @param imageNumber - Image number in network slot (0 ... 3), or gloabal number (10 ... 13). Image must already be definded
	 * @return
	 */
	public static String printer_PrintStoredImage(int x, int imageNumber) {
		// x is two bytes followed by two zero bytes. The image number is a single byte.
		return "1BAF1906" + "00" + toHex(x,2) + toHex(0,2)  + toHex(imageNumber);
	}
	
	/**
	 * Create a printjob and print out given text.
	 * @param infotext - Text information on printout
	 * @param buttontext - Text for button for printing.
	 * @return esc commmand
	 */
	public static String printer_PrintOutJob(String infotext, String buttontext) {
		// The length byte counts both characters and the two zero terminators. infotext keeps its
		// CR and LF characters.
		return "1BAF02" + toHex(2 + (infotext.length()) + (buttontext.length()))  + toHex(infotext, false) + "00" + toHex(buttontext) + "00";
	}
	
	public static String printBarcodeCode128(String value) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < value.length(); i+=2) {
			int integer = Integer.parseInt(value.substring(i, i+2));
			data.append(Escape.toHex((char) integer));
		}
		// The value is read as pairs of decimal digits, so it needs an even length and digits
		// only. Otherwise substring or parseInt throws. For "1234", data is "0c22" and dataLength
		// is (4+2)/2 = 3, one more than the payload byte count.
		int dataLength = (data.length()+2) / 2;
		String dataLengthHex = Escape.toHex((char) dataLength);
		String config = "1BAF17" + "14" + "00000000" + "000601020000000032000000000001" + dataLengthHex;
		String print = "1BAF1A" + dataLengthHex + "69" + data + "00";
		
		return config + print;
	}
	
	public static String printer_PrintText(String text) {
		return "1BAF03" + toHex(text.length())  + toHex(text);
	}

	public static String printer_PrintTextLN(String text) {
		// The length byte includes the trailing 0D.
		return "1BAF03" + toHex(1 + text.length())  + toHex(text) + "0D";
	}

	public static String printer_PrintTextRawLN(int data[]) {
		return "1BAF03" + toHex(1 + data.length)  + toHex(data, 0, data.length) + "0D";
	}

	public static String printer_NewLine() {
		return "1BAF03" + "01" + "0D";
	}

	/**
	 * Feed paper.
	 * @param len - length
	 * @return
	 */
	public static String printer_PaperFeed(int len) {
		// Length goes out as two bytes, low first. For example, 300 gives "2c01".
		return "1BAF1B02" + toHex(len) + toHex(len/256);
	}
	
	public static String printer_PrintCharacterSet() {
		StringBuilder str = new StringBuilder(20);
		for (int o = 0; o < 16; o++) {
			for (int i = 0; i<16; i++) {
				str.append((char) (16*o+i));
			}
		}
		return "1BAF03" + toHex(str.length())  + toHex(str.toString()); 
	}
	
	/**
	 * Power button enable / disable
	 * @param mode - Coding: 1 = deactivate power key, 0 = activate power key
	 * @return
	 */
	public static String power_button(int mode) {
		// Only bit 0 is sent.
		mode = mode & 1;
		return "1BB402" + toHex(mode);
	}
	
	/**
	 * Toolbar auto start
	 * @param code0: Disabling or Enabling Auto Start
	 * @param code1: Disabling or Enabling Auto Start
	 * @param code2: Disabling Auto Start
	 * @param code3: Disabling Auto Start
	 * @param code4: If 1, auto slide function is enabled (see function with code 0x89)
	 * @return
	 */
	public static String init_toolbar(int code0, int code1, int code2, int code3, int code4) {
		code0 &= 0xFF;
		code1 &= 0xFF;
		code2 &= 0xFF;
		code3 &= 0xFF;
		code4 &= 0xFF;
		return "1B9D05" + toHex(code0) + toHex(code1) + toHex(code2)+ toHex(code3) + toHex(code4);
	}

	/**
	 * Scancode to key code translation
	 * @param mode - Negative numbers (bit 7 is set, see scancodes table) deactivate keylink translation for all macros
	 * @return
	 */
	public static String keylink_mode(int mode) {
		return "1B96" + toHex(mode);
	}
	
	/**
	 * Pomozno orodje za definiranje def keylink funkcij
	 * @param scancode - VGA key code
	 * @param macroName - name of the macro whose number (address) is used
	 * @return
	 */
	public static String keylink_macro(int scancode, String macroName) {
		// The mode byte is fixed at 2 and followed by the macro number.
		return "1B8F" + toHex(scancode) + toHex(2) /*mode*/ + toHex(MacroManager.getNum(macroName));
	}
	

	/**
	 * Short file directory. Beginning from a specified start position file name, and
up to nine characters of the extension are being dumped to the serial interface.
	 * @return
	 */
	public static String disk_fdir() {
		return "1B9A03";
	}
	
	/**
	 * Open file on ramdisk. 
	 * @param filename - Only five first characters are used. If the filename >= # 0x7f5fbc00, internal files are opened.
	 * @param ext - Nine first characters are used, or - one of the starting positions
	 * @param mode - 0 = Read only, 1 = create/purge and write, 2 = append, 3 = read write
	 * @return
	 */
	public static String disk_fopen(String filename, int ext, int mode) {
		return "1B9A04" + toHex(filename) + toHex(ext) + toHex(mode);
	}
	
	/**
	 * Reads length bytes from file.
	 * @param length - length
	 * @return
	 */
	public static String disk_fread(int length) {
		return "1B9A06" + toHex(length);
	}

	/**
	 * Read from position address. Reads length bytes starting in the file at position
	 * address. Internal files can be read (see disk fopen).
	 * @param address - address
	 * @param length - length
	 * @return
	 */
	public static String disk_fread_abs(int address, int length) {
		// The address is sent as four bytes, low first. The length is one byte.
		return "1B9A08" + toHex(address, 4) + toHex(length);
	}
	
	/**
	 * Writes length bytes to file.
	 * @param data - data
	 * @return
	 */
	public static String disk_fwrite(String data) {
		String hex = toHex(data);
		int len = hex.length() / 2;
		// Up to 128 bytes are accepted, and more throws. The length byte counts the encoded
		// windows-1250 bytes.
		if (len > 128) throw new IllegalArgumentException("Length of data[] array must be less then 128.");
		return "1B9A05" + toHex(len) + hex;
	}
	
	/**
	 * Write to position address. Writes length bytes starting in the file at position
	 * address. Remark: this call cannot define the size of a nonexisting file. Call disk_fwrite
	 * instead.
	 * @param address
	 * @param data
	 * @return
	 */
	public static String disk_fwrite_abs(int address, String data) {
		String hex = toHex(data);
		int len = hex.length() / 2;
		if (len > 128) throw new IllegalArgumentException("Length of data[] array must be less then 128.");
		return "1B9A07" + toHex(address, 4) + toHex(len) + hex;
	}

	private static String set_default_string(int type, String string) {
		// The type byte selects the label: 0 for yes, 1 for no, 2 for ok, 3 for cancel, 5 for
		// multiplier and 6 for delimiter. The length byte counts characters.
		return "1BA5" + toHex(type) + toHex(string.length()) + toHex(string);
	}

	/**
	 * Default text string that specifies characters to be usd for button 'yes' in message boxes.
	 * @param string
	 * @return
	 */
	public static String set_default_yes_string(String string) {
		// Labels are truncated to 8 characters before sending.
		return set_default_string(0, StringUtils.trunc(string, 8));
	}
	
	public static String set_default_no_string(String string) {
		return set_default_string(1, StringUtils.trunc(string, 8));
	}

	public static String set_default_ok_string(String string) {
		return set_default_string(2, StringUtils.trunc(string, 8));
	}

	public static String set_default_cancel_string(String string) {
		return set_default_string(3, StringUtils.trunc(string, 8));
	}

	public static String set_default_multiplier_string(String string) {
		// The multiplier label allows up to 17 characters.
		return set_default_string(5, StringUtils.trunc(string, 17));
	}

	public static String set_default_delimiter_string(String string) {
		// The delimiter is a single character.
		return set_default_string(6, StringUtils.trunc(string, 1));
	}
	
	public static void main(String[] args) {
		System.out.println(toHex(16,2));
		System.out.println(toHex("abc"));
		String str = "1B85433030324e617069746b690D4272657a6b6f662e20206b6176650304433031350Dc8616a690304433031360D4b6176652020656c6974650304433031370D4d6f6e696e206b6176650304433031380D56726fe8692020736f6b6f76690304433031390D46726170656a690304433032300D42656c61206b6176610D42656c61206b617661207320736d6574616e6f0D436170756363696e6f0D446f646174656b206c696d6f6e610D446f646174656b206d6c656b6f0D44766f6a6e61206b6176610D47726f670D4b616b61760D4b616b6176207320736d6574616e6f0D4b6176610D";
		StringBuilder sbuf = new StringBuilder();
		for (int i = 0; i<str.length(); i=i+2) {
			String s = str.substring(i, i+2);
			char ch = (char) Integer.parseInt(s, 16);
			sbuf.append(ch);
		}
		System.out.println(sbuf.toString());
	}

	public static char convertTo1250(char ch) {
		try {
			byte data1[] = ("" + ch).getBytes("windows-1250");
			return (char) (data1[0] & 0xFF);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String system_control_flags(byte flag, byte valueLowByte, byte valueHighByte) {
		return "";
	}
	  

}
