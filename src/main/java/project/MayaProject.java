/*
 * Tags a path-based Project as ProjectType.MAYA; the base class does everything else.
 */
package project;

public class MayaProject extends Project{

	public MayaProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.MAYA;
	}
}
