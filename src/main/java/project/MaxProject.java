/*
 * Tags a path-based Project as ProjectType.MAX; the base class does everything else.
 */
package project;

public class MaxProject extends Project{

	public MaxProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.MAX;
	}
}
