# Placeholder for the Maya plug-in of the farm (a host-application plug-in, another program).
