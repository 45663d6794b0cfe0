package brirara.javassessment.misc;

import java.io.File;

import javax.tools.ToolProvider;

public class JavaCompiler {
	
	public static void compileFile(String classpath, File file) {
		// No -d, so the class files land beside the source, inside the project paths that form the
		// classpath. -parameters keeps the parameter names that reflection hands back to callers.
		// Errors are printed by the compiler, not thrown: the edit is already written.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-parameters", "-classpath", classpath, file.getPath());
	}
	
}
