/*
 * Tags a path-based Project as ProjectType.XSI; the base class does everything else.
 */
package project;

public class XSIProject extends Project{

	public XSIProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.XSI;
	}
}
