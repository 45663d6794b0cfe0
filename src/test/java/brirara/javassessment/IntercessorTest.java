/*
 * Tests Intercessor against real files: each test gets fresh project and solution folders, writes
 * sources with Misc.write, compiles them with JavaCompiler so class files sit beside the sources,
 * and loads them through a parentless URLClassLoader. The Class, Field, Method and Parameter
 * objects taken before an edit are handed to Intercessor, and results are checked by reading the
 * project source text or by loading the class again. Refusals are checked by their exact
 * RuntimeException message. Tests that copy from the solution first write the solution file, then
 * call Intercessor.
 */
package brirara.javassessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brirara.javassessment.misc.JavaCompiler;
import brirara.misc.Misc;

import japa.parser.ast.body.ModifierSet;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes project and solution sources into a temporary folder, compiles and loads the
 * project classes as a caller would, edits through Intercessor, then reads the written source and
 * loads the class again.
 */
public class IntercessorTest {
	
	/**
	 * TemporaryFolder creates a new root before each test and deletes it afterwards, so no test
	 * sees another's files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	/**
	 * Ends with a separator, so relative paths such as "shapes/Box.java" are appended directly.
	 */
	private String project;
	private String solution;
	/**
	 * Built fresh for each test over one project and one solution path; fileRefusals builds its
	 * own two-path instance.
	 */
	private Intercessor intercessor;
	
	@Before
	public void setUp() throws Exception {
		// newFolder returns a path without a trailing separator, so one is added for the
		// concatenations below.
		project = temp.newFolder("project").getPath() + File.separator;
		solution = temp.newFolder("solution").getPath() + File.separator;
		intercessor = new Intercessor(new String[] { project }, new String[] { solution });
	}
	
	/**
	 * Writes the source to the path derived from the class name, compiles it with the project root
	 * as classpath and loads it; for "shapes.Box" the file is project plus "shapes/Box.java" where
	 * the separator is a slash.
	 */
	private Class<?> compile(String className, String source) throws Exception {
		File file = new File(project + className.replace('.', File.separatorChar) + ".java");
		Misc.write(file, source, false);
		JavaCompiler.compileFile(project, file);
		return load(className);
	}
	
	/**
	 * The null parent keeps the application classpath out, so only the project folder is searched
	 * for project classes, while java.* still comes from the bootstrap loader.
	 */
	private Class<?> load(String className) throws Exception {
		// A new loader each time, so the class is read from its latest class file.
		return new URLClassLoader(new URL[] { new File(project).toURI().toURL() }, null).loadClass(className);
	}
	
	/**
	 * Writes a solution source relative to the solution root; nothing is compiled in the solution
	 * folder.
	 */
	private void solution(String relativePath, String source) {
		Misc.write(new File(solution + relativePath), source, false);
	}
	
	/**
	 * Returns the project file's current text, decoded with the platform charset.
	 */
	private String read(String relativePath) throws Exception {
		return new String(Files.readAllBytes(new File(project + relativePath).toPath()));
	}
	
	/**
	 * Passes only when the edit throws a RuntimeException whose message equals message exactly.
	 * fail throws an AssertionError, which is not a RuntimeException, so an edit that throws
	 * nothing is not swallowed by the catch.
	 */
	private void assertRefused(String message, Runnable edit) {
		try {
			edit.run();
			fail("Expected: " + message);
		} catch (RuntimeException ex) {
			assertEquals(message, ex.getMessage());
		}
	}
	
