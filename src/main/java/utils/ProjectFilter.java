/*
 * Accepts a file name only when it ends with one of twelve suffixes looked up through
 * Utils.getRes, so listings keep just those files.
 */
package utils;

import java.io.File;
import java.io.FilenameFilter;

public class ProjectFilter implements FilenameFilter  {

	@Override
	public boolean accept(File dir, String name) {
		// The dir argument is never read; endsWith compares characters exactly, so a name that
		// differs from a suffix only in letter case is rejected.
		if (name.endsWith(Utils.getRes("ext_c4d")) ||
			name.endsWith(Utils.getRes("ext_max")) ||
			name.endsWith(Utils.getRes("ext_may")) ||
			name.endsWith(Utils.getRes("ext_xsi")) ||
			name.endsWith(Utils.getRes("ext_vue")) ||
			name.endsWith(Utils.getRes("ext_mxw")) ||
			name.endsWith(Utils.getRes("ext_fry")) ||
			name.endsWith(Utils.getRes("ext_manual")) ||
			name.endsWith(Utils.getRes("ext_lwv")) ||
			name.endsWith(Utils.getRes("ext_modo")) ||
			name.endsWith(Utils.getRes("ext_blender")) ||
			name.endsWith(Utils.getRes("ext_indigo"))) {
			return true;
		}
		return false;
	}

}
