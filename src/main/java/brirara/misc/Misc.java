package brirara.misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Misc {
	
	public static void write(File file, String text, boolean append) {
		// A new file may sit in a package folder that does not exist yet.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, append)) {
			writer.write(text);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
}
