/*
 * Parses a line of the form Name key(value) key(value) into a Command, scanning left to right with
 * the single cursor pos. The name and keys are letter-only, values may use backslash escapes, and
 * each pair goes to Command.putParam. Any deviation throws a RuntimeException whose message is the
 * input followed by the cursor position.
 */
package protocol;

public class CommandParser {

	private String input = null; //входная строка, состоящая из команды с параметрами
	private Command command = null; //текущая команда
	private int pos = 0; 
	// позиция (номер текущего символа самой левой строчки, не обработанной еще парсером)

	public CommandParser(String input, Command command) {
		this.input = input;
		this.command = command;
		pos = 0;
	}

	/**
	 * For example, St id(a) st(on) yields name St with parameters id=a and st=on. A bare name or
	 * trailing spaces are accepted.
	 */
	public void parse() throws RuntimeException {
		command.setName(readName());
		skipSpaces();
		while (!atEnd()) {
			parseParam();
			skipSpaces();
		}
	}

	public String readName() {
		int startPos = pos;
		while (!atEnd() && isLetter(input.charAt(pos))) {
			pos++;
		}
		return input.substring(startPos, pos);
	}

	//параметр - это кеу(вал)
	public void parseParam() throws RuntimeException {
		String key = readKey();
		expect('(');
		String value = readValue();
		expect(')');
		command.putParam(key, value);
	}

	//проверяет, на месте ли ожидаемый символ
	public void expect(char c) throws RuntimeException {
		if (input.charAt(pos) == c) {
			pos++;
		} else {
			throw new RuntimeException(input + "; n=" + pos);
		}
	}

	//читает имя ключа
	public String readKey() throws RuntimeException {
		int startPos = pos;
		while (true) {
			if (input.charAt(pos) == '(') {
				break;
			}
			if (!isLetter(input.charAt(pos))) {
				System.out.println(pos);
				throw new RuntimeException(input + "; n=" + pos);
			}
			pos++;
			if (atEnd()) {
				throw new RuntimeException(input + "; n=" + pos);
			}
		}
		return input.substring(startPos, pos);
	}

	//читает строку до ")"
	public String readValue() throws RuntimeException {
		String value = "";
		if (atEnd()) {
			throw new RuntimeException(input + "; n=" + pos);
		}
		while (true) {
			if (input.charAt(pos) == ')') {
				break;
			}
			if (input.charAt(pos) == '\\') {
				pos++;
				if (atEnd()) {
					throw new RuntimeException(input + "; n=" + pos);
				}
				switch (input.charAt(pos)) {
				case '(':
					value += '(';
					break;
				case ')':
					value += ')';
					break;
				case '\\':
					value += '\\';
					break;
				case 'n':
					value += '\n';
					break;
				case 'r':
					value += '\r';
					break;
				default:
					throw new RuntimeException(input + "; n=" + pos);
				}
			} else {
				value += input.charAt(pos);
			}
			pos++;
			if (atEnd()) {
				throw new RuntimeException(input + "; n=" + pos);
			}
		}
		return value;
	}

	/**
	 * Requires a space or the end of input, so parameters must be separated. In St id(1)nick(x),
	 * this throws with n=8 at the letter n.
	 */
	public void skipSpaces() throws RuntimeException {
		if (atEnd()) {
			
		} else if (!isSpace(input.charAt(pos))) {
			throw new RuntimeException(input + "; n=" + pos);
		}
		while (!atEnd() && isSpace(input.charAt(pos))) {
			pos++;
		}
	}

	private boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	
	private boolean isSpace(char c) {
		return c == ' ';
	}
	
	private boolean atEnd() {
		return pos >= input.length();
	}
}
