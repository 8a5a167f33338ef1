/*
 * Tags a path-based Project as ProjectType.BLENDER; the base class does everything else.
 */
package project;

public class BlenderProject extends Project{

	public BlenderProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.BLENDER;
	}
}
