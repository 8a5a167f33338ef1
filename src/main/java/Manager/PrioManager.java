package Manager;

import main.Main;

import org.eclipse.swt.graphics.Image;

import project.Project;

import utils.Utils;

/**
 * Handles and provides the current priority information.
 *
 */
public class PrioManager {
	
	/**
	 * Stores all information for one Prio.
	 *
	 */
	public class Priority {
		public String name;
		public int priority;
		public double costs;
		public int queueLength;
		public int queueTime;
		public String imgPath;
		public String imgPathSmall;
		public Image image;
		public Image imageSmall;
		public String packetType;
		
		public Priority () {
			name = "";
			priority = 0;
			costs = 0;
			queueLength = 0;
			queueTime = 0;
			imgPath = "";
			imgPathSmall = "";
			image = null;
			imageSmall = null;
			packetType = "";
		}

		/**
		 * Packet type for metered projects.
		 */
		public final static String PACKET_METERED = "metered";
	};

	private Image[] m_prioImages = null;
	private Image[] m_prioImagesSmall = null;
	private String m_prioText = null;
	private Priority m_priorities[];
	
	public void init() {
		updatePrioLists();
	}

	/**
	 * Update the priority list and priority information from the server.
	 */
	public void updatePrioLists() {
		updatePrioLists("");
	}
	
	/**
	 * Update the priority list and priority information from the server for a specific project.
	 * Used to get priority lists which are different for each project.
	 */
	public void updatePrioLists(String projectId) {
		if (m_prioText == null) {
			m_prioText = Main.rebusManager.getServerProvider().getPrioText();
		}
		String stPrioList = Main.rebusManager.getServerProvider().getPrioList(projectId);
		
		// The server list is semicolon-separated entries of eight colon-separated fields: name,
		// priority, costs, queue length, image path, small image path, queue time, packet type. An
		// entry with fewer than eight fields throws out of this method.
		String prios[] = stPrioList.split(";");
		m_priorities = new Priority[prios.length];
		for (int i = 0; i < prios.length; i++) {
			m_priorities[i] = new Priority();
			String pr[] = prios[i].split(":");			
			m_priorities[i].name = pr[0];
			m_priorities[i].priority = Integer.parseInt(pr[1]);
			m_priorities[i].costs = Double.parseDouble(pr[2]);
			m_priorities[i].queueLength = Integer.parseInt(pr[3]);
			m_priorities[i].imgPath = pr[4];
			m_priorities[i].imgPathSmall = pr[5];
			m_priorities[i].queueTime = Integer.parseInt(pr[6]);	
			m_priorities[i].packetType = pr[7];
		}
		
		// Images are built only on the first call; later calls reuse them by index, so a later
		// list with more entries than the first leaves the extra priorities without images.
		if (m_prioImages == null) {
			// first time initialize the images
			m_prioImages = new Image[prios.length];
			m_prioImagesSmall = new Image[prios.length];
			
			for (int i = 0; i < m_priorities.length; i++) {
				try {
					// create the image inside of a try-catch block so if the
					// image access is not working only the priority text will be shown
					if (m_priorities[i].imgPath.compareTo("0") == 0) {
						// no image here
						m_prioImages[i] = new Image(null, 10, 10);
					} else {
						m_prioImages[i] = new Image(null, Utils
								.getUrlImage("http://www.images-host.example/"+m_priorities[i].imgPath));
					}
					
					if (m_priorities[i].imgPathSmall.compareTo("0") == 0) {
						// no image here
						m_prioImagesSmall[i] = new Image(null, 10, 10);
					} else {
						m_prioImagesSmall[i] = new Image(null, Utils
								.getUrlImage("http://www.images-host.example/"+m_priorities[i].imgPathSmall));
					}
				} catch (Exception e) {
					// if the creation of the images was not possible create a default image
					// which will be empty so instead of the image nothing will be shown
					m_prioImages[i] = new Image(null, 10, 10);
					m_prioImagesSmall[i] = new Image(null, 10, 10);
				}
			}	
		}

		// The bounds checks cover a list that grew since the images were first built.
		for (int i = 0; i < m_priorities.length; i++) {
			if (i < m_prioImages.length) {
				m_priorities[i].image = m_prioImages[i];
			}
			if (i < m_prioImagesSmall.length) {
				m_priorities[i].imageSmall = m_prioImagesSmall[i];
			}
		}
	}

