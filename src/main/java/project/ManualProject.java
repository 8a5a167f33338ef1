/*
 * Tags a path-based Project as ProjectType.MANUAL; the base class does everything else.
 */
package project;

public class ManualProject extends Project {

	public ManualProject(String path) {
		super(path);
	}

	public ProjectType getType() {
		return ProjectType.MANUAL;
	}

}
