/*
 * Tags a path-based Project as ProjectType.MODO; the base class does everything else.
 */
package project;

public class ModoProject extends Project {

	public ModoProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.MODO;
	}
}