	/**
	 * Returns all available priorities.
	 * @return
	 */
	public final Priority[] getPriorities() {
		return m_priorities;
	}
	
	/**
	 * Set the priority of a specific project.
	 * @param proj Project whose priority is to be set.
	 * @param selectionIndex New priority.
	 * @return true if the action was successful.
	 */
	public boolean setPriority(Project proj, int selectionIndex) {
		Main.rebusManager.startBusyDialog("changing Priority");
		// The index refers to the project's own priority list, not this manager's, since lists can
		// differ per project.
		boolean bResult = Main.rebusManager.getServerProvider().setPriority(proj, 
				proj.getPrioManager().getPriorities()[selectionIndex].priority, proj.getPrioManager().getPriorities()[selectionIndex].packetType);
		if (bResult) {
			proj.setPriority(proj.getPrioManager().getPriorities()[selectionIndex]);
			// Sub-projects take the same priority locally; the server call is made for the parent
			// only.
			if (proj.hasSubProjects()) {
				for (Project pr : proj.getSubProjects()) {
					pr.setPriority(proj.getPrioManager().getPriorities()[selectionIndex]);
				}
			}
		}
		// Runs on both success and failure so the busy dialog is always closed.
		Main.rebusManager.stopBusyDialog();
		return bResult;
	}

	/**
	 * Return index of given prio in priority list or default value if not found.
	 * @param prio
	 * @return
	 */
	public int getPriorityIndex(Priority prio) {
		// Matches by name only; an unknown name yields 0, the first entry, the same result as a
		// match at index 0.
		for (int i = 0; i < m_priorities.length; i++) {
			if (m_priorities[i].name.compareTo(prio.name) == 0) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the packet priority object from the prio number and packet type (sub priority).
	 * @param prio
	 * @param packetType
	 * @return
	 */
	public Priority getPriorityFromPrioValue(int prio, String packetType) {
		for (int i = 0; i < m_priorities.length; i++) {
			if (m_priorities[i].priority == prio && (m_priorities[i].packetType.compareTo(packetType) == 0)) {
				return m_priorities[i];
			}
		}
		// Falls back to the first entry when no priority and packet type pair matches; an empty
		// list throws here.
		return m_priorities[0];
	}

	/**
	 * Returns the priority queue wait time in formatted string (e.g. 2hours, 20min, ...).
	 * @param secs
	 * @return
	 */
	public String formatTime(long secs) {
		String stRemaining = "";
		// Uses strict comparisons and integer division, so 3600 gives "60min", 3601 gives "1hours"
		// and 7199 also gives "1hours".
		if (secs > 3600) {
			stRemaining = (secs / 3600) + "hours";
		} else if (secs > 60) {
			stRemaining = (secs / 60) + "min";
		} else {
			stRemaining = secs + "s";
		}
		return stRemaining;
	}
		
	/**
	 * Return the priority text concatenated all priority information as formated string.
	 * @return
	 */
	public String getPrioText() {
		String st = m_prioText;
		// Each "%s" in the text is replaced in order by the matching priority's queue length and
		// wait time, for example "12 ~ 5min". Extra priorities beyond the placeholders are ignored
		// and extra placeholders stay in the text.
		for (int i = 0; i < m_priorities.length; i++) {
			if (st.indexOf("%s") >= 0) {
				st = st.substring(0, st.indexOf("%s"))
					+ m_priorities[i].queueLength
					+ " ~ "
					+ formatTime(m_priorities[i].queueTime)
					+ st.substring(st.indexOf("%s") + 2);
			}
		}
		return st;
	}
	
	/**
	 * Return standard packet type priority.
	 * @return
	 */
	public Priority getStandardPrio() {
		return getStandardPrio(0);
	}

	/**
	 * Return standard packet type priority.
	 * @return
	 */
	public Priority getStandardPrio(int fromCfg) {
		// The first non-metered entry always wins, so the configured index is used only when every
		// entry is metered.
		for (int i = 0; i < m_priorities.length; i++) {
			if (m_priorities[i].packetType.compareTo(Priority.PACKET_METERED) != 0) {
				return m_priorities[i];
			}
		}
		// With the one-based configured value, 1 maps to index 0 but fails the "> 0" test, so
		// values 1 and 0 both fall through to the first entry.
		if ((fromCfg-1) > 0 && (fromCfg-1) < m_priorities.length) {
			return m_priorities[fromCfg-1];
		}
		return m_priorities[0];
	}
	
	
}
