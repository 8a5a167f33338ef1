/*
 * Represents one part of a server-side render job that belongs to a parent Project. Frame range,
 * name and ID come from a semicolon-separated info string fetched through the server provider.
 * State is refreshed from the server unless it is already RENDERED. Preview, output, map and
 * filename queries go to the parent set by setParent, and return null, false or 0 before one is
 * set.
 */
package project;

import main.Main;

import org.eclipse.swt.graphics.Image;

public class SubProject extends Project {

	private Project m_Parent = null;

	public SubProject(String filename) {
		super(filename);
	}

	public ProjectType getType() {
		return ProjectType.SUBPROJECT;
	}

	public void setParent(Project pr) {
		m_Parent = pr;
	}

	public void loadFromServer(String jobID) {
		String stInfos = Main.rebusManager.getServerProvider()
				.getProjectInfos(jobID);
		loadFromServerString(stInfos, true);
	}

	/**
	 * Expects "key:value" pairs separated by ";". Example: "framestart:1;framestop:10;scene:shot"
	 * sets rangeFrom to 1, rangeTo to 10 and the name to shot. Unknown keys, entries without
	 * exactly one colon and unparsable numbers are skipped, and the loop goes on.
	 */
	public void loadFromServerString(String stInfos, boolean bUpdateState) {
		String[] infos = stInfos.split(";");
		for (String info : infos) {
			String[] in = info.split(":");
			try {
				if (in.length == 2) {
					String type = in[0];
					String value = in[1];

					if (type.compareTo("framestart") == 0)
						m_projInfo.rangeFrom = Integer.parseInt(value);
					else if (type.compareTo("framestop") == 0)
						m_projInfo.rangeTo = Integer.parseInt(value);
					else if (type.compareTo("framestep") == 0)
						m_projInfo.rangeStep = Integer.parseInt(value);
					else if (type.compareTo("scene") == 0)
						m_name = value;
					else if (type.compareTo("id") == 0)
						m_smedgeID = value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bUpdateState)
			updateState(true);
	}

	public Project getParent() {
		return m_Parent;
	}

	/**
	 * Always returns false, so a subproject is never treated as having local files.
	 */
	public boolean existsLocal(String username) {
		return false;
	}

	/**
	 * RENDERED is final. When the state is RENDERED, or checkOnline is false, the stored state is
	 * returned without contacting the server.
	 */
	public State updateState(boolean checkOnline) {
		State state = m_state;
		if (checkOnline && (state != State.RENDERED)) {
			updateProgressInfos();
			if (m_progressInfos.renderFinished) {
				state = State.RENDERED;
			} else
				state = Main.rebusManager.getServerProvider().getRenderState(
						this);
		}

		this.m_state = state;
		return m_state;
	}

	/**
	 * Render and resume are allowed only while PAUSED, and pause only while RENDERING; every other
	 * action is refused.
	 */
	public boolean isActionAllowed(Action a) {
		boolean b = false;

		switch (a) {
		case RENDER:
		case RESUME:
			if (m_state == State.PAUSED)
				b = true;
			break;

		case PAUSE:
			if (m_state == State.RENDERING)
				b = true;
			break;

		default:
			b = false;
		}

		return b;
	}

	@Override
	public Image getPreviewImage() {
		if (m_Parent != null)
			return m_Parent.getPreviewImage();
		else
			return null;
	}

	@Override
	public boolean hasPreview() {
		if (m_Parent != null)
			return m_Parent.hasPreview();
		else
			return false;
	}

	@Override
	public String[] getOutputFiles() {
		if (m_Parent != null)
			return m_Parent.getOutputFiles();
		else
			return null;
	}

	@Override
	public String getOutputPath() {
		if (m_Parent != null)
			return m_Parent.getOutputPath();
		else
			return null;
	}

	@Override
	public void updateOutputFiles() {
		if (m_Parent != null)
			m_Parent.updateOutputFiles();
	}

	@Override
	public String[] getMaps() {
		if (m_Parent != null)
			return m_Parent.getMaps();
		else
			return null;
	}

	@Override
	public int getMapCount() {
		if (m_Parent != null)
			return m_Parent.getMapCount();
		else
			return 0;
	}

	public boolean isAutoMode() {
		return false;
	}

	public void setAutoMode(boolean b) {
	}

	public String getFilename() {
		if (m_Parent != null)
			return m_Parent.getFilename();
		else
			return null;
	}
}
