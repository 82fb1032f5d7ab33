/*
 * Holds one parsed protocol line: a name from a fixed list plus typed parameters. The constructor
 * hands the input to CommandParser, which calls setName and putParam back on this object, so
 * malformed input surfaces as a RuntimeException from the constructor. putParam converts each
 * value by parameter name into a Byte, Integer, String, Character or Boolean, and the typed
 * getters cast it back. Static helpers escape text for the same syntax, XOR it with a key and
 * write characters as four hex digits.
 */
package protocol;

import java.util.Hashtable;

public class Command {

  private static char[] hexDigits = {
  '0', '1', '2', '3','4', '5', '6', '7','8', '9', 'A', 'B','C', 'D', 'E', 'F'};

	/**
	 * setName accepts only these exact, case-sensitive names. Any other name is rejected,
	 * including the empty name read from a line that does not start with a letter.
	 */
	private String[] knownNames = {
		"Id", "Transp", "Auth", "Cle", "St", "Msg", "Err", "Fail", "Nop"
	};	
	private String name = null;
	private Hashtable params = new Hashtable();

	public Command(String input) throws RuntimeException {
		new CommandParser(input, this).parse();
	}

	public void setName(String name) {
		if (!isKnownName(name)) {
			throw new IllegalArgumentException(
					"Invalid command name: " + name);
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

    /**
     * Each char becomes four hex digits, so the output is four times the input length; for
     * example, A (code 65) gives 0041.
     */
    public static String toHex(String text) {
        StringBuffer data = new StringBuffer("");

        for (int i=0; i<text.length(); i++) {
            int code = text.charAt(i);

            data.append(hex4(code));
        }

        return data.toString();
    }

  /**
   * Takes digits from most significant to least by dividing by 4096, 256 and 16. For example, 255
   * gives 0, 0, then 255/16=15 as F and remainder 15 as F, so the result is 00FF. It expects 0 to
   * 65535, which covers any char.
   */
  public static String hex4(int code) {
        char ch1;
        char ch2;
        char ch3;
        char ch4;

        int n = code;
        ch1 = hexDigits[n/(16*16*16)];
        n = n % (16*16*16);
        ch2 = hexDigits[n/(16*16)];
        n = n % (16*16);
        ch3 = hexDigits[n/(16)];
        n = n % (16);
        ch4 = hexDigits[n];

        return "" + ch1 + ch2 + ch3 + ch4;
  }

    /**
     * Key characters are reused cyclically; a 5-char text with a 2-char key uses key positions
     * 0,1,0,1,0. Applying it twice with the same key restores the text. The key must be non-empty
     * whenever the text is.
     */
    public static String xor(String text, String key) {
        int shift = 0;

        StringBuffer data = new StringBuffer();
        for (int i=0; i<text.length(); i++) {
            data.append((char) (text.charAt(i) ^ key.charAt(shift))) ;
            shift = (shift + 1) % key.length();
        }

        return data.toString();
    }

    /**
     * Produces exactly the escapes that CommandParser.readValue decodes, so an escaped value
     * placed inside key(...) parses back to the original; for example, a(b) becomes a\(b\).
     */
    public static String escape(String text) {
        StringBuffer data = new StringBuffer("");

        for (int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);

            switch (ch) {
                case '\n': data.append("\\n"); break;
                case '\r': data.append("\\r"); break;

                case '\\': data.append("\\\\"); break;
                case '(': data.append("\\("); break;
                case ')': data.append("\\)"); break;

                default: data.append(ch);
            }
        }

        return data.toString();
    }

	private boolean isIntParam(String param) {
		return "prt".equals(param) || "cnwdt".equals(param) ||
            "cnhgt".equals(param) || "clrs".equals(param);
	}
	
	
	private boolean isEmuParam(String param) {
		return "emu".equals(param) || "plug".equals(param);
	}
	
	private boolean isCodeParam(String param) {
		return "code".equals(param);
	}

	private boolean isTrParam(String param) {
		return "tr".equals(param);
	}

	private boolean isStringParam(String param) {
		return "id".equals(param) || "nick".equals(param) || "lgn".equals(param) ||
               "ver".equals(param) || "text".equals(param) || "pwd".equals(param) ||
               "prop".equals(param) || "trlst".equals(param) || "hst".equals(param) ||
               "desc".equals(param) || "msg".equals(param) || "plt".equals(param) ||
               "prf".equals(param) || "enc".equals(param) || "loc".equals(param) ||
               "conf".equals(param) || "cmd".equals(param) || "st".equals(param) ||
               "rsn".equals(param) || "inst".equals(param) || "sid".equals(param);
	}

	/**
	 * The name alone decides the type. code must parse as a byte (-128 to 127), and prt, cnwdt,
	 * cnhgt and clrs must parse as an int. tr keeps only its first char, and emu and plug are true
	 * only for exactly "true". A repeated name overwrites the earlier value, and an unknown name
	 * throws IllegalArgumentException. Bad numbers and an empty tr value are rethrown with the
	 * value and n=0.
	 */
	public void putParam(String paramName, String paramValue) throws RuntimeException {
		try {
			if (isCodeParam(paramName)) {
				byte code = Byte.parseByte(paramValue);
				params.put(paramName, new Byte(code));
			} else if (isIntParam(paramName)) {
				params.put(paramName, Integer.valueOf(paramValue));
			} else if (isStringParam(paramName)) {
				params.put(paramName, paramValue);
			} else if (isTrParam(paramName)) {
				params.put(paramName, new Character(paramValue.charAt(0)));
			} else if (isEmuParam(paramName)) {
				params.put(paramName, new Boolean(paramValue.equals("true")));
			} else {
				throw new IllegalArgumentException(
					"Unsupported param name: " + paramName);
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException(paramValue + "; n=" + 0);
		} catch (StringIndexOutOfBoundsException e) {
			throw new RuntimeException(paramValue + "; n=" + 0);
		}
	}

	public Object getParam(String paramName) {
		return params.get(paramName);
	}
	
	private boolean isKnownName(String name) {
		for (int i = 0; i < knownNames.length; i++) {
			String knownName = knownNames[i];
			if (knownName.equals(name))	{
				return true;
			}
		}
		return false;
	}
	
	public boolean hasParam(String paramName) {
		return params.containsKey(paramName) && params.get(paramName) != null;
	}
	
	public String getId()	throws IllegalArgumentException{
		return requireString("id");
	}

	public char getTr()	throws IllegalArgumentException{
		return requireChar("tr");
	}

    public String getSt()	throws IllegalArgumentException{
        return requireString("st");
    }

    public String getNick()	throws IllegalArgumentException{
        return requireString("nick");
    }

    public byte getCode()	throws IllegalArgumentException{
        return requireByte("code");
    }

    public String getText()	throws IllegalArgumentException{
        return requireString("text");
    }

    public String getDesc()	throws IllegalArgumentException{
        return requireString("desc");
    }

    public String getRsn()	throws IllegalArgumentException{
        return requireString("rsn");
    }

    public String getInst()	throws IllegalArgumentException{
        return requireString("inst");
    }

    public String getSid()	throws IllegalArgumentException{
        return requireString("sid");
    }
	
	/**
	 * Each public getter pairs its name with the type putParam stores for that name, so the casts
	 * here match.
	 */
	private String requireString(String paramName) throws IllegalArgumentException  {
		if (hasParam(paramName)) {
			return (String)getParam(paramName);
		} else {
			throw new IllegalArgumentException("Paremer not set"
					+ ": paramName=" + paramName);
		}
	}

	private byte requireByte(String paramName) throws IllegalArgumentException  {
		if (hasParam(paramName)) {
			return ((Byte)getParam(paramName)).byteValue();
		} else {
			throw new IllegalArgumentException("Paremer not set"
					+ ": paramName=" + paramName);
		}
	}
	
	private char requireChar(String paramName) throws IllegalArgumentException {
		if (hasParam(paramName)) {
			return ((Character)getParam(paramName)).charValue();
		} else {
			throw new IllegalArgumentException("Paremer not set"
					+ ": paramName=" + paramName);
		}
	}
}
