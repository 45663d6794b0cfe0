/*
 * Edits Java source files by parsing each into a syntax tree, changing declarations found through
 * reflection objects or names, then writing the tree back as text and compiling it with the
 * project directories as classpath. Each public edit locates the file, reuses a tree cached by
 * openFile or parses a fresh one, applies the change and, if it parsed the tree itself, writes and
 * compiles at once; a cached tree reaches disk only when closeFile runs. Copy methods parse the
 * same relative path under the solution directories and move declarations from that tree into the
 * project tree, matching members by name and by parameter simple names.
 */
package brirara.javassessment;

import brirara.javassessment.misc.JavaCompiler;
import brirara.misc.Misc;

import japa.parser.JavaParser;
import japa.parser.ast.Comment;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.ImportDeclaration;
import japa.parser.ast.PackageDeclaration;
import japa.parser.ast.TypeParameter;
import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.ModifierSet;
import japa.parser.ast.body.TypeDeclaration;
import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.body.VariableDeclaratorId;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.type.ClassOrInterfaceType;
import japa.parser.ast.type.PrimitiveType;
import japa.parser.ast.type.Type;
import japa.parser.ast.type.VoidType;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.TypeVariable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Intercessor {
	
	/**
	 * Project directories, searched in array order by getFile. Each is used as a plain text
	 * prefix, so "src/" with "pkg/A.java" gives "src/pkg/A.java"; a directory without a trailing
	 * separator runs straight into the relative path.
	 */
	private final String[] projectPaths;
	/**
	 * Solution directories, only read: copy methods parse files here, and this class never writes
	 * into them.
	 */
	private final String[] solutionPaths;
	/**
	 * Project directories joined by the platform path separator, fixed at construction and passed
	 * to every compile in closeCompilationUnit.
	 */
	private final String classpath;
	
	/**
	 * Trees opened by openFile, keyed by the project file's path string. A present key means the
	 * file is open: edits change the cached tree in place and nothing reaches disk until
	 * closeFile. Every edit method looks here first to decide whether it must write and compile by
	 * itself.
	 */
	private final Map<String, CompilationUnit> compilationUnits = new Hashtable<>();
	
	public Intercessor(String[] projectPaths, String[] solutionPaths) {
		this.projectPaths = projectPaths;
		this.solutionPaths = solutionPaths;
		// Must come after the projectPaths assignment, which getClasspath reads.
		this.classpath = getClasspath();
	}
	
	private String getClasspath() {
		String result = "";
		for (String path : projectPaths) {
			result += path + File.pathSeparator;
		}
		// Example with paths "a/" and "b/" on a system using ':': the loop builds "a/:b/:", and
		// the trailing separator is cut to give "a/:b/". An empty array gives an empty classpath
		// and skips the trim.
		if (!result.isEmpty()) {
			result = result.substring(0, result.length() - File.pathSeparator.length());
		}
		return result;
	}
	
	/**
	 * Accepts only a path equal, character for character, to one of projectPaths, so "proj" and
	 * "proj/" differ. Runs before anything is written under a caller-supplied directory.
	 */
	private void checkProjectPath(String projectPath) {
		for (String path : projectPaths) {
			if (path.equals(projectPath)) {
				return;
			}
		}
		throw new RuntimeException("The path you have specified is not one of the project");
	}
	
	
	
	// Name
	
	private String getClassName(String qualifiedName) {
		// Text after the last dot: "java.util.List" gives "List". With no dot, lastIndexOf is -1
		// and the whole string comes back.
		return qualifiedName.substring(qualifiedName.lastIndexOf(".") + 1);
	}
	
	// File
	
	private File getFile(String[] directories, String relativePath) {
		// Returns the first directory, in array order, where the joined path exists, so when two
		// directories hold the same relative path the earlier one wins. No separator is inserted
		// between directory and path.
		for (String directory : directories) {
			File file = new File(directory + relativePath);
			if (file.exists()) {
				return file;
			}
		}
		throw new RuntimeException("File not found: " + relativePath);
	}
	
	private File getFile(Source source, String relativePath) {
		// Project directories are where edits land; solution directories are only read by the copy
		// methods.
		if (source == Source.Project) {
			return getFile(projectPaths, relativePath);
		} else {
			return getFile(solutionPaths, relativePath);
		}
	}
	
	private File getFile(Source source, Class clazz) {
		// Builds the source path from the class's binary name: "pkg.Foo" becomes "pkg/Foo.java"
		// where the separator is '/'.
		String path = clazz.getName().replace('.', File.separatorChar);
		return getFile(source, path + ".java");
	}
	
	private File getFile(Source source, Field field) {
		// A field, executable or parameter is always edited in the file of its declaring class.
		return getFile(source, field.getDeclaringClass());
	}
	
	private File getFile(Source source, Executable executable) {
		return getFile(source, executable.getDeclaringClass());
	}
	
	private File getFile(Source source, Constructor constructor) {
		// The cast selects the Executable overload; without it overload resolution would pick this
		// same method and recurse without end.
		return getFile(source, (Executable) constructor);
	}
	
	private File getFile(Source source, Method method) {
		// Same cast as for constructors, so this method does not call itself.
		return getFile(source, (Executable) method);
	}
	
	private File getFile(Source source, java.lang.reflect.Parameter parameter) {
		// Goes through the declaring constructor or method to reach its class's file.
		return getFile(source, parameter.getDeclaringExecutable());
	}
	
	// CompilationUnit
	
	public void openFile(String relativePath) {
		// Parses the project file and caches its tree, so the edits that follow gather in memory
		// until closeFile. Calling it on a file already open replaces the cached tree with a new
		// parse from disk, dropping changes not yet closed.
		File file = getFile(Source.Project, relativePath);
		createCompilationUnit(file);
	}
	
	public void closeFile(String relativePath) {
		// The path must resolve to the same project file as in openFile, because the cache key is
		// that file's path.
		File file = getFile(Source.Project, relativePath);
		closeCompilationUnit(file);
	}
	
	private CompilationUnit getCompilationUnit(File file) {
		// Null means the file is not open; edit methods then parse, edit and close on their own.
		String key = file.getPath();
		return compilationUnits.get(key);
	}
	
	private CompilationUnit openCompilationUnit(File file) {
		try {
			// A parse failure is printed and turned into null rather than thrown.
			return JavaParser.parse(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private CompilationUnit createCompilationUnit(File file) {
		// Caches the tree even for an edit that did not open the file, because
		// closeCompilationUnit takes the tree it writes out of the cache.
		try {
			String key = file.getPath();
			CompilationUnit cu = openCompilationUnit(file);
			// If parsing failed, putting null into the Hashtable throws NullPointerException. The
			// catch below turns it into an error for the caller, and nothing is cached.
			compilationUnits.put(key, cu);
			return cu;
		} catch (Exception ex) {
			// Only the file path is reported; the cause is not attached to the new exception.
			throw new RuntimeException("Could not parse " + file.getPath());
		}
	}
	
	private void closeCompilationUnit(File file) {
		// Expects the file to be open: the tree is taken out of the cache, written to the file as
		// the text of its toString, then compiled with the project classpath. Removing first means
		// the file counts as closed even if writing or compiling throws.
		String key = file.getPath();
		CompilationUnit cu = compilationUnits.remove(key);
		Misc.write(file, cu.toString(), false);
		JavaCompiler.compileFile(classpath, file);
	}
	
	// BodyDeclaration
	
	private ClassOrInterfaceDeclaration getClass(CompilationUnit cu, Class cls) {
		// Class.getName gives the qualified name; only its simple part is compared.
		return getClass(cu, cls.getName());
	}
	
	private ClassOrInterfaceDeclaration getClass(CompilationUnit cu, String className) {
		// Looks only at top-level types and only at classes, comparing the simple name after the
		// last dot, so "a.Foo" and "b.Foo" both find a class Foo. Returns null when nothing
		// matches; the member helpers below call getMembers on the result directly, so they
		// require a match.
		List<TypeDeclaration> types = cu.getTypes();
		String simpleClassName = getClassName(className);
		for (TypeDeclaration type : types) {
			if (!(type instanceof ClassOrInterfaceDeclaration)) {
				continue;
			}
			ClassOrInterfaceDeclaration classOrInterface = (ClassOrInterfaceDeclaration) type;
			if (classOrInterface.isInterface()) {
				continue;
			}
			if (classOrInterface.getName().equals(simpleClassName)) {
				return classOrInterface;
			}
		}
		return null;
	}
	
	private ClassOrInterfaceDeclaration getInterface(CompilationUnit cu, Class cls) {
		return getInterface(cu, cls.getName());
	}
	
	private ClassOrInterfaceDeclaration getInterface(CompilationUnit cu, String className) {
		List<TypeDeclaration> types = cu.getTypes();
		// Same search as getClass but keeps only interfaces, so a class and an interface sharing
		// one name are told apart by kind.
		String interfaceName = className.substring(className.lastIndexOf(".") + 1);
		for (TypeDeclaration type : types) {
			if (!(type instanceof ClassOrInterfaceDeclaration)) {
				continue;
			}
			ClassOrInterfaceDeclaration classOrInterface = (ClassOrInterfaceDeclaration) type;
			if (!classOrInterface.isInterface()) {
				continue;
			}
			if (classOrInterface.getName().equals(interfaceName)) {
				return classOrInterface;
			}
		}
		return null;
	}
	
	private List<FieldDeclaration> getFields(CompilationUnit cu, Class cls) {
		return getFields(cu, cls.getName());
	}
	
	@SuppressWarnings("unchecked")
	private List<FieldDeclaration> getFields(CompilationUnit cu, String className) {
		// Collects the class's field declarations in source order; a null member list yields an
		// empty result.
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		List<FieldDeclaration> fields = new LinkedList<>();
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof FieldDeclaration)) {
				continue;
			}
			fields.add((FieldDeclaration) bodyDec);
		}
		return fields;
	}
	
	private FieldDeclaration getField(CompilationUnit cu, Field field) {
		return getField(cu, field.getDeclaringClass(), field.getName());
	}
	
	private FieldDeclaration getField(CompilationUnit cu, Class cls, String fieldName) {
		return getField(cu, cls.getName(), fieldName);
	}
	
	@SuppressWarnings("unchecked")
	private FieldDeclaration getField(CompilationUnit cu, String className, String fieldName) {
		// Returns the whole declaration holding the named variable: for "int a, b;" asking for b
		// gives the declaration of both, so changing its modifiers or type changes a as well.
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof FieldDeclaration)) {
				continue;
			}
			FieldDeclaration field = (FieldDeclaration) bodyDec;
			for (VariableDeclarator ver : field.getVariables()) {
				if (!ver.getId().getName().equals(fieldName)) {
					continue;
				}
				return field;
			}
		}
		return null;
	}
	
	private VariableDeclarator getFieldVariable(CompilationUnit cu, Field field) {
		return getFieldVariable(cu, field.getDeclaringClass(), field.getName());
	}
	
	private VariableDeclarator getFieldVariable(CompilationUnit cu, Class cls, String fieldName) {
		return getFieldVariable(cu, cls.getName(), fieldName);
	}
	
	@SuppressWarnings("unchecked")
	private VariableDeclarator getFieldVariable(CompilationUnit cu, String className, String fieldName) {
		// Same search as getField but returns the single declarator, so a rename through it
		// touches only the named variable in "int a, b;".
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof FieldDeclaration)) {
				continue;
			}
			FieldDeclaration field = (FieldDeclaration) bodyDec;
			for (VariableDeclarator ver : field.getVariables()) {
				if (!ver.getId().getName().equals(fieldName)) {
					continue;
				}
				return ver;
			}
		}
		return null;
	}
	
	private List<ConstructorDeclaration> getConstructors(CompilationUnit cu, Class cls) {
		return getConstructors(cu, cls.getName());
	}
	
	@SuppressWarnings("unchecked")
	private List<ConstructorDeclaration> getConstructors(CompilationUnit cu, String className) {
		// All constructors in source order; unlike getConstructor, parameters are not looked at.
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		List<ConstructorDeclaration> constructors = new LinkedList<>();
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof ConstructorDeclaration)) {
				continue;
			}
			ConstructorDeclaration constructor = (ConstructorDeclaration) bodyDec;
			constructors.add(constructor);
		}
		return constructors;
	}
	
	private ConstructorDeclaration getConstructor(CompilationUnit cu, Constructor constructor) {
		return getConstructor(cu, constructor.getDeclaringClass(), constructor.getParameterTypes());
	}
	
	private ConstructorDeclaration getConstructor(CompilationUnit cu, Class cls, Class ... paramTypes) {
		return getConstructor(cu, cls.getName(), paramTypes);
	}
	
	@SuppressWarnings("unchecked")
	private ConstructorDeclaration getConstructor(CompilationUnit cu, String className, Class ... paramTypes) {
		// First constructor whose parameter count and per-position simple type names equal
		// paramTypes, as checkParams decides; null if none does.
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof ConstructorDeclaration)) {
				continue;
			}
			ConstructorDeclaration constructor = (ConstructorDeclaration) bodyDec;
			List<japa.parser.ast.body.Parameter> constructorParams = constructor.getParameters();
			// A null parameter list stands for no parameters, so a no-argument constructor matches
			// an empty paramTypes.
			if (constructorParams == null) {
				constructorParams = new LinkedList<>();
			}
			if (checkParams(constructorParams, paramTypes)) {
				return constructor;
			}
		}
		return null;
	}
	
	private List<MethodDeclaration> getMethods(CompilationUnit cu, Class cls) {
		return getMethods(cu, cls.getName());
	}
	
	@SuppressWarnings("unchecked")
	private List<MethodDeclaration> getMethods(CompilationUnit cu, String className) {
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		List<MethodDeclaration> methods = new LinkedList<>();
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof MethodDeclaration)) {
				continue;
			}
			MethodDeclaration method = (MethodDeclaration) bodyDec;
			methods.add(method);
		}
		return methods;
	}
	
	private MethodDeclaration getMethod(CompilationUnit cu, Method method) {
		// Matches by name and parameter types only; the return type plays no part.
		return getMethod(cu, method.getDeclaringClass(), method.getName(), method.getParameterTypes());
	}
	
	private MethodDeclaration getMethod(CompilationUnit cu, Class cls, String methodName, Class ... paramTypes) {
		return getMethod(cu, cls.getName(), methodName, paramTypes);
	}
	
	@SuppressWarnings("unchecked")
	private MethodDeclaration getMethod(CompilationUnit cu, String className, String methodName, Class ... paramTypes) {
		List<BodyDeclaration> members = getClass(cu, className).getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (BodyDeclaration bodyDec : members) {
			if (!(bodyDec instanceof MethodDeclaration)) {
				continue;
			}
			MethodDeclaration method = (MethodDeclaration) bodyDec;
			// Among overloads sharing the name, the first whose parameters pass checkParams is
			// returned.
			if (!method.getName().equals(methodName)) {
				continue;
			}
			List<japa.parser.ast.body.Parameter> methodParams = method.getParameters();
			if (methodParams == null) {
				methodParams = new LinkedList<>();
			}
			if (checkParams(methodParams, paramTypes)) {
				return method;
			}
		}
		return null;
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, java.lang.reflect.Parameter parameter) {
		// Matching is by the name Parameter.getName returns; when the class file keeps no
		// parameter names, that is arg0, arg1 and so on.
		return getParameter(cu, parameter.getDeclaringExecutable(), parameter.getName());
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, Executable executable, String parameterName) {
		// An Executable is either a Constructor or a Method, so the else branch covers methods;
		// each cast picks the matching overload below.
		if (executable instanceof Constructor) {
			return getParameter(cu, (Constructor) executable, parameterName);
		} else {
			return getParameter(cu, (Method) executable, parameterName);
		}
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, Constructor constructor, String parameterName) {
		return getParameter(cu, constructor.getDeclaringClass(), constructor.getParameterTypes(), parameterName);
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, Class cls, Class[] paramTypes, String paramName) {
		return getParameter(cu, cls.getName(), paramTypes, paramName);
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, String className, Class[] paramTypes, String paramName) {
		// Finds the constructor by parameter types first, then the parameter by name inside it;
		// null if that name is absent.
		ConstructorDeclaration constructor = getConstructor(cu, className, paramTypes);
		for (japa.parser.ast.body.Parameter param : constructor.getParameters()) {
			if (param.getId().getName().equals(paramName)) {
				return param;
			}
		}
		return null;
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, Method method, String parameterName) {
		return getParameter(cu, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), parameterName);
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, Class cls, String methodName, Class[] paramTypes, String paramName) {
		return getParameter(cu, cls.getName(), methodName, paramTypes, paramName);
	}
	
	private japa.parser.ast.body.Parameter getParameter(CompilationUnit cu, String className, String methodName, Class[] paramTypes, String paramName) {
		// Method counterpart: the method is found by name and parameter types, then the parameter
		// by name.
		MethodDeclaration method = getMethod(cu, className, methodName, paramTypes);
		for (japa.parser.ast.body.Parameter param : method.getParameters()) {
			if (param.getId().getName().equals(paramName)) {
				return param;
			}
		}
		return null;
	}
	
	private Type getType(java.lang.reflect.Type type) {
		// getTypeName writes the type as source does: "java.util.List", "int[]", "int", "void".
		return getType(type.getTypeName());
	}
	
	private Type getType(String type) {
		// Maps type text to syntax nodes: "void" to a void type, the eight primitive names to
		// primitive nodes, everything else to a class type named by the text.
		if (type.equals("void")) {
			return new VoidType();
		}
		String[] primitiveTypes = { "byte", "short", "int", "long", "float", "double", "char", "boolean" };
		for (String primitiveType : primitiveTypes) {
			if (primitiveType.equals(type)) {
				// The enum constants are capitalised names, so the first letter is upper-cased:
				// "int" becomes "Int" and "boolean" becomes "Boolean" before valueOf.
				String primitive = type.charAt(0) +  "";
				primitive = primitive.toUpperCase();
				primitive += type.substring(1);
				return new PrimitiveType(PrimitiveType.Primitive.valueOf(primitive));
			}
		}
		// Any other text is used as the type name unchanged, including array and generic forms
		// like "int[]" and "java.util.List<java.lang.String>".
		return new ClassOrInterfaceType(type);
	}
	
	private List<japa.parser.ast.body.Parameter> getParameters(Parameter ... parameters) {
		// Converts each reflective parameter in turn, so the generated list keeps the declared
		// order.
		List<japa.parser.ast.body.Parameter> params = new LinkedList<>();
		for (Parameter parameter : parameters) {
			params.add(getParameter(parameter));
		}
		return params;
	}
	
	private japa.parser.ast.body.Parameter getParameter(Parameter parameter) {
		// The reflective modifier bits are carried over unchanged as the parameter's modifiers.
		int modifiers = parameter.getModifiers();
		String name = parameter.getName();
		// getTypeName gives the qualified name, so the parameter is written as java.lang.String
		// rather than String.
		String type = parameter.getType().getTypeName();
		Type t = getType(type);
		// The id gets only a name; any array part is carried by the type text, such as "int[]".
		VariableDeclaratorId vdi = new VariableDeclaratorId();
		vdi.setName(name);
		return new japa.parser.ast.body.Parameter(modifiers, t, vdi);
	}
	
	private ClassOrInterfaceType getImplement(ClassOrInterfaceDeclaration type, String intf) {
		// Null when the class has no implements clause at all.
		List<ClassOrInterfaceType> impls = type.getImplements();
		if (impls == null) {
			return null;
		}
		for (ClassOrInterfaceType impl : impls) {
			// Compares simple names, as getClass does: a parsed "a.b.I" keeps "a.b" apart as its
			// scope, while one added by addImplement holds the whole name.
			if (getClassName(intf).equals(getClassName(impl.getName()))) {
				return impl;
			}
		}
		return null;
	}
	
	private boolean checkParams(List<japa.parser.ast.body.Parameter> params, Class[] paramTypes) {
		// Compares types as text: the parsed type as written against Class.getSimpleName. "String
		// s" matches String.class and "int[] a" matches int[].class, but "java.lang.String s" and
		// "List<String> l" match neither String.class nor List.class, since their text is
		// "java.lang.String" and "List<String>".
		if (params.size() != paramTypes.length) {
			return false;
		}
		for (int i = 0; i < params.size(); i++) {
			String paramName = params.get(i).getType().toString();
			String paramTypeName = paramTypes[i].getSimpleName();
			if (!paramName.equals(paramTypeName)) {
				return false;
			}
		}
		return true;
	}
	
	
	
	// File
	
	public void addFile(String relativePath) {
		// With several project paths the target directory is ambiguous, so exactly one is required
		// here.
		if (projectPaths.length != 1) {
			throw new RuntimeException("You should specify which path of the project you want to create the file in");
		}
		addFile(projectPaths[0], relativePath);
	}
	
	public void addFile(String projectPath, String relativePath) {
		checkProjectPath(projectPath);
		// No separator is added, so projectPath must end with one; the new file is written but not
		// compiled.
		File file = new File(projectPath + relativePath);
		// Empty content is a valid compilation unit with no package, imports or types, which
		// copyFile or addClass can then fill.
		Misc.write(file, "", false);
	}
	
	// Type
	
	public void addClass(String relativePath, int modifiers, String className) {
		// The usual edit pattern: reuse the open tree if there is one; otherwise parse one, which
		// also caches it, edit it, and let closeCompilationUnit write, uncache and compile.
		File file = getFile(Source.Project, relativePath);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// The new class has no members and no type parameters; its name is used as given and not
		// checked against existing types.
		ClassOrInterfaceDeclaration classDec = new ClassOrInterfaceDeclaration(modifiers, false, className);
		List<TypeDeclaration> types = cu.getTypes();
		// A null type list is replaced by a new one, which is why setTypes follows.
		if (types == null) {
			types = new LinkedList<>();
		}
		// Appended after every existing top-level type.
		types.add(classDec);
		cu.setTypes(types);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addInterface(String relativePath, int modifiers, String interfaceName) {
		File file = getFile(Source.Project, relativePath);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// Same as addClass with the interface flag set, so getInterface, not getClass, finds it
		// afterwards.
		ClassOrInterfaceDeclaration interfaceDec = new ClassOrInterfaceDeclaration(modifiers, true, interfaceName);
		List<TypeDeclaration> types = cu.getTypes();
		if (types == null) {
			types = new LinkedList<>();
		}
		types.add(interfaceDec);
		cu.setTypes(types);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addGenericTypeParameter(Class cls, String typeParameterName) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<TypeParameter> typeParams = clsDec.getTypeParameters();
		if (typeParams == null) {
			typeParams = new LinkedList<>();
		}
		// Appended after existing type parameters, with no bound: class Box becomes Box<T>, and a
		// second call with U gives Box<T, U>.
		typeParams.add(new TypeParameter(typeParameterName, null));
		clsDec.setTypeParameters(typeParams);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addImplementGenericType(Class cls, Class intf, TypeVariable typeVarClass) {
		// Adds the type variable's name as a type argument on an interface the class already
		// implements: with Comparable and variable T, "implements Comparable" becomes "implements
		// Comparable<T>". A repeat call appends another argument.
		String clsName = cls.getName();
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, clsName);
		String intfName = intf.getName();
		// Only the variable's name is used, so it has to be declared on the class, for instance by
		// addGenericTypeParameter, for the output to compile.
		String typeVarName = typeVarClass.getName();
		ClassOrInterfaceType impl = getImplement(clsDec, intfName);
		if (impl == null) {
			// Drops the unit opened here, so the refusal leaves nothing held open.
			if (!hasOpenCompilationUnit) {
				compilationUnits.remove(file.getPath());
			}
			throw new RuntimeException("Class " + clsName + " does not implement " + intfName);
		}
		List<Type> typeArgs = impl.getTypeArgs();
		if (typeArgs == null) {
			typeArgs = new LinkedList<>();
		}
		typeArgs.add(new ClassOrInterfaceType(typeVarName));
		impl.setTypeArgs(typeArgs);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addImplement(Class cls, Class intf) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		String interfaceName = intf.getName();
		// The interface is written by qualified name, such as java.lang.Comparable, and nothing
		// checks for an existing entry, so a second call lists it twice.
		List<ClassOrInterfaceType> implements_ = clsDec.getImplements();
		if (implements_ == null) {
			implements_ = new LinkedList<>();
		}
		implements_.add(new ClassOrInterfaceType(interfaceName));
		clsDec.setImplements(implements_);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Field
	
	public void addField(Class cls, int modifiers, java.lang.reflect.Type type, String fieldName) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		Type t = getType(type);
		VariableDeclarator ver = new VariableDeclarator(new VariableDeclaratorId(fieldName));
		FieldDeclaration fieldDec = new FieldDeclaration(modifiers, t, ver);
		// Inserted at index 0, ahead of every member: adding a and then b leaves b first. The
		// field gets no initializer.
		members.add(0, fieldDec);
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addField(Class cls, int modifiers, Class type, String fieldName) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		// Class implements java.lang.reflect.Type, so this uses the same conversion as the other
		// overload: String.class becomes "java.lang.String".
		Type t = getType(type);
		VariableDeclarator ver = new VariableDeclarator(new VariableDeclaratorId(fieldName));
		FieldDeclaration fieldDec = new FieldDeclaration(modifiers, t, ver);
		members.add(0, fieldDec);
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Constructor
	
	public void addConstructor(Class cls, int modifiers, Parameter ... params) {
		// The declaration is built before the file is looked up: simple class name, empty body,
		// and parameters rebuilt from reflective type names and names.
		List<japa.parser.ast.body.Parameter> parameters = getParameters(params);
		ConstructorDeclaration constDec = new ConstructorDeclaration();
		String className = getClassName(cls.getName());
		constDec.setModifiers(modifiers);
		constDec.setName(className);
		constDec.setParameters(parameters);
		constDec.setBlock(new BlockStmt());
		addConstructor(cls, constDec);
	}
	
	private void addConstructor(Class cls, ConstructorDeclaration constDec) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		// Appended after all existing members, unlike addField, which prepends.
		members.add(constDec);
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Method
	
	public void addMethod(Class cls, int modifiers, java.lang.reflect.Type type, String methodName, Parameter ... params) {
		// Builds an empty-bodied method from reflection data; the return type goes through
		// getType, so a generic return type keeps its arguments in the text.
		Type t = getType(type);
		List<japa.parser.ast.body.Parameter> parameters = getParameters(params);
		MethodDeclaration methodDec = new MethodDeclaration(modifiers,  t, methodName, parameters);
		BlockStmt body = new BlockStmt();
		methodDec.setBody(body);
		addMethod(cls, methodDec);
	}
	
	public void addMethod(Class cls, int modifiers, Class type, String methodName, Parameter ... params) {
		// Class is a java.lang.reflect.Type too, so both overloads convert types alike.
		Type t = getType(type);
		List<japa.parser.ast.body.Parameter> parameters = getParameters(params);
		MethodDeclaration methodDec = new MethodDeclaration(modifiers,  t, methodName, parameters);
		BlockStmt body = new BlockStmt();
		methodDec.setBody(body);
		addMethod(cls, methodDec);
	}
	
	private void addMethod(Class cls, MethodDeclaration methodDec) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		// Appended after all existing members.
		members.add(methodDec);
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Modifier
	
	public void addModifier(Class cls, int modifier) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		// Only access modifiers displace one another, per the helper below; other flags are added
		// to what the class already has.
		int modifiers = clsDec.getModifiers();
		modifiers = addModifier(modifiers, modifier);
		clsDec.setModifiers(modifiers);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addModifier(Field field, int modifier) {
		File file = getFile(Source.Project, field);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// Changes the whole declaration, so in "int a, b;" both variables get the modifier.
		FieldDeclaration fieldDec = getField(cu, field);
		int modifiers = fieldDec.getModifiers();
		modifiers = addModifier(modifiers, modifier);
		fieldDec.setModifiers(modifiers);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addModifier(Constructor constructor, int modifier) {
		File file = getFile(Source.Project, constructor);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// Found by parameter simple names, as checkParams compares them.
		ConstructorDeclaration constDec = getConstructor(cu, constructor);
		int modifiers = constDec.getModifiers();
		modifiers = addModifier(modifiers, modifier);
		constDec.setModifiers(modifiers);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void addModifier(Method method, int modifier) {
		File file = getFile(Source.Project, method);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// Found by name and parameter simple names; a method renamed in the open tree is no longer
		// found through its old reflective Method.
		MethodDeclaration methDec = getMethod(cu, method);
		int modifiers = methDec.getModifiers();
		modifiers = addModifier(modifiers, modifier);
		methDec.setModifiers(modifiers);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	private int addModifier(int modifiers, int modifier) {
		// Keeps at most one access modifier: when the new flag is public, protected or private,
		// all three are cleared first. Example: public static plus private gives private static,
		// while adding final to public static gives public static final.
		if (ModifierSet.isPublic(modifier) || ModifierSet.isProtected(modifier) || ModifierSet.isPrivate(modifier)) {
			modifiers = ModifierSet.removeModifier(modifiers, ModifierSet.PUBLIC);
			modifiers = ModifierSet.removeModifier(modifiers, ModifierSet.PROTECTED);
			modifiers = ModifierSet.removeModifier(modifiers, ModifierSet.PRIVATE);
		}
		modifiers = ModifierSet.addModifier(modifiers, modifier);
		return modifiers;
	}
	
	// Remove
	
	public void removeGenericTypeParameters(Class cls) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		// Null drops the whole type-parameter list, so class Box<T, U> becomes class Box.
		clsDec.setTypeParameters(null);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void removeFields(Class cls) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		// Iterator.remove deletes during the walk without the ConcurrentModificationException a
		// list remove inside a for-each would raise; members of other kinds, such as nested types,
		// stay.
		for (Iterator<BodyDeclaration> iter = members.iterator(); iter.hasNext();) {
			BodyDeclaration bodyDec = iter.next();
			if (!(bodyDec instanceof FieldDeclaration)) {
				continue;
			}
			iter.remove();
		}
		// Matters when a null member list was replaced by a new one; otherwise it stores the same
		// list again.
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void removeConstructors(Class cls) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (Iterator<BodyDeclaration> iter = members.iterator(); iter.hasNext();) {
			BodyDeclaration bodyDec = iter.next();
			// Only constructor declarations are removed; fields and methods stay.
			if (!(bodyDec instanceof ConstructorDeclaration)) {
				continue;
			}
			iter.remove();
		}
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void removeMethods(Class cls) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		List<BodyDeclaration> members = clsDec.getMembers();
		if (members == null) {
			members = new LinkedList<>();
		}
		for (Iterator<BodyDeclaration> iter = members.iterator(); iter.hasNext();) {
			BodyDeclaration bodyDec = iter.next();
			// Only this class's own members are scanned, so methods of nested types are not
			// reached.
			if (!(bodyDec instanceof MethodDeclaration)) {
				continue;
			}
			iter.remove();
		}
		clsDec.setMembers(members);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Set
	
	public void setSuperclass(Class cls, Class superCls) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		String superClsName = superCls.getName();
		// Replaces any existing extends clause with a single entry written by qualified name, such
		// as java.util.AbstractList.
		List<ClassOrInterfaceType> extends_ = new LinkedList<>();
		extends_.add(new ClassOrInterfaceType(superClsName));
		clsDec.setExtends(extends_);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setType(Field field, java.lang.reflect.Type type) {
		File file = getFile(Source.Project, field);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		FieldDeclaration fieldDec = getField(cu, field);
		// Sets the type of the whole declaration, so in "int a, b;" both variables change.
		fieldDec.setType(getType(type));
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setType(Method method, java.lang.reflect.Type type) {
		File file = getFile(Source.Project, method);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		MethodDeclaration methDec = getMethod(cu, method);
		// Only the return type changes; the body is kept as it is.
		methDec.setType(getType(type));
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setType(Parameter parameter, java.lang.reflect.Type type) {
		File file = getFile(Source.Project, parameter);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		japa.parser.ast.body.Parameter param = getParameter(cu, parameter);
		// The parameter is found by its declared name inside the executable matched by parameter
		// simple names.
		param.setType(getType(type));
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setName(Class cls, String name) {
		File file = getFile(Source.Project, cls);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		ClassOrInterfaceDeclaration clsDec = getClass(cu, cls);
		// Only the type's own name changes: its constructors and the file name keep the old one,
		// and while the file stays open the old Class no longer finds this declaration.
		clsDec.setName(name);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setName(Field field, String name) {
		File file = getFile(Source.Project, field);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		// Renames just this variable through getFieldVariable, so "int a, b;" can become "int a,
		// c;".
		VariableDeclarator ver = getFieldVariable(cu, field);
		VariableDeclaratorId vdi = ver.getId();
		vdi.setName(name);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setName(Method method, String name) {
		File file = getFile(Source.Project, method);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		MethodDeclaration methDec = getMethod(cu, method);
		// Other overloads are untouched; only the one matched by parameter types is renamed.
		methDec.setName(name);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	public void setName(Parameter parameter, String name) {
		File file = getFile(Source.Project, parameter);
		CompilationUnit cu = getCompilationUnit(file);
		boolean hasOpenCompilationUnit = cu != null;
		if (!hasOpenCompilationUnit) {
			cu = createCompilationUnit(file);
		}
		japa.parser.ast.body.Parameter param = getParameter(cu, parameter);
		// Only the declaration is renamed; uses of the name inside the body keep the old text.
		VariableDeclaratorId vdi = param.getId();
		vdi.setName(name);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(file);
		}
	}
	
	// Copy
	
	@SuppressWarnings("unchecked")
	public void copyFile(String relativePath) {
		// Same single-path rule as addFile.
		if (projectPaths.length != 1) {
			throw new RuntimeException("You should specify which path of the project you want to create the file in");
		}
		copyFile(projectPaths[0], relativePath);
	}
	
	
	@SuppressWarnings("unchecked")
	public void copyFile(String projectPath, String relativePath) {
		checkProjectPath(projectPath);
		File fileProj = new File(projectPath + relativePath);
		// An empty project file is created when missing, so a file that exists only in the
		// solution can still be copied.
		if (!fileProj.exists()) {
			addFile(projectPath, relativePath);
		}
		// The file is found again by search, which returns the first project directory holding the
		// path, and that can be an earlier directory than projectPath.
		File fileProj2 = getFile(Source.Project, relativePath);
		CompilationUnit cuProj2 = getCompilationUnit(fileProj2);
		boolean hasOpenCompilationUnit = cuProj2 != null;
		if (!hasOpenCompilationUnit) {
			cuProj2 = createCompilationUnit(fileProj2);
		}
		File fileSol = getFile(Source.Solution, relativePath);
		// The solution tree is parsed fresh and never cached or written, so the solution file on
		// disk is left as it is.
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		// Every part of the project unit is replaced by the solution's: positions, comments, user
		// data, package, imports and types, so on write the project text becomes the solution's.
		cuProj2.setBeginLine(cuSol.getBeginLine());
		cuProj2.setBeginColumn(cuSol.getBeginColumn());
		cuProj2.setEndLine(cuSol.getEndLine());
		cuProj2.setEndColumn(cuSol.getEndColumn());
		List<Comment> comments = cuSol.getComments();
		cuProj2.setComments(comments);
		Object data = cuSol.getData();
		cuProj2.setData(data);
		PackageDeclaration package_ = cuSol.getPackage();
		cuProj2.setPackage(package_);
		List<ImportDeclaration> imports = cuSol.getImports();
		cuProj2.setImports(imports);
		List<TypeDeclaration> types = cuSol.getTypes();
		cuProj2.setTypes(types);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj2);
		}
	}
	
	public void copyClass(String relativePath, Class cls) {
		copyClass(relativePath, cls.getName());
	}
	
	@SuppressWarnings("unchecked")
	public void copyClass(String relativePath, String clsName) {
		// Replaces one top-level class of the project file with the solution's class of the same
		// simple name, keeping its position.
		File fileProj = getFile(Source.Project, relativePath);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, relativePath);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		List<TypeDeclaration> typesProj = cuProj.getTypes();
		ClassOrInterfaceDeclaration clsDecProj = getClass(cuProj, clsName);
		List<TypeDeclaration> typesSol = cuSol.getTypes();
		ClassOrInterfaceDeclaration clsDecSol = getClass(cuSol, clsName);
		// Example: solution types [A, B, C], project [A]. Copying C finds no project class, so the
		// index is min(1, 2) = 1 and C is appended. Copying A uses A's project index 0, removes it
		// and inserts the solution's A there. If the solution lacks the class, the project one is
		// only removed.
		int index = clsDecProj != null ? typesProj.indexOf(clsDecProj) : Math.min(typesProj.size(), typesSol.indexOf(clsDecSol));
		if (clsDecProj != null) {
			typesProj.remove(clsDecProj);
		}
		if (clsDecSol != null) {
			typesProj.add(index, clsDecSol);
		}
		cuProj.setTypes(typesProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	public void copyInterface(String relativePath, Class cls) {
		copyInterface(relativePath, cls.getName());
	}
	
	@SuppressWarnings("unchecked")
	public void copyInterface(String relativePath, String interfaceName) {
		File fileProj = getFile(Source.Project, relativePath);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, relativePath);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		List<TypeDeclaration> typesProj = cuProj.getTypes();
		ClassOrInterfaceDeclaration clsDecProj = getInterface(cuProj, interfaceName);
		List<TypeDeclaration> typesSol = cuSol.getTypes();
		ClassOrInterfaceDeclaration clsDecSol = getInterface(cuSol, interfaceName);
		// Same placement as in copyClass, over interfaces only.
		int index = clsDecProj != null ? typesProj.indexOf(clsDecProj) : Math.min(typesProj.size(), typesSol.indexOf(clsDecSol));
		if (clsDecProj != null) {
			typesProj.remove(clsDecProj);
		}
		if (clsDecSol != null) {
			typesProj.add(index, clsDecSol);
		}
		cuProj.setTypes(typesProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void copyFields(Class cls) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		// Appends every solution field after the project's members; project fields stay, so a
		// field present in both ends up declared twice unless removeFields ran first.
		for (FieldDeclaration fieldSol : getFields(cuSol, cls)) {
			membersProj.add(fieldSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	public void copyField(Field field) {
		// The reflective field only supplies its declaring class and name.
		copyField(field.getDeclaringClass(), field.getName());
	}
	
	public void copyField(Class cls, String fieldName) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		// The project field is looked up first so its index can be taken; both lookups return
		// whole declarations, so for "int a, b;" the declaration with both variables moves.
		FieldDeclaration fieldProj = getField(cuProj, cls, fieldName);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		ClassOrInterfaceDeclaration clsSol = getClass(cuSol, cls);
		FieldDeclaration fieldSol = getField(cuSol, cls, fieldName);
		List<BodyDeclaration> membersSol = clsSol.getMembers();
		if (membersSol == null) {
			membersSol = new LinkedList<>();
		}
		// Example: solution members [x, y, m()], project members [m()]; copying y with no project
		// y gives min(1, 1) = 1, so y goes after m(). A project y would instead be replaced at its
		// own index.
		int index = fieldProj != null ? membersProj.indexOf(fieldProj) : Math.min(membersProj.size(), membersSol.indexOf(fieldSol));
		if (fieldProj != null) {
			membersProj.remove(fieldProj);
		}
		if (fieldSol != null) {
			membersProj.add(index, fieldSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void copyConstructors(Class cls) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		// All solution constructors are appended after existing members; existing constructors
		// stay, so running removeConstructors first keeps them from doubling.
		for (ConstructorDeclaration constructorSol : getConstructors(cuSol, cls)) {
			membersProj.add(constructorSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	public void copyConstructor(Constructor constructor) {
		// Parameter types come from the reflective constructor and are matched by simple name.
		copyConstructor(constructor.getDeclaringClass(), constructor.getParameterTypes());
	}
	
	public void copyConstructor(Class cls, Class ... paramTypes) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		// Both trees are searched by parameter simple names, as checkParams compares them.
		ConstructorDeclaration constProj = getConstructor(cuProj, cls, paramTypes);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		ClassOrInterfaceDeclaration clsSol = getClass(cuSol, cls);
		ConstructorDeclaration constSol = getConstructor(cuSol, cls, paramTypes);
		List<BodyDeclaration> membersSol = clsSol.getMembers();
		if (membersSol == null) {
			membersSol = new LinkedList<>();
		}
		// Placement as for fields: the project constructor's own index when present, otherwise the
		// solution index clamped to the project member count.
		int index = constProj != null ? membersProj.indexOf(constProj) : Math.min(membersProj.size(), membersSol.indexOf(constSol));
		if (constProj != null) {
			membersProj.remove(constProj);
		}
		if (constSol != null) {
			membersProj.add(index, constSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void copyMethods(Class cls) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		// Appended after all existing members, including any methods already there, so overlapping
		// methods appear twice.
		for (MethodDeclaration methodSol : getMethods(cuSol, cls)) {
			membersProj.add(methodSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
	public void copyMethod(Method method) {
		// Name and parameter types come from the reflective method; its return type is not used.
		copyMethod(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
	}
	
	public void copyMethod(Class cls, String methodName, Class ... paramTypes) {
		File fileProj = getFile(Source.Project, cls);
		CompilationUnit cuProj = getCompilationUnit(fileProj);
		boolean hasOpenCompilationUnit = cuProj != null;
		if (!hasOpenCompilationUnit) {
			cuProj = createCompilationUnit(fileProj);
		}
		File fileSol = getFile(Source.Solution, cls);
		CompilationUnit cuSol = openCompilationUnit(fileSol);
		ClassOrInterfaceDeclaration clsProj = getClass(cuProj, cls);
		// Found by name and parameter simple names in both trees.
		MethodDeclaration methodProj = getMethod(cuProj, cls, methodName, paramTypes);
		List<BodyDeclaration> membersProj = clsProj.getMembers();
		if (membersProj == null) {
			membersProj = new LinkedList<>();
		}
		ClassOrInterfaceDeclaration clsSol = getClass(cuSol, cls);
		MethodDeclaration methodSol = getMethod(cuSol, cls, methodName, paramTypes);
		List<BodyDeclaration> membersSol = clsSol.getMembers();
		if (membersSol == null) {
			membersSol = new LinkedList<>();
		}
		// Example: solution members [f, a(), b()], project [f, b()]; copying a() gives min(2, 1) =
		// 1, so a() lands between f and b() as in the solution.
		int index = methodProj != null ? membersProj.indexOf(methodProj) : Math.min(membersProj.size(), membersSol.indexOf(methodSol));
		if (methodProj != null) {
			membersProj.remove(methodProj);
		}
		if (methodSol != null) {
			membersProj.add(index, methodSol);
		}
		clsProj.setMembers(membersProj);
		if (!hasOpenCompilationUnit) {
			closeCompilationUnit(fileProj);
		}
	}
	
}
