/*
 * Tags a path-based Project as ProjectType.C4D; the base class does everything else.
 */
package project;

public class C4dProject extends Project {

	public C4dProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.C4D;
	}
}
