/*
 * Tags a path-based Project as ProjectType.LWV; the base class does everything else.
 */
package project;

public class LightwaveProject extends Project{

	public LightwaveProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.LWV;
	}
}
