package main;
import Manager.ProjectManager;
import Manager.ServerProvider;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import project.Project;

public class RebusManager {

	public enum LogState { NORMAL, SUCCESS, WARNING, ERROR };
	public enum OS { UNKNOWN, WIN, MAC };

	private Shell m_parent;
	private ProjectManager m_projMan = null;
	private ServerProvider m_servPro = null;

	private Table m_tblMain;
	private Table m_tblMaps;
	private Table m_tblInfo;
	private Table m_tblOutput;
	private Table m_tblFrameinfos;

	private Image m_imgPreview;
	private Image m_imgNoPreview;
	private Image m_imgOutputPreview;
	private Image m_imgOutputNoPreview;

	private Canvas m_canvPreview;
	private Canvas m_canvOutputPreview;
	
	private Label m_lblPreview;
	private Label m_lblNoOutput;
	private Label m_lblNoFrameinfo;
	
	private String m_user = "";
	private String m_CpuData = "";

	private SettingsData m_settings;

	// ******
	// Util
	// ******

	private boolean writePluginConfigs(SettingsData data) {
		// The result turns false on any failure. A folder that can't be created stops the whole
		// run, but a write error only moves on to the next plugin folder.
		boolean success = true;

		String managerPath = utils.Utils.getAppPath();
		for (int i = 0; i < data.paths.length; i++) {
			File f = new File(data.paths[i]);
			// Only paths that exist on disk get a config. A path matching none of the checks
			// leaves plugPaths empty, so nothing is written for it.
			if (f != null && f.exists()) {
				String path = data.paths[i];

				Vector<String> plugPaths = new Vector<String>();

				if (utils.Utils.isC4DPath(path)) {
					String[] paths = utils.Utils.getC4DPlugPaths(path);
					// When no plugin folder list is returned, the single plugin folder is used
					// instead.
					if (paths == null || paths.length == 0)
						plugPaths.add(utils.Utils.getC4DPlugPath(path));
					else
						Collections.addAll(plugPaths,
								utils.Utils.getC4DPlugPaths(path));
				} else if (utils.Utils.isMaxPath(path))
					plugPaths.add(utils.Utils.getMaxPlugPath(path));
				else if (utils.Utils.isMayaPath(path))
					plugPaths.add(utils.Utils.getMayaPlugPath(path));
				else if (utils.Utils.isXSIPath(path))
					plugPaths.add(utils.Utils.getXSIPlugPath(path));
				else if (utils.Utils.isLightwavePath(path))
					plugPaths.add(utils.Utils.getLightwavePlugPath(path));
				else if (utils.Utils.isModoPath(path))
					plugPaths.add(utils.Utils.getModoPlugPath(path));
				else if (utils.Utils.isBlenderPath(path))
					plugPaths.add(utils.Utils.getBlenderPlugPath(path));
				else if (utils.Utils.isMxclPath(path))
					continue;

				for (String plugPath : plugPaths) {
					File fFolder = new File(plugPath);
					if (!fFolder.exists()) {
						// mkdir creates only the last folder, so the parent folder must already
						// exist. Failing here returns at once and skips every remaining path.
						if (!fFolder.mkdir()) {
							addLog(
									"Plugin config file could not be written to "
											+ plugPath
											+ " please make sure you have sufficient rights to write in this folder!",
									LogState.ERROR);
							success = false;
							return success;
						}
					}
					File fSettings = new File(plugPath
							.concat(File.separator).concat("manager.cfg"));

					if (fSettings != null) {
						// Any old config is deleted first so the new one replaces it in full. The
						// result of delete is not checked.
						if (fSettings.exists() && fSettings.isFile()) {
							fSettings.delete();
						}
						try {
							fSettings.createNewFile();

							// This file is written as UTF-8. The standalone config below uses the
							// platform default charset instead.
							BufferedWriter fw = new BufferedWriter(
									new OutputStreamWriter(
											new FileOutputStream(fSettings),
											"UTF-8"));

							// Each field is on its own line, in a fixed order: user, local dir,
							// manager path, version, CPU data. The last line has no trailing CRLF.
							fw.write(m_user);
							fw.write("\r\n");
							fw.write(data.localDir);
							fw.write("\r\n");
							fw.write(managerPath);
							fw.write("\r\n");

							// the version of the project manager this config was
							// written by
							fw.write("2.3.14");
							fw.write("\r\n");
							fw.write(m_CpuData);
							fw.close();
						} catch (IOException e) {
							addLog(
									"Plugin config file could not be written to "
											+ plugPath
											+ " please make sure you have sufficient rights to write in this folder!",
									LogState.ERROR);
							e.printStackTrace();
							success = false;
						}

					}
				}
			}
		}
		return success;
	}

