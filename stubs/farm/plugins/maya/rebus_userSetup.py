#rebus_installed
# Placeholder for the Maya start-up lines of the farm plug-in (a host-application plug-in,
# another program). The manager appends this text once to Maya's userSetup.py, with the
# plug-in folder written in below.
import sys
sys.path.append("__scriptpath__")
