package main;
import java.io.File;
import java.io.FileOutputStream;
import utils.Utils;

/**
 * Edits LightWave config files and defines the log severities used with addLog. Logging goes
 * through the shared Main.rebusManager instance rather than this, so entries land in that
 * instance's log whichever object runs the edit.
 */
public class RebusManager {

	/**
	 * Severity handed to addLog together with a message; this class only uses ERROR.
	 */
	public enum LogState {
		NORMAL, SUCCESS, WARNING, ERROR;
	}

	/*
	 * Adds the Farminizer menu entry to a LightWave config file unless it is
	 * already there. The original file is copied to "<name>_bak" before writing.
	 */
	public void editLwvCfgFile(File cfgFile) {
		// The entry ends in CRLF to match the line endings this method searches for. It has the
		// same form as the Farminizer lines in the full layout below.
		String extContent =
				"MenuEntry 2 . Generic_Rebus Farminizer\r\n";

		String content = Utils.getFileContents(cfgFile.getAbsolutePath());
		// A case-insensitive match on "farminizer" anywhere in the file turns the method into a
		// no-op. That includes the entries this method writes itself, so repeated runs never
		// insert a second copy. Nothing is logged in that case.
		if (content.toLowerCase().indexOf("farminizer") < 0) {

			String findText = "";
			// Every failure path sets this flag instead of returning early, so a single log call
			// at the end covers both branches.
			boolean hasError = false;

			findText = "menuentry 1 options";
			// The search is case-insensitive and matches a prefix, so the first occurrence of this
			// text wins. Any later options menu is left alone.
			int pos = content.toLowerCase().indexOf(findText);
			if (pos > 0) {
				// Searching from pos + 1 finds the line break that ends the matched options text,
				// so the new entry lands on the line directly after it. Only CRLF is recognised: a
				// file with bare LF line endings gets -1 here, is never written, and ends in the
				// error log.
				pos = content.toLowerCase().indexOf("\r\n", pos + 1);
				if (pos > 0) {
					// The head includes the CRLF (pos + 2), and extContent carries its own CRLF,
					// so the options line and the line that followed it both keep their
					// terminators. Example: a break at index 120 gives head content[0, 122), then
					// the new line, then the old text from 122 on.
					content = 
							content.substring(0, pos + 2) + extContent +
									content.substring(pos + 2);
					// The backup copy runs before the output stream is opened. If the copy throws,
					// control jumps to the catch before the original file is truncated, so a
					// failed backup leaves the config unchanged.
					try {
						Utils.copyFile(cfgFile,
								new File(cfgFile.getAbsolutePath() + "_bak"));
						// Passing false truncates the file, so the whole edited content replaces
						// it rather than being appended.
						FileOutputStream out =
								new FileOutputStream(cfgFile, false);
						// getBytes() without a charset encodes with the platform default, so the
						// bytes written depend on the machine running this.
						out.write(content.getBytes());
						out.close();
					} catch (Exception e) {
						// Failures are only printed and flagged here. The method never throws, so
						// callers learn of a failure solely through the log entry at the end.
						e.printStackTrace();
						hasError = true;
					}
				} else {
					// Reached when no CRLF follows the options text. The file is not touched and
					// no backup is made.
					hasError = true;
				}
			} else {
				// No options menu found: insert a complete menu layout instead
				String extContentElse = 
						"MenuEntry 131072 1 GraphEditor\r\n" +
								"MenuEntry 65547 \"Top Group\" _\r\n" +
								"MenuEntry 1 File \r\n" +
								"MenuEntry 1 Load \r\n" +
								"MenuEntry 2 . LoadScene\r\n" +
								"MenuEntry 3 \"Load Items From Scene\" LoadFromScene\r\n" +
								"MenuEntry 3 \"Load Multiple\" Generic_MultiLoader\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . LoadObject\r\n" +
								"MenuEntry 2 . LoadObjectLayer\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Replace With Object\" ReplaceWithObject\r\n" +
								"MenuEntry 3 \"Replace With Layer\" ReplaceObjectLayer\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . LoadMotion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . RecentScenes\r\n" +
								"MenuEntry 2 . RevertScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 1 Save \r\n" +
								"MenuEntry 3 \"Save Scene\u00d6\" SaveScene\r\n" +
								"MenuEntry 2 . SaveSceneAs\r\n" +
								"MenuEntry 3 \"Save Scene Copy\" SaveSceneCopy\r\n" +
								"MenuEntry 3 \"Save Scene Increment\" Generic_IncSceneSave\r\n" +
								"MenuEntry 3 \"Save Scene as Default\" Generic_SaveSceneAsDefault\r\n" +
								"MenuEntry 3 \"Save All\" Generic_save_all\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveObject\r\n" +
								"MenuEntry 3 \"Save Object Copy\" SaveObjectCopy\r\n" +
								"MenuEntry 3 \"Save Object Increment\" Generic_IncObjSave\r\n" +
								"MenuEntry 3 \"Save All Objects\" SaveAllObjects\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Save Trans Object\" SaveTransformed\r\n" +
								"MenuEntry 2 . SaveEndomorph\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveLight\r\n" +
								"MenuEntry 2 . SaveMotion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 3 \"MDD Multi-Loader\" Generic_MDD_Multi-Loader\r\n" +
								"MenuEntry 2 . Generic_MoCap_BVH_Setup\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 2 . Generic_ExportCOLLADA\r\n" +
								"MenuEntry 2 . Generic_ExportFBX\r\n" +
								"MenuEntry 2 . Generic_MDMultiBaker\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveLWSC_4_0\r\n" +
								"MenuEntry 2 . SaveLWSC_5_6\r\n" +
								"MenuEntry 2 . SaveLWSC_6_0\r\n" +
								"MenuEntry 2 . SaveLWSC_9_2\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_VRML97_SceneExport\r\n" +
								"MenuEntry 3 \"Image List\" Generic_ImageLister\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . Generic_LW_PyPackageScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ClearScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Quit\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Edit \r\n" +
								"MenuEntry 2 . Undo\r\n" +
								"MenuEntry 2 . Redo\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . EditMenus\r\n" +
								"MenuEntry 2 . EditKeys\r\n" +
								"MenuEntry 2 . EditPlugins\r\n" +
								"MenuEntry 3 \"Window Config Loader\" Generic_WindowConfigLoader\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GeneralOptions\r\n" +
								"MenuEntry 2 . DisplayOptions\r\n" +
								"MenuEntry 2 . OpenGLOptions\r\n" +
								"MenuEntry 2 . DefaultsOptions\r\n" +
								"MenuEntry 2 . PathsOptions\r\n" +
								"MenuEntry 2 . ColorSpaceOptions\r\n" +
								"MenuEntry 2 . OBJOptions\r\n" +
								"MenuEntry 2 . Generic_SchematicTools\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ContentDirectory\r\n" +
								"MenuEntry 2 . RecentContentDirs\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Help \r\n" +
								"MenuEntry 2 . OffLine\r\n" +
								"MenuEntry 2 . OnLine\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Enter License\" EnterUnlockCode\r\n" +
								"MenuEntry 3 \"About OpenGL\" AboutOpenGL\r\n" +
								"MenuEntry 2 . About\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Windows \r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Surface Editor\" SurfaceEditor\r\n" +
								"MenuEntry 3 Presets Presets\r\n" +
								"MenuEntry 3 \"Image Editor\" ImageEditor\r\n" +
								"MenuEntry 3 \"Graph Editor\" GraphEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Item Properties\" ItemProperties\r\n" +
								"MenuEntry 2 . MotionOptions\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 2 . Backdrop\r\n" +
								"MenuEntry 2 . Volumetrics\r\n" +
								"MenuEntry 2 . Compositing\r\n" +
								"MenuEntry 2 . ImageProcessing\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 HyperVoxels Generic_hypervoxels\r\n" +
								"MenuEntry 3 FiberFX Generic_fiberfx\r\n" +
								"MenuEntry 3 \"Bullet Dynamics\" Generic_DynamicsWorldProperties\r\n" +
								"MenuEntry 3 Flocking Generic_add_flocking\r\n" +
								"MenuEntry 3 \"Motion Mixer\" Generic_MotionMixer_Launch\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MasterPlugins\r\n" +
								"MenuEntry 2 . Statistics\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . HideWindows\r\n" +
								"MenuEntry 2 . HideToolbar\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Surface Editor\" SurfaceEditor\r\n" +
								"MenuEntry 3 \"Image Editor\" ImageEditor\r\n" +
								"MenuEntry 3 \"Graph Editor\" GraphEditor\r\n" +
								"MenuEntry 1 \"Virtual Studio\" \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 1 \"Studio Assets\" \r\n" +
								"MenuEntry 2 . Generic_LW_PyAddMoveMeCamera\r\n" +
								"MenuEntry 2 . Generic_LW_PyAddMoveMeSpotlight\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Studio LIVE\" StudioLIVE\r\n" +
								"MenuEntry 1 \"Scene Editor\" \r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . ParentInPlace\r\n" +
								"MenuEntry 65546 \"Main Menu\" _\r\n" +
								"MenuEntry 1 Items \r\n" +
								"MenuEntry 1 Load \r\n" +
								"MenuEntry 3 Scene LoadScene\r\n" +
								"MenuEntry 3 \"From Scene\" LoadFromScene\r\n" +
								"MenuEntry 3 Object LoadObject\r\n" +
								"MenuEntry 3 \"Object Layer\" LoadObjectLayer\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Add \r\n" +
								"MenuEntry 3 Null AddNull\r\n" +
								"MenuEntry 3 Lights Lights\r\n" +
								"MenuEntry 3 Camera AddCamera\r\n" +
								"MenuEntry 1 \"Dynamic Obj\" \r\n" +
								"MenuEntry 3 Collision Generic_add_collision\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Wind Generic_add_wind\r\n" +
								"MenuEntry 3 Gravity Generic_add_gravity\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Particle Generic_add_emitter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Cvt Powergons\" Generic_DoPowergons\r\n" +
								"MenuEntry 1 Clone \r\n" +
								"MenuEntry 2 . Clone\r\n" +
								"MenuEntry 2 . Generic_clonehierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_CloneInstance\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . Generic_Mirror\r\n" +
								"MenuEntry 3 Array Generic_Array\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Replace \r\n" +
								"MenuEntry 2 . Rename\r\n" +
								"MenuEntry 1 Replace \r\n" +
								"MenuEntry 3 \"With Object\" ReplaceWithObject\r\n" +
								"MenuEntry 3 \"With Layer\" ReplaceObjectLayer\r\n" +
								"MenuEntry 3 \"With Null\" ReplaceWithNull\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Select \r\n" +
								"MenuEntry 1 All \r\n" +
								"MenuEntry 2 . SelectAllObjects\r\n" +
								"MenuEntry 2 . SelectAllBones\r\n" +
								"MenuEntry 2 . SelectAllLights\r\n" +
								"MenuEntry 2 . SelectAllCameras\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Search By Name\" Generic_SearchByName\r\n" +
								"MenuEntry 2 . SelectByName\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Order \r\n" +
								"MenuEntry 2 . FirstItem\r\n" +
								"MenuEntry 2 . LastItem\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PreviousItem\r\n" +
								"MenuEntry 2 . NextItem\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Related \r\n" +
								"MenuEntry 3 Parent SelectParent\r\n" +
								"MenuEntry 3 Child SelectChild\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Children Generic_selectchildren\r\n" +
								"MenuEntry 3 Hierarchy Generic_selecthierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PreviousSibling\r\n" +
								"MenuEntry 2 . NextSibling\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Delete \r\n" +
								"MenuEntry 2 . ClearSelected\r\n" +
								"MenuEntry 1 Clear \r\n" +
								"MenuEntry 3 \"All Objects\" ClearAllObjects\r\n" +
								"MenuEntry 3 \"All Bones\" ClearAllBones\r\n" +
								"MenuEntry 3 \"All Lights\" ClearAllLights\r\n" +
								"MenuEntry 3 \"All Cameras\" ClearAllCameras\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 1 Translate \r\n" +
								"MenuEntry 2 . MoveTool\r\n" +
								"MenuEntry 2 . MovePivotTool\r\n" +
								"MenuEntry 3 \"Add to Position\" AddPosition\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Rotate \r\n" +
								"MenuEntry 2 . RotateTool\r\n" +
								"MenuEntry 2 . RotatePivotTool\r\n" +
								"MenuEntry 3 \"Add to Rotation\" AddRotation\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Transform \r\n" +
								"MenuEntry 2 . SizeTool\r\n" +
								"MenuEntry 2 . StretchTool\r\n" +
								"MenuEntry 2 . SquashTool\r\n" +
								"MenuEntry 3 \"Add to Scale\" AddScale\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Motion Path\" \r\n" +
								"MenuEntry 2 . MovePathTool\r\n" +
								"MenuEntry 3 \"Path Tool\" Tool_PathTool\r\n" +
								"MenuEntry 3 \"Copy Motion\" Generic_motioncopy\r\n" +
								"MenuEntry 3 \"Paste Motion\" Generic_motionpaste\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Arrange \r\n" +
								"MenuEntry 1 Align \r\n" +
								"MenuEntry 3 \"To Last Item X Axis\" Generic_Align_X\r\n" +
								"MenuEntry 3 \"To Last Item Y Axis\" Generic_Align_Y\r\n" +
								"MenuEntry 3 \"To Last Item Z Axis\" Generic_Align_Z\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Distribute \r\n" +
								"MenuEntry 3 \"Along X Axis\" Generic_Distribute_X\r\n" +
								"MenuEntry 3 \"Along Y Axis\" Generic_Distribute_Y\r\n" +
								"MenuEntry 3 \"Along Z Axis\" Generic_Distribute_Z\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 General \r\n" +
								"MenuEntry 1 \"Coord System\" \r\n" +
								"MenuEntry 2 . WorldCoordinateSystem\r\n" +
								"MenuEntry 2 . ParentCoordinateSystem\r\n" +
								"MenuEntry 2 . LocalCoordinateSystem\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Reset \r\n" +
								"MenuEntry 2 . Reset\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Reset Translation\" Generic_Reset_Translation\r\n" +
								"MenuEntry 3 \"Reset Rotation\" Generic_Reset_Rotation\r\n" +
								"MenuEntry 3 \"Reset Scale\" Generic_Reset_Scale\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Reset All\" Generic_Reset_All\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Tools \r\n" +
								"MenuEntry 3 \"IK BoostTool\" Tool_IK_BoostTool\r\n" +
								"MenuEntry 3 \"IKB Calculate\" Generic_FX_Start\r\n" +
								"MenuEntry 2 . MoveTCBTool\r\n" +
								"MenuEntry 2 . Tool_Sliders\r\n" +
								"MenuEntry 2 . Tool_SplineControl\r\n" +
								"MenuEntry 3 \"Edit Tool\" Tool_FX_Tool\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Setup \r\n" +
								"MenuEntry 1 General \r\n" +
								"MenuEntry 1 \"Bone Edit\" \r\n" +
								"MenuEntry 3 \"Enter Bone Edit Mode\" Generic_BT_EnterSetupMode\r\n" +
								"MenuEntry 3 \"Exit Bone Edit Mode\" Generic_BT_ExitSetupMode\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Bones \r\n" +
								"MenuEntry 3 \"Bones On\" Generic_BT_BonesON\r\n" +
								"MenuEntry 3 \"Bones Off\" Generic_BT_BonesOFF\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . EnableIK\r\n" +
								"MenuEntry 2 . EnableDeformations\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Add \r\n" +
								"MenuEntry 3 Bone AddBone\r\n" +
								"MenuEntry 3 \"Child Bone\" AddChildBone\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Joint AddJoint\r\n" +
								"MenuEntry 3 \"Child Joint\" AddChildJoint\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . DrawBones\r\n" +
								"MenuEntry 2 . DrawChildBones\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . DrawJoints\r\n" +
								"MenuEntry 2 . DrawChildJoints\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SkelegonsToBones\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 3 \"Joint Move\" Tool_BT_JointMover\r\n" +
								"MenuEntry 3 \"Tip Move\" Tool_BT_TipMover\r\n" +
								"MenuEntry 3 \"Bone Twist\" Tool_BT_Twister\r\n" +
								"MenuEntry 3 \"Scale Hierarchy\" Tool_BT_ScaleHierarchy\r\n" +
								"MenuEntry 1 Orientation \r\n" +
								"MenuEntry 3 \"Align Pitch\" Generic_BT_AlignPitch\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RecordRestPosition\r\n" +
								"MenuEntry 3 \"Record Pivot Rotation\" Generic_BT_RecPivRot\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Remove Pivot Position\" Generic_BT_RemPivotPos\r\n" +
								"MenuEntry 3 \"Remove Pivot Rotation\" Generic_BT_RemoveRPR\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Detail \r\n" +
								"MenuEntry 2 . Tool_SplitBone\r\n" +
								"MenuEntry 2 . Tool_MergeBones\r\n" +
								"MenuEntry 3 \"UnParent Bone\" Generic_BT_UnParentBone\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Edit \r\n" +
								"MenuEntry 3 \"Copy Hierarchy\" Generic_BT_CopyHierarchy\r\n" +
								"MenuEntry 3 \"Mirror Hierarchy\" Generic_BT_MirrorHierarchy\r\n" +
								"MenuEntry 3 \"Rename Hierarchy\" Generic_BT_RenameHierarchy\r\n" +
								"MenuEntry 3 \"Import RIG\" Generic_BT_ImportHierarchy\r\n" +
								"MenuEntry 3 \"Export RIG\" Generic_BT_ExportHierarchy\r\n" +
								"MenuEntry 1 Delete \r\n" +
								"MenuEntry 3 \"Delete Hierarchy\" Generic_BT_DeleteHierarchy\r\n" +
								"MenuEntry 3 \"Delete Bone\" Generic_BT_DeleteBone\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Motions \r\n" +
								"MenuEntry 2 . MotionOptions\r\n" +
								"MenuEntry 1 Limits \r\n" +
								"MenuEntry 2 . RecordMinAngles\r\n" +
								"MenuEntry 2 . RecordMaxAngles\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Genoma \r\n" +
								"MenuEntry 3 \"Create Rig\" Generic_Create_GENOMA_Rig\r\n" +
								"MenuEntry 3 \"Update Rig\" Generic_UpDate_GENOMA_Rig\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"FX Tools\" \r\n" +
								"MenuEntry 1 Bullet \r\n" +
								"MenuEntry 3 \"Enable Dynamics\" Generic_DynamicsEnable\r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Item Properties\" Generic_DynamicsItemProperties\r\n" +
								"MenuEntry 3 \"World Properties\" Generic_DynamicsWorldProperties\r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Remove Body\" Generic_DynamicsRemove\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Dynamic Body\" \r\n" +
								"MenuEntry 3 \"Rigid Body\" Generic_DynamicsMakeRigid\r\n" +
								"MenuEntry 3 \"Parts Body\" Generic_DynamicsMakeParts\r\n" +
								"MenuEntry 3 \"Deforming Body\" Generic_DynamicsMakeDeforming\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Collision Body\" \r\n" +
								"MenuEntry 3 \"Static Body\" Generic_DynamicsMakeStatic\r\n" +
								"MenuEntry 3 \"Kinematic Body\" Generic_DynamicsMakeKinematic\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Forces \r\n" +
								"MenuEntry 3 Forcefield Generic_DynamicsMakeGeneralField\r\n" +
								"MenuEntry 3 Vortex Generic_DynamicsMakeVortex\r\n" +
								"MenuEntry 3 Explosion Generic_DynamicsMakeExplosion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Destroy \r\n" +
								"MenuEntry 3 Fracture ModCommand_VoronoiFracture\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Flocking \r\n" +
								"MenuEntry 3 \"Calculate Flocks\" Generic_FlockCalculate\r\n" +
								"MenuEntry 3 Flocking Generic_add_flocking\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Particles \r\n" +
								"MenuEntry 3 \"Add Emitter\" Generic_add_emitter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 HyperVoxels \r\n" +
								"MenuEntry 3 HyperVoxels Generic_hypervoxels\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 FiberFX \r\n" +
								"MenuEntry 3 FiberFX Generic_fiberfx\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render \r\n" +
								"MenuEntry 1 Options \r\n" +
								"MenuEntry 2 . Generic_Rebus Farminizer\r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 3 \"Limited Region\" AdjustRegionTool\r\n" +
								"MenuEntry 2 . Generic_Set_Limited_Region\r\n" +
								"MenuEntry 2 . EnableVIPER\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render \r\n" +
								"MenuEntry 2 . RenderFrame\r\n" +
								"MenuEntry 2 . RenderScene\r\n" +
								"MenuEntry 3 \"Sel Object\" RenderSelected\r\n" +
								"MenuEntry 3 \"MB Preview\" MotionBlurDOFPreview\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Utilities \r\n" +
								"MenuEntry 3 \"Network Render\" NetRender\r\n" +
								"MenuEntry 2 . VIPER\r\n" +
								"MenuEntry 2 . Generic_Print_Camera\r\n" +
								"MenuEntry 2 . Generic_Radiosity_Flags\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render-Q \r\n" +
								"MenuEntry 3 \"Open RenderQ\" Generic_Q_open\r\n" +
								"MenuEntry 3 \"Close RenderQ\" Generic_Q_close\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 View \r\n" +
								"MenuEntry 1 Viewports \r\n" +
								"MenuEntry 3 \"Fit All\" FitAllViews\r\n" +
								"MenuEntry 3 \"Fit Selected\" FitSelectedViews\r\n" +
								"MenuEntry 1 Zoom \r\n" +
								"MenuEntry 2 . ZoomIn\r\n" +
								"MenuEntry 2 . ZoomInX2\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ZoomOut\r\n" +
								"MenuEntry 2 . ZoomOutX2\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"View Mode\" \r\n" +
								"MenuEntry 2 . TopView\r\n" +
								"MenuEntry 2 . BottomView\r\n" +
								"MenuEntry 2 . BackView\r\n" +
								"MenuEntry 2 . FrontView\r\n" +
								"MenuEntry 2 . RightView\r\n" +
								"MenuEntry 2 . LeftView\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PerspectiveView\r\n" +
								"MenuEntry 2 . LightView\r\n" +
								"MenuEntry 2 . CameraView\r\n" +
								"MenuEntry 2 . SchematicView\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . XYView\r\n" +
								"MenuEntry 2 . XZView\r\n" +
								"MenuEntry 2 . ZYView\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"View Layout\" \r\n" +
								"MenuEntry 2 . PreviousViewLayout\r\n" +
								"MenuEntry 2 . NextViewLayout\r\n" +
								"MenuEntry 2 . SaveViewLayout\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"HW Shading\" \r\n" +
								"MenuEntry 3 \"Use Multitexture\" Generic_use_multitexture\r\n" +
								"MenuEntry 3 \"Use GLSL\" Generic_use_glsl\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Grid \r\n" +
								"MenuEntry 2 . IncreaseGrid\r\n" +
								"MenuEntry 2 . DecreaseGrid\r\n" +
								"MenuEntry 2 . GridSize\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Modeler Tools\" \r\n" +
								"MenuEntry 1 Toggles \r\n" +
								"MenuEntry 3 \"Toggle SubPatch\" ModCommand_G-Toggle Subpatch\r\n" +
								"MenuEntry 3 \"Toggle MetaBalls\" ModCommand_ToggleMetaBalls\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Create \r\n" +
								"MenuEntry 1 Geometry \r\n" +
								"MenuEntry 3 \"Ground Plane\" Generic_Create_Groundplane\r\n" +
								"MenuEntry 3 Cube Generic_Create_Cube\r\n" +
								"MenuEntry 3 Sphere Generic_Create_Sphere\r\n" +
								"MenuEntry 3 Toroid Generic_Create_Toroid\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Primitive Generic_Create_Primitive\r\n" +
								"MenuEntry 3 Platonic Generic_Create_Platonic\r\n" +
								"MenuEntry 3 Gear Generic_Create_Gear\r\n" +
								"MenuEntry 3 Wedge Generic_Create_Wedge\r\n" +
								"MenuEntry 3 Plot1D Generic_Create_Plot1D\r\n" +
								"MenuEntry 3 Plot2D Generic_Create_Plot2D\r\n" +
								"MenuEntry 3 MultiText Generic_Create_MultiText\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 MetaTools \r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaBalls\r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaEdges\r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaFaces\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Miscellaneous \r\n" +
								"MenuEntry 2 . ModCommand_Points2Polys\r\n" +
								"MenuEntry 2 . ModCommand_Tri_Strip_ACTC\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ModCommand_AddLuxigon\r\n" +
								"MenuEntry 2 . ModCommand_AddPowergon\r\n" +
								"MenuEntry 2 . ModCommand_ClearPowergons\r\n" +
								"MenuEntry 2 . ModCommand_BoundingBox\r\n" +
								"MenuEntry 2 . ModCommand_PointCenter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 1 Geometry \r\n" +
								"MenuEntry 2 . ModCommand_sizer\r\n" +
								"MenuEntry 2 . ModCommand_Center1D\r\n" +
								"MenuEntry 2 . ModCommand_CenterScale\r\n" +
								"MenuEntry 2 . ModCommand_CenterStretch\r\n" +
								"MenuEntry 2 . ModCommand_RotateHPB\r\n" +
								"MenuEntry 2 . ModCommand_Symmetrize\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 VMaps \r\n" +
								"MenuEntry 2 . ModCommand_AdjustPolyMap\r\n" +
								"MenuEntry 2 . ModCommand_ClearPolyMap\r\n" +
								"MenuEntry 2 . ModCommand_CullMap\r\n" +
								"MenuEntry 2 . ModCommand_UV-Flip\r\n" +
								"MenuEntry 2 . ModCommand_Parts to Surfs\r\n" +
								"MenuEntry 2 . ModCommand_Surfs-To-Parts\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Morphs \r\n" +
								"MenuEntry 2 . ModCommand_ApplyMORF\r\n" +
								"MenuEntry 2 . ModCommand_RotateMorph\r\n" +
								"MenuEntry 2 . ModCommand_ScaleMorph\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 2 . ModCommand_EPSF_Loader\r\n" +
								"MenuEntry 2 . ModCommand_MoCapSkelegons\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 2 . ModCommand_Export3DS\r\n" +
								"MenuEntry 2 . ModCommand_ExportDXF\r\n" +
								"MenuEntry 2 . ModCommand_ExportOBJ\r\n" +
								"MenuEntry 2 . ModCommand_ExportEPS\r\n" +
								"MenuEntry 2 . ModCommand_Throw\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . ModCommand_LW_XCommand\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 I/O \r\n" +
								"MenuEntry 1 LWtoAE \r\n" +
								"MenuEntry 3 \"Send to AE\" Generic_LWtoAE\r\n" +
								"MenuEntry 3 Settings Generic_LWtoAESettings\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 GoZ \r\n" +
								"MenuEntry 3 GoZ Generic_GoZLayout\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 3 \"MDD Multi-Loader\" Generic_MDD_Multi-Loader\r\n" +
								"MenuEntry 3 \"MoCap BVH\" Generic_MoCap_BVH_Setup\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 3 \"MD Multi-Baker\" Generic_MDMultiBaker\r\n" +
								"MenuEntry 3 \"FBX Export\" Generic_ExportFBX\r\n" +
								"MenuEntry 3 \"COLLADA Export\" Generic_ExportCOLLADA\r\n" +
								"MenuEntry 3 \"VRML 97 Export\" Generic_VRML97_SceneExport\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Utilities \r\n" +
								"MenuEntry 1 Commands \r\n" +
								"MenuEntry 2 . CommandHistory\r\n" +
								"MenuEntry 2 . CommandInput\r\n" +
								"MenuEntry 2 . SaveCommandList\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 LScript \r\n" +
								"MenuEntry 2 . Generic_LW_LScript\r\n" +
								"MenuEntry 2 . Generic_LW_LScript/RT\r\n" +
								"MenuEntry 2 . Generic_lscriptcommander\r\n" +
								"MenuEntry 2 . Generic_LW_LSCompiler\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Python \r\n" +
								"MenuEntry 2 . OpenPCoreConsole\r\n" +
								"MenuEntry 2 . Generic_LW_Python\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Plugins \r\n" +
								"MenuEntry 2 . AddPlugins\r\n" +
								"MenuEntry 2 . EditPlugins\r\n" +
								"MenuEntry 2 . LastPluginInterface\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MasterPlugins\r\n" +
								"MenuEntry 1 Additional \r\n" +
								"MenuEntry 3 \"FX Browser\" Generic_FX_Browser\r\n" +
								"MenuEntry 3 \"FX Linker\" Generic_FX_Linker\r\n" +
								"MenuEntry 3 \"FX Property\" Generic_FX_Property\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_Keyframer\r\n" +
								"MenuEntry 3 Motify Generic_TM-P_Mot-ify\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_Particle2Partigon\r\n" +
								"MenuEntry 2 . Generic_Skelegons2Nulls\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Preview Player\" Generic_testPreview\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_*REL:Chan_Manager\r\n" +
								"MenuEntry 2 . Generic_*REL:Channelizer\r\n" +
								"MenuEntry 2 . Generic_*REL:Disable_Relativity\r\n" +
								"MenuEntry 2 . Generic_*REL:Enable_Relativity\r\n" +
								"MenuEntry 2 . Generic_*REL:Expression_Groups\r\n" +
								"MenuEntry 2 . Generic_*REL:Freeze_Rel_Motion\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Channl_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Morph_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Motion_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Make_Rel_Interactive\r\n" +
								"MenuEntry 2 . Generic_*REL:Make_Rel_Not_Interactive\r\n" +
								"MenuEntry 2 . Generic_*REL:Relativizer\r\n" +
								"MenuEntry 2 . Generic_*REL:Restart_Rel_Errors\r\n" +
								"MenuEntry 2 . Generic_*REL:Scene_Professors\r\n" +
								"MenuEntry 2 . Generic_*REL:Sliderz\r\n" +
								"MenuEntry 2 . Generic_.IKB_GETTAG\r\n" +
								"MenuEntry 2 . Generic_.IKB_SETTAG\r\n" +
								"MenuEntry 2 . Generic_addcameramask\r\n" +
								"MenuEntry 2 . Generic_addeffector\r\n" +
								"MenuEntry 2 . Generic_addframeratemeter\r\n" +
								"MenuEntry 2 . Generic_addrangefinder\r\n" +
								"MenuEntry 2 . Generic_addruler\r\n" +
								"MenuEntry 2 . Generic_addsliderbank\r\n" +
								"MenuEntry 2 . Generic_addspeedometer\r\n" +
								"MenuEntry 2 . Generic_Add Visor Pane\r\n" +
								"MenuEntry 2 . Generic_Py_add_null_ss\r\n" +
								"MenuEntry 2 . Generic_AddItemShape\r\n" +
								"MenuEntry 2 . Generic_Assign_Handle\r\n" +
								"MenuEntry 2 . Generic_bkgbooster\r\n" +
								"MenuEntry 2 . Generic_bake_motion\r\n" +
								"MenuEntry 2 . Generic_BT_BoneBreaker\r\n" +
								"MenuEntry 2 . Generic_BT_BoneConnector\r\n" +
								"MenuEntry 2 . Generic_BT_BoneFuser\r\n" +
								"MenuEntry 2 . Generic_bufferexport\r\n" +
								"MenuEntry 2 . Generic_ConMan\r\n" +
								"MenuEntry 2 . Generic_ConvertLuxigons\r\n" +
								"MenuEntry 2 . Generic_corona\r\n" +
								"MenuEntry 2 . Generic_Create_Handle\r\n" +
								"MenuEntry 2 . Generic_Create_Parametric\r\n" +
								"MenuEntry 2 . Generic_CreateSceneEditorInstance\r\n" +
								"MenuEntry 2 . Generic_CreateActiveConnector\r\n" +
								"MenuEntry 2 . Generic_CreateAnimalLeg\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK_simple\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK_simple_02\r\n" +
								"MenuEntry 2 . Generic_CreateArmIKparent\r\n" +
								"MenuEntry 2 . Generic_CreateArmIKparent_arm03\r\n" +
								"MenuEntry 2 . Generic_CreateConnector\r\n" +
								"MenuEntry 2 . Generic_CreateHPB\r\n" +
								"MenuEntry 2 . Generic_CreateHPB2\r\n" +
								"MenuEntry 2 . Generic_CreateHPB3\r\n" +
								"MenuEntry 2 . Generic_CreateHPB3finger\r\n" +
								"MenuEntry 2 . Generic_CreateHPB4\r\n" +
								"MenuEntry 2 . Generic_CreateHPB_Root\r\n" +
								"MenuEntry 2 . Generic_CreateHPB_sym\r\n" +
								"MenuEntry 2 . Generic_CreateIKB\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_02\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_03\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_04\r\n" +
								"MenuEntry 2 . Generic_CreateInsectAnimalLeg\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg_simple\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg_simple_twist\r\n" +
								"MenuEntry 2 . Generic_CreateLeg_IFoot\r\n" +
								"MenuEntry 2 . Generic_CreateMaster\r\n" +
								"MenuEntry 2 . Generic_CreateMotionCaptureBiped\r\n" +
								"MenuEntry 2 . Generic_CreateMuscle\r\n" +
								"MenuEntry 2 . Generic_CreateMuscle_02\r\n" +
								"MenuEntry 2 . Generic_CreateTarget\r\n" +
								"MenuEntry 2 . Generic_CreateTarget_02\r\n" +
								"MenuEntry 2 . Generic_CreateTargetEyes\r\n" +
								"MenuEntry 2 . Generic_CreateTargetEyes_02\r\n" +
								"MenuEntry 2 . Generic_CreateTendon\r\n" +
								"MenuEntry 2 . Generic_CreateTendon_02\r\n" +
								"MenuEntry 2 . Generic_digitalconfusion\r\n" +
								"MenuEntry 2 . Generic_FFxEnable\r\n" +
								"MenuEntry 2 . Generic_ExportFBXCommand\r\n" +
								"MenuEntry 2 . Generic_FlockBaker\r\n" +
								"MenuEntry 2 . Generic_Footprinter\r\n" +
								"MenuEntry 2 . Generic_FX_DynamicLinker\r\n" +
								"MenuEntry 2 . Generic_GoZUpdate\r\n" +
								"MenuEntry 2 . Generic_groundfog\r\n" +
								"MenuEntry 2 . Generic_IKSpine4\r\n" +
								"MenuEntry 2 . Generic_IKSpine4complete01\r\n" +
								"MenuEntry 2 . Generic_Comments\r\n" +
								"MenuEntry 2 . Generic_LFSFPSConverter\r\n" +
								"MenuEntry 2 . Generic_lightgen2lw\r\n" +
								"MenuEntry 2 . Generic_LSFPSConverter\r\n" +
								"MenuEntry 2 . Generic_LW_CreateGroup\r\n" +
								"MenuEntry 2 . Generic_LW_SelectGroup\r\n" +
								"MenuEntry 2 . Generic_makejointchain\r\n" +
								"MenuEntry 2 . Generic_Py_make_test_ss\r\n" +
								"MenuEntry 2 . Generic_makelicense\r\n" +
								"MenuEntry 2 . Generic_masterchannel\r\n" +
								"MenuEntry 2 . Generic_mirroritem\r\n" +
								"MenuEntry 2 . Generic_mirrorhierarchy\r\n" +
								"MenuEntry 2 . Generic_mover\r\n" +
								"MenuEntry 2 . Generic_MyWindowLoader\r\n" +
								"MenuEntry 2 . Generic_LW_PyPlayCurrentTake\r\n" +
								"MenuEntry 2 . Generic_print_assistant\r\n" +
								"MenuEntry 2 . Generic_LW_PyBakeInstance\r\n" +
								"MenuEntry 2 . Generic_LW_PyAddNull\r\n" +
								"MenuEntry 2 . Generic_LW_PyCustPopupTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyDisplayOutput\r\n" +
								"MenuEntry 2 . Generic_LW_PyListboxTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyMultilistTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyPopupTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyScatterObjects\r\n" +
								"MenuEntry 2 . Generic_LW_PyTextTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyToggleInstance\r\n" +
								"MenuEntry 2 . Generic_LW_PyTreeTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyRecordCurrentTake\r\n" +
								"MenuEntry 2 . Generic_DynamicsReset\r\n" +
								"MenuEntry 2 . Generic_LW_PySetPlayMode\r\n" +
								"MenuEntry 2 . Generic_skygen\r\n" +
								"MenuEntry 2 . Generic_skytracer\r\n" +
								"MenuEntry 2 . Generic_LW_PyStudioBeginning\r\n" +
								"MenuEntry 2 . Generic_subdivlodtool\r\n" +
								"MenuEntry 2 . Generic_textureenvironment\r\n" +
								"MenuEntry 2 . Generic_TimewarpPreview\r\n" +
								"MenuEntry 2 . Generic_vectorblur\r\n" +
								"MenuEntry 2 . Generic_worklights\r\n" +
								"MenuEntry 2 . Generic_Rebus Farminizer\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 65556 \"Left Mouse Button Menu\" _\r\n" +
								"MenuEntry 2 . LoadScene\r\n" +
								"MenuEntry 2 . LoadObject\r\n" +
								"MenuEntry 2 . ClearScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . AddNull\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Area Light\" AddAreaLight\r\n" +
								"MenuEntry 3 \"Distant Light\" AddDistantLight\r\n" +
								"MenuEntry 3 \"Point Light\" AddPointLight\r\n" +
								"MenuEntry 3 Spotlight AddSpotlight\r\n" +
								"MenuEntry 3 \"Linear Light\" AddLinearLight\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MoveTool\r\n" +
								"MenuEntry 2 . RotateTool\r\n" +
								"MenuEntry 2 . SizeTool\r\n" +
								"MenuEntry 2 . StretchTool\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"IK BoostTool\" Tool_IK_BoostTool\r\n" +
								"MenuEntry 3 \"Edit Tool\" Tool_FX_Tool\r\n" +
								"MenuEntry 2 . Tool_Sliders\r\n" +
								"MenuEntry 2 . MoveTCBTool\r\n" +
								"MenuEntry 65557 \"Middle Mouse Button Menu\" _\r\n" +
								"MenuEntry 3 \"Enter Bone Edit Mode\" Generic_BT_EnterSetupMode\r\n" +
								"MenuEntry 3 \"Exit Bone Edit Mode\" Generic_BT_ExitSetupMode\r\n" +
								"MenuEntry 3 \"Bones On\" Generic_BT_BonesON\r\n" +
								"MenuEntry 3 \"Bones Off\" Generic_BT_BonesOFF\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Bone AddBone\r\n" +
								"MenuEntry 3 \"Child Bone\" AddChildBone\r\n" +
								"MenuEntry 2 . DrawBones\r\n" +
								"MenuEntry 2 . DrawChildBones\r\n" +
								"MenuEntry 2 . SkelegonsToBones\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Joint Move\" Tool_BT_JointMover\r\n" +
								"MenuEntry 3 \"Tip Move\" Tool_BT_TipMover\r\n" +
								"MenuEntry 3 \"Bone Twist\" Tool_BT_Twister\r\n" +
								"MenuEntry 3 \"Scale Hierarchy\" Tool_BT_ScaleHierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Align Pitch\" Generic_BT_AlignPitch\r\n" +
								"MenuEntry 3 \"Record Pivot Rotation\" Generic_BT_RecPivRot\r\n" +
								"MenuEntry 3 \"Remove Pivot Position\" Generic_BT_RemPivotPos\r\n" +
								"MenuEntry 3 \"Remove Pivot Rotation\" Generic_BT_RemoveRPR\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Tool_SplitBone\r\n" +
								"MenuEntry 2 . Tool_MergeBones\r\n" +
								"MenuEntry 3 \"UnParent Bone\" Generic_BT_UnParentBone\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Copy Hierarchy\" Generic_BT_CopyHierarchy\r\n" +
								"MenuEntry 3 \"Mirror Hierarchy\" Generic_BT_MirrorHierarchy\r\n" +
								"MenuEntry 3 \"Rename Hierarchy\" Generic_BT_RenameHierarchy\r\n" +
								"MenuEntry 3 \"Import RIG\" Generic_BT_ImportHierarchy\r\n" +
								"MenuEntry 3 \"Export RIG\" Generic_BT_ExportHierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Delete Hierarchy\" Generic_BT_DeleteHierarchy\r\n" +
								"MenuEntry 3 \"Delete Bone\" Generic_BT_DeleteBone\r\n" +
								"MenuEntry 65558 \"Right Mouse Button Menu\" _\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GraphEditor\r\n" +
								"MenuEntry 2 . SurfaceEditor\r\n" +
								"MenuEntry 2 . ImageEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RenderFrame\r\n" +
								"MenuEntry 2 . RenderScene\r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GeneralOptions\r\n" +
								"MenuEntry 2 . DisplayOptions\r\n" +
								"MenuEntry 2 . OpenGLOptions\r\n" +
								"MenuEntry 2 . DefaultsOptions\r\n" +
								"MenuEntry 2 . PathsOptions\r\n" +
								"MenuEntry 2 . ColorSpaceOptions\r\n";

						// The full layout is spliced in at the first "MenuEntry 131072 1 _"
						// occurrence, matched regardless of case. The layout already holds
						// "Generic_Rebus Farminizer" entries, so once it is written, the check at
						// the top skips this file on later runs.
						findText = "menuentry 131072 1 _";
						pos = content.toLowerCase().indexOf(findText);
						if (pos > 0) {
							// findText is 20 characters long, so the head keeps everything up to
							// the character before its final underscore. The tail resumes 22
							// characters past the match start, which drops the underscore and the
							// two characters after it; those two are taken to be the line's CRLF.
							// Example: with the match at 500, the head is content[0, 519), the
							// layout follows, and the tail starts at 522.
							content = 
									content.substring(0, pos + findText.length() - 1) +
											extContentElse +
											content.substring(pos + findText.length() + 2);
							// Same order as the first branch: the backup is taken first, so a
							// failed copy skips the truncating write.
							try {
								Utils.copyFile(cfgFile,
										new File(cfgFile.getAbsolutePath() + "_bak"));
								FileOutputStream out =
										new FileOutputStream(cfgFile, false);
								out.write(content.getBytes());
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
								hasError = true;
							}
						} else {
							// No marker line was found, so nothing is written and no backup is
							// taken.
							hasError = true;
						}
			}

			// Only failures produce a log entry. A successful edit, or a file that already
			// mentions the entry, logs nothing.
			if (hasError) {
				// getRes supplies a format string whose placeholder receives the config file's
				// absolute path.
				Main.rebusManager.addLog(String.format(Utils.getRes("log_lightwave_config_not"),
						cfgFile.getAbsolutePath()), LogState.ERROR);
			}
		}
	}
}
