/*
 * Tags a path-based Project as ProjectType.INDIGO; the base class does everything else.
 */
package project;

public class IndigoProject extends Project{

	public IndigoProject(String path)
	{
		super(path);
	}
	
	public ProjectType getType()
	{
		return ProjectType.INDIGO;
	}

}
