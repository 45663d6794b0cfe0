/*
 * Selects which directory set, project or solution, getFile searches.
 */
package brirara.javassessment;

enum Source {
	Project,
	Solution
}
