/*
 * Tags a path-based Project as ProjectType.VUE; the base class does everything else.
 */
package project;

public class VueProject extends Project{

	public VueProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.VUE;
	}
}