	private boolean writeStandaloneConfig(ImportData data, String projName) {
		return writeStandaloneConfig(data, projName, null);
	}

	private boolean writeStandaloneConfig(ImportData data, String projName, File[] lstFiles) {
		boolean success = false;
		String program = "";
		String output = "undef";
		String comment = "";
		String version = "undef";
		ImportData.ImportMaxwellTableData[] mxwTableData = null;
		// File.length gives 0 when the scene file is missing. The size and the md5 both come from
		// the scene file, not from this config.
		String scenesize = String.valueOf(new File(getLocalDir().concat(
				File.separator).concat(projName)).length());
		String md5 = utils.Utils.getMd5FromFile(getLocalDir().concat(
				File.separator).concat(projName));
		switch (data.importType) {
		case VUE:
			program = "VUE";
			break;
		case MAXWELL:
			program = "MXW";
			output = data.output;
			mxwTableData = data.mxwTableData;
			version = data.mxwVersion;
			break;
		case FRY:
			program = "FRY";
			output = data.output;
			break;
		case MANUAL:
			program = "MANUAL";
			comment = data.comment;
			break;
		case INDIGO:
			program = "INDIGO";
			break;
		case MAXWELL_SEQUENCE:
			program = "MXW";
			output = data.output;
			version = data.mxwVersion;
			// A sequence never writes the per-layer entries, even if table data exists.
			mxwTableData = null;
			break;
		default:
			break;
		}
		File fConfig = new File(getLocalDir().concat(File.separator)
				.concat(projName).concat(".cfg"));
		if (fConfig != null) {
			if (fConfig.exists() && fConfig.isFile()) {
				fConfig.delete();
			}

			try {
				fConfig.createNewFile();

				FileWriter fw = new FileWriter(fConfig);
				fw.write("[region]\r\n");
				fw.write("user=" + getUsername() + "\r\n");
				fw.write("decimal=undef" + "\r\n");
				fw.write("units=undef" + "\r\n");
				fw.write("program=" + program + "\r\n");
				fw.write("version=" + version + "\r\n");
				fw.write("renderer=undef" + "\r\n");
				// Start frame, end frame and step 1; for example, frames 10 to 20 are written as
				// "frames=10 20 1".
				fw.write("frames=" + data.frameStart + " " + data.frameEnd
						+ " 1\r\n");
				fw.write("gamma=undef" + "\r\n");
				fw.write("gamma_bitmap_in=undef" + "\r\n");
				fw.write("gamma_bitmap_out=undef" + "\r\n");
				fw.write("field_order=undef" + "\r\n");
				String osys = "undef";
				if (utils.Utils.getOs() == OS.WIN)
					osys = "Windows";
				else if (utils.Utils.getOs() == OS.MAC)
					osys = "Mac";
				fw.write("OS=" + osys + "\r\n");
				fw.write("Bits=undef" + "\r\n");
				fw.write("output=" + output + "\r\n");
				fw.write("downloadpath=" + data.downloadDir + "\r\n");

				switch (data.importType) {
				case VUE:
					fw.write("\r\n");
					fw.write("[files]\r\n");
					fw.write("paths=0\r\n");
					break;
				case MAXWELL:
				case MAXWELL_SEQUENCE:
					// Layers are numbered from 0 and the count follows them. Three rows give
					// layername0..layername2 and then "layers=3".
					if (mxwTableData != null) {
						if (mxwTableData.length > 0) {
							int iTd = 0;
							for (ImportData.ImportMaxwellTableData tmpData : mxwTableData) {
								fw.write("layername" + Integer.toString(iTd)
										+ "=" + tmpData.cam + "\r\n");
								fw.write("layerstart" + Integer.toString(iTd)
										+ "=" + data.frameStart + "\r\n");
								fw.write("layerstop" + Integer.toString(iTd)
										+ "=" + data.frameEnd + "\r\n");
								fw.write("layer_sl" + Integer.toString(iTd)
										+ "=" + tmpData.sl + "\r\n");
								fw.write("layer_resolution"
										+ Integer.toString(iTd) + "="
										+ tmpData.res + "\r\n");
								fw.write("layer_multilight"
										+ Integer.toString(iTd) + "="
										+ ((tmpData.ml) ? "1" : "0") + "\r\n");
								fw.write("layer_maxrp" + Integer.toString(iTd)
										+ "=" + tmpData.maxrp + "\r\n");
								iTd++;
							}
							fw.write("layers=" + Integer.toString(iTd) + "\r\n");
						} else {
							// An empty table is only logged. The config is still written and the
							// method still reports success.
							addLog("Different maxwell config value count",
									LogState.ERROR);
						}
					}

					if(data.importType == ImportData.ImportType.MAXWELL_SEQUENCE) {
						// These keys stay in the [region] section because they are written before
						// [files].
						fw.write("maxwellSequence=" + 1 + "\r\n");
						if(data.samplingLevel > 0)
							fw.write("mxw_sl=" + String.valueOf(data.samplingLevel) + "\r\n");
						if(data.renderpoints > 0)
							fw.write("maxrp=" + String.valueOf(data.renderpoints) + "\r\n");
					}

					fw.write("\r\n");
					fw.write("[files]\r\n");
					if (lstFiles != null) {
						int counter = 0;
						for (int i = 0; i < lstFiles.length; i++) {
							// Each texture gets a path and a pathsize entry with the same index,
							// followed by the total count. Only the file name is kept, under
							// "tex/".
							fw.write("path" + String.valueOf(counter) + "="
									+ "tex/" + lstFiles[i].getName() + "\r\n");
							fw.write("pathsize" + String.valueOf(counter) + "="
									+ String.valueOf(lstFiles[i].length())
									+ "\r\n");
							counter++;
						}
						fw.write("paths=" + String.valueOf(counter) + "\r\n");
					}

					break;
				case FRY:
					fw.write("\r\n");
					fw.write("[files]\r\n");
					break;
				case MANUAL:
					String apps = "";
					// Every configured app path is joined with a trailing separator; for example,
					// "a" and "b" become "apps=a;b;".
					for (String app : m_settings.paths)
						apps += app + ";";

					fw.write("apps=" + apps + "\r\n");
					// Line breaks are turned into ";" so the comment stays on a single line of the
					// config.
					fw.write("comment=" + comment.replace("\r\n", ";") + "\r\n");

					fw.write("\r\n");
					fw.write("[files]\r\n");
					fw.write("paths=0\r\n");
					break;
				case INDIGO:
					if (data.samplingLevel > 0)
						fw.write("samplinglevel="
								+ String.valueOf(data.samplingLevel) + "\r\n");
					if (data.renderpoints > 0)
						fw.write("maxrp="
								+ String.valueOf(data.renderpoints) + "\r\n");
					if (data.resolution.length() > 0)
						fw.write("resolution=" + data.resolution + "\r\n");

					fw.write("\r\n");
					fw.write("[files]\r\n");
					fw.write("paths=0\r\n");

					if (lstFiles != null) {
						int counter = 0;
						for (int i = 0; i < lstFiles.length; i++) {
							fw.write("path" + String.valueOf(counter) + "="
									+ "tex/" + lstFiles[i].getName() + "\r\n");
							fw.write("pathsize" + String.valueOf(counter) + "="
									+ String.valueOf(lstFiles[i].length())
									+ "\r\n");
							counter++;
						}
						fw.write("paths=" + String.valueOf(counter) + "\r\n");
					}
					break;
				default:
					break;
				}

				fw.write("\r\n");
				// The checksum section always comes last, whatever the import type.
				fw.write("[checksum]\r\n");
				fw.write("check=" + md5 + "\r\n");
				fw.write("scenesize=" + scenesize + "\r\n");
				fw.close();

				success = true;
			} catch (IOException e) {
				addLog(projName + " config file could not be written to "
						+ getLocalDir(), LogState.ERROR);
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	// *************
	// Preview Util
	// *************

	private void resetMainTable() {
		ProgressBar pb = null;
		Combo cb = null;
		if (m_projMan != null) {
			Project proj = null;
			TableItem itm = null;
			// The progress bar and combo of each row are separate controls owned by the project.
			// removeAll only deletes table items, so they are hidden here first.
			for (int i = 0; i < m_tblMain.getItems().length; i++) {
				itm = m_tblMain.getItem(i);
				proj = (Project) itm.getData();
				if (proj != null && itm != null) {
					pb = proj.getProgressBar();
					if (pb != null) {
						if (pb != null && !pb.isDisposed()) {
							pb.setSelection(0);
							pb.setVisible(false);
						}
					}
				}
				if (proj != null && itm != null) {
					cb = proj.getComboBox();
					if (cb != null) {
						if (cb != null && !cb.isDisposed()) {
							cb.setVisible(false);
						}
					}
				}
			}
		}
		m_tblMain.removeAll();
	}

	private void resetInfos() {
		// Only the shared no-preview image is assigned here. Nothing is disposed.
		m_imgPreview = m_imgNoPreview;
		m_canvPreview.redraw();
		m_lblPreview.setText(utils.Utils.getRes("lbl_nopreview"));

		m_tblInfo.removeAll();
	}

	private void resetMaps() {
		m_tblMaps.removeAll();
	}

	private void resetOutput() {
		m_canvOutputPreview.setVisible(false);
		m_tblOutput.removeAll();
		m_tblOutput.setVisible(false);
		m_lblNoOutput.setVisible(true);
	}

	private String getProjectTypeName(Project proj) {
		switch (proj.getType()) {
		case C4D:
			return utils.Utils.getRes("type_c4d");
		case MAX:
			return utils.Utils.getRes("type_max");
		case MAYA:
			return utils.Utils.getRes("type_may");
		case XSI:
			return utils.Utils.getRes("type_xsi");
		case VUE:
			return utils.Utils.getRes("type_vue");
		case MXW:
			return utils.Utils.getRes("type_mxw");
		case FRY:
			return utils.Utils.getRes("type_fry");
		case MANUAL:
			return utils.Utils.getRes("type_manual");
		case LWV:
			return utils.Utils.getRes("type_lwv");
		case SUBPROJECT:
			return utils.Utils.getRes("type_subproject");
		case MODO:
			return utils.Utils.getRes("type_modo");
		case BLENDER:
			return utils.Utils.getRes("type_blender");
		case INDIGO:
			return utils.Utils.getRes("type_indigo");
		default:
			return utils.Utils.getRes("type_none");
		}
	}

	private void packColumns(Table tab) {
		packColumns(tab, new String[] {});
	}

	private void packColumns(Table tab, String singleExcept) {
		String[] except = new String[] { singleExcept };
		packColumns(tab, except);
	}

	private void packColumns(Table tab, String[] colExceptions) {
		boolean doIt = true;
		int columnCount = tab.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			for (String colText : colExceptions) {
				// A column is packed only if no exception matched it.
				if (!(doIt &= (colText != tab.getColumn(i).getText())))
					break;
			}

			if (doIt)
				tab.getColumn(i).pack();
			// Reset for each column so that one excluded column doesn't suppress the packing of
			// the others.
			doIt = true;
		}
	}

	private void selectProject(Project proj) {
		selectProject(proj, false);
	}

	private void selectProject(Project proj, boolean selectTable) {
		if (proj == null)
			return;

		// Infos and maps are shown even without a server connection. Output and frame infos need
		// one.
		displayInfos(proj);

		String[] maps = proj.getMaps();
		if (maps != null) {
			displayMaps(maps);
		}

		if (m_servPro == null) // if there is no connection to renderserver
			return;

		String[] output = proj.getOutputFiles();
		if (output != null && output.length > 0) {
			m_tblOutput.setVisible(true);
			m_canvOutputPreview.setVisible(true);
			m_lblNoOutput.setVisible(false);
			displayOutput(output);
		} else {
			m_tblOutput.setVisible(false);
			m_canvOutputPreview.setVisible(false);
			m_lblNoOutput.setVisible(true);
		}

		Project.FrameInfo[] frameinfos = proj.getFrameinfos();
		if (frameinfos != null && frameinfos.length > 0) {
			m_tblFrameinfos.setVisible(true);
			m_lblNoFrameinfo.setVisible(false);
			displayFrameinfos(frameinfos);
		} else {
			m_tblFrameinfos.setVisible(false);
			m_lblNoFrameinfo.setVisible(true);
			displayFrameinfos(frameinfos);
		}

		if (selectTable) {
			Project tmp_proj = null;
			TableItem itm = null;
			// Rows are matched by object identity, and the first match is selected.
			for (int i = 0; i < m_tblMain.getItems().length; i++) {
				itm = m_tblMain.getItem(i);
				tmp_proj = (Project) itm.getData();
				if (tmp_proj != null && itm != null) {
					if (tmp_proj == proj) {
						m_tblMain.setSelection(itm);
						return;
					}
				}
			}
		}
	}

	private void selectProject(TableItem item) {
		if (m_tblMain == null || item == null || m_projMan == null)
			return;

		// The row is selected first so that getSelectedProject reads back this item's project.
		m_tblMain.select(m_tblMain.indexOf(item));
		selectProject(getSelectedProject());
	}

	private Project getSelectedProject() {
		if (m_tblMain != null && m_tblMain.getSelectionCount() > 0) {
			// With multi-selection, only the first selected row counts.
			return (Project) m_tblMain.getSelection()[0].getData();
		}
		return null;
	}
	
	// *****************
	// Table Events
	// *****************

	private void onTableCellClick(Event e) {
		// Button 1 acts according to the column clicked. Column 9 opens the output folder, column
		// 0 expands sub-projects, and column 7 shows the render error text.
		if (e.button == 1) {
			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);

			if (item == null) {
				// A click on an empty area drops any popup menu left from an earlier right-click.
				if (m_tblMain.getMenu() != null)
					m_tblMain.getMenu().dispose();
				return;
			}
			Rectangle rect = item.getBounds(9);
			Rectangle rectToggle = item.getBounds(0);
			Rectangle rectState = item.getBounds(7);
			if (rect.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					String path = selected.getOutputPath();
					if (new File(path).exists())
						Program.launch(path);
					else {
						MessageBox msgbox = new MessageBox(m_parent,
								SWT.ICON_INFORMATION);
						msgbox.setText(utils.Utils.getRes("msgbox_nodownloadfolder_title"));
						msgbox.setMessage(utils.Utils.getRes("msgbox_nodownloadfolder"));
						msgbox.open();
					}
				}
			} else if (rectToggle.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					if (selected.hasSubProjects())
						actionExpand(selected);
				}
			} else if (rectState.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					// The error readme is fetched only for projects in ERROR_REND. The busy dialog
					// is closed before the text dialog opens.
					if (selected.getState() == Project.State.ERROR_REND) {
						startBusyDialog(utils.Utils.getRes("dlg_downloading_infos"));
						String st = m_servPro.getFtpFileContents("output/" + selected.getFilename() + "/error-readme.txt", selected);
						stopBusyDialog();
						if(st != null && st.length() > 0) {
							new TextDialog(m_parent, st);
						}
					}
				}
			}
		} else if (e.button == 3) {
			// Right-click popups are not built on Mac.
			if(utils.Utils.getOs() == OS.MAC)
				return;

			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);

			if (item == null) {
				if (m_tblMain.getMenu() != null)
					m_tblMain.getMenu().dispose();

				return;
			}

			// A new popup menu is created and attached on each right-click on a row.
			Menu mnuPopup = new Menu(m_parent, SWT.POP_UP);
			m_tblMain.setMenu(mnuPopup);
			for (int i = 0; i < m_tblMain.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					selectProject(item);
					createProjectPopupMenu(mnuPopup,
							(e.stateMask == SWT.SHIFT));
					return;
				}
			}
		}
	}

	// Loads the preview image of the selected output file into the output canvas
	private void onTableOutputCellSelect() {
		if (m_tblMain == null || m_tblOutput == null || m_projMan == null
				|| m_imgOutputNoPreview == null)
			return;

		TableItem item = null;
		if (m_tblOutput.getSelectionCount() > 0) {
			item = m_tblOutput.getSelection()[0];
			if (item != null) {
				Project proj = getSelectedProject();
				if (proj != null) {
					String imgOutPrev = m_projMan.getOutputPreviewFile(proj,
							item.getText(), false);
					if (imgOutPrev != null) {
						try {
							// The previous image is disposed before it is replaced, because SWT
							// images hold native resources until disposed. If loading then throws,
							// the field stays null.
							if (m_imgOutputPreview != null) {
								m_imgOutputPreview.dispose();
								m_imgOutputPreview = null;
							}
							m_imgOutputPreview = new Image(m_parent
									.getDisplay(), imgOutPrev);

							// The canvas takes the image's own size.
							m_canvOutputPreview.setSize(
									m_imgOutputPreview.getBounds().width,
									m_imgOutputPreview.getBounds().height);
							m_canvOutputPreview.redraw();
							// update paints at once instead of waiting for the next paint event.
							m_canvOutputPreview.update();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
