/*
 * Mutable holder for the settings of one scene import, filled field by field; the Maxwell fields
 * matter only for the Maxwell import types. clear returns every field to its initial value so one
 * instance can be reused, and the two arrays are null both at creation and after clear.
 */
package main;

public class ImportData {	
	public enum ImportType {UNKNOWN, VUE, MAXWELL, FRY, MANUAL, INDIGO, MAXWELL_SEQUENCE};
	public ImportType importType = ImportType.UNKNOWN;
	public String filePath = "";
	public String changedProjName = "";
	public String output = "";
	public String downloadDir = ""; 
	public String comment = "";
	
	public int frameStart = 0;
	public int frameEnd = 0;
	public float samplingLevel = 0; // only for Maxwell!
	public int renderpoints = 0; // only for Maxwell
	public String resolution = ""; // only for Maxwell
	public String mxwFiles[]; 
	public ImportMaxwellTableData mxwTableData[]; // only for Maxwell
	public String mxwVersion = ""; // only for Maxwell
	
	static public class ImportMaxwellTableData {
		public String cam="";
		public String res="";
		public String sl="";
		public boolean ml=false;
		public String maxrp="";
		
		/**
		 * Field-by-field copy; the fields are Strings and a boolean, and Strings are immutable, so
		 * sharing them gives an independent copy.
		 */
		public ImportMaxwellTableData clone() {
			ImportMaxwellTableData clone = new ImportMaxwellTableData();
			clone.cam=this.cam;
			clone.res=this.res;
			clone.sl=this.sl;
			clone.ml=this.ml;
			clone.maxrp=this.maxrp;
			return clone;
		}
	}
	
	public void clear() {
		this.importType = ImportType.UNKNOWN;
		this.comment = "";
		this.downloadDir ="";		
		this.output = "";
		this.changedProjName = "";
		this.filePath = "";
		
		this.frameEnd = 0;
		this.frameStart = 0;
		this.renderpoints = 0; 
		this.mxwTableData = null;
		this.samplingLevel = 0;
		this.resolution = "";
		this.mxwFiles = null;
		this.mxwVersion = "";
	}
}