	@Test
	public void editsBetweenOpenAndCloseAreWrittenOnClose() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		intercessor.openFile("shapes/Box.java");
		intercessor.addField(box, ModifierSet.PRIVATE, int.class, "width");
		intercessor.addMethod(box, ModifierSet.PUBLIC, void.class, "clear");
		// While the file is open the source on disk does not mention width yet.
		assertFalse(read("shapes/Box.java").contains("width"));
		// Closing writes both edits; the reload then finds the int field and the no-argument
		// method clear.
		intercessor.closeFile("shapes/Box.java");
		box = load("shapes.Box");
		assertEquals(int.class, box.getDeclaredField("width").getType());
		// getDeclaredMethod throws if clear is absent, so no assertion is needed.
		box.getDeclaredMethod("clear");
	}
	
	@Test
	public void addFileCreatesAnEmptyFileInItsPackageFolder() throws Exception {
		// No shapes folder exists yet; the file must be created inside it and left empty.
		intercessor.addFile("shapes/Empty.java");
		assertEquals("", read("shapes/Empty.java"));
	}
	
	@Test
	public void fileRefusals() throws Exception {
		// A second project path makes the path-less addFile and copyFile ambiguous, so both are
		// refused with the same message.
		String other = temp.newFolder("other").getPath() + File.separator;
		Intercessor two = new Intercessor(new String[] { project, other }, new String[] { solution });
		String unnamed = "You should specify which path of the project you want to create the file in";
		assertRefused(unnamed, () -> two.addFile("A.java"));
		assertRefused(unnamed, () -> two.copyFile("A.java"));
		// The solution root is not among the project paths, so using it as the target path is
		// refused.
		assertRefused("The path you have specified is not one of the project", () -> intercessor.addFile(solution, "A.java"));
		// addClass on a file never created fails with the relative path in the message.
		assertRefused("File not found: shapes/Nope.java", () -> intercessor.addClass("shapes/Nope.java", 0, "Nope"));
		// The refused addFile must not have created the file anyway.
		assertFalse(new File(solution + "A.java").exists());
	}
	
	@Test
	public void addClassAndInterface() throws Exception {
		intercessor.addFile("shapes/Kinds.java");
		// Modifiers 0 means package access, so the interface is written with no modifier.
		intercessor.addInterface("shapes/Kinds.java", 0, "Shape");
		intercessor.addClass("shapes/Kinds.java", ModifierSet.PUBLIC, "Kinds");
		String source = read("shapes/Kinds.java");
		assertTrue(source, source.contains("interface Shape {"));
		assertTrue(source, source.contains("public class Kinds {"));
		// The class file beside the source shows the edits were compiled without an openFile and
		// closeFile pair.
		assertTrue(new File(project + "shapes/Kinds.class").exists());
	}
	
	@Test
	public void addAndRemoveGenericTypeParameters() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		// The same Class object, read before any edit, is passed both times; two calls leave two
		// type parameters, so each call appends.
		intercessor.addGenericTypeParameter(box, "T");
		intercessor.addGenericTypeParameter(box, "U");
		assertEquals(2, load("shapes.Box").getTypeParameters().length);
		// One call removes every type parameter, taking the count from 2 to 0.
		intercessor.removeGenericTypeParameters(box);
		assertEquals(0, load("shapes.Box").getTypeParameters().length);
	}
	
	@Test
	public void addImplementAndSetSuperclass() throws Exception {
		Class<?> shape = compile("shapes.Shape", "package shapes; public interface Shape { }");
		Class<?> base = compile("shapes.Base", "package shapes; public class Base { }");
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		// Shape and Base already exist in the project, so the rewritten Box that names them can be
		// recompiled.
		intercessor.addImplement(box, shape);
		intercessor.setSuperclass(box, base);
		box = load("shapes.Box");
		assertEquals("shapes.Shape", box.getInterfaces()[0].getName());
		assertEquals("shapes.Base", box.getSuperclass().getName());
	}
	
	@Test
	public void addFieldWritesInterfaceArrayAndGenericTypesAsJava() throws Exception {
		Class<?> holder = compile("shapes.Holder", "package shapes; public class Holder { java.util.List<String> names; }");
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		// List.class is an interface, and int[].class has the binary name "[I", so these check
		// that both are written as Java source types.
		intercessor.addField(box, ModifierSet.PRIVATE, List.class, "items");
		intercessor.addField(box, ModifierSet.PRIVATE, int[].class, "cells");
		// getGenericType yields a ParameterizedType, whose String argument must survive into Box's
		// source.
		intercessor.addField(box, 0, holder.getDeclaredField("names").getGenericType(), "names");
		box = load("shapes.Box");
		assertEquals(List.class, box.getDeclaredField("items").getType());
		assertEquals(int[].class, box.getDeclaredField("cells").getType());
		assertEquals("java.util.List<java.lang.String>", box.getDeclaredField("names").getGenericType().getTypeName());
	}
	
	@Test
	public void addConstructorWithReflectedParameters() throws Exception {
		Class<?> sizes = compile("shapes.Sizes", "package shapes; public class Sizes { void set(int[] cells, String label) { } }");
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		// The parameters come from another class's method; their names cells and label exist only
		// because JavaCompiler passes -parameters.
		intercessor.addConstructor(box, ModifierSet.PUBLIC, sizes.getDeclaredMethod("set", int[].class, String.class).getParameters());
		// String is written by its full name, java.lang.String.
		assertTrue(read("shapes/Box.java").contains("public Box(int[] cells, java.lang.String label)"));
		load("shapes.Box").getConstructor(int[].class, String.class);
	}
	
	@Test
	public void addMethodWithParameters() throws Exception {
		Class<?> sizes = compile("shapes.Sizes", "package shapes; public class Sizes { void set(int width) { } }");
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { }");
		intercessor.addMethod(box, ModifierSet.PUBLIC, void.class, "resize", sizes.getDeclaredMethod("set", int.class).getParameters());
		// The name width survives from Sizes.set to Box.resize, which needs -parameters on both
		// compiles.
		assertEquals("width", load("shapes.Box").getDeclaredMethod("resize", int.class).getParameters()[0].getName());
	}
	
	@Test
	public void addModifierReplacesTheAccessModifier() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { public static int width; Box() { } public void clear() { } }");
		// The access modifier public is replaced by private while static stays, as PRIVATE |
		// STATIC below shows.
		intercessor.addModifier(box.getDeclaredField("width"), ModifierSet.PRIVATE);
		// FINAL is not an access modifier, so public is kept beside it, giving PUBLIC | FINAL.
		intercessor.addModifier(box, ModifierSet.FINAL);
		// Box() had package access, so PROTECTED is its only modifier afterwards.
		intercessor.addModifier(box.getDeclaredConstructor(), ModifierSet.PROTECTED);
		intercessor.addModifier(box.getDeclaredMethod("clear"), ModifierSet.STATIC);
		box = load("shapes.Box");
		assertEquals(Modifier.PRIVATE | Modifier.STATIC, box.getDeclaredField("width").getModifiers());
		assertEquals(Modifier.PUBLIC | Modifier.FINAL, box.getModifiers());
		assertEquals(Modifier.PROTECTED, box.getDeclaredConstructor().getModifiers());
		assertEquals(Modifier.PUBLIC | Modifier.STATIC, box.getDeclaredMethod("clear").getModifiers());
	}
	
	@Test
	public void removeFieldsConstructorsAndMethods() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { int width; Box(int width) { } void clear() { } }");
		// Each remove call takes the Class read before any edit.
		intercessor.removeFields(box);
		intercessor.removeConstructors(box);
		intercessor.removeMethods(box);
		box = load("shapes.Box");
		assertEquals(0, box.getDeclaredFields().length);
		assertEquals(0, box.getDeclaredMethods().length);
		// With all constructors removed, Java supplies the default Box(), so
		// getDeclaredConstructor must find it.
		box.getDeclaredConstructor();
	}
	
	@Test
	public void setTypeOfFieldMethodAndParameter() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { int width; int scaled(int factor) { return 0; } }");
		intercessor.setType(box.getDeclaredField("width"), long.class);
		intercessor.setType(box.getDeclaredMethod("scaled", int.class), long.class);
		// The stale class still reports scaled(int), so the parameter is found there; after the
		// edit the method is only found as scaled(double).
		intercessor.setType(box.getDeclaredMethod("scaled", int.class).getParameters()[0], double.class);
		box = load("shapes.Box");
		assertEquals(long.class, box.getDeclaredField("width").getType());
		assertEquals(long.class, box.getDeclaredMethod("scaled", double.class).getReturnType());
	}
	
	@Test
	public void setNameOfClassFieldMethodAndParameter() throws Exception {
		// Box is package-private, so it can be renamed to Crate while staying in Box.java.
		Class<?> box = compile("shapes.Box", "package shapes; class Box { int width; void scale(int factor) { } }");
		// Every rename takes members of the Class read before any edit.
		intercessor.setName(box.getDeclaredMethod("scale", int.class).getParameters()[0], "times");
		intercessor.setName(box.getDeclaredField("width"), "height");
		intercessor.setName(box.getDeclaredMethod("scale", int.class), "grow");
		intercessor.setName(box, "Crate");
		// The renamed class compiles to Crate.class, so it is loaded by its new name.
		Class<?> crate = load("shapes.Crate");
		crate.getDeclaredField("height");
		assertEquals("times", crate.getDeclaredMethod("grow", int.class).getParameters()[0].getName());
	}
	
	@Test
	public void copyFileCreatesTheMissingProjectFile() throws Exception {
		// Only the solution holds Circle.java; the project has no such file yet.
		solution("shapes/Circle.java", "package shapes; import java.util.List; public class Circle { List<String> labels; }");
		intercessor.copyFile("shapes/Circle.java");
		// The solution's imports are carried over with the class.
		assertTrue(read("shapes/Circle.java").contains("import java.util.List;"));
		load("shapes.Circle").getDeclaredField("labels");
	}
	
	@Test
	public void copyFieldsReplacesAddsAndRemoves() throws Exception {
		// old exists only in the project, height only in the solution, and width in both with
		// different values.
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { int old; int width; }");
		solution("shapes/Box.java", "package shapes; public class Box { int height = 2; int width = 3; }");
		// old has no solution counterpart; the count of 2 afterwards shows it is removed.
		intercessor.copyField(box, "old");
		intercessor.copyField(box.getDeclaredField("width"));
		intercessor.copyField(box, "height");
		// height is placed before width as in the solution, with the written source's blank line
		// and four-space indent.
		assertTrue(read("shapes/Box.java").contains("int height = 2;\n\n    int width = 3;"));
		assertEquals(2, load("shapes.Box").getDeclaredFields().length);
		intercessor.removeFields(box);
		// After all fields are removed, copying them all brings both back.
		intercessor.copyFields(box);
		assertEquals(2, load("shapes.Box").getDeclaredFields().length);
	}
	
	@Test
	public void copyConstructorsFromTheSolution() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { int width; }");
		solution("shapes/Box.java", "package shapes; public class Box { int width; Box() { width = 1; } Box(int width) { this.width = width; } }");
		// copyConstructors adds both solution constructors; the two single copies that follow
		// leave the count at 2, so none is duplicated.
		intercessor.copyConstructors(box);
		// The int constructor is looked up on a reloaded class, since the first Box declared none.
		intercessor.copyConstructor(load("shapes.Box").getDeclaredConstructor(int.class));
		intercessor.copyConstructor(box);
		assertEquals(2, load("shapes.Box").getDeclaredConstructors().length);
	}
	
	@Test
	public void copyMethodsFromTheSolution() throws Exception {
		Class<?> box = compile("shapes.Box", "package shapes; public class Box { public int area() { return 0; } }");
		solution("shapes/Box.java", "package shapes; public class Box { public int area() { return 6; } public int side(int n) { return n; } }");
		// The area body is replaced, so a fresh instance returns 6 instead of 0.
		intercessor.copyMethod(box.getDeclaredMethod("area"));
		// side exists only in the solution and is found by name and parameter types.
		intercessor.copyMethod(box, "side", int.class);
		box = load("shapes.Box");
		// newInstance uses the implicit no-argument constructor of the reloaded class.
		assertEquals(6, box.getMethod("area").invoke(box.newInstance()));
		intercessor.removeMethods(box);
		intercessor.copyMethods(box);
		assertEquals(2, load("shapes.Box").getDeclaredMethods().length);
	}
	
	@Test
	public void copyClassAndInterfaceFromTheSolution() throws Exception {
		// Kinds.java also holds a package-private Other, which must survive the copies.
		compile("shapes.Kinds", "package shapes; class Other { } public class Kinds { }");
		solution("shapes/Kinds.java", "package shapes; interface Shape { } public class Kinds implements Shape { int sides; }");
		// The interface is copied first, so Shape exists when the class implementing it is
		// recompiled.
		intercessor.copyInterface("shapes/Kinds.java", "Shape");
		intercessor.copyClass("shapes/Kinds.java", load("shapes.Kinds"));
		Class<?> kinds = load("shapes.Kinds");
		assertEquals("shapes.Shape", kinds.getInterfaces()[0].getName());
		kinds.getDeclaredField("sides");
		// Other still loads, so copying Kinds left the rest of the file in place.
		load("shapes.Other");
	}
	
	@Test
	public void addImplementGenericTypeTakesTheClassTypeVariable() throws Exception {
		Class<?> container = compile("shapes.Container", "package shapes; public interface Container<E> { }");
		Class<?> shape = compile("shapes.Shape", "package shapes; public interface Shape { }");
		Class<?> box = compile("shapes.Box", "package shapes; public class Box<T> { }");
		// Box first implements Container raw.
		intercessor.addImplement(box, container);
		box = load("shapes.Box");
		// Box is reloaded so the Class passed already implements Container; its type variable T
		// becomes Container's type argument.
		intercessor.addImplementGenericType(box, container, box.getTypeParameters()[0]);
		assertTrue(read("shapes/Box.java").contains("implements shapes.Container<T>"));
		assertEquals("shapes.Container<T>", load("shapes.Box").getGenericInterfaces()[0].getTypeName());
		Class<?> refused = box;
		// Shape is not among Box's interfaces, so the call is refused with both full class names.
		assertRefused("Class shapes.Box does not implement shapes.Shape", () -> intercessor.addImplementGenericType(refused, shape, refused.getTypeParameters()[0]));
		// Nothing is left open, so the next edit is written at once.
		intercessor.addField(box, 0, int.class, "size");
		// The field appears on disk right after the refused call.
		assertTrue(read("shapes/Box.java").contains("int size;"));
	}
	
}
