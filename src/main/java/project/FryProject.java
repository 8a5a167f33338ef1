/*
 * Tags a path-based Project as ProjectType.FRY; the base class does everything else.
 */
package project;

public class FryProject extends Project {

	public FryProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.FRY;
	}
}
