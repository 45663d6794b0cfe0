import brirara.javassessment.Intercessor;

import japa.parser.ast.body.ModifierSet;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies the sample project to target/example/project/, so the tracked files stay as they are,
 * then copies a method from the solution into it and adds a field.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		String project = "target/example/project/";
		Path box = Paths.get(project + "shapes/Box.java");
		Files.createDirectories(box.getParent());
		Files.copy(Paths.get("example/project/shapes/Box.java"), box, StandardCopyOption.REPLACE_EXISTING);
		Intercessor intercessor = new Intercessor(new String[] { project }, new String[] { "example/solution/" });
		// Opening and closing writes the file back and compiles it, so the class can be loaded.
		intercessor.openFile("shapes/Box.java");
		intercessor.closeFile("shapes/Box.java");
		Class<?> cls = new URLClassLoader(new URL[] { new File(project).toURI().toURL() }).loadClass("shapes.Box");
		intercessor.copyMethod(cls, "area");
		intercessor.addField(cls, ModifierSet.PRIVATE, String.class, "label");
		System.out.print(new String(Files.readAllBytes(box)));
	}
	
}
