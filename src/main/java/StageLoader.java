import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the enemy table (/tables.txt) and the ten stages (/stages.txt), plain UTF-8 text, one
 * entry a line; lines starting with # are comments. A table line is an enemy type: hp, speed,
 * score, size, frames between shots (0 never). A stage starts with "S length" and holds
 * "D portrait side speaker text" opening lines (speaker null for none), "E time type x" spawns
 * in time order and "P kind ..." its drops (0 firepower, 1 bonus card).
 */
public final class StageLoader {

	static int[][] tables;
	static int[] lengths = new int[10];
	static Vector[] spawns = new Vector[10];
	static Vector[] dialogs = new Vector[10];
	static int[][] drops = new int[10][];

	static void loadTables()
	{
		Vector lines = read("/tables.txt");
		tables = new int[lines.size()][];
		for (int i = 0; i < tables.length; i++) {
			// Row i comes from the i-th line that is not a comment, and every field must parse as
			// an int.
			tables[i] = numbers(fields((String)lines.elementAt(i), 99), 0);
		}
	}

	static void loadStages()
	{
		Vector lines = read("/stages.txt");
		int stage = -1;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			// A D line is cut into five fields so its text keeps its spaces. Other lines split at
			// every space.
			String[] f = fields(line, line.charAt(0) == 'D' ? 5 : 99);
			switch (line.charAt(0)) {
			case 'S':
				// Stages are numbered by their S lines in file order. The file holds at most ten
				// and must open one before any D, E or P line.
				stage++;
				lengths[stage] = Integer.parseInt(f[1]);
				spawns[stage] = new Vector();
				dialogs[stage] = new Vector();
				drops[stage] = new int[0];
				break;
			case 'D':
				dialogs[stage].addElement(new String[] { f[1], f[2], f[3], f[4] });
				break;
			case 'E':
				// A spawn keeps the fields after the E, as {time, type, x}.
				spawns[stage].addElement(numbers(f, 1));
				break;
			case 'P':
				// A later P line in the same stage replaces the earlier drops.
				drops[stage] = numbers(f, 1);
				break;
			default:
				break;
			}
		}
	}

	/** The non-empty lines that are not comments. */
	private static Vector read(String path)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = StageLoader.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			for (int c = reader.read(); ; c = reader.read()) {
				// End of input closes the last line too, so a file without a final newline loses
				// nothing.
				if (c == -1 || c == '\n') {
					// trim also drops the carriage return of a CRLF line.
					String text = line.toString().trim();
					if (text.length() > 0 && text.charAt(0) != '#') {
						lines.addElement(text);
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else {
					line.append((char)c);
				}
			}
			reader.close();
		} catch (Exception e) {
			System.out.println("cannot read " + path + ": " + e);
		}
		return lines;
	}

	/** Splits at spaces into at most max fields, the last taking the rest. */
	private static String[] fields(String line, int max)
	{
		Vector parts = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			// Once max-1 fields are taken, the rest becomes the last one: fields("D 1 0 null Hi
			// there", 5) ends with "Hi there". Runs of spaces make no empty fields.
			if (end < 0 || parts.size() == max - 1) {
				end = line.length();
			}
			if (end > start) {
				parts.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static int[] numbers(String[] f, int from)
	{
		int[] n = new int[f.length - from];
		for (int i = 0; i < n.length; i++) {
			n[i] = Integer.parseInt(f[from + i]);
		}
		return n;
	}
}
